/*
 * Queries two pricing services: call prices for a number through fetchPrice, used by getCallPrice
 * and getPhonePrice, and display rates for a country through getDisplayPrice. The two call-price
 * methods bracket their request with the LOCK_PRICE_TASK preference. It is set to "yes" on the
 * calling thread before the background task starts, and reset to "no" on the main thread just
 * before whichever callback fires. Network work happens on a background thread and results are
 * posted to the main thread. Call-price failures are split into number errors and network errors,
 * while display-price failures carry a DisplayPriceError value.
 */
package org.linphone.repository;

import android.content.Context;
import android.util.Log;

import com.pelsatro.RestClient;

import java.io.IOException;

import org.json.JSONObject;
import org.linphone.asycntasks.AppExecutors;
import org.linphone.utils.AnalyticsHelper;
import org.linphone.utils.AppIndexingHelper;
import org.linphone.utils.Config;
import org.linphone.utils.MetaPixelHelper;
import org.linphone.utils.Utils;

/**
 * Repository pour les prix Call Price, Phone Price et Display Price.
 */
public class PriceRepository {

    // ── Enums & Callbacks ─────────────────────────────────────────────────────

    public interface OnCallPriceReady     { void onReady(String priceJson); }
    /**
     * price arrives as "<price>|<sms>", the two fields joined by a pipe. pass is the integer
     * pass-enabled value from the server.
     */
    public interface OnPhonePriceReady    { void onReady(String number, String price, String filename, String remain, int pass, String passPrice); }
    public interface OnPriceNetworkError  { void onNetworkError(); }
    public interface OnPriceNumberError   { void onNumberError(); }
    public interface OnDisplayPriceLoaded { void onLoaded(DisplayPriceResult result); }
    public interface OnDisplayPriceError  { void onError(DisplayPriceError error); }

    /**
     * getDisplayPrice sends only NOT_FOUND and NETWORK.
     */
    public enum DisplayPriceError { NONE, NOT_FOUND, NETWORK }

    // ── Modèle de données ─────────────────────────────────────────────────────

    public static class DisplayPriceResult {
        /**
         * countryName and alpha2 echo the caller's arguments, not the server reply.
         */
        public final String countryName;
        public final String alpha2;
        public final String landline;
        public final String mobile;
        public final String sms;
        public final String pass;
        /**
         * Each rate field holds the raw text of its JSON key, or "" when the key is absent.
         */
        public final String airtime;

        public DisplayPriceResult(String countryName, String alpha2, String landline,
                                  String mobile, String sms, String pass, String airtime) {
            this.countryName = countryName;
            this.alpha2      = alpha2;
            this.landline    = landline;
            this.mobile      = mobile;
            this.sms         = sms;
            this.pass        = pass;
            this.airtime     = airtime;
        }
    }

    // ── Méthodes publiques ────────────────────────────────────────────────────

    /**
     * Récupère le prix d'un appel vers une destination.
     */
    public void getCallPrice(Context ctx, String number, String language,
                             OnCallPriceReady onReady, OnPriceNumberError onNumberError,
                             OnPriceNetworkError onNetworkError) {
        // The lock is set synchronously before the task is queued, so it already reads "yes" when
        // this method returns. Every path below clears it on the main thread before calling back.
        lockPriceTask(ctx);
        AppExecutors.runOnBackground(() -> {
            try {
                String response = fetchPrice(ctx, number, language);

                // A null from fetchPrice covers non-200, blank and KO replies, and all of them are
                // reported as a bad number rather than a network failure.
                if (response == null) {
                    AppExecutors.runOnMain(() -> { unlockPriceTask(ctx); onNumberError.onNumberError(); });
                    return;
                }

                // Valide que la réponse est un objet JSON
                new JSONObject(response);
                // The parsed object is discarded and the callback receives the trimmed text. A
                // body that is not a JSON object throws into the catch and counts as a network
                // error.
                AppExecutors.runOnMain(() -> { unlockPriceTask(ctx); onReady.onReady(response); });

            } catch (Exception e) {
                Log.e("PriceRepository", "getCallPrice: erreur", e);
                AppExecutors.runOnMain(() -> { unlockPriceTask(ctx); onNetworkError.onNetworkError(); });
            }
        });
    }

    /**
     * Récupère le prix d'un numéro de téléphone (Call Price).
     */
    public void getPhonePrice(Context ctx, String phone, String language,
                              OnPhonePriceReady onReady, OnPriceNumberError onInvalid,
                              OnPriceNetworkError onNetworkError) {
        Log.d("PriceRepository", "getPhonePrice START: " + phone);
        lockPriceTask(ctx);
        AppExecutors.runOnBackground(() -> {
            try {
                String response = fetchPrice(ctx, phone, language);

                if (response == null) {
                    Log.d("PriceRepository", "getPhonePrice NULL response: " + phone);
                    AppExecutors.runOnMain(() -> { unlockPriceTask(ctx); onInvalid.onNumberError(); });
                    return;
                }

                Log.d("PriceRepository", "getPhonePrice OK: " + phone);
                // The required fields use getX, so any missing or mistyped key throws and is
                // reported through onNetworkError, not onInvalid.
                JSONObject json = new JSONObject(response);

                // For example, price "0.05" and sms "0.10" become "0.05|0.10", which the receiver
                // must split on the pipe.
                String price      = json.getString(Config.JSON_PRICE) + "|" + json.getString("sms");
                String filename   = json.getString(Config.JSON_FILENAME);
                String remain     = json.getString(Config.JSON_REMAIND_TIME);
                // Read with getInt, so the value must be numeric.
                int    passEnabled = json.getInt(Config.JSON_PASS_ENABLED);
                String passPrice  = json.getString(Config.JSON_PASS_PRICE);

                AppExecutors.runOnMain(() -> {
                    unlockPriceTask(ctx);
                    onReady.onReady(phone, price, filename, remain, passEnabled, passPrice);
                });

            } catch (Exception e) {
                Log.e("PriceRepository", "getPhonePrice: erreur", e);
                AppExecutors.runOnMain(() -> { unlockPriceTask(ctx); onNetworkError.onNetworkError(); });
            }
        });
    }

    /**
     * Récupère le prix d'affichage d'un pays (Display Price).
     */
    public void getDisplayPrice(Context ctx, String country, String currency,
                                String language, String countryName,
                                String alphaCode,
                                OnDisplayPriceLoaded onLoaded, OnDisplayPriceError onError) {
        // Unlike the call-price methods, this one leaves LOCK_PRICE_TASK untouched.
        AppExecutors.runOnBackground(() -> {
            try {
                String user = Utils.getStringFromPreference(ctx, Config.USER);
                String pwd  = Utils.getStringFromPreference(ctx, Config.PWD);

                RestClient client = new RestClient(Config.API_DISPLAY_PRICES);
                client.addParam("login", user);
                client.addParam("password", pwd);
                client.addParam("country", country);
                client.addParam("currency", currency);
                client.addParam("language", language);
                client.addParam("alphaCode", alphaCode);
                client.execute(RestClient.RequestMethod.POST);

                // The response code is not read here, so acceptance depends only on a non-blank
                // body.
                String result = client.getResponse();

                if (result != null && !result.trim().isEmpty()) {
                    JSONObject json = new JSONObject(result.trim());
                    // A missing name field defaults to "0", so a reply without it and a reply
                    // whose name is "0" both become NOT_FOUND.
                    String apiCountryName = json.optString(Config.JSON_DISPLAY_COUNTRY_NAME, "0");

                    if ("0".equals(apiCountryName)) {
                        AppExecutors.runOnMain(() -> onError.onError(DisplayPriceError.NOT_FOUND));
                        return;
                    }

                    // The display name and code come from the caller's countryName and alphaCode.
                    // Only the rate fields are taken from the reply, each "" when absent.
                    DisplayPriceResult priceResult = new DisplayPriceResult(
                            countryName,
                            alphaCode,
                            json.optString(Config.JSON_DISPLAY_PRICE_LANDLINE, ""),
                            json.optString(Config.JSON_DISPLAY_PRICE_MOBILE, ""),
                            json.optString(Config.JSON_DISPLAY_PRICE_SMS, ""),
                            json.optString(Config.JSON_DISPLAY_PRICE_PASS, ""),
                            json.optString(Config.JSON_AIRTIME_AVAILABLE, "")
                    );

                    // Analytics
                    AppIndexingHelper.logViewRates(ctx, countryName);
                    // The three rate-view events are logged only when a country was found, on the
                    // background thread, before the result is posted.
                    MetaPixelHelper.logViewRates(ctx, countryName);
                    AnalyticsHelper.logRatesViewed(ctx, countryName);

                    AppExecutors.runOnMain(() -> onLoaded.onLoaded(priceResult));
                } else {
                    // A null or blank body is treated as a network failure.
                    AppExecutors.runOnMain(() -> onError.onError(DisplayPriceError.NETWORK));
                }

            } catch (IOException e) {
                // IOException and other exceptions both map to NETWORK, and the separate catch
                // only changes the log message.
                Log.e("PriceRepository", "getDisplayPrice: réseau", e);
                AppExecutors.runOnMain(() -> onError.onError(DisplayPriceError.NETWORK));
            } catch (Exception e) {
                Log.e("PriceRepository", "getDisplayPrice: erreur", e);
                AppExecutors.runOnMain(() -> onError.onError(DisplayPriceError.NETWORK));
            }
        });
    }

    // ── Méthodes privées ──────────────────────────────────────────────────────

    private String fetchPrice(Context ctx, String number, String language) throws Exception {
        // Shared by both call-price methods, and the number to price is sent as codePays.
        String user = Utils.getStringFromPreference(ctx, Config.USER);
        String pwd  = Utils.getStringFromPreference(ctx, Config.PWD);

        RestClient client = new RestClient(Config.API_PRICE);
        client.addParam("login", user);
        client.addParam("password", pwd);
        client.addParam("codePays", number);
        client.addParam("language", language);
        client.execute(RestClient.RequestMethod.POST);

        int    code   = client.getResponseCode();
        String result = client.getResponse();

        // Returns null for any non-200 code, a null or blank body, or a body equal to KO in any
        // case, such as " ko " after trimming. Callers treat null as an invalid number.
        if (code != 200 || result == null || result.trim().isEmpty()
                || result.trim().equalsIgnoreCase("KO")) {
            return null;
        }
        // The body is returned trimmed, so callers parse it without leading or trailing
        // whitespace.
        return result.trim();
    }

    /**
     * Stores the flag as the text "yes" in preferences rather than in a field, so any code reading
     * LOCK_PRICE_TASK sees the state.
     */
    private void lockPriceTask(Context ctx) {
        Utils.putStringToPreference(ctx, Config.LOCK_PRICE_TASK, "yes");
    }

    /**
     * Called only inside main-thread callbacks in this class, each time immediately before the
     * user callback.
     */
    private void unlockPriceTask(Context ctx) {
        Utils.putStringToPreference(ctx, Config.LOCK_PRICE_TASK, "no");
    }
}

/*
 * Wraps the eSIM backend in four asynchronous calls: the country list, the plans for a country, a
 * purchase, and the purchase history. Each call runs one POST on a background thread and reports
 * back through a single-method callback posted to the main thread. Every call reads the stored
 * user and password preferences afresh, and the class keeps no fields, so nothing is cached
 * between calls. Results arrive as a raw JSONArray for plans, as lists of strings or
 * EsimHistoryLog objects for countries and history, and as a transaction id for purchases.
 */
package org.linphone.repository;

import android.content.Context;
import android.util.Log;

import com.pelsatro.RestClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.linphone.asycntasks.AppExecutors;
import org.linphone.utils.AnalyticsHelper;
import org.linphone.utils.Config;
import org.linphone.utils.EsimHistoryLog;
import org.linphone.utils.MetaPixelHelper;
import org.linphone.utils.Utils;

public class EsimRepository {

    /**
     * Receives the plan array exactly as parsed from the server, so callers read the product
     * fields themselves.
     */
    public interface OnSuccess        { void onSuccess(JSONArray array); }
    public interface OnError          { void onError(String message); }
    public interface OnCountriesLoaded{ void onLoaded(List<String> countries); }
    /**
     * Receives the transaction_id field, which is an empty string when the server's reply omits
     * it.
     */
    public interface OnPurchaseSuccess{ void onSuccess(String transactionId); }
    public interface OnHistoryLoaded  { void onLoaded(List<EsimHistoryLog> logs); }

    // ─── Pays disponibles ─────────────────────────────────────────────────────
    public void listCountries(Context ctx, String currency,
                              OnCountriesLoaded onSuccess, OnError onError) {
        // Network and JSON work run off the main thread, and each outcome is posted back with
        // runOnMain, so every callback runs on the main thread.
        AppExecutors.runOnBackground(() -> {
            try {
                // Credentials are read inside the background task on every call, so a changed
                // login is picked up by the next request.
                String user = Utils.getStringFromPreference(ctx, Config.USER);
                String pwd  = Utils.getStringFromPreference(ctx, Config.PWD);

                RestClient client = new RestClient(Config.API_ESIM);
                client.addParam("email", user);
                client.addParam("password", pwd);
                client.addParam("currency", currency);
                // The list_countries flag selects this operation on the API_ESIM endpoint.
                // getEsimPlans and purchaseEsim call the same URL with get_products or sent
                // instead.
                client.addParam("list_countries", "1");
                client.execute(RestClient.RequestMethod.POST);

                int responseCode = client.getResponseCode();
                String response  = client.getResponse();

                // Only a 200 response with a non-blank body is parsed. The body must be a bare
                // JSON array, read item by item with getString, so a reply of two names gives a
                // two-item list in server order. A body that is not an array throws and reaches
                // the catch.
                if (responseCode == 200 && response != null && !response.trim().isEmpty()) {
                    JSONArray jsonArray    = new JSONArray(response.trim());
                    List<String> countries = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        countries.add(jsonArray.getString(i));
                    }
                    AppExecutors.runOnMain(() -> onSuccess.onLoaded(countries));
                } else {
                    // Non-200 codes and blank bodies both map to the fixed text "Server error", so
                    // the caller cannot tell them apart.
                    AppExecutors.runOnMain(() -> onError.onError("Server error"));
                }

            } catch (Exception e) {
                Log.e("EsimRepository", "listCountries error", e);
                // getMessage() can be null for some exceptions, so OnError may receive null here.
                AppExecutors.runOnMain(() -> onError.onError(e.getMessage()));
            }
        });
    }

    // ─── Plans eSIM par pays ──────────────────────────────────────────────────
    public void getEsimPlans(Context ctx, String country, String currency,
                             OnSuccess onSuccess, OnError onError) {
        AppExecutors.runOnBackground(() -> {
            try {
                String user = Utils.getStringFromPreference(ctx, Config.USER);
                String pwd  = Utils.getStringFromPreference(ctx, Config.PWD);

                RestClient client = new RestClient(Config.API_ESIM);
                client.addParam("email", user);
                client.addParam("password", pwd);
                client.addParam("country_name", country);
                client.addParam("currency", currency);
                client.addParam("get_products", "1");
                client.execute(RestClient.RequestMethod.POST);

                int responseCode = client.getResponseCode();
                String response  = client.getResponse();

                // Uses the same acceptance rule as listCountries. The array is handed over without
                // checking its items, so an empty [] still goes to onSuccess.
                if (responseCode == 200 && response != null && !response.trim().isEmpty()) {
                    JSONArray array = new JSONArray(response.trim());
                    AppExecutors.runOnMain(() -> onSuccess.onSuccess(array));
                } else {
                    AppExecutors.runOnMain(() -> onError.onError("Server error"));
                }

            } catch (Exception e) {
                Log.e("EsimRepository", "getEsimPlans error", e);
                AppExecutors.runOnMain(() -> onError.onError(e.getMessage()));
            }
        });
    }

    // ─── Achat eSIM ───────────────────────────────────────────────────────────
    public void purchaseEsim(Context ctx, String productId, String country, String currency,
                             OnPurchaseSuccess onSuccess, OnError onError) {
        AppExecutors.runOnBackground(() -> {
            try {
                String user = Utils.getStringFromPreference(ctx, Config.USER);
                String pwd  = Utils.getStringFromPreference(ctx, Config.PWD);

                RestClient client = new RestClient(Config.API_ESIM);
                client.addParam("email", user);
                client.addParam("password", pwd);
                client.addParam("productid", productId);
                client.addParam("currency", currency);
                client.addParam("country_name", country);
                client.addParam("sent", "1");
                // The stored login is sent a second time as email_notification.
                client.addParam("email_notification", user);
                client.execute(RestClient.RequestMethod.POST);

                int responseCode = client.getResponseCode();
                String response  = client.getResponse();

                if (responseCode == 200 && response != null && !response.trim().isEmpty()) {
                    JSONObject json   = new JSONObject(response.trim());
                    // The outcome depends on the status field, compared without regard to case. A
                    // missing status becomes "" and falls through to server_error.
                    String status     = json.optString("status", "");

                    // An explicit failure reports the server's message, or "error" if none is
                    // given, to analytics and to the caller. It then returns so that no generic
                    // error follows.
                    if ("failed".equalsIgnoreCase(status)) {
                        String errMsg = json.optString("message", "error");
                        AnalyticsHelper.logEsimPurchaseFailed(ctx, errMsg);
                        AppExecutors.runOnMain(() -> onError.onError(errMsg));
                        return;
                    }

                    // Both "submitted" and "success" count as a completed purchase. Any other
                    // status, for example "pending", drops through to the server_error path below.
                    if ("submitted".equalsIgnoreCase(status) || "success".equalsIgnoreCase(status)) {
                        String transactionId = json.optString("transaction_id", "");

                        // Both tracking events fire on the background thread, before the success
                        // callback is posted.
                        MetaPixelHelper.logEsimPurchase(ctx, country, currency);
                        AnalyticsHelper.logEsimPurchaseSuccess(ctx, country, currency);
                        AppExecutors.runOnMain(() -> onSuccess.onSuccess(transactionId));
                        return;
                    }
                }

                // Reached for non-200 responses, blank bodies and unrecognised statuses. Here the
                // errors are fixed keys ("server_error", "network_error") rather than free text as
                // in the other methods.
                AppExecutors.runOnMain(() -> onError.onError("server_error"));

            } catch (Exception e) {
                Log.e("EsimRepository", "purchaseEsim error", e);
                // Any exception, including a JSON parse error on the body, is reported as
                // network_error.
                AppExecutors.runOnMain(() -> onError.onError("network_error"));
            }
        });
    }

    // ─── Historique eSIM ──────────────────────────────────────────────────────
    public void getEsimHistory(Context ctx,
                               OnHistoryLoaded onLoaded, OnError onError) {
        AppExecutors.runOnBackground(() -> {
            // The preference reads and client setup sit outside the try, so only failures from
            // execute and parsing are turned into onError.
            String user = Utils.getStringFromPreference(ctx, Config.USER);
            String pwd  = Utils.getStringFromPreference(ctx, Config.PWD);

            RestClient client = new RestClient(Config.HISTORY_ESIM_URL);
            client.addParam("login", user);
            client.addParam("password", pwd);

            try {
                client.execute(RestClient.RequestMethod.POST);
                int code     = client.getResponseCode();
                String result = client.getResponse();

                // A 200 response whose trimmed body is the literal KO means no history, and the
                // else branch delivers an empty list through onLoaded rather than onError. A blank
                // 200 body fails JSONArray parsing and ends in onError.
                if (code == 200 && result != null && !result.trim().equals("KO")) {
                    JSONArray jsonArray     = new JSONArray(result.trim());
                    List<EsimHistoryLog> logs = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each array item must be a JSON object, and EsimHistoryLog builds the
                        // entry from it. A non-object item throws and discards the whole list.
                        logs.add(new EsimHistoryLog(jsonArray.getJSONObject(i)));
                    }
                    AppExecutors.runOnMain(() -> onLoaded.onLoaded(logs));
                } else {
                    // Non-200 codes and null bodies also give an empty list rather than an error.
                    AppExecutors.runOnMain(() -> onLoaded.onLoaded(new ArrayList<>()));
                }

            } catch (Exception e) {
                Log.e("EsimRepository", "getEsimHistory: erreur réseau", e);
                AppExecutors.runOnMain(() -> onError.onError("network_error"));
            }
        });
    }
}

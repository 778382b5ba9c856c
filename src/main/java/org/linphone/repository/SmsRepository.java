/*
 * Wraps three HTTP calls to the SMS backend: sending a message, deleting by number, and fetching
 * every message grouped by destination. Each call runs on the background executor and answers
 * through one of its callback interfaces on the main thread. Each call reads the login and
 * password from preferences and posts them, with its own parameters, through a new RestClient per
 * request. The load path accepts either a JSON array or a run of concatenated JSON objects, which
 * parseJsonObjectStream splits before each object becomes an SMS.
 */
package org.linphone.repository;

import android.content.Context;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelsatro.RestClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.linphone.LinphoneUtils;
import org.linphone.asycntasks.AppExecutors;
import org.linphone.utils.AnalyticsHelper;
import org.linphone.utils.AppIndexingHelper;
import org.linphone.utils.Config;
import org.linphone.utils.MetaPixelHelper;
import org.linphone.utils.SMS;
import org.linphone.utils.Utils;

public class SmsRepository {

    /**
     * Read once when the repository is created, so a locale change made later is not reflected in
     * later sendSMS requests.
     */
    private final String language = Locale.getDefault().getLanguage();

    // ════════════════════════════════════════════════════════════════
    //  sendSMS
    // ════════════════════════════════════════════════════════════════

    public interface OnSmsSent    { void onSent(); }
    public interface OnSmsKO      { void onKO(); }
    public interface OnSmsFailed  { void onFailed(); }

    /**
     * Results reach the caller on the main thread. A 200 with a body of OK after trimming goes to
     * onSent. A 200 with any other or a null body goes to onKO. Any other status, or a thrown
     * exception, goes to onFailed. For example, a 200 with body "OK\n" trims to OK and counts as
     * sent, while a 200 with "KO" goes to onKO.
     */
    public void sendSMS(Context ctx, String to, String msg,
                        OnSmsSent onSent, OnSmsKO onKO, OnSmsFailed onFailed) {
        AppExecutors.runOnBackground(() -> {
            String user     = Utils.getStringFromPreference(ctx, Config.USER);
            String password = Utils.getStringFromPreference(ctx, Config.PWD);
            // The number is normalized before posting, and this same formatted value is what the
            // success analytics receive.
            String formattedNumber = LinphoneUtils.formatAddress(to);

            RestClient client = new RestClient(Config.API_SEND_SMS_URL);
            client.addParam("login",    user);
            client.addParam("password", password);
            client.addParam("numero",   formattedNumber);
            client.addParam("message",  msg);
            client.addParam("language", language);

            try {
                client.execute(RestClient.RequestMethod.POST);
                int    status = client.getResponseCode();
                String resp   = client.getResponse();

                if (status == 200) {
                    if (resp != null && resp.trim().equals("OK")) {
                        // Success is recorded with four analytics helpers before the callback is
                        // posted. If any of them throws, the catch below turns the outcome into
                        // onFailed instead of onSent.
                        FirebaseAnalytics.getInstance(ctx).logEvent("sms_sent", null);
                        AppIndexingHelper.logSendSms(ctx, formattedNumber);
                        MetaPixelHelper.logSmsSent(ctx, formattedNumber);
                        AnalyticsHelper.logSmsSent(ctx);
                        AppExecutors.runOnMain(onSent::onSent);
                    } else {
                        AnalyticsHelper.logSmsFailed(ctx);
                        AppExecutors.runOnMain(onKO::onKO);
                    }
                    // Returning here keeps a 200 response from also reaching the failure logging
                    // and onFailed below.
                    return;
                }
            } catch (Exception e) {
                Log.e("SmsRepository", "sendSMS: erreur réseau", e);
            }
            // Code HTTP inattendu ou erreur réseau
            AnalyticsHelper.logSmsFailed(ctx);
            AppExecutors.runOnMain(onFailed::onFailed);
        });
    }

    // ════════════════════════════════════════════════════════════════
    //  deleteSMS
    // ════════════════════════════════════════════════════════════════

    public interface OnSmsDeleted             { void onDeleted(); }
    public interface OnSmsDeleteFailed        { void onFailed(); }
    public interface OnSmsDeleteUnauthorized  { void onUnauthorized(); }

    /**
     * Maps the reply to one callback on the main thread. A 200 whose JSON body has status OK gives
     * onDeleted, and status 503 gives onUnauthorized. Everything else gives onFailed: an
     * unparsable or non-object body, a 200 with another status value, other HTTP codes, or a
     * network exception.
     */
    public void deleteSMS(Context ctx, String number,
                          OnSmsDeleted onDeleted,
                          OnSmsDeleteFailed onFailed,
                          OnSmsDeleteUnauthorized onUnauthorized) {
        AppExecutors.runOnBackground(() -> {
            String user     = Utils.getStringFromPreference(ctx, Config.USER);
            String password = Utils.getStringFromPreference(ctx, Config.PWD);

            RestClient client = new RestClient(Config.API_DEL_SMS);
            client.addParam("login",    user);
            client.addParam("password", password);
            client.addParam("number",   number);

            try {
                client.execute(RestClient.RequestMethod.POST);
                int    status = client.getResponseCode();
                String resp   = client.getResponse();

                if (status == 200) {
                    boolean ok;
                    try {
                        // A null body is parsed as an empty object, whose missing status reads as
                        // an empty string, so it ends in onFailed rather than a parse exception.
                        JSONObject json = new JSONObject(resp != null ? resp.trim() : "{}");
                        ok = "OK".equals(json.optString("status"));
                    } catch (Exception e) {
                        Log.e("SmsRepository", "deleteSMS: erreur parsing réponse", e);
                        AppExecutors.runOnMain(onFailed::onFailed);
                        return;
                    }
                    if (ok) AppExecutors.runOnMain(onDeleted::onDeleted);
                    else    AppExecutors.runOnMain(onFailed::onFailed);
                } else if (status == 503) {
                    AppExecutors.runOnMain(onUnauthorized::onUnauthorized);
                } else {
                    AppExecutors.runOnMain(onFailed::onFailed);
                }
            } catch (Exception e) {
                Log.e("SmsRepository", "deleteSMS: erreur réseau", e);
                AppExecutors.runOnMain(onFailed::onFailed);
            }
        });
    }

    // ════════════════════════════════════════════════════════════════
    //  loadSMS
    // ════════════════════════════════════════════════════════════════

    public interface OnSmsLoaded      { void onLoaded(HashMap<String, List<SMS>> messages); }
    public interface OnSmsLoadFailed  { void onFailed(); }

    /**
     * Fetches all messages and groups them by SMS.destination, keeping server order within each
     * group. A non-200 status is reported as success with an empty map. A null body, a body of KO
     * in any letter case, or any parse or network exception goes to onFailed.
     */
    public void loadSMS(Context ctx, OnSmsLoaded onLoaded, OnSmsLoadFailed onFailed) {
        AppExecutors.runOnBackground(() -> {
            // Created before the request so the non-200 branch can hand back this same empty map.
            HashMap<String, List<SMS>> messages = new HashMap<>();
            String user     = Utils.getStringFromPreference(ctx, Config.USER);
            String password = Utils.getStringFromPreference(ctx, Config.PWD);

            RestClient client = new RestClient(Config.API_SMS_URL);
            client.addParam("login",    user);
            client.addParam("password", password);

            try {
                client.execute(RestClient.RequestMethod.POST);
                int    status = client.getResponseCode();
                String resp   = client.getResponse();

                if (status != 200) {
                    // Code HTTP autre que 200 : liste vide
                    AppExecutors.runOnMain(() -> onLoaded.onLoaded(messages));

                } else if (resp != null && !resp.trim().equalsIgnoreCase("KO")) {
                    String trimmed = resp.trim();
                    // A body starting with [ is parsed as a JSON array. Anything else is treated
                    // as concatenated objects such as {"a":1}{"b":2}, which becomes a two-element
                    // array.
                    JSONArray logs = trimmed.startsWith("[")
                            ? new JSONArray(trimmed)
                            : parseJsonObjectStream(trimmed);

                    // The first message for a destination creates its list and later ones are
                    // appended, so messages to A, B, A give A two entries and B one. An element
                    // that is not an object makes getJSONObject throw, which sends the whole load
                    // to onFailed.
                    for (int i = 0; i < logs.length(); i++) {
                        JSONObject jsonSms = logs.getJSONObject(i);
                        if (jsonSms != null) {
                            SMS sms = new SMS(jsonSms);
                            if (!messages.containsKey(sms.destination)) {
                                List<SMS> newGroup = new ArrayList<>();
                                newGroup.add(sms);
                                messages.put(sms.destination, newGroup);
                            } else {
                                messages.get(sms.destination).add(sms);
                            }
                        }
                    }
                    AppExecutors.runOnMain(() -> onLoaded.onLoaded(messages));

                } else {
                    AppExecutors.runOnMain(onFailed::onFailed);
                }
            } catch (Exception e) {
                Log.e("SmsRepository", "loadSMS: erreur réseau", e);
                AppExecutors.runOnMain(onFailed::onFailed);
            }
        });
    }

    // Extrait les objets JSON de premier niveau d'une suite d'objets concaténés
    private JSONArray parseJsonObjectStream(String raw) throws Exception {
        // Scans the text once, counting brace depth only outside string literals. A backslash
        // inside a string skips the next character, so an escaped quote does not end the string.
        // Each time depth returns to zero, the span from the opening brace is parsed, so
        // {"t":"a}b"} yields one object. Text between objects is skipped, and an object left
        // unclosed at the end is dropped.
        JSONArray merged = new JSONArray();
        int braceDepth = 0;
        int start      = -1;
        boolean inStr  = false;
        boolean esc    = false;

        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (esc) { esc = false; continue; }
            if (c == '\\' && inStr) { esc = true; continue; }
            if (c == '"') { inStr = !inStr; continue; }
            if (inStr) continue;

            if (c == '{') {
                if (braceDepth == 0) start = i;
                braceDepth++;
            } else if (c == '}') {
                braceDepth--;
                if (braceDepth == 0 && start != -1) {
                    // A malformed span throws here; the exception propagates to loadSMS and ends
                    // in onFailed.
                    merged.put(new JSONObject(raw.substring(start, i + 1)));
                    start = -1;
                }
            }
        }
        return merged;
    }
}

package org.linphone.repository;

import android.content.Context;
import android.util.Log;

import com.pelsatro.RestClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.linphone.asycntasks.AppExecutors;
import org.linphone.utils.Config;
import org.linphone.utils.EsimHistoryLog;
import org.linphone.utils.Utils;

/**
 * Three history loaders share one protocol: POST login and password, then read back a JSON array
 * of objects or the literal "KO".
 */
public class HistoryRepository {

    /**
     * Items are the raw JSON objects, and reading their fields is up to the caller.
     */
    public interface OnHistoryLoaded     { void onLoaded(ArrayList<JSONObject> items); }
    public interface OnEsimHistoryLoaded { void onLoaded(ArrayList<EsimHistoryLog> items); }
    /**
     * The error carries no detail, so network and parse failures look the same to the caller.
     */
    public interface OnHistoryError      { void onError(); }

    public HistoryRepository() {}

    // ── Historique appels ─────────────────────────────────────────────────────
    public void loadCallHistory(Context ctx, OnHistoryLoaded callback, OnHistoryError onError) {
        // Credentials are read on the background thread, and callbacks are posted to the main
        // thread.
        AppExecutors.runOnBackground(() -> {
            String user = Utils.getStringFromPreference(ctx, Config.USER);
            String pwd  = Utils.getStringFromPreference(ctx, Config.PWD);

            RestClient client = new RestClient(Config.API_CALLS_URL);
            client.addParam("login", user);
            client.addParam("password", pwd);

            try {
                client.execute(RestClient.RequestMethod.POST);
                int code   = client.getResponseCode();
                String res = client.getResponse();

                // A non-200 code or an exact "KO" yields an empty list, not onError. A blank body
                // reaches the parser, throws and goes to onError.
                if (code == 200 && res != null && !res.trim().equals("KO")) {
                    JSONArray jsonArray   = new JSONArray(res.trim());
                    ArrayList<JSONObject> list = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // getJSONObject throws if an element is not an object, so one bad element
                        // fails the whole load and no partial list is delivered.
                        list.add(jsonArray.getJSONObject(i));
                    }
                    AppExecutors.runOnMain(() -> callback.onLoaded(list));
                } else {
                    AppExecutors.runOnMain(() -> callback.onLoaded(new ArrayList<>()));
                }

            } catch (Exception e) {
                Log.e("HistoryRepository", "loadCallHistory: erreur réseau", e);
                AppExecutors.runOnMain(onError::onError);
            }
        });
    }

    // ── Historique recharges ──────────────────────────────────────────────────
    public void loadAirtimeHistory(Context ctx, OnHistoryLoaded callback, OnHistoryError onError) {
        AppExecutors.runOnBackground(() -> {
            String user = Utils.getStringFromPreference(ctx, Config.USER);
            String pwd  = Utils.getStringFromPreference(ctx, Config.PWD);

            RestClient client = new RestClient(Config.HISTORY_AIRTME_URL);
            client.addParam("login", user);
            client.addParam("password", pwd);

            try {
                client.execute(RestClient.RequestMethod.POST);
                int code   = client.getResponseCode();
                String res = client.getResponse();

                if (code == 200 && res != null && !res.trim().equals("KO")) {
                    JSONArray jsonArray   = new JSONArray(res.trim());
                    ArrayList<JSONObject> list = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        list.add(jsonArray.getJSONObject(i));
                    }
                    AppExecutors.runOnMain(() -> callback.onLoaded(list));
                } else {
                    AppExecutors.runOnMain(() -> callback.onLoaded(new ArrayList<>()));
                }

            } catch (Exception e) {
                Log.e("HistoryRepository", "loadAirtimeHistory: erreur réseau", e);
                AppExecutors.runOnMain(onError::onError);
            }
        });
    }

    // ── Historique eSIM ───────────────────────────────────────────────────────
    public void loadEsimHistory(Context ctx, OnEsimHistoryLoaded callback, OnHistoryError onError) {
        AppExecutors.runOnBackground(() -> {
            String user = Utils.getStringFromPreference(ctx, Config.USER);
            String pwd  = Utils.getStringFromPreference(ctx, Config.PWD);

            RestClient client = new RestClient(Config.HISTORY_ESIM_URL);
            client.addParam("login", user);
            client.addParam("password", pwd);

            try {
                client.execute(RestClient.RequestMethod.POST);
                int code   = client.getResponseCode();
                String res = client.getResponse();

                // Same rules as the other loaders, except that each element is wrapped in
                // EsimHistoryLog.
                if (code == 200 && res != null && !res.trim().equals("KO")) {
                    JSONArray jsonArray            = new JSONArray(res.trim());
                    ArrayList<EsimHistoryLog> list = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Any exception from building an EsimHistoryLog is caught below like a
                        // parse error.
                        list.add(new EsimHistoryLog(jsonArray.getJSONObject(i)));
                    }
                    AppExecutors.runOnMain(() -> callback.onLoaded(list));
                } else {
                    AppExecutors.runOnMain(() -> callback.onLoaded(new ArrayList<>()));
                }

            } catch (Exception e) {
                Log.e("HistoryRepository", "loadEsimHistory: erreur réseau", e);
                AppExecutors.runOnMain(onError::onError);
            }
        });
    }
}

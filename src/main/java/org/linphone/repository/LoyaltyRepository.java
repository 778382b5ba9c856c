/*
 * Fetches the user's loyalty balance and recent loyalty events from two endpoints, using one POST
 * each on a background thread and a callback posted to the main thread. Both methods send the
 * stored login and password and expect a JSON array in reply. A non-200 code, a null body or any
 * exception ends in the shared OnError, which takes no arguments. For the balance, an empty array
 * also ends there. Log events are mapped into immutable LoyaltyLogEntry objects, capped at ten.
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
import org.linphone.utils.Config;
import org.linphone.utils.Utils;

/**
 * Repository pour le programme de fidélité :
 * - Récupérer les points et date d'expiration
 * - Récupérer l'historique (logs), limité à 10 événements
 */
public class LoyaltyRepository {

    // ── Callbacks ─────────────────────────────────────────────────────────────

    public interface OnLoyaltyInfoLoaded {
        /**
         * points is passed as text exactly as the server sends it, defaulting to "0".
         * expirationDate defaults to "" when absent.
         */
        void onLoaded(String points, String expirationDate);
    }

    public interface OnLoyaltyLogsLoaded {
        void onLoaded(List<LoyaltyLogEntry> entries);
    }

    public interface OnError {
        /**
         * Carries no detail, so network failures, bad JSON and empty balance replies all look the
         * same to the caller.
         */
        void onError();
    }

    // ── Modèle de données ─────────────────────────────────────────────────────

    public static class LoyaltyLogEntry {
        /**
         * Copied from the server's Datetime field without parsing, so its format is whatever the
         * server sends.
         */
        public final String datetime;
        /**
         * The point change from pointsupdate, or 0 when the field is missing or not a number.
         */
        public final int    points;
        /**
         * Taken from reasonfr, the only reason field read.
         */
        public final String reason;

        public LoyaltyLogEntry(String datetime, int points, String reason) {
            this.datetime = datetime;
            this.points   = points;
            this.reason   = reason;
        }
    }

    // ── Méthodes ──────────────────────────────────────────────────────────────

    /**
     * Récupère les points et la date d'expiration de l'utilisateur.
     */
    public void getLoyaltyInfo(Context ctx, OnLoyaltyInfoLoaded onLoaded, OnError onError) {
        AppExecutors.runOnBackground(() -> {
            String user = Utils.getStringFromPreference(ctx, Config.USER);
            String pwd  = Utils.getStringFromPreference(ctx, Config.PWD);

            RestClient client = new RestClient(Config.LOYALTY_URL);
            client.addParam("login", user);
            client.addParam("password", pwd);

            try {
                client.execute(RestClient.RequestMethod.POST);
                int    code = client.getResponseCode();
                String resp = client.getResponse();

                // Only the first object in the array is used. An empty array skips to the error
                // call after the try.
                if (code == 200 && resp != null) {
                    JSONArray array = new JSONArray(resp.trim());
                    if (array.length() > 0) {
                        JSONObject json = array.getJSONObject(0);
                        String points   = json.optString("points", "0");
                        String expiry   = json.optString("expirationdate", "");
                        AppExecutors.runOnMain(() -> onLoaded.onLoaded(points, expiry));
                        return;
                    }
                }
            } catch (Exception e) {
                Log.e("LoyaltyRepository", "getLoyaltyInfo: erreur réseau", e);
            }
            // The single exit for every failure: a non-200 code, a null body, an empty array, or
            // an exception caught above.
            AppExecutors.runOnMain(onError::onError);
        });
    }

    /**
     * Récupère au plus les 10 premiers logs de fidélité renvoyés par le serveur.
     */
    public void getLoyaltyLogs(Context ctx, OnLoyaltyLogsLoaded onLoaded, OnError onError) {
        AppExecutors.runOnBackground(() -> {
            String user = Utils.getStringFromPreference(ctx, Config.USER);
            String pwd  = Utils.getStringFromPreference(ctx, Config.PWD);

            RestClient client = new RestClient(Config.LOYALTY_LOGS_URL);
            client.addParam("login", user);
            client.addParam("password", pwd);

            try {
                client.execute(RestClient.RequestMethod.POST);
                int    code = client.getResponseCode();
                String resp = client.getResponse();

                if (code == 200 && resp != null) {
                    JSONArray array = new JSONArray(resp.trim());
                    List<LoyaltyLogEntry> list = new ArrayList<>();
                    // Keeps at most the first 10 items in server order. For example, 25 entries
                    // give 10, 4 give 4, and an empty array gives an empty list through onLoaded.
                    int limit = Math.min(array.length(), 10);
                    for (int i = 0; i < limit; i++) {
                        // getJSONObject throws if an item is not an object, which discards the
                        // whole batch and ends in onError.
                        JSONObject entry = array.getJSONObject(i);
                        list.add(new LoyaltyLogEntry(
                                entry.optString("Datetime", ""),
                                entry.optInt("pointsupdate", 0),
                                entry.optString("reasonfr", "")
                        ));
                    }
                    AppExecutors.runOnMain(() -> onLoaded.onLoaded(list));
                    return;
                }
            } catch (Exception e) {
                Log.e("LoyaltyRepository", "getLoyaltyLogs: erreur réseau", e);
            }
            // Reached after a non-200 code, a null body or any exception. A successful parse
            // returns before this line.
            AppExecutors.runOnMain(onError::onError);
        });
    }
}

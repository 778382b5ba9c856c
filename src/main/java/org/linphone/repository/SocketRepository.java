/*
 * Keeps one Socket.IO connection per repository instance for real-time account events. connect
 * subscribes to an event named after the login, which carries balance updates or popups, and to a
 * force_logout_ event for that login. It then announces the login on the system event and
 * connects. All socket work runs on the background executor, and results reach the UI on the main
 * thread as BalanceData, PopupData or a plain force-logout callback. disconnect clears the socket
 * so the next connect builds a new one. Balance messages also store currency and raw balance in
 * preferences.
 */
package org.linphone.repository;

import android.content.Context;
import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.Locale;

import org.json.JSONObject;
import org.linphone.asycntasks.AppExecutors;
import org.linphone.utils.Config;
import org.linphone.utils.Utils;

/**
 * Repository gérant la connexion Socket.IO temps réel :
 *  - connexion / déconnexion
 *  - mise à jour du solde
 *  - réception des popups système
 *  - force logout
 *
 * Traite tous les callbacks en arrière-plan (AppExecutors) avant de les
 * renvoyer sur le main thread via les interfaces OnXxx.
 */
public class SocketRepository {

    private static final String SOCKET_URL = Config.SOCKET_URL;

    /**
     * Shared by connect, disconnect and emitLogoutAllDevices; null before the first connect and
     * after disconnect.
     */
    private Socket mSocket;

    // ════════════════════════════════════════════════════════════════
    //  Connexion
    // ════════════════════════════════════════════════════════════════

    public interface OnBalanceUpdate {
        void onUpdate(BalanceData data);
    }

    public interface OnPopupReceived {
        void onReceived(PopupData data);
    }

    public interface OnForceLogout {
        void onForceLogout();
    }

    /**
     * Connecte le socket et souscrit aux événements.
     * Les callbacks sont dispatchés sur le main thread.
     */
    public void connect(Context ctx, String login,
                        OnBalanceUpdate onBalance,
                        OnPopupReceived onPopup,
                        OnForceLogout onForceLogout) {
        // A null or empty login returns at once without touching the socket, since the login is
        // used as the event name.
        if (login == null || login.isEmpty()) {
            Log.w("SocketRepository", "email vide — connexion temps réel ignorée");
            return;
        }
        AppExecutors.runOnBackground(() -> {
            try {
                // A connected socket is reused as is. Otherwise any old instance is disconnected
                // and replaced, so calling connect again after a drop builds a new socket.
                if (mSocket == null || !mSocket.connected()) {
                    if (mSocket != null) mSocket.disconnect();
                    mSocket = IO.socket(SOCKET_URL);
                }

                JSONObject login_obj = new JSONObject();
                login_obj.put("login", login);

                // Messages du compte (solde, popups) ; un socket déjà connecté garde un seul abonnement
                mSocket.off(login).on(login, args -> handleMessage(ctx, args, onBalance, onPopup));

                // Force logout
                mSocket.off("force_logout_" + login).on("force_logout_" + login, args ->
                        AppExecutors.runOnMain(onForceLogout::onForceLogout));

                // Emitted before connect(); the Socket.IO client buffers emits made while
                // disconnected and sends them once the connection opens.
                mSocket.emit("system", login_obj);
                mSocket.connect();

            } catch (Exception e) {
                Log.e("SocketRepository", "Socket.IO init failed — real-time messages disabled", e);
            }
        });
    }

    // ════════════════════════════════════════════════════════════════
    //  Déconnexion
    // ════════════════════════════════════════════════════════════════

    public void disconnect(String login) {
        AppExecutors.runOnBackground(() -> {
            try {
                // Removes the login event handler, then disconnects and drops the instance so the
                // next connect creates a fresh socket. A null login skips only the unsubscribe.
                if (mSocket == null) return;
                if (login != null) mSocket.off(login);
                mSocket.disconnect();
                mSocket = null;
            } catch (Exception e) {
                Log.e("SocketRepository", "Socket.IO disconnect error", e);
            }
        });
    }

    // ════════════════════════════════════════════════════════════════
    //  Emit force logout
    // ════════════════════════════════════════════════════════════════

    public void emitLogoutAllDevices(String login) {
        AppExecutors.runOnBackground(() -> {
            try {
                // Nothing is sent or queued when there is no socket, it is not connected, or login
                // is null.
                if (mSocket != null && mSocket.connected() && login != null) {
                    JSONObject payload = new JSONObject();
                    payload.put("login", login);
                    mSocket.emit("logout_all_devices", payload);
                    Log.i("SocketRepository", "Emitted logout_all_devices for " + login);
                }
            } catch (Exception e) {
                Log.e("SocketRepository", "emitLogoutAllDevices error", e);
            }
        });
    }

    // ════════════════════════════════════════════════════════════════
    //  Traitement interne des messages
    // ════════════════════════════════════════════════════════════════

    private void handleMessage(Context ctx, Object[] args,
                               OnBalanceUpdate onBalance,
                               OnPopupReceived onPopup) {
        // Only the first argument is read, and its string form must be a JSON object with an
        // action field. Actions other than update_balance and show_popup (compared ignoring case)
        // are dropped. Bad JSON or missing fields are logged, and no callback fires.
        if (args == null || args.length == 0) return;
        try {
            JSONObject response = new JSONObject(args[0].toString());
            String action = response.getString("action");
            if (action.equalsIgnoreCase("update_balance")) {
                BalanceData data = parseBalanceData(ctx, response);
                if (data != null) AppExecutors.runOnMain(() -> onBalance.onUpdate(data));
            } else if (action.equalsIgnoreCase("show_popup")) {
                String title = response.getString("title");
                String body  = response.getString("body");
                AppExecutors.runOnMain(() -> onPopup.onReceived(new PopupData(title, body)));
            }
        } catch (Exception e) {
            Log.e("SocketRepository", "Erreur traitement message socket", e);
        }
    }

    /**
     * Builds the display text and a colour name, and as side effects stores the upper-cased
     * currency code and the raw balance string in preferences. Any exception returns null, so
     * handleMessage sends no update.
     */
    private BalanceData parseBalanceData(Context ctx, JSONObject message) {
        try {
            String balance  = message.getString("balance");
            String currency = message.getString("currency");
            String pass     = message.getString("pass");
            String minused  = message.getString("minused");
            // maxused is optional and defaults to 120. The other four fields are required, and
            // getString throws when one is missing.
            String maxused  = message.has("maxused") ? message.getString("maxused") : "120";

            float balanceFloat;
            // An unparsable balance counts as 0 for the colour thresholds, but the original string
            // is still shown and stored.
            try { balanceFloat = Float.parseFloat(balance); }
            catch (NumberFormatException e) { balanceFloat = 0f; }

            String light;
            // With pass 0, only the balance picks the colour: up to 1 is red, up to 3 orange,
            // above 3 green. For example, 2.5 gives orangecolor.
            if (pass.equalsIgnoreCase("0")) {
                if      (balanceFloat <= 1f) light = "redcolor";
                else if (balanceFloat <= 3f) light = "orangecolor";
                else                         light = "greencolor";
            } else {
                int minutes;
                try { minutes = Integer.parseInt(minused); }
                catch (NumberFormatException e) { minutes = 0; }
                // Otherwise more than 10 used minutes decides alone: 11 to 90 is orange and above
                // 90 is green, so 45 minutes is orange even with a zero balance. Ten or fewer
                // minutes, or an unparsable value, fall back to the balance thresholds.
                if      (minutes > 10)                light = minutes <= 90 ? "orangecolor" : "greencolor";
                else if (balanceFloat <= 1f)          light = "redcolor";
                else if (balanceFloat <= 3f)          light = "orangecolor";
                else                                  light = "greencolor";
            }

            // The upper-cased code is kept for storage and comparison. currency becomes a symbol
            // for EUR, GBP, USD and CAD, and any other code keeps the server's text as its symbol.
            String displayCurrency = currency.toUpperCase(Locale.ROOT);
            switch (displayCurrency) {
                case "EUR": currency = "€"; break;
                case "GBP": currency = "£"; break;
                case "USD": case "CAD": currency = "$"; break;
            }

            // The stored currency is rewritten only when it differs, while the two values below
            // are written on every update.
            if (!displayCurrency.equals(Utils.getStringFromPreference(ctx, Config.DEVISE)))
                Utils.putStringToPreference(ctx, Config.DEVISE, displayCurrency);

            Utils.putStringToPreference(ctx, Config.JSON_BALANCE_RAW, balance);
            Utils.putStringToPreference(ctx, Config.JSON_CURRENCY, displayCurrency);

            String balanceDesc;
            // EUR puts the symbol after the amount and other currencies put it before. For
            // example, 5.20 in EUR with pass 0 gives 5.20€. In USD with pass 1, minused 30 and no
            // maxused, it gives $5.20 - 30 min / 120.
            if (pass.equalsIgnoreCase("0")) {
                balanceDesc = displayCurrency.equals("EUR")
                        ? balance + currency : currency + balance;
            } else {
                int min = 0;
                try { min = Integer.parseInt(minused); } catch (NumberFormatException ignored) {}
                balanceDesc = displayCurrency.equals("EUR")
                        ? balance + currency + " - " + min + " min / " + maxused
                        : currency + balance + " - " + min + " min / " + maxused;
            }

            return new BalanceData(balanceDesc, light);

        } catch (Exception e) {
            Log.e("SocketRepository", "parseBalanceData error", e);
            return null;
        }
    }

    // ════════════════════════════════════════════════════════════════
    //  Data classes
    // ════════════════════════════════════════════════════════════════

    public static class BalanceData {
        /**
         * Formatted amount, with minutes used and the limit when pass is not 0.
         */
        public final String balanceDesc;
        /**
         * Colour name set by parseBalanceData: redcolor, orangecolor or greencolor.
         */
        public final String light;

        public BalanceData(String balanceDesc, String light) {
            this.balanceDesc = balanceDesc;
            this.light = light;
        }
    }

    /**
     * Title and body of a show_popup message, passed on as received.
     */
    public static class PopupData {
        public final String title;
        public final String body;

        public PopupData(String title, String body) {
            this.title = title;
            this.body  = body;
        }
    }
}

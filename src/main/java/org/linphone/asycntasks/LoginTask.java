/*
 * Signs a user in by posting the login, password and device language to the login endpoint on a
 * background thread. It then reports the outcome through preferences, a broadcast and dialogs. A
 * 200 reply without a status field counts as success: its account fields are copied into
 * preferences and broadcast action 100 is sent. A status field selects the other paths.
 * doInBackground leaves username and show_popup_failed for onPostExecute, which runs after it on
 * the UI thread and uses them to pick the failure dialog. Progress and dialogs appear only while
 * the context is a live Activity.
 */
package org.linphone.asycntasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.pelsatro.RestClient;
import com.v2.africallshop.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;
import org.linphone.assistant.AssistantActivity;
import org.linphone.utils.Config;
import org.linphone.utils.Utils;

public class LoginTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Captured on the constructing thread, e.g. "fr" for a French locale, and sent as the language
     * parameter.
     */
    private final String language;
    /**
     * Held weakly so a pending request does not keep a closed Activity alive; each callback
     * re-reads it and stops when it is gone.
     */
    private final WeakReference<Context> contextReference;


    /**
     * Set to the typed login only when the server answers status "exist"; the failure dialog's
     * positive button passes it to the prefilled forgot-password screen.
     */
    private String username;
    /**
     * Chooses between the two failure dialogs: true offers the forgot-password flow, false shows
     * the plain authentication-failed message.
     */
    private boolean show_popup_failed;
    private ProgressDialog progressBar;
    /**
     * Created once per task; its action and message extras are filled just before it is sent.
     */
    private final Intent broadcastIntent;


    public LoginTask(Context context) {
        language = Locale.getDefault().getLanguage();

        contextReference = new WeakReference<>(context);
        show_popup_failed = false;

        broadcastIntent = new Intent(Config.INTENT_ACTION);
    }

    @Override
    protected Boolean doInBackground(String... params) {

        final Context context = contextReference.get();
        // Without a context nothing is sent, and onPostExecute then finds no context either and
        // shows nothing.
        if (context == null) return false;

        username = null;
        // Callers must pass login then password; fewer parameters throw here, outside the try
        // block.
        final String login = params[0];
        final String password = params[1];

        final RestClient client = new RestClient(Config.API_LOGIN_URL);
        client.addParam("login", login);
        client.addParam("password", password);
        client.addParam("language", language);

        try {
            client.execute(RestClient.RequestMethod.POST);
            int responseCode = client.getResponseCode();
            final String response = client.getResponse();

            // Any other response code falls through to return false with show_popup_failed still
            // false, so the generic failure dialog appears.
            if (responseCode == 200) {

                final JSONObject json = new JSONObject(response);
                // A success reply carries no status field. Each getString below throws if its key
                // is missing, and the catch turns that into a false result.
                if (!json.has(Config.JSON_STATUS)) {

                    Utils.putStringToPreference(context, Config.JSON_USERNAME, json.getString(Config.JSON_USERNAME));
                    Utils.putStringToPreference(context, Config.JSON_PASSWORD, json.getString(Config.JSON_PASSWORD));
                    Utils.putStringToPreference(context, Config.JSON_BALANCE, json.getString(Config.JSON_BALANCE));
                    Utils.putStringToPreference(context, Config.JSON_DISPLAYNAME, json.getString(Config.JSON_DISPLAYNAME));
                    Utils.putStringToPreference(context, Config.JSON_ADDRESS, json.getString(Config.JSON_ADDRESS));
                    Utils.putStringToPreference(context, Config.JSON_DOMAINE, json.getString(Config.JSON_DOMAINE));
                    Utils.putStringToPreference(context, Config.JSON_CALLERID, json.getString(Config.JSON_CALLERID));
                    Utils.putStringToPreference(context, Config.JSON_PROXY, json.getString(Config.JSON_PROXY));
                    Utils.putStringToPreference(context, Config.JSON_FIRSTNAME, json.getString(Config.JSON_FIRSTNAME));
                    Utils.putStringToPreference(context, Config.JSON_LASTNAME, json.getString(Config.JSON_LASTNAME));
                    Utils.putStringToPreference(context, Config.JSON_ZIPCODE, json.getString(Config.JSON_ZIPCODE));
                    Utils.putStringToPreference(context, Config.JSON_CITY, json.getString(Config.JSON_CITY));
                    Utils.putStringToPreference(context, Config.JSON_COUNTRY, json.getString(Config.JSON_COUNTRY));
                    Utils.putStringToPreference(context, Config.DEVISE, json.getString(Config.DEVISE));

                    // The stored user is the reply's email field, and the stored password is the
                    // one the user typed rather than one from the reply.
                    Utils.putStringToPreference(context, Config.USER, json.getString(Config.JSON_EMAIL));
                    Utils.putStringToPreference(context, Config.PWD, password);

                    Utils.putStringToPreference(context, "loggout", "yes");

                    // Action 100 with an empty message is the success broadcast; returning true
                    // means onPostExecute opens no dialog.
                    broadcastIntent.putExtra("action", 100);
                    broadcastIntent.putExtra("message", "");
                    context.sendBroadcast(broadcastIntent);

                    return true;

                } else {
                    String status = json.getString(Config.JSON_STATUS);
                    // The id is optional and defaults to "0"; a non-numeric id throws
                    // NumberFormatException, which the catch below turns into a failure.
                    int id = Integer.parseInt(json.optString(Config.JSON_ID, "0"));

                    // A disabled account still returns true, so no failure dialog opens. An id of
                    // "7" is stored and broadcasts action 1100, while a missing id stores "0" and
                    // broadcasts 1200.
                    if (status.equalsIgnoreCase("disabled")) {
                        Utils.putStringToPreference(context, Config.JSON_ID, String.valueOf(id));
                        if (id > 0) {
                            broadcastIntent.putExtra("action", 1100);
                        } else {
                            broadcastIntent.putExtra("action", 1200);
                        }
                        broadcastIntent.putExtra("message", "");
                        context.sendBroadcast(broadcastIntent);
                        return true;
                    } else if (status.equalsIgnoreCase("not_exist")) {
                        // An unknown account gets the plain failure message; any status other than
                        // these three also leaves the flag false.
                        show_popup_failed = false;
                    } else if (status.equalsIgnoreCase("exist")) {
                        // The account exists but the login failed, so the forgot-password offer is
                        // shown, prefilled with this login.
                        show_popup_failed = true;
                        username = login;
                    }
                }
            }

        } catch (Exception ignored) {
        }

        return false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        final Context context = contextReference.get();
        // Only a live Activity can host the dialog. For another context type, or a finishing or
        // destroyed Activity, no progress dialog is created.
        if (context != null &&
                (context instanceof Activity &&
                        (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()))
        ) {

            progressBar = new ProgressDialog(context);
            progressBar.setMessage(context.getString(R.string.task_status_processing));
            progressBar.setCanceledOnTouchOutside(false);
            try {

                progressBar.show();
            } catch (Exception ignored) {
                // A failed show leaves progressBar null, which onPostExecute treats as nothing to
                // dismiss.
                progressBar = null;
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        final Context context = contextReference.get();
        // Same liveness test as onPreExecute; if the Activity went away during the request,
        // neither the dismiss nor any dialog happens.
        if (context != null &&
                (context instanceof Activity &&
                        (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()))
        ) {

            if (progressBar != null && progressBar.isShowing()) {
                progressBar.dismiss();
            }

            if (!result) {
                if (show_popup_failed) {
                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.authentication_title))
                            .setMessage(context.getString(R.string.authentication_msg))
                            .setNegativeButton(context.getText(R.string.no),
                                    (dialog, which) -> dialog.dismiss())
                            .setPositiveButton(context.getText(R.string.yes),
                                    (dialog, which) -> {
                                        // After an "exist" reply username holds the login, so the
                                        // forgot-password screen opens with it filled in.
                                        if (username != null) {
                                            AssistantActivity.instance().displayForgotPwdAfricallFilled(username);
                                        } else {
                                            AssistantActivity.instance().displayForgotPwdAfricall();
                                        }
                                    }).show();
                } else {
                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.authentication_title))
                            .setMessage(context.getString(R.string.auth_failed))
                            .setNegativeButton(context.getText(R.string.ok),
                                    (dialog, which) -> dialog.dismiss()).show();
                }
            }
        }
    }
}

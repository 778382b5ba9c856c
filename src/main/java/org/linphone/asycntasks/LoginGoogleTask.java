/*
 * Signs in with a login, a password and an account id sent as id_google, then announces the result
 * by broadcast. On a 200 reply lacking a status field, doInBackground stores every returned
 * profile field plus the submitted credentials in preferences and broadcasts action 2600. A status
 * of "disabled" broadcasts 1100 when the returned id is positive and 1200 otherwise, and
 * "not_exist" broadcasts 2700. onPreExecute and onPostExecute open and close a progress dialog
 * around the request, and a false result shows a generic failure toast.
 */
package org.linphone.asycntasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelsatro.RestClient;
import com.v2.africallshop.R;

import java.lang.ref.WeakReference;

import org.json.JSONObject;
import org.linphone.utils.Config;
import org.linphone.utils.Utils;

public class LoginGoogleTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Weak so a long request cannot keep a closed Activity alive; each use re-reads it and checks
     * it.
     */
    private final WeakReference<Context> contextReference;
    /**
     * Built once with the shared action string; only one broadcast per run is sent with it.
     */
    private final Intent broadcastIntent;
    private ProgressDialog progressBar;

    public LoginGoogleTask(Context context) {
        contextReference = new WeakReference<>(context);
        broadcastIntent = new Intent(Config.INTENT_ACTION);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Context context = contextReference.get();
        if (context == null) return false;

        // params order is login, password, account id; passing fewer than three throws before the
        // try.
        String login = params[0];
        String password = params[1];
        String id_google = params[2];

        RestClient client = new RestClient(Config.API_LOGIN_GOOGLE_URL);
        client.addParam("login", login);
        client.addParam("password", password);
        client.addParam("id_google", id_google);

        try {
            client.execute(RestClient.RequestMethod.POST);
            int statusCode = client.getResponseCode();
            String strResponse = client.getResponse();

            if (statusCode == 200) {
                JSONObject json = new JSONObject(strResponse);
                // The absence of the status key is what marks a successful sign-in. A missing
                // profile key throws inside the loop of writes, so earlier preferences may already
                // be stored when false is returned.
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
                    // The values typed in, not those in the reply, are kept as USER and PWD for
                    // later authenticated requests such as the SMS and price lookups.
                    Utils.putStringToPreference(context, Config.USER, login);
                    Utils.putStringToPreference(context, Config.PWD, password);
                    Utils.putStringToPreference(context, "loggout", "yes");

                    broadcastIntent.putExtra("action", 2600);
                    broadcastIntent.putExtra("message", "");
                    context.sendBroadcast(broadcastIntent);
                    return true;
                } else {
                    String status = json.getString(Config.JSON_STATUS);
                    // optString supplies "0" when no id is sent; a non-numeric id throws and
                    // becomes a false result.
                    int id = Integer.parseInt(json.optString(Config.JSON_ID, "0"));

                    if (status.equalsIgnoreCase("disabled")) {
                        Utils.putStringToPreference(context, Config.JSON_ID, String.valueOf(id));
                        // Example: id 7 gives 1100 and id 0 gives 1200, and the parsed id is
                        // written back to preferences either way.
                        broadcastIntent.putExtra("action", id > 0 ? 1100 : 1200);
                        broadcastIntent.putExtra("message", "");
                        context.sendBroadcast(broadcastIntent);
                        return true;
                    } else if (status.equalsIgnoreCase("not_exist")) {
                        broadcastIntent.putExtra("action", 2700);
                        broadcastIntent.putExtra("message", "");
                        context.sendBroadcast(broadcastIntent);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }

        // Non-200 replies and unknown status values arrive here, which leads onPostExecute to the
        // failure toast.
        return false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Context context = contextReference.get();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                progressBar = new ProgressDialog(context);
                progressBar.setMessage(context.getString(R.string.task_status_processing));
                progressBar.setCanceledOnTouchOutside(false);
                // show() can throw when the window is unusable; the failure is swallowed, and
                // onPostExecute's isShowing() check then skips the dismissal.
                try {
                    progressBar.show();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        Context context = contextReference.get();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // Dismissal and toast both need a live Activity; otherwise onPostExecute does nothing.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                if (progressBar != null && progressBar.isShowing()) {
                    try {
                        progressBar.dismiss();
                    } catch (Exception e) {
                    }
                    progressBar = null;
                }

                if (!success) {
                    Toast.makeText(context, context.getString(R.string.error_failure), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}

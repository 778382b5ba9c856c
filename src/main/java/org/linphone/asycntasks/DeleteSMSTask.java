/*
 * Asks the server to delete messages for a phone number, with a loading dialog shown while a
 * background thread sends the request. execute runs doInBackground on the shared pool; it reads
 * the stored user login and calls mainProcess. onPostExecute then runs on the main thread through
 * the handler. The fields msg and isUnauthorized, set in the background, decide the outcome: an
 * unauthorized toast, an error toast, or a broadcast when the status is "OK".
 */
package org.linphone.asycntasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.pelsatro.RestClient;
import com.v2.africallshop.R;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.utils.Config;
import org.linphone.utils.LoadingDialog;
import org.linphone.utils.Utils;

public class DeleteSMSTask {

    /**
     * Held weakly so a pending request does not keep the context alive; each step returns early if
     * the context has been collected.
     */
    private final WeakReference<Context> contextRef;
    private final Intent broadcastIntent;

    private String login, phone_num, msg = "";
    private boolean isUnauthorized = false;

    private AlertDialog progressBar;

    public DeleteSMSTask(Context context) {
        this.contextRef = new WeakReference<>(context);
        this.broadcastIntent = new Intent("4000");
    }

    public void execute(String... params) {
        Context context = contextRef.get();

        // The dialog appears only for an Activity context; otherwise progressBar stays null and
        // onPostExecute skips dismissal.
        if (context instanceof Activity) {
            progressBar = LoadingDialog.show(
                    context,
                    context.getString(R.string.task_status_processing)
            );
        }

        AppExecutors.runOnBackground(() -> {
            Boolean result = doInBackground(params);

            // UI sur main thread
            AppExecutors.runOnMain(() -> onPostExecute(result));
        });
    }

    private Boolean doInBackground(String... params) {
        Context context = contextRef.get();
        if (context == null) return false;

        // With no phone number argument the task fails without sending a request, which shows the
        // phone-number error toast.
        if (params == null || params.length < 1) {
            return false;
        }

        login = Utils.getStringFromPreference(context, Config.USER);
        phone_num = params[0];

        return mainProcess();
    }

    private void onPostExecute(Boolean result) {
        Context context = contextRef.get();
        if (context == null) return;

        if (progressBar != null && progressBar.isShowing()) {
            try {
                progressBar.dismiss();
            } catch (Exception e) {
                Log.w("DeleteSMSTask", "Erreur dismiss progressBar", e);
            }
            progressBar = null;
        }

        // isUnauthorized takes precedence over the result, and a parsed response whose status is
        // not "OK" shows nothing at all.
        if (isUnauthorized) {
            Toast.makeText(
                    context,
                    context.getString(R.string.error_unauthorized),
                    Toast.LENGTH_LONG
            ).show();
        } else if (!result) {
            Toast.makeText(
                    context,
                    context.getString(R.string.error_phone_num),
                    Toast.LENGTH_LONG
            ).show();
        } else if ("OK".equals(msg)) {
            sendBroadcast(context);
        }
    }

    /*********************** PROCESS *****************************/
    private boolean mainProcess() {
        RestClient client = new RestClient(Config.API_DEL_SMS);

        client.addParam("login", login);
        client.addParam("number", phone_num);

        try {
            client.execute(RestClient.RequestMethod.POST);
            int responseCode = client.getResponseCode();

            // Only 200 responses are parsed; any other code returns false, and a 503 also sets
            // isUnauthorized.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return handleData(client.getResponse().trim());
            }

            handleHttpError(responseCode);
            return false;

        } catch (Exception e) {
            Log.e("DeleteSMSTask", "Erreur lors de la suppression du SMS", e);
            return false;
        }
    }

    /*********************** HELPERS *****************************/

    private boolean handleData(String data) {
        try {
            JSONObject json = new JSONObject(data);
            // A response without a status field throws JSONException and counts as a failure.
            msg = json.getString("status");
            return true;
        } catch (JSONException e) {
            Log.e("DeleteSMSTask", "Erreur lors du parsing de la réponse SMS", e);
            return false;
        }
    }

    private void handleHttpError(int code) {
        if (code == HttpURLConnection.HTTP_UNAVAILABLE) {
            isUnauthorized = true;
        }
    }

    private void sendBroadcast(Context context) {
        // Copies the template intent so the stored one never collects extras between sends.
        Intent intentBroadcast = new Intent(broadcastIntent);
        intentBroadcast.putExtra("action", 3900);
        intentBroadcast.putExtra("message", (String) null);
        context.sendBroadcast(intentBroadcast);
    }
}

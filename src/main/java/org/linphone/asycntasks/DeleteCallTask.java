/*
 * Deletes a call entry for one number through a remote API in the background, with a progress
 * dialog shown meanwhile. doInBackground posts the saved user login and the number. On an HTTP 200
 * reply whose JSON "status" is "OK", it broadcasts the number and returns true. Any other reply or
 * any exception gives false, which onPostExecute turns into an error toast.
 */
package org.linphone.asycntasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelsatro.RestClient.RequestMethod;
import com.pelsatro.RestClient;
import com.v2.africallshop.R;

import org.json.JSONObject;
import org.linphone.utils.Config;
import org.linphone.utils.Utils;

import java.net.HttpURLConnection;

public class DeleteCallTask extends AsyncTask<String, Void, Boolean> {
    final Context context;
    private final ProgressDialog progressBar;
    private final Intent broadcastIntent;

    public DeleteCallTask(Context context) {
        this.context = context;
        // Receivers must listen for the action string "4000" to get the deletion broadcast sent
        // from doInBackground.
        broadcastIntent = new Intent("4000");
        progressBar = new ProgressDialog(this.context);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Boolean success = false;
        String login = Utils.getStringFromPreference(context, Config.USER);
        // execute must be given at least one string, because this line runs before the try block.
        String number = params[0];

        RestClient client = new RestClient(Config.API_DEL_CALL);
        client.addParam("login", login);
        client.addParam("number", number);

        try {
            client.execute(RequestMethod.POST);

            int response = client.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                String resJsonString = client.getResponse().trim();
                JSONObject resJson = new JSONObject(resJsonString);
                // A reply without "status" makes getString throw, and the catch then leaves
                // success false.
                if (resJson.getString("status").equals("OK")) {
                    broadcastIntent.putExtra("action", 3800);
                    broadcastIntent.putExtra("message", number);
                    context.sendBroadcast(broadcastIntent);
                    success = true;
                }
            }
        } catch (Exception ex) {
            // failure is reported to the user in onPostExecute
        }
        return success;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressBar.setMessage(context.getString(R.string.task_status_processing));
        progressBar.setCanceledOnTouchOutside(false);
        // The dialog is shown only for an Activity that is not finishing, since a dialog needs a
        // live window.
        if ((context instanceof Activity) && !((Activity) context).isFinishing() && !progressBar.isShowing())
            progressBar.show();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (context != null && (context instanceof Activity) && !((Activity) context).isFinishing() && progressBar.isShowing())
            progressBar.dismiss();
        // The toast shows on every failure, whether or not a dialog was ever shown.
        if (!success)
            if (context != null)
                Toast.makeText(context, context.getString(R.string.error_failure), Toast.LENGTH_LONG).show();
    }
}

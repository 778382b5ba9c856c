/*
 * Confirms a caller-id change by POSTing the stored login with a verification code; execute
 * expects the code first and then the phone number. The reply's status is kept in msg for
 * onPostExecute. "OK" saves the number as the caller id in preferences and shows a success dialog.
 * Any other status shows an invalid-number dialog whose button reruns UpdatePhonumTask for the
 * same number. Network or parse failures return false and show a toast.
 */
package org.linphone.asycntasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelsatro.RestClient;
import com.v2.africallshop.R;

import java.lang.ref.WeakReference;

import org.json.JSONObject;
import org.linphone.utils.Config;
import org.linphone.utils.Utils;

public class UpdatePhonumConfirmTask extends AsyncTask<String, Void, Boolean> {

    private final WeakReference<Context> contextRef;
    private ProgressDialog progressBar;
    /**
     * Starts empty and holds the server's status only when doInBackground returns true.
     */
    private String msg = "";
    /**
     * Taken from params[1] in the background and reused in onPostExecute for the saved preference
     * or the retry.
     */
    private String phone_num;

    public UpdatePhonumConfirmTask(Context context) {
        // Use WeakReference to avoid memory leak
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Get context from WeakReference and check it's still valid
        Context context = contextRef.get();
        // instanceof is false for null, so a collected context needs no separate check here.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                progressBar = new ProgressDialog(context);
                progressBar.setMessage(context.getString(R.string.task_status_processing));
                progressBar.show();
            }
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Get context from WeakReference
        Context context = contextRef.get();
        // If the context is already gone, no request is made and the task reports failure.
        if (context == null) {
            return false;
        }

        // The login comes from stored preferences, not from the execute arguments.
        String login = Utils.getStringFromPreference(context, Config.USER);
        String code = params[0];
        phone_num = params[1];
        RestClient client = new RestClient(Config.API_SET_PHONE_CONFIRM);
        client.addParam("login", login);
        client.addParam("code", code);

        try {
            client.execute(RestClient.RequestMethod.POST);
            int code_connection = client.getResponseCode();
            String result = client.getResponse();
            if (code_connection == 200) {
                // trim lets a body with surrounding whitespace or newlines still parse as JSON.
                JSONObject json = new JSONObject(result.trim());
                // A 200 reply without the status key is treated as a failure.
                if (json.has(Config.JSON_STATUS)) {
                    msg = json.getString("status");
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        super.onPostExecute(ok);

        // Get context from WeakReference for use in onPostExecute
        Context context = contextRef.get();
        if (context == null || !(context instanceof Activity)) {
            return;
        }

        Activity activity = (Activity) context;
        // Computed once and used only to gate UI; the preference write below does not depend on
        // it.
        boolean isValid = !activity.isFinishing() && !activity.isDestroyed();

        // Dismiss progress bar safely
        if (progressBar != null && progressBar.isShowing()) {
            // Any exception from dismiss is ignored and the field is cleared either way.
            try {
                progressBar.dismiss();
            } catch (Exception ignored) {
            }
            progressBar = null;
        }

        if (!ok && isValid) {
            Toast.makeText(context, context.getString(R.string.error_phone_num), Toast.LENGTH_LONG).show();
        }

        if (ok) {
            // An exact, case-sensitive match: "ok" or "Ok" takes the invalid-number branch.
            if ("OK".equals(msg)) {
                // Saved even when the activity is finishing, because only the dialog is gated by
                // isValid.
                Utils.putStringToPreference(context, Config.CALLER_ID, phone_num);
                if (isValid) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.chg_numbtn);
                    builder.setMessage(context.getText(R.string.phonenum_set_OK));
                    builder.setPositiveButton("OK", (dialog, id) -> dialog.cancel());
                    builder.show();
                }
            } else {
                if (isValid) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.chg_numbtn);
                    builder.setMessage(context.getText(R.string.invalid_phonenumber));
                    // Tapping OK reruns UpdatePhonumTask with the same number, which posts it
                    // again and restarts the confirmation flow.
                    builder.setNegativeButton("OK", (dialog, id) -> {
                        new UpdatePhonumTask(context).execute(phone_num);
                    });
                    builder.show();
                }
            }
        }
    }
}

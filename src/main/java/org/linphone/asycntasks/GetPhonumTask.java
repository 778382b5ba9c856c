/*
 * Fetches the account's stored caller number from the server, then offers a dialog to change it.
 * onPreExecute shows a modal progress dialog, doInBackground posts the saved login and password
 * and keeps the returned "cid" in msg, and onPostExecute uses msg to choose the dialog text.
 * Submitting a number hands it to UpdatePhonumTask. Submitting nothing shows a notice whose OK
 * button starts a fresh GetPhonumTask, so the cycle can repeat. Each UI step first checks that the
 * Activity is neither finishing nor destroyed.
 */
package org.linphone.asycntasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.pelsatro.RestClient;
import com.v2.africallshop.R;

import java.lang.ref.WeakReference;

import org.json.JSONObject;
import org.linphone.utils.Config;
import org.linphone.utils.Utils;

public class GetPhonumTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Held weakly so a task that outlives its Activity does not keep it in memory; every callback
     * re-reads it and copes with a null or non-Activity context.
     */
    private final WeakReference<Context> contextRef;
    private ProgressDialog progressBar;
    /**
     * Written on the background thread and read later in onPostExecute and the dialog. The value
     * "KO" selects the no-number text; it stays "" when the request fails.
     */
    private String msg = "";

    public GetPhonumTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Context context = contextRef.get();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // When the Activity is finishing or destroyed, no dialog is attached to it, and
            // progressBar stays null for the later null checks.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                progressBar = new ProgressDialog(context);
                progressBar.setMessage(context.getString(R.string.task_status_processing));
                progressBar.setCanceledOnTouchOutside(false);
                progressBar.show();
            }
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Context context = contextRef.get();
        // With the context gone, false is returned, and onPostExecute returns early for the same
        // null context.
        if (context == null) return false;

        String login = Utils.getStringFromPreference(context, Config.USER);
        String password = Utils.getStringFromPreference(context, Config.PWD);

        RestClient client = new RestClient(Config.API_GET_PHONE);
        client.addParam("login", login);
        client.addParam("password", password);
        client.addParam("process", "africallshop");

        try {
            client.execute(RestClient.RequestMethod.POST);
            int status_code = client.getResponseCode();
            // Only a 200 whose body parses as JSON holding "cid" counts as success. Other codes
            // fall through to false, and a parse error or a missing key ends in the catch.
            if (status_code == 200) {
                String response = client.getResponse().trim();
                JSONObject jsonObject = new JSONObject(response);
                msg = jsonObject.getString("cid");
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        Context context = contextRef.get();
        // Every later step needs a live Activity to attach its dialogs and toasts to.
        if (context == null || !(context instanceof Activity)) return;

        Activity activity = (Activity) context;
        if (activity.isFinishing() || activity.isDestroyed()) return;

        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
            progressBar = null;
        }

        if (!success) {
            Toast.makeText(context, context.getString(R.string.error_phone_num), Toast.LENGTH_LONG).show();
        } else {
            // Example: {"cid":"KO"} shows the no-number message, while {"cid":"123"} shows the
            // success text with 123 between its two strings.
            if ("KO".equals(msg)) {
                showPhoneNumberDialog(context, false);
            } else {
                showPhoneNumberDialog(context, true);
            }
        }
    }

    private void showPhoneNumberDialog(Context context, boolean show_phone) {
        if (!(context instanceof Activity)) return;
        Activity activity = (Activity) context;
        if (activity.isFinishing() || activity.isDestroyed()) return;

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.chg_numbtn);

        if (show_phone) {
            dialog.setMessage(context.getText(R.string.phonum_sucess) + " " + msg + "\n" + context.getText(R.string.phonum_sucess_2));
        } else {
            dialog.setMessage(context.getText(R.string.no_phonenum_error));
        }

        final EditText input = new EditText(context);
        input.setHint(R.string.phone_here);
        // TYPE_CLASS_NUMBER without flags offers digits only.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        dialog.setView(input);

        dialog.setPositiveButton(R.string.cont, (d, which) -> {
            String phoneNumber = input.getText().toString();
            // An empty entry updates nothing. After the notice is acknowledged, the lookup runs
            // again and ends in this dialog once more when it succeeds.
            if (phoneNumber.isEmpty()) {
                AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(context);
                confirmationDialog.setTitle("Information");
                confirmationDialog.setMessage(context.getText(R.string.no_phonenum));
                confirmationDialog.setPositiveButton(R.string.ok, (d2, w2) -> {
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        // A new instance is needed because an AsyncTask can be executed only once;
                        // doInBackground ignores the "" parameter.
                        GetPhonumTask task = new GetPhonumTask(context);
                        task.execute("");
                    }
                });
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    confirmationDialog.show();
                }
            } else {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // The typed digits become UpdatePhonumTask's single parameter.
                    UpdatePhonumTask updateTask = new UpdatePhonumTask(context);
                    updateTask.execute(phoneNumber);
                }
            }
        });

        dialog.setNegativeButton("Cancel", (d, which) -> {});

        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show();
        }
    }

    /**
     * Runs instead of onPostExecute when the task is cancelled, so the progress dialog is removed
     * here in that case.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
            progressBar = null;
        }
    }
}

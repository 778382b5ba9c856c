/*
 * Checks a login together with the code the user typed against the credential endpoint, then
 * either logs in or asks again. A 200 reply whose status equals "OK" ignoring case counts as
 * success, and AssistantActivity then logs in with that login and code. Any other outcome reopens
 * a numeric input dialog. Its OK button starts a fresh instance with the same method and login, so
 * the loop runs until the code is accepted or the user cancels.
 */
package org.linphone.asycntasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.InputType;
import android.widget.EditText;

import com.pelsatro.RestClient;
import com.v2.africallshop.R;

import java.lang.ref.WeakReference;

import org.json.JSONObject;
import org.linphone.assistant.AssistantActivity;
import org.linphone.utils.Config;

public class ResetPwdStep3Task extends AsyncTask<String, Void, Boolean> {
    private final WeakReference<Context> contextRef;

    private String method, login, password;
    private ProgressDialog progressBar;

    public ResetPwdStep3Task(Context context) {
        contextRef = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Context context = contextRef.get();
        if (context == null || !isValidContext(context)) return;

        progressBar = new ProgressDialog(context);
        progressBar.setMessage(context.getString(R.string.task_status_processing));
        progressBar.show();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Runs whether or not the context is still alive; only the UI callbacks check it.
        method = params[0];          // method used for verification
        login = params[1];           // login
        password = params[2];        // password

        // Only login and password are posted; method is kept just so a retry can pass it on.
        RestClient client = new RestClient(Config.API_VERIFY_AUTH_CRED);
        client.addParam("login", login);
        client.addParam("password", password);

        try {
            client.execute(RestClient.RequestMethod.POST);
            int responseCode = client.getResponseCode();
            String response = client.getResponse();

            if (responseCode == 200) {
                JSONObject jsonResponse = new JSONObject(response);
                // A reply without "status" throws and counts as a failed check.
                return jsonResponse.getString("status").equalsIgnoreCase("OK");
            }

        } catch (Exception ignored) {
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        Context context = contextRef.get();

        if (progressBar != null && context != null && isValidContext(context)) {
            if (progressBar.isShowing())
                progressBar.dismiss();
        }
        progressBar = null;

        // With the context gone, neither the login nor the retry dialog runs, and the flow stops
        // without any message.
        if (context == null || !isValidContext(context)) return;

        if (result) {
            // Verification approved
            AssistantActivity.instance().loginWithUsernameEmail(login, password);
        } else {
            // Verification failed → ask for code again
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(context.getString(R.string.assistant_reset_pwd));
            alert.setMessage(context.getString(R.string.invalid_code_phonenumber));

            final EditText input = new EditText(context);
            input.setHint(R.string.input_code_validation);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            alert.setView(input);

            alert.setNegativeButton(context.getText(R.string.cancel),
                    (dialog, whichButton) -> dialog.cancel());

            alert.setPositiveButton("OK",
                    (dialog, whichButton) -> {
                        // Retry this step with the user-entered code
                        Context currentContext = contextRef.get();
                        if (currentContext != null && isValidContext(currentContext)) {
                            // An AsyncTask can execute only once, so each retry needs a new
                            // instance; the code is trimmed, and an empty entry is still sent.
                            new ResetPwdStep3Task(currentContext).execute(method, login, input.getText().toString().trim());
                        }
                    });

            alert.show();
        }
    }

    /**
     * Non-Activity contexts count as usable, since they have no finishing or destroyed state.
     */
    private boolean isValidContext(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true;
    }
}

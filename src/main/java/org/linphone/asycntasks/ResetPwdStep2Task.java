/*
 * Starts a password reset by asking the server to send a validation code by the chosen method,
 * then asks the user for that code and hands it to ResetPwdStep3Task. doInBackground first blocks
 * on a latch until the fingerprint library delivers a device id. It then posts method, data and
 * that id, and a 200 reply whose status equals "OK" ignoring case counts as success. method and
 * login are kept in fields because the dialog's OK button runs later on the UI thread and passes
 * them on with the trimmed code.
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

import com.fingerprintjs.android.fingerprint.Fingerprinter;
import com.fingerprintjs.android.fingerprint.FingerprinterFactory;
import com.pelsatro.RestClient;
import com.v2.africallshop.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.linphone.utils.Config;

public class ResetPwdStep2Task extends AsyncTask<String, Void, Boolean> {
    private final WeakReference<Context> contextRef;

    private String method, login;
    private ProgressDialog progressBar;

    public ResetPwdStep2Task(Context context) {
        contextRef = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        final Context context = contextRef.get();
        if (context == null || !isValidContext(context)) return;

        progressBar = new ProgressDialog(context);
        progressBar.setMessage(context.getString(R.string.task_status_processing));
        progressBar.show();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        final Context context = contextRef.get();
        if (context == null || !isValidContext(context)) return false;

        // Callers pass method, data and login in that order; login is not sent here and is only
        // carried to the next step.
        method = params[0];
        String data = params[1];
        login = params[2];

        //get device id
        Fingerprinter fingerprinter = FingerprinterFactory.create(context);
        final String[] deviceId = {null};
        // The device id arrives through a callback, so this worker thread waits on a one-count
        // latch; the one-element array lets the lambda hand the result back.
        final CountDownLatch latch = new CountDownLatch(1);

        fingerprinter.getDeviceId(Fingerprinter.Version.V_5, result -> {
            deviceId[0] = result.getDeviceId();
            latch.countDown();  // signal that deviceId is ready
            // The callback type returns a value, so the lambda returns null.
            return null;
        });
        try {
            latch.await();  // wait until result arrives
        } catch (InterruptedException e) {
            // Restores the interrupt flag and gives up without contacting the server;
            // onPostExecute then shows the failure toast.
            Thread.currentThread().interrupt();
            return false;
        }

        RestClient client = new RestClient(Config.API_SEND_RESET_PWD_V2);
        client.addParam("method", method);
        client.addParam("data", data);
        client.addParam("deviceId", deviceId[0]);

        try {
            client.execute(RestClient.RequestMethod.POST);
            int responseCode = client.getResponseCode();
            String response = client.getResponse();

            if (responseCode == 200) {
                JSONObject jsonResponse = new JSONObject(response);

                // A reply without "status" throws and is caught as failure; "ok" and "OK" both
                // give true.
                return jsonResponse.getString("status").equalsIgnoreCase("OK");
            }

        } catch (Exception ignored) {
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        final Context context = contextRef.get();

        // The dialog is dismissed only while its Activity is alive, but the field is cleared in
        // every case.
        if (progressBar != null && context != null && isValidContext(context)) {
            if (progressBar.isShowing())
                progressBar.dismiss();
        }
        progressBar = null;

        if (context != null && isValidContext(context)) {
            if (!result) {
                Toast.makeText(context, context.getString(R.string.wizard_failed),
                        Toast.LENGTH_LONG).show();
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle(context.getString(R.string.assistant_reset_pwd));

                final EditText input = new EditText(context);
                input.setHint(R.string.input_code_validation);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                alert.setView(input);
                alert.setNegativeButton(context.getText(R.string.cancel),
                        (dialog, whichButton) -> dialog.cancel());
                alert.setPositiveButton("OK",
                        (dialog, whichButton) -> {
                            // Check context again inside the callback
                            Context currentContext = contextRef.get();
                            // The Activity may have closed while the dialog was open, so the weak
                            // reference is checked again before the next step starts.
                            if (currentContext != null && isValidContext(currentContext)) {
                                // The entered code travels as the third argument, which
                                // ResetPwdStep3Task posts as the password.
                                new ResetPwdStep3Task(currentContext)
                                        .execute(method, login, input.getText().toString().trim());
                            }
                        });
                alert.show();
            }
        }
    }

    private boolean isValidContext(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true;
    }
}

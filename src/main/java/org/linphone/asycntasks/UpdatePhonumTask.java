/*
 * Starts a caller-id change by POSTing the stored login, the new number and a device id, then
 * reacts to the status the server returns. The device id arrives through an asynchronous callback,
 * so the background thread blocks on a latch until it is delivered. On "OK" the user types a code
 * into a numeric field, and the code and number go to UpdatePhonumConfirmTask. On "KO_NUM_EXI" or
 * any other status a message is shown, and its button runs GetPhonumTask with an empty argument. A
 * rejected code in the confirm task reruns this task, so the two form a retry loop.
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
import org.linphone.utils.Utils;

public class UpdatePhonumTask extends AsyncTask<String, Void, Boolean> {

    private final WeakReference<Context> contextRef;
    private ProgressDialog progressBar;
    private String msg = "";
    /**
     * Holds params[0] so that the OK-dialog lambda can pass it to the confirm task.
     */
    private String phone_num;

    public UpdatePhonumTask(Context context) {
        // Use WeakReference to avoid memory leak
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Get context from WeakReference and check it's still valid
        Context context = contextRef.get();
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
        if (context == null) {
            return false;
        }

        Fingerprinter fingerprinter = FingerprinterFactory.create(context);
        // A one-element array lets the callback lambda store its result; the latch countDown
        // happens-before await returns, so the value is visible to this thread.
        final String[] deviceId = new String[1];
        final CountDownLatch latch = new CountDownLatch(1);

        // Wait for the asynchronous device id callback
        fingerprinter.getDeviceId(Fingerprinter.Version.V_5, result -> {
            // The callback runs outside this thread and releases the latch as soon as the id is
            // stored.
            deviceId[0] = result.getDeviceId();
            latch.countDown();
            // The callback's functional interface needs a return value, so null is returned.
            return null;
        });
        try {
            // await has no timeout, so the request is only built after the callback fires or this
            // thread is interrupted.
            latch.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored; in that case deviceId[0] may still be null when the
            // request is built.
            Thread.currentThread().interrupt();
        }

        String login = Utils.getStringFromPreference(context, Config.USER);
        // params[0] is the new phone number; further arguments are ignored.
        phone_num = params[0];
        RestClient client = new RestClient(Config.API_SET_PHONE);
        client.addParam("login", login);
        client.addParam("callerid", phone_num);
        client.addParam("deviceId", deviceId[0]);
        try {
            client.execute(RestClient.RequestMethod.POST);
            int code = client.getResponseCode();
            String result = client.getResponse();
            if (code == 200) {
                // trim lets a body with surrounding whitespace still parse; a 200 reply without
                // the status key counts as failure.
                JSONObject json = new JSONObject(result.trim());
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
        boolean isValid = !activity.isFinishing() && !activity.isDestroyed();

        // Dismiss progress bar safely
        if (progressBar != null && progressBar.isShowing()) {
            try {
                progressBar.dismiss();
            } catch (Exception ignored) {
            }
            progressBar = null;
        }

        // On failure only a toast is shown, and only while the activity is alive.
        if (!ok) {
            if (isValid) {
                Toast.makeText(context, context.getString(R.string.error_phone_num), Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Every status branch shows a dialog, so when the activity is finishing the status is
        // dropped and no follow-up task starts.
        if (isValid) {
            switch (msg) {
                case "OK": {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.chg_numbtn);
                    builder.setMessage(context.getText(R.string.assistant_confirm_code_1));
                    // The numeric input type limits the keyboard to digits; the text is read only
                    // when OK is tapped.
                    final EditText codeInput = new EditText(context);
                    codeInput.setHint(R.string.input_code_validation);
                    codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    builder.setView(codeInput);
                    builder.setNegativeButton(context.getText(R.string.cancel), (dialog, id) -> dialog.cancel());
                    builder.setPositiveButton("OK", (dialog, id) -> {
                        // Whatever was typed, including an empty string, is sent as the code,
                        // together with the number from this request.
                        new UpdatePhonumConfirmTask(context).execute(codeInput.getText().toString(), phone_num);
                    });
                    builder.show();
                    break;
                }
                // The server rejected the number with this status; dismissing the dialog starts
                // GetPhonumTask with an empty argument.
                case "KO_NUM_EXI": {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.chg_numbtn);
                    builder.setMessage(context.getText(R.string.phonenum_set_KO));
                    builder.setNegativeButton("OK", (dialog, id) -> {
                        dialog.cancel();
                        new GetPhonumTask(context).execute("");
                    });
                    builder.show();
                    break;
                }
                // Any other status is reported as an invalid number and follows the same
                // GetPhonumTask path.
                default: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.chg_numbtn);
                    builder.setMessage(context.getText(R.string.invalid_phonenumber));
                    builder.setNegativeButton("OK", (dialog, id) -> {
                        dialog.cancel();
                        new GetPhonumTask(context).execute("");
                    });
                    builder.show();
                    break;
                }
            }
        }
    }
}

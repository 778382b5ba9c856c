/*
 * Runs a password reset request for the login passed to execute: doInBackground POSTs it to the
 * reset endpoint off the UI thread, and onPostExecute chooses what to show from the reply. The
 * email and phonenumber fields carry the server's contacts from the background phase to the UI
 * phase. When both contacts are present the user picks one from a list, while a phone value of "0"
 * goes straight to the mail confirmation. Either confirmation starts ResetPwdStep2Task with a
 * channel tag, the contact and the email. An unverified account instead stores its id in
 * preferences and sends a broadcast, and both fields are left null.
 */
package org.linphone.asycntasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelsatro.RestClient;
import com.v2.africallshop.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.linphone.utils.Config;
import org.linphone.utils.Utils;

public class ResetPwdTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Written in doInBackground and read in onPostExecute and resetPwdByPhone; both null marks the
     * verification case, and "0" marks a contact the server did not supply.
     */
    private String email, phonenumber;
    private final WeakReference<Context> contextRef;
    /**
     * Stays null when onPreExecute finds no live Activity, which is why onPostExecute checks it
     * before dismissing.
     */
    private ProgressDialog progressBar;

    public ResetPwdTask(Context context) {
        // Use WeakReference to avoid memory leak
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Get context from WeakReference and check it's still valid
        Context context = contextRef.get();
        // The progress dialog is only created for a live Activity; any other kind of Context skips
        // it and the request still runs.
        if (context != null && context instanceof Activity) {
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
        // execute must be given at least one argument, the login; any further arguments are
        // ignored.
        String login = params[0];
        RestClient client = new RestClient(Config.API_RESET_PWD_V2);
        client.addParam("login", login);
        client.addParam("process", "1986");

        String status;
        // Network errors, a non-JSON body, a missing key or a non-numeric id all land in the catch
        // and end as false.
        try {
            client.execute(RestClient.RequestMethod.POST);
            int code = client.getResponseCode();
            String result = client.getResponse();

            // Non-200 responses, and any status other than the two handled below, fall through to
            // false.
            if (code == 200) {
                JSONObject pwdResetStatus = new JSONObject(result);
                status = pwdResetStatus.getString("status");
                if (status.equalsIgnoreCase("OK")) {
                    // getString throws when either key is absent, so a reply without both contacts
                    // fails as a whole.
                    email = pwdResetStatus.getString("email");
                    phonenumber = pwdResetStatus.getString("phonenumber");
                    return true;
                } else if (status.equalsIgnoreCase("account_must_be_verified")) {
                    // Clearing both fields tells onPostExecute to show nothing, since this case is
                    // handed to the broadcast.
                    email = null;
                    phonenumber = null;
                    // Passing the id through Integer normalises it before storage, so "042" is
                    // saved as "42", and a non-numeric id throws and the task reports failure.
                    Integer id = Integer.valueOf(pwdResetStatus.getString("id"));
                    // Store ID in preferences
                    Context context = contextRef.get();
                    // If the context has been collected, the id is neither stored nor broadcast,
                    // but the task still returns true.
                    if (context != null) {
                        Utils.putStringToPreference(context, Config.JSON_ID, String.valueOf(id));
                        // Send broadcast intent
                        Intent intent = new Intent(Config.INTENT_ACTION);
                        intent.putExtra("action", 1100);
                        intent.putExtra("message", "");
                        context.sendBroadcast(intent);
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            // Silent exception handling
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // Get context from WeakReference for use in onPostExecute
        Context context = contextRef.get();
        if (context == null || !(context instanceof Activity)) {
            return;
        }

        Activity activity = (Activity) context;

        // Dismiss progress bar safely
        if (progressBar != null && progressBar.isShowing()) {
            // Exceptions from dismiss are swallowed, and the field is only cleared when dismiss
            // returns normally.
            try {
                progressBar.dismiss();
                progressBar = null;
            } catch (Exception e) {
                // Silent exception handling
            }
        }

        // Checked after dismissing so the progress dialog still closes while the activity
        // finishes, but no new dialogs or toasts are shown.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        if (result) {
            if (email == null && phonenumber == null) {
                // Account must be verified; handled by the broadcast sent in doInBackground
            } else if (phonenumber != null && phonenumber.equalsIgnoreCase("0")) {
                // A phone value of "0" means there is no phone option, so the mail confirmation
                // opens directly without a chooser.
                resetPwdByMail(email);
            } else {
                List<String> item_list = new ArrayList<>();

                if (email != null && !email.equalsIgnoreCase("0")) {
                    item_list.add(email);
                }

                if (phonenumber != null && !phonenumber.equalsIgnoreCase("0")) {
                    item_list.add(phonenumber);
                }

                // Check if activity is still valid before showing dialog
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    final String[] list = item_list.toArray(new String[0]);
                    // The -1 preselects nothing; tapping an entry closes the chooser and opens the
                    // matching confirmation, and an entry that does not equal email is treated as
                    // a phone number.
                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.how_do_you_want_reset_password))
                            .setSingleChoiceItems(list, -1, (dialog, i) -> {
                                dialog.dismiss();
                                if (list[i].equals(email)) {
                                    resetPwdByMail(list[i]);
                                } else {
                                    resetPwdByPhone(list[i]);
                                }
                            })
                            .setNegativeButton(context.getString(R.string.cancel), (dialog, i) -> dialog.dismiss())
                            .show();
                }
            }
        } else {
            // On failure a toast is always shown, and an error dialog with the same text is added
            // if the activity is still alive.
            Toast.makeText(context, context.getString(R.string.error_reset_pwd), Toast.LENGTH_LONG).show();

            if (!activity.isFinishing() && !activity.isDestroyed()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.assistant_reset_pwd));
                builder.setMessage(context.getString(R.string.error_reset_pwd));
                builder.setNegativeButton(context.getString(R.string.ok), (dialog, i) -> dialog.dismiss());
                builder.show();
            }
        }
    }

    /**
     * Asks the user to confirm mail reset; on continue it starts ResetPwdStep2Task with "mail" and
     * the address passed as both the contact and the email.
     */
    private void resetPwdByMail(String email) {
        // Get context from WeakReference
        Context context = contextRef.get();
        if (context == null || !(context instanceof Activity)) {
            return;
        }

        Activity activity = (Activity) context;
        // Check if activity is still valid before showing dialog
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.reset_password_title_email))
                    .setMessage(context.getString(R.string.reset_password_descr_email))
                    .setPositiveButton(context.getString(R.string.continue_text),
                            (dialog, i) -> {
                                dialog.dismiss();
                                new ResetPwdStep2Task(context).execute("mail", email, email);
                            })
                    .setNegativeButton(context.getString(R.string.cancel), (dialog, i) -> dialog.dismiss())
                    .show();
        }
    }

    /**
     * Same confirmation for the phone channel; on continue it starts ResetPwdStep2Task with
     * "phone", the chosen number and the email.
     */
    private void resetPwdByPhone(String phonenumber) {
        // Get context from WeakReference
        Context context = contextRef.get();
        if (context == null || !(context instanceof Activity)) {
            return;
        }

        Activity activity = (Activity) context;
        // Check if activity is still valid before showing dialog
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            // Captures email when the dialog is built, so the lambda sends that value even if the
            // field changes later.
            String emailCopy = email; // Create local copy for lambda
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.reset_password_title_phone))
                    .setMessage(context.getString(R.string.reset_password_descr_phone))
                    .setPositiveButton(context.getString(R.string.continue_text),
                            (dialog, i) -> {
                                dialog.dismiss();
                                new ResetPwdStep2Task(context).execute("phone", phonenumber, emailCopy);
                            })
                    .setNegativeButton(context.getString(R.string.cancel), (dialog, i) -> dialog.dismiss())
                    .show();
        }
    }
}

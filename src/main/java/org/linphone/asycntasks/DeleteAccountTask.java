/*
 * Asks the server to delete the signed-in account, then tells the user the outcome in a dialog.
 * doInBackground posts the stored login and password and treats only HTTP 201 as success.
 * onPostExecute closes the progress dialog and shows an error or confirmation dialog, but only
 * when the context is a running Activity. The 2900 broadcast goes out only when the user taps OK
 * on the confirmation, not when the request completes.
 */
package org.linphone.asycntasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.pelsatro.RestClient;
import com.v2.africallshop.R;

import java.lang.ref.WeakReference;

import org.linphone.utils.Config;
import org.linphone.utils.Utils;

public class DeleteAccountTask extends AsyncTask<String, Void, Boolean> {

    private final WeakReference<Context> contextRef;
    private final Intent broadcastIntent;
    private ProgressDialog progressBar;

    public DeleteAccountTask(Context context) {
        this.contextRef = new WeakReference<>(context);
        this.broadcastIntent = new Intent(Config.INTENT_ACTION);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Récupération sécurisée du contexte
        Context context = contextRef.get();
        if (context != null) {
            progressBar = new ProgressDialog(context);
            progressBar.setMessage(context.getString(R.string.task_status_processing));
            progressBar.setCanceledOnTouchOutside(false);

            // N'affiche le dialogue que si l'Activité est encore active
            if (context instanceof android.app.Activity) {
                android.app.Activity activityRef = (android.app.Activity) context;
                if (!activityRef.isFinishing() && !activityRef.isDestroyed() && !progressBar.isShowing()) {
                    progressBar.show();
                }
            }
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Context context = contextRef.get();
        if (context == null) return false;

        // The params array is not read; only the credentials from preferences are sent, under the
        // keys "login" and "password".
        String userEmail = Utils.getStringFromPreference(context, Config.USER);
        String userPass = Utils.getStringFromPreference(context, Config.PWD);

        RestClient client = new RestClient(Config.DELETE_ACCOUNT_URL);
        client.addParam("login", userEmail);
        client.addParam("password", userPass);

        boolean status;

        try {
            client.execute(RestClient.RequestMethod.POST);
            // Only 201 counts as success. A 200 or any other code, or an exception from the
            // request, gives false and the error dialog.
            int responseCode = client.getResponseCode();

            // Si responseCode == 201, c'est un succès
            status = responseCode == 201;

        } catch (Exception e) {
            status = false;
        }

        return status;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // Fermeture sécurisée de la ProgressBar
        if (progressBar != null && progressBar.isShowing()) {
            // Dismiss is skipped if the Activity is finishing or destroyed; the field is still
            // cleared.
            Context context = contextRef.get();
            // Vérification importante : vérifier si l'Activity est toujours vivante avant de dismiss()
            if (context instanceof android.app.Activity) {
                android.app.Activity ownerActivity = (android.app.Activity) context;
                if (ownerActivity != null && !ownerActivity.isFinishing() && !ownerActivity.isDestroyed()) {
                    try { progressBar.dismiss(); }
                    catch (Exception ignored) {}
                }
            } else {
                try { progressBar.dismiss(); }
                catch (Exception ignored) {}
            }
            progressBar = null;
        }

        // Affichage des alertes UI
        Context context = contextRef.get();
        // No dialog is shown for a non-Activity context or one that is finishing or destroyed, so
        // in that case the result is dropped without notice.
        if (context instanceof android.app.Activity) {
            android.app.Activity ownerActivity = (android.app.Activity) context;

            if (ownerActivity != null && !ownerActivity.isFinishing() && !ownerActivity.isDestroyed()) {

                if (!result) {
                    // The error dialog offers only an OK button that closes it; nothing is
                    // broadcast on failure.
                    android.app.AlertDialog.Builder errorDialog = new android.app.AlertDialog.Builder(ownerActivity);
                    errorDialog.setMessage("An error occurred while deleting the account. Please try retry later.")
                            .setNegativeButton(R.string.ok, null).show();

                } else {
                    android.app.AlertDialog.Builder successDialog = new android.app.AlertDialog.Builder(ownerActivity);
                    successDialog.setMessage("Your account has been deleted. By clicking on \"OK\" the app will close.")
                            .setPositiveButton("OK", (dialog, id) -> {
                                // The dialog is cancelled first, then a copy of the template
                                // intent with action 2900 is broadcast from the captured Activity.
                                // The dialog stays cancelable, so closing it any other way sends
                                // nothing.
                                dialog.cancel();

                                Intent intent = new Intent(broadcastIntent);
                                intent.putExtra("action", 2900);
                                intent.putExtra("message", "");

                                ownerActivity.sendBroadcast(intent);

                            }).show();
                }
            }
        }
    }
}

/*
 * Runs a data-bundle purchase request off the main thread and reports the outcome through
 * broadcasts and a toast. onPreExecute builds a progress dialog. doInBackground posts the stored
 * credentials with four caller-supplied strings and, on success, copies the returned product
 * details into preferences. onPostExecute closes the dialog and shows an error toast when the
 * background step returned false. Every broadcast is a copy of one Config.INTENT_ACTION intent
 * carrying an "action" code and an empty "message".
 */
package org.linphone.asycntasks;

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

public class DataBundleTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Held weakly so a pending task does not keep its Activity alive; each callback re-reads it
     * and skips its UI work once it returns null.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Template only: each send wraps it in new Intent(broadcastIntent), so extras put on one
     * broadcast never land on the template or a later broadcast.
     */
    private final Intent broadcastIntent;
    private ProgressDialog progressBar;

    public DataBundleTask(Context context) {
        this.contextRef = new WeakReference<>(context);
        this.broadcastIntent = new Intent(Config.INTENT_ACTION);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Récupération sécurisée du contexte avant de l'utiliser
        Context context = contextRef.get();
        if (context != null) {
            // The dialog is built for any live context but shown only for a running Activity. With
            // a non-Activity context it exists unshown, so the isShowing check in onPostExecute
            // skips it.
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

        String userEmail = Utils.getStringFromPreference(context, Config.USER);
        String userPass = Utils.getStringFromPreference(context, Config.PWD);

        // Extraction des paramètres
        String phoneNumber = params[0];
        String productId = params[1];
        String devise = params[2];
        String estimation = params[3];

        RestClient client = new RestClient(Config.DATABUNDLE_URL);
        client.addParam("email", userEmail);
        client.addParam("password", userPass);
        client.addParam("phonenumber", phoneNumber);
        client.addParam("productId", productId);
        client.addParam("currency", devise);
        client.addParam("estimation", estimation);

        boolean status;

        try {
            client.execute(RestClient.RequestMethod.POST);
            int responseCode = client.getResponseCode();
            String response = client.getResponse();

            if (responseCode == 200) {
                JSONObject jSONObject = new JSONObject(response);

                // A body without the status key is the success shape. Each getString below throws
                // if its key is missing; that lands in the catch and returns false, and the
                // preferences already written stay written.
                if (!jSONObject.has(Config.JSON_STATUS)) {
                    Utils.putStringToPreference(context, Config.JSON_DATABUNDLE_PHONENUMBER, phoneNumber);
                    Utils.putStringToPreference(context, Config.JSON_DATABUNDLE_COUNTRY, jSONObject.getString(Config.JSON_DATABUNDLE_COUNTRY));
                    Utils.putStringToPreference(context, Config.JSON_DATABUNDLE_PRODUCTID, jSONObject.getString(Config.JSON_DATABUNDLE_PRODUCTID));
                    Utils.putStringToPreference(context, Config.JSON_DATABUNDLE_TAG, jSONObject.getString(Config.JSON_DATABUNDLE_TAG));
                    Utils.putStringToPreference(context, Config.JSON_DATABUNDLE_OPERATOR, jSONObject.getString(Config.JSON_DATABUNDLE_OPERATOR));
                    Utils.putStringToPreference(context, Config.JSON_DATABUNDLE_PRODUCT_NAME, jSONObject.getString(Config.JSON_DATABUNDLE_PRODUCT_NAME));
                    Utils.putStringToPreference(context, Config.JSON_DATABUNDLE_PRODUCTPRICE, jSONObject.getString(Config.JSON_DATABUNDLE_PRODUCTPRICE));
                    Utils.putStringToPreference(context, Config.JSON_DATABUNDLE_PRODUCTVALIDITY, jSONObject.getString(Config.JSON_DATABUNDLE_PRODUCTVALIDITY));
                    Utils.putStringToPreference(context, Config.JSON_DATABUNDLE_PRODUCTDESCRIPTION, jSONObject.getString(Config.JSON_DATABUNDLE_PRODUCTDESCRIPTION));

                    // The context is fetched again because the weak reference may have been
                    // cleared during the network call; if so, the preferences are saved but no
                    // broadcast is sent.
                    Context dynamicContext = contextRef.get();
                    if (dynamicContext != null) {
                        Intent intent = new Intent(broadcastIntent);
                        intent.putExtra("action", 5003);
                        intent.putExtra("message", "");
                        dynamicContext.sendBroadcast(intent);
                    }
                    return true;
                } else if (jSONObject.getString(Config.JSON_STATUS).equalsIgnoreCase("failed")) {
                    // Reached when status equals "failed" in any letter case: action 5002 is
                    // broadcast and true is returned, so no error toast appears. Any other status
                    // value skips both branches and returns false.
                    Context dynamicContext = contextRef.get();
                    if (dynamicContext != null) {
                        Intent intent = new Intent(broadcastIntent);
                        intent.putExtra("action", 5002);
                        intent.putExtra("message", "");
                        dynamicContext.sendBroadcast(intent);
                    }
                    return true;
                }
            }
            status = false;
        } catch (Exception e) {
            status = false;
        }

        return status;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // Destruction sécurisée de la ProgressBar
        if (progressBar != null && progressBar.isShowing()) {
            // Dismiss is skipped for an Activity that is finishing or destroyed, but the field is
            // cleared either way.
            Context context = contextRef.get();
            // Vérification importante : check if Activity is still alive before dismissing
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

        // Only a false result toasts: a non-200 code, an unrecognised status, a parse error or a
        // context already gone. A "failed" status returned true and stays silent here.
        if (!result) {
            Context context = contextRef.get();
            if (context != null) {
                Toast.makeText(context, context.getString(R.string.error_failure), Toast.LENGTH_LONG).show();
            }
        }
    }
}

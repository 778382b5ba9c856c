/*
 * Sends an airtime request built from four caller-supplied strings and the stored login
 * credentials to the airtime endpoint, then reports the outcome. A progress dialog is created on
 * the UI thread in onPreExecute. The POST and JSON parsing run on a worker thread in
 * doInBackground. onPostExecute dismisses the dialog and shows an error toast when the result is
 * false. Outcomes the server reports are passed on as broadcasts carrying an "action" code, and on
 * success the returned quote fields are also saved to preferences before that broadcast goes out.
 */
package org.linphone.asycntasks;

import android.app.Activity;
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

public class AirTimeTask extends AsyncTask <String,Void,Boolean> {
    /**
     * Held weakly so a task still running after its screen closes does not keep that Context
     * alive; each use re-reads it and gives up on null.
     */
    private final WeakReference<Context> w_context;
    /**
     * Template broadcast carrying only Config.INTENT_ACTION; each broadcast copies it, so extras
     * never build up on this shared instance.
     */
    private final Intent mIntent;
    /**
     * Stays null when onPreExecute found no Context; onPostExecute checks for that before touching
     * it.
     */
    private ProgressDialog pDialog;

    public AirTimeTask(Context context) {
        this.w_context = new WeakReference<>(context);
        this.mIntent = new Intent(Config.INTENT_ACTION);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Context context = w_context.get();
        if (context == null) return;

        pDialog = new ProgressDialog(context);
        pDialog.setMessage(context.getString(R.string.task_status_processing));
        pDialog.setCanceledOnTouchOutside(false);

        // The dialog is only shown for a live Activity; for any other Context it is built but
        // never shown, so the isShowing check in onPostExecute skips it.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                if (!pDialog.isShowing()) pDialog.show();
            }
        }
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        Context context = w_context.get();
        if (context == null) return false;

        // Credentials come from preferences, not from the task arguments.
        String user = Utils.getStringFromPreference(context, Config.USER);
        String pwd = Utils.getStringFromPreference(context, Config.PWD);
        // The caller must pass at least four strings in the order phone, amount, currency,
        // estimation; these reads sit outside the try, so a shorter array is not caught here.
        String phone = strings[0];
        String amount = strings[1];
        String currency = strings[2];
        String estimation = strings[3];
        RestClient restClient = new RestClient(Config.AIRTIME_URL);
        restClient.addParam("email", user);
        restClient.addParam("password", pwd);
        restClient.addParam("phonenumber", phone);
        restClient.addParam("amount", amount);
        restClient.addParam("currency", currency);
        restClient.addParam("estimation", estimation);
        try {
            // Any network, HTTP or JSON error, including a key missing in getString, lands in the
            // catch below and yields false.
            restClient.execute(RestClient.RequestMethod.POST);
            int code = restClient.getResponseCode();
            String response = restClient.getResponse();
            if (code == 200) {
                //Success == Server response code
                JSONObject jsonResponse = new JSONObject(response);
                String status = jsonResponse.getString(Config.JSON_STATUS);
                // A "failed" status still returns true: the failure is reported through the
                // broadcast rather than the generic toast.
                if (status.equalsIgnoreCase("failed")) {
                    Context ctx = w_context.get();
                    if (ctx != null) {
                        Intent intent = new Intent(mIntent);
                        intent.putExtra("action", 4800);
                        intent.putExtra("message", "");
                        ctx.sendBroadcast(intent);
                    }
                    return true;
                } else {
                    if (status.equalsIgnoreCase("success")) {
                        // Each getString throws if its key is absent, so a partial response leaves
                        // the earlier keys already saved and then returns false with no broadcast.
                        Utils.putStringToPreference(context, Config.JSON_ESTIMATE_DELIVERED, jsonResponse.getString(Config.JSON_ESTIMATE_DELIVERED));
                        Utils.putStringToPreference(context, Config.JSON_CUR, jsonResponse.getString(Config.JSON_CUR));
                        Utils.putStringToPreference(context, Config.JSON_FEES, jsonResponse.getString(Config.JSON_FEES));
                        Utils.putStringToPreference(context, Config.JSON_REG_FEES_CUR, jsonResponse.getString(Config.JSON_REG_FEES_CUR));
                        Utils.putStringToPreference(context, Config.JSON_CTRY_AIR, jsonResponse.getString(Config.JSON_CTRY_AIR));
                        Utils.putStringToPreference(context, Config.JSON_PER_COM, jsonResponse.getString(Config.JSON_PER_COM));
                        Utils.putStringToPreference(context, Config.JSON_EST_DEL_CUR, jsonResponse.getString(Config.JSON_EST_DEL_CUR));
                        Utils.putStringToPreference(context, Config.JSON_COM_VAL, jsonResponse.getString(Config.JSON_COM_VAL));
                        Utils.putStringToPreference(context, Config.JSON_CARRIER, jsonResponse.getString(Config.JSON_CARRIER));
                        Utils.putStringToPreference(context, Config.JSON_PHON_NUM, jsonResponse.getString(Config.JSON_PHON_NUM));

                        Context ctx = w_context.get();
                        if (ctx != null) {
                            Intent intent = new Intent(mIntent);
                            intent.putExtra("action", 3300);
                            intent.putExtra("message", "");
                            ctx.sendBroadcast(intent);
                        }
                        return true;
                    } else {
                        // Status values other than "failed" or "success" are treated as errors and
                        // get the toast.
                        return false;
                    }
                }
            } else {
                return false;
            }
        } catch (Exception e) {
        return false;
    }
}

@Override
protected void onPostExecute (Boolean aBoolean){
    super.onPostExecute(aBoolean);
    // The dialog may never have been shown, so it is only dismissed while showing; for an Activity
    // that is finishing or destroyed the dismiss is skipped, any exception from dismiss is
    // swallowed, and the reference is dropped in every case.
    if (pDialog != null && pDialog.isShowing()) {
        Context ctx = w_context.get();
        if (ctx instanceof Activity) {
            Activity activity = (Activity) ctx;
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                try {
                    pDialog.dismiss();
                } catch (Exception e) {
                    // fallback: ignore
                }
            }
        } else {
            try {
                pDialog.dismiss();
            } catch (Exception e) {
            }
        }
        pDialog = null;
    }
    // False covers non-200 codes, unknown statuses, exceptions and a lost Context; only then is
    // the toast shown.
    if (!aBoolean) {
        Context ctx = w_context.get();
        if (ctx != null) {
            Toast.makeText(ctx, ctx.getString(R.string.error_failure), Toast.LENGTH_LONG).show();
        }
    }
}
}

/*
 * Asks the currency endpoint to change the account currency and, when the server answers with a
 * plain "OK", saves the new currency locally. Unlike the airtime tasks, it takes login and
 * password as arguments, sends no broadcast, and reports failure only through the toast in
 * onPostExecute.
 */
package org.linphone.asycntasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelsatro.RestClient;
import com.v2.africallshop.R;

import java.lang.ref.WeakReference;

import org.linphone.utils.Config;
import org.linphone.utils.Utils;

public class ChangeCurrencyTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Weak so the task does not outlive its screen's Context; checked for null before each use.
     */
    private final WeakReference<Context> w_context;
    private ProgressDialog pDialog;

    public ChangeCurrencyTask(Context context) {
        this.w_context = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Context context = w_context.get();
        if (context == null) return;

        pDialog = new ProgressDialog(context);
        pDialog.setMessage(context.getString(R.string.task_status_processing));
        pDialog.setCanceledOnTouchOutside(false);

        // The dialog is only shown for a live Activity; otherwise it is never displayed.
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

        // Arguments in order: login, password, currency; the password is sent under the "process"
        // parameter name.
        String login = strings[0];
        String pwd = strings[1];
        String currency = strings[2];
        RestClient restClient = new RestClient(Config.API_CURRENCY);
        restClient.addParam("login", login);
        restClient.addParam("process", pwd);
        restClient.addParam("devise", currency);

        try {
            restClient.execute(RestClient.RequestMethod.POST);
            int code = restClient.getResponseCode();
            String response = restClient.getResponse();
            // The body is plain text, not JSON: it is trimmed and compared case-insensitively, so
            // "ok\n" counts as success; any other body or status code returns false and leaves
            // Config.DEVISE unchanged.
            if (code == 200) {
                //Success == Server response code
                if (response.trim().equalsIgnoreCase("OK")) {
                    //The currency is changed successfully
                    Utils.putStringToPreference(context, Config.DEVISE, currency);
                    // Config.DEVISE now holds the requested currency rather than one echoed by the
                    // server; AirTimeTopUpListTask appends that stored value to each top-up
                    // amount.
                    return true;
                } else {
                    return false;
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
    // Dismissal is guarded against a finishing or destroyed Activity, and the reference is dropped
    // afterwards.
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
    // The toast is the only failure signal this task gives.
    if (!aBoolean) {
        Context ctx = w_context.get();
        if (ctx != null) {
            Toast.makeText(ctx, ctx.getString(R.string.error_failure), Toast.LENGTH_LONG).show();
        }
    }
}
}

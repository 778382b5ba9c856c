/*
 * Runs one credit-purchase lookup off the main thread. A progress dialog shows first; the
 * background step then posts the stored login and password and takes the url field from a 200 JSON
 * answer. Back on the main thread, the dialog closes and that address opens in a viewer, or a
 * failure toast shows. A non-200 code, any exception or a missing activity all end as a null url.
 */
package org.linphone.asycntasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelsatro.RestClient;
import com.v2.africallshop.R;

import java.lang.ref.WeakReference;

import org.json.JSONObject;
import org.linphone.utils.Config;
import org.linphone.utils.Utils;

/**
 * Fetches the page where the account buys credit, and opens it.
 */
public class BuyCreditTask extends AsyncTask<String, Void, String> {
    /**
     * Held weakly so the task does not keep a finished activity alive; each step re-reads it and
     * stops when it is gone.
     */
    private final WeakReference<Activity> w_activity;
    private ProgressDialog pDialog;

    public BuyCreditTask(Activity activity) {
        this.w_activity = new WeakReference<>(activity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Activity activity = w_activity.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        pDialog = new ProgressDialog(activity);
        pDialog.setMessage(activity.getString(R.string.task_status_processing));
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();
    }

    @Override
    protected String doInBackground(String... strings) {
        Activity activity = w_activity.get();
        if (activity == null) return null;

        RestClient restClient = new RestClient(Config.API_BUY_CREDIT);
        restClient.addParam("login", Utils.getStringFromPreference(activity, Config.USER));
        restClient.addParam("password", Utils.getStringFromPreference(activity, Config.PWD));
        try {
            restClient.execute(RestClient.RequestMethod.POST);
            if (restClient.getResponseCode() == 200) {
                return new JSONObject(restClient.getResponse()).getString("url");
            }
        } catch (Exception e) {
            android.util.Log.e("BuyCreditTask", "Credit URL not available", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String url) {
        super.onPostExecute(url);
        Activity activity = w_activity.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        // pDialog is still null when onPreExecute returned early, hence the check.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        if (url != null) {
            // ACTION_VIEW with the parsed address lets the system choose an app to show it, such
            // as a browser.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            Toast.makeText(activity, activity.getString(R.string.error_failure), Toast.LENGTH_LONG).show();
        }
    }
}

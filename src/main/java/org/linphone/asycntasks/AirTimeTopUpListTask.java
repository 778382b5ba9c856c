/*
 * Fetches the available top-up amounts for a phone number and currency from the airtime endpoint,
 * stores them in preferences and signals the result by broadcast. The dialog is created in
 * onPreExecute and the request runs in doInBackground. The dialog is cleaned up in onPostExecute,
 * or in onCancelled when the task is cancelled, since AsyncTask then skips onPostExecute. On
 * success each amount is suffixed with the stored currency and saved as a string array, along with
 * its count in Config.NBR_TOPUPS_LIST, the optional descriptions and the phone value. On a
 * "failed" status the server message is saved instead, and receivers learn which case occurred
 * from the "action" extra.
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.linphone.utils.Config;
import org.linphone.utils.Utils;

public class AirTimeTopUpListTask extends AsyncTask <String, Void, Boolean> {
    /**
     * Weak so the task does not keep a closed screen alive; re-read and null-checked before each
     * use.
     */
    private final WeakReference<Context> w_context;
    /**
     * Copied for each broadcast so the shared template never carries extras.
     */
    private final Intent mIntent;
    private ProgressDialog pDialog;

    public AirTimeTopUpListTask(Context context) {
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

        // Only a live Activity gets a visible dialog; otherwise the dialog exists but is never
        // shown.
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

        String user = Utils.getStringFromPreference(context, Config.USER);
        String pwd = Utils.getStringFromPreference(context, Config.PWD);
        // Expects at least three strings in the order phone, currency, top-up list parameter; they
        // are read before the try.
        String phone = strings[0];
        String currency = strings[1];
        String tlist = strings[2];
        RestClient restClient = new RestClient(Config.AIRTIME_URL);
        restClient.addParam("email", user);
        restClient.addParam("password", pwd);
        restClient.addParam("phonenumber", phone);
        restClient.addParam("currency", currency);
        restClient.addParam("topups_list", tlist);
        try {
            restClient.execute(RestClient.RequestMethod.POST);
            int code = restClient.getResponseCode();
            String response = restClient.getResponse();
            // A non-200 code, unparsable body or missing status key ends in false and the toast.
            if (code == 200) {
                //Success == Server response code
                JSONObject jsonResponse = new JSONObject(response);
                String status = jsonResponse.getString(Config.JSON_STATUS);
                if (status.equalsIgnoreCase("failed")) {
                    // Saved before broadcasting, so the message is already in preferences when the
                    // receiver is notified; a missing message key throws and returns false
                    // instead.
                    Utils.putStringToPreference(context, Config.JSON_MESSAGE, jsonResponse.getString(Config.JSON_MESSAGE));

                    Context ctx = w_context.get();
                    if (ctx != null) {
                        Intent intent = new Intent(mIntent);
                        intent.putExtra("action", 4600);
                        intent.putExtra("message", "");
                        ctx.sendBroadcast(intent);
                    }
                    return true;
                } else {
                    if (status.equalsIgnoreCase("success")) {
                        JSONArray new_tlist = jsonResponse.getJSONArray(Config.JSON_TOPUPS_LIST);
                        // The suffix comes from the stored Config.DEVISE value, which
                        // ChangeCurrencyTask writes, not from the currency argument sent to the
                        // server.
                        String cur = Utils.getStringFromPreference(context, Config.DEVISE);
                        String[] topups = new String[new_tlist.length()];

                        // Each entry becomes "<amount> <currency>", e.g. "10" with a stored
                        // currency of "EUR" gives "10 EUR"; an empty server array gives an empty
                        // array and a count of 0.
                        for (int n = 0; n < new_tlist.length(); ++n) {
                            topups[n] = new_tlist.getString(n);
                            topups[n] = topups[n]+ " "+ cur;
                        }

                        // Static field shared across the app, written here from the worker thread;
                        // it equals the length of the array saved next.
                        Config.NBR_TOPUPS_LIST = topups.length;

                        // Clears the previously stored array before writing the new one together
                        // with its length.
                        Utils.removeArrayStringToPreference(context, Config.JSON_TOPUPS_LIST);
                        Utils.putArrayStringToPreference(context, Config.JSON_TOPUPS_LIST, topups, topups.length);

                        // Descriptions are optional; without the key, the previously stored
                        // descriptions are left untouched.
                        if (jsonResponse.has(Config.JSON_TOPUPS_LIST_DESCR)) {
                            JSONArray new_tlist_d = jsonResponse.getJSONArray(Config.JSON_TOPUPS_LIST_DESCR);
                            String[] topups_d = new String[new_tlist_d.length()];

                            for (int n = 0; n < new_tlist_d.length(); ++n) {
                                topups_d[n] = new_tlist_d.getString(n);
                            }

                            Utils.removeArrayStringToPreference(context, Config.JSON_TOPUPS_LIST_DESCR);
                            Utils.putArrayStringToPreference(context, Config.JSON_TOPUPS_LIST_DESCR, topups_d, topups_d.length);
                        }

                        // Read after the arrays are saved, so a missing phone key still leaves the
                        // new lists stored but returns false with no broadcast.
                        Utils.putStringToPreference(context, Config.JSON_PHONE, jsonResponse.getString(Config.JSON_PHONE));

                        Context ctx = w_context.get();
                        if (ctx != null) {
                            Intent intent = new Intent(mIntent);
                            intent.putExtra("action", 3600);
                            intent.putExtra("message", "");
                            ctx.sendBroadcast(intent);
                        }
                        return true;
                    } else {
                        // Any status other than "failed" or "success" is treated as an error.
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
protected void onCancelled() {
    super.onCancelled();
    if (pDialog != null && pDialog.isShowing()) {
        Context ctx = w_context.get();
        if (ctx instanceof Activity) {
            Activity activity = (Activity) ctx;
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                try {
                    pDialog.dismiss();
                } catch (Exception e) {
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
}

@Override
protected void onPostExecute (Boolean aBoolean){
    super.onPostExecute(aBoolean);
    // Same guarded dismissal as onCancelled, followed by the error toast when the result is false.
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
    // False covers non-200 codes, unknown statuses, exceptions and a lost Context.
    if (!aBoolean) {
        Context ctx = w_context.get();
        if (ctx != null) {
            Toast.makeText(ctx, ctx.getString(R.string.error_failure), Toast.LENGTH_LONG).show();
        }
    }
}
}

/*
 * Downloads the user's SMS history and groups it by destination. onPreExecute shows a progress
 * dialog. doInBackground posts the stored login and password and turns the reply into a map from
 * destination to that destination's messages in server order. onPostExecute passes the map to
 * updateSmsLogs on the shared activity instance and closes the dialog. Failures produce an empty
 * or partial map rather than null, so a completed run still hands a map over.
 */
package org.linphone.asycntasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.pelsatro.RestClient;
import com.v2.africallshop.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.linphone.LinphoneActivity;
import org.linphone.utils.Config;
import org.linphone.utils.SMS;
import org.linphone.utils.Utils;

public class GetSMSTask extends AsyncTask<Void, Void, HashMap<String, List<SMS>>> {
    private final WeakReference<Context> contextRef;
    private ProgressDialog progressBar;

    public GetSMSTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected HashMap<String, List<SMS>> doInBackground(Void... voids) {
        Context context = contextRef.get();
        // An empty map rather than null, so onPostExecute still calls updateSmsLogs.
        if (context == null) return new HashMap<>();

        String login = Utils.getStringFromPreference(context, Config.USER);
        String password = Utils.getStringFromPreference(context, Config.PWD);
        HashMap<String, List<SMS>> smsHashMap = new HashMap<>();

        RestClient client = new RestClient(Config.API_SMS_URL);
        client.addParam("login", login);
        client.addParam("password", password);

        try {
            client.execute(RestClient.RequestMethod.POST);
            int statusCode = client.getResponseCode();
            String strResponse = client.getResponse();

            // A body of "KO" in any letter case, ignoring surrounding whitespace, means there are
            // no messages, and the map stays empty.
            if (statusCode == 200 && !strResponse.trim().equalsIgnoreCase("KO")) {
                // The server returns concatenated objects; turn them into a JSON array
                strResponse = "[" + strResponse.replace("}{", "},{") + "]";
                // Example: {"a":1}{"b":2} becomes [{"a":1},{"b":2}]; a single object only gains
                // the brackets.
                JSONArray jsonSMS = new JSONArray(strResponse);

                for (int i = 0; i < jsonSMS.length(); ++i) {
                    if (jsonSMS.getJSONObject(i) != null) {
                        SMS sms = new SMS(jsonSMS.getJSONObject(i));
                        // The first SMS for a destination creates its list and later ones append
                        // to it, so each list keeps the order of the array.
                        List<SMS> smsList = smsHashMap.get(sms.destination);
                        if (smsList == null) {
                            smsList = new ArrayList<>();
                            smsList.add(sms);
                            smsHashMap.put(sms.destination, smsList);
                        } else {
                            smsHashMap.get(sms.destination).add(sms);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        // A parse or network error part way through returns whatever was grouped before it, so the
        // map can be partial.
        return smsHashMap;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Context context = contextRef.get();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                progressBar = new ProgressDialog(context);
                progressBar.setMessage(context.getString(R.string.task_status_processing));
                progressBar.setCanceledOnTouchOutside(false);
                progressBar.show();
            }
        }
    }

    @Override
    protected void onPostExecute(HashMap<String, List<SMS>> result) {
        if (result != null) {
            LinphoneActivity.instance().updateSmsLogs(result);
        }

        // The dialog is dismissed only while its Activity is alive, but the reference is cleared
        // either way.
        if (progressBar != null && progressBar.isShowing()) {
            Context context = contextRef.get();
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    progressBar.dismiss();
                }
            }
            progressBar = null;
        }
    }
}

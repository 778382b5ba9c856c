/*
 * Fetches the list of countries that have promotions and stores their names as a preference array,
 * with the count in Config.NBR_PROMOTION_LIST. When at least one name is returned it broadcasts
 * action 5007; the shared terms list is not touched here. isContextInvalid treats only a finishing
 * or destroyed Activity as unusable, so a non-Activity context passes every check. Even so, the
 * progress dialog is shown only for an Activity. onPostExecute dismisses it and shows the
 * no-promotion toast on failure.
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

public class PromotionListTask extends AsyncTask<String, Void, Boolean> {
    private final WeakReference<Context> contextRef;
    private ProgressDialog progressBar;
    private final Intent broadcastIntent;

    public PromotionListTask(Context context) {
        contextRef = new WeakReference<>(context);

        broadcastIntent = new Intent(Config.INTENT_ACTION);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        final Context context = contextRef.get();
        // A non-Activity context gets a dialog object that is never shown; onPostExecute sees it
        // is not showing and skips the dismiss.
        if (context == null || isContextInvalid(context)) return;

        progressBar = new ProgressDialog(context);
        progressBar.setMessage(context.getString(R.string.task_status_processing));
        progressBar.setCanceledOnTouchOutside(false);

        // Check if we can show the dialog (only for Activity contexts)
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                progressBar.show();
            }
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {

        final Context context = contextRef.get();
        // The same check on the worker thread skips the request when the Activity is already
        // closing as the work starts.
        if (context == null || isContextInvalid(context)) return false;

        RestClient client = new RestClient(Config.PROMOTION_URL);
        try {
            client.execute(RestClient.RequestMethod.GET);
            int responseCode = client.getResponseCode();
            String response = client.getResponse();

            if (responseCode == 200) {

                JSONArray jsonArray = new JSONArray(response);
                String[] list = new String[jsonArray.length()];

                // An empty array skips storing and broadcasting, so the earlier stored list and
                // count remain and the toast appears.
                if (jsonArray.length() > 0) {
                    for (int index = 0; index < jsonArray.length(); index++) {
                        JSONObject jsonObject = new JSONObject(jsonArray.get(index).toString());
                        // Each element must have a "countryname"; one missing key throws, the
                        // catch returns false, and nothing is stored.
                        list[index] = jsonObject.getString("countryname");
                    }

                    Utils.removeArrayStringToPreference(context, Config.JSON_PROMOTION_LIST);
                    Utils.putArrayStringToPreference(context, Config.JSON_PROMOTION_LIST, list, list.length);
                    Config.NBR_PROMOTION_LIST = list.length;

                    broadcastIntent.putExtra("action", 5007);
                    broadcastIntent.putExtra("message", "");

                    context.sendBroadcast(broadcastIntent);
                    return true;
                }

            }

        } catch (Exception ignored) {
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        final Context context = contextRef.get();
        if (context != null && !isContextInvalid(context)) {
            if (progressBar != null && progressBar.isShowing()) {
                try {
                    progressBar.dismiss();
                } catch (Exception ignored) {
                }
            }

            if (!result) {
                Toast.makeText(context, context.getString(R.string.no_promotion),
                        Toast.LENGTH_LONG).show();
            }
        }

        // Clear references
        progressBar = null;
    }

    /**
     * Helper method to check if the context can no longer be used for UI operations
     */
    private boolean isContextInvalid(Context context) {
        // Any non-Activity context is reported usable, because only an Activity has a finishing or
        // destroyed state to check.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return activity.isFinishing() || activity.isDestroyed();
        }
        return false;
    }
}

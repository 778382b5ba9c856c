/*
 * Asks the server for the rate of a number and announces the answer with a broadcast and optional
 * listener callbacks. onPreExecute sets the LOCK_PRICE_TASK preference to "yes" and onPostExecute
 * sets it back to "no", so the flag brackets each run. doInBackground posts the stored credentials
 * with the number and language and wraps the outcome in a Result. Only a 200 reply with parseable
 * JSON sends the broadcast, and its extras depend on whether the task came from a contact row.
 */
package org.linphone.asycntasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.pelsatro.RestClient;
import com.v2.africallshop.R;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.utils.Config;
import org.linphone.utils.Utils;

public class GetpriceTask extends AsyncTask<String, Void, GetpriceTask.Result> {

    private final WeakReference<Context> contextRef;
    /**
     * One Intent per task instance, filled with extras just before it is sent.
     */
    private final Intent broadcastIntent;
    private final OnTaskCompleted listener;
    /**
     * Selects both the action code and the set of extras the broadcast carries.
     */
    private final boolean contactRowView;
    private Exception networkException;

    // Outcome of the price request
    public static class Result {
        final boolean success;
        final String errorMessage; // NULL if success == true

        Result(boolean success, String errorMessage) {
            this.success = success;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * All three run on the UI thread. onPriceTaskStarted is called from onPreExecute; then exactly
     * one of the other two is called from onPostExecute.
     */
    public interface OnTaskCompleted {
        void onPriceTaskStarted();
        void onPriceTaskSuccess();
        void onPriceTaskError(String errorMessage);
    }

    public GetpriceTask(Context context) {
        // Defaults to not coming from a contact row and to no listener, so results arrive only
        // through the broadcast and the lock flag.
        this(context, false, null);
    }

    public GetpriceTask(Context context, boolean fromContact) {
        this(context, fromContact, null);
    }

    public GetpriceTask(Context context, boolean fromContact, OnTaskCompleted listener) {
        this.contextRef = new WeakReference<>(context);
        this.contactRowView = fromContact;
        this.listener = listener;
        this.broadcastIntent = new Intent(Config.INTENT_ACTION);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        
        // Lock the price task
        Context context = contextRef.get();
        // With the context already gone, the flag is left untouched; the unlock in onPostExecute
        // is guarded the same way.
        if (context != null) {
            Utils.putStringToPreference(context, Config.LOCK_PRICE_TASK, "yes");
        }

        if (listener != null) {
            listener.onPriceTaskStarted();
        }
    }

    @Override
    protected Result doInBackground(String... params) {
        Context context = contextRef.get();
        if (context == null) {
            return new Result(false, "Context unavailable");
        }

        String login = Utils.getStringFromPreference(context, Config.USER);
        String password = Utils.getStringFromPreference(context, Config.PWD);
        // params must hold the number first and the language second; the number is sent as
        // codePays.
        String phonenumber = params[0];
        String language = params[1];

        // Missing or empty stored credentials stop the task before any network call.
        if (login == null || password == null || login.isEmpty() || password.isEmpty()) {
            return new Result(false, context.getString(R.string.error_credentials_missing));
        }

        RestClient client = new RestClient(Config.API_PRICE);
        client.addParam("login", login);
        client.addParam("password", password);
        client.addParam("codePays", phonenumber);
        client.addParam("language", language);

        try {
            client.execute(RestClient.RequestMethod.POST);
            int statusCode = client.getResponseCode();
            String strResponse = client.getResponse();

            if (statusCode == 200) {
                // Check if response is valid
                if (strResponse == null || strResponse.trim().isEmpty() || 
                    strResponse.trim().equalsIgnoreCase("KO")) {
                    return new Result(false, context.getString(R.string.incorrect_phonenumber));
                }
                
                try {
                    JSONObject json = new JSONObject(strResponse);

                    // Contact-row lookups broadcast action 1900; all others broadcast 1300.
                    broadcastIntent.putExtra("action", contactRowView ? 1900 : 1300);

                    if (contactRowView) {
                        broadcastIntent.putExtra("number", phonenumber);
                        // Joins two fields with a bar, so price 0.10 and sms 0.05 give
                        // "0.10|0.05", which the receiver must split.
                        broadcastIntent.putExtra("price", json.getString(Config.JSON_PRICE) + "|" + json.getString("sms"));
                        broadcastIntent.putExtra("filename", json.getString(Config.JSON_FILENAME));
                        broadcastIntent.putExtra("remaintime", json.getString(Config.JSON_REMAIND_TIME));
                        // A missing key, or a pass_enable value that isn't an integer, throws
                        // JSONException before sendBroadcast, so nothing is sent.
                        broadcastIntent.putExtra("pass_enable", json.getInt(Config.JSON_PASS_ENABLED));
                        broadcastIntent.putExtra("pass_price", json.getString(Config.JSON_PASS_PRICE));
                    } else {
                        // Other callers get the raw body, already known to parse as a JSON object.
                        broadcastIntent.putExtra("message", strResponse);
                    }

                    context.sendBroadcast(broadcastIntent);
                    return new Result(true, null);
                } catch (JSONException e) {
                    return new Result(false, context.getString(R.string.error_server_error));
                }
            } else if (statusCode == 401) {
                // 401 has its own message. Any other code is appended, so 500 gives the server
                // error text followed by " (500)".
                return new Result(false, context.getString(R.string.error_unauthorized));
            } else {
                return new Result(false, context.getString(R.string.error_server_error) + " (" + statusCode + ")");
            }
        } catch (Exception e) {
            networkException = e;
            return new Result(false, context.getString(R.string.error_failure));
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        
        // Unlock the price task 
        Context context = contextRef.get();
        if (context != null) {
            // The lock is cleared whatever the Result says.
            Utils.putStringToPreference(context, Config.LOCK_PRICE_TASK, "no");
        }
        
        if (result.success) {
            if (listener != null) {
                listener.onPriceTaskSuccess();
            }
        } else {
            // Use the specific error message from result, fallback to generic if not provided
            String errorMsg = result.errorMessage != null ? result.errorMessage : 
                             (context != null ? context.getString(R.string.error_failure) : "Unknown error");
            
            if (listener != null) {
                listener.onPriceTaskError(errorMsg);
            }
        }
    }
}

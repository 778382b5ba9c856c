/*
 * Fetches the list of data top-up products for a phone number and caches it for the UI.
 * doInBackground posts credentials, phone number, currency and the caller's list string. On
 * success, each top-level JSON key becomes a product id in the shared static
 * Config.INFO_DATABUNDLE_PRODUCTID_LIST, and a matching label goes into a preference array, both
 * in the same key order. Action 5000 is broadcast on success and 5001 on a "failed" status.
 * onPostExecute or onCancelled closes the progress dialog, and a false result shows an error
 * toast.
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;
import org.linphone.utils.Config;
import org.linphone.utils.Utils;

public class DataTopUpListTask extends AsyncTask<String, Void, Boolean> {

    private final WeakReference<Context> contextRef;
    private final Intent broadcastIntent;
    private ProgressDialog progressBar;

    public DataTopUpListTask(Context context) {
        this.contextRef = new WeakReference<>(context);
        this.broadcastIntent = new Intent(Config.INTENT_ACTION);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Récupération sécurisée du contexte fiable
        Context context = contextRef.get();
        // The dialog is created for any live context but shown only while an Activity is running;
        // an unshown dialog is passed over by the isShowing checks later.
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

        String userEmail = Utils.getStringFromPreference(context, Config.USER);
        String userPass = Utils.getStringFromPreference(context, Config.PWD);

        // Extraction des paramètres
        String phoneNumber = params[0];
        String devise = params[1];
        String topups_list = params[2];

        RestClient client = new RestClient(Config.DATABUNDLE_URL);
        client.addParam("email", userEmail);
        client.addParam("password", userPass);
        client.addParam("phonenumber", phoneNumber);
        client.addParam("currency", devise);
        client.addParam("topups_list", topups_list);

        boolean status;

        try {
            client.execute(RestClient.RequestMethod.POST);
            int responseCode = client.getResponseCode();
            String response = client.getResponse();

            if (responseCode == 200) {
                JSONObject jSONObject = new JSONObject(response);

                // No status key means the body is a map from product id to an object with
                // "description" and "price" fields.
                if (!jSONObject.has(Config.JSON_STATUS)) {
                    // forEachRemaining n'est disponible qu'à partir de l'API 24
                    java.util.List<String> keysList = new java.util.ArrayList<>();
                    Iterator<String> keysIterator = jSONObject.keys();

                    // Both branches copy the keys in iterator order, and that order fixes the
                    // index shared by products_list and the product id list below.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        keysIterator.forEachRemaining(keysList::add);
                    } else {
                        while (keysIterator.hasNext()) {
                            keysList.add(keysIterator.next());
                        }
                    }

                    String[] products_list = new String[keysList.size()];

                    // The static list is reused across runs, so it is emptied first. An exception
                    // inside the loop leaves it partly refilled while the preference array still
                    // holds the previous labels.
                    if (Config.INFO_DATABUNDLE_PRODUCTID_LIST == null) {
                        Config.INFO_DATABUNDLE_PRODUCTID_LIST = new ArrayList<>();
                    } else {
                        Config.INFO_DATABUNDLE_PRODUCTID_LIST.clear();
                    }

                    // Parcours de la liste des clés
                    for (int i = 0; i < keysList.size(); i++) {
                        String key = keysList.get(i);
                        JSONObject object_tmp = jSONObject.getJSONObject(key);

                        // Nettoyage de la description des produits
                        String cleanDescription = object_tmp.getString("description");

                        // With a French default locale, fixed English phrases are swapped
                        // case-insensitively, e.g. "1GB of data, 7 days" becomes "1GB de données,
                        // 7 jour(s)"; the day rule keeps the captured digits through $1.
                        if ("fr".equals(Locale.getDefault().getLanguage())) {
                            cleanDescription = cleanDescription
                                    .replaceAll("(?i)of data", "de données")
                                    .replaceAll("(?i)all networks", "tous les réseaux")
                                    .replaceAll("(?i)(\\d+)\\s*days?", "$1 jour(s)");
                        }

                        // On enlève les retours à la ligne et on remplace les espaces multiples par un seul espace
                        cleanDescription = cleanDescription.trim().replaceAll("[\\r\\n]+", " ").replaceAll("\\s+", " ");

                        // Id and label share index i. Example: a description "  1GB\r\nall
                        // networks " is trimmed and collapsed to "1GB all networks", and with a
                        // DEVISE preference "EUR" and price "5" the label is "1GB all networks -
                        // EUR 5".
                        Config.INFO_DATABUNDLE_PRODUCTID_LIST.add(key);
                        products_list[i] = cleanDescription + " - " + Utils.getStringFromPreference(context, Config.DEVISE) + " " + object_tmp.getString("price");
                    }

                    // Sauvegarde dans les préférences
                    Utils.removeArrayStringToPreference(context, Config.JSON_TOPUPS_LIST_DATA);
                    // The old array is removed before the new one is written with its count, and
                    // the count is also kept in Config.NBR_TOPUPS_LIST_DATA. An empty response
                    // object stores zero entries and still broadcasts success.
                    Utils.putArrayStringToPreference(context, Config.JSON_TOPUPS_LIST_DATA, products_list, keysList.size());
                    Config.NBR_TOPUPS_LIST_DATA = keysList.size();

                    // Envoi de l'intent de succès
                    Context dynamicContext = contextRef.get();
                    if (dynamicContext != null) {
                        Intent intent = new Intent(broadcastIntent);
                        intent.putExtra("action", 5000);
                        intent.putExtra("message", "");
                        dynamicContext.sendBroadcast(intent);
                    }
                    return true;
                } else if (jSONObject.getString(Config.JSON_STATUS).equalsIgnoreCase("failed")) {
                    // The server message is saved before action 5001 is broadcast, so a listener
                    // can read it from preferences. If the message key is absent, getString throws
                    // and the task returns false without broadcasting.
                    Utils.putStringToPreference(context, Config.JSON_MESSAGE, jSONObject.getString(Config.JSON_MESSAGE));

                    Context dynamicContext = contextRef.get();
                    if (dynamicContext != null) {
                        Intent intent = new Intent(broadcastIntent);
                        intent.putExtra("action", 5001);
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

    /**
     * After cancel(), AsyncTask calls onCancelled instead of onPostExecute, so the dialog is
     * closed here too; a cancelled run shows no toast.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (progressBar != null && progressBar.isShowing()) {
            Context context = contextRef.get();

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
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // Fermeture sécurisée avec vérification du cycle de vie de l'Activité
        if (progressBar != null && progressBar.isShowing()) {
            // Dismiss is skipped for a finishing or destroyed Activity, but the field is cleared
            // regardless.
            Context context = contextRef.get();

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

        // Gestion de l'erreur si result == false
        if (!result) {
            // Reached for a non-200 code, an unrecognised status, any parse error, or a context
            // collected before the request. A "failed" status returned true and shows no toast.
            Context context = contextRef.get();
            if (context != null) {
                Toast.makeText(context, context.getString(R.string.error_failure), Toast.LENGTH_LONG).show();
            }
        }
    }
}

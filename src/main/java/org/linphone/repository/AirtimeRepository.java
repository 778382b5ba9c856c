/*
 * Runs the app's airtime, data-bundle, service-discovery and promotion HTTP calls through
 * RestClient, each inside AppExecutors.runOnBackground, and posts every outcome back with
 * AppExecutors.runOnMain. Results are not returned to callers: they are written to preferences
 * through Utils and to static fields on Config, and the callback only signals which outcome
 * happened. Each airtime and data-bundle call reads the stored email and password from preferences
 * under Config.USER and Config.PWD and sends them with the request. List, estimate and confirm
 * requests for one service share a URL and are told apart by a flag parameter ("topups_list",
 * "estimation" or "sent"). The two confirm calls also attach a device identifier that getDeviceId
 * obtains by blocking the worker thread.
 */
package org.linphone.repository;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.fingerprintjs.android.fingerprint.Fingerprinter;
import com.fingerprintjs.android.fingerprint.FingerprinterFactory;
import com.pelsatro.RestClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.linphone.asycntasks.AppExecutors;
import org.linphone.utils.AppIndexingHelper;
import org.linphone.utils.Config;
import org.linphone.utils.MetaPixelHelper;
import org.linphone.utils.Utils;

/**
 * AirtimeRepository
 *
 *   - Toutes les opérations réseau via AppExecutors (thread d'arrière-plan)
 *   - Callbacks livrés sur le thread principal via runOnMain()
 */
public class AirtimeRepository {

    private static final String TAG = "AirtimeRepo";

    // ─── Interfaces fonctionnelles ────────────────────────────────────────────

    /** Succès simple sans donnée */
    public interface OnSuccess {
        void onSuccess();
    }

    /** Erreur réseau (connexion coupée, timeout…) */
    public interface OnNetworkError {
        void onNetworkError();
    }

    /** Erreur serveur (réponse non-200, status "failed" ou réponse invalide) */
    public interface OnServerError {
        void onServerError();
    }

    /** Vérification services disponibles */
    public interface OnServicesResult {
        /**
         * Receives the flags from discoverServices, always on the main thread. Both are true when
         * the request fails, throws or returns a non-200 or blank body; only a readable 200 body
         * can turn either to false.
         */
        void onResult(boolean airtimeActive, boolean dataActive);
    }

    /** Callback pour les promotions chargées */
    public interface OnPromotionsLoaded {
        /**
         * promoCount is 0 when the promotion request returns a non-200 code or a blank body, and
         * also when the server sends an empty array.
         */
        void onLoaded(int promoCount);
    }

    /** Callback pour la validation de recharge data */
    public interface OnDataBundleSent {
        /**
         * Called when the confirm response's status is anything other than "failed" or
         * "submitted", including an unrecognised status.
         */
        void onConfirmed();
        void onSubmitted();
        /**
         * Called for a non-200 code, a null body, status "failed", a missing status key, or any
         * exception.
         */
        void onFailed();
    }

    // ─── vérification services ────────────────────────────────────────────────

    public void discoverServices(Context context,
                                 String phoneNumber,
                                 OnServicesResult callback,
                                 OnNetworkError onNetworkError) {
        // The request and JSON parsing run on the background executor; only the callback is posted
        // to the main thread.
        AppExecutors.runOnBackground(() -> {
            try {
                RestClient client = new RestClient(Config.DISCOVER_SERVICES_URL);
                client.addParam("mobile_number", phoneNumber);
                client.execute(RestClient.RequestMethod.POST);

                String response = client.getResponse();
                // Both services default to active, so a non-200 code or blank body leaves them
                // shown as available.
                boolean airtime = true;
                boolean databundle = true;

                // Only a 200 response with a non-blank body replaces the defaults; in that case a
                // missing key reads as false, so {"airtime":true} gives (true, false).
                if (client.getResponseCode() == 200 && response != null
                        && !response.trim().isEmpty()) {
                    JSONObject json = new JSONObject(response);
                    airtime     = json.optBoolean("airtime",     false);
                    databundle  = json.optBoolean("databundle",  false);
                }

                // The two flags are reassigned above, so final copies are needed for the lambda
                // posted to the main thread.
                final boolean finalAirtime    = airtime;
                final boolean finalDatabundle = databundle;

                AppExecutors.runOnMain(() ->
                        callback.onResult(finalAirtime, finalDatabundle)
                );
            } catch (Exception e) {
                Log.e(TAG, "discoverServices error", e);
                // Network and JSON errors also report both services as active instead of hiding
                // them.
                AppExecutors.runOnMain(() -> callback.onResult(true, true));
            }
        });
    }

    // ─── Airtime — Liste des tarifs ───────────────────────────────────────────

    public void getAirtimeList(Context context,
                               String phoneNumber,
                               String currency,
                               OnSuccess onSuccess,
                               OnServerError onServerError) {
        // Fetches the airtime price list, sorts it by numeric price and stores labels and
        // descriptions as two index-aligned preference arrays; the callback carries no data.
        AppExecutors.runOnBackground(() -> {
            try {
                String email    = Utils.getStringFromPreference(context, Config.USER);
                String password = Utils.getStringFromPreference(context, Config.PWD);

                RestClient client = new RestClient(Config.AIRTIME_URL);
                client.addParam("email",        email);
                client.addParam("password",     password);
                client.addParam("phonenumber",  phoneNumber);
                client.addParam("currency",     currency);
                client.addParam("topups_list",  "1");
                client.execute(RestClient.RequestMethod.POST);

                // A non-200 code or a null body skips parsing and ends in onServerError below.
                if (client.getResponseCode() == 200 && client.getResponse() != null) {
                    JSONObject json   = new JSONObject(client.getResponse());
                    // getString throws when the status key is absent; the catch then reports
                    // onServerError.
                    String     status = json.getString(Config.JSON_STATUS);

                    if (status.equalsIgnoreCase("failed")) {
                        // The server's message is written to preferences before the error callback
                        // is posted.
                        Utils.putStringToPreference(context, Config.JSON_MESSAGE,
                                json.getString(Config.JSON_MESSAGE));
                        AppExecutors.runOnMain(onServerError::onServerError);
                        return;
                    }

                    // A status other than "success" or "failed" falls through to the onServerError
                    // call after this block.
                    if (status.equalsIgnoreCase("success")) {
                        JSONArray jsonTopups = json.getJSONArray(Config.JSON_TOPUPS_LIST);
                        String devise = Utils.getStringFromPreference(context, Config.DEVISE);
                        int nbr = jsonTopups.length();

                        String[] airtimeChoices = new String[nbr];
                        String[] airtimeValues  = new String[nbr];
                        JSONArray jsonDescr = json.has(Config.JSON_TOPUPS_LIST_DESCR)
                                ? json.getJSONArray(Config.JSON_TOPUPS_LIST_DESCR) : null;

                        for (int i = 0; i < nbr; i++) {
                            // Each label is the raw amount followed by the stored currency label,
                            // for example "10" with DEVISE "EUR" gives "10 EUR".
                            airtimeChoices[i] = jsonTopups.getString(i) + " " + devise;
                            // The description at the same index is used when present; when the
                            // description array is missing or shorter, the label is reused, so
                            // three amounts with two descriptions leave the third value equal to
                            // its label.
                            airtimeValues[i]  = (jsonDescr != null && i < jsonDescr.length())
                                    ? jsonDescr.getString(i)
                                    : airtimeChoices[i];
                        }

                        // Tri ascendant par prix réel (pas alphabétique)
                        Integer[] order = new Integer[nbr];
                        // Indexes are sorted instead of the arrays themselves, so each label stays
                        // paired with its description.
                        for (int i = 0; i < nbr; i++) order[i] = i;
                        // The sort uses the raw amount strings from the response, not the labels
                        // with the currency suffix. Amounts "5", "20", "10" give order [0, 2, 1]
                        // and labels 5, 10, 20, where a string sort would place "10" before "5".
                        // Arrays.sort on objects is stable, so equal prices keep server order.
                        java.util.Arrays.sort(order, (a, b) ->
                                Double.compare(parsePrice(jsonTopups.optString(a, "0")),
                                        parsePrice(jsonTopups.optString(b, "0"))));
                        String[] sortedChoices = new String[nbr];
                        String[] sortedValues  = new String[nbr];
                        for (int i = 0; i < nbr; i++) {
                            sortedChoices[i] = airtimeChoices[order[i]];
                            sortedValues[i]  = airtimeValues[order[i]];
                        }
                        airtimeChoices = sortedChoices;
                        airtimeValues  = sortedValues;

                        // The count is published under the Config class lock and always equals the
                        // length of both arrays written next.
                        synchronized (Config.class) {
                            Config.NBR_TOPUPS_LIST = nbr;
                        }

                        Utils.removeArrayStringToPreference(context, Config.JSON_TOPUPS_LIST);
                        // Labels and descriptions are stored in the same sorted order, so index i
                        // in one array matches index i in the other.
                        Utils.putArrayStringToPreference(context, Config.JSON_TOPUPS_LIST,
                                airtimeChoices, nbr);

                        Utils.removeArrayStringToPreference(context, Config.JSON_TOPUPS_LIST_DESCR);
                        Utils.putArrayStringToPreference(context, Config.JSON_TOPUPS_LIST_DESCR,
                                airtimeValues, nbr);

                        // This getString runs after both arrays are stored, so a response without
                        // this key still leaves the new lists saved but reports onServerError.
                        Utils.putStringToPreference(context, Config.JSON_PHONE,
                                json.getString(Config.JSON_PHONE));

                        AppExecutors.runOnMain(onSuccess::onSuccess);
                        return;
                    }
                }
                AppExecutors.runOnMain(onServerError::onServerError);
            } catch (Exception e) {
                Log.e(TAG, "getAirtimeList error", e);
                AppExecutors.runOnMain(onServerError::onServerError);
            }
        });
    }

    // ─── Airtime — Estimation ─────────────────────────────────────────────────

    public void estimateAirtime(Context context,
                                String phoneNumber,
                                String amount,
                                String currency,
                                OnSuccess onSuccess,
                                OnServerError onError) {
        // Sends the chosen amount with "estimation" set to "1" to the same URL as the list call;
        // on success it copies ten response fields into preferences under the same keys as in the
        // JSON.
        AppExecutors.runOnBackground(() -> {
            try {
                String email    = Utils.getStringFromPreference(context, Config.USER);
                String password = Utils.getStringFromPreference(context, Config.PWD);

                RestClient client = new RestClient(Config.AIRTIME_URL);
                client.addParam("email",       email);
                client.addParam("password",    password);
                client.addParam("phonenumber", phoneNumber);
                client.addParam("amount",      amount);
                client.addParam("currency",    currency);
                client.addParam("estimation",  "1");
                client.execute(RestClient.RequestMethod.POST);

                if (client.getResponseCode() == 200 && client.getResponse() != null) {
                    JSONObject json   = new JSONObject(client.getResponse());
                    String     status = json.getString(Config.JSON_STATUS);

                    // Unlike the list and confirm calls, a failed estimate does not store the
                    // server's message.
                    if (status.equalsIgnoreCase("failed")) {
                        AppExecutors.runOnMain(onError::onServerError);
                        return;
                    }
                    if (status.equalsIgnoreCase("success")) {
                        // Each field is read with getString, so a missing key throws part-way
                        // through; fields already written stay in preferences and the catch
                        // reports onServerError.
                        Utils.putStringToPreference(context, Config.JSON_ESTIMATE_DELIVERED,
                                json.getString(Config.JSON_ESTIMATE_DELIVERED));
                        Utils.putStringToPreference(context, Config.JSON_CUR,
                                json.getString(Config.JSON_CUR));
                        Utils.putStringToPreference(context, Config.JSON_FEES,
                                json.getString(Config.JSON_FEES));
                        Utils.putStringToPreference(context, Config.JSON_REG_FEES_CUR,
                                json.getString(Config.JSON_REG_FEES_CUR));
                        Utils.putStringToPreference(context, Config.JSON_CTRY_AIR,
                                json.getString(Config.JSON_CTRY_AIR));
                        Utils.putStringToPreference(context, Config.JSON_PER_COM,
                                json.getString(Config.JSON_PER_COM));
                        Utils.putStringToPreference(context, Config.JSON_EST_DEL_CUR,
                                json.getString(Config.JSON_EST_DEL_CUR));
                        Utils.putStringToPreference(context, Config.JSON_COM_VAL,
                                json.getString(Config.JSON_COM_VAL));
                        Utils.putStringToPreference(context, Config.JSON_CARRIER,
                                json.getString(Config.JSON_CARRIER));
                        Utils.putStringToPreference(context, Config.JSON_PHON_NUM,
                                json.getString(Config.JSON_PHON_NUM));

                        AppExecutors.runOnMain(onSuccess::onSuccess);
                        return;
                    }
                }
                AppExecutors.runOnMain(onError::onServerError);
            } catch (Exception e) {
                Log.e(TAG, "estimateAirtime error", e);
                AppExecutors.runOnMain(onError::onServerError);
            }
        });
    }

    // ─── Airtime — Confirmation ───────────────────────────────────────────────

    public void confirmAirtime(Context context,
                               String phoneNumber,
                               String amount,
                               String currency,
                               OnSuccess onSuccess,
                               OnServerError onError) {
        AppExecutors.runOnBackground(() -> {
            // getDeviceId blocks this worker thread until the fingerprint callback delivers an
            // identifier, so the request waits on it.
            String deviceId = getDeviceId(context);
            try {
                String email    = Utils.getStringFromPreference(context, Config.USER);
                String password = Utils.getStringFromPreference(context, Config.PWD);

                RestClient client = new RestClient(Config.AIRTIME_URL);
                client.addParam("email",       email);
                client.addParam("password",    password);
                client.addParam("phonenumber", phoneNumber);
                client.addParam("amount",      amount);
                client.addParam("currency",    currency);
                // "sent" set to "1" marks this as the confirming request, as opposed to
                // "estimation" or "topups_list" on the same URL.
                client.addParam("sent",        "1");
                client.addParam("deviceId",    deviceId);
                client.execute(RestClient.RequestMethod.POST);

                if (client.getResponseCode() == 200 && client.getResponse() != null) {
                    JSONObject json   = new JSONObject(client.getResponse());
                    String     status = json.getString(Config.JSON_STATUS);

                    // On failure both the message and the JSON_REC field are stored before the
                    // error callback, so the failure details are in preferences when it runs.
                    if (status.equalsIgnoreCase("failed")) {
                        Utils.putStringToPreference(context, Config.JSON_MESSAGE,
                                json.getString(Config.JSON_MESSAGE));
                        Utils.putStringToPreference(context, Config.JSON_REC,
                                json.getString(Config.JSON_REC));
                        AppExecutors.runOnMain(onError::onServerError);
                        return;
                    }
                    if (status.equalsIgnoreCase("success")) {
                        Utils.putStringToPreference(context, Config.JSON_CUR_2,
                                json.getString(Config.JSON_CUR_2));
                        Utils.putStringToPreference(context, Config.JSON_TOPUP_2,
                                json.getString(Config.JSON_TOPUP_2));
                        Utils.putStringToPreference(context, Config.JSON_REC,
                                json.getString(Config.JSON_REC));
                        // pinCode peut être absent de la réponse
                        Utils.putStringToPreference(context, Config.JSON_PIN_CODE,
                                json.optString(Config.JSON_PIN_CODE, ""));

                        // The top-up is logged to both helpers only on success and before the
                        // success callback is posted; an exception from either goes to the catch
                        // and reports onServerError.
                        AppIndexingHelper.logTopUp(context, phoneNumber, amount);
                        MetaPixelHelper.logAirtimeSent(context, phoneNumber, amount);

                        AppExecutors.runOnMain(onSuccess::onSuccess);
                        return;
                    }
                }
                AppExecutors.runOnMain(onError::onServerError);
            } catch (Exception e) {
                Log.e(TAG, "confirmAirtime error", e);
                AppExecutors.runOnMain(onError::onServerError);
            }
        });
    }

    // ─── Data Bundle — Liste ──────────────────────────────────────────────────

    public void getDataBundleList(Context context,
                                  String phoneNumber,
                                  String currency,
                                  OnSuccess onSuccess,
                                  OnServerError onServerError) {
        // Fetches data bundles as a JSON object whose keys are product IDs, builds sorted labels
        // and raw prices, and fills the shared product-ID list in the same order.
        AppExecutors.runOnBackground(() -> {
            try {
                String email    = Utils.getStringFromPreference(context, Config.USER);
                String password = Utils.getStringFromPreference(context, Config.PWD);

                RestClient client = new RestClient(Config.DATABUNDLE_URL);
                client.addParam("email",        email);
                client.addParam("password",     password);
                client.addParam("phonenumber",  phoneNumber);
                client.addParam("currency",     currency);
                client.addParam("topups_list",  "1");
                client.execute(RestClient.RequestMethod.POST);

                // Only the status code is checked here; a null body fails in the JSONObject
                // constructor and ends in the catch with onServerError.
                if (client.getResponseCode() == 200) {
                    JSONObject json = new JSONObject(client.getResponse());

                    // The status key is optional in this response; only an explicit "failed" takes
                    // this branch.
                    if (json.has(Config.JSON_STATUS)
                            && json.getString(Config.JSON_STATUS).equalsIgnoreCase("failed")) {
                        Utils.putStringToPreference(context, Config.JSON_MESSAGE,
                                json.getString(Config.JSON_MESSAGE));
                        AppExecutors.runOnMain(onServerError::onServerError);
                        return;
                    }

                    // Every top-level key is treated as a product ID; a key whose value is not an
                    // object, such as a status string other than "failed", makes getJSONObject
                    // throw and ends in onServerError.
                    List<String> keys = new ArrayList<>();
                    Iterator<String> iterator = json.keys();
                    // Iterator.forEachRemaining exists only from API level 24; older devices copy
                    // the keys with an explicit loop. The resulting order does not matter because
                    // the price sort decides it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        iterator.forEachRemaining(keys::add);
                    } else {
                        while (iterator.hasNext()) keys.add(iterator.next());
                    }

                    int    nbr              = keys.size();
                    String[] datalistChoices = new String[nbr];
                    String[] datalistValues  = new String[nbr];
                    String[] datalistKeys    = new String[nbr];
                    double[] prixArray       = new double[nbr];
                    String   devise          = Utils.getStringFromPreference(context, Config.DEVISE);

                    for (int i = 0; i < nbr; i++) {
                        String key   = keys.get(i);
                        JSONObject product = json.getJSONObject(key);
                        String descr = product.getString("description");
                        String price = product.getString("price");

                        // Traduction française des descriptions
                        String locale = Locale.getDefault().getLanguage();
                        if ("fr".equals(locale)) {
                            descr = descr.replaceAll("(?i)of data", "de données")
                                    .replaceAll("(?i)all networks", "tous les réseaux")
                                    .replaceAll("(?i)(\\d+)\\s*days?", "$1 jour(s)");
                        }

                        // Nettoyer le label : supprimer les \r\n et espaces multiples
                        String descrClean = descr.trim()
                                .replaceAll("[\\r\\n]+", " ")
                                .replaceAll("\\s+", " ");

                        datalistKeys[i]    = key;
                        // A product with description "1GB" and price "5.00" under DEVISE "EUR"
                        // gives the label "1GB - EUR 5.00" and the value "5.00 EUR".
                        datalistChoices[i] = descrClean + " - " + devise + " " + price;
                        datalistValues[i]  = price + " " + devise;
                        // The numeric price is kept in a parallel array so the sort below does not
                        // parse it again for each comparison.
                        prixArray[i]       = parsePrice(price);
                    }

                    // Tri ascendant par prix réel
                    Integer[] sortedIndexes = new Integer[nbr];
                    for (int i = 0; i < nbr; i++) sortedIndexes[i] = i;
                    // The sort is stable, so bundles with equal prices keep the order in which
                    // their keys were read.
                    java.util.Arrays.sort(sortedIndexes, (a, b) ->
                            Double.compare(prixArray[a], prixArray[b]));

                    String[] validDatalistChoices = new String[nbr];
                    String[] validDatalistValues  = new String[nbr];
                    // The shared product-ID list is created once and then cleared on each reload,
                    // so its contents always follow the latest response only.
                    if (Config.INFO_DATABUNDLE_PRODUCTID_LIST == null) {
                        Config.INFO_DATABUNDLE_PRODUCTID_LIST = new ArrayList<>();
                    } else {
                        Config.INFO_DATABUNDLE_PRODUCTID_LIST.clear();
                    }
                    for (int i = 0; i < nbr; i++) {
                        validDatalistChoices[i] = datalistChoices[sortedIndexes[i]];
                        validDatalistValues[i]  = datalistValues[sortedIndexes[i]];
                        // Product IDs are added in the same sorted order as the labels, so
                        // position i in the stored choice array maps to the product ID at position
                        // i here.
                        Config.INFO_DATABUNDLE_PRODUCTID_LIST.add(datalistKeys[sortedIndexes[i]]);
                    }

                    Utils.removeArrayStringToPreference(context, Config.JSON_TOPUPS_LIST_DATA);
                    Utils.putArrayStringToPreference(context, Config.JSON_TOPUPS_LIST_DATA,
                            validDatalistChoices, nbr);

                    Utils.removeArrayStringToPreference(context, Config.JSON_TOPUPS_LIST_DATA_RAW);
                    Utils.putArrayStringToPreference(context, Config.JSON_TOPUPS_LIST_DATA_RAW,
                            validDatalistValues, nbr);

                    // The count is published under the Config class lock, as in the airtime list.
                    synchronized (Config.class) {
                        Config.NBR_TOPUPS_LIST_DATA = nbr;
                    }

                    AppExecutors.runOnMain(onSuccess::onSuccess);
                    return;
                }
                AppExecutors.runOnMain(onServerError::onServerError);
            } catch (Exception e) {
                Log.e(TAG, "getDataBundleList error", e);
                AppExecutors.runOnMain(onServerError::onServerError);
            }
        });
    }

    // ─── Data Bundle — Estimation ─────────────────────────────────────────────

    public void estimateDataBundle(Context context,
                                   String phoneNumber,
                                   String productId,
                                   String currency,
                                   OnSuccess onSuccess,
                                   OnServerError onError) {
        // Requests an estimate for one product ID and stores the phone number it was called with
        // plus eight fields copied from the response.
        AppExecutors.runOnBackground(() -> {
            try {
                String email    = Utils.getStringFromPreference(context, Config.USER);
                String password = Utils.getStringFromPreference(context, Config.PWD);

                RestClient client = new RestClient(Config.DATABUNDLE_URL);
                client.addParam("email",       email);
                client.addParam("password",    password);
                client.addParam("phonenumber", phoneNumber);
                client.addParam("productId",   productId);
                client.addParam("currency",    currency);
                client.addParam("estimation",  "1");
                client.execute(RestClient.RequestMethod.POST);

                if (client.getResponseCode() == 200) {
                    JSONObject json = new JSONObject(client.getResponse());
                    // A missing status key is accepted here; only an explicit "failed" reports an
                    // error.
                    if (json.has(Config.JSON_STATUS)
                            && json.getString(Config.JSON_STATUS).equalsIgnoreCase("failed")) {
                        AppExecutors.runOnMain(onError::onServerError);
                        return;
                    }

                    // The phone number comes from the argument, not the response, and is written
                    // before any response field is read.
                    Utils.putStringToPreference(context, Config.JSON_DATABUNDLE_PHONENUMBER,
                            phoneNumber);
                    // Each remaining field uses getString, so a missing key throws after the
                    // earlier writes and the catch reports onServerError.
                    Utils.putStringToPreference(context, Config.JSON_DATABUNDLE_COUNTRY,
                            json.getString(Config.JSON_DATABUNDLE_COUNTRY));
                    Utils.putStringToPreference(context, Config.JSON_DATABUNDLE_PRODUCTID,
                            json.getString(Config.JSON_DATABUNDLE_PRODUCTID));
                    Utils.putStringToPreference(context, Config.JSON_DATABUNDLE_TAG,
                            json.getString(Config.JSON_DATABUNDLE_TAG));
                    Utils.putStringToPreference(context, Config.JSON_DATABUNDLE_OPERATOR,
                            json.getString(Config.JSON_DATABUNDLE_OPERATOR));
                    Utils.putStringToPreference(context, Config.JSON_DATABUNDLE_PRODUCT_NAME,
                            json.getString(Config.JSON_DATABUNDLE_PRODUCT_NAME));
                    Utils.putStringToPreference(context, Config.JSON_DATABUNDLE_PRODUCTPRICE,
                            json.getString(Config.JSON_DATABUNDLE_PRODUCTPRICE));
                    Utils.putStringToPreference(context, Config.JSON_DATABUNDLE_PRODUCTVALIDITY,
                            json.getString(Config.JSON_DATABUNDLE_PRODUCTVALIDITY));
                    Utils.putStringToPreference(context, Config.JSON_DATABUNDLE_PRODUCTDESCRIPTION,
                            json.getString(Config.JSON_DATABUNDLE_PRODUCTDESCRIPTION));

                    AppExecutors.runOnMain(onSuccess::onSuccess);
                    return;
                }
                AppExecutors.runOnMain(onError::onServerError);
            } catch (Exception e) {
                Log.e(TAG, "estimateDataBundle error", e);
                AppExecutors.runOnMain(onError::onServerError);
            }
        });
    }

    // ─── Data Bundle — Confirmation ───────────────────────────────────────────

    public void confirmDataBundle(Context context,
                                  String phoneNumber,
                                  String productId,
                                  String prixClair,
                                  String currency,
                                  OnDataBundleSent callback) {
        // Submits the data-bundle purchase with the device identifier and maps the response to one
        // of three callback outcomes.
        AppExecutors.runOnBackground(() -> {
            // As in confirmAirtime, this blocks the worker thread until the fingerprint callback
            // fires.
            String deviceId = getDeviceId(context);
            try {
                String email    = Utils.getStringFromPreference(context, Config.USER);
                String password = Utils.getStringFromPreference(context, Config.PWD);

                RestClient client = new RestClient(Config.DATABUNDLE_URL);
                client.addParam("email",       email);
                client.addParam("password",    password);
                client.addParam("phonenumber", phoneNumber);
                client.addParam("productId",   productId);
                client.addParam("amount",      prixClair);
                client.addParam("currency",    currency);
                client.addParam("sent",        "1");
                client.addParam("deviceId",    deviceId);
                client.execute(RestClient.RequestMethod.POST);

                if (client.getResponseCode() == 200) {
                    String resultsRcvd = client.getResponse();
                    // A null body is reported as failed before parsing is attempted.
                    if (resultsRcvd == null) {
                        AppExecutors.runOnMain(callback::onFailed);
                        return;
                    }
                    JSONObject json   = new JSONObject(resultsRcvd);
                    // getString throws when the status key is absent, which the catch reports as
                    // onFailed.
                    String     status = json.getString(Config.JSON_STATUS);
                    if (status.equalsIgnoreCase("failed")) {
                        AppExecutors.runOnMain(callback::onFailed);
                        return;
                    }
                    // "submitted" is reported separately from a confirmed purchase and is not
                    // treated as a failure.
                    if (status.equalsIgnoreCase("submitted")) {
                        AppExecutors.runOnMain(callback::onSubmitted);
                        return;
                    }
                    // Any other status, including an unknown one, is reported as confirmed.
                    AppExecutors.runOnMain(callback::onConfirmed);
                    return;
                }
                AppExecutors.runOnMain(callback::onFailed);
            } catch (Exception e) {
                Log.e(TAG, "confirmDataBundle error", e);
                AppExecutors.runOnMain(callback::onFailed);
            }
        });
    }

    // ─── Promotions ───────────────────────────────────────────────────────────

    /**
     * Charge la liste des promotions depuis le serveur.
     *
     * @param context        Context Android
     * @param callback       Appelé avec le nombre de promotions chargées
     * @param onNetworkError Appelé en cas d'erreur réseau
     */
    public void getPromotionList(Context context,
                                 OnPromotionsLoaded callback,
                                 OnNetworkError onNetworkError) {
        // Uses a plain GET with no parameters and expects a JSON array whose objects each carry a
        // "countryname".
        AppExecutors.runOnBackground(() -> {
            try {
                RestClient client = new RestClient(Config.PROMOTION_URL);
                client.execute(RestClient.RequestMethod.GET);

                // A non-200 code reports zero promotions and leaves the previously stored list and
                // count untouched.
                if (client.getResponseCode() != 200) {
                    AppExecutors.runOnMain(() -> callback.onLoaded(0));
                    return;
                }

                String response = client.getResponse();
                if (response == null || response.trim().isEmpty()) {
                    AppExecutors.runOnMain(() -> callback.onLoaded(0));
                    return;
                }

                JSONArray promoList = new JSONArray(response);
                int nbrPromos = promoList.length();

                // An empty array also keeps the old stored list and count, although the callback
                // receives 0.
                if (nbrPromos > 0) {
                    String[] promoKeys = new String[nbrPromos];
                    for (int i = 0; i < nbrPromos; i++) {
                        // Each element is converted to a string and parsed again, so an element
                        // that is not a JSON object, or one without "countryname", throws and ends
                        // in onNetworkError.
                        JSONObject promo = new JSONObject(promoList.get(i).toString());
                        promoKeys[i] = promo.getString("countryname");
                    }
                    Utils.removeArrayStringToPreference(context, Config.JSON_PROMOTION_LIST);
                    Utils.putArrayStringToPreference(context, Config.JSON_PROMOTION_LIST, promoKeys, nbrPromos);
                    // The count is published under the Config class lock after the array has been
                    // written.
                    synchronized (Config.class) {
                        Config.NBR_PROMOTION_LIST = nbrPromos;
                    }
                }

                AppExecutors.runOnMain(() -> callback.onLoaded(nbrPromos));

            } catch (Exception e) {
                Log.e("AirtimeRepository", "Erreur chargement promotions", e);
                // Every exception here, including JSON parse errors, is reported through
                // onNetworkError.
                AppExecutors.runOnMain(onNetworkError::onNetworkError);
            }
        });
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    /**
     * Extrait la valeur numérique d'un prix brut ("10.50", "$7", "5,00 €") pour tri.
     */
    private static double parsePrice(String price) {
        // Null or empty input yields 0, which sorts such entries first in an ascending sort.
        if (price == null || price.isEmpty()) return 0;
        try {
            // Everything except digits, dots and commas is removed, then commas become dots. "5,00
            // €" gives "5.00" and 5.0; "$7" gives 7.0. "1,234.50" becomes "1.234.50", which fails
            // to parse and returns 0.
            String clean = price.replaceAll("[^\\d.,]", "").replace(',', '.');
            return Double.parseDouble(clean);
        } catch (NumberFormatException e) {
            // Strings without any digits reduce to an empty string, which parseDouble rejects, so
            // they also give 0.
            return 0;
        }
    }

    /**
     * Turns the asynchronous fingerprint API into a blocking call for the background worker thread
     * that invokes it.
     */
    private String getDeviceId(Context context) {
        // A one-element array holds the result because the lambda can only capture effectively
        // final variables.
        final String[] deviceIds = {null};
        final CountDownLatch latch = new CountDownLatch(1);
        // The latch starts at 1 and is released once the callback stores the identifier; await has
        // no timeout, so this waits for as long as the callback takes.
        FingerprinterFactory.create(context)
                .getDeviceId(Fingerprinter.Version.V_5, deviceIdResult -> {
                    deviceIds[0] = deviceIdResult.getDeviceId();
                    latch.countDown();
                    // The callback interface expects a return value, so null is returned after the
                    // result has been stored.
                    return null;
                });
        try {
            latch.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the method returns whatever identifier was
            // stored so far, which is null if the callback has not run yet.
            Thread.currentThread().interrupt();
        }
        return deviceIds[0];
    }
}

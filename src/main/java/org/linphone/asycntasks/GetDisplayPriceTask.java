/*
 * Looks up calling, SMS and pass prices for a country and shows them in a price-table dialog.
 * doInBackground sends the request and stores the returned values in instance fields.
 * onPostExecute then reads those fields on the main thread to fill the inflated table_price
 * layout, so they only matter after a true result. A false result, which includes a country name
 * of "0", shows an error toast instead. From the dialog the user can close it or start a
 * BuyCreditTask.
 */
package org.linphone.asycntasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsatro.RestClient;
import com.v2.africallshop.R;

import java.lang.ref.WeakReference;
import java.util.Objects;

import org.json.JSONObject;
import org.linphone.utils.Config;
import org.linphone.utils.Utils;

public class GetDisplayPriceTask extends AsyncTask<String, Void, Boolean> {

    private final WeakReference<Context> contextRef;
    private ProgressDialog progressBar;

    /**
     * Written in doInBackground and read in onPostExecute; they stay null when the task returns
     * before the request succeeds.
     */
    private String display_rate_landline;
    private String display_rate_mobile;
    private String display_rate_pass;
    private String display_rate_sms;
    private String countryselected;
    private String airtime_available;
    private String languageCountry;

    public GetDisplayPriceTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Context context = contextRef.get();
        if (context != null) {
            progressBar = new ProgressDialog(context);
            progressBar.setMessage(context.getString(R.string.task_status_processing));
            progressBar.setCanceledOnTouchOutside(false);

            // Vérification de sécurité avant d'afficher l'UI
            if (context instanceof Activity) {
                Activity activityRef = (Activity) context;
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

        // Expects five strings: country, currency, language, the title shown in the dialog, and
        // the value sent as alphaCode that also names the flag file. Fewer throws before the try
        // block.
        String user_country = params[0];
        String currency = params[1];
        String language = params[2];
        this.countryselected = params[3];
        this.languageCountry = params[4];

        RestClient client = new RestClient(Config.API_DISPLAY_PRICES);
        client.addParam("country", user_country);
        client.addParam("currency", currency);
        client.addParam("language", language);
        client.addParam("alphaCode", languageCountry);

        boolean status;

        try {
            client.execute(RestClient.RequestMethod.POST);
            int responseCode = client.getResponseCode();
            String response = client.getResponse();

            if (responseCode == 200) {
                // Every rate field is read before the country check, so any missing key throws
                // into the catch and returns false even when the country exists.
                JSONObject jSONObject = new JSONObject(response);

                // Récupération des variables membres
                this.display_rate_landline = jSONObject.getString(Config.JSON_DISPLAY_PRICE_LANDLINE);
                this.display_rate_mobile = jSONObject.getString(Config.JSON_DISPLAY_PRICE_MOBILE);
                this.display_rate_pass = jSONObject.getString(Config.JSON_DISPLAY_PRICE_PASS);
                this.display_rate_sms = jSONObject.getString("sms");
                this.airtime_available = jSONObject.getString("airtime_available");

                // Si le pays n'existe pas (valeur "0"), on retourne false
                status = !jSONObject.getString(Config.JSON_DISPLAY_COUNTRY_NAME).equals("0");
            } else {
                status = false;
            }
        } catch (Exception e) {
            status = false;
        }

        return status;
    }

    @Override
    protected void onPostExecute(Boolean status) {
        super.onPostExecute(status);

        // Any showing dialog is dismissed directly, with exceptions from dismiss ignored, before
        // the Activity state is checked below.
        if (progressBar != null && progressBar.isShowing()) {
            try { progressBar.dismiss(); }
            catch (Exception ignored) {}
            progressBar = null;
        }

        Context context = contextRef.get();
        // Nothing is shown unless the context is an Activity that is neither finishing nor
        // destroyed, so a non-Activity context gets neither toast nor dialog.
        if (context != null && context instanceof Activity) {
            Activity ownerActivity = (Activity) context;

            if (!ownerActivity.isFinishing() && !ownerActivity.isDestroyed()) {

                if (!status) {
                    Toast.makeText(ownerActivity, ownerActivity.getText(R.string.display_price_err_string), Toast.LENGTH_LONG).show();
                } else {
                    // Préparation de la Boîte de dialogue des tarifs avec le modèle (Template)
                    AlertDialog.Builder alertAppDialog = new AlertDialog.Builder(ownerActivity);
                    LayoutInflater inflater = LayoutInflater.from(ownerActivity);
                    View v = inflater.inflate(R.layout.table_price, null);
                    alertAppDialog.setView(v);

                    TextView tablePriceTitle = v.findViewById(R.id.tablePriceTitle);
                    tablePriceTitle.setText(countryselected);

                    TextView tablePriceLandlineCall = v.findViewById(R.id.tablePriceLandlineCall);
                    // Each rate is the raw server string with a suffix resource appended, e.g.
                    // "0.05" followed by the per_minute text.
                    tablePriceLandlineCall.setText(display_rate_landline + ownerActivity.getString(R.string.per_minute));

                    TextView tablePriceMobileCall = v.findViewById(R.id.tablePriceMobileCall);
                    tablePriceMobileCall.setText(display_rate_mobile + ownerActivity.getString(R.string.per_minute));

                    TextView tablePriceSMS = v.findViewById(R.id.tablePriceSMS);
                    tablePriceSMS.setText(display_rate_sms + ownerActivity.getString(R.string.per_sms));

                    TextView tablePriceCallPass = v.findViewById(R.id.tablePriceCallPass);
                    // A pass price of "0" is replaced by the available_soon text. Airtime is never
                    // shown as a value: available_soon for "0", and available for anything else.
                    if (Objects.equals(display_rate_pass, "0")) {
                        display_rate_pass = ownerActivity.getString(R.string.available_soon);
                    }
                    tablePriceCallPass.setText(display_rate_pass);

                    TextView tablePriceAirtime = v.findViewById(R.id.tablePriceAirtime);
                    if (Objects.equals(airtime_available, "0")) {
                        tablePriceAirtime.setText(ownerActivity.getString(R.string.available_soon));
                    } else {
                        tablePriceAirtime.setText(ownerActivity.getString(R.string.available));
                    }

                    // Image du drapeau du pays
                    ImageView flag = v.findViewById(R.id.tablePriceImg);
                    // The flag is looked up by the lowercased alpha code, e.g. "FR" gives
                    // "fr.png". With no matching entry in Utils.flagIcons, the image stays
                    // cleared.
                    String flagIconFile = languageCountry.toLowerCase() + ".png";
                    Integer id = Utils.flagIcons.get(flagIconFile);

                    // On vide l'ImageView avant de mettre la nouvelle image
                    flag.setImageDrawable(null);
                    flag.setDrawingCacheEnabled(false);

                    if (id != null) {
                        flag.setImageResource(id);
                    }

                    alertAppDialog.setCancelable(true);

                    alertAppDialog.setNegativeButton(ownerActivity.getString(R.string.close), (dialog, which) -> dialog.dismiss());

                    // Add credit closes this dialog first, then starts a BuyCreditTask on the same
                    // Activity with one empty-string argument.
                    alertAppDialog.setPositiveButton(ownerActivity.getString(R.string.add_credit), (dialog, which) -> {
                        dialog.dismiss();
                        new BuyCreditTask(ownerActivity).execute("");
                    });

                    alertAppDialog.create().show();
                }
            }
        }
    }
}

package org.linphone.utils;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a single eSIM purchase history entry.
 */
public class EsimHistoryLog {
    public String id;               // Row ID in the history table
    public String date;             // Date of the purchase (format "yyyy-MM-dd HH:mm:ss")
    public String productName;      // API field: productname
    public String operator;         // API field: operator (may be blank)
    public String prix;             // API field: montant
    public String status;           // API field: status — "1" = success
    public String transactionId;    // API field: transactionid
    public String deliveryinfo;     // API field: deliveryinfo — "0" when status is "0"
    public String numero;           // Constructed display label
    public String nom_contact;
    public String pays;
    public String duree_appel;

    // pin_info — activation code in format "LPA:..."
    public String pinInfo;
    public String pin_info;

    /**
     * Missing keys become "". A JSONException leaves every field not yet assigned at null,
     * including numero.
     */
    public EsimHistoryLog(JSONObject json) {
        try {
            id            = json.optString("id", "");
            // Reads "date" first and falls back to "date_appel". "montant" and "prix_appele" are
            // handled the same way.
            date          = json.optString("date", json.optString("date_appel", ""));  // support both
            productName   = json.optString("productname", "");
            operator      = json.optString("operator", "");
            prix          = json.optString("montant", json.optString("prix_appele", ""));
            status        = json.optString("status", "");
            transactionId = json.optString("transactionid", "");
            deliveryinfo  = json.optString("deliveryinfo", "");

            // Format: "LPA:..."
            if (json.has("pin_info") && !json.isNull("pin_info")) {
                pinInfo = json.getString("pin_info");
            }
            // Both fields hold the same reference. Code that reads either one sees the same value.
            pin_info = pinInfo;

            // status="0" means the eSIM purchase failed — no delivery
            if ("0".equals(status)) {
                deliveryinfo = "0";
            }

            // Build a display label from the available fields
            if (operator != null && !operator.isEmpty() && productName != null && !productName.isEmpty()) {
                numero = operator + " - " + productName;
            } else if (productName != null && !productName.isEmpty()) {
                numero = productName;
            } else if (operator != null && !operator.isEmpty()) {
                numero = operator;
            } else {
                numero = "eSIM";
            }

        } catch (JSONException e) {
            Log.w("EsimHistoryLog", "JSONException caught", e);
        }
    }

    /** Returns true if this purchase returned a LPA activation code */
    public boolean hasActivationCode() {
        return pinInfo != null && pinInfo.startsWith("LPA:");
    }

    /** Returns the LPA activation code (without "LPA:" prefix), or null if not available */
    public String getActivationCode() {
        if (!hasActivationCode()) return null;
        // 4 is the length of "LPA:". For "LPA:xyz" this returns "xyz".
        return pinInfo.substring(4); // strip "LPA:"
    }

    /** Returns true if the purchase was successful */
    public boolean isSuccess() {
        return "1".equals(status);
    }

    /**
     * Returns the current time when date is null or does not match "yyyy-MM-dd HH:mm:ss". Parsing
     * uses the default time zone.
     */
    public Calendar getdate() {
        Calendar cal = new GregorianCalendar();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setCalendar(cal);
        try {
            if (date != null) {
                cal.setTime(dateFormat.parse(date));
            }
        } catch (ParseException e) {
            org.linphone.mediastream.Log.e("PARSE"," "+e);
        }
        return cal;
    }
}

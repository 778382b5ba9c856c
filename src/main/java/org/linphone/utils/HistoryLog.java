package org.linphone.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;

/**
 * One entry of the call or airtime history.
 */
public class HistoryLog {
    public String numero;           // Number called or topped up
    public String nom_contact;      // Name known to the server
    public String date;             // "yyyy-MM-dd HH:mm:ss"
    public String duree_appel;      // Call duration in seconds; "" or "0" = missed
    public String prix;             // Price, shown as is
    public String pays;             // Country, shown as is
    public String deliveryinfo;     // Airtime delivery; "0" = failed

    public HistoryLog(JSONObject json) {
        numero       = json.optString("numero", "");
        nom_contact  = json.optString("nom_contact", "");
        date         = json.optString("date", "");
        duree_appel  = json.optString("duree_appel", "");
        prix         = json.optString("prix", "");
        pays         = json.optString("pays", "");
        deliveryinfo = json.optString("deliveryinfo", "");
    }

    public Calendar getdate() {
        Calendar cal = new GregorianCalendar();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setCalendar(cal);
        try {
            cal.setTime(dateFormat.parse(date));
        } catch (ParseException e) {
            org.linphone.mediastream.Log.e("PARSE", " " + e);
        }
        return cal;
    }
}

package org.linphone.utils;

import org.json.JSONObject;

/**
 * One SMS sent from the account.
 */
public class SMS {
    public String destination;      // Number the SMS went to
    public String contenu;          // Text
    public String date;             // "yyyy-MM-dd HH:mm:ss"

    public SMS(String number) {
        destination = number;
        contenu = "";
        date = "";
    }

    public SMS(JSONObject json) {
        destination = json.optString("destination", "");
        contenu     = json.optString("contenu", "");
        date        = json.optString("date", "");
    }
}

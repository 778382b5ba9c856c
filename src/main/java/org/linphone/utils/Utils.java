/*
 * Keeps account data in one private SharedPreferences file and maps countries to flag drawables. A
 * single string is stored under its key. A string array is stored as a size entry under key plus
 * "_size" and one entry per item under key, "_" and the item's index, so the put, read and remove
 * methods must all use that naming. A static block fills both country maps once from the
 * platform's ISO country list, and the flag and region lookups read those maps.
 */
package org.linphone.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;

import com.v2.africallshop.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Preferences of the account and country flags.
 */
public class Utils {
    private static final String PREFERENCES = "linphone_pref";
    private static final String ARRAY_SIZE = "_size";
    private static final String[] SPECIAL_REGIONS = {
            "global", "world", "europe", "africa", "asia", "america", "caribbean", "middle east", "oceania"
    };

    /** Flag drawables keyed by "<alpha-2 lower-case>.png"; no flag art exists, each is the blank placeholder. */
    public static Map<String, Integer> flagIcons = new HashMap<>();
    /**
     * Maps a lower-case English country name to its upper-case ISO alpha-2 code, such as "senegal"
     * to "SN"; only countryNameToAlpha2 reads it.
     */
    private static final Map<String, String> alpha2ByName = new HashMap<>();

    static {
        for (String code : Locale.getISOCountries()) {
            flagIcons.put(code.toLowerCase(Locale.ROOT) + ".png", R.drawable.flag);
            // Names are taken in English and lower-cased, so lookups depend neither on the device
            // language nor on letter case.
            alpha2ByName.put(new Locale("", code).getDisplayCountry(Locale.ENGLISH).toLowerCase(Locale.ROOT), code);
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getStringFromPreference(Context context, String key) {
        return preferences(context).getString(key, null);
    }

    public static void putStringToPreference(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).commit();
    }

    /**
     * Writes the first count items of values, and a count above values.length throws. Items past a
     * smaller new count, left by an earlier longer write, stay stored, but reads stop at the
     * stored size.
     */
    public static void putArrayStringToPreference(Context context, String key, String[] values, int count) {
        SharedPreferences.Editor editor = preferences(context).edit();
        editor.putInt(key + ARRAY_SIZE, count);
        for (int i = 0; i < count; i++) {
            editor.putString(key + "_" + i, values[i]);
        }
        editor.commit();
    }

    public static void removeArrayStringToPreference(Context context, String key) {
        SharedPreferences prefs = preferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The stored size tells which indexed keys to remove. With no size entry the count is 0,
        // and only the size key itself is removed.
        int count = prefs.getInt(key + ARRAY_SIZE, 0);
        for (int i = 0; i < count; i++) {
            editor.remove(key + "_" + i);
        }
        editor.remove(key + ARRAY_SIZE).commit();
    }

    private static String[] getArrayStringToPreference(Context context, String key) {
        SharedPreferences prefs = preferences(context);
        // A missing size gives an empty array, and a missing item is left null.
        String[] values = new String[prefs.getInt(key + ARRAY_SIZE, 0)];
        for (int i = 0; i < values.length; i++) {
            values[i] = prefs.getString(key + "_" + i, null);
        }
        return values;
    }

    public static String[] getArrayStringToPreferenceAirtime(Context context, String key) {
        return getArrayStringToPreference(context, key);
    }

    public static String[] getArrayStringToPreferenceDataBundle(Context context, String key) {
        return getArrayStringToPreference(context, key);
    }

    public static String[] getArrayStringToPreferencePromotion(Context context, String key) {
        return getArrayStringToPreference(context, key);
    }

    /** Shows the flag of a country, given its ISO alpha-2 code. */
    public static void setFlag(ImageView view, String code) {
        // A null or unknown code falls back to a transparent color, which clears the view rather
        // than leaving an earlier flag shown.
        Integer flag = code == null ? null : flagIcons.get(code.toLowerCase(Locale.ROOT) + ".png");
        view.setImageResource(flag != null ? flag : android.R.color.transparent);
    }

    /** Flag of an eSIM region that is no country (Europe, Global…), 0 when the name is none. */
    public static int getSpecialRegionFlag(String countryName) {
        // A name that resolves to a real country returns 0, so only labels that are not countries
        // reach the substring test. For example, "Europe 30 countries" lower-cases to text
        // containing "europe" and returns the flag drawable.
        if (countryName == null || countryNameToAlpha2(countryName) != null) {
            return 0;
        }
        String name = countryName.toLowerCase(Locale.ROOT);
        for (String region : SPECIAL_REGIONS) {
            if (name.contains(region)) {
                return R.drawable.flag;
            }
        }
        return 0;
    }

    /** ISO alpha-2 code of a country's English name, null when unknown. */
    public static String countryNameToAlpha2(String countryName) {
        // Surrounding spaces and case are ignored: " Senegal " becomes "senegal" before the
        // lookup.
        return countryName == null ? null : alpha2ByName.get(countryName.trim().toLowerCase(Locale.ROOT));
    }
}

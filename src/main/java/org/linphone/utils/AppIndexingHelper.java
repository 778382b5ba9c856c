/*
 * Reports call, rates, top-up and SMS actions twice: once as a Firebase Analytics event and once
 * as a Firebase user action whose URL is built under a fixed base. Phone numbers are masked by
 * sanitize before they go into either report. Balance views go only to Analytics. indexAppActions
 * separately registers four static indexable entries for the same URL paths. Every method is
 * static, keeps no state and wraps its work in a try that logs and swallows any exception, so a
 * failing report never reaches the caller.
 */
package org.linphone.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Indexables;

import org.linphone.mediastream.Log;

/**
 * Helper for Firebase App Indexing.
 * Reports user actions to Firebase Analytics and Firebase User Actions.
 */
public class AppIndexingHelper {
    private static final String TAG = "AppIndexing";
    /**
     * Prefix for every action and indexable URL; the call, rates, topup and sms segments appended
     * to it are used both by the user actions and by the entries indexAppActions registers.
     */
    private static final String BASE_URL = "https://www.telvora.example/app/";

    /**
     * Log a call action.
     */
    public static void logCall(Context context, String phoneNumber) {
        try {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
            Bundle params = new Bundle();
            // The destination is masked, so a number such as "+33612345678" is stored as
            // "***5678".
            params.putString("destination", sanitize(phoneNumber));
            analytics.logEvent("make_call", params);

            // Report to Firebase App Indexing
            String url = BASE_URL + "call?number=" + Uri.encode(sanitize(phoneNumber));
            Action action = new Action.Builder(Action.Builder.VIEW_ACTION)
                    .setObject("Call " + sanitize(phoneNumber), url)
                    .build();
            // start and end are called back to back, so the action is recorded as one that began
            // and finished at the same moment.
            FirebaseUserActions.getInstance(context).start(action);
            FirebaseUserActions.getInstance(context).end(action);
        } catch (Exception e) {
            Log.e(TAG, "logCall error: ", e);
        }
    }

    /**
     * Log viewing rates for a country.
     */
    public static void logViewRates(Context context, String countryCode) {
        try {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
            Bundle params = new Bundle();
            // A country code such as "FR" has four characters or fewer, so sanitize returns it
            // unchanged.
            params.putString("country", sanitize(countryCode));
            analytics.logEvent("view_rates", params);

            String url = BASE_URL + "rates?country=" + Uri.encode(countryCode);
            Action action = new Action.Builder(Action.Builder.VIEW_ACTION)
                    .setObject("Rates " + sanitize(countryCode), url)
                    .build();
            FirebaseUserActions.getInstance(context).start(action);
            FirebaseUserActions.getInstance(context).end(action);
        } catch (Exception e) {
            Log.e(TAG, "logViewRates error: ", e);
        }
    }

    /**
     * Log a top-up action.
     */
    public static void logTopUp(Context context, String phoneNumber, String amount) {
        try {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
            Bundle params = new Bundle();
            params.putString("destination", sanitize(phoneNumber));
            // The amount is sent as given, without masking, next to the masked destination.
            params.putString("amount", amount);
            analytics.logEvent("send_topup", params);

            String url = BASE_URL + "topup?number=" + Uri.encode(sanitize(phoneNumber));
            Action action = new Action.Builder(Action.Builder.VIEW_ACTION)
                    .setObject("Top-up " + sanitize(phoneNumber), url)
                    .build();
            FirebaseUserActions.getInstance(context).start(action);
            FirebaseUserActions.getInstance(context).end(action);
        } catch (Exception e) {
            Log.e(TAG, "logTopUp error: ", e);
        }
    }

    /**
     * Log sending an SMS.
     */
    public static void logSendSms(Context context, String phoneNumber) {
        try {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
            Bundle params = new Bundle();
            params.putString("destination", sanitize(phoneNumber));
            analytics.logEvent("send_sms", params);

            String url = BASE_URL + "sms?number=" + Uri.encode(sanitize(phoneNumber));
            Action action = new Action.Builder(Action.Builder.VIEW_ACTION)
                    .setObject("SMS " + sanitize(phoneNumber), url)
                    .build();
            FirebaseUserActions.getInstance(context).start(action);
            FirebaseUserActions.getInstance(context).end(action);
        } catch (Exception e) {
            Log.e(TAG, "logSendSms error: ", e);
        }
    }

    /**
     * Log viewing balance.
     */
    public static void logViewBalance(Context context) {
        try {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
            // Only an Analytics event with no parameters; unlike the other loggers, no user action
            // is reported.
            analytics.logEvent("view_balance", null);
        } catch (Exception e) {
            Log.e(TAG, "logViewBalance error: ", e);
        }
    }

    /**
     * Index static content URLs for Firebase App Indexing.
     */
    public static void indexAppActions(Context context) {
        try {
            // Builds four digital-document entries with fixed names, descriptions and URLs; none
            // of them depends on user data.
            Indexable callAction = Indexables.digitalDocumentBuilder()
                    .setName("Telvora - International Calls")
                    .setDescription("Make cheap international calls to Africa and worldwide")
                    .setUrl(BASE_URL + "call")
                    .build();

            Indexable topUpAction = Indexables.digitalDocumentBuilder()
                    .setName("Telvora - Mobile Top-up")
                    .setDescription("Send mobile recharges to family and friends in Africa")
                    .setUrl(BASE_URL + "topup")
                    .build();

            Indexable ratesAction = Indexables.digitalDocumentBuilder()
                    .setName("Telvora - Call Rates")
                    .setDescription("Check international call rates to Africa and worldwide")
                    .setUrl(BASE_URL + "rates")
                    .build();

            Indexable smsAction = Indexables.digitalDocumentBuilder()
                    .setName("Telvora - International SMS")
                    .setDescription("Send affordable international SMS to Africa and worldwide")
                    .setUrl(BASE_URL + "sms")
                    .build();

            // All four entries go in one update call, and it runs only after every builder has
            // succeeded, so a throw while building means none are submitted.
            FirebaseAppIndex.getInstance(context).update(
                    callAction, topUpAction, ratesAction, smsAction
            );
        } catch (Exception e) {
            Log.e(TAG, "indexAppActions error: ", e);
        }
    }

    /**
     * Sanitize a string for Firebase analytics params.
     * Masks all but the last 4 characters of phone numbers.
     */
    private static String sanitize(String value) {
        // Null becomes an empty string, so callers can put the result into Bundles, URLs and
        // titles without null checks.
        if (value == null) return "";
        // Masks only values longer than four characters made entirely of +, digits, whitespace and
        // hyphens: "+33612345678" becomes "***5678", while "1234" (too short) and "FR-75"
        // (contains letters) are returned as they are.
        if (value.length() > 4 && value.matches("^[+\\d\\s-]+$")) {
            return "***" + value.substring(value.length() - 4);
        }
        return value;
    }
}

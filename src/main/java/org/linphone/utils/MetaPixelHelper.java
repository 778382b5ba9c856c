/*
 * Sends app-lifecycle, purchase and usage events through the Facebook AppEventsLogger, creating a
 * logger from the given context for every event. Call, SMS and airtime events pass their
 * destination through sanitize first, so a numeric destination is logged only as its last four
 * characters. eSIM, rates and search events send their strings unchanged.
 */
package org.linphone.utils;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

public class   MetaPixelHelper {

    /**
     * A new logger is created on each call, so the class holds no state and needs no setup before
     * its static methods are used.
     */
    private static AppEventsLogger getLogger(Context context) {
        return AppEventsLogger.newLogger(context);
    }

    /**
     * Log user registration
     */
    public static void logRegistration(Context context) {
        getLogger(context).logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);
    }

    /**
     * Log credit purchase (for calling)
     */
    public static void logCreditPurchase(Context context, double amount, String currency) {

        // Currency.getInstance throws for null or for a code that is not ISO 4217; the fallback
        // then logs the purchased event with amount as the value and the raw currency string as a
        // parameter, for example 5.0 with "XYZ".
        try {
            getLogger(context).logPurchase(
                    BigDecimal.valueOf(amount), Currency.getInstance(currency)
            );
        } catch (Exception e) {
                Bundle params = new Bundle();
                params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
                params.putDouble("_valueToSum", amount);
                getLogger(context).logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, amount, params);
            }
        }

    /**
     * Log a voice call attempt to Meta SDK
     */
    public static void logCall(Context context, String destination) {
        Bundle params = new Bundle();
        params.putString("destination", sanitize(destination)); // Optional: masked phone number
        getLogger(context).logEvent("af_call", params);         // Event name: af_call
    }

    /**
     * Log SMS sent event
     */
    public static void logSmsSent(Context context, String destination) {
        Bundle params = new Bundle();
        params.putString("destination", sanitize(destination));
        getLogger(context).logEvent("af_sms_sent", params);
    }

    /**
     * Log Airtime transfer event
     */
    public static void logAirtimeSent(Context context, String destination, String amount) {
        Bundle params = new Bundle();
        params.putString("destination", sanitize(destination));
        // amount is sent as given; only destination goes through masking.
        params.putString("amount", amount); // Do not log PIN!
        getLogger(context).logEvent("af_airtime_sent", params);
    }

    /**
     * Log eSIM purchase
     */
    public static void logEsimPurchase(Context context, String country, String amount) {
        Bundle params = new Bundle();
        params.putString("country", country);
        params.putString("amount", amount);
        getLogger(context).logEvent("af_esim_purchase", params);
    }

    /**
     * Log view rates
     */
    public static void logViewRates(Context context, String countryName) {
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "rates");
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, countryName);
        getLogger(context).logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, params);
    }

    /**
     * Log App Open (Activation)
     */
    public static void logAppOpen(Context context) {
        getLogger(context).logEvent(AppEventsConstants.EVENT_NAME_ACTIVATED_APP);
    }

    /**
     * Log Search
     */
    public static void logSearch(Context context, String query) {
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_SEARCH_STRING, query);
        getLogger(context).logEvent(AppEventsConstants.EVENT_NAME_SEARCHED, params);
    }

    /**
     * Log Initiate Checkout
     */
    public static void logInitiateCheckout(Context context) {
        getLogger(context).logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT);
    }

    /**
     * Anti-leak utility to mask phone numbers (e.g., ***7890)
     */
    private static String sanitize(String input) {
        // null becomes an empty string, and input of four characters or fewer, such as "1234", is
        // returned whole because the kept tail would be the entire value.
        if (input == null) return "";
        if (input.length() <= 4) return input;
        // Only strings made wholly of digits, plus signs, spaces and hyphens are masked: "+33 6 12
        // 34 56 78" becomes "***6 78" because spaces count among the last four characters, while
        // text such as "support" is returned as is.
        if (input.matches("^[+\\d\\s-]+$")) { // If looks like a number
            return "***" + input.substring(input.length() - 4);
        }
        return input; // Non-numeric input is kept unchanged
    }
}

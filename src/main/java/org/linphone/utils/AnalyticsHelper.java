/*
 * Turns app activity (onboarding, sign-in, calls, SMS, airtime, eSIM, credit, rates, navigation,
 * settings and push) into Firebase Analytics events through static methods. Each public logger
 * picks a fixed event name and may pack its arguments into a Bundle. It then hands both to the
 * private log method, which gets the FirebaseAnalytics instance for the given Context and catches
 * any exception, so a failed report never reaches the caller. setUserProperties follows the same
 * catch-and-warn pattern for user properties. No state is kept between calls, so the methods can
 * be called in any order.
 */
package org.linphone.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Centralized helper for Firebase Analytics events.
 */
public class AnalyticsHelper {
    /**
     * Log tag for the warnings written when a Firebase call throws.
     */
    private static final String TAG = "AnalyticsHelper";

    // Onboarding
    public static void logAppOpen(Context context) {
        // A null Bundle sends the event with no parameters, and the same holds for every other
        // no-argument logger here.
        log(context, "app_open", null);
    }

    public static void logOnboardingCompleted(Context context) {
        log(context, "af_onboarding_completed", null);
    }

    public static void logOnboardingSkipped(Context context) {
        log(context, "af_onboarding_skipped", null);
    }

    // Authentication
    public static void logLoginSuccess(Context context, String method) {
        Bundle b = new Bundle();
        b.putString("method", method);
        // Uses the library's predefined login event name rather than an af_ prefixed custom name;
        // sign_up, begin_checkout, view_item, screen_view, share and app_open are likewise
        // predefined names written as literals.
        log(context, "login", b);
    }

    public static void logLoginFailed(Context context, String method, String reason) {
        Bundle b = new Bundle();
        b.putString("method", method);
        b.putString("reason", reason);
        log(context, "af_login_failed", b);
    }

    public static void logRegisterSuccess(Context context, String method) {
        Bundle b = new Bundle();
        b.putString("method", method);
        log(context, "sign_up", b);
    }

    public static void logRegisterFailed(Context context, String method, String reason) {
        Bundle b = new Bundle();
        b.putString("method", method);
        // Keeps only the first 100 characters of the reason, so a 150-character message is sent as
        // characters 0 to 99 and a short one is sent unchanged. A null reason passes through as
        // null instead of throwing. The other failure loggers send their reason untruncated.
        b.putString("reason", reason != null && reason.length() > 100 ? reason.substring(0, 100) : reason);
        log(context, "af_register_failed", b);
    }

    public static void logPhoneValidationSent(Context context) {
        log(context, "af_phone_validation_sent", null);
    }

    public static void logPhoneValidationCompleted(Context context) {
        log(context, "af_phone_validation_completed", null);
    }

    public static void logPhoneValidationFailed(Context context, String reason) {
        Bundle b = new Bundle();
        b.putString("reason", reason);
        log(context, "af_phone_validation_failed", b);
    }

    public static void logPasswordResetRequested(Context context) {
        log(context, "af_password_reset_requested", null);
    }

    // Calls
    public static void logCallInitiated(Context context, String country) {
        Bundle b = new Bundle();
        // A null country becomes the literal "unknown", so the parameter is always present; a
        // non-null value, even an empty one, is kept as given.
        b.putString("country", country != null ? country : "unknown");
        log(context, "af_call_initiated", b);
    }

    public static void logCallCompleted(Context context, int durationSeconds, String country) {
        Bundle b = new Bundle();
        // Stored with putInt rather than as a string, so the duration stays numeric in the event.
        b.putInt("duration_seconds", durationSeconds);
        b.putString("country", country != null ? country : "unknown");
        log(context, "af_call_completed", b);
    }

    public static void logCallFailed(Context context, String reason) {
        Bundle b = new Bundle();
        b.putString("reason", reason);
        log(context, "af_call_failed", b);
    }

    // SMS
    public static void logSmsSent(Context context) {
        log(context, "af_sms_sent", null);
    }

    public static void logSmsFailed(Context context) {
        log(context, "af_sms_failed", null);
    }

    // Airtime
    public static void logAirtimeStarted(Context context) {
        log(context, "af_airtime_started", null);
    }

    public static void logAirtimeSuccess(Context context, String country, String value, String currency) {
        Bundle b = new Bundle();
        // Value and currency arrive as strings and are sent as strings, with no parsing and no
        // null substitution.
        b.putString("country", country);
        b.putString("value", value);
        b.putString("currency", currency);
        log(context, "af_airtime_success", b);
    }

    public static void logAirtimeFailed(Context context, String reason) {
        Bundle b = new Bundle();
        b.putString("reason", reason);
        log(context, "af_airtime_failed", b);
    }

    // eSIM
    public static void logEsimPlansViewed(Context context, String country) {
        Bundle b = new Bundle();
        b.putString("country", country);
        log(context, "af_esim_plans_viewed", b);
    }

    public static void logEsimPurchaseSuccess(Context context, String country, String value) {
        Bundle b = new Bundle();
        b.putString("country", country);
        b.putString("value", value);
        log(context, "af_esim_purchase_success", b);
    }

    public static void logEsimPurchaseFailed(Context context, String reason) {
        Bundle b = new Bundle();
        b.putString("reason", reason);
        log(context, "af_esim_purchase_failed", b);
    }

    public static void logEsimInstallAttempt(Context context) {
        log(context, "af_esim_install_attempt", null);
    }

    public static void logEsimNotSupported(Context context) {
        log(context, "af_esim_not_supported", null);
    }

    // Credit
    public static void logBalanceChecked(Context context) {
        log(context, "af_balance_checked", null);
    }

    public static void logCreditPurchaseInitiated(Context context) {
        // Passes an empty Bundle instead of null; either way the event carries no custom
        // parameters.
        log(context, "begin_checkout", new Bundle());
    }

    // Rates
    public static void logRatesViewed(Context context, String itemName) {
        Bundle b = new Bundle();
        b.putString("item_name", itemName);
        // The content type is fixed, so every view_item event from this method is tagged as rates,
        // and the item name carries what was viewed.
        b.putString("content_type", "rates");
        log(context, "view_item", b);
    }

    // Navigation
    public static void logScreenView(Context context, String screenName) {
        Bundle b = new Bundle();
        // Name and class get the same string, so screens are told apart only by the name passed
        // in.
        b.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        b.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenName);
        log(context, "screen_view", b);
    }

    public static void logSideMenuOpened(Context context) {
        log(context, "af_side_menu_opened", null);
    }

    // Settings
    public static void logShareApp(Context context) {
        log(context, "share", null);
    }

    public static void logRateApp(Context context) {
        log(context, "af_rate_app", null);
    }

    public static void logAudioReset(Context context) {
        log(context, "af_audio_reset", null);
    }

    public static void logFaqOpened(Context context) {
        log(context, "af_faq_opened", null);
    }

    public static void logContactSupport(Context context) {
        log(context, "af_contact_support", null);
    }

    public static void logLogout(Context context) {
        log(context, "af_logout", null);
    }

    public static void logAccountDeleted(Context context) {
        log(context, "af_account_deleted", null);
    }

    public static void logDataErased(Context context) {
        log(context, "af_data_erased", null);
    }

    // Push
    public static void logPushReceived(Context context, String type) {
        Bundle b = new Bundle();
        b.putString("type", type);
        log(context, "af_push_received", b);
    }

    // User properties
    public static void setUserProperties(Context context, String preferredCurrency, String appLanguage) {
        try {
            // Properties are set here directly rather than through log because they are not
            // events. Both calls share one try, so if the first throws, the second is skipped.
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
            analytics.setUserProperty("preferred_currency", preferredCurrency);
            analytics.setUserProperty("app_language", appLanguage);
        } catch (Exception e) {
            Log.w(TAG, "Exception caught", e);
        }
    }

    /**
     * Shared path for every event logger: it fetches the FirebaseAnalytics instance for the
     * Context on each call and logs the event. Any exception is caught and written as a warning,
     * so the event is dropped and the caller carries on.
     */
    private static void log(Context context, String eventName, Bundle bundle) {
        try {
            FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
        } catch (Exception e) {
            Log.w(TAG, "Exception caught", e);
        }
    }
}

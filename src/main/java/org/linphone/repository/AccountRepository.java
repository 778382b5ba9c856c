/*
 * Wraps account-related HTTP calls. Each public method moves onto a background executor, builds a
 * RestClient POST with form parameters (usually the login and password stored in preferences), and
 * reports the outcome by posting one of its callbacks to the main thread. Success requires a
 * specific HTTP code (200 or 201), and sometimes a status field in a JSON body. Any other code, a
 * parse failure or an exception falls through to the error callback. Some successes write results
 * back into preferences: the balance, raw balance and currency, the chosen currency, and a
 * confirmed caller ID.
 */
package org.linphone.repository;

import android.content.Context;
import android.util.Log;

import com.fingerprintjs.android.fingerprint.Fingerprinter;
import com.fingerprintjs.android.fingerprint.FingerprinterFactory;
import com.pelsatro.RestClient;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.linphone.asycntasks.AppExecutors;
import org.linphone.utils.AnalyticsHelper;
import org.linphone.utils.AppIndexingHelper;
import org.linphone.utils.Config;
import org.linphone.utils.MetaPixelHelper;
import org.linphone.utils.Utils;

/**
 * Repository responsible for all account-related network operations:
 * balance, credit purchase URL, caller ID management.
 */
public class AccountRepository {

    // ── Callbacks ─────────────────────────────────────────────────────────────

    public interface OnBalanceLoaded {
        void onLoaded(String balance);
    }

    public interface OnBalanceError {
        void onError();
    }

    public interface OnCreditUrlReady {
        void onReady(String url);
    }

    public interface OnCreditUrlError {
        void onError();
    }

    public interface OnLogoutComplete {
        void onComplete();
    }

    public interface OnAccountDeleted {
        void onDeleted();
    }

    public interface OnAccountDeleteError {
        void onError();
    }

    public interface OnDataErased {
        void onErased();
    }

    public interface OnDataEraseError {
        void onError();
    }

    public interface OnCallerIdLoaded {
        void onLoaded(String callerId);
    }

    public interface OnCallerIdError {
        void onError();
    }

    public interface OnCallerIdUpdateOK {
        void onOK();
    }

    /**
     * Invoked when the set-phone endpoint answers 200 with status exactly "KO_NUM_EXI".
     */
    public interface OnCallerIdNumExists {
        void onNumExists();
    }

    /**
     * Invoked for any other status in a 200 response from the set-phone endpoint, not only for a
     * malformed number.
     */
    public interface OnCallerIdInvalid {
        void onInvalid();
    }

    public interface OnCallerIdConfirmed {
        void onConfirmed(String callerId);
    }

    /**
     * Invoked for any status other than exactly "OK" in a 200 response from the confirm endpoint.
     */
    public interface OnCallerIdConfirmInvalid {
        void onInvalid();
    }

    public interface OnCurrencyChanged {
        void onChanged();
    }

    public interface OnCurrencyChangeError {
        void onError();
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /** Fetches the user's current credit balance from the API (cached in SharedPreferences). */
    public void getBalance(Context context, OnBalanceLoaded onSuccess, OnBalanceError onError) {
        // All network and preference work runs off the main thread. Callbacks are posted back with
        // runOnMain, so listeners can touch UI directly.
        AppExecutors.runOnBackground(() -> {
            String username = Utils.getStringFromPreference(context, Config.USER);
            String password = Utils.getStringFromPreference(context, Config.PWD);

            RestClient balanceApi = new RestClient(Config.API_SOLDE);
            balanceApi.addParam("login", username);
            balanceApi.addParam("password", password);

            try {
                balanceApi.execute(RestClient.RequestMethod.POST);
                // Only 200 counts as success. Any other code skips the catch block and reaches
                // onError without logging anything.
                if (balanceApi.getResponseCode() == 200) {
                    JSONObject json = new JSONObject(balanceApi.getResponse().trim());
                    // getString throws if the field is missing, which leads to onError. Because it
                    // runs before any preference write, a failed parse leaves the previously
                    // cached values untouched.
                    String balance = json.getString(Config.JSON_BALANCE);
                    Utils.putStringToPreference(context, Config.JSON_BALANCE, balance);
                    // Also store the raw balance value and the currency.
                    double balanceRaw = json.optDouble(Config.JSON_BALANCE_RAW, -1);
                    // optDouble yields -1 when the field is missing or not numeric, so the stored
                    // string is then "-1.0" rather than an absent key.
                    Utils.putStringToPreference(context, Config.JSON_BALANCE_RAW, String.valueOf(balanceRaw));
                    // A missing currency stores an empty string, which overwrites any currency
                    // saved earlier.
                    String currency = json.optString(Config.JSON_CURRENCY, "");
                    Utils.putStringToPreference(context, Config.JSON_CURRENCY, currency);
                    AppIndexingHelper.logViewBalance(context);
                    AnalyticsHelper.logBalanceChecked(context);
                    AppExecutors.runOnMain(() -> onSuccess.onLoaded(balance));
                    return;
                }
            } catch (Exception e) {
                Log.e("AccountRepository", "getBalance: erreur réseau", e);
            }
            // Reached after a non-200 response or after any exception in the try block, including
            // JSON errors.
            AppExecutors.runOnMain(onError::onError);
        });
    }

    /** Fetches the credit purchase URL. */
    public void getCreditUrl(Context context, OnCreditUrlReady onSuccess, OnCreditUrlError onError) {
        AppExecutors.runOnBackground(() -> {
            String username = Utils.getStringFromPreference(context, Config.USER);
            String password = Utils.getStringFromPreference(context, Config.PWD);

            RestClient creditApi = new RestClient(Config.API_BUY_CREDIT);
            creditApi.addParam("login", username);
            creditApi.addParam("password", password);

            try {
                creditApi.execute(RestClient.RequestMethod.POST);
                // The body is read before the status check, but it is only parsed when the code is
                // 200. A 200 without a "url" field throws and ends in onError.
                int code = creditApi.getResponseCode();
                String body = creditApi.getResponse();
                if (code == 200) {
                    String url = new JSONObject(body).getString("url");
                    MetaPixelHelper.logInitiateCheckout(context);
                    AnalyticsHelper.logCreditPurchaseInitiated(context);
                    AppExecutors.runOnMain(() -> onSuccess.onReady(url));
                    return;
                }
            } catch (Exception e) {
                Log.e("AccountRepository", "getCreditUrl: erreur réseau", e);
            }
            AppExecutors.runOnMain(onError::onError);
        });
    }

    /** Notifies completion on the main thread; nothing else is done here. */
    public void logout(OnLogoutComplete onComplete) {
        // Routing through the background executor and then the main one means onComplete always
        // runs later, never synchronously on the caller's stack, even when logout is called from
        // the main thread.
        AppExecutors.runOnBackground(() -> AppExecutors.runOnMain(onComplete::onComplete));
    }

    /** Sends a request to delete the user's account; HTTP 201 means success. */
    public void deleteAccount(Context context, OnAccountDeleted onSuccess, OnAccountDeleteError onError) {
        AppExecutors.runOnBackground(() -> {
            String username = Utils.getStringFromPreference(context, Config.USER);
            String password = Utils.getStringFromPreference(context, Config.PWD);
            RestClient api = new RestClient(Config.DELETE_ACCOUNT_URL);
            api.addParam("login", username);
            api.addParam("password", password);
            try {
                api.execute(RestClient.RequestMethod.POST);
                // Only 201 is treated as success here, so a 200 response reports onError.
                if (api.getResponseCode() == 201) {
                    AppExecutors.runOnMain(onSuccess::onDeleted);
                    return;
                }
            } catch (Exception e) {
                Log.e("AccountRepository", "deleteAccount: erreur réseau", e);
            }
            AppExecutors.runOnMain(onError::onError);
        });
    }

    /** Requests erasure of the user's data; HTTP 201 means success. */
    public void eraseData(Context context, OnDataErased onSuccess, OnDataEraseError onError) {
        AppExecutors.runOnBackground(() -> {
            String username = Utils.getStringFromPreference(context, Config.USER);
            String password = Utils.getStringFromPreference(context, Config.PWD);
            RestClient api = new RestClient(Config.ERASE_ACCOUNT_URL);
            api.addParam("login", username);
            api.addParam("password", password);
            try {
                api.execute(RestClient.RequestMethod.POST);
                // As in deleteAccount, only 201 is success. Every other code, or an exception,
                // ends in onError.
                if (api.getResponseCode() == 201) {
                    AppExecutors.runOnMain(onSuccess::onErased);
                    return;
                }
            } catch (Exception e) {
                Log.e("AccountRepository", "eraseData: erreur réseau", e);
            }
            AppExecutors.runOnMain(onError::onError);
        });
    }

    /** Fetches the user's current caller ID from the API. */
    public void getCallerId(Context context, OnCallerIdLoaded onSuccess, OnCallerIdError onError) {
        AppExecutors.runOnBackground(() -> {
            String username = Utils.getStringFromPreference(context, Config.USER);
            String password = Utils.getStringFromPreference(context, Config.PWD);

            RestClient callerApi = new RestClient(Config.API_GET_PHONE);
            callerApi.addParam("login", username);
            callerApi.addParam("password", password);
            // Besides the credentials, this request carries a fixed "process" value.
            callerApi.addParam("process", "africallshop");

            try {
                callerApi.execute(RestClient.RequestMethod.POST);
                if (callerApi.getResponseCode() == 200) {
                    JSONObject json = new JSONObject(callerApi.getResponse().trim());
                    // The caller ID is read from the "cid" field. It is passed to the listener
                    // without being stored in preferences.
                    String callerId = json.getString("cid");
                    AppExecutors.runOnMain(() -> onSuccess.onLoaded(callerId));
                    return;
                }
            } catch (Exception e) {
                Log.e("AccountRepository", "getCallerId: erreur réseau", e);
            }
            AppExecutors.runOnMain(onError::onError);
        });
    }

    /** Submits a new caller ID together with the device fingerprint ID. */
    public void updateCallerId(Context context, String newCallerId,
                               OnCallerIdUpdateOK onOK,
                               OnCallerIdNumExists onNumExists,
                               OnCallerIdInvalid onInvalid,
                               OnCallerIdError onError) {
        AppExecutors.runOnBackground(() -> {
            String username = Utils.getStringFromPreference(context, Config.USER);
            // Blocks this background thread until the fingerprint library answers. No password is
            // sent with this request, unlike the balance and account calls.
            String deviceId = getDeviceId(context);

            RestClient setCallerApi = new RestClient(Config.API_SET_PHONE);
            setCallerApi.addParam("login", username);
            setCallerApi.addParam("callerid", newCallerId);
            setCallerApi.addParam("deviceId", deviceId);

            try {
                setCallerApi.execute(RestClient.RequestMethod.POST);
                // A non-200 response goes to onError. A 200 response is always routed to one of
                // the three status callbacks, unless parsing throws.
                if (setCallerApi.getResponseCode() == 200) {
                    JSONObject json = new JSONObject(setCallerApi.getResponse().trim());
                    String status = json.getString("status");
                    // The comparison is exact and case-sensitive. For example, a status of "ok" is
                    // not treated as success and lands in onInvalid.
                    if ("OK".equals(status)) {
                        AppExecutors.runOnMain(onOK::onOK);
                        return;
                    } else if ("KO_NUM_EXI".equals(status)) {
                        AppExecutors.runOnMain(onNumExists::onNumExists);
                        return;
                    } else {
                        // Any status other than "OK" or "KO_NUM_EXI" goes here. A body with no
                        // "status" field throws instead and ends in onError.
                        AppExecutors.runOnMain(onInvalid::onInvalid);
                        return;
                    }
                }
            } catch (Exception e) {
                Log.e("AccountRepository", "updateCallerId: erreur réseau", e);
            }
            AppExecutors.runOnMain(onError::onError);
        });
    }

    /** Confirms the caller ID with the verification code; saves callerId in prefs on success. */
    public void confirmCallerId(Context context, String code, String newCallerId,
                                OnCallerIdConfirmed onConfirmed,
                                OnCallerIdConfirmInvalid onInvalid,
                                OnCallerIdError onError) {
        AppExecutors.runOnBackground(() -> {
            String username = Utils.getStringFromPreference(context, Config.USER);

            RestClient confirmApi = new RestClient(Config.API_SET_PHONE_CONFIRM);
            confirmApi.addParam("login", username);
            // Only the login and the code are sent. newCallerId never goes to the server and is
            // used solely for the local save and the callback.
            confirmApi.addParam("code", code);

            try {
                confirmApi.execute(RestClient.RequestMethod.POST);
                if (confirmApi.getResponseCode() == 200) {
                    JSONObject json = new JSONObject(confirmApi.getResponse().trim());
                    String status = json.getString("status");
                    if ("OK".equals(status)) {
                        // Saved before the callback is posted, so a listener that reads
                        // Config.CALLER_ID in onConfirmed already sees the new value.
                        Utils.putStringToPreference(context, Config.CALLER_ID, newCallerId);
                        AppExecutors.runOnMain(() -> onConfirmed.onConfirmed(newCallerId));
                        return;
                    } else {
                        AppExecutors.runOnMain(onInvalid::onInvalid);
                        return;
                    }
                }
            } catch (Exception e) {
                Log.e("AccountRepository", "confirmCallerId: erreur réseau", e);
            }
            AppExecutors.runOnMain(onError::onError);
        });
    }

    // ── Currency ──────────────────────────────────────────────────────────────

    /**
     * Posts the new currency selection to the API.
     * On success (HTTP 200), the new currency is persisted in SharedPreferences.
     *
     * The body is accepted either as plain text ("OK") or as JSON
     * ({"status":"OK"}).
     */
    public void changeCurrency(Context context, String login, String currency,
                               OnCurrencyChanged onChanged, OnCurrencyChangeError onError) {
        AppExecutors.runOnBackground(() -> {
            // The login comes from the caller rather than from preferences, and no password is
            // included.
            RestClient api = new RestClient(Config.API_CURRENCY);
            api.addParam("login",   login);
            api.addParam("process", "1986");
            api.addParam("devise",  currency);
            try {
                api.execute(RestClient.RequestMethod.POST);
                int code = api.getResponseCode();
                String body = api.getResponse();
                if (code == 200) {
                    // Accept both plain-text "OK" and JSON {"status":"OK"}
                    boolean ok = body != null && (
                            "OK".equalsIgnoreCase(body.trim())
                            || safeStatus(body));
                    // The plain-text check trims the body and ignores case. For example, " ok\n"
                    // trims to "ok" and passes. If that fails, safeStatus tries JSON, so
                    // {"status":"Ok"} also passes. Any other 200 body reaches onError.
                    if (ok) {
                        // The currency is persisted only after the server accepts it, so a failed
                        // request keeps the old Config.DEVISE value.
                        Utils.putStringToPreference(context, Config.DEVISE, currency);
                        AppExecutors.runOnMain(onChanged::onChanged);
                        return;
                    }
                }
            } catch (Exception e) {
                Log.e("AccountRepository", "changeCurrency: erreur réseau", e);
            }
            AppExecutors.runOnMain(onError::onError);
        });
    }

    /** Returns true when the body is JSON containing {"status":"OK"}. */
    private static boolean safeStatus(String body) {
        // Returns false when the body is not JSON, which is the normal case for a plain-text reply
        // other than "OK". A warning is logged each time.
        try {
            JSONObject j = new JSONObject(body.trim());
            // optString returns an empty string when "status" is missing, which compares unequal
            // to "OK" and gives false without throwing.
            return "OK".equalsIgnoreCase(j.optString("status"));
        } catch (Exception e) {
            Log.w("AccountRepository", "Exception caught", e);
            return false;
        }
    }

    /** Blocks until the fingerprint library delivers the device ID. */
    private String getDeviceId(Context context) {
        // A one-element array lets the asynchronous callback hand its result back, because a
        // lambda can only capture effectively final locals.
        final String[] deviceId = {null};
        // The count of 1 is released exactly once, by the callback below.
        CountDownLatch latch = new CountDownLatch(1);
        FingerprinterFactory.create(context).getDeviceId(Fingerprinter.Version.V_5, result -> {
            deviceId[0] = result.getDeviceId();
            latch.countDown();
            // The listener expects a return value, and null satisfies it from Java.
            return null;
        });
        try {
            // Waits with no timeout, so the calling thread stays blocked until the library invokes
            // the callback. In this class it is only called from the background task in
            // updateCallerId.
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up can still see the interruption. The
            // method then returns null if the callback has not yet filled the array.
            Thread.currentThread().interrupt();
        }
        return deviceId[0];
    }
}

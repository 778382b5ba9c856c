/*
 * Wraps the app's account flows (password and social login, sign-up, phone verification and
 * password reset) as asynchronous calls to a REST backend. Each public method posts form
 * parameters with a new RestClient inside AppExecutors.runOnBackground. It reads the response code
 * and body and hands exactly one outcome to one of the single-method callbacks through
 * AppExecutors.runOnMain. The methods share state through app preferences: login, social login,
 * registration and the reset request store the user id under Config.JSON_ID, and validatePhone and
 * validateCode later read and send that id, so they depend on one of those calls having run
 * earlier. Successful logins also copy the account profile into preferences through saveUserData.
 */
package org.linphone.repository;

import android.content.Context;
import android.util.Log;

import com.fingerprintjs.android.fingerprint.Fingerprinter;
import com.fingerprintjs.android.fingerprint.FingerprinterFactory;
import com.pelsatro.RestClient;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.linphone.asycntasks.AppExecutors;
import org.linphone.utils.Config;
import org.linphone.utils.MetaPixelHelper;
import org.linphone.utils.PhoneUtils;
import org.linphone.utils.Utils;

/**
 * Repository qui centralise les appels réseau liés à l'authentification et
 * à l'inscription. Chaque méthode exécute l'appel sur un thread de fond
 * ({@link AppExecutors}) et renvoie le résultat au callback typé sur le
 * thread principal.
 */
public class AuthRepository {

    /** Constantes de statut renvoyées par l'API. */
    private static final String STATUS_EXIST = "exist";
    /**
     * These are the API's status values. They are compared with equalsIgnoreCase, so a value such
     * as "EXIST" matches too, and a login response with no status key at all is treated as
     * success.
     */
    private static final String STATUS_DISABLED = "disabled";
    private static final String STATUS_NOT_EXIST = "not_exist";

    private static final String TAG = "AuthRepository";

    /** Connexion login/mot de passe. */
    public void login(final Context context, final String login, final String password,
                      final OnLoggedIn onLoggedIn,
                      final OnPhoneValidation onPhoneValidation,
                      final OnSecurityPopup onSecurityPopup,
                      final OnWrongPassword onWrongPassword,
                      final OnNotExist onNotExist,
                      final OnNetworkError onNetworkError) {
        // Every path below reaches exactly one callback, and always through runOnMain, so the code
        // behind the callbacks never runs on this background thread.
        AppExecutors.runOnBackground(() -> {
            try {
                RestClient client = new RestClient(Config.API_LOGIN_URL);
                client.addParam("login", login);
                client.addParam("password", password);
                // The device locale's language code is sent, for example "fr" for a French locale.
                // validatePhone and validateCode take their language from a string resource
                // instead.
                client.addParam("language", Locale.getDefault().getLanguage());
                client.execute(RestClient.RequestMethod.POST);

                int responseCode = client.getResponseCode();
                String responseData = client.getResponse();
                // A non-200 code, a null body, or a status outside the three known values all fall
                // through to the network-error callback at the end of the block.
                if (responseCode == 200 && responseData != null) {
                    JSONObject json = new JSONObject(responseData.trim());
                    // Success is recognized by the absence of the status key rather than by a
                    // positive flag, so any JSON object without it is taken as the account
                    // profile.
                    if (!json.has(Config.JSON_STATUS)) {
                        // Connexion réussie
                        saveUserData(context, json, password);
                        // The stored user is the email from the response, and the typed login is
                        // used when that field is absent.
                        Utils.putStringToPreference(context, Config.USER,
                                json.optString(Config.JSON_EMAIL, login));
                        AppExecutors.runOnMain(onLoggedIn::onLoggedIn);
                        return;
                    }

                    String status = json.getString(Config.JSON_STATUS);
                    int id = 0;
                    try {
                        // optString yields an empty string for a missing id, so parseInt throws
                        // and id stays 0. For example, {"status":"disabled"} stores "0" and shows
                        // the security popup, while {"status":"disabled","id":"42"} stores "42"
                        // and asks for phone validation.
                        id = Integer.parseInt(json.optString(Config.JSON_ID));
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "NumberFormatException caught", e);
                    }
                    if (status.equalsIgnoreCase(STATUS_DISABLED)) {
                        // The id is written even when it is 0, replacing any earlier stored id.
                        // validatePhone and validateCode read this value later.
                        Utils.putStringToPreference(context, Config.JSON_ID, String.valueOf(id));
                        if (id > 0) {
                            AppExecutors.runOnMain(onPhoneValidation::onPhoneValidation);
                        } else {
                            AppExecutors.runOnMain(onSecurityPopup::onSecurityPopup);
                        }
                        return;
                    } else if (status.equalsIgnoreCase(STATUS_NOT_EXIST)) {
                        AppExecutors.runOnMain(onNotExist::onNotExist);
                        return;
                    } else if (status.equalsIgnoreCase(STATUS_EXIST)) {
                        // An "exist" status on a login attempt is reported as a wrong password,
                        // and the login that was tried is passed back to the callback.
                        AppExecutors.runOnMain(() -> onWrongPassword.onWrongPassword(login));
                        return;
                    }
                }

                AppExecutors.runOnMain(onNetworkError::onNetworkError);
            } catch (IOException e) {
                Log.e(TAG, "login: erreur réseau", e);
                AppExecutors.runOnMain(onNetworkError::onNetworkError);
            } catch (Exception e) {
                Log.e(TAG, "login: erreur inattendue", e);
                AppExecutors.runOnMain(onNetworkError::onNetworkError);
            }
        });
    }

    /** Connexion via Google / Facebook. */
    public enum SocialProvider { GOOGLE, FACEBOOK }

    /**
     * Follows the same flow as login, with the endpoint and the social id parameter chosen by
     * provider, and with the user stored as the given id rather than an email from the response.
     * It has no wrong-password branch: "not_exist" asks for registration, while "exist", any
     * unknown status, a bad code or any exception ends in onError.
     */
    public void loginSocial(final Context context, final String id, final String password,
                            final String socialId, final SocialProvider provider,
                            final OnLoggedIn onLoggedIn,
                            final OnPhoneValidation onPhoneValidation,
                            final OnSecurityPopup onSecurityPopup,
                            final OnRegisterRequired onRegisterRequired,
                            final OnGenericError onError) {
        AppExecutors.runOnBackground(() -> {
            // Any provider other than GOOGLE selects the Facebook URL and the id_facebook
            // parameter.
            String apiUrl = (provider == SocialProvider.GOOGLE)
                    ? Config.API_LOGIN_GOOGLE_URL
                    : Config.API_LOGIN_FACEBOOK_URL;
            String socialParam = (provider == SocialProvider.GOOGLE) ? "id_google" : "id_facebook";
            try {
                RestClient client = new RestClient(apiUrl);
                client.addParam("login", id);
                client.addParam("password", password);
                client.addParam(socialParam, socialId);
                client.execute(RestClient.RequestMethod.POST);

                int responseCode = client.getResponseCode();
                String responseData = client.getResponse();
                if (responseCode == 200 && responseData != null) {
                    JSONObject json = new JSONObject(responseData.trim());
                    if (!json.has(Config.JSON_STATUS)) {
                        // Connexion réussie
                        saveUserData(context, json, password);
                        Utils.putStringToPreference(context, Config.USER, id);
                        AppExecutors.runOnMain(onLoggedIn::onLoggedIn);
                        return;
                    }
                    String status = json.getString(Config.JSON_STATUS);
                    int idUser = 0;
                    try {
                        idUser = Integer.parseInt(json.optString(Config.JSON_ID));
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "NumberFormatException caught", e);
                    }
                    // Disabled accounts follow the same id rule as login: a missing or non-numeric
                    // id becomes 0, is stored, and leads to the security popup instead of phone
                    // validation.
                    if (status.equalsIgnoreCase(STATUS_DISABLED)) {
                        Utils.putStringToPreference(context, Config.JSON_ID, String.valueOf(idUser));
                        if (idUser > 0) {
                            AppExecutors.runOnMain(onPhoneValidation::onPhoneValidation);
                        } else {
                            AppExecutors.runOnMain(onSecurityPopup::onSecurityPopup);
                        }
                        return;
                    } else if (status.equalsIgnoreCase(STATUS_NOT_EXIST)) {
                        AppExecutors.runOnMain(onRegisterRequired::onRegisterRequired);
                        return;
                    }
                }

                AppExecutors.runOnMain(onError::onError);
            } catch (Exception e) {
                Log.e(TAG, "loginSocial: erreur", e);
                AppExecutors.runOnMain(onError::onError);
            }
        });
    }

    /** Inscription classique. */
    public void register(final Context context, final String language, final String email,
                         final String password, final String fullPhone, final String country,
                         final OnRegistered onRegistered,
                         final OnAccountExists onAccountExists,
                         final OnRegisterError onRegisterError) {
        // The client is built outside the try, so only execute and the response handling are
        // guarded. A failure there, or any non-200 code, ends in onRegisterError with an empty
        // message.
        AppExecutors.runOnBackground(() -> {
            RestClient client = new RestClient(Config.API_SUBSCRIBE);
            client.addParam("language", language);
            client.addParam("adresseMail", email);
            client.addParam("motDePasse", password);
            client.addParam("numero", fullPhone);
            client.addParam("country", country);

            try {
                client.execute(RestClient.RequestMethod.POST);
                int responseCode = client.getResponseCode();
                if (responseCode == 200) {
                    String responseData = client.getResponse();

                    // A 200 response with no body is reported with an empty message, which is the
                    // same signal as a transport failure.
                    if (responseData == null) {
                        AppExecutors.runOnMain(() -> onRegisterError.onError(""));
                        return;
                    }

                    // Succès : JSONObject avec id
                    try {
                        // Success is a JSON object with an id field. If the body is not JSON or
                        // lacks id, the exception is only logged and the body is parsed below as a
                        // field-error object.
                        JSONObject json = new JSONObject(responseData);
                        String userId = json.getString("id");
                        Utils.putStringToPreference(context, Config.JSON_ID, userId);

                        // The registration event is logged only on success, after the new id has
                        // been stored.
                        MetaPixelHelper.logRegistration(context);
                        AppExecutors.runOnMain(onRegistered::onRegistered);
                        return;
                    } catch (Exception je) {
                        Log.w(TAG, "Exception caught", je);
                    }

                    // Échec : objet JSON contenant les champs en erreur
                    String errorMsg = parseRegistrationError(context, responseData);
                    // The account-exists case is recognized by comparing the localized message
                    // text, so it depends on parseRegistrationError returning exactly that
                    // resource string.
                    if (isAccountExistsError(context, errorMsg)) {
                        AppExecutors.runOnMain(() -> onAccountExists.onAccountExists(errorMsg));
                    } else {
                        AppExecutors.runOnMain(() -> onRegisterError.onError(errorMsg));
                    }
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "register: erreur", e);
            }
            AppExecutors.runOnMain(() -> onRegisterError.onError(""));
        });
    }

    /** Inscription via Facebook. */
    public void registerFacebook(final Context context, final String language,
                                 final String email, final String password,
                                 final String firstName, final String lastName,
                                 final String socialId,
                                 final OnLoggedIn onLoggedIn,
                                 final OnGenericError onError) {
        // Posts the sign-up with the password repeated as its confirmation field. Any 200 with a
        // non-blank body counts as success, and the body is not read, so no user data or id is
        // stored here.
        AppExecutors.runOnBackground(() -> {
            RestClient client = new RestClient(Config.SIMPLE_API_LOGIN_FACEBOOK_URL);
            client.addParam("language", language);
            client.addParam("adresseMail", email);
            client.addParam("motDePasse", password);
            client.addParam("motDePasseConfirmation", password);
            client.addParam("prenom", firstName);
            client.addParam("nom", lastName);
            client.addParam("id_facebook", socialId);

            try {
                client.execute(RestClient.RequestMethod.POST);
                String responseData = client.getResponse();
                if (client.getResponseCode() == 200 && responseData != null && !responseData.trim().isEmpty()) {
                    AppExecutors.runOnMain(onLoggedIn::onLoggedIn);
                } else {
                    // Failures log the response code and the raw body before onError is called.
                    Log.w(TAG, "registerFacebook: code=" + client.getResponseCode() + " resp=" + responseData);
                    AppExecutors.runOnMain(onError::onError);
                }
            } catch (Exception e) {
                Log.e(TAG, "registerFacebook: erreur", e);
                AppExecutors.runOnMain(onError::onError);
            }
        });
    }

    /** Inscription via Google. */
    public void registerGoogle(final Context context, final String language,
                               final String email, final String password,
                               final String country, final String socialId,
                               final OnLoggedIn onLoggedIn,
                               final OnGenericError onError) {
        // Uses the same pattern as registerFacebook, but sends a country instead of first and last
        // names and has no confirmation field. Success again needs only a 200 and a non-blank
        // body.
        AppExecutors.runOnBackground(() -> {
            RestClient client = new RestClient(Config.SIMPLE_API_LOGIN_GOOGLE_URL);
            client.addParam("language", language);
            client.addParam("adresseMail", email);
            client.addParam("motDePasse", password);
            client.addParam("country", country);
            client.addParam("id_google", socialId);

            try {
                client.execute(RestClient.RequestMethod.POST);
                String responseData = client.getResponse();
                if (client.getResponseCode() == 200 && responseData != null && !responseData.trim().isEmpty()) {
                    AppExecutors.runOnMain(onLoggedIn::onLoggedIn);
                } else {
                    Log.w(TAG, "registerGoogle: code=" + client.getResponseCode() + " resp=" + responseData);
                    AppExecutors.runOnMain(onError::onError);
                }
            } catch (Exception e) {
                Log.e(TAG, "registerGoogle: erreur", e);
                AppExecutors.runOnMain(onError::onError);
            }
        });
    }

    /** Envoi du numero de téléphone pour vérification. */
    public void validatePhone(final Context context, final String userPhoneNumber,
                              final OnCodeSent onCodeSent,
                              final OnValidatePhoneError onError) {
        AppExecutors.runOnBackground(() -> {
            String appLang;
            try {
                // The language comes from a string resource looked up by name. If that resource is
                // absent, getIdentifier returns 0, getString throws, and the code falls back to
                // "en".
                appLang = context.getString(context.getResources().getIdentifier("applang", "string", context.getPackageName()));
            } catch (Exception e) {
                appLang = "en";
            }

            // The number is normalized with the device locale's country as the default region. A
            // null result stops here with the INVALID_PHONENUMBER code, and no request is sent.
            String normalized = PhoneUtils.normalizeToDoubleZeroE164(userPhoneNumber, Locale.getDefault().getCountry());
            if (normalized == null) {
                AppExecutors.runOnMain(() -> onError.onError("INVALID_PHONENUMBER"));
                return;
            }

            // The id is whatever a previous login, registration or reset request stored under
            // JSON_ID, including "0".
            String userID = Utils.getStringFromPreference(context, Config.JSON_ID);
            // This call blocks the background thread until the fingerprint callback returns. A
            // null id only leaves out the deviceId parameter.
            String deviceId = getDeviceId(context);

            RestClient client = new RestClient(Config.API_CODEVALIDATION);
            client.addParam("enregistrerNumero", "1");
            client.addParam("language", appLang);
            client.addParam("mobile-number", normalized);
            client.addParam("id", userID);
            if (deviceId != null) {
                client.addParam("deviceId", deviceId);
            }

            try {
                client.execute(RestClient.RequestMethod.POST);
                int responseCode = client.getResponseCode();
                String responseData = client.getResponse();
                // A null body becomes an empty string, so the error callback always receives a
                // non-null message.
                String rawResponse = responseData != null ? responseData.trim() : "";

                // Only the exact body "OK", after trimming, counts as success. Any other body is
                // passed to onError as it was received, apart from surrounding whitespace.
                if (responseCode == 200 && "OK".equals(rawResponse)) {
                    AppExecutors.runOnMain(onCodeSent::onCodeSent);
                } else {
                    AppExecutors.runOnMain(() -> onError.onError(rawResponse));
                }
            } catch (IOException e) {
                // Transport failures are reported with the NETWORK_ERROR code and every other
                // exception with an empty message, so callers can tell these apart from server
                // replies.
                Log.e(TAG, "validatePhone: erreur réseau", e);
                AppExecutors.runOnMain(() -> onError.onError("NETWORK_ERROR"));
            } catch (Exception e) {
                Log.e(TAG, "validatePhone: erreur", e);
                AppExecutors.runOnMain(() -> onError.onError(""));
            }
        });
    }

    /** Envoi du code de vérification saisi par l'utilisateur. */
    public void validateCode(final Context context, final String code,
                             final OnCodeValidated onCodeValidated,
                             final OnValidateCodeError onError) {
        AppExecutors.runOnBackground(() -> {
            String appLang;
            try {
                appLang = context.getString(context.getResources().getIdentifier("applang", "string", context.getPackageName()));
            } catch (Exception e) {
                appLang = "en";
            }
            String userID = Utils.getStringFromPreference(context, Config.JSON_ID);

            RestClient client = new RestClient(Config.API_CODEVALIDATION);
            client.addParam("enregistrerCode", "1");
            client.addParam("language", appLang);
            client.addParam("code", code);
            client.addParam("id", userID);

            try {
                client.execute(RestClient.RequestMethod.POST);
                int responseCode = client.getResponseCode();
                String responseData = client.getResponse();

                // A 200 body that is not JSON, or that lacks any of status, login and password, is
                // passed trimmed to onError. The value of status itself is never checked.
                if (responseCode == 200 && responseData != null) {
                    String trimmed = responseData.trim();
                    try {
                        JSONObject json = new JSONObject(trimmed);
                        if (json.has(Config.JSON_STATUS) && json.has("login") && json.has("password")) {
                            String login = json.getString("login");
                            String password = json.getString("password");
                            // The returned credentials go only to the callback; nothing is written
                            // to preferences here.
                            AppExecutors.runOnMain(() -> onCodeValidated.onCodeValidated(login, password));
                            return;
                        }
                    } catch (Exception je) {
                        Log.w(TAG, "Exception caught", je);
                    }
                    AppExecutors.runOnMain(() -> onError.onError(trimmed));
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "validateCode: erreur", e);
            }
            // This line is reached for a non-200 code, a null body, or an exception thrown by
            // execute.
            AppExecutors.runOnMain(() -> onError.onError(""));
        });
    }

    /** Demande de réinitialisation du mot de passe. */
    public void requestPasswordReset(final Context context, final String username,
                                     final OnResetChoices onResetChoices,
                                     final OnAccountMustVerify onAccountMustBeVerified,
                                     final OnGenericError onError) {
        // Reads a status from the JSON reply. OK yields the account's email and phone number as
        // reset choices, and "account_must_be_verified" stores the id and asks for verification. A
        // missing field, a non-JSON body, any other status or a non-200 code all end in onError.
        AppExecutors.runOnBackground(() -> {
            RestClient client = new RestClient(Config.API_RESET_PWD_V2);
            client.addParam("login", username);
            client.addParam("process", "1986");

            try {
                client.execute(RestClient.RequestMethod.POST);
                if (client.getResponseCode() == 200) {
                    String response = client.getResponse();
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    if (status.equalsIgnoreCase("OK")) {
                        String email = json.getString("email");
                        String phone = json.getString("phonenumber");
                        AppExecutors.runOnMain(() -> onResetChoices.onChoices(email, phone));
                        return;
                    } else if (status.equalsIgnoreCase("account_must_be_verified")) {
                        int id = 0;
                        try {
                            id = Integer.parseInt(json.getString("id"));
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "NumberFormatException caught", e);
                        }
                        // As with a disabled login, a non-numeric id is stored as "0". A missing
                        // id instead makes getString throw a JSONException, which leads to
                        // onError.
                        Utils.putStringToPreference(context, Config.JSON_ID, String.valueOf(id));
                        AppExecutors.runOnMain(onAccountMustBeVerified::onAccountMustBeVerified);
                        return;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "requestPasswordReset: erreur", e);
            }
            AppExecutors.runOnMain(onError::onError);
        });
    }

    /** Envoi du code de réinitialisation. */
    public void sendResetCode(final Context context, final String method,
                              final String data,
                              final OnResetCodeSent onResetCodeSent,
                              final OnGenericError onError) {
        // method and data are forwarded unchanged, together with the device id when one is
        // available. Only a 200 whose JSON status is OK reports the code as sent; everything else,
        // including a parse failure, calls onError.
        AppExecutors.runOnBackground(() -> {
            String deviceId = getDeviceId(context);

            RestClient client = new RestClient(Config.API_SEND_RESET_PWD_V2);
            client.addParam("method", method);
            client.addParam("data", data);
            if (deviceId != null) {
                client.addParam("deviceId", deviceId);
            }

            try {
                client.execute(RestClient.RequestMethod.POST);
                if (client.getResponseCode() == 200) {
                    String response = client.getResponse();
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    if (status.equalsIgnoreCase("OK")) {
                        AppExecutors.runOnMain(onResetCodeSent::onSent);
                        return;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "sendResetCode: erreur", e);
            }
            AppExecutors.runOnMain(onError::onError);
        });
    }

    /** Vérification du compte via login/mot de passe. */
    public void verifyResetCode(final String username, final String password,
                                final OnResetVerified onResetVerified,
                                final OnGenericError onError) {
        // Checks the credentials against the verification endpoint and, on an OK status, returns
        // the same username and password to the callback. It takes no Context and stores nothing.
        AppExecutors.runOnBackground(() -> {
            RestClient client = new RestClient(Config.API_VERIFY_AUTH_CRED);
            client.addParam("login", username);
            client.addParam("password", password);

            try {
                client.execute(RestClient.RequestMethod.POST);
                if (client.getResponseCode() == 200) {
                    String response = client.getResponse();
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    if (status.equalsIgnoreCase("OK")) {
                        AppExecutors.runOnMain(() -> onResetVerified.onVerified(username, password));
                        return;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "verifyResetCode: erreur", e);
            }
            AppExecutors.runOnMain(onError::onError);
        });
    }


    /**
     * Copies the profile fields of a successful login response into preferences. Any missing field
     * is written as an empty string, so every listed key is rewritten on each successful login.
     */
    private void saveUserData(final Context context, final JSONObject json, final String password) {
        Utils.putStringToPreference(context, Config.JSON_USERNAME, json.optString(Config.JSON_USERNAME, ""));
        Utils.putStringToPreference(context, Config.JSON_PASSWORD, json.optString(Config.JSON_PASSWORD, ""));
        Utils.putStringToPreference(context, Config.JSON_BALANCE, json.optString(Config.JSON_BALANCE, ""));
        Utils.putStringToPreference(context, Config.JSON_DISPLAYNAME, json.optString(Config.JSON_DISPLAYNAME, ""));
        Utils.putStringToPreference(context, Config.JSON_ADDRESS, json.optString(Config.JSON_ADDRESS, ""));
        Utils.putStringToPreference(context, Config.JSON_DOMAINE, json.optString(Config.JSON_DOMAINE, ""));
        Utils.putStringToPreference(context, Config.JSON_CALLERID, json.optString(Config.JSON_CALLERID, ""));
        Utils.putStringToPreference(context, Config.JSON_PROXY, json.optString(Config.JSON_PROXY, ""));
        Utils.putStringToPreference(context, Config.JSON_FIRSTNAME, json.optString(Config.JSON_FIRSTNAME, ""));
        Utils.putStringToPreference(context, Config.JSON_LASTNAME, json.optString(Config.JSON_LASTNAME, ""));
        Utils.putStringToPreference(context, Config.JSON_ZIPCODE, json.optString(Config.JSON_ZIPCODE, ""));
        Utils.putStringToPreference(context, Config.JSON_CITY, json.optString(Config.JSON_CITY, ""));
        Utils.putStringToPreference(context, Config.JSON_COUNTRY, json.optString(Config.JSON_COUNTRY, ""));
        Utils.putStringToPreference(context, Config.DEVISE, json.optString(Config.DEVISE, ""));
        // The raw balance is read as a double and stored as text. For example, 12.5 becomes
        // "12.5", and a missing or non-numeric value becomes "0.0".
        Utils.putStringToPreference(context, Config.JSON_BALANCE_RAW, String.valueOf(json.optDouble(Config.JSON_BALANCE_RAW, 0.0)));
        Utils.putStringToPreference(context, Config.JSON_CURRENCY, json.optString(Config.JSON_CURRENCY, ""));
        // The password the user typed is kept under its own key, separate from the JSON_PASSWORD
        // value returned by the server.
        Utils.putStringToPreference(context, Config.PWD, password);
        Utils.putStringToPreference(context, "loggout", "yes");
    }

    /**
     * Wraps the body in brackets so that a single object parses as a one-element array. It then
     * returns the localized message for the first field flagged "ko", checking email, password,
     * confirmation and account-exists in that order. When no field is flagged, parsing fails or a
     * resource is missing, it returns an empty string.
     */
    private String parseRegistrationError(final Context context, final String responseData) {
        try {
            String wrappedJson = "[" + responseData + "]";
            JSONArray jsonArray = new JSONArray(wrappedJson);
            JSONObject jsonAnswer = jsonArray.getJSONObject(0);

            if ("ko".equalsIgnoreCase(jsonAnswer.optString("AdresseMail", ""))) {
                return context.getString(context.getResources()
                        .getIdentifier("error_bad_field_email", "string", context.getPackageName()));
            }
            if ("ko".equalsIgnoreCase(jsonAnswer.optString("MotDePasse", ""))) {
                return context.getString(context.getResources()
                        .getIdentifier("error_bad_field_password", "string", context.getPackageName()));
            }
            if ("ko".equalsIgnoreCase(jsonAnswer.optString("MotDePasseConfirmation", ""))) {
                return context.getString(context.getResources()
                        .getIdentifier("error_bad_field_confirm_password", "string", context.getPackageName()));
            }
            if ("ko".equalsIgnoreCase(jsonAnswer.optString("CompteExiste", ""))) {
                return context.getString(context.getResources()
                        .getIdentifier("error_bad_compte_exist", "string", context.getPackageName()));
            }
        } catch (Exception e) {
            Log.e(TAG, "parseRegistrationError: erreur", e);
        }
        return "";
    }

    /**
     * Compares against the same resource that parseRegistrationError uses. If that lookup throws,
     * the message is treated as not being an account-exists error.
     */
    private boolean isAccountExistsError(final Context context, final String errorMsg) {
        try {
            return errorMsg.equals(context.getString(context.getResources()
                    .getIdentifier("error_bad_compte_exist", "string", context.getPackageName())));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Récupère le deviceId de manière synchrone.
     */
    private String getDeviceId(final Context context) {
        // Turns the fingerprint library's callback into a blocking call. The result is written
        // into a one-element array, which the lambda can assign, and the latch releases the
        // waiting thread once the callback has run. Because await blocks the caller, this is
        // called only from the background tasks in this class. Any exception, including an
        // interrupted wait, yields null.
        try {
            Fingerprinter fingerprinter = FingerprinterFactory.create(context);
            String[] deviceId = {null};
            CountDownLatch latch = new CountDownLatch(1);

            fingerprinter.getDeviceId(Fingerprinter.Version.V_5, result -> {
                deviceId[0] = result.getDeviceId();
                latch.countDown();
                return null;
            });

            latch.await();
            return deviceId[0];
        } catch (Exception e) {
            Log.w(TAG, "getDeviceId: échec", e);
            return null;
        }
    }

    // ---- Callbacks ----

    public interface OnLoggedIn { void onLoggedIn(); }
    /**
     * Each callback is a single-method interface, so callers can pass lambdas or method
     * references. Every invocation in this class goes through runOnMain.
     */
    public interface OnPhoneValidation { void onPhoneValidation(); }
    public interface OnSecurityPopup { void onSecurityPopup(); }
    public interface OnWrongPassword { void onWrongPassword(String login); }
    public interface OnNotExist { void onNotExist(); }
    public interface OnNetworkError { void onNetworkError(); }
    public interface OnRegisterRequired { void onRegisterRequired(); }
    public interface OnGenericError { void onError(); }
    public interface OnRegistered { void onRegistered(); }
    public interface OnAccountExists { void onAccountExists(String errorMessage); }
    public interface OnRegisterError { void onError(String message); }
    public interface OnCodeSent { void onCodeSent(); }
    public interface OnValidatePhoneError { void onError(String message); }
    public interface OnCodeValidated { void onCodeValidated(String login, String password); }
    public interface OnValidateCodeError { void onError(String message); }
    public interface OnResetChoices { void onChoices(String email, String phone); }
    public interface OnAccountMustVerify { void onAccountMustBeVerified(); }
    public interface OnResetCodeSent { void onSent(); }
    public interface OnResetVerified { void onVerified(String login, String password); }
}

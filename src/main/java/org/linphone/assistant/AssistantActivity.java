/*
 * Runs sign-in as a sequence of screens in one container plus dialogs, while AuthViewModel does
 * the network work. Fragments call the public methods here, which forward to AuthViewModel. Its
 * outcomes come back as one-shot Events, wired in onCreate to the next screen, a dialog or
 * LinphoneActivity. Password reset and social sign-in take several steps and keep their progress
 * in fields. resetStep tells which request a shared reset error answers, and the social fields
 * hold the provider account across log-in, registration and a second log-in.
 */
package org.linphone.assistant;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.v2.africallshop.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.linphone.LinphoneActivity;
import org.linphone.core.DialPlan;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.repository.AuthRepository.SocialProvider;
import org.linphone.utils.Event;
import org.linphone.utils.LoadingDialog;
import org.linphone.viewmodel.AuthViewModel;

/**
 * Sign-in: log-in, account creation, phone verification, password reset and social sign-in, driven by
 * AuthViewModel's events. Dialogs use the strings of the first commit's tasks for the same outcomes.
 */
public class AssistantActivity extends AppCompatActivity {
    /**
     * The request code for the Google sign-in intent, checked in onActivityResult.
     */
    private static final int GOOGLE_SIGN_IN = 9001;
    /**
     * The values resetStep takes: which reset request is in flight, read by showResetError to pick
     * its message.
     */
    private static final int RESET_REQUEST = 1, RESET_SEND = 2, RESET_VERIFY = 3;

    private static AssistantActivity instance;

    /**
     * Set by the country chooser just before the phone verification screen is shown.
     */
    public DialPlan country;

    private AuthViewModel auth;
    private androidx.appcompat.app.AlertDialog loading;
    private CallbackManager facebookCallbacks;

    private int resetStep;
    private String resetLogin;

    private SocialProvider socialProvider;
    private String socialId, socialEmail, socialFirstname, socialLastname;
    /**
     * socialRegistered stops a second registration of the same account; socialRegistering marks
     * that the next ready event follows a registration.
     */
    private boolean socialRegistered, socialRegistering;

    public static AssistantActivity instance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.assistant);

        auth = new ViewModelProvider(this).get(AuthViewModel.class);
        // isLoading is observed directly rather than through observe, so its current value is
        // applied again after recreation.
        auth.isLoading.observe(this, this::showLoading);
        observe(auth.loggedIn, done -> goToApp());
        observe(auth.facebookLoginReady, done -> onSocialLoggedIn());
        observe(auth.googleLoginReady, done -> onSocialLoggedIn());
        observe(auth.facebookRegisterRequired, needed -> registerSocial());
        observe(auth.googleRegisterRequired, needed -> registerSocial());
        observe(auth.phoneValidationRequired, needed -> display(new VerifyAccountUserPwdFragment()));
        observe(auth.codeValidationRequired, needed -> display(new ValidationCodeFragment()));
        // After a code is validated the array holds the login first and the password second, used
        // for an ordinary log-in.
        observe(auth.codeValidated, credentials -> loginWithUsernameEmail(credentials[0], credentials[1]));
        observe(auth.securityPopupRequired,
                needed -> showMessage(R.string.authentication_title, getString(R.string.account_blocked)));
        observe(auth.loginError, this::showLoginError);
        // An empty server message falls back to the generic wizard_failed text.
        observe(auth.registerError, message -> showMessage(R.string.assistant_create_account,
                message.isEmpty() ? getString(R.string.wizard_failed) : message));
        observe(auth.registerAccountExists, message -> showMessage(R.string.assistant_create_account, message));
        observe(auth.validatePhoneError, this::showPhoneError);
        observe(auth.validateCodeError, message -> showMessage(0, getString(R.string.invalid_code_phonenumber)));
        // A social error also clears socialRegistering, so a later ready event is not treated as a
        // post-registration one.
        observe(auth.socialError, error -> {
            socialRegistering = false;
            showMessage(0, getString(R.string.error_failure));
        });
        observe(auth.resetPasswordChoices, this::chooseResetMethod);
        observe(auth.resetCodeSent, sent -> askResetCode(false));
        observe(auth.resetError, error -> showResetError());
        observe(auth.resetVerified, credentials -> loginWithUsernameEmail(credentials[0], credentials[1]));

        // Only the first creation shows the welcome screen; after recreation the fragment manager
        // restores the stack.
        if (savedInstanceState == null) {
            display(new WelcomeFragment());
        }
    }

    @Override
    protected void onDestroy() {
        // The loading dialog is closed here so it does not outlive the activity's window.
        LoadingDialog.dismiss(loading);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Unwraps each Event and runs the action only when consume returns content; a null result is
     * ignored.
     */
    private <T> void observe(LiveData<Event<T>> data, Consumer<T> action) {
        data.observe(this, event -> {
            T content = event.consume();
            if (content != null) action.accept(content);
        });
    }

    private void display(Fragment fragment) {
        // Each screen goes on the back stack, so Back returns to the previous sign-in step.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
                .addToBackStack(null).commitAllowingStateLoss();
    }

    private void goToApp() {
        startActivity(new Intent(this, LinphoneActivity.class));
        // finish() removes the assistant, so Back from the app does not return to sign-in.
        finish();
    }

    private void showLoading(Boolean isLoading) {
        if (Boolean.TRUE.equals(isLoading)) {
            // A second true while the dialog is up opens no second dialog.
            if (loading == null) loading = LoadingDialog.show(this, getString(R.string.task_status_processing));
        } else {
            LoadingDialog.dismiss(loading);
            loading = null;
        }
    }

    private void showMessage(int title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
        // A zero title id means the dialog has no title.
        if (title != 0) builder.setTitle(title);
        builder.show();
    }

    // ── Log-in and account creation ──────────────────────────────────────────

    public void displayLoginAfricall() {
        display(new LoginUserPwdFragment());
    }

    public void displayCreateUserPwdAfricall() {
        display(new CreateAccountFragment());
    }

    public void loginWithUsernameEmail(String login, String password) {
        auth.login(login, password);
    }

    private void showLoginError(AuthViewModel.LoginErrorType type) {
        // Network and other failures only show a message; a wrong password offers the reset flow
        // with the username filled in.
        if (type != AuthViewModel.LoginErrorType.WRONG_PASSWORD) {
            showMessage(R.string.authentication_title, getString(
                    type == AuthViewModel.LoginErrorType.NETWORK ? R.string.error_failure : R.string.auth_failed));
            return;
        }
        // The username is read from the view model when the error arrives, before the dialog is
        // shown.
        String username = auth.loginErrorUsername.getValue();
        new AlertDialog.Builder(this)
                .setTitle(R.string.authentication_title)
                .setMessage(R.string.authentication_msg)
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss())
                .setPositiveButton(R.string.yes, (dialog, which) -> displayForgotPwdAfricallFilled(username))
                .show();
    }

    // ── Phone verification ───────────────────────────────────────────────────

    public void displayCountryChooser() {
        DialPlan[] plans = LinphoneCoreFactory.instance().getAllDialPlan();
        String[] names = new String[plans.length];
        for (int i = 0; i < plans.length; i++) {
            // Each entry reads "country name (+calling code)", and the index picked maps straight
            // back into plans.
            names[i] = plans[i].getCountryName() + " (+" + plans[i].getCountryCallingCode() + ")";
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.select_your_country)
                .setItems(names, (dialog, which) -> {
                    // The chosen plan is stored first, then the verification screen is shown.
                    country = plans[which];
                    display(new VerifyAccountUserPwdFragment());
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /** Sends a code to the phone number ("00…") the verification screen read. */
    public void verifyUsernameEmail(String phoneNumber) {
        auth.validatePhone(phoneNumber);
    }

    public void confirmCode(String code) {
        auth.validateCode(code);
    }

    private void showPhoneError(String error) {
        // Two known server codes get their own message; any other error counts as an invalid
        // number.
        int message = "NUMBER_ALREADY_USED".equals(error) ? R.string.phonenum_set_KO
                : "NETWORK_ERROR".equals(error) ? R.string.error_phone_num : R.string.invalid_phonenumber;
        showMessage(0, getString(message));
    }

    // ── Password reset ───────────────────────────────────────────────────────

    public void displayForgotPwdAfricall() {
        displayForgotPwdAfricallFilled(null);
    }

    public void displayForgotPwdAfricallFilled(String username) {
        EditText input = new EditText(this);
        input.setHint(R.string.assistant_email);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // A username passed from a failed log-in fills the field in advance.
        if (username != null) input.setText(username);
        new AlertDialog.Builder(this)
                .setTitle(R.string.assistant_reset_pwd)
                .setView(input)
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .setPositiveButton(R.string.continue_text, (dialog, which) -> {
                    // The step is set before the request, so a reset error that follows reads as a
                    // failed account lookup.
                    resetStep = RESET_REQUEST;
                    auth.requestPasswordReset(input.getText().toString().trim());
                })
                .show();
    }

    /** The e-mail and the phone number ("0": none) a code can be sent to. */
    private void chooseResetMethod(AuthViewModel.ResetChoices choices) {
        // "0" marks a missing contact: with email "0" the phone number becomes resetLogin,
        // otherwise the e-mail does.
        resetLogin = "0".equals(choices.email) ? choices.phonenumber : choices.email;
        // With no phone number the e-mail path is confirmed directly, without a choice list.
        if ("0".equals(choices.phonenumber)) {
            confirmResetMethod("mail", choices.email);
            return;
        }
        List<String> items = new ArrayList<>();
        // The e-mail is listed only when present; the phone always is, since this branch has one.
        if (!"0".equals(choices.email)) items.add(choices.email);
        items.add(choices.phonenumber);
        String[] list = items.toArray(new String[0]);
        new AlertDialog.Builder(this)
                .setTitle(R.string.how_do_you_want_reset_password)
                .setSingleChoiceItems(list, -1, (dialog, which) -> {
                    dialog.dismiss();
                    // The method comes from comparing the picked text with the e-mail, so the
                    // e-mail entry gives "mail" and the number gives "phone".
                    boolean mail = list[which].equals(choices.email);
                    confirmResetMethod(mail ? "mail" : "phone", list[which]);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    private void confirmResetMethod(String method, String data) {
        boolean mail = "mail".equals(method);
        new AlertDialog.Builder(this)
                .setTitle(mail ? R.string.reset_password_title_email : R.string.reset_password_title_phone)
                .setMessage(mail ? R.string.reset_password_descr_email : R.string.reset_password_descr_phone)
                .setPositiveButton(R.string.continue_text, (dialog, which) -> {
                    // From here a reset error means the code could not be sent.
                    resetStep = RESET_SEND;
                    auth.sendResetCode(method, data);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /** The code sent for the reset; once verified it is the password to log in with. */
    private void askResetCode(boolean again) {
        EditText input = new EditText(this);
        input.setHint(R.string.input_code_validation);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.assistant_reset_pwd)
                .setView(input)
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // From here a reset error means the code was rejected, and the dialog is asked
                    // again.
                    resetStep = RESET_VERIFY;
                    auth.verifyResetCode(resetLogin, input.getText().toString().trim());
                });
        // again is true only after a failed verify, and it adds the invalid-code message to the
        // repeated dialog.
        if (again) builder.setMessage(R.string.invalid_code_phonenumber);
        builder.show();
    }

    private void showResetError() {
        // RESET_VERIFY reopens the code dialog, RESET_SEND reports a send failure, and any other
        // value, RESET_REQUEST included, reports a failed lookup.
        if (resetStep == RESET_VERIFY) {
            askResetCode(true);
        } else if (resetStep == RESET_SEND) {
            showMessage(R.string.assistant_reset_pwd, getString(R.string.wizard_failed));
        } else {
            showMessage(R.string.assistant_reset_pwd, getString(R.string.error_reset_pwd));
        }
    }

    // ── Social sign-in ───────────────────────────────────────────────────────

    public void loginWithFacebook() {
        // A new CallbackManager is made for each attempt and registered with LoginManager for the
        // callbacks below.
        facebookCallbacks = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(facebookCallbacks, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // On success a Graph "me" request fetches the profile fields set below; a null
                // user object shows a failure instead.
                GraphRequest request = GraphRequest.newMeRequest(result.getAccessToken(), (me, response) -> {
                    if (me == null) {
                        showMessage(0, getString(R.string.error_failure));
                        return;
                    }
                    onSocialAccount(SocialProvider.FACEBOOK, me.optString("id"), me.optString("email"),
                            me.optString("first_name"), me.optString("last_name"));
                });
                Bundle fields = new Bundle();
                fields.putString("fields", "id,email,first_name,last_name");
                request.setParameters(fields);
                request.executeAsync();
            }

            // A cancelled Facebook log-in shows nothing.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                showMessage(0, getString(R.string.error_failure));
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(this, facebookCallbacks,
                Arrays.asList("email", "public_profile"));
    }

    public void signInWithGoogle() {
        GoogleSignInOptions options =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        startActivityForResult(GoogleSignIn.getClient(this, options).getSignInIntent(), GOOGLE_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Google request code is handled here.
        if (requestCode != GOOGLE_SIGN_IN) return;
        try {
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            onSocialAccount(SocialProvider.GOOGLE, account.getId(), account.getEmail(), account.getGivenName(),
                    account.getFamilyName());
        } catch (ApiException e) {
            Log.w("AssistantActivity", "Google sign-in failed", e);
            // A user who cancels Google sign-in sees no message; the failure is only logged.
            if (e.getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                showMessage(0, getString(R.string.error_failure));
            }
        }
    }

    /** The account a provider signed in: log in with it, or make it first (its password is its social id). */
    void onSocialAccount(SocialProvider provider, String id, String email, String firstname, String lastname) {
        socialProvider = provider;
        socialId = id;
        socialEmail = email;
        socialFirstname = firstname;
        socialLastname = lastname;
        // Each new provider account resets socialRegistered, so that account can be registered
        // once.
        socialRegistered = false;
        auth.loginSocial(id, email, firstname, provider);
    }

    private void registerSocial() {
        if (socialRegistered) {
            // made once already, and still unknown: do not make it again
            showMessage(0, getString(R.string.error_failure));
            return;
        }
        // Both flags are set before the call: socialRegistered blocks a repeat, and
        // socialRegistering sends the next ready event to a second log-in.
        socialRegistered = true;
        socialRegistering = true;
        if (socialProvider == SocialProvider.GOOGLE) {
            auth.registerGoogle(socialId, socialFirstname, socialLastname, socialEmail, socialId);
        } else {
            // Facebook's registration takes one more argument than Google's, passed as null here.
            auth.registerFacebook(socialId, socialFirstname, socialLastname, socialEmail, null, socialId);
        }
    }

    /** Ready after a log-in: the app; after a registration: the same log-in, with the account just made. */
    private void onSocialLoggedIn() {
        // Example: log-in, then register-required, then registerSocial, then ready with
        // socialRegistering true gives a second loginSocial; the next ready with it false opens
        // the app.
        if (socialRegistering) {
            socialRegistering = false;
            auth.loginSocial(socialId, socialEmail, socialFirstname, socialProvider);
        } else {
            goToApp();
        }
    }
}

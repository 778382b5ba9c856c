/*
 * Runs sign-in, social sign-in, registration, phone and code validation and password reset through
 * AuthRepository. It translates each repository callback into its own LiveData event for the UI
 * and logs analytics for login and registration outcomes. Every repository-backed method shares
 * one isLoading flag: it drops the call while the flag is true, sets it, and each callback clears
 * it before posting. These callbacks use setValue, which LiveData allows only on the main thread,
 * so the repository must invoke them there. The post methods at the end raise the same navigation
 * events from any thread without touching isLoading.
 */
package org.linphone.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import org.linphone.repository.AuthRepository;
import org.linphone.utils.Event;

public class AuthViewModel extends AndroidViewModel {

	/**
	 * Reasons a login failed; only login produces them, one for each of its three failure
	 * callbacks.
	 */
	public enum LoginErrorType {
		WRONG_PASSWORD,
		NOT_EXIST,
		NETWORK
	}

	/**
	 * Immutable pair handed to the UI when a reset request returns the contact options; each field
	 * holds whatever string the repository supplied.
	 */
	public static class ResetChoices {
		public final String email;
		public final String phonenumber;

		public ResetChoices(String email, String phonenumber) {
			this.email = email;
			this.phonenumber = phonenumber;
		}
	}

	// === LOGIN EVENTS ===
	public final MutableLiveData<Event<Boolean>> loggedIn = new MutableLiveData<>();
	/**
	 * Login, social login, password reset and a successful email registration all route to this
	 * same event.
	 */
	public final MutableLiveData<Event<Boolean>> phoneValidationRequired = new MutableLiveData<>();
	public final MutableLiveData<Event<Boolean>> securityPopupRequired = new MutableLiveData<>();
	public final MutableLiveData<Event<Boolean>> codeValidationRequired = new MutableLiveData<>();
	/**
	 * Holds {login, password} in that order, filled by validateCode or postCodeValidated.
	 */
	public final MutableLiveData<Event<String[]>> codeValidated = new MutableLiveData<>();

	// === SOCIAL LOGIN EVENTS ===
	public final MutableLiveData<Event<Boolean>> facebookLoginReady = new MutableLiveData<>();
	public final MutableLiveData<Event<Boolean>> facebookRegisterRequired = new MutableLiveData<>();
	public final MutableLiveData<Event<Boolean>> googleLoginReady = new MutableLiveData<>();
	public final MutableLiveData<Event<Boolean>> googleRegisterRequired = new MutableLiveData<>();

	// === ERROR EVENT ===
	public final MutableLiveData<Event<LoginErrorType>> loginError = new MutableLiveData<>();
	/** Username from the failed login attempt (set on WRONG_PASSWORD) */
	public final MutableLiveData<String> loginErrorUsername = new MutableLiveData<>();

	// === REGISTER EVENTS ===
	public final MutableLiveData<Event<String>> registerError = new MutableLiveData<>();
	public final MutableLiveData<Event<String>> registerAccountExists = new MutableLiveData<>();
	public final MutableLiveData<Event<String>> validatePhoneError = new MutableLiveData<>();
	public final MutableLiveData<Event<String>> validateCodeError = new MutableLiveData<>();
	/**
	 * Shared by social login and both social registrations, and it carries no message.
	 */
	public final MutableLiveData<Event<Boolean>> socialError = new MutableLiveData<>();

	// === RESET PASSWORD EVENTS ===
	public final MutableLiveData<Event<ResetChoices>> resetPasswordChoices = new MutableLiveData<>();
	public final MutableLiveData<Event<Boolean>> resetCodeSent = new MutableLiveData<>();
	public final MutableLiveData<Event<Boolean>> resetError = new MutableLiveData<>();
	/**
	 * Uses the same {login, password} layout as codeValidated, filled from verifyResetCode.
	 */
	public final MutableLiveData<Event<String[]>> resetVerified = new MutableLiveData<>();

	// === LOADING STATE ===
	public final MutableLiveData<Boolean> isLoading = new MutableLiveData<>(false);

	private final AuthRepository repository = new AuthRepository();

	public AuthViewModel(@NonNull Application application) {
		super(application);
	}

	// === LOGIN ===

	public void login(String username, String password) {
		if (Boolean.TRUE.equals(isLoading.getValue())) return;
		isLoading.setValue(true);

		// There are six outcomes in fixed callback order: success, phone validation needed,
		// security popup, wrong password, unknown account and network error. Each clears isLoading
		// before posting its event.
		repository.login(getApplication(), username, password,
			() -> {
				isLoading.setValue(false);
				loggedIn.setValue(new Event<>(true));
				org.linphone.utils.AnalyticsHelper.logLoginSuccess(getApplication(), "email");
			},
			() -> {
				isLoading.setValue(false);
				phoneValidationRequired.setValue(new Event<>(true));
			},
			() -> {
				isLoading.setValue(false);
				securityPopupRequired.setValue(new Event<>(true));
			},
			(errorUsername) -> {
				isLoading.setValue(false);
				// Set before loginError because setValue notifies observers synchronously, so a
				// loginError observer already sees the failing username.
				loginErrorUsername.setValue(errorUsername);
				loginError.setValue(new Event<>(LoginErrorType.WRONG_PASSWORD));
				org.linphone.utils.AnalyticsHelper.logLoginFailed(getApplication(), "email", "wrong_password");
			},
			() -> {
				isLoading.setValue(false);
				loginError.setValue(new Event<>(LoginErrorType.NOT_EXIST));
				org.linphone.utils.AnalyticsHelper.logLoginFailed(getApplication(), "email", "not_exist");
			},
			() -> {
				isLoading.setValue(false);
				loginError.setValue(new Event<>(LoginErrorType.NETWORK));
				org.linphone.utils.AnalyticsHelper.logLoginFailed(getApplication(), "email", "network");
			}
		);
	}

	// === SOCIAL LOGIN ===

	public void loginSocial(String socialId, String email, String firstname,
							AuthRepository.SocialProvider provider) {
		if (Boolean.TRUE.equals(isLoading.getValue())) return;
		isLoading.setValue(true);
		// Any provider other than GOOGLE takes the Facebook events and the facebook analytics
		// name.
		boolean isGoogle = (provider == AuthRepository.SocialProvider.GOOGLE);
		String provider_name = isGoogle ? "google" : "facebook";

		// socialId is passed twice, after email. The callback order is success, phone validation,
		// security popup, registration required and error.
		repository.loginSocial(getApplication(), email, socialId, socialId, provider,
			() -> {
				isLoading.setValue(false);
				if (isGoogle) googleLoginReady.setValue(new Event<>(true));
				else facebookLoginReady.setValue(new Event<>(true));
				org.linphone.utils.AnalyticsHelper.logLoginSuccess(getApplication(), provider_name);
			},
			() -> {
				isLoading.setValue(false);
				phoneValidationRequired.setValue(new Event<>(true));
			},
			() -> {
				isLoading.setValue(false);
				securityPopupRequired.setValue(new Event<>(true));
			},
			() -> {
				isLoading.setValue(false);
				// An unknown social account routes to the provider's registration event rather
				// than to an error.
				if (isGoogle) googleRegisterRequired.setValue(new Event<>(true));
				else facebookRegisterRequired.setValue(new Event<>(true));
			},
			() -> {
				isLoading.setValue(false);
				socialError.setValue(new Event<>(true));
				org.linphone.utils.AnalyticsHelper.logLoginFailed(getApplication(), provider_name, "social_error");
			}
		);
	}

	// === REGISTER ===

	public void register(String firstname, String lastname, String email, String password, String confirmPassword) {
		if (Boolean.TRUE.equals(isLoading.getValue())) return;
		isLoading.setValue(true);

		// Language and country come from the device's default Locale at call time. A successful
		// registration leads to phone validation, not straight to loggedIn.
		repository.register(getApplication(), java.util.Locale.getDefault().getLanguage(), email, password, "", java.util.Locale.getDefault().getCountry(),
			() -> {
				isLoading.setValue(false);
				phoneValidationRequired.setValue(new Event<>(true));
				org.linphone.utils.AnalyticsHelper.logRegisterSuccess(getApplication(), "email");
			},
			(errorMsg) -> {
				isLoading.setValue(false);
				registerAccountExists.setValue(new Event<>(errorMsg));
				org.linphone.utils.AnalyticsHelper.logRegisterFailed(getApplication(), "email", "account_exists");
			},
			(errorMsg) -> {
				isLoading.setValue(false);
				registerError.setValue(new Event<>(errorMsg));
				// The server message itself is logged as the analytics failure reason, unlike the
				// fixed account_exists reason above.
				org.linphone.utils.AnalyticsHelper.logRegisterFailed(getApplication(), "email", errorMsg);
			}
		);
	}

	public void registerFacebook(String socialId, String firstname, String lastname,
								 String email, String nullable, String confirmPassword) {
		if (Boolean.TRUE.equals(isLoading.getValue())) return;
		isLoading.setValue(true);

		repository.registerFacebook(getApplication(), java.util.Locale.getDefault().getLanguage(), email, socialId, firstname, lastname, socialId,
			() -> {
				isLoading.setValue(false);
				// A successful Facebook registration reuses facebookLoginReady, the same event a
				// Facebook login posts.
				facebookLoginReady.setValue(new Event<>(true));
				org.linphone.utils.AnalyticsHelper.logRegisterSuccess(getApplication(), "facebook");
			},
			() -> {
				isLoading.setValue(false);
				socialError.setValue(new Event<>(true));
				org.linphone.utils.AnalyticsHelper.logRegisterFailed(getApplication(), "facebook", "error");
			}
		);
	}

	public void registerGoogle(String socialId, String firstname, String lastname,
							   String email, String confirmPassword) {
		if (Boolean.TRUE.equals(isLoading.getValue())) return;
		isLoading.setValue(true);

		// Unlike the Facebook path, this one also sends the default Locale country; success reuses
		// googleLoginReady.
		repository.registerGoogle(getApplication(), java.util.Locale.getDefault().getLanguage(), email, socialId, java.util.Locale.getDefault().getCountry(), socialId,
			() -> {
				isLoading.setValue(false);
				googleLoginReady.setValue(new Event<>(true));
				org.linphone.utils.AnalyticsHelper.logRegisterSuccess(getApplication(), "google");
			},
			() -> {
				isLoading.setValue(false);
				socialError.setValue(new Event<>(true));
				org.linphone.utils.AnalyticsHelper.logRegisterFailed(getApplication(), "google", "error");
			}
		);
	}

	// === VALIDATE PHONE ===

	public void validatePhone(String phonenumber) {
		if (Boolean.TRUE.equals(isLoading.getValue())) return;
		isLoading.setValue(true);

		repository.validatePhone(getApplication(), phonenumber,
			() -> {
				isLoading.setValue(false);
				codeValidationRequired.setValue(new Event<>(true));
			},
			(errorMsg) -> {
				isLoading.setValue(false);
				validatePhoneError.setValue(new Event<>(errorMsg));
			}
		);
	}

	// === VALIDATE CODE ===

	public void validateCode(String code) {
		if (Boolean.TRUE.equals(isLoading.getValue())) return;
		isLoading.setValue(true);

		repository.validateCode(getApplication(), code,
			(login, password) -> {
				isLoading.setValue(false);
				// Packs the credentials as {login, password}, so observers read index 0 for the
				// login and index 1 for the password.
				codeValidated.setValue(new Event<>(new String[]{ login, password }));
			},
			(errorMsg) -> {
				isLoading.setValue(false);
				validateCodeError.setValue(new Event<>(errorMsg));
			}
		);
	}

	// === RESET PASSWORD ===

	public void requestPasswordReset(String login) {
		if (Boolean.TRUE.equals(isLoading.getValue())) return;
		isLoading.setValue(true);

		// There are three outcomes: contact choices found, phone validation required, or failure
		// reported on resetError.
		repository.requestPasswordReset(getApplication(), login,
			(email, phonenumber) -> {
				isLoading.setValue(false);
				resetPasswordChoices.setValue(new Event<>(new ResetChoices(email, phonenumber)));
			},
			() -> {
				isLoading.setValue(false);
				phoneValidationRequired.setValue(new Event<>(true));
			},
			() -> {
				isLoading.setValue(false);
				resetError.setValue(new Event<>(true));
			}
		);
	}

	// === SEND RESET CODE ===

	public void sendResetCode(String method, String data) {
		if (Boolean.TRUE.equals(isLoading.getValue())) return;
		isLoading.setValue(true);

		// method and data are forwarded unchanged; the success event carries no detail of where
		// the code went.
		repository.sendResetCode(getApplication(), method, data,
			() -> {
				isLoading.setValue(false);
				resetCodeSent.setValue(new Event<>(true));
			},
			() -> {
				isLoading.setValue(false);
				resetError.setValue(new Event<>(true));
			}
		);
	}

	// === VERIFY RESET CODE ===

	public void verifyResetCode(String login, String password) {
		if (Boolean.TRUE.equals(isLoading.getValue())) return;
		isLoading.setValue(true);

		// This is the only repository call here made without the Application context; both values
		// come back through the success callback.
		repository.verifyResetCode(login, password,
			(verifiedLogin, verifiedPassword) -> {
				isLoading.setValue(false);
				resetVerified.setValue(new Event<>(new String[]{ verifiedLogin, verifiedPassword }));
			},
			() -> {
				isLoading.setValue(false);
				resetError.setValue(new Event<>(true));
			}
		);
	}

	// === Public methods to post events ===
	public void postLoggedIn() {
		// Uses postValue, so it can be called off the main thread; it skips the isLoading guard
		// and leaves the flag unchanged, as do the other post methods below.
		loggedIn.postValue(new Event<>(true));
	}

	public void postPhoneValidation() {
		phoneValidationRequired.postValue(new Event<>(true));
	}

	public void postSecurityPopup() {
		securityPopupRequired.postValue(new Event<>(true));
	}

	public void postCodeValidation() {
		codeValidationRequired.postValue(new Event<>(true));
	}

	public void postCodeValidated(String login, String password) {
		codeValidated.postValue(new Event<>(new String[]{login, password}));
	}

	public void postFacebookLoginReady() {
		facebookLoginReady.postValue(new Event<>(true));
	}

	public void postFacebookRegisterRequired() {
		facebookRegisterRequired.postValue(new Event<>(true));
	}

	public void postGoogleLoginReady() {
		googleLoginReady.postValue(new Event<>(true));
	}

	public void postGoogleRegisterRequired() {
		googleRegisterRequired.postValue(new Event<>(true));
	}
}

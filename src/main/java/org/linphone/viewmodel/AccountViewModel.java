/*
 * Exposes account operations to the UI as LiveData: balance, credit link, logout, deletion, data
 * erasure, caller ID and currency change. Each operation forwards to one AccountRepository call
 * and turns its success or failure callback into a wrapped event. Every guarded operation shares
 * the single isLoading flag. A call returns with no effect while the flag is true; otherwise it
 * sets the flag synchronously, and each callback clears it with postValue before posting its
 * result, so a second guarded request made before the first finishes is dropped. Results use
 * postValue, which LiveData accepts from any thread.
 */
package org.linphone.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import org.linphone.repository.AccountRepository;
import org.linphone.utils.Event;

public class AccountViewModel extends AndroidViewModel {

	/**
	 * Shared by every operation except logout. It is true from the moment a guarded request starts
	 * until the false posted by its callback is applied.
	 */
	public final MutableLiveData<Boolean> isLoading = new MutableLiveData<>(false);

	public final MutableLiveData<Event<String>> balanceReady = new MutableLiveData<>();
	public final MutableLiveData<Event<Boolean>> balanceError = new MutableLiveData<>();

	public final MutableLiveData<Event<String>> creditUrlReady = new MutableLiveData<>();
	public final MutableLiveData<Event<Boolean>> creditUrlError = new MutableLiveData<>();

	public final MutableLiveData<Event<Boolean>> logoutEvent = new MutableLiveData<>();

	public final MutableLiveData<Event<Boolean>> accountDeleted = new MutableLiveData<>();
	public final MutableLiveData<Event<Boolean>> accountDeleteError = new MutableLiveData<>();

	public final MutableLiveData<Event<Boolean>> dataErased = new MutableLiveData<>();
	public final MutableLiveData<Event<Boolean>> dataEraseError = new MutableLiveData<>();

	public final MutableLiveData<Event<String>> callerIdLoaded = new MutableLiveData<>();
	public final MutableLiveData<Event<String>> callerIdUpdated = new MutableLiveData<>();
	public final MutableLiveData<Event<String>> callerIdConfirmed = new MutableLiveData<>();
	public final MutableLiveData<Event<Boolean>> callerIdError = new MutableLiveData<>();

	public final MutableLiveData<Event<Boolean>> currencyChanged = new MutableLiveData<>();
	public final MutableLiveData<Event<Boolean>> currencyChangeError = new MutableLiveData<>();

	/**
	 * Created with the view model and used for every request; apart from the Application and the
	 * method arguments, no state here is passed to it.
	 */
	private final AccountRepository repository = new AccountRepository();

	public AccountViewModel(@NonNull Application application) {
		super(application);
	}

	// === BALANCE ===

	public void getBalance() {
		// Drops the call silently, with no error event, while any guarded request is running, not
		// only a balance fetch.
		if (Boolean.TRUE.equals(isLoading.getValue())) return;
		// setValue applies immediately, so any later call on the main thread already sees true
		// before the callback fires.
		isLoading.setValue(true);
		repository.getBalance(getApplication(),
			balance -> {
				isLoading.postValue(false);
				balanceReady.postValue(new Event<>(balance));
			},
			() -> {
				isLoading.postValue(false);
				balanceError.postValue(new Event<>(true));
			}
		);
	}

	// === CREDIT URL ===

	public void getCreditUrl() {
		if (Boolean.TRUE.equals(isLoading.getValue())) return;
		isLoading.setValue(true);
		repository.getCreditUrl(getApplication(),
			url -> {
				isLoading.postValue(false);
				creditUrlReady.postValue(new Event<>(url));
			},
			() -> {
				isLoading.postValue(false);
				creditUrlError.postValue(new Event<>(true));
			}
		);
	}

	// === LOGOUT ===

	public void logout() {
		// There is no loading guard and no failure path; logoutEvent is posted only when the
		// repository invokes its single callback.
		repository.logout(() -> logoutEvent.postValue(new Event<>(true)));
	}

	// === DELETE ACCOUNT ===

	public void deleteAccount() {
		if (Boolean.TRUE.equals(isLoading.getValue())) return;
		isLoading.setValue(true);
		// Deletion and erasure report only success or failure; no detail from the repository
		// reaches the UI.
		repository.deleteAccount(getApplication(),
			() -> {
				isLoading.postValue(false);
				accountDeleted.postValue(new Event<>(true));
			},
			() -> {
				isLoading.postValue(false);
				accountDeleteError.postValue(new Event<>(true));
			}
		);
	}

	// === ERASE DATA ===

	public void eraseData() {
		if (Boolean.TRUE.equals(isLoading.getValue())) return;
		isLoading.setValue(true);
		repository.eraseData(getApplication(),
			() -> {
				isLoading.postValue(false);
				dataErased.postValue(new Event<>(true));
			},
			() -> {
				isLoading.postValue(false);
				dataEraseError.postValue(new Event<>(true));
			}
		);
	}

	// === CALLER ID ===

	public void getCallerId() {
		if (Boolean.TRUE.equals(isLoading.getValue())) return;
		isLoading.setValue(true);
		repository.getCallerId(getApplication(),
			callerId -> {
				isLoading.postValue(false);
				callerIdLoaded.postValue(new Event<>(callerId));
			},
			() -> {
				isLoading.postValue(false);
				// Failure is reported on the success channel as the string KO instead of on
				// callerIdError, so observers of callerIdLoaded must compare the value against KO.
				callerIdLoaded.postValue(new Event<>("KO"));
			}
		);
	}

	/**
	 * The first three repository callbacks map, in order, to the callerIdUpdated values OK,
	 * KO_NUM_EXI and KO_INVALID; only the fourth uses callerIdError.
	 */
	public void updateCallerId(String number) {
		if (Boolean.TRUE.equals(isLoading.getValue())) return;
		isLoading.setValue(true);
		repository.updateCallerId(getApplication(), number,
			() -> {
				isLoading.postValue(false);
				callerIdUpdated.postValue(new Event<>("OK"));
			},
			() -> {
				isLoading.postValue(false);
				callerIdUpdated.postValue(new Event<>("KO_NUM_EXI"));
			},
			() -> {
				isLoading.postValue(false);
				callerIdUpdated.postValue(new Event<>("KO_INVALID"));
			},
			() -> {
				isLoading.postValue(false);
				callerIdError.postValue(new Event<>(true));
			}
		);
	}

	/**
	 * A rejected confirmation posts KO on callerIdConfirmed, while the third callback posts
	 * callerIdError instead.
	 */
	public void confirmCallerId(String number, String code) {
		if (Boolean.TRUE.equals(isLoading.getValue())) return;
		isLoading.setValue(true);
		// The repository takes the code before the number, the reverse of this method's parameter
		// order.
		repository.confirmCallerId(getApplication(), code, number,
			confirmedId -> {
				isLoading.postValue(false);
				callerIdConfirmed.postValue(new Event<>(confirmedId));
			},
			() -> {
				isLoading.postValue(false);
				callerIdConfirmed.postValue(new Event<>("KO"));
			},
			() -> {
				isLoading.postValue(false);
				callerIdError.postValue(new Event<>(true));
			}
		);
	}

	// === CURRENCY ===

	public void changeCurrency(String login, String currency) {
		if (Boolean.TRUE.equals(isLoading.getValue())) return;
		isLoading.setValue(true);
		// login and currency are forwarded as given, and success and failure each post a bare
		// true.
		repository.changeCurrency(getApplication(), login, currency,
			() -> {
				isLoading.postValue(false);
				currencyChanged.postValue(new Event<>(true));
			},
			() -> {
				isLoading.postValue(false);
				currencyChangeError.postValue(new Event<>(true));
			}
		);
	}
}

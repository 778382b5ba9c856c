/*
 * Drives airtime top-up, data bundle purchase and promotion banners for the UI. It calls
 * AirtimeRepository, plus HistoryRepository during discovery, and turns each callback into
 * LiveData. Each operation sets isLoading synchronously and clears it with postValue in whichever
 * callback runs. No method here checks isLoading before starting, so overlapping requests share
 * one flag and the first to finish clears it. Successes post one event per step (list, estimate,
 * confirm). Airtime and data failures all go to the single errorEvent, tagged with an
 * AirtimeErrorType, and no method checks that an earlier step has run.
 */
package org.linphone.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import org.linphone.repository.AirtimeRepository;
import org.linphone.repository.HistoryRepository;
import org.linphone.utils.Event;

public class AirtimeViewModel extends AndroidViewModel {

	public final MutableLiveData<Boolean> isLoading = new MutableLiveData<>(false);

	// [airtimeAvailable, dataAvailable]
	public final MutableLiveData<Event<boolean[]>> servicesAvailable = new MutableLiveData<>();

	public final MutableLiveData<Event<Boolean>> airtimeListReady = new MutableLiveData<>();
	public final MutableLiveData<Event<Boolean>> estimationReady = new MutableLiveData<>();
	public final MutableLiveData<Event<Boolean>> airtimeConfirmed = new MutableLiveData<>();

	public final MutableLiveData<Event<Boolean>> dataBundleListReady = new MutableLiveData<>();
	public final MutableLiveData<Event<Boolean>> dataEstimationReady = new MutableLiveData<>();
	public final MutableLiveData<Event<Boolean>> dataBundleConfirmed = new MutableLiveData<>();
	public final MutableLiveData<Event<Boolean>> dataBundleSubmitted = new MutableLiveData<>();

	/**
	 * Carries every airtime and data bundle failure; the AirtimeErrorType says which step failed,
	 * so one observer can handle them all.
	 */
	public final MutableLiveData<Event<AirtimeErrorType>> errorEvent = new MutableLiveData<>();

	// === PROMOTION BANNERS ===
	public final MutableLiveData<Integer> promoBannerCount = new MutableLiveData<>();
	/**
	 * promoBannerCount holds the raw count as lasting state, while these two one-off events tell
	 * whether a full load found at least one banner.
	 */
	public final MutableLiveData<Event<Boolean>> promotionListReady = new MutableLiveData<>();
	public final MutableLiveData<Event<Boolean>> promotionLoadFailed = new MutableLiveData<>();

	/**
	 * One value per failing step (list, estimation and final confirmation) for airtime and for
	 * data bundles. Discovery and promotion failures never use it.
	 */
	public enum AirtimeErrorType {
		AIRTIME_LIST_FAILED,
		DATA_LIST_FAILED,
		AIRTIME_ESTIMATION_FAILED,
		DATA_ESTIMATION_FAILED,
		AIRTIME_FAILED,
		DATA_FAILED
	}

	public String selectedAmount = "";

	private final AirtimeRepository repository = new AirtimeRepository();
	private final HistoryRepository historyRepository = new HistoryRepository();

	public AirtimeViewModel(@NonNull Application application) {
		super(application);
	}

	// === DISCOVERY ===

	public void discoverServices(String phoneNumber) {
		// isLoading stays true across both chained requests; only the discovery callbacks clear
		// it, and the history step never does.
		isLoading.setValue(true);
		// First consult airtime history, then discover services
		historyRepository.loadAirtimeHistory(getApplication(),
			history -> {
				// The history result only feeds a log line with its size; it changes neither what
				// discovery is asked nor what is posted.
				android.util.Log.d("AirtimeViewModel", "Airtime history consulted: " + history.size() + " entries");
				// Continue with the usual discovery
				repository.discoverServices(getApplication(), phoneNumber,
					(airtimeAvailable, dataAvailable) -> {
						isLoading.postValue(false);
						servicesAvailable.postValue(new Event<>(new boolean[]{airtimeAvailable, dataAvailable}));
					},
					() -> {
						isLoading.postValue(false);
						// When discovery fails, both services are reported as available ({true,
						// true}) rather than as an error, so the UI still offers airtime and data.
						servicesAvailable.postValue(new Event<>(new boolean[]{true, true}));
					}
				);
			},
			() -> {
				// History consultation failed, continue anyway with discovery
				android.util.Log.w("AirtimeViewModel", "Airtime history consultation failed, continuing...");
				// Same discovery call and handlers as the success branch, so a failed history load
				// ends in the same outcome as a successful one.
				repository.discoverServices(getApplication(), phoneNumber,
					(airtimeAvailable, dataAvailable) -> {
						isLoading.postValue(false);
						servicesAvailable.postValue(new Event<>(new boolean[]{airtimeAvailable, dataAvailable}));
					},
					() -> {
						isLoading.postValue(false);
						servicesAvailable.postValue(new Event<>(new boolean[]{true, true}));
					}
				);
			}
		);
	}

	// === AIRTIME ===

	public void getAirtimeList(String phoneNumber, String currency) {
		isLoading.setValue(true);
		repository.getAirtimeList(getApplication(), phoneNumber, currency,
			() -> {
				isLoading.postValue(false);
				airtimeListReady.postValue(new Event<>(true));
			},
			() -> {
				isLoading.postValue(false);
				errorEvent.postValue(new Event<>(AirtimeErrorType.AIRTIME_LIST_FAILED));
			}
		);
	}

	/**
	 * Takes a free amount string, whereas the data bundle estimate takes a productId; a failure is
	 * tagged AIRTIME_ESTIMATION_FAILED.
	 */
	public void estimateAirtime(String phoneNumber, String amount, String currency) {
		isLoading.setValue(true);
		repository.estimateAirtime(getApplication(), phoneNumber, amount, currency,
			() -> {
				isLoading.postValue(false);
				estimationReady.postValue(new Event<>(true));
			},
			() -> {
				isLoading.postValue(false);
				errorEvent.postValue(new Event<>(AirtimeErrorType.AIRTIME_ESTIMATION_FAILED));
			}
		);
	}

	public void confirmAirtime(String phoneNumber, String amount, String currency) {
		isLoading.setValue(true);
		repository.confirmAirtime(getApplication(), phoneNumber, amount, currency,
			() -> {
				isLoading.postValue(false);
				airtimeConfirmed.postValue(new Event<>(true));
			},
			() -> {
				isLoading.postValue(false);
				errorEvent.postValue(new Event<>(AirtimeErrorType.AIRTIME_FAILED));
			}
		);
	}

	// === DATA BUNDLES ===

	public void getDataBundleList(String phoneNumber, String currency) {
		isLoading.setValue(true);
		repository.getDataBundleList(getApplication(), phoneNumber, currency,
			() -> {
				isLoading.postValue(false);
				dataBundleListReady.postValue(new Event<>(true));
			},
			() -> {
				isLoading.postValue(false);
				errorEvent.postValue(new Event<>(AirtimeErrorType.DATA_LIST_FAILED));
			}
		);
	}

	public void estimateDataBundle(String phoneNumber, String productId, String currency) {
		isLoading.setValue(true);
		repository.estimateDataBundle(getApplication(), phoneNumber, productId, currency,
			() -> {
				isLoading.postValue(false);
				dataEstimationReady.postValue(new Event<>(true));
			},
			() -> {
				isLoading.postValue(false);
				errorEvent.postValue(new Event<>(AirtimeErrorType.DATA_ESTIMATION_FAILED));
			}
		);
	}

	public void getPromotionList() {
		isLoading.setValue(true);
		repository.getPromotionList(getApplication(),
			count -> {
				isLoading.postValue(false);
				promoBannerCount.postValue(count);
				// A count of zero is treated as a failure. For example, count 0 posts
				// promoBannerCount 0 and then promotionLoadFailed, while count 3 posts 3 and then
				// promotionListReady.
				if (count > 0) {
					promotionListReady.postValue(new Event<>(true));
				} else {
					promotionLoadFailed.postValue(new Event<>(true));
				}
			},
			() -> {
				isLoading.postValue(false);
				promotionLoadFailed.postValue(new Event<>(true));
			}
		);
	}

	/** Silent refresh — updates promoBannerCount without showing loading spinner */
	public void refreshPromoBanner() {
		// Leaves isLoading untouched and ignores failures, so on error promoBannerCount keeps its
		// previous value and no event fires.
		repository.getPromotionList(getApplication(),
			count -> promoBannerCount.postValue(count),
			() -> {}
		);
	}

	/**
	 * The repository can report success as either onConfirmed or onSubmitted, and each posts its
	 * own event so the UI can tell the two outcomes apart. Failure posts DATA_FAILED on
	 * errorEvent.
	 */
	public void confirmDataBundle(String phoneNumber, String productId, String price, String currency) {
		isLoading.setValue(true);
		repository.confirmDataBundle(getApplication(), phoneNumber, productId, price, currency,
			new AirtimeRepository.OnDataBundleSent() {
				@Override
				public void onConfirmed() {
					isLoading.postValue(false);
					dataBundleConfirmed.postValue(new Event<>(true));
				}
				@Override
				public void onSubmitted() {
					isLoading.postValue(false);
					dataBundleSubmitted.postValue(new Event<>(true));
				}
				@Override
				public void onFailed() {
					isLoading.postValue(false);
					errorEvent.postValue(new Event<>(AirtimeErrorType.DATA_FAILED));
				}
			}
		);
	}
}

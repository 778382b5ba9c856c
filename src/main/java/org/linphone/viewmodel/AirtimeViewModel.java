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

	public final MutableLiveData<Event<AirtimeErrorType>> errorEvent = new MutableLiveData<>();

	// === PROMOTION BANNERS ===
	public final MutableLiveData<Integer> promoBannerCount = new MutableLiveData<>();
	public final MutableLiveData<Event<Boolean>> promotionListReady = new MutableLiveData<>();
	public final MutableLiveData<Event<Boolean>> promotionLoadFailed = new MutableLiveData<>();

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

	public void discoverServices(String partnerId) {
		isLoading.setValue(true);
		// First consult airtime history, then discover services
		historyRepository.loadAirtimeHistory(getApplication(),
			history -> {
				android.util.Log.d("AirtimeViewModel", "Airtime history consulted: " + history.size() + " entries");
				// Continue with the usual discovery
				repository.discoverServices(getApplication(), partnerId,
					(airtimeAvailable, dataAvailable) -> {
						isLoading.postValue(false);
						servicesAvailable.postValue(new Event<>(new boolean[]{airtimeAvailable, dataAvailable}));
					},
					() -> {
						isLoading.postValue(false);
						servicesAvailable.postValue(new Event<>(new boolean[]{true, true}));
					}
				);
			},
			() -> {
				// History consultation failed, continue anyway with discovery
				android.util.Log.w("AirtimeViewModel", "Airtime history consultation failed, continuing...");
				repository.discoverServices(getApplication(), partnerId,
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

	public void getAirtimeList(String partnerId, String countryCode) {
		isLoading.setValue(true);
		repository.getAirtimeList(getApplication(), partnerId, countryCode,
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

	public void estimateAirtime(String partnerId, String amount, String prefix) {
		isLoading.setValue(true);
		repository.estimateAirtime(getApplication(), partnerId, amount, prefix,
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

	public void confirmAirtime(String partnerId, String amount, String prefix) {
		isLoading.setValue(true);
		repository.confirmAirtime(getApplication(), partnerId, amount, prefix,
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

	public void getDataBundleList(String partnerId, String countryCode) {
		isLoading.setValue(true);
		repository.getDataBundleList(getApplication(), partnerId, countryCode,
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

	public void estimateDataBundle(String partnerId, String productId, String prefix) {
		isLoading.setValue(true);
		repository.estimateDataBundle(getApplication(), partnerId, productId, prefix,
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
		repository.getPromotionList(getApplication(),
			count -> promoBannerCount.postValue(count),
			() -> {}
		);
	}

	public void confirmDataBundle(String partnerId, String productId, String prefix, String price) {
		isLoading.setValue(true);
		repository.confirmDataBundle(getApplication(), partnerId, productId, prefix, price,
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

/*
 * Drives the eSIM screens through EsimRepository: the country list, the plans for a country, a
 * purchase and the purchase history. All four operations share one isLoading flag and return early
 * when it is already true, so only one request of any kind runs at a time and a call made
 * meanwhile is dropped, not queued. The first three read the currency stored under Config.DEVISE,
 * falling back to EUR. Callbacks clear the flag with postValue and publish an Event.
 */
package org.linphone.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.linphone.repository.EsimRepository;
import org.linphone.utils.Config;
import org.linphone.utils.EsimHistoryLog;
import org.linphone.utils.Event;
import org.linphone.utils.Utils;

public class EsimViewModel extends AndroidViewModel {

    private final EsimRepository repository;

    /**
     * The single guard for all four operations; a pending plans request, for example, makes
     * purchase return without doing anything.
     */
    public final MutableLiveData<Boolean> isLoading = new MutableLiveData<>(false);
    public final MutableLiveData<Event<List<String>>> esimCountries = new MutableLiveData<>();
    public final MutableLiveData<Event<JSONArray>> esimPlans = new MutableLiveData<>();
    public final MutableLiveData<Event<String>> purchaseSuccess = new MutableLiveData<>();
    /**
     * Failures from loadCountries, loadPlans and purchase all land here, so this stream alone does
     * not tell an observer which call failed.
     */
    public final MutableLiveData<Event<String>> error = new MutableLiveData<>();
    public final MutableLiveData<Event<List<EsimHistoryLog>>> esimHistory = new MutableLiveData<>();

    public EsimViewModel(@NonNull Application application) {
        super(application);
        this.repository = new EsimRepository();
    }

    public void loadCountries() {
        // Boolean.TRUE.equals treats a null value as not loading, so no unboxing is needed.
        if (Boolean.TRUE.equals(isLoading.getValue())) return;
        isLoading.setValue(true);
        String currency = Utils.getStringFromPreference(getApplication(), Config.DEVISE);
        // A missing or empty preference becomes "EUR"; a stored "USD" is passed through unchanged.
        if (currency == null || currency.isEmpty()) currency = "EUR";
        repository.listCountries(getApplication(), currency,
                countries -> {
                    isLoading.postValue(false);
                    esimCountries.postValue(new Event<>(countries));
                },
                errMsg -> {
                    isLoading.postValue(false);
                    error.postValue(new Event<>(errMsg));
                }
        );
    }

    public void loadPlans(String countryCode) {
        if (Boolean.TRUE.equals(isLoading.getValue())) return;
        isLoading.setValue(true);
        String currency = Utils.getStringFromPreference(getApplication(), Config.DEVISE);
        if (currency == null || currency.isEmpty()) currency = "EUR";
        repository.getEsimPlans(getApplication(), countryCode, currency,
                plans -> {
                    isLoading.postValue(false);
                    esimPlans.postValue(new Event<>(plans));
                },
                errMsg -> {
                    isLoading.postValue(false);
                    error.postValue(new Event<>(errMsg));
                }
        );
    }

    public void purchase(String productId, String country) {
        if (Boolean.TRUE.equals(isLoading.getValue())) return;
        isLoading.setValue(true);
        String currency = Utils.getStringFromPreference(getApplication(), Config.DEVISE);
        if (currency == null || currency.isEmpty()) currency = "EUR";
        // On success the repository's transaction id is handed to observers through
        // purchaseSuccess.
        repository.purchaseEsim(getApplication(), productId, country, currency,
                transactionId -> {
                    isLoading.postValue(false);
                    purchaseSuccess.postValue(new Event<>(transactionId));
                },
                errMsg -> {
                    isLoading.postValue(false);
                    error.postValue(new Event<>(errMsg));
                }
        );
    }

    /**
     * Unlike the other three, this method reads no currency.
     */
    public void loadHistory() {
        if (Boolean.TRUE.equals(isLoading.getValue())) return;
        isLoading.setValue(true);
        repository.getEsimHistory(getApplication(),
                logs -> {
                    isLoading.postValue(false);
                    esimHistory.postValue(new Event<>(logs));
                },
                errMsg -> {
                    isLoading.postValue(false);
                    // A failed history load posts an empty list instead of writing to error, so
                    // observers see the same result as having no purchases and no message is
                    // shown.
                    esimHistory.postValue(new Event<>(new ArrayList<>()));
                }
        );
    }
}

package org.linphone.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.HashSet;
import java.util.Set;

import org.linphone.repository.PriceRepository;
import org.linphone.utils.Event;

/**
 * Looks up call prices, per-number phone prices and price-search results through PriceRepository.
 * All three share isLoading.
 */
public class PriceViewModel extends AndroidViewModel {

    private final PriceRepository repository;

    public final MutableLiveData<Boolean> isLoading = new MutableLiveData<>(false);

    // Deduplication set: tracks in-flight numbers so duplicate requests are ignored
    private final Set<String> phonePricePending = new HashSet<>();

    public final MutableLiveData<String> callPriceData = new MutableLiveData<>();

    public final MutableLiveData<PriceData> phonePriceData = new MutableLiveData<>();

    public final MutableLiveData<Event<Boolean>> priceNumberError = new MutableLiveData<>();
    public final MutableLiveData<Event<Boolean>> priceNetworkError = new MutableLiveData<>();

    // Price-search result
    public final MutableLiveData<Event<PriceRepository.DisplayPriceResult>> displayPriceData = new MutableLiveData<>();
    public final MutableLiveData<Event<PriceRepository.DisplayPriceError>>  displayPriceError = new MutableLiveData<>();

    public PriceViewModel(@NonNull Application application) {
        super(application);
        this.repository = new PriceRepository();
    }

    public void getCallPrice(String destinationNum, String language) {
        // A call made while any price request is running, including a phone lookup, is dropped.
        if (Boolean.TRUE.equals(isLoading.getValue())) return;
        isLoading.setValue(true);
        repository.getCallPrice(getApplication(), destinationNum, language,
                result -> {
                    isLoading.postValue(false);
                    // This is a plain String rather than an Event, so the last price stays
                    // available to new observers.
                    callPriceData.postValue(result);
                },
                () -> {
                    isLoading.postValue(false);
                    // priceNumberError is shared with getPhonePrice, so observers cannot tell
                    // which lookup failed.
                    priceNumberError.postValue(new Event<>(true));
                },
                () -> {
                    isLoading.postValue(false);
                    priceNetworkError.postValue(new Event<>(true));
                }
        );
    }

    public void getPhonePrice(String dialedNumber, String language) {
        // Reject duplicate in-flight requests for the same number
        if (phonePricePending.contains(dialedNumber)) return;
        // The callbacks use setValue, which is only allowed on the main thread, so they must
        // arrive there. That keeps this unsynchronized HashSet confined to a single thread.
        phonePricePending.add(dialedNumber);
        // getPhonePrice ignores isLoading but still sets it. Different numbers can be in flight
        // together, and the first one to finish clears the flag.
        isLoading.setValue(true);
        repository.getPhonePrice(getApplication(), dialedNumber, language,
                (number, price, filename, remainTime, passEnabled, passPrice) -> {
                    // Every branch must remove the number, or later lookups for it would be
                    // ignored forever.
                    phonePricePending.remove(dialedNumber);
                    isLoading.setValue(false);
                    phonePriceData.setValue(new PriceData(number, price, filename, remainTime, passEnabled, passPrice));
                },
                () -> {
                    phonePricePending.remove(dialedNumber);
                    isLoading.setValue(false);
                    priceNumberError.setValue(new Event<>(true));
                },
                () -> {
                    phonePricePending.remove(dialedNumber);
                    isLoading.setValue(false);
                    priceNetworkError.setValue(new Event<>(true));
                }
        );
    }

    public void getDisplayPrice(String country, String currency, String language,
                                String countryName, String alphaCode) {
        // There is no in-flight check, so repeated searches each start a request.
        isLoading.setValue(true);
        repository.getDisplayPrice(getApplication(), country, currency, language, countryName, alphaCode,
                result -> {
                    isLoading.postValue(false);
                    displayPriceData.postValue(new Event<>(result));
                },
                err -> {
                    isLoading.postValue(false);
                    displayPriceError.postValue(new Event<>(err));
                }
        );
    }

    // Data carrier for the phone-lookup result
    public static class PriceData {
        public final String number;
        public final String price;
        public final String filename;
        public final String remaintime;
        public final int    passEnabled;
        public final String passPrice;

        public PriceData(String number, String price, String filename, String remaintime,
                         int passEnabled, String passPrice) {
            this.number     = number;
            this.price      = price;
            this.filename   = filename;
            this.remaintime = remaintime;
            this.passEnabled = passEnabled;
            this.passPrice  = passPrice;
        }
    }
}

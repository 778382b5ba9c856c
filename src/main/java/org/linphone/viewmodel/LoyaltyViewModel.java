/*
 * Fetches loyalty points with their expiration date, and the loyalty log, through
 * LoyaltyRepository. Points arrive as a LoyaltyInfo wrapped in an Event, and on failure a
 * placeholder LoyaltyInfo is posted instead of an error. Both methods set the shared isLoading
 * flag, but only loadLoyaltyInfo checks it first.
 */
package org.linphone.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import org.linphone.repository.LoyaltyRepository;
import org.linphone.utils.Event;

public class LoyaltyViewModel extends AndroidViewModel {

    private final LoyaltyRepository repository;

    public final MutableLiveData<Boolean> isLoading        = new MutableLiveData<>(false);
    public final MutableLiveData<Event<LoyaltyInfo>> loyaltyInfo = new MutableLiveData<>();
    /**
     * Not wrapped in an Event, unlike loyaltyInfo; a failed load replaces the list with an empty
     * one.
     */
    public final MutableLiveData<List<LoyaltyRepository.LoyaltyLogEntry>> loyaltyLogs = new MutableLiveData<>();

    public LoyaltyViewModel(@NonNull Application application) {
        super(application);
        this.repository = new LoyaltyRepository();
    }

    public void loadLoyaltyInfo() {
        if (Boolean.TRUE.equals(isLoading.getValue())) return;
        isLoading.setValue(true);
        repository.getLoyaltyInfo(getApplication(),
                (points, expirationDate) -> {
                    isLoading.postValue(false);
                    loyaltyInfo.postValue(new Event<>(new LoyaltyInfo(points, expirationDate)));
                },
                () -> {
                    isLoading.postValue(false);
                    // On failure observers receive points "0" and expiration "", so a screen shows
                    // zero points instead of an error.
                    loyaltyInfo.postValue(new Event<>(new LoyaltyInfo("0", "")));
                }
        );
    }

    public void loadLoyaltyLogs() {
        // No guard here, so this may start while loadLoyaltyInfo is running; the first callback to
        // finish clears isLoading for both.
        isLoading.setValue(true);
        repository.getLoyaltyLogs(getApplication(),
                logs -> {
                    isLoading.postValue(false);
                    loyaltyLogs.postValue(logs);
                },
                () -> {
                    isLoading.postValue(false);
                    loyaltyLogs.postValue(new ArrayList<>());
                }
        );
    }

    /**
     * Holds the two values exactly as the repository's callback delivered them, both as strings.
     */
    public static class LoyaltyInfo {
        public final String points;
        public final String expirationDate;

        public LoyaltyInfo(String points, String expirationDate) {
            this.points = points;
            this.expirationDate = expirationDate;
        }
    }
}

/*
 * Bridges an SMS screen to SmsRepository. Each public method sets a loading flag on the calling
 * thread, hands the request to the repository with one callback per outcome, and those callbacks
 * clear the flag and publish an Event or the loaded data. setValue is used before the call because
 * it takes effect at once and must run on the main thread, while the callbacks use postValue so
 * they may run on any thread. isSmsLoading is shared by loading and deleting, so a load requested
 * while a delete is running is skipped.
 */
package org.linphone.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.List;

import org.linphone.repository.SmsRepository;
import org.linphone.utils.Event;
import org.linphone.utils.SMS;

public class ChatViewModel extends AndroidViewModel {

    private final SmsRepository repository;

    /**
     * Kept apart from isSmsLoading, so a send in progress never blocks loadSMS or deleteSMS.
     */
    public final MutableLiveData<Boolean> isSendingLoading = new MutableLiveData<>(false);
    /**
     * Replaced as a whole on each successful load and left unchanged on failure; it stays null
     * until the first load succeeds.
     */
    public final MutableLiveData<HashMap<String, List<SMS>>> smsEntries = new MutableLiveData<>();

    public final MutableLiveData<Boolean> isSmsLoading = new MutableLiveData<>(false);

    /**
     * smsSent, smsKO and smsFailed match, in order, the first, second and third callbacks that
     * sendSMS passes to the repository.
     */
    public final MutableLiveData<Event<Boolean>> smsSent = new MutableLiveData<>();
    public final MutableLiveData<Event<Boolean>> smsKO = new MutableLiveData<>();
    public final MutableLiveData<Event<Boolean>> smsFailed = new MutableLiveData<>();
    public final MutableLiveData<Event<Boolean>> smsLoadFailed = new MutableLiveData<>();

    public final MutableLiveData<Event<Boolean>> smsDeleted = new MutableLiveData<>();
    public final MutableLiveData<Event<Boolean>> smsDeleteFailed = new MutableLiveData<>();
    public final MutableLiveData<Event<Boolean>> smsDeleteUnauthorized = new MutableLiveData<>();

    public ChatViewModel(@NonNull Application application) {
        super(application);
        this.repository = new SmsRepository();
    }

    /**
     * There is no in-flight guard here, so every call starts a new request, and isSendingLoading
     * turns false as soon as any one of them finishes.
     */
    public void sendSMS(String destination, String text) {
        isSendingLoading.setValue(true);
        repository.sendSMS(getApplication(), destination, text,
                () -> {
                    isSendingLoading.postValue(false);
                    smsSent.postValue(new Event<>(true));
                },
                () -> {
                    isSendingLoading.postValue(false);
                    smsKO.postValue(new Event<>(true));
                },
                () -> {
                    isSendingLoading.postValue(false);
                    smsFailed.postValue(new Event<>(true));
                }
        );
    }

    public void loadSMS() {
        Boolean currentlyLoading = isSmsLoading.getValue();
        // Returns while a load or delete is running; the null check keeps a null value from being
        // unboxed into a NullPointerException.
        if (currentlyLoading != null && currentlyLoading) return;
        isSmsLoading.setValue(true);
        repository.loadSMS(getApplication(),
                result -> {
                    isSmsLoading.postValue(false);
                    smsEntries.postValue(result);
                },
                () -> {
                    isSmsLoading.postValue(false);
                    smsLoadFailed.postValue(new Event<>(true));
                }
        );
    }

    public void deleteSMS(String destination) {
        // Sets the same flag loadSMS checks but does not check it itself, so a delete can start
        // while a load is running.
        isSmsLoading.setValue(true);
        repository.deleteSMS(getApplication(), destination,
                () -> {
                    isSmsLoading.postValue(false);
                    smsDeleted.postValue(new Event<>(true));
                },
                () -> {
                    isSmsLoading.postValue(false);
                    smsDeleteFailed.postValue(new Event<>(true));
                },
                () -> {
                    isSmsLoading.postValue(false);
                    smsDeleteUnauthorized.postValue(new Event<>(true));
                }
        );
    }
}

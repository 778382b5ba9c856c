/*
 * Loads three independent histories (calls, airtime and eSIM) through HistoryRepository, each into
 * its own LiveData list. A private boolean per history makes a repeat request for the same history
 * return while one is running, while different histories may load at the same time. On failure
 * each method posts an empty list instead of reporting an error.
 */
package org.linphone.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;

import org.json.JSONObject;
import org.linphone.repository.HistoryRepository;
import org.linphone.utils.EsimHistoryLog;

public class HistoryViewModel extends AndroidViewModel {

    private final HistoryRepository repository;

    /**
     * Shared by all three loads and set to false by whichever load finishes first, whatever the
     * state of the other two guards.
     */
    public final MutableLiveData<Boolean> isLoading            = new MutableLiveData<>(false);
    public final MutableLiveData<ArrayList<JSONObject>> callHistory   = new MutableLiveData<>();
    public final MutableLiveData<ArrayList<JSONObject>> airtimeHistory = new MutableLiveData<>();
    public final MutableLiveData<ArrayList<EsimHistoryLog>> esimHistory = new MutableLiveData<>();

    // each history loads once at a time; isLoading shows that one is loading
    private boolean callLoading, airtimeLoading, esimLoading;

    public HistoryViewModel(@NonNull Application application) {
        super(application);
        this.repository = new HistoryRepository();
    }

    public void loadCallHistory() {
        // This guard covers only call history; loadAirtimeHistory and loadEsimHistory can still
        // start meanwhile.
        if (callLoading) return;
        callLoading = true;
        isLoading.setValue(true);
        repository.loadCallHistory(getApplication(),
                items -> {
                    // The guard is cleared before the result is posted, so a new request can start
                    // again once this callback runs.
                    callLoading = false;
                    isLoading.postValue(false);
                    callHistory.postValue(items);
                },
                () -> {
                    callLoading = false;
                    isLoading.postValue(false);
                    // A failure and an empty history look alike to observers, since both deliver
                    // an empty list.
                    callHistory.postValue(new ArrayList<>());
                }
        );
    }

    public void loadAirtimeHistory() {
        if (airtimeLoading) return;
        airtimeLoading = true;
        isLoading.setValue(true);
        repository.loadAirtimeHistory(getApplication(),
                items -> {
                    airtimeLoading = false;
                    isLoading.postValue(false);
                    airtimeHistory.postValue(items);
                },
                () -> {
                    airtimeLoading = false;
                    isLoading.postValue(false);
                    airtimeHistory.postValue(new ArrayList<>());
                }
        );
    }

    public void loadEsimHistory() {
        if (esimLoading) return;
        esimLoading = true;
        isLoading.setValue(true);
        repository.loadEsimHistory(getApplication(),
                items -> {
                    esimLoading = false;
                    isLoading.postValue(false);
                    esimHistory.postValue(items);
                },
                () -> {
                    esimLoading = false;
                    isLoading.postValue(false);
                    // An empty list replaces any eSIM history posted earlier.
                    esimHistory.postValue(new ArrayList<>());
                }
        );
    }
}

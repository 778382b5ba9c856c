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

    public final MutableLiveData<Boolean> isLoading            = new MutableLiveData<>(false);
    public final MutableLiveData<ArrayList<JSONObject>> callHistory   = new MutableLiveData<>();
    public final MutableLiveData<ArrayList<JSONObject>> airtimeHistory = new MutableLiveData<>();
    public final MutableLiveData<ArrayList<EsimHistoryLog>> esimHistory = new MutableLiveData<>();

    public HistoryViewModel(@NonNull Application application) {
        super(application);
        this.repository = new HistoryRepository();
    }

    public void loadCallHistory() {
        if (Boolean.TRUE.equals(isLoading.getValue())) return;
        isLoading.setValue(true);
        repository.loadCallHistory(getApplication(),
                items -> {
                    isLoading.postValue(false);
                    callHistory.postValue(items);
                },
                () -> {
                    isLoading.postValue(false);
                    callHistory.postValue(new ArrayList<>());
                }
        );
    }

    public void loadAirtimeHistory() {
        if (Boolean.TRUE.equals(isLoading.getValue())) return;
        isLoading.setValue(true);
        repository.loadAirtimeHistory(getApplication(),
                items -> {
                    isLoading.postValue(false);
                    airtimeHistory.postValue(items);
                },
                () -> {
                    isLoading.postValue(false);
                    airtimeHistory.postValue(new ArrayList<>());
                }
        );
    }

    public void loadEsimHistory() {
        if (Boolean.TRUE.equals(isLoading.getValue())) return;
        isLoading.setValue(true);
        repository.loadEsimHistory(getApplication(),
                items -> {
                    isLoading.postValue(false);
                    esimHistory.postValue(items);
                },
                () -> {
                    isLoading.postValue(false);
                    esimHistory.postValue(new ArrayList<>());
                }
        );
    }
}

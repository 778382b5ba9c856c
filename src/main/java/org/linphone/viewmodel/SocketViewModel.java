/*
 * Keeps a push socket open through SocketRepository for one email and republishes what arrives on
 * it: balance updates, popups and a forced-logout signal. connect stores the email, and
 * emitLogoutAllDevices, disconnect and onCleared pass that stored email back to the repository, so
 * each one acts on the email from the last accepted connect.
 */
package org.linphone.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import org.linphone.repository.SocketRepository;
import org.linphone.utils.Config;
import org.linphone.utils.Event;
import org.linphone.utils.Utils;

public class SocketViewModel extends AndroidViewModel {

    private final SocketRepository repository;
    /**
     * Null before the first accepted connect and after disconnect; in those states, the methods
     * below pass null to the repository.
     */
    private String connectedEmail;

    public final MutableLiveData<Event<SocketRepository.BalanceData>> balanceUpdate =
            new MutableLiveData<>();
    public final MutableLiveData<String> balanceRaw = new MutableLiveData<>();
    public final MutableLiveData<Event<SocketRepository.PopupData>> popupReceived =
            new MutableLiveData<>();
    public final MutableLiveData<Event<Boolean>> forceLogoutEvent =
            new MutableLiveData<>();

    public SocketViewModel(@NonNull Application application) {
        super(application);
        this.repository = new SocketRepository();
    }

    /**
     * Connect to the balance/push socket for the given email.
     */
    public void connect(String email) {
        // A null or empty email returns at once, leaving any earlier connection and connectedEmail
        // unchanged.
        if (email == null || email.isEmpty()) return;
        connectedEmail = email;

        repository.connect(getApplication(), email,

                data -> {
                    balanceUpdate.postValue(new Event<>(data));
                    // Read the raw balance JSON from preferences
                    String raw = Utils.getStringFromPreference(getApplication(), Config.JSON_BALANCE_RAW);
                    balanceRaw.postValue(raw);
                },

                data -> popupReceived.postValue(new Event<>(data)),

                () -> forceLogoutEvent.postValue(new Event<>(true))
        );
    }

    public void emitLogoutAllDevices() {
        // Uses the stored email, not a parameter, so it needs an earlier successful connect to
        // name an account.
        repository.emitLogoutAllDevices(connectedEmail);
    }

    /** Disconnect the balance socket. */
    public void disconnect() {
        repository.disconnect(connectedEmail);
        connectedEmail = null;
    }

    @Override
    protected void onCleared() {
        // Releases the socket when the model is discarded; after an explicit disconnect,
        // connectedEmail is already null here.
        repository.disconnect(connectedEmail);
        super.onCleared();
    }
}

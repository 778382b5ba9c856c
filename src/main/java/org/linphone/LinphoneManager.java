/*
 * Keeps one application-wide manager that owns a LinphoneCore and the doze-mode flag.
 * createAndStart builds it, and getInstance and getLc reach it afterwards. newOutgoingCall cleans
 * the number with formatAddress before passing it to the core's invite.
 */
package org.linphone;

import android.content.Context;

import org.linphone.core.LinphoneCore;
import org.linphone.mediastream.Log;

/**
 * Holds the VoIP core and places the calls; created by LinphoneActivity before its screens.
 */
public class LinphoneManager {
    private static LinphoneManager instance;

    private final Context applicationContext;
    private final LinphoneCore lc = new LinphoneCore();
    private boolean dozeModeEnabled;

    private LinphoneManager(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** Once for the application. */
    static synchronized LinphoneManager createAndStart(Context context) {
        // A new application context replaces the manager and its core; the same context returns
        // the existing one.
        if (instance == null || instance.applicationContext != context.getApplicationContext()) {
            instance = new LinphoneManager(context);
        }
        return instance;
    }

    public static synchronized LinphoneManager getInstance() {
        return instance;
    }

    /** The running LinphoneActivity (dialogs are built on it), else the application. */
    public Context getContext() {
        return LinphoneActivity.isInstanciated() ? LinphoneActivity.instance() : applicationContext;
    }

    public static LinphoneCore getLc() {
        // Throws NullPointerException when called before createAndStart;
        // getLcIfManagerNotDestroyedOrNull returns null instead.
        return getInstance().lc;
    }

    public static synchronized LinphoneCore getLcIfManagerNotDestroyedOrNull() {
        return instance == null ? null : instance.lc;
    }

    public void setDozeModeEnabled(boolean enabled) {
        // Only stored and logged here; isDozeModeEnabled reads it back.
        dozeModeEnabled = enabled;
        Log.i("[Manager] Doze mode " + (enabled ? "enabled" : "disabled"));
    }

    public boolean isDozeModeEnabled() {
        return dozeModeEnabled;
    }

    public void newOutgoingCall(String address) {
        // Example: "00 33 1 23 45 67 89" is invited as "+33123456789".
        lc.invite(LinphoneUtils.formatAddress(address));
    }
}

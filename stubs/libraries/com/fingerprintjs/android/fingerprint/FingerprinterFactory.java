/*
 * Stand-in for FingerprintJS Android (com.fingerprintjs.android:fingerprint), which no registry serves here:
 * only the members the app calls.
 */
package com.fingerprintjs.android.fingerprint;

import android.content.Context;

public final class FingerprinterFactory {
    private FingerprinterFactory() {
    }

    public static Fingerprinter create(Context context) {
        return new Fingerprinter(context.getApplicationContext());
    }
}

/*
 * Stand-in for FingerprintJS Android (com.fingerprintjs.android:fingerprint), which no registry serves here:
 * only the members the app calls.
 */
package com.fingerprintjs.android.fingerprint;

public final class DeviceIdResult {
    private final String deviceId;

    DeviceIdResult(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}

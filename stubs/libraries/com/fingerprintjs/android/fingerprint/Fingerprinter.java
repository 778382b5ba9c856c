/*
 * Stand-in for FingerprintJS Android (com.fingerprintjs.android:fingerprint), which no registry serves here:
 * only the members the app calls. The device id is a SHA-256 of the device's own identifiers
 * (Android id and build fields), so it stays the same across calls and installs on one device.
 */
package com.fingerprintjs.android.fingerprint;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class Fingerprinter {
    public enum Version { V_5 }

    private final Context context;

    Fingerprinter(Context context) {
        this.context = context;
    }

    @SuppressLint("HardwareIds")
    public void getDeviceId(Version version, Function1<DeviceIdResult, Unit> listener) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String source = version + "|" + androidId + "|" + Build.MANUFACTURER + "|" + Build.MODEL
                + "|" + Build.BOARD + "|" + Build.HARDWARE + "|" + Build.FINGERPRINT;
        listener.invoke(new DeviceIdResult(sha256(source)));
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

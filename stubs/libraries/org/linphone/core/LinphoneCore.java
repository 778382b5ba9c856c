/*
 * Stand-in for the Linphone VoIP engine (liblinphone's Java API, org.linphone.core), which no registry serves here:
 * a plain stand-in with only the members the app calls. Phone numbers and dial plans come from libphonenumber.
 */
package org.linphone.core;

public class LinphoneCore {
    private final LinphoneProxyConfig defaultProxyConfig = new LinphoneProxyConfig();
    private String currentCallAddress;

    public LinphoneProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    /** Places a call; no media flows in this stand-in, it keeps the call's destination. */
    public void invite(String destination) {
        currentCallAddress = destination;
    }

    public String getCurrentCallAddress() {
        return currentCallAddress;
    }
}

/*
 * Stand-in for the Linphone VoIP engine (liblinphone's Java API, org.linphone.core), which no registry serves here:
 * a plain stand-in with only the members the app calls. Phone numbers and dial plans come from libphonenumber.
 */
package org.linphone.core;

public class LinphoneCoreFactory {
    private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory();

    public static LinphoneCoreFactory instance() {
        return INSTANCE;
    }

    public void enableLogCollection(boolean enable) {
    }

    public void setDebugMode(boolean enable, String tag) {
    }
}

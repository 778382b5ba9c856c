/*
 * Stand-in for the Linphone VoIP engine (liblinphone's Java API, org.linphone.core), which no registry serves here:
 * a plain stand-in with only the members the app calls. Phone numbers and dial plans come from libphonenumber.
 */
package org.linphone.core;

public class DialPlan {
    private final String countryName;
    private final String countryCode;
    private final String countryCallingCode;

    public DialPlan(String countryName, String countryCode, String countryCallingCode) {
        this.countryName = countryName;
        this.countryCode = countryCode;
        this.countryCallingCode = countryCallingCode;
    }

    public String getCountryName() {
        return countryName;
    }

    /** ISO 3166 alpha-2 code. */
    public String getCountryCode() {
        return countryCode;
    }

    /** Calling code, digits only. */
    public String getCountryCallingCode() {
        return countryCallingCode;
    }
}

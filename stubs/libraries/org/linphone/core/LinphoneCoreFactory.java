/*
 * Stand-in for the Linphone VoIP engine (liblinphone's Java API, org.linphone.core), which no registry serves here:
 * a plain stand-in with only the members the app calls. Phone numbers and dial plans come from libphonenumber.
 */
package org.linphone.core;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class LinphoneCoreFactory {
    private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory();

    public static LinphoneCoreFactory instance() {
        return INSTANCE;
    }

    public void enableLogCollection(boolean enable) {
    }

    public void setDebugMode(boolean enable, String tag) {
    }

    /** One dial plan per region libphonenumber knows: English country name, ISO code, calling code; by name. */
    public DialPlan[] getAllDialPlan() {
        PhoneNumberUtil phones = PhoneNumberUtil.getInstance();
        List<DialPlan> plans = new ArrayList<>();
        for (String region : phones.getSupportedRegions()) {
            plans.add(new DialPlan(new Locale("", region).getDisplayCountry(Locale.ENGLISH), region,
                    String.valueOf(phones.getCountryCodeForRegion(region))));
        }
        plans.sort(Comparator.comparing(DialPlan::getCountryName));
        return plans.toArray(new DialPlan[0]);
    }
}

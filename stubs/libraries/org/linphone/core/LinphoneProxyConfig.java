/*
 * Stand-in for the Linphone VoIP engine (liblinphone's Java API, org.linphone.core), which no registry serves here:
 * a plain stand-in with only the members the app calls. Phone numbers and dial plans come from libphonenumber.
 */
package org.linphone.core;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class LinphoneProxyConfig {

    /** The number in E.164 form, read in the device's country when it has no international prefix; null when it is no phone number. */
    public String normalizePhoneNumber(String number) {
        if (number == null) {
            return null;
        }
        String digits = number.replaceAll("[\\s\\-().]", "");
        if (digits.startsWith("00")) {
            digits = "+" + digits.substring(2);
        }
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber parsed = util.parse(digits, Locale.getDefault().getCountry());
            return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return null;
        }
    }
}

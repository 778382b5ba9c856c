/*
 * Wraps the libphonenumber parser to validate phone numbers, rewrite them in a 00-prefixed
 * international form, and map numbers or calling codes to ISO region codes. Input is turned into a
 * parseable form first, and null is returned for unparsable or invalid input, except in
 * getRegionCodeForCallingCode, which falls back to the device locale's country.
 */
package org.linphone.utils;

import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class PhoneUtils {

    private PhoneUtils() {}

    public static String normalizeToDoubleZeroE164(String rawPhone, String fallbackRegionIso2) {
        if (rawPhone == null) return null;

        String input = rawPhone.trim();
        if (input.isEmpty()) return null;

        // Turning 00 into + lets the parser read the country code from the number itself, so the
        // fallback region only matters for national input.
        if (input.startsWith("00")) {
            input = "+" + input.substring(2);
        }

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        // Example: "06 12 34 56 78" with FR parses to E.164 "+33612345678", returned as
        // "0033612345678"; "0033612345678" gives the same result with any region.
        try {
            // region can be null if input includes + E164
            Phonenumber.PhoneNumber number = phoneUtil.parse(input, fallbackRegionIso2);

            // Ensure it's a valid number
            if (!phoneUtil.isValidNumber(number)) return null;

            // Canonical: E.164 with +...
            String e164 = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164); // "+225777000000"
            // Convert to 00...
            return "00" + e164.substring(1);
        } catch (NumberParseException ex) {
            return null;
        }
    }

    /**
     * Validity means normalization succeeds, so both methods accept and reject exactly the same
     * inputs.
     */
    public static boolean isValidPhoneNumber(String rawPhone, String fallbackRegionIso2) {
        return normalizeToDoubleZeroE164(rawPhone, fallbackRegionIso2) != null;
    }
    // Returns example national format for a region (e.g. 06 12 34 56 78 for FR)
// IMPORTANT: pass ISO country code (FR, CI, US, etc.)
    public static String getExampleNationalNumber(String regionIso2) {
        if (regionIso2 == null || regionIso2.trim().isEmpty()) return null;

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            // An unknown region yields null from getExampleNumber, and any exception is also
            // turned into null.
            Phonenumber.PhoneNumber example = phoneUtil.getExampleNumber(regionIso2);
            if (example == null) return null;

            return phoneUtil.format(
                    example,
                    PhoneNumberUtil.PhoneNumberFormat.NATIONAL
            );
        } catch (Exception ignored) {
            return null;
        }
    }
    public static String getRegionForNumber(String rawNumber) {
        if (rawNumber == null || rawNumber.trim().isEmpty()) {
            return null;
        }

        // Nettoyage du numéro (enlève les espaces)
        String cleaned = rawNumber.trim().replaceAll("\\s+", "");

        // Un préfixe "00" est remplacé par "+"
        if (cleaned.startsWith("00")) {
            cleaned = "+" + cleaned.substring(2);
        }

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber number = phoneUtil.parse(cleaned, null);
            if (!phoneUtil.isValidNumber(number)) {
                return null;
            }

            String region = phoneUtil.getRegionCodeForNumber(number);
            // ZZ is the parser's unknown-region code, mapped to null; parsing uses no default
            // region, so numbers without a + or 00 prefix fail and return null.
            return (region == null || "ZZ".equals(region)) ? null : region;

        } catch (NumberParseException e) {
            return null;
        }
    }
    public static String getRegionCodeForCallingCode(String callingCode) {
        if (callingCode == null || callingCode.trim().isEmpty()) return Locale.getDefault().getCountry();

        // Example: "+225" becomes 225 and maps to CI; a shared code such as 1 yields its main
        // region. Text that is not an integer, including a lone "+", falls back to the locale's
        // country.
        String cleaned = callingCode.trim().replace("+", "");

        try {
            int code = Integer.parseInt(cleaned);
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            String region = phoneUtil.getRegionCodeForCountryCode(code);
            return (region == null || region.equals("ZZ")) ? Locale.getDefault().getCountry() : region;
        } catch (NumberFormatException e) {
            Log.w("PhoneUtils", "NumberFormatException caught", e);
            return Locale.getDefault().getCountry();
        }
    }

}

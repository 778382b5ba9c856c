package org.linphone.utils;

import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.linphone.LinphoneContact;
import org.linphone.LinphoneNumberOrAddress;

/**
 * Utility to analyze contact phone numbers and suggest relevant countries.
 * Analyzes contact list, extracts phone numbers, identifies their country codes,
 * and returns the most frequent country codes sorted by occurrence.
 */
public final class ContactCountryAnalyzer {

    private ContactCountryAnalyzer() {
        // Helper class - no instances
    }

    /**
     * Analyzes contact list to suggest relevant country codes.
     *
     * @param contacts List of contacts to analyze
     * @param maxCountries Maximum number of countries to return (e.g., 3)
     * @return List of country codes (ISO 3166-1 Alpha-2) sorted by frequency (most frequent first)
     */
    public static List<String> getSuggestedCountryCodes(List<LinphoneContact> contacts, int maxCountries) {
        // A null or empty list returns a new mutable empty list, so callers can always add to the
        // result.
        if (contacts == null || contacts.isEmpty()) {
            return new ArrayList<>();
        }

        // Get a PhoneNumberUtil instance for parsing
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // Maps a region code to the number of valid phone numbers seen for it. Each number counts,
        // so a contact with three numbers in one country adds 3.
        Map<String, Integer> countryFrequency = new HashMap<>();

        // Analyze each contact
        for (LinphoneContact contact : contacts) {
            List<LinphoneNumberOrAddress> numbers = contact.getNumbersOrAddresses();
            if (numbers == null) continue;

            // Analyze each number for this contact
            for (LinphoneNumberOrAddress numberOrAddress : numbers) {
                // Skip SIP addresses, only analyze phone numbers
                if (numberOrAddress.isSIPAddress()) {
                    continue;
                }

                String number = numberOrAddress.getValue();
                if (number == null || number.isEmpty()) {
                    continue;
                }

                // With no default region, only numbers in international form with a leading "+"
                // can parse. National or "00"-prefixed numbers throw and are skipped.
                try {
                    // Parse the number without specifying a region (to extract from number)
                    Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, null);
                    
                    // Check if it's a valid number
                    if (phoneUtil.isValidNumber(phoneNumber)) {
                        // Get the region code (country) from the parsed number
                        String regionCode = phoneUtil.getRegionCodeForNumber(phoneNumber);
                        if (regionCode != null && !regionCode.isEmpty()) {
                            // Increment frequency count for this country
                            countryFrequency.put(regionCode, countryFrequency.getOrDefault(regionCode, 0) + 1);
                        }
                    }
                } catch (NumberParseException e) {
                    // Skip numbers that can't be parsed
                    Log.w("ContactCountryAnalyzer", "NumberParseException caught", e);
                    continue;
                }
            }
        }

        // If no countries found, return empty list
        if (countryFrequency.isEmpty()) {
            return new ArrayList<>();
        }

        // Sort countries by frequency (most frequent first)
        List<Map.Entry<String, Integer>> sortedEntries = new ArrayList<>(countryFrequency.entrySet());
        // Descending by count. Countries with equal counts come out in HashMap order, so their
        // relative order is not fixed between runs.
        Collections.sort(sortedEntries, (e1, e2) -> e2.getValue().compareTo(e1.getValue()));

        // Extract top N countries
        List<String> suggestedCountries = new ArrayList<>(Math.min(maxCountries, sortedEntries.size()));
        for (int i = 0; i < Math.min(maxCountries, sortedEntries.size()); i++) {
            suggestedCountries.add(sortedEntries.get(i).getKey());
        }

        return suggestedCountries;
    }
}

/*
 * Collects a phone number once a country has been chosen in the shared AssistantActivity, formats
 * it for that country's region as the user types, and hands a normalized form to the activity. The
 * activity's country field is the shared state: refreshCountryDisplay reads it on creation and on
 * every resume, enabling or disabling the input and apply button and rebuilding the formatter. A
 * text watcher reformats each edit by replaying only the digits through the formatter, with a flag
 * that stops its own rewrite from triggering it again. On apply, the text is normalized against
 * the selected region, or the device locale when none is chosen, and is either flagged as invalid
 * or passed to verifyUsernameEmail.
 */
package org.linphone.assistant;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.v2.africallshop.R;

import java.util.Locale;

import org.linphone.core.DialPlan;
import org.linphone.utils.PhoneUtils;

public class VerifyAccountUserPwdFragment extends Fragment implements View.OnClickListener {
    private EditText assistantcode;
    private TextView countryDialCode;
    private Button selectCountry;
    private Button applyButton;
    private AsYouTypeFormatter phoneFormatter;
    /**
     * Set while the fragment rewrites the field itself, so the watcher skips that change instead
     * of reformatting its own output again.
     */
    private boolean isFormatting = false;
    /**
     * Set in onCreateView when a country is already chosen and consumed once in onResume, so focus
     * and the keyboard are requested only on the first resume.
     */
    private boolean pendingFocus = false;

    private final TextWatcher phoneFormattingWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The replace call below fires afterTextChanged again, and this guard ends that nested
            // call at once.
            if (isFormatting || phoneFormatter == null) return;
            isFormatting = true;

            String currentText = s.toString();
            // Only ASCII digits survive, so spaces, dashes, brackets and a leading plus from
            // earlier formatting are dropped; for example "06 12-34" becomes "061234".
            String digits = currentText.replaceAll("[^0-9]", "");

            // The formatter keeps state, so it is cleared and every digit is replayed; formatted
            // ends up holding the result for the whole sequence, or stays empty when there are no
            // digits, which clears the field.
            phoneFormatter.clear();
            String formatted = "";
            for (char digit : digits.toCharArray()) {
                formatted = phoneFormatter.inputDigit(digit);
            }

            // Replacing the whole content re-enters this watcher, and the isFormatting flag
            // short-circuits that call.
            s.replace(0, s.length(), formatted);
            isFormatting = false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.assistant_verification_account, container, false);

        assistantcode = view.findViewById(R.id.assistant_code);
        countryDialCode = view.findViewById(R.id.country_dial_code);
        selectCountry = view.findViewById(R.id.select_country);
        selectCountry.setOnClickListener(this);

        applyButton = view.findViewById(R.id.assistant_check);
        applyButton.setOnClickListener(this);

        assistantcode.addTextChangedListener(phoneFormattingWatcher);

        // Focus the field in onResume when a country is already selected.
        AssistantActivity activity = AssistantActivity.instance();
        pendingFocus = activity != null && activity.country != null;

        refreshCountryDisplay();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshCountryDisplay();

        // Show the soft keyboard once the field is enabled.
        if (pendingFocus && assistantcode != null && assistantcode.isEnabled()) {
            pendingFocus = false;
            assistantcode.requestFocus();
            // Posting defers the keyboard request until after the focus change is processed, and
            // the context is checked because the fragment may have been detached before the
            // runnable runs.
            assistantcode.post(() -> {
                Context context = getContext();
                if (context == null) return;
                InputMethodManager imm = (InputMethodManager)
                        context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(assistantcode, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }
    }

    /**
     * Syncs the whole UI to the activity's selected country; because it runs on each resume, a
     * country chosen while this fragment was not resumed appears on the next resume.
     */
    private void refreshCountryDisplay() {
        AssistantActivity activity = AssistantActivity.instance();
        DialPlan countrySelected = (activity != null) ? activity.country : null;

        if (countrySelected != null) {
            assistantcode.setEnabled(true);
            if (applyButton != null) applyButton.setEnabled(true);
            // Prefer the localized country name over the dial plan's name.
            selectCountry.setText(getLocalizedCountryName(countrySelected));
            countryDialCode.setVisibility(View.VISIBLE);
            countryDialCode.setText("+" + countrySelected.getCountryCallingCode());

            // Init formatter with the selected country region
            String region = PhoneUtils.getRegionCodeForCallingCode(countrySelected.getCountryCallingCode());
            // Rebuilding the formatter also reformats any number already typed under the new
            // region's rules.
            initPhoneFormatter(region);

            String examplePhoneNumber = PhoneUtils.getExampleNationalNumber(region);
            // Falls back to a generic international hint when no example number is known for the
            // region.
            assistantcode.setHint(examplePhoneNumber == null ? getString(R.string.phone_hint_international) : examplePhoneNumber);
        } else {
            assistantcode.setEnabled(false);
            if (applyButton != null) applyButton.setEnabled(false);
            countryDialCode.setVisibility(View.GONE);
            countryDialCode.setText("");
            selectCountry.setText(R.string.select_your_country);

            // Init formatter with device default country (fallback)
            String defaultRegion = Locale.getDefault().getCountry();
            initPhoneFormatter(defaultRegion);

            assistantcode.setHint(getString(R.string.phone_select_country_first));
        }
    }

    /**
     * For a code such as "FR" this yields the name in the device language, for example "France";
     * Locale returns the code itself when it has no name, so results of two characters or fewer
     * fall back to the dial plan's own name.
     */
    private String getLocalizedCountryName(DialPlan country) {
        String regionCode = country.getCountryCode();
        if (regionCode != null && !regionCode.trim().isEmpty()) {
            Locale regionLocale = new Locale("", regionCode);
            String localizedName = regionLocale.getDisplayCountry(Locale.getDefault());
            if (localizedName != null && localizedName.length() > 2) {
                return localizedName;
            }
        }
        return country.getCountryName();
    }

    /**
     * Swaps in a formatter for the region and reformats existing text; setText fires the watcher,
     * so isFormatting is raised around it, and the cursor is then moved to the end.
     */
    private void initPhoneFormatter(String region) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        phoneFormatter = phoneUtil.getAsYouTypeFormatter(region);

        // Re-format existing content if needed
        if (assistantcode != null) {
            String currentText = assistantcode.getText().toString();
            if (!currentText.isEmpty()) {
                String digits = currentText.replaceAll("[^0-9]", "");
                phoneFormatter.clear();
                String formatted = "";
                for (char digit : digits.toCharArray()) {
                    formatted = phoneFormatter.inputDigit(digit);
                }
                isFormatting = true;
                assistantcode.setText(formatted);
                assistantcode.setSelection(formatted.length());
                isFormatting = false;
            }
        }
    }

    /**
     * Picks the region the same way refreshCountryDisplay does, so normalization on apply matches
     * the formatting shown while typing.
     */
    private String getDefaultRegion() {
        // Use the country selection from AssistantActivity as priority
        AssistantActivity activity = AssistantActivity.instance();
        if (activity != null && activity.country != null) {
            return PhoneUtils.getRegionCodeForCallingCode(activity.country.getCountryCallingCode());
        }
        return Locale.getDefault().getCountry();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.select_country) {
            AssistantActivity assistantActivity = AssistantActivity.instance();
            if (assistantActivity != null) {
                assistantActivity.displayCountryChooser();
            }
        }
        else if (id == R.id.assistant_check) {
            String raw = assistantcode.getText().toString().trim();
            String normalized = PhoneUtils.normalizeToDoubleZeroE164(raw, getDefaultRegion());

            // A null result means the number could not be normalized for the region; the error is
            // shown on the field and nothing is sent to the activity.
            if (normalized == null) {
                assistantcode.setError(getString(R.string.validate_phone_ko_1));
                assistantcode.requestFocus();
                return;
            }
            // Clears any error left on the field by an earlier failed attempt.
            assistantcode.setError(null);

            AssistantActivity assistantActivity = AssistantActivity.instance();
            if (assistantActivity != null) {
                assistantActivity.verifyUsernameEmail(normalized);
            }
        }
    }
}

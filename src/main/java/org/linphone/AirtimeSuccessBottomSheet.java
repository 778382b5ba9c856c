/*
 * Shows the outcome of an airtime or data-bundle top-up. Four factories reduce their inputs to a
 * phone number, a success flag, a message and an add-credit flag, all stored as arguments.
 * onViewCreated turns these into a title, the text and an optional action button. A click on that
 * button posts "action" and "phone" under "airtime_success_request", and the close button only
 * dismisses.
 */
package org.linphone;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.v2.africallshop.R;

/**
 * The outcome of a top-up. Result "airtime_success_request": "action" ("sms" after a success, "add_credit" after a
 * failure that more credit can mend) and "phone".
 */
public class AirtimeSuccessBottomSheet extends ActionBottomSheet {
    private static final String ARG_PHONE = "phone";
    private static final String ARG_SUCCESS = "success";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_ADD_CREDIT = "add_credit";

    public static AirtimeSuccessBottomSheet newInstanceAirtime(String msisdn, String currency, String amount,
                                                               String receipt, String pinCode) {
        // The first line reads amount, currency, an arrow and the number, for example "10 XOF →
        // 22100", with the receipt on the line below.
        String message = amount + " " + currency + " → " + msisdn + "\n" + receipt;
        // The PIN line is added only when a non-empty pin code came back.
        if (pinCode != null && !pinCode.isEmpty()) {
            message += "\nPIN: " + pinCode;
        }
        return newInstance(msisdn, true, message, false);
    }

    public static AirtimeSuccessBottomSheet newInstanceAirtimeFailed(String msisdn, String message, String receipt,
                                                                     boolean isTemporary) {
        // A temporary failure offers no add-credit button and a permanent one does; a null receipt
        // leaves the message as it is.
        return newInstance(msisdn, false, receipt == null ? message : message + "\n" + receipt, !isTemporary);
    }

    public static AirtimeSuccessBottomSheet newInstanceDatabundle(String msisdn) {
        // A data-bundle success uses the number itself as its whole message.
        return newInstance(msisdn, true, msisdn, false);
    }

    public static AirtimeSuccessBottomSheet newInstanceDatabundleFailed(String msisdn, String message, boolean addCredit) {
        return newInstance(msisdn, false, message, addCredit);
    }

    private static AirtimeSuccessBottomSheet newInstance(String msisdn, boolean success, String message, boolean addCredit) {
        Bundle args = new Bundle();
        args.putString(ARG_PHONE, msisdn);
        args.putBoolean(ARG_SUCCESS, success);
        args.putString(ARG_MESSAGE, message);
        args.putBoolean(ARG_ADD_CREDIT, addCredit);
        AirtimeSuccessBottomSheet sheet = new AirtimeSuccessBottomSheet();
        sheet.setArguments(args);
        return sheet;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = requireArguments();
        boolean success = args.getBoolean(ARG_SUCCESS);
        setTexts(view, getString(success ? R.string.airtime_success_title : R.string.airtime_failed_title),
                args.getString(ARG_MESSAGE));
        // Three cases: a success gives "sms", a failure with addCredit gives "add_credit", and any
        // other failure gives null.
        String action = success ? "sms" : args.getBoolean(ARG_ADD_CREDIT) ? "add_credit" : null;
        Bundle result = new Bundle();
        result.putString("action", action);
        result.putString("phone", args.getString(ARG_PHONE));
        // A null label makes setButton hide the button, so a failure with nothing to offer shows
        // only Close.
        setButton(view, R.id.bs_positive, action == null ? null
                : getString(success ? R.string.airtime_send_sms : R.string.add_credit), "airtime_success_request", result);
        setButton(view, R.id.bs_negative, getString(R.string.close), null, null);
    }
}

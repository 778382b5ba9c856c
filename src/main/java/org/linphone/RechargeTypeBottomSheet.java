/*
 * Offers airtime and data bundle as the two buttons of ActionBottomSheet, each hidden when its
 * flag is false. The msisdn is shown as the message. A tap returns the chosen type under
 * "recharge_type_request" through the parent fragment manager, then closes the sheet.
 */
package org.linphone;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.v2.africallshop.R;

/**
 * Airtime or data bundle for a number. Result "recharge_type_request": int "type", 0 = airtime, 1 = data bundle.
 */
public class RechargeTypeBottomSheet extends ActionBottomSheet {

    public static RechargeTypeBottomSheet newInstance(String msisdn, boolean airtime, boolean data) {
        Bundle args = new Bundle();
        args.putString("msisdn", msisdn);
        args.putBoolean("airtime", airtime);
        args.putBoolean("data", data);
        RechargeTypeBottomSheet sheet = new RechargeTypeBottomSheet();
        sheet.setArguments(args);
        return sheet;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = requireArguments();
        setTexts(view, getString(R.string.recharge_type_title), args.getString("msisdn"));
        // A false flag gives a null label, which hides the button; with both flags false the sheet
        // shows only the title and the number.
        setButton(view, R.id.bs_positive, args.getBoolean("airtime") ? getString(R.string.airtime_label) : null,
                "recharge_type_request", type(0));
        setButton(view, R.id.bs_negative, args.getBoolean("data") ? getString(R.string.databundle_label) : null,
                "recharge_type_request", type(1));
    }

    /**
     * Each button gets its own result bundle; example: the data button sends type 1.
     */
    private static Bundle type(int type) {
        Bundle result = new Bundle();
        result.putInt("type", type);
        return result;
    }
}

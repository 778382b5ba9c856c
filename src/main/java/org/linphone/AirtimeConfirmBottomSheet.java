/*
 * Builds the confirmation sheet for a top-up. Each factory stores a mode, an optional product id
 * and a ready-made message in the fragment arguments. onViewCreated reads them back, adds the
 * airtime price from the activity-scoped AirtimeViewModel and wires both buttons. Confirming posts
 * the result bundle under "airtime_confirm_request" to the parent fragment manager through
 * ActionBottomSheet.setButton, while cancelling only dismisses. Because the text lives in
 * arguments it is rebuilt after recreation, except the airtime price, which is read from the view
 * model each time.
 */
package org.linphone;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.v2.africallshop.R;

import org.linphone.utils.Config;
import org.linphone.utils.Utils;
import org.linphone.viewmodel.AirtimeViewModel;

/**
 * What a top-up will send and its price, before it is sent.
 * Result "airtime_confirm_request": boolean "confirmed", int "mode" (0 = airtime, 1 = data bundle), "product_id".
 */
public class AirtimeConfirmBottomSheet extends ActionBottomSheet {
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_MODE = "mode";
    private static final String ARG_PRODUCT_ID = "product_id";

    public static AirtimeConfirmBottomSheet newInstanceAirtime(String phoneNumber, String deliveredCurrency,
                                                               String estimateDelivered, String country, String carrier) {
        // Mode 0 carries no product id, and each part sits on its own line: the number, then
        // "carrier (country)", then the estimated amount with its currency.
        return newInstance(0, null, phoneNumber + "\n" + carrier + " (" + country + ")\n"
                + estimateDelivered + " " + deliveredCurrency);
    }

    public static AirtimeConfirmBottomSheet newInstanceDatabundle(String phoneNumber, String country, String operator,
                                                                  String productName, String productDescription,
                                                                  String productPrice, String currency, String productId) {
        return newInstance(1, productId, phoneNumber + "\n" + operator + " (" + country + ")\n"
                + productName + "\n" + productDescription + "\n" + productPrice + " " + currency);
    }

    /**
     * Shared by both factories so the argument keys are written in one place; productId is null
     * for airtime.
     */
    private static AirtimeConfirmBottomSheet newInstance(int mode, String productId, String message) {
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        args.putString(ARG_PRODUCT_ID, productId);
        args.putString(ARG_MESSAGE, message);
        AirtimeConfirmBottomSheet sheet = new AirtimeConfirmBottomSheet();
        sheet.setArguments(args);
        return sheet;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = requireArguments();
        String message = args.getString(ARG_MESSAGE);
        // Only airtime gets a price line, since a data bundle's price is already inside its
        // message.
        if (args.getInt(ARG_MODE) == 0) {
            // the price of an airtime top-up is the amount chosen on the top-up screen
            String amount = new ViewModelProvider(requireActivity()).get(AirtimeViewModel.class).selectedAmount;
            // The price is the selected amount joined to the currency stored under Config.DEVISE,
            // then formatted into the airtime_price string.
            message += "\n" + getString(R.string.airtime_price,
                    amount + " " + Utils.getStringFromPreference(requireContext(), Config.DEVISE));
        }
        setTexts(view, getString(R.string.airtime_confirm_title), message);
        Bundle result = new Bundle();
        result.putBoolean("confirmed", true);
        result.putInt("mode", args.getInt(ARG_MODE));
        // The "" default keeps product_id non-null for airtime, where a null id was stored.
        result.putString("product_id", args.getString(ARG_PRODUCT_ID, ""));
        // setButton hands this same bundle to the listener, so "confirmed" is always true when a
        // result arrives; cancel sends nothing, so a decline shows only as the absence of a
        // result.
        setButton(view, R.id.bs_positive, getString(R.string.airtime_confirm), "airtime_confirm_request", result);
        setButton(view, R.id.bs_negative, getString(R.string.cancel), null, null);
    }
}

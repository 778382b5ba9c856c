/*
 * Shows one country's rates. The arguments given to newInstance feed a PriceViewModel request, and
 * a progress view stays until either the price result or the error event arrives. The result fills
 * the rate rows and shows them, while the error shows a message chosen by its kind. The add-credit
 * button asks the AccountViewModel shared by the activity for the credit URL and closes the sheet;
 * the sheet itself does nothing with the answer.
 */
package org.linphone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.v2.africallshop.R;

import org.linphone.repository.PriceRepository;
import org.linphone.utils.Utils;
import org.linphone.viewmodel.AccountViewModel;
import org.linphone.viewmodel.PriceViewModel;

/**
 * The call, SMS, pass and top-up rates of one country, and a button that buys credit.
 */
public class PriceDetailBottomSheet extends BottomSheetDialogFragment {

    /**
     * iso3 is the country used by the price request; alpha2 picks the flag and is passed to the
     * request as well.
     */
    public static PriceDetailBottomSheet newInstance(String iso3, String alpha2, String countryName,
                                                     String currency, String lang) {
        Bundle args = new Bundle();
        args.putString("iso3", iso3);
        args.putString("alpha2", alpha2);
        args.putString("countryName", countryName);
        args.putString("currency", currency);
        args.putString("lang", lang);
        PriceDetailBottomSheet sheet = new PriceDetailBottomSheet();
        sheet.setArguments(args);
        return sheet;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottomsheet_price_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Throws when the sheet was given no arguments, as happens when newInstance is not used.
        Bundle args = requireArguments();
        View rates = view.findViewById(R.id.price_detail_rates);
        TextView message = view.findViewById(R.id.price_detail_message);
        View progress = view.findViewById(R.id.price_detail_progress);
        ((TextView) view.findViewById(R.id.tablePriceTitle)).setText(args.getString("countryName"));
        Utils.setFlag(view.findViewById(R.id.tablePriceImg), args.getString("alpha2"));

        view.findViewById(R.id.price_detail_add_credit).setOnClickListener(v -> {
            // Taken from the activity, so this view model outlives the dismiss that follows at
            // once.
            new ViewModelProvider(requireActivity()).get(AccountViewModel.class).getCreditUrl();
            dismiss();
        });

        // Scoped to the sheet, so the price data lasts only as long as this sheet.
        PriceViewModel viewModel = new ViewModelProvider(this).get(PriceViewModel.class);
        viewModel.displayPriceData.observe(getViewLifecycleOwner(), event -> {
            PriceRepository.DisplayPriceResult result = event.consume();
            // A null from consume means the event was already handled, for example when the view
            // is created again.
            if (result == null) return;
            progress.setVisibility(View.GONE);
            setText(view, R.id.tablePriceLandlineCall, result.landline + getString(R.string.per_minute));
            setText(view, R.id.tablePriceMobileCall, result.mobile + getString(R.string.per_minute));
            setText(view, R.id.tablePriceSMS, result.sms + getString(R.string.per_sms));
            // A pass price of "0" means none yet and shows as available soon; any other value is
            // shown as given. Airtime shows only available or available soon.
            setText(view, R.id.tablePriceCallPass, "0".equals(result.pass) ? getString(R.string.available_soon) : result.pass);
            setText(view, R.id.tablePriceAirtime,
                    getString("0".equals(result.airtime) ? R.string.available_soon : R.string.available));
            rates.setVisibility(View.VISIBLE);
        });
        viewModel.displayPriceError.observe(getViewLifecycleOwner(), event -> {
            PriceRepository.DisplayPriceError error = event.consume();
            if (error == null) return;
            progress.setVisibility(View.GONE);
            // NOT_FOUND says the country has no price; any other error shows the general failure
            // text.
            message.setText(error == PriceRepository.DisplayPriceError.NOT_FOUND
                    ? R.string.price_unknown_country : R.string.display_price_err_string);
            message.setVisibility(View.VISIBLE);
        });
        // the repository takes (country, currency, language, countryName, alphaCode)
        viewModel.getDisplayPrice(args.getString("iso3"), args.getString("currency"), args.getString("lang"),
                args.getString("countryName"), args.getString("alpha2"));
    }

    private static void setText(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }
}

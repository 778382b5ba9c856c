package org.linphone;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.v2.africallshop.R;

/**
 * The countries where top-ups are on promotion.
 */
public class PromotionBottomSheet extends ActionBottomSheet {

    public static PromotionBottomSheet newInstance(String[] countryNames) {
        Bundle args = new Bundle();
        args.putStringArray("countries", countryNames);
        PromotionBottomSheet sheet = new PromotionBottomSheet();
        sheet.setArguments(args);
        return sheet;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // One country per line. For example, {"Mali", "Togo"} shows as "Mali\nTogo".
        setTexts(view, getString(R.string.promotions_title),
                TextUtils.join("\n", requireArguments().getStringArray("countries")));
        setButton(view, R.id.bs_positive, getString(R.string.close), null, null);
        // Only the positive button gets a label, a close with no result.
        setButton(view, R.id.bs_negative, null, null, null);
    }
}

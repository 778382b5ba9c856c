/*
 * A Material bottom sheet lists amount choices, greys out each row whose raw amount exceeds the
 * user's balance, and reports the tapped row's index as a fragment result under a caller-chosen
 * request key. newInstance packs the labels, the parallel raw amounts, the balance text, the title
 * and the key into arguments. onViewCreated reads those arguments, fills the subtitle and the
 * rows, then observes the activity-scoped SocketViewModel balanceRaw so the rows are rebuilt
 * whenever the balance changes. parseDouble turns free text into a number and returns -1 when it
 * finds none; a -1 balance hides the subtitle update and turns off all greying.
 */
package org.linphone;

import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.v2.africallshop.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.linphone.utils.Config;
import org.linphone.utils.Utils;
import org.linphone.viewmodel.SocketViewModel;

/**
 * BottomSheet réutilisable pour le choix d'un montant (airtime ou databundle).
 *
 * Usage :
 * <pre>
 * AirtimeAmountBottomSheet.newInstance(amounts, rawAmounts, balance, title, requestKey)
 *     .show(getParentFragmentManager(), "airtime_amount");
 *
 * getParentFragmentManager().setFragmentResultListener(requestKey, this, (key, bundle) -> {
 *     int idx = bundle.getInt(AirtimeAmountBottomSheet.RESULT_INDEX);
 * });
 * </pre>
 */
public class AirtimeAmountBottomSheet extends BottomSheetDialogFragment {

    /**
     * These argument keys stay private, so callers build instances through newInstance rather than
     * filling the Bundle themselves.
     */
    private static final String ARG_AMOUNTS     = "amounts";
    private static final String ARG_RAW_AMOUNTS = "raw_amounts";
    private static final String ARG_BALANCE = "balance";
    private static final String ARG_TITLE       = "title";
    private static final String ARG_REQUEST_KEY = "request_key";

    /**
     * onViewCreated falls back to REQUEST_KEY_AIRTIME when no request key was passed.
     */
    public static final String REQUEST_KEY_AIRTIME   = "airtime_amount_airtime";
    public static final String REQUEST_KEY_DATABUNDLE = "airtime_amount_databundle";
    /**
     * The value stored under this key is the row's position in the amounts array given to
     * newInstance.
     */
    public static final String RESULT_INDEX           = "selected_index";

    /**
     * amounts and rawAmounts are meant to be index-aligned: rawAmounts[i] is the number compared
     * with the balance for label amounts[i]. If rawAmounts is null or shorter, the extra rows are
     * always enabled.
     */
    public static AirtimeAmountBottomSheet newInstance(
            String[] amounts, String[] rawAmounts,
            String balance,
            String title, String requestKey) {
        Bundle args = new Bundle();
        args.putStringArray(ARG_AMOUNTS, amounts);
        args.putStringArray(ARG_RAW_AMOUNTS,      rawAmounts);
        args.putString(ARG_BALANCE, balance);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_REQUEST_KEY, requestKey);
        AirtimeAmountBottomSheet sheet = new AirtimeAmountBottomSheet();
        sheet.setArguments(args);
        return sheet;
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottomsheet_airtime_amounts, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Forcer l'état EXPANDED immédiatement
        BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
        if (dialog != null) {
            BottomSheetBehavior<FrameLayout> behavior = dialog.getBehavior();
            behavior.setSkipCollapsed(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // requireArguments throws if the fragment was created without newInstance.
        Bundle args        = requireArguments();
        String[] amounts     = args.getStringArray(ARG_AMOUNTS);
        String[] rawAmounts  = args.getStringArray(ARG_RAW_AMOUNTS);
        String balance = args.getString(ARG_BALANCE, "");
        String title       = args.getString(ARG_TITLE, "");
        String requestKey  = args.getString(ARG_REQUEST_KEY, REQUEST_KEY_AIRTIME);

        TextView titleView = view.findViewById(R.id.bsa_title);
        titleView.setText(title);

        View cancelBtn = view.findViewById(R.id.bsa_btn_cancel);
        // The cancel listener is wired before the empty check, so it works in either case.
        cancelBtn.setOnClickListener(v -> dismiss());

        // With no amounts there is nothing to choose, so the sheet closes without ever posting a
        // result to the listener.
        if (amounts == null || amounts.length == 0) {
            dismiss();
            return;
        }

        TextView subtitle = view.findViewById(R.id.bsa_subtitle);
        LinearLayout container = view.findViewById(R.id.bsa_amounts_container);

        // Solde initial depuis les args
        double balanceValue = parseDouble(balance);

        // This first build uses the balance from the arguments; the observer below may replace it.
        updateSubtitle(subtitle, balanceValue);
        buildAmountRows(container, amounts, rawAmounts, balanceValue, requestKey);

        // Observer balanceRaw pour mettre à jour le solde
        try {
            // The ViewModel is scoped to the activity, so this sheet shares its balanceRaw with
            // the activity's other screens. If the lookup throws, the rows built from the argument
            // balance stay as they are.
            SocketViewModel viewModel = new ViewModelProvider(requireActivity())
                    .get(SocketViewModel.class);

            // Using the view lifecycle owner ties this observer to the sheet's view, so it stops
            // once that view is destroyed.
            viewModel.balanceRaw.observe(getViewLifecycleOwner(), rawBalance -> {
                if (rawBalance == null) return;

                double newBalance = parseDouble(rawBalance);

                updateSubtitle(subtitle, newBalance);

                // Reconstruire les lignes avec grisage correct
                container.removeAllViews();
                // removeAllViews runs first because buildAmountRows only appends; without it each
                // balance update would stack a second copy of the list.
                buildAmountRows(container, amounts, rawAmounts, newBalance, requestKey);
            });

        } catch (Exception e) {
            // Fallback silencieux : garde balanceValue captée en argument
            Log.w("AirtimeAmountBS", "SocketViewModel non disponible", e);
        }
    }

    private void updateSubtitle(TextView subtitle, double balanceValue) {
        // A -1 balance (no number found) returns early, leaving the subtitle with its previous
        // text and visibility.
        if (subtitle == null || balanceValue < 0) return;

        // The currency comes from the JSON_CURRENCY preference and falls back to DEVISE when that
        // value is null or empty.
        String currency = Utils.getStringFromPreference(
                requireContext(), Config.JSON_CURRENCY);
        if (currency == null || currency.isEmpty()) {
            currency = Utils.getStringFromPreference(
                    requireContext(), Config.DEVISE);
        }

        // For example, currency "EUR" and balance 281.11 give "EUR 281.11". With no currency the
        // result " 281.11" is trimmed to "281.11". Whole values print as "150.0" because the
        // double is concatenated directly.
        String formatted = (currency != null ? currency : "") + " " + balanceValue;

        subtitle.setText(requireContext().getString(
                R.string.airtime_your_balance,
                formatted.trim()
        ));

        subtitle.setVisibility(View.VISIBLE);
    }

    private void buildAmountRows(LinearLayout container, String[] amounts,
                                 String[] rawAmounts, double balanceValue,
                                 String requestKey) {
        int colorNormal = ContextCompat.getColor(requireContext(), R.color.black_color);
        int colorGrise  = ContextCompat.getColor(requireContext(), R.color.colorE);
        int colorSeparator = ContextCompat.getColor(requireContext(), R.color.colorE);
        int pad  = dp(16);
        int padH = dp(20);
        int separatorHeight = dp(1);

        // ✔ Ressource pour le ripple (selectableItemBackground)
        TypedValue outValue = new TypedValue();
        // With resolveRefs set to true, outValue.resourceId holds the theme's selectable
        // background drawable, which gives enabled rows their ripple.
        requireContext().getTheme().resolveAttribute(
                android.R.attr.selectableItemBackground, outValue, true);

        for (int i = 0; i < amounts.length; i++) {
            // A final copy of i is needed so the click lambda can capture this row's index.
            final int index = i;

            // ✔ grisé seulement si balanceValue >= 0 ET montant > solde
            boolean insuffisant = false;
            // Example: with balance 100, a raw amount of "150 XAF" parses to 150 > 100, so the row
            // is greyed. An unparsable raw amount gives -1 and fails montant > 0, so that row
            // stays enabled. A -1 balance skips the check, so no row is greyed.
            if (rawAmounts != null && i < rawAmounts.length && balanceValue >= 0) {
                double montant = parseDouble(rawAmounts[i]);
                insuffisant = montant > 0 && montant > balanceValue;
            }

            // ── Ligne cliquable ───────────────────────────────────────
            LinearLayout row = new LinearLayout(requireContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padH, pad, padH, pad);

            // TextView montant
            TextView tvAmount = new TextView(requireContext());
            // A width of 0 with weight 1 lets the amount take all the space the note leaves in the
            // row.
            LinearLayout.LayoutParams amtParams =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            tvAmount.setLayoutParams(amtParams);
            tvAmount.setText(amounts[i]);
            tvAmount.setTextSize(15f);

            if (insuffisant) {
                // ✔ Montant en couleur grisée
                tvAmount.setTextColor(colorGrise);

                // ✔ Ligne "Solde insuffisant" en italique
                TextView tvSolde = new TextView(requireContext());
                tvSolde.setText(R.string.airtime_insufficient_balance);
                tvSolde.setTextSize(11f);
                tvSolde.setTextColor(ContextCompat.getColor(requireContext(),
                        R.color.insufficient_balance_text));
                tvSolde.setTypeface(null, android.graphics.Typeface.ITALIC);
                // The note is added before tvAmount, so in this horizontal row it appears to the
                // left of the amount.
                row.addView(tvSolde);

                // Grisé + non cliquable
                row.setEnabled(false);
                row.setClickable(false);
                row.setAlpha(0.5f);

            } else {
                // Montant en couleur normale
                tvAmount.setTextColor(colorNormal);

                // ✔ ripple gris natif Android
                row.setBackgroundResource(outValue.resourceId);

                // The result is set on the parent fragment manager under requestKey before
                // dismissing, so a listener registered there with the same key receives the index.
                row.setOnClickListener(v -> {
                    Bundle result = new Bundle();
                    result.putInt(RESULT_INDEX, index);
                    getParentFragmentManager().setFragmentResult(requestKey, result);
                    dismiss();
                });
            }

            row.addView(tvAmount);
            container.addView(row);

            // Séparateur entre les lignes
            if (i < amounts.length - 1) {
                View divider = new View(requireContext());
                LinearLayout.LayoutParams divParams =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, separatorHeight);
                divParams.setMarginStart(padH);
                divParams.setMarginEnd(padH);
                divider.setLayoutParams(divParams);
                divider.setBackgroundColor(colorSeparator);
                container.addView(divider);
            }
        }
    }

    /**
     * Extrait la valeur numérique d'une chaîne contenant du texte et un nombre.
     * Ex: "Votre solde est : 281,11 EUR" → 281.11
     *     "150 XAF"                       → 150.0
     * Retourne -1 si aucun nombre trouvé.
     */
    private static double parseDouble(String raw) {
        // Null or blank input returns -1, the value callers treat as unknown.
        if (raw == null || raw.trim().isEmpty()) return -1;
        // Extraire le premier nombre (entier ou décimal) dans la chaîne
        Matcher m = Pattern
                .compile("(\\d+(?:[.,]\\d+)?)")
                .matcher(raw);
        // find() takes the first run of digits, optionally followed by one dot or comma and more
        // digits. For example, "Votre solde est : 281,11 EUR" matches "281,11".
        if (m.find()) {
            try {
                // The comma is replaced because Double.parseDouble only accepts a dot as the
                // decimal separator, so "281,11" becomes 281.11.
                return Double.parseDouble(m.group(1).replace(',', '.'));
            } catch (NumberFormatException ignored) {}
        }
        return -1;
    }

    private int dp(int dp) {
        float density = requireContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 1dp at density
        // 1.5 gives 1.5 + 0.5 = 2.0, so 2px.
        return (int) (dp * density + 0.5f);
    }
}

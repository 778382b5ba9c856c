/*
 * Runs the airtime and data top-up screen: the user types or picks a phone number, and that number
 * drives a step-by-step purchase through an activity-scoped AirtimeViewModel and a chain of bottom
 * sheets. Typing is cleaned and checked as the user types. A valid number starts service
 * discovery, then a list of amounts or bundles, then an estimate, a confirmation and a success or
 * failure sheet. Each sheet reports back through a keyed fragment result listener, and each
 * view-model reply arrives as a one-shot event on a LiveData observer. Amounts, prices and
 * receipts pass between steps through shared preferences, which also hold the recent-number chips
 * and the cached promotion count.
 */
package org.linphone;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.v2.africallshop.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.linphone.utils.AnalyticsHelper;
import org.linphone.utils.Config;
import org.linphone.utils.InAppReviewHelper;
import org.linphone.utils.LoadingDialog;
import org.linphone.utils.SMS;
import org.linphone.utils.Utils;
import org.linphone.viewmodel.AccountViewModel;
import org.linphone.viewmodel.AirtimeViewModel;

public class AirtimeFragment extends Fragment implements View.OnClickListener {

    /**
     * View references bound in onCreateView; every listener and observer below reads them, so they
     * must not be used before the view is inflated.
     */
    EditText phone_num;
    TextView clearBtn;
    ImageView contactBtn;
    LinearLayout countryHintRow;
    ImageView countryFlagHint;
    TextView countryNameHint;
    LinearLayout recentSection;
    LinearLayout recentChipsContainer;
    TextView phoneErrorText;
    Button btnAirtime;

    /**
     * Promotion banner and its label; tapping the banner re-requests the promotion list, and its
     * visibility follows the promoBannerCount observer and the cached count.
     */
    private View promoBanner;
    private TextView promoBannerText;
    private String promotion_country_selected;
    /**
     * Created in onCreateView, then re-created lazily wherever it is found null before logging an
     * event.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    private AlertDialog alertDialog;
    /**
     * Holds the loading dialog shown while isLoading is true, so the false branch and
     * onDestroyView can dismiss that same instance.
     */
    private AlertDialog progressDialog;

    // ── ViewModel ────────────────────────────────────────────────
    private AirtimeViewModel viewModel;

    // ── Constants for recent numbers ─────────────────────────────
    private static final String PREF_RECENT_NUMBERS = "airtime_recent_numbers";
    /**
     * Joins recent numbers into one preference string; getRecentNumbers splits on the
     * regex-escaped form of the same three characters.
     */
    private static final String RECENT_SEPARATOR = "|||";
    /**
     * Cap on saved recent numbers; saveRecentNumber drops the oldest entries past this count.
     */
    private static final int MAX_RECENT = 5;

    // ── Constants for promo banner ───────────────────────────────
    private static final String PREF_PROMO_COUNT = "airtime_promo_country_count";

    // ─────────────────────────────────────────────────────────────
    // Lifecycle
    // ─────────────────────────────────────────────────────────────

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Resize mode makes the window shrink when the soft keyboard opens, rather than letting
        // the keyboard cover the input and button.
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Guarded, because LinphoneActivity is reached through a static instance that may not
        // exist yet.
        if (LinphoneActivity.isInstanciated()) {
            LinphoneActivity.instance().resetSelection();
        }

        View view = inflater.inflate(R.layout.airtime, container, false);

        // Scoped to the activity, not the fragment, so selectedAmount and pending events survive
        // view recreation and are shared with anything else using the same activity.
        viewModel = new ViewModelProvider(requireActivity()).get(AirtimeViewModel.class);

        phone_num = view.findViewById(R.id.phone_num);
        clearBtn = view.findViewById(R.id.clear_btn);
        contactBtn = view.findViewById(R.id.contact_btn);
        countryHintRow = view.findViewById(R.id.country_hint_row);
        countryFlagHint = view.findViewById(R.id.country_flag_hint);
        countryNameHint = view.findViewById(R.id.country_name_hint);
        recentSection = view.findViewById(R.id.recent_section);
        recentChipsContainer = view.findViewById(R.id.recent_chips_container);
        phoneErrorText = view.findViewById(R.id.phone_error_text);
        promoBanner = view.findViewById(R.id.promo_banner);
        promoBannerText = view.findViewById(R.id.promo_banner_text);
        ImageView backBtn = view.findViewById(R.id.backbtn);
        // A tap starts a fresh promotion fetch; its result comes back through promotionListReady
        // or promotionLoadFailed in observeViewModel.
        promoBanner.setOnClickListener(v -> {
            if (viewModel != null) {
                viewModel.getPromotionList(); // Relance le fetch
            }
        });

        // Uses the LinphoneManager context instead of the fragment's, so analytics does not depend
        // on the fragment being attached.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(LinphoneManager.getInstance().getContext());

        btnAirtime = view.findViewById(R.id.btn_airtime);
        btnAirtime.setOnClickListener(this);
        // Starts disabled and dimmed; the text watcher turns it on as soon as the cleaned input is
        // non-empty, and the isLoading observer toggles it during requests.
        btnAirtime.setEnabled(false);
        btnAirtime.setAlpha(0.45f);
        contactBtn.setOnClickListener(this);

        // Tablets hide the back button and never get a listener; INVISIBLE keeps its space in the
        // layout, unlike GONE.
        if (getResources().getBoolean(R.bool.isTablet)) {
            backBtn.setVisibility(View.INVISIBLE);
        } else {
            backBtn.setOnClickListener(this);
        }

        // Clearing the text fires the watcher, which hides this button, disables top-up and hides
        // the hint and error rows.
        clearBtn.setOnClickListener(v -> {
            phone_num.setText("");
            phone_num.requestFocus();
        });

        phone_num.addTextChangedListener(new TextWatcher() {

            // Re-entry guard: phone_num.setText inside afterTextChanged fires this watcher again,
            // and the nested call must return at once instead of recursing.
            private boolean isFormatting = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (isFormatting) return;
                isFormatting = true;

                String raw = s.toString();
                // Keeps only digits and '+' characters, wherever they appear, so pasted spaces,
                // dashes and brackets are stripped.
                String cleaned = raw.replaceAll("[^+\\d]", "");

                // Turns an international "00" prefix into "+", e.g. "00 33 612" becomes "0033612"
                // and then "+33612"; a lone "00" stays because the length must exceed 2.
                if (cleaned.startsWith("00") && cleaned.length() > 2) {
                    cleaned = "+" + cleaned.substring(2);
                }

                // Writes back only when cleaning changed something, which avoids a needless
                // setText, and moves the cursor to the end because setText resets it.
                if (!raw.equals(cleaned)) {
                    phone_num.setText(cleaned);
                    phone_num.setSelection(cleaned.length());
                }

                clearBtn.setVisibility(cleaned.isEmpty() ? View.GONE : View.VISIBLE);

                boolean isEmpty = cleaned.isEmpty();
                btnAirtime.setEnabled(!isEmpty);
                btnAirtime.setAlpha(isEmpty ? 0.45f : 1f);

                // Both helpers get the cleaned text, even while the nested call triggered by
                // setText is suppressed by the guard.
                detectAndShowCountry(cleaned);
                validatePhoneInline(cleaned);

                // Reset last so any change made inside this pass is ignored by the watcher.
                isFormatting = false;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // A caller can pass a number under "SipAddress"; setText runs the watcher, and service
        // discovery starts at once without a tap.
        if (getArguments() != null) {
            String sipAddress = getArguments().getString("SipAddress");
            phone_num.setText(sipAddress);
            boolean isFilled = sipAddress != null && !sipAddress.isEmpty();
            btnAirtime.setEnabled(isFilled);
            btnAirtime.setAlpha(isFilled ? 1f : 0.45f);
            // Runs before onViewCreated registers the observers; LiveData hands the latest value
            // to an observer when it attaches, so the discovery result is still delivered.
            showRechargeTypeChoiceDialog();
        }

        loadRecentNumbers();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both are tied to getViewLifecycleOwner, so they are removed when the view is destroyed
        // and re-added when a new view is created.
        observeViewModel();
        registerFragmentResultListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (LinphoneActivity.isInstanciated()) {
            LinphoneActivity.instance().showStatusBar();
            LinphoneActivity.instance().hideTabBar(false);
        }
        refreshPromoBanner();
    }

    @Override
    public void onDestroyView() {
        dismissSafely(progressDialog);
        dismissSafely(alertDialog);
        progressDialog = null;
        alertDialog = null;
        super.onDestroyView();
    }

    // ─────────────────────────────────────────────────────────────
    // FragmentResultListeners — couvre TOUS les flows
    // ─────────────────────────────────────────────────────────────

    private void registerFragmentResultListeners() {

        // ① Contact sélectionné
        getChildFragmentManager().setFragmentResultListener(
                "contact_select_result",
                getViewLifecycleOwner(),
                (key, bundle) -> {
                    // Reported by ContactSelectBottomSheet; an empty address is ignored, otherwise
                    // the number is filled in and discovery starts as if the button were pressed.
                    String address = bundle.getString("address", "");
                    if (!address.isEmpty()) {
                        phone_num.setText(address);
                        // Cursor placed at the end of the inserted number, matching the text
                        // watcher's behaviour.
                        phone_num.setSelection(phone_num.getText().length());
                        showRechargeTypeChoiceDialog();
                    }
                }
        );

        // ② Type de recharge choisi (airtime ou data)
        getChildFragmentManager().setFragmentResultListener(
                "recharge_type_request",
                getViewLifecycleOwner(),
                (key, bundle) -> {
                    Context context = LinphoneManager.getInstance().getContext();
                    if (context == null) return;
                    // The number is read again from the field, not taken from the bundle, so it is
                    // whatever the field holds when the choice arrives.
                    String msisdn   = phone_num.getText().toString().trim();
                    String currency = Utils.getStringFromPreference(context, Config.DEVISE);
                    // Type 0 means airtime and any other value means data; a missing key defaults
                    // to airtime.
                    int type = bundle.getInt("type", 0);
                    if (type == 0) {
                        viewModel.getAirtimeList(msisdn, currency);
                    } else {
                        viewModel.getDataBundleList(msisdn, currency);
                    }
                }
        );

        // ③ Montant airtime choisi
        getChildFragmentManager().setFragmentResultListener(
                "airtime_amount_airtime",
                getViewLifecycleOwner(),
                (key, bundle) -> {
                    // The index counts only the non-empty entries shown in the sheet; storedIndex
                    // maps it back to the position in the stored description array.
                    int index = bundle.getInt("selected_index", -1);
                    if (index < 0) return;
                    Context context = LinphoneManager.getInstance().getContext();
                    String currency      = Utils.getStringFromPreference(context, Config.DEVISE);
                    String[] topupsList  = Utils.getArrayStringToPreferenceAirtime(context, Config.JSON_TOPUPS_LIST_DESCR);
                    index = storedIndex(topupsList, index);
                    if (index < 0) return;
                    // The description item looks like "amount currency - ..."; only the amount
                    // part is kept for the estimate.
                    String selectedItem  = topupsList[index];
                    String amount        = extractAmountFromItem(selectedItem, currency);
                    // Stored on the view model because the confirmation listener later reads
                    // selectedAmount, so this step must run before an airtime confirmation.
                    viewModel.selectedAmount = amount;
                    viewModel.estimateAirtime(phone_num.getText().toString().trim(),
                            viewModel.selectedAmount, currency);
                }
        );

        // ④ Forfait data choisi
        getChildFragmentManager().setFragmentResultListener(
                "airtime_amount_databundle",
                getViewLifecycleOwner(),
                (key, bundle) -> {
                    Context context  = LinphoneManager.getInstance().getContext();
                    // The same shown-to-stored mapping as for airtime; the product id list is then
                    // read at that stored position, so it must line up with the stored description
                    // array.
                    int index = storedIndex(Utils.getArrayStringToPreferenceDataBundle(context, Config.JSON_TOPUPS_LIST_DATA),
                            bundle.getInt("selected_index", -1));
                    // Rejects both the -1 from storedIndex and a position past the end of the
                    // product id list.
                    if (index < 0 || index >= Config.INFO_DATABUNDLE_PRODUCTID_LIST.size()) return;
                    String productID = Config.INFO_DATABUNDLE_PRODUCTID_LIST.get(index);
                    String currency  = Utils.getStringFromPreference(context, Config.DEVISE);
                    viewModel.estimateDataBundle(phone_num.getText().toString().trim(),
                            productID, currency);
                }
        );

        // ⑤ Confirmation airtime ou data
        getChildFragmentManager().setFragmentResultListener(
                "airtime_confirm_request",
                getViewLifecycleOwner(),
                (key, bundle) -> {
                    // A dismissed or cancelled sheet either sends nothing or sends
                    // confirmed=false; both stop here.
                    boolean confirmed = bundle.getBoolean("confirmed", false);
                    if (!confirmed) return;
                    Context context = LinphoneManager.getInstance().getContext();
                    // Mode 0 is airtime, which reuses viewModel.selectedAmount from the amount
                    // step; any other mode is data, where the product id comes from the bundle and
                    // the price from the preference saved by the estimate.
                    int mode        = bundle.getInt("mode", 0);
                    String currency = Utils.getStringFromPreference(context, Config.DEVISE);
                    if (mode == 0) {
                        if (mFirebaseAnalytics == null) {
                            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                        }
                        mFirebaseAnalytics.logEvent("validateAirtime_OK", null);
                        viewModel.confirmAirtime(phone_num.getText().toString().trim(),
                                viewModel.selectedAmount, currency);
                    } else {
                        String productId = bundle.getString("product_id", "");
                        String price     = Utils.getStringFromPreference(context, Config.JSON_DATABUNDLE_PRODUCTPRICE);
                        viewModel.confirmDataBundle(phone_num.getText().toString().trim(),
                                productId, price, currency);
                    }
                }
        );

        // ⑥ Actions post-succès
        getChildFragmentManager().setFragmentResultListener(
                "airtime_success_request",
                getViewLifecycleOwner(),
                (key, bundle) -> {
                    // Missing keys default to empty strings, so an unknown or absent action does
                    // nothing.
                    String action = bundle.getString("action", "");
                    String phone  = bundle.getString("phone", "");

                    if ("sms".equals(action)) {
                        if (LinphoneActivity.isInstanciated() && !phone.isEmpty()) {
                            // Opens the chat for that number with its existing SMS log and a
                            // prefilled top-up message; skipped when the phone is empty or the
                            // activity is absent.
                            List<SMS> logs = LinphoneActivity.instance().getSMSlogs(phone);
                            SMS sms = new SMS(phone);
                            sms.contenu = getString(R.string.airtime_msg);
                            LinphoneActivity.instance().displayChatAfricall(sms, logs);
                        }
                    } else if ("add_credit".equals(action)) {
                        // Only inside LinphoneActivity; the credit URL request goes to the
                        // activity-scoped AccountViewModel, not to this fragment.
                        if (getActivity() instanceof LinphoneActivity) {
                            AccountViewModel accountViewModel =
                                    new ViewModelProvider(requireActivity()).get(AccountViewModel.class);
                            accountViewModel.getCreditUrl();
                        }
                    }
                }
        );
    }

    // ─────────────────────────────────────────────────────────────
    // Observers
    // ─────────────────────────────────────────────────────────────

    private void observeViewModel() {
        // Loading global
        viewModel.isLoading.observe(getViewLifecycleOwner(), loading -> {
            // While loading, the top-up button is disabled so the same step cannot be started
            // twice.
            if (loading) {
                if (btnAirtime != null) { btnAirtime.setEnabled(false); btnAirtime.setAlpha(0.45f); }
                Activity activity = getActivity();
                // A dialog cannot be shown on a finishing activity, so the progress dialog is
                // skipped in that case and only the button state changes.
                if (activity != null && !activity.isFinishing()) {
                    progressDialog = LoadingDialog.show(activity,
                            getString(R.string.task_status_processing));
                }
            } else {
                // Re-enables the button whenever loading ends, whatever the current input holds.
                if (btnAirtime != null) { btnAirtime.setEnabled(true); btnAirtime.setAlpha(1f); }
                dismissSafely(progressDialog);
            }
        });

        // Services découverts
        viewModel.servicesAvailable.observe(getViewLifecycleOwner(), event -> {
            // Acts only when consume() returns non-null, so a delivered event is not handled a
            // second time after a configuration change; index 0 is airtime and index 1 is data
            // availability.
            boolean[] services = event.consume();
            if (services == null) return;
            showRechargeTypeChoiceDialog(services[0], services[1]);
        });

        // Airtime — prêt
        viewModel.airtimeListReady.observe(getViewLifecycleOwner(), event -> {
            // Each one-shot event below uses the same consume-then-null check and then moves to
            // the next sheet of the flow.
            if (event.consume() == null) return;
            airtimeList();
        });

        // Airtime — estimation prête
        viewModel.estimationReady.observe(getViewLifecycleOwner(), event -> {
            if (event.consume() == null) return;
            validateAirtime();
        });

        // Airtime — confirmé
        viewModel.airtimeConfirmed.observe(getViewLifecycleOwner(), event -> {
            if (event.consume() == null) return;
            confirmedAirtime();
        });

        // Data — prêt
        viewModel.dataBundleListReady.observe(getViewLifecycleOwner(), event -> {
            if (event.consume() == null) return;
            airtimeDataList();
        });

        // Data — estimation prête
        viewModel.dataEstimationReady.observe(getViewLifecycleOwner(), event -> {
            if (event.consume() == null) return;
            validateData();
        });

        // Data — confirmé
        viewModel.dataBundleConfirmed.observe(getViewLifecycleOwner(), event -> {
            if (event.consume() == null) return;
            airtimeDataOk();
        });

        // Data — soumis
        viewModel.dataBundleSubmitted.observe(getViewLifecycleOwner(), event -> {
            if (event.consume() == null) return;
            airtimeDataSubmitted();
        });

        // Erreurs
        viewModel.errorEvent.observe(getViewLifecycleOwner(), event -> {
            // Every error type maps to its own handler; list failures show a simple message, while
            // purchase failures open a failure sheet.
            AirtimeViewModel.AirtimeErrorType type = event.consume();
            if (type == null) return;
            switch (type) {
                case AIRTIME_LIST_FAILED:          airtimeListFailed();       break;
                case DATA_LIST_FAILED:             airtimeDataListKO();       break;
                case AIRTIME_ESTIMATION_FAILED:    estimationFailedAirtime(); break;
                case DATA_ESTIMATION_FAILED:       validateDataEstimationKO();break;
                case AIRTIME_FAILED:               failedAirtime();           break;
                case DATA_FAILED:                  airtimeDataFailed();       break;
            }
        });

        // Promotions
        viewModel.promoBannerCount.observe(getViewLifecycleOwner(), count -> {
            // A positive count is cached so the next onResume can show the banner before the
            // network reply; zero or less hides it but leaves the cached value untouched.
            if (count == null) return;
            Context context = LinphoneManager.getInstance().getContext();
            if (count > 0) {
                if (context != null) saveBannerCount(context, count);
                showPromoBanner(count);
            } else {
                if (promoBanner != null) promoBanner.setVisibility(View.GONE);
            }
        });

        // Ouvrir la liste de promos
        viewModel.promotionListReady.observe(getViewLifecycleOwner(), event -> {
            if (event.consume() == null) return;
            promotionAirtimeList();
        });

        // Promos échouées
        viewModel.promotionLoadFailed.observe(getViewLifecycleOwner(), event -> {
            if (event.consume() == null) return;
            // Failure is reported only as a long toast; the banner state is not changed.
            Context ctx = LinphoneManager.getInstance().getContext();
            if (ctx != null)
                Toast.makeText(ctx, ctx.getString(R.string.no_promotion), Toast.LENGTH_LONG).show();
        });
    }

    // ─────────────────────────────────────────────────────────────
    // Country hint
    // ─────────────────────────────────────────────────────────────

    private void detectAndShowCountry(String number) {
        // Below 7 characters, '+' included, no country is guessed and the hint row is hidden.
        if (number.length() < 7) {
            countryHintRow.setVisibility(View.GONE);
            return;
        }
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // With no default region, libphonenumber can only parse numbers in "+country" form;
            // anything else throws and falls into the catch, which hides the row.
            PhoneNumber parsed = phoneUtil.parse(number, null);
            String regionCode = phoneUtil.getRegionCodeForNumber(parsed);

            // "ZZ" is libphonenumber's code for an unknown region; the country name is then shown
            // in the device's own language.
            if (regionCode != null && !regionCode.equals("ZZ")) {
                Locale locale = new Locale("", regionCode);
                String countryName = locale.getDisplayCountry(Locale.getDefault());
                if (countryName.isEmpty()) {
                    countryHintRow.setVisibility(View.GONE);
                    return;
                }
                Utils.setFlag(countryFlagHint, regionCode);
                countryNameHint.setText(countryName);
                countryHintRow.setVisibility(View.VISIBLE);
            } else {
                countryHintRow.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            countryHintRow.setVisibility(View.GONE);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // Phone validation inline
    // ─────────────────────────────────────────────────────────────

    private void validatePhoneInline(String number) {
        // Shows nothing until there are at least 7 digits, so the user is not flagged while still
        // typing; e.g. "+123456" has 6 digits and shows no error.
        if (phoneErrorText == null) return;
        String digitsOnly = number.replaceAll("[^\\d]", "");
        if (digitsOnly.length() < 7) {
            phoneErrorText.setVisibility(View.GONE);
            return;
        }
        // The checks run in order: a missing '+' gives the invalid_number text, and a failed parse
        // or unknown region gives the invalid_number_msg text; only a number passing both hides
        // the error.
        if (!number.startsWith("+")) {
            phoneErrorText.setText(getString(R.string.invalid_number));
            phoneErrorText.setVisibility(View.VISIBLE);
            return;
        }
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            PhoneNumber parsed = phoneUtil.parse(number, null);
            String regionCode = phoneUtil.getRegionCodeForNumber(parsed);
            if (regionCode == null || regionCode.equals("ZZ")) {
                phoneErrorText.setText(getString(R.string.invalid_number_msg));
                phoneErrorText.setVisibility(View.VISIBLE);
                return;
            }
        } catch (Exception e) {
            phoneErrorText.setText(getString(R.string.invalid_number_msg));
            phoneErrorText.setVisibility(View.VISIBLE);
            return;
        }
        phoneErrorText.setVisibility(View.GONE);
    }

    // ─────────────────────────────────────────────────────────────
    // Recent numbers
    // ─────────────────────────────────────────────────────────────

    private void loadRecentNumbers() {
        // With nothing saved the section is hidden and the method returns early, before any chips
        // are built.
        List<String> recent = getRecentNumbers();
        if (recent.isEmpty()) {
            recentSection.setVisibility(View.GONE);
            return;
        }

        // Cleared first because this is called again after each successful top-up; without it the
        // chips would be added twice.
        recentChipsContainer.removeAllViews();

        int dp8      = dpOf(8);
        int dp6      = dpOf(6);
        int dp32     = dpOf(32);

        // Saved order is most recent first, so the chips run left to right from newest to oldest.
        for (String number : recent) {
            TextView chip = new TextView(requireContext());

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    dp32);
            lp.setMarginEnd(dp6);
            chip.setLayoutParams(lp);

            chip.setText(number);
            chip.setTextSize(13f);
            chip.setTextColor(getResources().getColor(R.color.blue_color, null));
            chip.setPadding(dp8, 0, dp8, 0);
            chip.setGravity(Gravity.CENTER_VERTICAL);
            chip.setBackground(
                    getResources().getDrawable(R.drawable.edittext_rounded, null));

            // Each chip captures its own number; tapping it fills the field and starts discovery
            // straight away.
            chip.setOnClickListener(v -> {
                phone_num.setText(number);
                phone_num.setSelection(number.length());
                showRechargeTypeChoiceDialog();
            });

            recentChipsContainer.addView(chip);
        }

        recentSection.setVisibility(View.VISIBLE);
    }


    /** Conversion dp → px pour les usages dans le fragment. */
    private int dpOf(int dp) {
        // Scales by screen density and adds 0.5 before truncating, so the result rounds to the
        // nearest pixel; e.g. at density 2.75, 6 dp gives 16.5 + 0.5 = 17 px.
        return (int) (dp * requireContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * An empty preference gives an empty list; otherwise split drops trailing empty pieces, and
     * the result is wrapped in an ArrayList so callers get a list they can change.
     */
    private List<String> getRecentNumbers() {
        Context context = LinphoneManager.getInstance().getContext();
        String raw = context.getSharedPreferences("linphone_pref", Context.MODE_PRIVATE)
                .getString(PREF_RECENT_NUMBERS, "");
        if (raw.isEmpty()) return new ArrayList<>();
        return new ArrayList<>(Arrays.asList(raw.split("\\|\\|\\|")));
    }

    /**
     * Null or empty numbers are never stored, so an empty string cannot become a chip.
     */
    private void saveRecentNumber(String number) {
        if (number == null || number.isEmpty()) return;
        Context context = LinphoneManager.getInstance().getContext();
        // Move-to-front with no duplicates and a cap of MAX_RECENT: from [A,B,C,D,E], saving C
        // gives [C,A,B,D,E], and saving F gives [F,A,B,C,D,E], trimmed to [F,A,B,C,D].
        List<String> recent = new LinkedList<>(getRecentNumbers());
        recent.remove(number);
        recent.add(0, number);
        while (recent.size() > MAX_RECENT) recent.remove(recent.size() - 1);
        context.getSharedPreferences("linphone_pref", Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_RECENT_NUMBERS, String.join(RECENT_SEPARATOR, recent))
                .apply();
    }

    // ─────────────────────────────────────────────────────────────
    // Contact picker → BottomSheet
    // ─────────────────────────────────────────────────────────────

    private void showContactSelectionDialog() {
        // The picked contact comes back through the "contact_select_result" listener, because the
        // sheet lives in this fragment's child fragment manager.
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;

        ContactSelectBottomSheet sheet = ContactSelectBottomSheet.newInstance();
        sheet.show(getChildFragmentManager(), "contact_select");
    }

    // ─────────────────────────────────────────────────────────────
    // Découverte services → RechargeTypeBottomSheet ou direct
    // ─────────────────────────────────────────────────────────────

    private void showRechargeTypeChoiceDialog() {
        // Trimmed, so surrounding spaces never reach discovery; discoverServices does the checks
        // and may stop with a dialog.
        discoverServices(phone_num.getText().toString().trim());
    }

    /**
     * Valide le numéro puis lance via le ViewModel la découverte
     * des services (airtime, data ou les deux) disponibles pour ce numéro.
     */
    private void discoverServices(String msisdn) {
        // Checks the same way as validatePhoneInline, but as a blocking dialog: empty input gives
        // airtime_text25, a missing '+' gives invalid_number, and an unparseable number or unknown
        // region gives invalid_number_msg.
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;

        if (msisdn == null || msisdn.trim().isEmpty()) {
            new MaterialAlertDialogBuilder(activity)
                    .setMessage(R.string.airtime_text25)
                    .setPositiveButton(R.string.ok, null).show();
            return;
        }
        if (!msisdn.startsWith("+")) {
            new MaterialAlertDialogBuilder(activity)
                    .setMessage(R.string.invalid_number)
                    .setPositiveButton(R.string.ok, null).show();
            return;
        }
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            PhoneNumber parsed = phoneUtil.parse(msisdn, null);
            String regionCode = phoneUtil.getRegionCodeForNumber(parsed);
            if (regionCode == null || regionCode.equals("ZZ")) {
                new MaterialAlertDialogBuilder(activity)
                        .setMessage(R.string.invalid_number_msg)
                        .setPositiveButton(R.string.ok, null).show();
                return;
            }
        } catch (Exception e) {
            new MaterialAlertDialogBuilder(activity)
                    .setMessage(R.string.invalid_number_msg)
                    .setPositiveButton(R.string.ok, null).show();
            return;
        }

        // Only a number that passed every check reaches the view model; its answer arrives through
        // the servicesAvailable observer.
        viewModel.discoverServices(msisdn);
    }

    /**
     * Appelé par le ViewModel après la découverte des services :
     * — les deux : ouvre RechargeTypeBottomSheet
     * — airtime seul : va directement à la liste airtime
     * — data seul : va directement à la liste data
     * — aucun : affiche un message d'erreur
     */
    private void showRechargeTypeChoiceDialog(boolean hasAirtime, boolean hasData) {
        // Branches on the two flags: neither shows airtime_text16, exactly one goes straight to
        // that list, and both open the chooser, whose choice returns through
        // "recharge_type_request".
        Context context = LinphoneManager.getInstance().getContext();
        if (context == null) return;

        if (!hasAirtime && !hasData) {
            if (getActivity() != null) {
                new MaterialAlertDialogBuilder(getActivity())
                        .setMessage(getString(R.string.airtime_text16))
                        .setPositiveButton(R.string.ok, null).show();
            }
            return;
        }

        String msisdn   = phone_num.getText().toString().trim();
        String currency = Utils.getStringFromPreference(context, Config.DEVISE);

        if (hasAirtime && !hasData) {
            // Airtime seulement → va directement
            viewModel.getAirtimeList(msisdn, currency);
        } else if (!hasAirtime && hasData) {
            // Data seulement → va directement
            viewModel.getDataBundleList(msisdn, currency);
        } else {
            // Les deux → ouvre la BottomSheet de choix
            RechargeTypeBottomSheet sheet =
                    RechargeTypeBottomSheet.newInstance(msisdn, true, true);
            sheet.show(getChildFragmentManager(), "recharge_type");
        }
    }

    /** The index in the stored list of the entry the amounts sheet shows at {@code shown}: it leaves out the empty ones. */
    private static int storedIndex(String[] stored, int shown) {
        // Walks the stored array and counts down only on non-empty entries; e.g. stored [a, "", b,
        // c] with shown 1 skips "" and returns 2. A negative or too large shown value returns -1.
        for (int i = 0; i < stored.length; i++) {
            if (stored[i] != null && !stored[i].isEmpty() && shown-- == 0) return i;
        }
        return -1;
    }

    // ─────────────────────────────────────────────────────────────
    // Airtime list → AirtimeAmountBottomSheet
    // ─────────────────────────────────────────────────────────────

    public void airtimeList() {
        // Builds two parallel lists, shown descriptions and raw values, skipping entries whose
        // description is null or empty; this is why the amount listener must map the sheet index
        // back with storedIndex.
        Context context = LinphoneManager.getInstance().getContext();
        if (context == null) return;

        String[] amountArray = Utils.getArrayStringToPreferenceAirtime(context, Config.JSON_TOPUPS_LIST_DESCR);
        String[] rawArray    = Utils.getArrayStringToPreferenceAirtime(context, Config.JSON_TOPUPS_LIST);

        List<String> amountList = new ArrayList<>();
        List<String> rawList    = new ArrayList<>();

        for (int i = 0; i < amountArray.length; i++) {
            if (amountArray[i] == null || amountArray[i].isEmpty()) continue;
            amountList.add(amountArray[i]);
            // The raw array may be shorter than the description array or hold nulls; those spots
            // get "" so both lists stay the same length.
            rawList.add(i < rawArray.length && rawArray[i] != null ? rawArray[i] : "");
        }

        // An empty list after filtering is treated as a failed list fetch, not as an empty sheet.
        if (amountList.isEmpty()) { airtimeListFailed(); return; }

        if (mFirebaseAnalytics == null) mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent("airtimeValues_OK", null);

        String balance    = Utils.getStringFromPreference(context, Config.JSON_BALANCE_RAW);
        String msisdn     = phone_num.getText().toString().trim();
        String subtitle   = getString(R.string.airtime_text11) + " " + msisdn;

        // The last argument is the result key the sheet reports under, which must match the
        // "airtime_amount_airtime" listener.
        AirtimeAmountBottomSheet.newInstance(
                amountList.toArray(new String[0]),
                rawList.toArray(new String[0]),
                balance != null ? balance : "",
                subtitle,
                "airtime_amount_airtime"
        ).show(getChildFragmentManager(), "airtime_amounts");
    }

    // ─────────────────────────────────────────────────────────────
    // Data list → AirtimeAmountBottomSheet
    // ─────────────────────────────────────────────────────────────

    public void airtimeDataList() {
        // Same filtering as airtimeList, with prices in place of raw values; the sheet reports
        // under "airtime_amount_databundle".
        Context context = LinphoneManager.getInstance().getContext();
        if (context == null) return;

        String[] productsDescr = Utils.getArrayStringToPreferenceDataBundle(context, Config.JSON_TOPUPS_LIST_DATA);
        String[] productsPrice = Utils.getArrayStringToPreferenceDataBundle(context, Config.JSON_TOPUPS_LIST_DATA_RAW);

        List<String> amountList  = new ArrayList<>();
        List<String> priceList   = new ArrayList<>();

        for (int i = 0; i < productsDescr.length; i++) {
            if (productsDescr[i] == null || productsDescr[i].isEmpty()) continue;
            amountList.add(productsDescr[i]);
            priceList.add(i < productsPrice.length && productsPrice[i] != null ? productsPrice[i] : "");
        }

        // With no usable bundles, falls back to the dialog that offers an airtime top-up.
        if (amountList.isEmpty()) { airtimeDataListKO(); return; }

        String balance  = Utils.getStringFromPreference(context, Config.JSON_BALANCE_RAW);
        String msisdn   = phone_num.getText().toString().trim();
        String subtitle = getString(R.string.databundle_text1) + " – " + msisdn;

        AirtimeAmountBottomSheet.newInstance(
                amountList.toArray(new String[0]),
                priceList.toArray(new String[0]),
                balance != null ? balance : "",
                subtitle,
                "airtime_amount_databundle"
        ).show(getChildFragmentManager(), "databundle_amounts");
    }

    // ─────────────────────────────────────────────────────────────
    // Confirmation airtime / data → AirtimeConfirmBottomSheet
    // ─────────────────────────────────────────────────────────────

    public void validateAirtime() {
        // All shown values come from preferences written during the estimate step, not from this
        // fragment's fields; the choice returns through "airtime_confirm_request".
        Context context = LinphoneManager.getInstance().getContext();
        if (context == null) return;

        AirtimeConfirmBottomSheet sheet = AirtimeConfirmBottomSheet.newInstanceAirtime(
                Utils.getStringFromPreference(context, Config.JSON_PHON_NUM),
                Utils.getStringFromPreference(context, Config.JSON_EST_DEL_CUR),
                Utils.getStringFromPreference(context, Config.JSON_ESTIMATE_DELIVERED),
                Utils.getStringFromPreference(context, Config.JSON_CTRY_AIR),
                Utils.getStringFromPreference(context, Config.JSON_CARRIER));
        sheet.show(getChildFragmentManager(), "airtime_confirm");
    }

    /**
     * The product id passed here is the one the confirmation listener reads back as "product_id"
     * for the data purchase.
     */
    public void validateData() {
        Context context = LinphoneManager.getInstance().getContext();
        if (context == null) return;

        AirtimeConfirmBottomSheet sheet = AirtimeConfirmBottomSheet.newInstanceDatabundle(
                Utils.getStringFromPreference(context, Config.JSON_DATABUNDLE_PHONENUMBER),
                Utils.getStringFromPreference(context, Config.JSON_DATABUNDLE_COUNTRY),
                Utils.getStringFromPreference(context, Config.JSON_DATABUNDLE_OPERATOR),
                Utils.getStringFromPreference(context, Config.JSON_DATABUNDLE_PRODUCT_NAME),
                Utils.getStringFromPreference(context, Config.JSON_DATABUNDLE_PRODUCTDESCRIPTION),
                Utils.getStringFromPreference(context, Config.JSON_DATABUNDLE_PRODUCTPRICE),
                Utils.getStringFromPreference(context, Config.DEVISE),
                Utils.getStringFromPreference(context, Config.JSON_DATABUNDLE_PRODUCTID));
        sheet.show(getChildFragmentManager(), "databundle_confirm");
    }

    // ─────────────────────────────────────────────────────────────
    // Succès airtime / data → AirtimeSuccessBottomSheet
    // ─────────────────────────────────────────────────────────────

    public void confirmedAirtime() {
        // The number is saved as recent only after a confirmed top-up, then the chips are rebuilt
        // to show it first.
        Context context = LinphoneManager.getInstance().getContext();
        if (context == null) return;

        String msisdn = phone_num.getText().toString().trim();
        saveRecentNumber(msisdn);
        loadRecentNumbers();

        if (mFirebaseAnalytics == null) mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent("airtime_topup_confirmed", null);
        AnalyticsHelper.logAirtimeSuccess(context,
                Utils.getStringFromPreference(context, Config.JSON_CUR_2),
                Utils.getStringFromPreference(context, Config.JSON_TOPUP_2),
                Utils.getStringFromPreference(context, Config.DEVISE));

        // Called after both kinds of successful top-up, with the current activity.
        InAppReviewHelper.onTopUpSuccess(getActivity());

        // Amount, receipt and PIN fields are read from preferences filled by the confirmation
        // request.
        AirtimeSuccessBottomSheet sheet = AirtimeSuccessBottomSheet.newInstanceAirtime(
                msisdn,
                Utils.getStringFromPreference(context, Config.JSON_CUR_2),
                Utils.getStringFromPreference(context, Config.JSON_TOPUP_2),
                Utils.getStringFromPreference(context, Config.JSON_REC),
                Utils.getStringFromPreference(context, Config.JSON_PIN_CODE));
        sheet.show(getChildFragmentManager(), "airtime_success");
    }

    /**
     * Unlike the airtime path, the recent-number save runs before the context check, and only the
     * analytics event depends on a context.
     */
    public void airtimeDataOk() {
        String msisdn = phone_num.getText().toString().trim();
        saveRecentNumber(msisdn);
        loadRecentNumbers();

        Context context = LinphoneManager.getInstance().getContext();
        if (context != null) {
            if (mFirebaseAnalytics == null) mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            mFirebaseAnalytics.logEvent("data_bundle_confirmed", null);
        }

        InAppReviewHelper.onTopUpSuccess(getActivity());

        AirtimeSuccessBottomSheet sheet = AirtimeSuccessBottomSheet.newInstanceDatabundle(msisdn);
        sheet.show(getChildFragmentManager(), "databundle_success");
    }

    // ─────────────────────────────────────────────────────────────
    // Erreurs → message simple
    // ─────────────────────────────────────────────────────────────

    public void airtimeListFailed() {
        showError(getString(R.string.airtime_text16));
    }

    /**
     * Removes empty entries and duplicates while keeping first-seen order; e.g. [A, B, A, ""]
     * gives [A, B] and a banner count of 2.
     */
    public void promotionAirtimeList() {
        Context context = LinphoneManager.getInstance().getContext();
        if (context == null) return;
        String[] promoList = Utils.getArrayStringToPreferencePromotion(context, Config.JSON_PROMOTION_LIST);
        List<String> countryList = new ArrayList<>();

        for(String name : promoList) {
            if (name != null && !name.isEmpty() && !countryList.contains(name)) {
                countryList.add(name);
            }
        }
        String[] countrys = countryList.toArray(new String[0]);
        // The banner is updated only when at least one country remains, but the sheet opens even
        // with an empty list.
        if (!countryList.isEmpty()) {
            saveBannerCount(context, countryList.size());
            showPromoBanner(countryList.size());
        }

        PromotionBottomSheet dialog = PromotionBottomSheet.newInstance(countrys);
        dialog.show(getChildFragmentManager(), "promotions");
    }

    public void promotionAirtimeCountryList() {

    }


    /**
     * Offers a fallback: the positive button requests the airtime list for the same number and
     * currency, and OK just closes.
     */
    public void airtimeDataListKO() {
        Context context = LinphoneManager.getInstance().getContext();
        if (context == null) {
            return;
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setMessage(context.getString(R.string.databundle_list_ko));
        builder.setNegativeButton(context.getString(R.string.ok), null);
        builder.setPositiveButton(getString(R.string.send_a_phone_recharge), (dialog, which) -> {
            viewModel.getAirtimeList(phone_num.getText().toString().trim(),
                    Utils.getStringFromPreference(context, Config.DEVISE));
            dialog.cancel();
        });
        builder.show();
    }

    public void estimationFailedAirtime() {
        showError(getString(R.string.airtime_estimation_ko));
    }

    public void validateDataEstimationKO() {
        showError(getString(R.string.databundle_estimation_ko));
    }

    public void airtimeDataFailed() {
        // The failure sheet gets the current number, a fixed failure text and a flag set to true.
        AirtimeSuccessBottomSheet sheet = AirtimeSuccessBottomSheet.newInstanceDatabundleFailed(phone_num.getText().toString().trim(), getString(R.string.databundle_failed), true);
        sheet.show(getChildFragmentManager(), "databundle_failed");
    }

    /**
     * A submitted but not yet confirmed bundle is reported through the simple message dialog.
     */
    public void airtimeDataSubmitted() {
        showError(getString(R.string.databundlesubmitted));
    }

    /**
     * The server message stored under JSON_MESSAGE decides the sheet: "0" marks the failure as
     * temporary and picks airtime_text21, any other value picks airtime_text22.
     */
    public void failedAirtime() {
        Context context = LinphoneManager.getInstance().getContext();
        if (context == null) return;

        String msg = Utils.getStringFromPreference(context, Config.JSON_MESSAGE);

        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        mFirebaseAnalytics.logEvent("validateAirtime_KO", null);
        // A null message is logged as "unknown" so the analytics call always gets a value.
        AnalyticsHelper.logAirtimeFailed(context, msg != null ? msg : "unknown");

        boolean isTemporary = "0".equalsIgnoreCase(msg);
        String msisdn = phone_num.getText().toString().trim();
        String receipt = Utils.getStringFromPreference(context, Config.JSON_REC);

        AirtimeSuccessBottomSheet sheet = AirtimeSuccessBottomSheet.newInstanceAirtimeFailed(
                msisdn,
                isTemporary ? getString(R.string.airtime_text21) : getString(R.string.airtime_text22),
                receipt, isTemporary);
        sheet.show(getChildFragmentManager(), "airtime_failed");
    }

    // ─────────────────────────────────────────────────────────────
    // Promo banner
    // ─────────────────────────────────────────────────────────────

    private void refreshPromoBanner() {
        // Shows the cached count first so the banner appears at once on resume, then asks the view
        // model to refresh, whose answer reaches the promoBannerCount observer.
        Context context = LinphoneManager.getInstance().getContext();
        if (context == null) return;
        int stored = context.getSharedPreferences("linphone_pref", Context.MODE_PRIVATE)
                .getInt(PREF_PROMO_COUNT, 0);
        if (stored > 0) showPromoBanner(stored);
        if (viewModel != null) viewModel.refreshPromoBanner();
    }

    /**
     * Returns quietly if the banner views are not bound; the count fills a format placeholder in
     * promo_banner_text.
     */
    private void showPromoBanner(int count) {
        if (promoBanner == null || promoBannerText == null) return;
        promoBannerText.setText(getString(R.string.promo_banner_text, count));
        promoBanner.setVisibility(View.VISIBLE);
    }

    /**
     * Saved asynchronously with apply(); refreshPromoBanner reads it back on the next resume.
     */
    private void saveBannerCount(Context context, int count) {
        context.getSharedPreferences("linphone_pref", Context.MODE_PRIVATE)
                .edit()
                .putInt(PREF_PROMO_COUNT, count)
                .apply();
    }

    /**
     * Dispatches by view id; btn_airtime, contact_btn and backbtn get this listener, the back
     * button only on phones.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.btn_airtime) {
            if (mFirebaseAnalytics == null) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(LinphoneManager.getInstance().getContext());
            }
            mFirebaseAnalytics.logEvent("on_topup", null);
            showRechargeTypeChoiceDialog();
        }
        if (id == R.id.contact_btn) {
            if (LinphoneActivity.isInstanciated()) {
                // With contact permission the picker sheet opens; without it, only the permission
                // request is made and no sheet is shown.
                if (LinphoneActivity.instance().checkPermissionCaseContact()) {
                    showContactSelectionDialog();
                } else {
                    LinphoneActivity.instance().checkAndRequestReadContactsPermission();
                }
            }
        }

        if (id == R.id.backbtn) {
            if (LinphoneActivity.isInstanciated()) {
                LinphoneActivity.instance().goToDialerFragment();
            }

        }
    }

    // ─────────────────────────────────────────────────────────────
    // Helpers privés
    // ─────────────────────────────────────────────────────────────

    private String extractAmountFromItem(String item, String currency) {
        // Keeps the text before " - " and removes the first match of the currency; e.g. "10 EUR -
        // 5000 units" with currency "EUR" gives "10 EUR", then "10". With no separator, or one at
        // position 0, the whole item is used.
        int separatorIndex = item.indexOf(" - ");
        String rawPart = separatorIndex > 0 ? item.substring(0, separatorIndex).trim() : item;
        // replaceFirst reads the currency as a regular expression, not as plain text.
        return rawPart.replaceFirst(currency, "").trim();
    }

    /**
     * Builds the dialog from the LinphoneManager context and does nothing when that context is
     * null.
     */
    private void showError(String message) {
        Context context = LinphoneManager.getInstance().getContext();
        if (context == null) return;
        new MaterialAlertDialogBuilder(context)
                .setMessage(message)
                .setNegativeButton(context.getString(R.string.ok), null)
                .show();
    }

    /**
     * Dismisses only a dialog that is still showing, and logs any exception thrown by dismiss
     * instead of letting it crash the screen.
     */
    private void dismissSafely(AlertDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try { dialog.dismiss(); }
            catch (Exception e) { Log.w("AirtimeFragment", "Exception caught", e); }
        }
    }
}

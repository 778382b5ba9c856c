/*
 * Shows the eSIM store screen: a searchable list of countries and, once a country is chosen, the
 * plans offered for it, each with a buy button. It is driven by an EsimViewModel scoped to this
 * fragment. onCreateView observes the model's loading flag, countries, plans, purchase result and
 * errors, and fills the fields that the two inner adapters read. Picking a country by tapping a
 * row or pressing search runs selectCountry, which hides the country list and asks the model for
 * plans. Typing in the search field filters the country list and shows it again. Buying first
 * checks device eSIM support, then asks for confirmation.
 */
package org.linphone;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.euicc.EuiccManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.v2.africallshop.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.linphone.utils.AnalyticsHelper;
import org.linphone.utils.Config;
import org.linphone.utils.Utils;
import org.linphone.viewmodel.EsimViewModel;

public class EsimFragment extends Fragment {

    /**
     * Obtained from ViewModelProvider(this), so it is tied to this fragment rather than to the
     * activity.
     */
    private EsimViewModel viewModel;

    private EditText searchCountry;
    private RecyclerView plansRecyclerView;
    private RecyclerView countriesRecyclerView;
    private FrameLayout loadingOverlay;
    private TextView emptyView;
    private TextView selectedCountryTitle;

    /**
     * Plans currently shown by EsimPlanAdapter, rebuilt from each plans event; only JSON objects
     * are kept.
     */
    private final List<JSONObject> plansList = new ArrayList<>();
    /**
     * Full country list from the last countries event; filterCountries always starts again from
     * this list.
     */
    private final List<String> allCountries = new ArrayList<>();
    /**
     * Subset of allCountries that CountryListAdapter displays, kept in the same order; equal to
     * allCountries when the query is empty.
     */
    private final List<String> filteredCountries = new ArrayList<>();

    private EsimPlanAdapter planAdapter;
    private CountryListAdapter countryAdapter;
    /**
     * Computed once per view creation in onCreateView and read later by every buy button.
     */
    private boolean esimSupported = false;
    /**
     * Set when the screen opens with an initial country; it defers the country list request until
     * the first plan load has finished.
     */
    private boolean pendingCountryLoad = false;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.esim, container, false);

        // isEsimSupported needs a context, which is available here because the fragment is
        // attached while its view is created.
        esimSupported = isEsimSupported();
        LinearLayout warningBanner = view.findViewById(R.id.esim_warning_banner);
        if (warningBanner != null) {
            warningBanner.setVisibility(esimSupported ? View.GONE : View.VISIBLE);
        }

        view.findViewById(R.id.backbtn)
                .setOnClickListener(
                        v -> {
                            if (LinphoneActivity.isInstanciated()) {
                                LinphoneActivity.instance().displayDialer();
                            }
                        });

        searchCountry = view.findViewById(R.id.esim_search_country);
        plansRecyclerView = view.findViewById(R.id.esim_plans_list);
        countriesRecyclerView = view.findViewById(R.id.esim_countries_list);
        loadingOverlay = view.findViewById(R.id.loading_overlay);
        emptyView = view.findViewById(R.id.esim_empty);
        selectedCountryTitle = view.findViewById(R.id.esim_selected_country);

        plansRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        countriesRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        planAdapter = new EsimPlanAdapter();
        countryAdapter = new CountryListAdapter();
        plansRecyclerView.setAdapter(planAdapter);
        countriesRecyclerView.setAdapter(countryAdapter);

        viewModel = new ViewModelProvider(this).get(EsimViewModel.class);

        // Besides toggling the overlay, the loading observer fires the deferred country request.
        // It runs only when loading has ended, a load is pending and no countries are held yet,
        // and it clears the flag first so the request is sent once.
        viewModel
                .isLoading
                .observe(
                        getViewLifecycleOwner(),
                        isLoading -> {
                            loadingOverlay.setVisibility(
                                    Boolean.TRUE.equals(isLoading) ? View.VISIBLE : View.GONE);
                            if (Boolean.FALSE.equals(isLoading)
                                    && pendingCountryLoad
                                    && allCountries.isEmpty()) {
                                pendingCountryLoad = false;
                                viewModel.loadCountries();
                            }
                        });

        viewModel
                .esimCountries
                .observe(
                        getViewLifecycleOwner(),
                        event -> {
                            // consume() returning null is treated as nothing to handle, so an
                            // event is acted on at most once here.
                            if (event == null) return;
                            List<String> countries = event.consume();
                            if (countries == null) return;
                            allCountries.clear();
                            allCountries.addAll(countries);
                            filteredCountries.clear();
                            // The filtered list is reset to the full list, so the new countries
                            // are shown unfiltered whatever text is already in the search field.
                            filteredCountries.addAll(countries);
                            countryAdapter.notifyDataSetChanged();
                        });

        viewModel
                .esimPlans
                .observe(
                        getViewLifecycleOwner(),
                        event -> {
                            if (event == null) return;
                            JSONArray plans = event.consume();
                            if (plans == null) return;
                            plansList.clear();
                            for (int i = 0; i < plans.length(); i++) {
                                // optJSONObject yields null for entries that are not objects, and
                                // those are skipped: an array of three entries with one plain
                                // string gives two plans.
                                JSONObject plan = plans.optJSONObject(i);
                                if (plan != null) plansList.add(plan);
                            }
                            planAdapter.notifyDataSetChanged();
                            countriesRecyclerView.setVisibility(View.GONE);
                            plansRecyclerView.setVisibility(View.VISIBLE);
                            // An empty result keeps the country list hidden and shows the no-plans
                            // message in place of the plans list.
                            if (plansList.isEmpty()) {
                                emptyView.setText(R.string.esim_no_plans);
                                emptyView.setVisibility(View.VISIBLE);
                                plansRecyclerView.setVisibility(View.GONE);
                            } else {
                                emptyView.setVisibility(View.GONE);
                            }
                        });

        viewModel
                .purchaseSuccess
                .observe(
                        getViewLifecycleOwner(),
                        event -> {
                            if (event == null) return;
                            // The transaction id is only checked for null; the dialog does not
                            // show it.
                            String transactionId = event.consume();
                            if (transactionId == null) return;
                            if (getActivity() != null) {
                                new MaterialAlertDialogBuilder(getActivity())
                                        .setTitle(R.string.esim_purchase_success)
                                        .setMessage(R.string.esim_go_to_history)
                                        .setPositiveButton(
                                                R.string.ok,
                                                (dialog, which) -> {
                                                    if (LinphoneActivity.isInstanciated()) {
                                                        LinphoneActivity.instance().displayDialer();
                                                    }
                                                })
                                        .setCancelable(false)
                                        .show();
                            }
                        });

        viewModel
                .error
                .observe(
                        getViewLifecycleOwner(),
                        event -> {
                            if (event == null) return;
                            String errorCode = event.consume();
                            if (errorCode == null) return;
                            String message;
                            // Server codes map to localized messages. "0" is grouped with the
                            // low-credit codes, and any code not listed is logged and shown as the
                            // generic purchase error.
                            switch (errorCode) {
                                case "0":
                                case "low_credit":
                                case "insufficient_balance":
                                    message = getString(R.string.esim_low_credit);
                                    break;
                                case "too_much_attempt":
                                    message = getString(R.string.esim_too_many_attempts);
                                    break;
                                case "transaction_failed":
                                    message = getString(R.string.esim_transaction_failed);
                                    break;
                                case "server_error":
                                case "error":
                                case "internal error":
                                    message = getString(R.string.esim_purchase_error);
                                    break;
                                case "network_error":
                                    message = getString(R.string.esim_network_error);
                                    break;
                                default:
                                    Log.w("EsimFragment", "Unknown eSIM error code: " + errorCode);
                                    message = getString(R.string.esim_purchase_error);
                                    break;
                            }
                            // The toast is skipped when the fragment is detached, because there is
                            // then no context to show it with.
                            if (getContext() != null)
                                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        });

        searchCountry.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The query is trimmed, so "  fra " filters the same as "fra".
                        String query = s.toString().trim();
                        filterCountries(query);
                        // the countries found come back; a country chosen shows its plans again
                        countriesRecyclerView.setVisibility(View.VISIBLE);
                        plansRecyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                        if (selectedCountryTitle != null)
                            selectedCountryTitle.setVisibility(View.GONE);
                    }
                });

        searchCountry.setOnEditorActionListener(
                (v, actionId, event) -> {
                    // Only the search action picks a country. It is consumed even when the text is
                    // empty, and any other action returns false so the field's default handling
                    // still runs.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        String countryName = searchCountry.getText().toString().trim();
                        if (!countryName.isEmpty()) selectCountry(countryName);
                        return true;
                    }
                    return false;
                });

        // An optional "country" argument opens the screen straight on that country's plans.
        String initialCountry = getArguments() != null ? getArguments().getString("country", "") : "";
        if (!initialCountry.isEmpty()) {
            // setText must come before selectCountry. The text change runs the TextWatcher, which
            // shows the country list and hides the plans, and selectCountry then reverses that.
            searchCountry.setText(initialCountry);
            selectCountry(initialCountry);
            // The country list is fetched later by the loading observer, after the plan request
            // has finished, rather than at the same time.
            pendingCountryLoad = true;
        } else {
            viewModel.loadCountries();
        }

        return view;
    }

    /**
     * Matching is a case-insensitive substring test over allCountries. For example, "ger" keeps
     * both "Germany" and "Algeria". Locale.ROOT keeps the lower-casing independent of the device
     * language.
     */
    private void filterCountries(String query) {
        filteredCountries.clear();
        if (query.isEmpty()) {
            filteredCountries.addAll(allCountries);
        } else {
            String lowerQuery = query.toLowerCase(Locale.ROOT);
            for (String country : allCountries) {
                if (country.toLowerCase(Locale.ROOT).contains(lowerQuery)) {
                    filteredCountries.add(country);
                }
            }
        }
        countryAdapter.notifyDataSetChanged();
    }

    /**
     * Requires an attached fragment because requireContext throws otherwise. The country is sent
     * upper-cased, so "France" is requested as "FRANCE", while the title keeps the name as typed.
     */
    private void selectCountry(String countryName) {
        AnalyticsHelper.logEsimPlansViewed(requireContext(), countryName);
        if (selectedCountryTitle != null) {
            selectedCountryTitle.setText(countryName);
            selectedCountryTitle.setVisibility(View.VISIBLE);
        }
        countriesRecyclerView.setVisibility(View.GONE);
        plansRecyclerView.setVisibility(View.VISIBLE);
        // Plans arrive through the esimPlans observer, which also handles the empty case.
        viewModel.loadPlans(countryName.toUpperCase(Locale.ROOT));
    }

    private boolean isEsimSupported() {
        // EuiccManager only exists from API 28 (Android P), so older devices are reported as
        // unsupported without querying it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
        Context context = getContext();
        if (context == null) return false;
        EuiccManager euiccManager =
                (EuiccManager) context.getSystemService(Context.EUICC_SERVICE);
        // A device counts as supported only when the eUICC service exists and reports itself
        // enabled.
        return euiccManager != null && euiccManager.isEnabled();
    }

    // ── Country list adapter ───────────────────────────────────────────────────

    private class CountryListAdapter
            extends RecyclerView.Adapter<CountryListAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.price_cell_with_flag, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Rows read filteredCountries, so the positions match whatever the last filter
            // produced.
            final String country = filteredCountries.get(position);
            holder.name.setText(country);

            // A non-zero special region flag resource takes precedence. Otherwise the name is
            // mapped to an alpha-2 code, and when no code is found the image is cleared to
            // transparent so a recycled row does not keep another country's flag.
            int specialFlag = Utils.getSpecialRegionFlag(country);
            if (specialFlag != 0) {
                holder.flag.setImageResource(specialFlag);
                holder.flag.setVisibility(View.VISIBLE);
            } else {
                String alpha2 = Utils.countryNameToAlpha2(country);
                if (alpha2 != null) {
                    Utils.setFlag(holder.flag, alpha2);
                } else {
                    holder.flag.setImageResource(android.R.color.transparent);
                }
            }

            holder.itemView.setOnClickListener(
                    v -> {
                        // Setting the text first runs the TextWatcher, which shows the country
                        // list; selectCountry then switches to the plans list, so this order is
                        // required.
                        searchCountry.setText(country);
                        selectCountry(country);
                    });
        }

        @Override
        public int getItemCount() {
            return filteredCountries.size();
        }

        /**
         * Looks up the flag and name views once per inflated row so binding does not search the
         * layout again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView flag;
            TextView name;

            ViewHolder(View itemView) {
                super(itemView);
                flag = itemView.findViewById(R.id.country_flag);
                name = itemView.findViewById(R.id.country_name);
            }
        }
    }

    // ── Plans list adapter ─────────────────────────────────────────────────────

    private class EsimPlanAdapter
            extends RecyclerView.Adapter<EsimPlanAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.esim_plan_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Each field falls back to a default when missing. The country falls back to the
            // current search text, and that value is also what the purchase call receives.
            final JSONObject plan = plansList.get(position);

            String name = plan.optString("product_name", "eSIM Plan");
            String description = plan.optString("product_description", "");
            String productId = plan.optString("product_id", "");
            String countryName =
                    plan.optString("country_name", searchCountry.getText().toString().trim());
            String operator = plan.optString("operator", "");
            String features = plan.optString("features", "");

            // The price column follows the stored currency preference, which defaults to EUR when
            // unset or empty and is upper-cased, so "usd" selects USD.
            String currencyCode = Utils.getStringFromPreference(getContext(), Config.DEVISE);
            if (currencyCode == null || currencyCode.isEmpty()) currencyCode = "EUR";
            currencyCode = currencyCode.toUpperCase(Locale.ROOT);
            String priceKey;
            String currencySign;
            // Any currency other than USD, GBP or CAD uses the euro column and sign. With "USD"
            // and retail_price_usd "12.5", the price reads "12.5 $".
            switch (currencyCode) {
                case "USD":
                    priceKey = "retail_price_usd";
                    currencySign = "$";
                    break;
                case "GBP":
                    priceKey = "retail_price_gbp";
                    currencySign = "£";
                    break;
                case "CAD":
                    priceKey = "retail_price_cad";
                    currencySign = "CA$";
                    break;
                case "EUR":
                default:
                    priceKey = "retail_price_eur";
                    currencySign = "€";
                    break;
            }
            String priceValue = plan.optString(priceKey, "");
            // A plan without a value for the chosen currency shows an empty price, and that empty
            // string is also passed into the confirmation message.
            final String price = !priceValue.isEmpty() ? priceValue + " " + currencySign : "";

            holder.name.setText(description);
            // Features and operator are joined with a middle dot. For example, features "5 GB"
            // with operator "op" gives "5 GB · op", and with no features only the operator is
            // shown.
            holder.data.setText(features.isEmpty() ? operator : features + " · " + operator);
            holder.validity.setText(countryName);
            holder.price.setText(price);

            holder.buyBtn.setOnClickListener(
                    v -> {
                        if (getActivity() == null) return;
                        // On unsupported devices the purchase is blocked: the event is logged and
                        // an explanatory dialog is shown instead of the confirmation.
                        if (!esimSupported) {
                            AnalyticsHelper.logEsimNotSupported(requireContext());
                            new MaterialAlertDialogBuilder(getActivity())
                                    .setTitle(R.string.esim_label)
                                    .setMessage(R.string.esim_device_not_compatible)
                                    .setPositiveButton(R.string.ok, null)
                                    .show();
                            return;
                        }
                        if (getActivity() == null) return;
                        // The purchase is sent only from the confirmation's positive button, with
                        // the productId and countryName captured when this row was bound.
                        new MaterialAlertDialogBuilder(getActivity())
                                .setTitle(R.string.esim_confirm_title)
                                .setMessage(getString(R.string.esim_confirm_message, description, price))
                                .setPositiveButton(
                                        R.string.esim_buy,
                                        (dialog, which) -> viewModel.purchase(productId, countryName))
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    });
        }

        @Override
        public int getItemCount() {
            return plansList.size();
        }

        /**
         * Caches the row's four text views and the buy button so binding does not search the
         * layout on each call.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView name, data, validity, price;
            View buyBtn;

            ViewHolder(View view) {
                super(view);
                name = view.findViewById(R.id.esim_plan_name);
                data = view.findViewById(R.id.esim_plan_data);
                validity = view.findViewById(R.id.esim_plan_validity);
                price = view.findViewById(R.id.esim_plan_price);
                buyBtn = view.findViewById(R.id.esim_buy_btn);
            }
        }
    }
}

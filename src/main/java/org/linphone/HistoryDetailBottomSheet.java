/*
 * Shows the details of one call or airtime history entry, or of a group of entries, in a bottom
 * sheet. newInstance copies the HistoryLog fields into the argument bundle, turning nulls into
 * empty strings. onViewCreated reads them back, binds the views, fills the contact header and
 * wires the action buttons. It then shows either the single-entry rows or, when children JSON was
 * passed, a list built by the inner adapter whose height is fixed after layout. Every action
 * button dismisses the sheet before routing through LinphoneActivity, and the eSIM button only
 * appears once the view model's country list contains the number's region.
 */
package org.linphone;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.v2.africallshop.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.linphone.utils.HistoryLog;
import org.linphone.utils.SMS;
import org.linphone.utils.Utils;
import org.linphone.viewmodel.EsimViewModel;

/**
 * BottomSheet affichant le détail d'une entrée d'historique Calls ou Airtime.
 */
public class HistoryDetailBottomSheet extends BottomSheetDialogFragment {

    // ── Modes ────────────────────────────────────────────────────────────────
    private static final int MODE_CALLS   = 0;
    /**
     * onViewCreated treats any mode other than MODE_CALLS as airtime, while the group summary and
     * the adapter test for MODE_AIRTIME and treat anything else as calls.
     */
    private static final int MODE_AIRTIME = 1;

    // ── Arguments ─────────────────────────────────────────────────────────────
    private static final String ARG_MODE     = "mode";
    /**
     * newInstance never stores null under these keys (it stores "" instead), so readers can call
     * isEmpty() on the values without a null check.
     */
    private static final String ARG_NUMERO   = "numero";
    private static final String ARG_NAME     = "name";
    private static final String ARG_DATE     = "date";
    private static final String ARG_DURATION = "duration";
    private static final String ARG_PRIX     = "prix";
    private static final String ARG_PAYS     = "pays";
    private static final String ARG_DELIVERY = "delivery";
    /**
     * This key is present only for group sheets, and its presence alone is what selects the group
     * layout.
     */
    private static final String ARG_CHILDREN = "children";

    // ── Vues ──────────────────────────────────────────────────────────────────
    private ImageView  pictureView;
    /**
     * All view fields are assigned in bindViews, so they can only be used from onViewCreated
     * onwards.
     */
    private TextView   nameView;
    private TextView   numberView;

    private TextView   statusBadge;
    private ImageView  flagView;

    /**
     * singleDetail holds the rows for one entry and groupDetail holds the child list;
     * onViewCreated shows one of the two.
     */
    private View       singleDetail;
    private TextView   dateView;
    private View       durationRow;
    private View       durationDivider;
    private TextView   durationView;
    private TextView   priceView;
    private View       countryRow;
    private TextView   countryView;
    private View       deliveryRow;
    private View       deliveryDivider;
    private TextView   deliveryView;

    private View       groupDetail;
    private TextView   groupTitle;
    private ListView   groupList;

    private ImageView  btnCall;
    private ImageView  btnChat;
    private ImageView  btnAirtime;
    private ImageView  btnEsim;

    // ── Factory ───────────────────────────────────────────────────────────────

    public static HistoryDetailBottomSheet newInstance(int mode, HistoryLog h, String displayName) {
        // Without children JSON the sheet shows a single entry.
        return newInstance(mode, h, displayName, null);
    }

    /**
     * h must not be null because its fields are read directly; childrenJson, when given, must be a
     * JSON array of objects that the HistoryLog(JSONObject) constructor accepts.
     */
    public static HistoryDetailBottomSheet newInstance(int mode, HistoryLog h, String displayName,
                                                       String childrenJson) {
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        args.putString(ARG_NUMERO,   h.numero   != null ? h.numero   : "");
        args.putString(ARG_NAME,     displayName != null ? displayName : "");
        args.putString(ARG_DATE,     h.date       != null ? h.date       : "");
        args.putString(ARG_DURATION, h.duree_appel != null ? h.duree_appel : "");
        args.putString(ARG_PRIX,     h.prix        != null ? h.prix        : "");
        args.putString(ARG_PAYS,     h.pays        != null ? h.pays        : "");
        args.putString(ARG_DELIVERY, h.deliveryinfo != null ? h.deliveryinfo : "");
        // Leaving the key out when childrenJson is null is what makes onViewCreated pick the
        // single-entry layout.
        if (childrenJson != null) args.putString(ARG_CHILDREN, childrenJson);
        HistoryDetailBottomSheet sheet = new HistoryDetailBottomSheet();
        sheet.setArguments(args);
        return sheet;
    }

    // ── Cycle de vie ──────────────────────────────────────────────────────────

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottomsheet_history_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);

        // requireArguments throws if the fragment was built without a bundle, so instances must
        // come from newInstance.
        Bundle args = requireArguments();
        int    mode       = args.getInt(ARG_MODE, MODE_CALLS);
        String numero     = args.getString(ARG_NUMERO,   "");
        String name       = args.getString(ARG_NAME,     "");
        String date       = args.getString(ARG_DATE,     "");
        String duration   = args.getString(ARG_DURATION, "");
        String prix       = args.getString(ARG_PRIX,     "");
        String pays       = args.getString(ARG_PAYS,     "");
        String delivery   = args.getString(ARG_DELIVERY, "");
        String childrenJson = args.getString(ARG_CHILDREN, null);

        boolean isCalls    = (mode == MODE_CALLS);
        // A delivery value of "0" marks a failed top-up; this flag is never true in calls mode.
        boolean isAirFailed = !isCalls && Objects.equals(delivery, "0");
        // Only the presence of the JSON decides this, not its content. If it parses to no entries,
        // showGroupDetail hides groupDetail while singleDetail is already hidden, so neither
        // section is shown.
        boolean isGroup    = (childrenJson != null);

        populateContact(numero, name);
        applyFlag(pays);
        // Buttons are set up before the layout branch, so both layouts get the same actions and
        // the same eSIM lookup.
        setupButtons(mode, numero, name, delivery, isAirFailed);

        if (isGroup) {
            // Vue groupe : on cache le badge de statut et on affiche la liste des enfants
            singleDetail.setVisibility(View.GONE);
            statusBadge.setVisibility(View.GONE);
            showGroupDetail(childrenJson, pays, mode);
        } else {
            // Vue simple : statut + lignes de détail
            singleDetail.setVisibility(View.VISIBLE);
            groupDetail.setVisibility(View.GONE);
            populateStatusBadge(isCalls, duration, isAirFailed);
            populateInfoRows(isCalls, date, duration, prix, pays, delivery, isAirFailed);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Liaison des vues
    // ─────────────────────────────────────────────────────────────────────────

    private void bindViews(@NonNull View root) {
        pictureView  = root.findViewById(R.id.bsh_contact_picture);
        nameView     = root.findViewById(R.id.bsh_contact_name);
        numberView   = root.findViewById(R.id.bsh_contact_number);
        statusBadge  = root.findViewById(R.id.bsh_status_badge);
        flagView     = root.findViewById(R.id.bsh_flag);

        singleDetail = root.findViewById(R.id.bsh_single_detail);
        dateView     = root.findViewById(R.id.bsh_date);
        durationRow  = root.findViewById(R.id.bsh_duration_row);
        durationDivider = root.findViewById(R.id.bsh_duration_divider);
        durationView = root.findViewById(R.id.bsh_duration);
        priceView    = root.findViewById(R.id.bsh_price);
        countryRow   = root.findViewById(R.id.bsh_country_row);
        countryView  = root.findViewById(R.id.bsh_country);
        deliveryDivider = root.findViewById(R.id.bsh_delivery_divider);
        deliveryRow  = root.findViewById(R.id.bsh_delivery_row);
        deliveryView = root.findViewById(R.id.bsh_delivery);

        groupDetail  = root.findViewById(R.id.bsh_group_detail);
        groupTitle   = root.findViewById(R.id.bsh_group_title);
        groupList    = root.findViewById(R.id.bsh_group_list);

        btnCall      = root.findViewById(R.id.bsh_btn_call);
        btnChat      = root.findViewById(R.id.bsh_btn_chat);
        btnAirtime   = root.findViewById(R.id.bsh_btn_airtime);
        btnEsim      = root.findViewById(R.id.bsh_btn_esim);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // En-tête contact
    // ─────────────────────────────────────────────────────────────────────────

    private void populateContact(String numero, String name) {
        nameView.setText(name);
        numberView.setText(numero);

        // Cherche l'avatar réel dans les contacts Linphone
        LinphoneContact lc = ContactsManager.getInstance().findContactFromPhoneNumber(numero);
        if (lc == null && !numero.isEmpty()) {
            // Retry with a leading "00" rewritten as "+", e.g. "0033612345678" becomes
            // "+33612345678", for contacts stored in international format.
            lc = ContactsManager.getInstance().findContactFromPhoneNumber(numero.replaceFirst("^00", "+"));
        }
        // Falls back to the default avatar when no contact matches or the contact has no
        // thumbnail.
        if (lc != null && lc.getThumbnailUri() != null) {
            LinphoneUtils.setThumbnailPictureFromUri(getActivity(), pictureView, lc.getThumbnailUri());
        } else {
            pictureView.setImageResource(R.drawable.avatar);
        }

        // Appui long sur le numéro → copie dans le presse-papier
        numberView.setOnLongClickListener(v -> {
            // A long press copies the raw number as shown; nothing is copied if the clipboard
            // service is unavailable.
            ClipboardManager cb = (ClipboardManager) requireContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            if (cb != null) {
                cb.setPrimaryClip(ClipData.newPlainText("numero", numero));
                Toast.makeText(requireContext(), R.string.history_copied, Toast.LENGTH_SHORT).show();
            }
            // Returning true marks the long click as handled.
            return true;
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Badge de statut
    // ─────────────────────────────────────────────────────────────────────────

    private void populateStatusBadge(boolean isCalls, String duration, boolean isAirFailed) {
        String label;
        int    color;
        if (isCalls) {
            // A call counts as missed when its duration is empty or exactly "0", e.g. "45" gives
            // the outgoing label in blue, while "" gives the missed label in red.
            boolean missed = (duration == null || duration.isEmpty() || "0".equals(duration));
            label = missed ? getString(R.string.history_status_missed) : getString(R.string.history_status_outgoing);
            color = missed ? Color.RED : ContextCompat.getColor(requireContext(), R.color.blue_color);
        } else {
            label = isAirFailed ? getString(R.string.history_status_airtime_fail)
                                : getString(R.string.history_status_airtime_ok);
            // A successful top-up is shown in green and a failed one in red, the same colours the
            // group adapter uses for its dots.
            color = isAirFailed ? Color.RED : Color.parseColor("#4CAF50");
        }
        statusBadge.setText(label);
        statusBadge.setTextColor(color);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Drapeau pays (masqué)
    // ─────────────────────────────────────────────────────────────────────────

    private void applyFlag(String pays) {
        // The pays argument is not used here, and the flag is always hidden; the null check covers
        // a layout without that view.
        if (flagView == null) return;
        flagView.setVisibility(View.GONE);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Lignes d'information (vue entrée simple)
    // ─────────────────────────────────────────────────────────────────────────

    private void populateInfoRows(boolean isCalls, String date, String duration,
                                  String prix, String pays, String delivery, boolean isAirFailed) {
        // Date
        dateView.setText(formatDate(date));

        // Durée — uniquement pour les appels
        if (isCalls) {
            // The duration row and its divider are toggled together so that no stray divider stays
            // visible for airtime.
            durationRow.setVisibility(View.VISIBLE);
            durationDivider.setVisibility(View.VISIBLE);
            durationView.setText(formatDuration(duration));
        } else {
            durationRow.setVisibility(View.GONE);
            durationDivider.setVisibility(View.GONE);
        }

        // Prix
        priceView.setText(prix.isEmpty() ? "-" : prix);

        // Pays (texte)
        if (!pays.isEmpty()) {
            // The country row is hidden entirely when no country name was stored.
            countryRow.setVisibility(View.VISIBLE);
            countryView.setText(pays);
        } else {
            countryRow.setVisibility(View.GONE);
        }

        // Livraison — uniquement pour Airtime et uniquement si pas d'échec
        boolean showDelivery = !isCalls && !isAirFailed && !delivery.isEmpty();
        // The delivery row shows only for successful airtime with text, e.g. delivery "0" means
        // failure and hides it, since "0" carries no delivery detail.
        if (showDelivery) {
            deliveryDivider.setVisibility(View.VISIBLE);
            deliveryRow.setVisibility(View.VISIBLE);
            deliveryView.setText(delivery);
        } else {
            deliveryDivider.setVisibility(View.GONE);
            deliveryRow.setVisibility(View.GONE);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Vue groupe — ListView des enfants + titre résumé
    // ─────────────────────────────────────────────────────────────────────────

    private void showGroupDetail(String childrenJson, String pays, int mode) {
        ArrayList<HistoryLog> children = new ArrayList<>();
        try {
            // Any exception, such as malformed JSON or a rejected element, is logged, and the
            // entries parsed before it are kept; a bad third element still leaves the first two
            // shown.
            JSONArray arr = new JSONArray(childrenJson);
            for (int i = 0; i < arr.length(); i++) {
                children.add(new HistoryLog(arr.getJSONObject(i)));
            }
        } catch (Exception e) {
            android.util.Log.w("HistoryDetailBS", "Erreur parsing children", e);
        }
        // With nothing parsed the group section is hidden and no adapter is set.
        if (children.isEmpty()) { groupDetail.setVisibility(View.GONE); return; }

        groupDetail.setVisibility(View.VISIBLE);

        // Titre résumé
        String summary;
        if (mode == MODE_AIRTIME) {
            // Pluralises by count, e.g. 1 gives "1 recharge" and 3 gives "3 recharges", then
            // appends " · " and the country when one is known.
            summary = children.size() + " recharge" + (children.size() > 1 ? "s" : "");
        } else {
            summary = children.size() + " appel" + (children.size() > 1 ? "s" : "");
        }
        if (pays != null && !pays.isEmpty()) summary += " · " + pays;
        groupTitle.setText(summary);

        final HistoryGroupAdapter adapter = new HistoryGroupAdapter(children, mode);
        groupList.setAdapter(adapter);

        // Après le layout, mesurer manuellement et fixer la hauteur
        groupList.post(() -> {
            // Runs in post so the list has been laid out and getMeasuredWidth is known. Each row
            // is inflated fresh, measured at most that wide with unbounded height, and summed with
            // one divider between rows. For example, three 60px rows with a 2px divider give
            // 184px, so all rows fit without the list scrolling inside the sheet.
            BaseAdapter a = (BaseAdapter) groupList.getAdapter();
            // Stops if the adapter is gone or empty, leaving the layout height unchanged.
            if (a == null || a.getCount() == 0) return;
            int totalH = 0;
            int w = View.MeasureSpec.makeMeasureSpec(
                    groupList.getMeasuredWidth(), View.MeasureSpec.AT_MOST);
            for (int i = 0; i < a.getCount(); i++) {
                View item = a.getView(i, null, groupList);
                item.measure(w, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                totalH += item.getMeasuredHeight();
            }
            totalH += groupList.getDividerHeight() * Math.max(0, a.getCount() - 1);
            ViewGroup.LayoutParams lp = groupList.getLayoutParams();
            lp.height = totalH;
            groupList.setLayoutParams(lp);
            groupList.requestLayout();
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Adapter de la vue groupe
    // ─────────────────────────────────────────────────────────────────────────

    private class HistoryGroupAdapter extends BaseAdapter {
        /**
         * Keeps the list passed in rather than a copy.
         */
        private final ArrayList<HistoryLog> entries;
        private final int mode;

        HistoryGroupAdapter(ArrayList<HistoryLog> entries, int mode) {
            this.entries = entries;
            this.mode    = mode;
        }

        @Override public int    getCount()       { return entries.size(); }
        @Override public Object getItem(int i)   { return entries.get(i); }
        /**
         * The position doubles as the item id, as rows have no stable identifier.
         */
        @Override public long   getItemId(int i) { return i; }

        @Override
        public View getView(int position, View convertView, android.view.ViewGroup parent) {
            // Reuses recycled rows when the ListView supplies one; the height pass always passes
            // null, so it inflates a new row each time.
            if (convertView == null) {
                convertView = LayoutInflater.from(requireContext())
                        .inflate(R.layout.item_airtime_history_entry, parent, false);
            }
            HistoryLog entry = entries.get(position);

            View dot = convertView.findViewById(R.id.entry_status_dot);
            // A new oval drawable per bind stops recycled rows from sharing one mutable colour.
            GradientDrawable dotBg = new GradientDrawable();
            dotBg.setShape(GradientDrawable.OVAL);

            TextView dateV     = convertView.findViewById(R.id.entry_date);
            TextView deliveryV = convertView.findViewById(R.id.entry_delivery);
            TextView amountV   = convertView.findViewById(R.id.entry_amount);

            dateV.setText(formatDate(entry.date));

            if (mode == MODE_AIRTIME) {
                // Same failure rule as the single view: deliveryinfo "0" colours the dot red and
                // hides the delivery text.
                boolean fail = Objects.equals(entry.deliveryinfo, "0");
                dotBg.setColor(fail ? Color.RED : Color.parseColor("#4CAF50"));
                if (!fail && entry.deliveryinfo != null && !entry.deliveryinfo.isEmpty()) {
                    deliveryV.setText(entry.deliveryinfo);
                    deliveryV.setVisibility(View.VISIBLE);
                } else {
                    deliveryV.setVisibility(View.GONE);
                }
                amountV.setText(entry.prix != null && !entry.prix.isEmpty() ? entry.prix : "-");
            } else {
                // Same missed rule as populateStatusBadge; for answered calls the delivery text
                // view is reused to show the formatted duration.
                boolean missed = (entry.duree_appel == null || entry.duree_appel.isEmpty()
                        || "0".equals(entry.duree_appel));
                dotBg.setColor(missed ? Color.RED
                        : ContextCompat.getColor(requireContext(), R.color.blue_color));
                if (!missed) {
                    deliveryV.setText(formatDuration(entry.duree_appel));
                    deliveryV.setVisibility(View.VISIBLE);
                } else {
                    deliveryV.setVisibility(View.GONE);
                }
                amountV.setText(entry.prix != null && !entry.prix.isEmpty() ? entry.prix : "-");
            }
            // Applied after both branches so every row gets the dot colour chosen above.
            dot.setBackground(dotBg);

            return convertView;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Boutons d'action
    // ─────────────────────────────────────────────────────────────────────────

    private void setupButtons(int mode, String numero, String name,
                               String delivery, boolean isAirFailed) {
        // eSIM masqué par défaut, affiché si disponible pour le pays du numéro
        btnCall.setVisibility(View.VISIBLE);
        btnChat.setVisibility(View.VISIBLE);
        btnAirtime.setVisibility(View.VISIBLE);
        btnEsim.setVisibility(View.GONE);

        // ── Bouton Appeler ─────────────────────────────────────────────────
        btnCall.setOnClickListener(v -> {
            // The sheet is dismissed first in every case; navigation is skipped if
            // LinphoneActivity has no instance or the number is empty.
            dismiss();
            if (LinphoneActivity.isInstanciated() && !numero.isEmpty()) {
                LinphoneActivity.instance().setAddresGoToDialerAndCall(numero, name, null);
            }
        });

        // ── Bouton Chat ────────────────────────────────────────────────────
        btnChat.setOnClickListener(v -> {
            dismiss();
            if (LinphoneActivity.isInstanciated() && !numero.isEmpty()) {
                // An SMS with empty content stands for the conversation and is passed along with
                // the existing logs for this number.
                SMS history = new SMS(numero);
                history.contenu = "";
                java.util.List<SMS> list = LinphoneActivity.instance().getSMSlogs(numero);
                LinphoneActivity.instance().displayChatAfricall(history, list);
            }
        });

        // ── Bouton Détails Airtime ─────────────────────────────────────────
        btnAirtime.setOnClickListener(v -> {
            dismiss();
            if (LinphoneActivity.isInstanciated() && !numero.isEmpty()) {
                // The number goes through LinphoneUtils.formatAddress before the airtime history
                // lookup.
                String formatted = LinphoneUtils.formatAddress(numero);
                LinphoneActivity.instance().displayAirtimeHistory(formatted);
            }
        });

        // ── Bouton eSIM ────────────────────────────────────────────────────
        btnEsim.setOnClickListener(v -> {
            dismiss();
            if (LinphoneActivity.isInstanciated() && !numero.isEmpty()) {
                // The country name is in English; if none can be derived, the generic eSIM screen
                // opens instead of a country-specific one.
                String pays = getCountryFromNumber(numero);
                LinphoneActivity activity = LinphoneActivity.instance();
                if (activity != null) {
                    if (pays != null && !pays.isEmpty())
                        activity.displayEsimForCountry(pays);
                    else
                        activity.displayEsim();
                }
            }
        });
        // Starts the asynchronous lookup that may reveal the eSIM button, which setupButtons has
        // just hidden.
        checkEsimAvailability(numero);
    }

    /** Vérifie si l'eSIM est disponible pour le pays de ce numéro. */
    private void checkEsimAvailability(String phoneNumber) {
        // Without a number or a known region the button simply stays hidden.
        if (phoneNumber == null || phoneNumber.isEmpty()) return;
        String alpha2 = getAlpha2FromNumber(phoneNumber);
        if (alpha2 == null) return;

        // The view model is scoped to this fragment, and the observer is tied to the view
        // lifecycle so it stops when the view is destroyed. Each country name is converted to
        // alpha-2 and compared case-insensitively, and the first match reveals the button. The
        // observer is registered before loadCountries so the loaded result is received.
        EsimViewModel vm = new ViewModelProvider(this).get(EsimViewModel.class);
        vm.esimCountries.observe(getViewLifecycleOwner(), event -> {
            if (event == null) return;
            List<String> countries = event.consume();
            if (countries == null) return;
            for (String c : countries) {
                String code = Utils.countryNameToAlpha2(c);
                if (code != null && code.equalsIgnoreCase(alpha2)) {
                    btnEsim.setVisibility(View.VISIBLE);
                    break;
                }
            }
        });
        vm.loadCountries();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Utilitaires
    // ─────────────────────────────────────────────────────────────────────────

    /** Extrait le code alpha-2 ISO depuis un numéro de téléphone (via libphonenumber). */
    private String getAlpha2FromNumber(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.isEmpty()) return null;
        try {
            String e164 = phoneNumber.trim();
            // A leading "00" becomes "+". Parsing with an empty default region means
            // libphonenumber accepts only numbers with an explicit "+" country code; anything else
            // throws and yields null.
            if (e164.startsWith("00")) e164 = "+" + e164.substring(2);
            com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil =
                    com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
            com.google.i18n.phonenumbers.Phonenumber.PhoneNumber parsed =
                    phoneUtil.parse(e164, "");
            String region = phoneUtil.getRegionCodeForNumber(parsed);
            // "ZZ" is libphonenumber's code for an unknown region, treated like no region.
            return (region != null && !"ZZ".equals(region)) ? region : null;
        } catch (Exception e) {
            android.util.Log.w("HistoryDetailBottomSheet", "Exception caught", e);
            return null;
        }
    }

    /** Retourne le nom du pays (anglais) à partir d'un numéro international. */
    private String getCountryFromNumber(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.isEmpty()) return "";
        try {
            String e164 = phoneNumber.trim();
            if (e164.startsWith("00")) e164 = "+" + e164.substring(2);
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            com.google.i18n.phonenumbers.Phonenumber.PhoneNumber parsed = phoneUtil.parse(e164, "");
            String region = phoneUtil.getRegionCodeForNumber(parsed);
            // Unlike getAlpha2FromNumber, this returns "" rather than null on failure, which the
            // eSIM click handler checks for.
            if (region == null || region.isEmpty() || "ZZ".equals(region)) return "";
            // Converts the region code to an English country name, e.g. "FR" gives "France".
            return new Locale("", region).getDisplayCountry(Locale.ENGLISH);
        } catch (Exception e) {
            android.util.Log.w("HistoryDetailBottomSheet", "Exception caught", e);
            return "";
        }
    }

    /** Convertit une durée en secondes brutes en texte lisible. */
    private String formatDuration(String rawDuration) {
        // Empty or "0" gives "-". Otherwise the value is read as seconds, e.g. "125" gives "2 min
        // 5 s" and "42" gives "42 s"; text that is not an integer is returned unchanged.
        if (rawDuration == null || rawDuration.isEmpty() || "0".equals(rawDuration)) return "-";
        try {
            int secs = Integer.parseInt(rawDuration.trim());
            int min  = secs / 60;
            int sec  = secs % 60;
            if (min > 0) return min + " min " + sec + " s";
            return sec + " s";
        } catch (NumberFormatException e) {
            return rawDuration;
        }
    }

    /** Formate la date "yyyy-MM-dd HH:mm:ss" en "EEE d MMM yyyy, HH:mm". */
    private String formatDate(String rawDate) {
        // Null gives "-" and strings shorter than 16 characters are returned as they are. The
        // input pattern requires seconds, so a value holding only hours and minutes fails to parse
        // and is also returned raw. Day and month names follow the device's default locale.
        if (rawDate == null || rawDate.length() < 16) return rawDate != null ? rawDate : "-";
        try {
            java.text.SimpleDateFormat input  = new java.text.SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            java.text.SimpleDateFormat output = new java.text.SimpleDateFormat(
                    "EEE d MMM yyyy, HH:mm", Locale.getDefault());
            java.util.Date d = input.parse(rawDate);
            return d != null ? output.format(d) : rawDate;
        } catch (java.text.ParseException pe) {
            return rawDate;
        }
    }
}

/*
 * Builds one flat list of header and contact rows from two sources and shows it in a searchable
 * bottom sheet. The first source is numbers saved in shared preferences; the second is the
 * ContactsManager address book. onViewCreated must call bindViews before buildContactList and
 * setupSearch, since both use the view fields it fills. allItems stays the unfiltered master list:
 * each edit filters it into a new list that the adapter copies, and updateEmptyState swaps the
 * list for the empty panel when no contact row remains. Tapping a contact row posts its address
 * and display name to the parent fragment manager and closes the sheet.
 */
package org.linphone;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber;
import com.v2.africallshop.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Bottom sheet qui affiche la liste des contacts réels du téléphone
 * (chargée via ContactsManager).
 *
 * Sections : Récemment utilisés (optionnel) + Tous les contacts.
 * Recherche par nom ou numéro, highlight, avatar avec initiales.
 *
 * Résultat : Bundle { ADDRESS, NAME } transmis via Fragment Result API
 * sur la clé REQUEST_KEY.
 */
public class ContactSelectBottomSheet extends BottomSheetDialogFragment {

    /**
     * Callers listen on REQUEST_KEY and read the address and name strings from the delivered
     * Bundle.
     */
    public static final String REQUEST_KEY = "contact_select_result";
    public static final String RESULT_ADDRESS = "address";
    public static final String RESULT_NAME = "name";

    /**
     * Key in the linphone_pref file whose value is a single string of recent numbers joined by the
     * separator below.
     */
    private static final String PREF_RECENT_NUMBERS = "airtime_recent_numbers";
    /**
     * A regex for String.split matching three literal pipe characters, so "a|||b" splits into "a"
     * and "b".
     */
    private static final String RECENT_SEPARATOR = "\\|\\|\\|";

    // ── Données ───────────────────────────────────────────────────────────────
    private List<ListItem> allItems;
    /**
     * Trimmed search text, kept so updateEmptyState can quote it in the empty message; empty means
     * no filter.
     */
    private String currentQuery = "";

    // ── Vues ──────────────────────────────────────────────────────────────────
    private ListView listView;
    private EditText searchField;
    private LinearLayout emptyState;
    private TextView emptyText;
    private TextView clearSearch;

    /**
     * Created once in buildContactList; filterContacts only swaps its contents, so it must exist
     * before the first text change.
     */
    private ContactListAdapter adapter;

    // ── Palette avatar ────────────────────────────────────────────────────────
    private static final int[] AVATAR_COLORS = {
        0xFF1976D2, 0xFF388E3C, 0xFFE64A19, 0xFF7B1FA2,
        0xFF00796B, 0xFFF57C00, 0xFF5D4037, 0xFF455A64
    };

    /**
     * Takes no arguments: everything shown is loaded from preferences and ContactsManager when the
     * view is created.
     */
    public static ContactSelectBottomSheet newInstance() {
        return new ContactSelectBottomSheet();
    }

    // ── Cycle de vie ──────────────────────────────────────────────────────────

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottomsheet_contact_select, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: the search listener calls filterContacts, which needs the adapter that
        // buildContactList creates from the bound views.
        bindViews(view);
        buildContactList();
        setupSearch();
    }

    // ── Initialisation des vues ───────────────────────────────────────────────

    private void bindViews(View root) {
        listView    = root.findViewById(R.id.bsc_contacts_list);
        searchField = root.findViewById(R.id.bsc_search_field);
        clearSearch = root.findViewById(R.id.bsc_clear_search);
        emptyState  = root.findViewById(R.id.bsc_empty_state);
        emptyText   = root.findViewById(R.id.bsc_empty_text);

        // Both controls empty the field; the resulting afterTextChanged call resets the filter and
        // hides clearSearch.
        clearSearch.setOnClickListener(v -> searchField.setText(""));
        root.findViewById(R.id.bsc_clear_search_btn)
                .setOnClickListener(v -> searchField.setText(""));
    }

    // ── Construction de la liste ──────────────────────────────────────────────

    private void buildContactList() {
        // Recent numbers come first, then every address-book number, each under its own header; a
        // header is added only when its section has entries.
        allItems = new ArrayList<>();

        List<String> recentNumbers = getRecentNumbers();
        if (!recentNumbers.isEmpty()) {
            allItems.add(ListItem.header(getString(R.string.airtime_recent_label).toUpperCase(Locale.ROOT)));
            for (String num : recentNumbers) {
                // The stored number stays the row's address even when a contact matches; the
                // contact only supplies name and photo, and without one the number is also the
                // display name.
                LinphoneContact contact = findContact(num);
                String name = (contact != null && contact.getFullName() != null)
                        ? contact.getFullName() : num;
                allItems.add(ListItem.contact(new ContactAddress(contact, num), name, true));
            }
        }

        List<ContactAddress> sorted = loadSortedContacts();
        if (!sorted.isEmpty()) {
            allItems.add(ListItem.header(getString(R.string.contact_all_label).toUpperCase(Locale.ROOT)));
            for (ContactAddress ca : sorted) {
                String name = ca.contact.getFullName();
                // A contact without a full name is listed by its number.
                allItems.add(ListItem.contact(ca, name != null ? name : ca.address, false));
            }
        }

        // The adapter starts with every item and an empty query, so nothing is highlighted.
        adapter = new ContactListAdapter(requireContext(), allItems, "");
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((p, v, pos, id) -> {
            ListItem item = adapter.getItem(pos);
            // Headers are also disabled in the adapter, but the type check here ensures a header
            // can never produce a result.
            if (item == null || item.type != ListItem.TYPE_ITEM) return;
            Bundle result = new Bundle();
            result.putString(RESULT_ADDRESS, item.contactAddr.address);
            result.putString(RESULT_NAME,
                    item.displayName != null ? item.displayName : "");
            // The result goes to the parent fragment manager, so the listener must be registered
            // there under REQUEST_KEY.
            getParentFragmentManager().setFragmentResult(REQUEST_KEY, result);
            dismiss();
        });
        // Counts contact rows rather than list size, so the empty panel shows whenever no contact
        // row exists.
        updateEmptyState(hasNoItems(allItems));
    }

    /**
     * Flattens each contact's numbers into one row per distinct number, skipping SIP addresses,
     * then sorts rows by contact name ignoring case.
     */
    private List<ContactAddress> loadSortedContacts() {
        List<ContactAddress> list = new ArrayList<>();
        ContactsManager cm = ContactsManager.getInstance();
        // A missing manager or no contacts gives an empty list, which leaves out the all-contacts
        // section and its header.
        if (cm == null || !cm.hasContacts()) return list;

        Set<String> seenE164 = new HashSet<>();
        for (LinphoneContact contact : cm.getContacts()) {
            for (LinphoneNumberOrAddress noa : contact.getNumbersOrAddresses()) {
                String value = noa.getValue();
                if (value == null) continue;
                // SIP values are skipped entirely, and a "tel:" prefix is stripped, so "tel:+1555"
                // is handled as "+1555".
                if (value.startsWith("sip:")) continue;
                if (value.startsWith("tel:")) value = value.substring(4);
                String e164 = toE164(value);
                String display = e164 != null ? e164 : value;
                // The key is the E.164 form, or the raw value without whitespace when toE164 gives
                // null. "+1 555" and "0015 55" both clean to "+1555" before parsing, so they share
                // a key whichever branch toE164 takes. Only the first contact met with that key
                // keeps the row.
                String dedupKey = e164 != null ? e164 : value.replaceAll("\\s+", "");
                if (seenE164.contains(dedupKey)) continue;
                seenE164.add(dedupKey);
                list.add(new ContactAddress(contact, display));
            }
        }

        // Collections.sort is stable, so rows of one contact keep their number order; a missing
        // name compares as an empty string and sorts first.
        Collections.sort(list, (a, b) -> {
            String na = a.contact.getFullName() != null ? a.contact.getFullName() : "";
            String nb = b.contact.getFullName() != null ? b.contact.getFullName() : "";
            return na.compareToIgnoreCase(nb);
        });
        return list;
    }

    /**
     * Removes whitespace and maps a leading "00" to "+", then parses with no default region, so
     * only international numbers can parse. On failure it returns the cleaned string if it starts
     * with "+", else null; for example "0612" gives null and the caller shows the raw value.
     */
    private static String toE164(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        String cleaned = raw.replaceAll("\\s+", "");
        if (cleaned.startsWith("00")) cleaned = "+" + cleaned.substring(2);
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phone = phoneUtil.parse(cleaned, null);
            return phoneUtil.format(phone, PhoneNumberFormat.E164);
        } catch (Exception e) {
            return cleaned.startsWith("+") ? cleaned : null;
        }
    }

    /**
     * Tries the number as stored, then with a leading "00" replaced by "+", so "0033…" can match a
     * contact saved as "+33…"; without that prefix the second lookup repeats the first.
     */
    private LinphoneContact findContact(String phoneNumber) {
        ContactsManager cm = ContactsManager.getInstance();
        if (cm == null) return null;
        LinphoneContact contact = cm.findContactFromPhoneNumber(phoneNumber);
        if (contact != null) return contact;
        return cm.findContactFromPhoneNumber(phoneNumber.replaceFirst("^00", "+"));
    }

    /**
     * An absent key or empty value gives an empty list, which omits the recent section; the split
     * result is copied so the list is not fixed-size.
     */
    private List<String> getRecentNumbers() {
        String raw = requireContext()
                .getSharedPreferences("linphone_pref", Context.MODE_PRIVATE)
                .getString(PREF_RECENT_NUMBERS, "");
        if (raw.isEmpty()) return new ArrayList<>();
        return new ArrayList<>(Arrays.asList(raw.split(RECENT_SEPARATOR)));
    }

    // ── Recherche ─────────────────────────────────────────────────────────────

    private void setupSearch() {
        // Only afterTextChanged acts: each edit trims the text, shows clearSearch only for a
        // non-empty query, and refilters from the full list.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                currentQuery = s.toString().trim();
                clearSearch.setVisibility(
                        currentQuery.isEmpty() ? View.GONE : View.VISIBLE);
                filterContacts(currentQuery);
            }
        });
    }

    private void filterContacts(String query) {
        // An empty query restores every item, headers included, with no highlight.
        if (query.isEmpty()) {
            adapter.updateItems(allItems, "");
            updateEmptyState(hasNoItems(allItems));
            return;
        }
        String lowerQuery  = query.toLowerCase(Locale.ROOT);
        // Strips spaces, dashes, brackets and dots and maps a leading "00" to "+", so typing "00
        // 33" matches "+33…". A query made only of such characters, like "-", becomes empty and
        // matches on name only.
        String digitsQuery = normalizeNumber(lowerQuery);

        List<ListItem> filtered = new ArrayList<>();
        for (ListItem item : allItems) {
            // Headers are dropped while filtering, so results show as one list without sections.
            if (item.type == ListItem.TYPE_HEADER) continue;
            String name   = item.displayName != null
                    ? item.displayName.toLowerCase(Locale.ROOT) : "";
            // Numbers are compared in normalized form, so a row "+33 6-12" matches the query
            // "3361".
            String number = normalizeNumber(item.contactAddr.address);
            if (name.contains(lowerQuery) || (!digitsQuery.isEmpty() && number.contains(digitsQuery))) {
                filtered.add(item);
            }
        }
        // The untrimmed-case query is passed on; highlight lowers both sides itself.
        adapter.updateItems(filtered, query);
        updateEmptyState(filtered.isEmpty());
    }

    /**
     * Shows either the list or the empty panel, never both; with a query the message adds the
     * quoted query on a second line.
     */
    private void updateEmptyState(boolean isEmpty) {
        if (isEmpty) {
            listView.setVisibility(View.GONE);
            emptyState.setVisibility(View.VISIBLE);
            emptyText.setText(currentQuery.isEmpty()
                    ? getString(R.string.no_contact_found)
                    : getString(R.string.no_contact_found)
                            + "\n\"" + currentQuery + "\"");
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyState.setVisibility(View.GONE);
        }
    }

    /**
     * True when no element is a contact row, so a list of headers only, or an empty list, counts
     * as empty.
     */
    private static boolean hasNoItems(List<ListItem> items) {
        for (ListItem i : items) {
            if (i.type == ListItem.TYPE_ITEM) return false;
        }
        return true;
    }

    /**
     * Removes whitespace, '-', '(', ')' and '.', then maps a leading "00" to "+": "00 (33) 6.12"
     * becomes "+33612".
     */
    private static String normalizeNumber(String s) {
        String n = s.replaceAll("[\\s\\-().]", "");
        if (n.startsWith("00")) n = "+" + n.substring(2);
        return n;
    }

    /**
     * Adds 0.5 before the int cast to round to the nearest pixel: 6 dp at density 2.625 gives
     * 15.75 + 0.5, truncated to 16.
     */
    private int dp(int value) {
        return (int) (value * requireContext().getResources()
                .getDisplayMetrics().density + 0.5f);
    }

    // ── Adaptateur ────────────────────────────────────────────────────────────

    private class ContactListAdapter extends BaseAdapter {

        /**
         * Always a private copy, so filtering never changes allItems.
         */
        private List<ListItem> items;
        /**
         * Drives highlighting in buildContactRow; empty means plain text.
         */
        private String query;
        private final Context ctx;
        /**
         * Resolved once in the constructor and reused for every highlighted row.
         */
        private final int highlightColor;

        ContactListAdapter(Context ctx, List<ListItem> items, String query) {
            this.ctx     = ctx;
            this.items   = new ArrayList<>(items);
            this.query   = query;
            this.highlightColor = ContextCompat.getColor(ctx, R.color.blue_color);
        }

        /**
         * Replaces the list and query together before notifying, so getView always sees a matching
         * pair.
         */
        void updateItems(List<ListItem> newItems, String newQuery) {
            this.items = new ArrayList<>(newItems);
            this.query = newQuery;
            notifyDataSetChanged();
        }

        @Override public int          getCount()             { return items.size(); }
        @Override public ListItem     getItem(int p)         { return items.get(p); }
        @Override public long         getItemId(int p)       { return p; }
        /**
         * Two view types whose values are ListItem's TYPE constants, which ListView requires to
         * lie between 0 and getViewTypeCount() - 1.
         */
        @Override public int          getViewTypeCount()     { return 2; }
        @Override public int          getItemViewType(int p) { return items.get(p).type; }
        /**
         * Headers report as not enabled, so the ListView does not treat them as clickable.
         */
        @Override public boolean      isEnabled(int p)       { return items.get(p).type == ListItem.TYPE_ITEM; }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView,
                            @NonNull ViewGroup parent) {
            ListItem item = items.get(position);
            // Headers are built fresh on every call and ignore convertView; only contact rows are
            // recycled.
            if (item.type == ListItem.TYPE_HEADER) {
                return buildHeader(item.headerText);
            }
            return buildContactRow(item, convertView, parent);
        }

        private View buildHeader(String text) {
            TextView tv = new TextView(ctx);
            tv.setPadding(dp(16), dp(6), dp(16), dp(6));
            tv.setText(text);
            tv.setTextSize(11f);
            tv.setTextColor(ContextCompat.getColor(ctx, R.color.colorC));
            tv.setTypeface(null, Typeface.BOLD);
            tv.setLetterSpacing(0.1f);
            tv.setBackgroundColor(0xFFF5F5F5);
            return tv;
        }

        /**
         * Inflates item_contact_cell and caches its subviews in a ViewHolder tag the first time; a
         * recycled view reuses its holder. Every field is set on each call so nothing from the
         * previous row stays visible.
         */
        private View buildContactRow(ListItem item, @Nullable View convertView,
                                     @NonNull ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(ctx)
                        .inflate(R.layout.item_contact_cell, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A missing name shows "?" and a missing address an empty string.
            String name   = item.displayName != null ? item.displayName : "?";
            String number = item.contactAddr.address != null
                    ? item.contactAddr.address : "";

            // Avatar initiales — toujours affiché en premier
            int colorIndex = Math.abs(name.hashCode()) % AVATAR_COLORS.length;
            // The index is the absolute hashCode modulo the 8 palette entries, so equal names
            // always get the same color.
            int bgColor    = AVATAR_COLORS[colorIndex];
            // Initials are always shown on a fresh oval background; a photo may cover them below.
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(bgColor);
            holder.initialsView.setBackground(circle);
            holder.initialsView.setText(getInitials(name));
            holder.initialsView.setVisibility(View.VISIBLE);

            // Photo contact : affichée par-dessus si disponible, sinon masquée
            LinphoneContact lc = item.contactAddr.contact;
            // A photo loads only when the contact has a thumbnail URI and the fragment still has
            // an activity; otherwise the image view is hidden so the initials show.
            if (lc != null && lc.getThumbnailUri() != null && getActivity() != null) {
                holder.photoView.setVisibility(View.VISIBLE);
                holder.photoView.setClipToOutline(true);
                // Clips the image to an oval sized from the view's current width and height.
                holder.photoView.setOutlineProvider(new ViewOutlineProvider() {
                    @Override public void getOutline(View v, Outline o) {
                        o.setOval(0, 0, v.getWidth(), v.getHeight());
                    }
                });
                LinphoneUtils.setThumbnailPictureFromUri(getActivity(),
                        holder.photoView, lc.getThumbnailUri());
            } else {
                holder.photoView.setVisibility(View.GONE);
            }

            // The number is highlighted on its displayed text, not the normalized form, so a row
            // matched only by digits may show no highlight.
            holder.nameView.setText(query.isEmpty() ? name
                    : highlight(name, query, highlightColor));
            holder.numberView.setText(query.isEmpty() ? number
                    : highlight(number, query, highlightColor));
            return convertView;
        }

        /**
         * Takes the first letters of the first two whitespace-separated words, else the first
         * character: "anna maria" gives "AM", "+33612" gives "+".
         */
        private String getInitials(String name) {
            if (name.isEmpty()) return "?";
            String[] parts = name.trim().split("\\s+");
            if (parts.length >= 2
                    && parts[0].length() > 0
                    && parts[1].length() > 0) {
                return (String.valueOf(parts[0].charAt(0)) + parts[1].charAt(0))
                        .toUpperCase(Locale.ROOT);
            }
            return String.valueOf(name.charAt(0)).toUpperCase(Locale.ROOT);
        }

        /**
         * Styles only the first case-insensitive match, bold and colored over q.length()
         * characters; with no match the plain text is returned. For "Marie" and "ar" the span
         * covers characters 1 to 3.
         */
        private CharSequence highlight(String text, String q, int color) {
            String lower = text.toLowerCase(Locale.ROOT);
            String qLower = q.toLowerCase(Locale.ROOT);
            int start = lower.indexOf(qLower);
            if (start < 0) return text;
            SpannableString sp = new SpannableString(text);
            int end = start + q.length();
            sp.setSpan(new StyleSpan(Typeface.BOLD),
                    start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new ForegroundColorSpan(color),
                    start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sp;
        }

        /**
         * Same rounding as the fragment's dp, but using the adapter's stored context.
         */
        private int dp(int value) {
            return (int) (value * ctx.getResources()
                    .getDisplayMetrics().density + 0.5f);
        }
    }

    // ── ViewHolder ────────────────────────────────────────────────────────────

    static class ViewHolder {
        final TextView  initialsView;
        final ImageView photoView;
        final TextView  nameView;
        final TextView  numberView;

        /**
         * Looks up the four subviews once so later rebinds skip findViewById.
         */
        ViewHolder(View root) {
            initialsView = root.findViewById(R.id.contact_initials);
            photoView    = root.findViewById(R.id.contact_photo);
            nameView     = root.findViewById(R.id.contact_name);
            numberView   = root.findViewById(R.id.contact_number);
        }
    }

    // ── Modèles internes ──────────────────────────────────────────────────────

    static class ListItem {
        /**
         * These values double as adapter view types, so they must stay 0 and 1.
         */
        static final int TYPE_HEADER = 0;
        static final int TYPE_ITEM   = 1;

        /**
         * type decides which fields are set: headers carry only headerText, items carry
         * contactAddr and displayName.
         */
        int    type;
        String headerText;
        ContactAddress contactAddr;
        String displayName;
        boolean isRecent;

        static ListItem header(String text) {
            ListItem i = new ListItem();
            i.type       = TYPE_HEADER;
            i.headerText = text;
            return i;
        }

        /**
         * Recent rows may hold a null contact in their ContactAddress; address-book rows always
         * have one.
         */
        static ListItem contact(ContactAddress ca, String name, boolean isRecent) {
            ListItem i = new ListItem();
            i.type        = TYPE_ITEM;
            i.contactAddr = ca;
            i.displayName = name;
            i.isRecent    = isRecent;
            return i;
        }
    }
}

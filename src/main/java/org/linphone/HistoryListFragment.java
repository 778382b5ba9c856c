/*
 * Shows a three-tab history screen (calls, airtime, eSIM) whose data comes from a HistoryViewModel
 * that the host activity scopes. A tab click goes through setCurrentMode, which restyles the tabs
 * and calls refresh. refresh installs the matching adapter and asks the view model to load that
 * tab's data. LiveData observers set up in onViewCreated receive the results and drop any that
 * belong to a tab no longer shown; they collapse consecutive call or airtime entries for the same
 * number, update the tab counters and toggle the empty state. Rows resolve a contact name through
 * a chain of phone-number lookups, and delivered eSIM rows can open a dialog that shows the
 * activation code as a QR code.
 */
package org.linphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.v2.africallshop.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;
import org.linphone.utils.AnalyticsHelper;
import org.linphone.utils.HistoryLog;
import org.linphone.viewmodel.HistoryViewModel;

/**
 * Fragment that acts as the click listener for the three tabs, as the list's item listener (which
 * does nothing) and as a contacts listener while resumed.
 */
public class HistoryListFragment extends Fragment
        implements View.OnClickListener, AdapterView.OnItemClickListener, ContactsUpdatedListener {
    /**
     * Tab identifiers stored in currentMode and handed to HistoryListAdapter; every mode branch in
     * this class compares against these three values.
     */
    private static final int MODE_CALLS   = 0;
    private static final int MODE_AIRTIME = 1;
    private static final int MODE_ESIM    = 2;

    /**
     * Grouped rows of the calls or airtime tab as HistoryLog objects, rebuilt on each result; null
     * until the first result, which updateEmptyState and displayFirstLog treat as empty.
     */
    private List<HistoryLog> mLogs;
    private ListView historyList;
    private View emptyStateLayout;
    private TextView noCallHistory;
    private Button ctaButton;
    private SwipeRefreshLayout swipeRefresh;
    private HistoryViewModel historyViewModel;
    private LayoutInflater mInflater;
    private RelativeLayout tabCalls, tabAirtime, tabEsim;
    private TextView tabCallsText, tabAirtimeText, tabEsimText;
    private View tabCallsIndicator, tabAirtimeIndicator, tabEsimIndicator;
    /**
     * Starts on calls; onCreateView also selects calls explicitly, which restyles the tabs and
     * triggers the first load.
     */
    private int currentMode = MODE_CALLS;
    /**
     * A value of -1 means that tab has not been loaded, so updateTabTexts shows the bare label.
     * After a load it holds the number of rows shown, not calls: three calls to A, A, B give 2
     * because repeats collapse.
     */
    private int callsCount = -1;
    private int airtimeCount = -1;
    private int esimCount = -1;
    /**
     * Shared by the esimHistory observer, which clears and refills it, and EsimHistoryListAdapter,
     * which reads it directly; keeping the same list instance is what lets notifyDataSetChanged
     * show new data.
     */
    private List<org.linphone.utils.EsimHistoryLog> esimLogs = new ArrayList<>();

    private ProgressBar progressBar;
    private View loadingOverlay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for both adapters' getView, which inflate row layouts with it.
        mInflater = inflater;
        View view = inflater.inflate(R.layout.history, container, false);

        // Scoped to the activity, so this fragment gets the same view model instance as anything
        // else that asks that activity for one.
        historyViewModel = new ViewModelProvider(requireActivity()).get(HistoryViewModel.class);
        historyList = view.findViewById(R.id.history_list);
        emptyStateLayout = view.findViewById(R.id.empty_state_layout);
        noCallHistory = view.findViewById(R.id.no_call_history);

        ctaButton = view.findViewById(R.id.history_cta_button);
        // The empty-state button opens the screen matching the current tab; it does nothing while
        // LinphoneActivity is not instantiated.
        ctaButton.setOnClickListener(v -> {
            if (LinphoneActivity.isInstanciated()) {
                if (currentMode == MODE_CALLS) {
                    LinphoneActivity.instance().displayDialer();
                } else if (currentMode == MODE_AIRTIME) {
                    LinphoneActivity.instance().displayAirtime();
                } else if (currentMode == MODE_ESIM) {
                    LinphoneActivity.instance().displayEsim();
                }
            }
        });
        historyList.setOnItemClickListener(this);

        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.blue_color);
        // Lets the pull gesture start only when the list is scrolled to the top;
        // canScrollVertically(-1) stays true while rows remain above.
        swipeRefresh.setOnChildScrollUpCallback(
                (parent, child) -> historyList.canScrollVertically(-1));

        // Reloads only the visible tab; the spinner is stopped by hideProgressBar once isLoading
        // turns false.
        swipeRefresh.setOnRefreshListener(() -> {
            if (currentMode == MODE_CALLS)          historyViewModel.loadCallHistory();
            else if (currentMode == MODE_AIRTIME)   historyViewModel.loadAirtimeHistory();
            else if (currentMode == MODE_ESIM)      historyViewModel.loadEsimHistory();
        });

        tabCalls           = view.findViewById(R.id.tab_calls);
        tabAirtime         = view.findViewById(R.id.tab_airtime);
        tabEsim            = view.findViewById(R.id.tab_esim);
        tabCallsText       = view.findViewById(R.id.tab_calls_text);
        tabAirtimeText     = view.findViewById(R.id.tab_airtime_text);
        tabEsimText        = view.findViewById(R.id.tab_esim_text);
        tabCallsIndicator  = view.findViewById(R.id.tab_calls_indicator);
        tabAirtimeIndicator = view.findViewById(R.id.tab_airtime_indicator);
        tabEsimIndicator   = view.findViewById(R.id.tab_esim_indicator);
        tabCalls.setOnClickListener(this);
        tabAirtime.setOnClickListener(this);
        tabEsim.setOnClickListener(this);

        progressBar = view.findViewById(R.id.progress_bar);
        loadingOverlay = view.findViewById(R.id.loading_overlay);

        // Must come after the tab views are looked up, because setCurrentMode restyles them; it
        // also calls refresh, so the calls tab starts loading before the view is returned.
        setCurrentMode(MODE_CALLS);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Observers use the view lifecycle owner, so they stop when the view is destroyed; each
        // one discards results for a tab that is not current, so a late airtime result after
        // switching to calls is dropped.
        historyViewModel.callHistory.observe(getViewLifecycleOwner(), data -> {
            if (currentMode != MODE_CALLS) return;
            ListAdapter adapter = historyList.getAdapter();
            // Only a HistoryListAdapter can take grouped JSON entries; while the eSIM adapter is
            // installed the result is ignored.
            if (adapter instanceof HistoryListAdapter) handleHistoryEntries(data, (HistoryListAdapter) adapter);
        });
        historyViewModel.airtimeHistory.observe(getViewLifecycleOwner(), data -> {
            if (currentMode != MODE_AIRTIME) return;
            ListAdapter adapter = historyList.getAdapter();
            if (adapter instanceof HistoryListAdapter) handleHistoryEntries(data, (HistoryListAdapter) adapter);
        });
        historyViewModel.esimHistory.observe(getViewLifecycleOwner(), data -> {
            if (currentMode != MODE_ESIM) return;
            // Clears and refills instead of reassigning, because EsimHistoryListAdapter reads this
            // very list; null data leaves it empty, so the count becomes 0.
            esimLogs.clear();
            if (data != null) esimLogs.addAll(data);
            esimCount = esimLogs.size();
            updateTabTexts();
            BaseAdapter adapter = (BaseAdapter) historyList.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
            updateEmptyState();
        });
        historyViewModel.isLoading.observe(getViewLifecycleOwner(), isLoading -> {
            // Boolean.TRUE.equals treats a null value as not loading, so the spinner is hidden.
            if (Boolean.TRUE.equals(isLoading))
                showProgressBar();
            else
                hideProgressBar();
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed and removed in onPause, so contact changes re-render rows
        // only when the screen is visible.
        ContactsManager.addContactsListener(this);

        if (LinphoneActivity.isInstanciated()) {
            LinphoneActivity.instance().selectMenu(FragmentsAvailable.HISTORY_LIST);
            LinphoneActivity.instance().hideTabBar(false);
            // Passes zero to the activity's missed-call display while history is on screen.
            LinphoneActivity.instance().displayMissedCalls(0);
        }

        // Reloads the current tab on every resume, not only on first creation.
        refresh();
    }

    @Override
    public void onPause() {
        ContactsManager.removeContactsListener(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Hides the spinner and overlay on destroy; hideProgressBar null-checks each view, so this
        // is harmless if they were never found.
        hideProgressBar();
        super.onDestroy();
    }

    /**
     * Returns before changing currentMode when there is no activity, since the colours are read
     * from it. Otherwise it resets all three tabs to inactive, highlights the chosen one and
     * reloads through refresh.
     */
    private void setCurrentMode(int mode) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        currentMode = mode;
        int colorBlue   = ContextCompat.getColor(activity, R.color.blue_color);
        int colorInactive = ContextCompat.getColor(activity, R.color.colorE);

        // Reset all tabs to inactive
        tabCallsIndicator.setBackgroundColor(Color.TRANSPARENT);
        tabAirtimeIndicator.setBackgroundColor(Color.TRANSPARENT);
        tabEsimIndicator.setBackgroundColor(Color.TRANSPARENT);
        tabCallsText.setTextColor(colorInactive);
        tabCallsText.setTypeface(null, Typeface.NORMAL);
        tabAirtimeText.setTextColor(colorInactive);
        tabAirtimeText.setTypeface(null, Typeface.NORMAL);
        tabEsimText.setTextColor(colorInactive);
        tabEsimText.setTypeface(null, Typeface.NORMAL);

        // Activate selected tab
        if (mode == MODE_CALLS) {
            tabCallsIndicator.setBackgroundColor(colorBlue);
            tabCallsText.setTextColor(colorBlue);
            tabCallsText.setTypeface(null, Typeface.BOLD);
        } else if (mode == MODE_AIRTIME) {
            tabAirtimeIndicator.setBackgroundColor(colorBlue);
            tabAirtimeText.setTextColor(colorBlue);
            tabAirtimeText.setTypeface(null, Typeface.BOLD);
        } else if (mode == MODE_ESIM) {
            tabEsimIndicator.setBackgroundColor(colorBlue);
            tabEsimText.setTextColor(colorBlue);
            tabEsimText.setTypeface(null, Typeface.BOLD);
        }
        refresh();
    }

    @Override
    public void onClick(View v) {
        // A click on the tab that is already active matches no branch, so it neither restyles nor
        // reloads.
        if (v.getId() == R.id.tab_calls && currentMode != MODE_CALLS) {
            setCurrentMode(MODE_CALLS);
        } else if (v.getId() == R.id.tab_airtime && currentMode != MODE_AIRTIME) {
            setCurrentMode(MODE_AIRTIME);
        } else if (v.getId() == R.id.tab_esim && currentMode != MODE_ESIM) {
            setCurrentMode(MODE_ESIM);
        }
    }

    @Override
    public void onContactsUpdated() {
        // Re-renders the rows so each getView re-runs the contact lookup and picks up new names
        // and avatars; this works for both adapters.
        ListAdapter adapter = historyList.getAdapter();
        if (adapter instanceof BaseAdapter) ((BaseAdapter) adapter).notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // no-op: clicks handled by the detail icon and click area in each row
    }

    public void refresh() {
        // The eSIM tab always gets a fresh adapter, which reads esimLogs, and then its data is
        // requested.
        if (currentMode == MODE_ESIM) {
            historyList.setAdapter(new EsimHistoryListAdapter());
            historyViewModel.loadEsimHistory();
            return;
        }
        ListAdapter listAdapter = historyList.getAdapter();
        // Going back from eSIM finds an EsimHistoryListAdapter here, so a new HistoryListAdapter
        // is created. Between calls and airtime the adapter is reused and only its mode changes,
        // so the previous tab's rows stay until the new result arrives.
        HistoryListAdapter adapter = (listAdapter instanceof HistoryListAdapter) ? (HistoryListAdapter) listAdapter : null;
        if (adapter == null) {
            adapter = new HistoryListAdapter(getActivity(), currentMode);
            historyList.setAdapter(adapter);
        } else {
            adapter.setMode(currentMode);
        }
        // Any mode other than calls reaches this line only as airtime, because the eSIM case
        // returned above.
        if (currentMode == MODE_CALLS) historyViewModel.loadCallHistory();
        else historyViewModel.loadAirtimeHistory();
    }

    /**
     * Asks the activity for its empty fragment only when no grouped rows are held; with rows
     * present it does nothing.
     */
    public void displayFirstLog() {
        if (mLogs == null || mLogs.isEmpty()) {
            if (LinphoneActivity.isInstanciated()) {
                LinphoneActivity.instance().displayEmptyFragment();
            }
        }
    }

    private void showProgressBar() {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        if (loadingOverlay != null) loadingOverlay.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        if (loadingOverlay != null) loadingOverlay.setVisibility(View.GONE);
        // Also ends the swipe-refresh animation, so a pull-to-refresh stops spinning when loading
        // finishes.
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
    }

    /**
     * Returns if any tab text is missing. A count of 3 yields the label followed by " (3)"; a
     * count of -1 leaves the label bare.
     */
    private void updateTabTexts() {
        if (tabCallsText == null || tabAirtimeText == null || tabEsimText == null) return;
        String callsBase   = getString(R.string.call_title1);
        String airtimeBase = getString(R.string.airtime_title1);
        String esimBase    = getString(R.string.menu_esim);
        tabCallsText.setText(callsCount >= 0 ? callsBase + " (" + callsCount + ")" : callsBase);
        tabAirtimeText.setText(airtimeCount >= 0 ? airtimeBase + " (" + airtimeCount + ")" : airtimeBase);
        tabEsimText.setText(esimCount >= 0 ? esimBase + " (" + esimCount + ")" : esimBase);
    }

    /** Collapses runs of identical numbers into a single entry with "_count". */
    private ArrayList<JSONObject> groupEntries(ArrayList<JSONObject> entries) {
        // Only adjacent entries merge, because each entry is compared with the last group head.
        // For numbers A, A, A, B, A the result is A(_count 3), B(_count 1), A(_count 1). The
        // head's JSONObject is the input entry itself, so the input entries gain "_count" and
        // "_children" keys.
        ArrayList<JSONObject> grouped = new ArrayList<>();
        for (JSONObject entry : entries) {
            HistoryLog log = new HistoryLog(entry);
            if (!grouped.isEmpty()) {
                JSONObject last = grouped.get(grouped.size() - 1);
                HistoryLog lastLog = new HistoryLog(last);
                // Entries with a null number never merge, even with each other.
                if (log.numero != null && log.numero.equals(lastLog.numero)) {
                    // Initialise "_children" on first repeat with a copy of the first entry
                    try {
                        org.json.JSONArray children = last.optJSONArray("_children");
                        if (children == null) {
                            // The first child is a snapshot of the head taken through a toString
                            // round trip, with "_count" removed. For A, A, A this gives children
                            // [copy of A1, A2, A3] and _count 3.
                            JSONObject firstChild = new JSONObject(last.toString());
                            firstChild.remove("_count");
                            children = new org.json.JSONArray();
                            children.put(firstChild);
                            last.put("_children", children);
                        }
                        children.put(entry);  // entry itself is the child
                        // optInt falls back to 1 when "_count" is absent, so the head's count
                        // moves from 1 to 2 on the first repeat.
                        last.put("_count", last.optInt("_count", 1) + 1);
                    } catch (Exception e) {
                        Log.w("HistoryListFragment", "Exception caught", e);
                    }
                    // A merged entry is not added as its own row.
                    continue;
                }
            }
            entry.remove("_children");  // regrouped: the children of an earlier grouping go
            // Every new group head starts at a count of 1, which getView reads to decide on the ×N
            // badge.
            try { entry.put("_count", 1); } catch (Exception e) { Log.w("HistoryListFragment", "Exception caught", e); }
            grouped.add(entry);
        }
        return grouped;
    }

    private void handleHistoryEntries(ArrayList<JSONObject> entries, HistoryListAdapter adapter) {
        // Results that arrive while the activity is gone or finishing are dropped without touching
        // the adapter or counters.
        if (getActivity() == null || getActivity().isFinishing()) return;
        if (entries != null) {
            ArrayList<JSONObject> grouped = groupEntries(entries);
            adapter.upDateEntries(grouped);
            // mLogs is rebuilt from the grouped entries now held by the adapter, so the counts
            // below are row counts.
            mLogs = adapter.getmEntriesHistory();
        } else {
            // A null result becomes an empty list, shows the no-data toast, and sets the current
            // tab's count to 0.
            mLogs = new ArrayList<>();
            FragmentActivity act = getActivity();
            if (act != null && !act.isFinishing()) {
                try {
                    android.widget.Toast.makeText(act, getString(R.string.no_data), android.widget.Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Log.w("HistoryListFragment", "Toast failed", e);
                }
            }
        }
        // Only the calls and airtime observers call this method, so anything that is not calls is
        // stored as the airtime count.
        if (currentMode == MODE_CALLS) callsCount = mLogs.size();
        else airtimeCount = mLogs.size();
        updateTabTexts();
        updateEmptyState();
    }

    private void updateEmptyState() {
        // The eSIM tab is judged by esimLogs; the other two by mLogs, where null counts as empty.
        boolean empty = (currentMode == MODE_ESIM)
                ? esimLogs.isEmpty()
                : (mLogs == null || mLogs.isEmpty());
        // Without the empty-state layout nothing is toggled, and the list keeps its current
        // visibility.
        if (emptyStateLayout == null) return;
        if (empty) {
            historyList.setVisibility(View.GONE);
            emptyStateLayout.setVisibility(View.VISIBLE);
            // The message and button text follow the tab, and the button's click handler in
            // onCreateView opens that tab's screen.
            if (currentMode == MODE_CALLS) {
                noCallHistory.setText(getString(R.string.history_no_calls_empty));
                if (ctaButton != null) ctaButton.setText(getString(R.string.history_call_cta));
            } else if (currentMode == MODE_AIRTIME) {
                noCallHistory.setText(getString(R.string.history_no_airtime_empty));
                if (ctaButton != null) ctaButton.setText(getString(R.string.history_airtime_cta));
            } else {
                noCallHistory.setText(getString(R.string.esim_no_history));
                if (ctaButton != null) ctaButton.setText(getString(R.string.menu_esim));
            }
            if (ctaButton != null) ctaButton.setVisibility(View.VISIBLE);
        } else {
            historyList.setVisibility(View.VISIBLE);
            emptyStateLayout.setVisibility(View.GONE);
            if (ctaButton != null) ctaButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the LinphoneContact for a phone number through several normalization steps:
     * exact match → 00→+ conversion → E.164 comparison against all device contacts.
     */
    private LinphoneContact findContactForNumber(String numero) {
        // Empty or null numbers give no contact, so getView falls back to the stored name or "?".
        if (numero == null || numero.isEmpty()) return null;

        // 1. Exact match (covers numbers stored in contact as-is)
        LinphoneContact found = ContactsManager.getInstance().findContactFromPhoneNumber(numero);
        if (found != null) return found;

        // 2. Translate the "00X" international dialing prefix to "+X"
        if (numero.startsWith("00")) {
            // A number such as "00" followed by digits D is retried as "+D".
            found = ContactsManager.getInstance().findContactFromPhoneNumber("+" + numero.substring(2));
            if (found != null) return found;
        }

        // 3. Fallback: compare E.164 representations against all device contacts
        return findContactByE164(numero);
    }

    /**
     * Compares E.164 representations of numero against all device contacts.
     */
    private LinphoneContact findContactByE164(String numero) {
        // A number that cannot be turned into a valid E.164 string never matches, so the loop is
        // skipped.
        String target = toE164(numero);
        if (target == null) return null;
        for (LinphoneContact contact : ContactsManager.getInstance().getContacts()) {
            for (LinphoneNumberOrAddress poa : contact.getNumbersOrAddresses()) {
                // SIP addresses are skipped; only phone numbers are compared.
                if (poa.isSIPAddress()) continue;
                // Every contact number is normalised on each comparison, and getView calls this
                // chain for each row it renders.
                String contactE164 = toE164(poa.getValue());
                if (target.equals(contactE164)) return contact;
            }
        }
        return null;
    }

    /** Normalizes a phone number (removes spaces/dashes, converts 00→+, formats to E.164). */
    private static String toE164(String number) {
        if (number == null) return null;
        try {
            // Strips whitespace, hyphens and parentheses, so "00 12-(34)" becomes "0012(34)" then
            // "001234", and the next line turns that into "+1234".
            String clean = number.replaceAll("[\\s\\-()]", "");
            if (clean.startsWith("00")) clean = "+" + clean.substring(2);
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            // With a null default region, libphonenumber can only parse numbers that start with
            // "+"; any other number throws, is caught below, and yields null.
            Phonenumber.PhoneNumber pn = util.parse(clean, null);
            // Numbers that parse but fail validation also yield null rather than a formatted
            // string.
            return util.isValidNumber(pn)
                    ? util.format(pn, PhoneNumberUtil.PhoneNumberFormat.E164)
                    : null;
        } catch (Exception e) {
            Log.w("HistoryListFragment", "Exception caught", e);
            return null;
        }
    }

    /**
     * Renders grouped call or airtime JSON entries, one row per group. mode decides the direction
     * icon and the subtitle content; the context argument is not stored.
     */
    class HistoryListAdapter extends BaseAdapter {
        private ArrayList<JSONObject> mEntries = new ArrayList<>();
        private int mode;

        HistoryListAdapter(Context context, int mode) {
            this.mode = mode;
        }

        public void setMode(int mode) {
            // Notifies so visible rows re-render with the new mode's icons and subtitles.
            this.mode = mode;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mEntries.size();
        }

        @Override
        public Object getItem(int position) {
            return mEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they are not stable across data changes.
            return position;
        }

        private String timestampToHumanDate(Calendar cal) {
            // Today and yesterday get their own strings; any other day uses the
            // history_date_format pattern from resources.
            if (isToday(cal))     return getString(R.string.today);
            if (isYesterday(cal)) return getString(R.string.yesterday);
            SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.history_date_format));
            return sdf.format(cal.getTime());
        }

        private boolean isSameDay(Calendar c1, Calendar c2) {
            return LinphoneUtils.isSameDay(c1, c2);
        }

        private boolean isToday(Calendar cal)     { return isSameDay(cal, Calendar.getInstance()); }
        private boolean isYesterday(Calendar cal) {
            // Yesterday is found by stepping today's calendar back one day of the month; Calendar
            // rolls across month and year boundaries.
            Calendar y = Calendar.getInstance(); y.add(Calendar.DAY_OF_MONTH, -1);
            return isSameDay(cal, y);
        }

        public void upDateEntries(ArrayList<JSONObject> data) {
            // Keeps the caller's list reference rather than copying it.
            mEntries = data;
            notifyDataSetChanged();
        }

        public ArrayList<HistoryLog> getmEntriesHistory() {
            // Builds a new HistoryLog list on each call, wrapping every held entry.
            ArrayList<HistoryLog> result = new ArrayList<>();
            for (JSONObject entry : mEntries) result.add(new HistoryLog(entry));
            return result;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder viewHolder;

            // Inflates a row only when there is nothing to recycle; recycled rows bring their
            // ViewHolder in the tag, so every field below must be set on each call.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.history_cell, parent, false);
                viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }

            JSONObject entry = mEntries.get(position);
            HistoryLog log = new HistoryLog(entry);

            // Resolve contact display name: contact name → stored name → raw number
            LinphoneContact linphoneContact = findContactForNumber(log.numero);
            String contactName = (linphoneContact != null) ? linphoneContact.getFullName() : null;
            // Fallback order: contact name, then the name stored in the entry, then the raw
            // number, and "?" when all are empty.
            String displayName;
            if (contactName != null && !contactName.isEmpty()) {
                displayName = contactName;
            } else if (log.nom_contact != null && !log.nom_contact.isEmpty()) {
                displayName = log.nom_contact;
            } else if (log.numero != null && !log.numero.isEmpty()) {
                displayName = log.numero;
            } else {
                displayName = "?";
            }

            // Append ×N badge when this row represents grouped repeat calls
            int count = entry.optInt("_count", 1);
            // A group of three calls to a contact shows the name followed by " (×3)"; single rows
            // show the name alone.
            viewHolder.contact.setText(count > 1 ? displayName + " (×" + count + ")" : displayName);

            // Avatar: contact picture → monogram bitmap → default avatar
            if (linphoneContact != null && linphoneContact.getThumbnailUri() != null) {
                LinphoneUtils.setThumbnailPictureFromUri(getActivity(), viewHolder.contactPicture, linphoneContact.getThumbnailUri());
            } else if (contactName != null && !contactName.isEmpty()) {
                // The monogram is 35 dp converted to pixels: at density 2.0 that is 70 px square.
                int size = (int) (35 * getResources().getDisplayMetrics().density);
                viewHolder.contactPicture.setImageBitmap(LinphoneUtils.generateMonogramBitmap(contactName, size));
            } else {
                viewHolder.contactPicture.setImageResource(R.drawable.avatar);
            }

            // Time only — the date is shown in the group separator
            String time = (log.date != null && log.date.length() >= 16) ? log.date.substring(11, 16) : "";
            // Characters 11 through 15 of the date string are shown; strings shorter than 16
            // characters give an empty time.
            viewHolder.rowTime.setText(time);

            if (mode == MODE_AIRTIME) {
                // An airtime row counts as delivered unless deliveryinfo is exactly "0"; a null
                // value still shows the success icon.
                boolean success = !Objects.equals(log.deliveryinfo, "0");
                viewHolder.callDirection.setImageResource(success ? R.drawable.call_outgoing : R.drawable.call_missed);
            } else {
                // A call counts as missed when its duration is null, empty or "0".
                boolean missed = (log.duree_appel == null || log.duree_appel.isEmpty() || "0".equals(log.duree_appel));
                viewHolder.callDirection.setImageResource(missed ? R.drawable.call_missed : R.drawable.call_outgoing);
            }

            StringBuilder sub = new StringBuilder();
            if (mode == MODE_AIRTIME) {
                // An airtime subtitle joins price and country with " · ", skipping whichever is
                // empty.
                if (log.prix != null && !log.prix.isEmpty()) sub.append(log.prix);
                if (log.pays != null && !log.pays.isEmpty()) {
                    if (sub.length() > 0) sub.append(" · ");
                    sub.append(log.pays);
                }
            } else {
                if (log.duree_appel != null && !log.duree_appel.isEmpty() && !"0".equals(log.duree_appel)) {
                    try {
                        // A duration of 125 gives 2 min and 5 s, shown as "2 min 5 s"; 45 gives
                        // "45 s" because minutes are 0.
                        int sec = Integer.parseInt(log.duree_appel.trim());
                        int min = sec / 60, s = sec % 60;
                        sub.append(min > 0 ? min + " min " + s + " s" : s + " s");
                    } catch (NumberFormatException e) {
                        // A duration that is not an integer is shown as stored.
                        sub.append(log.duree_appel);
                    }
                }
                if (log.pays != null && !log.pays.isEmpty()) {
                    if (sub.length() > 0) sub.append(" · ");
                    sub.append(log.pays);
                }
            }
            if (sub.length() > 0) {
                viewHolder.rowSubtitle.setText(sub.toString());
                viewHolder.rowSubtitle.setVisibility(View.VISIBLE);
            } else {
                // The subtitle is hidden when there is nothing to show, so the row does not keep
                // text from a recycled view.
                viewHolder.rowSubtitle.setVisibility(View.GONE);
            }

            // Date separator: show when entry starts a new calendar day
            Calendar cal = log.getdate();
            // The first row always shows a separator; later rows show one only when their day
            // differs from the previous row's.
            if (position > 0) {
                Calendar prev = new HistoryLog(mEntries.get(position - 1)).getdate();
                viewHolder.separator.setVisibility(isSameDay(prev, cal) ? View.GONE : View.VISIBLE);
            } else {
                viewHolder.separator.setVisibility(View.VISIBLE);
            }
            // The separator text is set even when it is hidden, so a recycled row never keeps
            // another row's date.
            viewHolder.separatorText.setText(timestampToHumanDate(cal));

            // Detail sheet — opens on info icon or anywhere on the row
            final int entryMode = mode;
            final String cName = displayName;
            // Grouped rows pass their children as a JSON array string; single rows pass null.
            final String cChildrenJson = entry.has("_children")
                    ? entry.optJSONArray("_children").toString() : null;
            android.view.View.OnClickListener openDetail = v ->
                    HistoryDetailBottomSheet.newInstance(entryMode, log, cName, cChildrenJson)
                            .show(getParentFragmentManager(), "history_detail");
            // The same listener is set on the detail icon and the row's click area, and it
            // replaces any listener left from recycling.
            viewHolder.detail.setOnClickListener(openDetail);
            viewHolder.CallContact.setOnClickListener(openDetail);

            return view;
        }

        private class ViewHolder {
            /**
             * Holds the row's subviews so recycled rows skip the findViewById lookups.
             */
            TextView contact, rowSubtitle, rowTime, separatorText;
            ImageView detail, callDirection, contactPicture;
            RelativeLayout CallContact;
            LinearLayout separator;

            ViewHolder(View v) {
                contact        = v.findViewById(R.id.sip_uri);
                rowSubtitle    = v.findViewById(R.id.row_subtitle);
                rowTime        = v.findViewById(R.id.row_time);
                detail         = v.findViewById(R.id.detail);
                callDirection  = v.findViewById(R.id.icon);
                contactPicture = v.findViewById(R.id.contact_picture);
                CallContact    = v.findViewById(R.id.history_click);
                separator      = v.findViewById(R.id.separator);
                separatorText  = v.findViewById(R.id.separator_text);
            }
        }
    }

    // ── eSIM history ─────────────────────────────────────────────────────────

    class EsimHistoryListAdapter extends android.widget.BaseAdapter {
        /**
         * Reads the fragment's esimLogs directly, so its contents always match what the
         * esimHistory observer last stored.
         */
        @Override public int    getCount()            { return esimLogs.size(); }
        @Override public Object getItem(int pos)       { return esimLogs.get(pos); }
        @Override public long   getItemId(int pos)     { return pos; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EsimViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.history_esim_cell, parent, false);
                holder = new EsimViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (EsimViewHolder) convertView.getTag();
            }

            org.linphone.utils.EsimHistoryLog log = esimLogs.get(position);

            // An empty or null product name falls back to "eSIM"; a null operator or price shows
            // as blank.
            holder.productName.setText(log.productName != null && !log.productName.isEmpty()
                    ? log.productName : "eSIM");
            holder.operator.setText(log.operator != null ? log.operator : "");
            holder.price.setText(log.prix != null ? log.prix : "");

            // Shows characters 11 through 15 of the date string, the same rule as the call rows.
            if (log.date != null && log.date.length() >= 16)
                holder.time.setText(log.date.substring(11, 16));
            else
                holder.time.setText("");

            if (log.isSuccess()) {
                holder.status.setText(getString(R.string.esim_status_delivered));
                // Each status gets its own fixed opaque ARGB colour literal.
                holder.status.setTextColor(0xFF43A047);
            } else {
                holder.status.setText(getString(R.string.esim_status_failed));
                holder.status.setTextColor(0xFFE53935);
            }

            // The install button appears only for delivered entries that carry an activation code;
            // the listener is set again on each bind because the row may be recycled.
            if (log.isSuccess() && log.hasActivationCode()) {
                holder.installBtn.setVisibility(View.VISIBLE);
                holder.installBtn.setOnClickListener(v -> installEsim(log));
            } else {
                holder.installBtn.setVisibility(View.GONE);
            }

            Calendar cal = log.getdate();
            // The separator follows the same rule as the call list: always on the first row, then
            // only when the day changes.
            if (position > 0) {
                Calendar prev = esimLogs.get(position - 1).getdate();
                holder.separator.setVisibility(LinphoneUtils.isSameDay(prev, cal) ? View.GONE : View.VISIBLE);
            } else {
                holder.separator.setVisibility(View.VISIBLE);
            }
            // Today and yesterday get their own strings; other days use the history_date_format
            // pattern.
            if (isToday(cal))     holder.separatorText.setText(getString(R.string.today));
            else if (isYesterday(cal)) holder.separatorText.setText(getString(R.string.yesterday));
            else {
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
                        getResources().getString(R.string.history_date_format));
                holder.separatorText.setText(sdf.format(cal.getTime()));
            }
            return convertView;
        }

        private boolean isToday(Calendar cal)     { return LinphoneUtils.isSameDay(cal, java.util.Calendar.getInstance()); }
        private boolean isYesterday(Calendar cal) {
            java.util.Calendar y = java.util.Calendar.getInstance();
            y.add(java.util.Calendar.DAY_OF_MONTH, -1);
            return LinphoneUtils.isSameDay(cal, y);
        }

        class EsimViewHolder {
            /**
             * Caches the eSIM row's subviews, stored in the row's tag on inflation.
             */
            TextView productName, operator, price, status, time, separatorText;
            Button installBtn;
            LinearLayout separator;

            EsimViewHolder(View v) {
                productName  = v.findViewById(R.id.esim_product_name);
                operator     = v.findViewById(R.id.esim_operator);
                price        = v.findViewById(R.id.esim_price);
                status       = v.findViewById(R.id.esim_status);
                time         = v.findViewById(R.id.esim_time);
                installBtn   = v.findViewById(R.id.esim_install_btn);
                separator    = v.findViewById(R.id.separator);
                separatorText = v.findViewById(R.id.separator_text);
            }
        }
    }

    private void installEsim(org.linphone.utils.EsimHistoryLog log) {
        // Checks the activation code again, so the method shows a toast and returns when none is
        // present.
        if (!log.hasActivationCode()) {
            if (getContext() != null)
                Toast.makeText(getContext(), getString(R.string.esim_install_no_code), Toast.LENGTH_LONG).show();
            return;
        }
        Activity activity = getActivity();
        if (activity == null) return;

        // Show the activation code as a QR code for scanning
        String activationCode = log.getActivationCode();
        // Renders a 600 by 600 pixel code; null means encoding failed and the no-code toast is
        // shown instead.
        Bitmap qrBitmap = generateQrCode(activationCode, 600);
        if (qrBitmap == null) {
            if (getContext() != null)
                Toast.makeText(getContext(), getString(R.string.esim_install_no_code), Toast.LENGTH_LONG).show();
            return;
        }
        ImageView iv = new ImageView(activity);
        iv.setImageBitmap(qrBitmap);
        // 24 dp of padding on the left, top and right, and none at the bottom: at density 3.0 that
        // is 72 px.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        iv.setPadding(pad, pad, pad, 0);
        iv.setAdjustViewBounds(true);

        // Buttons are created with null listeners and given real ones after show, because
        // getButton only returns them once shown; listeners set this way do not dismiss the
        // dialog, so copying keeps it open.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.esim_install)
                .setMessage(R.string.esim_install_instructions)
                .setView(iv)
                .setPositiveButton(R.string.esim_open_settings, null)
                .setNeutralButton(R.string.esim_copy_code, null)
                .setNegativeButton(R.string.close, null)
                .create();
        dialog.show();
        // The install attempt is logged as soon as the dialog is shown, whatever the user does
        // next.
        AnalyticsHelper.logEsimInstallAttempt(getContext());

        // Open Wireless & Networks settings, falling back to the main settings screen
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Tries the wireless settings screen first; if starting it throws, the general
            // settings screen is tried, and a second failure is only logged.
            try {
                startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
            } catch (Exception e) {
                try { startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS)); }
                catch (Exception e2) { Log.w("HistoryListFragment", "Exception caught", e2); }
            }
        });
        // Copy activation code to clipboard
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
            // Copies the activation code as plain text labelled "eSIM"; without a clipboard
            // service nothing happens and no toast appears.
            android.content.ClipboardManager cb = (android.content.ClipboardManager)
                    activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cb != null) {
                cb.setPrimaryClip(android.content.ClipData.newPlainText("eSIM", activationCode));
                if (getContext() != null)
                    Toast.makeText(getContext(),
                            getString(R.string.text_copied_to_clipboard),
                            Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Generates a QR Code bitmap from the given content string. */
    private Bitmap generateQrCode(String content, int size) {
        // Encodes content into a square QR matrix of the given size and paints it pixel by pixel;
        // any failure returns null, which installEsim reports with a toast.
        try {
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size);
            // Row-major pixel buffer: index y*size+x, so size 600 needs 360000 entries, black for
            // set modules and white otherwise.
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++)
                for (int x = 0; x < size; x++)
                    pixels[y * size + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            // RGB_565 has no alpha channel, which suits the opaque black-and-white pixels.
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            return bitmap;
        } catch (Exception e) {
            Log.e("HistoryListFragment", "QR code generation failed", e);
            return null;
        }
    }
}

/*
 * Hosts the signed-in app. onCreate sends users with no stored login to AssistantActivity;
 * otherwise it starts the VoIP manager, the contacts fetch and the service, then wires the tab
 * bar. It also observes AccountViewModel, SocketViewModel and ChatViewModel to keep the balance,
 * server popups, forced logout and the SMS log map current. Screens are swapped in one container
 * by changeCurrentFragment, which records the FragmentsAvailable value used by back handling and
 * state restore. Detail screens written as platform fragments are layered on top by
 * displayPlatformFragment, and a static instance lets other classes reach the live activity.
 */
package org.linphone;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.v2.africallshop.R;

import org.linphone.assistant.AssistantActivity;
import org.linphone.repository.SocketRepository;
import org.linphone.utils.Config;
import org.linphone.utils.EsimHistoryLog;
import org.linphone.utils.SMS;
import org.linphone.utils.Utils;
import org.linphone.viewmodel.AccountViewModel;
import org.linphone.viewmodel.ChatViewModel;
import org.linphone.viewmodel.SocketViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's main screen: the balance, the screens, the tab bar (Dialer, Contacts, History) and the menu.
 */
public class LinphoneActivity extends AppCompatActivity {
    /**
     * Set only after the login check passes, and cleared in onDestroy only if it still points
     * here, so destroying an older activity does not wipe a newer one.
     */
    private static LinphoneActivity instance;
    private static final int PERMISSIONS_READ_CONTACTS = 1;
    private static final int PERMISSIONS_WRITE_CONTACTS = 2;

    private View statusBar;
    private TextView balance;
    private View tabBar;
    private TextView dialerTab, contactsTab, historyTab, missedCalls;
    private FragmentsAvailable currentFragment;
    private Fragment shownFragment;

    private SocketViewModel socketViewModel;
    /**
     * Keyed by number as formatted by LinphoneUtils.formatAddress, and replaced whole by each
     * ChatViewModel emission.
     */
    private HashMap<String, List<SMS>> smsLogs = new HashMap<>();

    public static boolean isInstanciated() {
        return instance != null;
    }

    public static LinphoneActivity instance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String login = Utils.getStringFromPreference(this, Config.USER);
        // With no stored user the activity finishes before instance is set or anything is started,
        // so isInstanciated stays false.
        if (login == null || login.isEmpty()) {
            startActivity(new Intent(this, AssistantActivity.class));
            finish();
            return;
        }
        instance = this;
        LinphoneManager.createAndStart(this);
        ContactsManager.create(this).fetchContactsAsync();
        startService(new Intent(this, LinphoneService.class));

        setContentView(R.layout.main);
        statusBar = findViewById(R.id.status_bar);
        balance = findViewById(R.id.status_balance);
        tabBar = findViewById(R.id.footer);
        dialerTab = findViewById(R.id.dialer);
        contactsTab = findViewById(R.id.contacts);
        historyTab = findViewById(R.id.history_text);
        missedCalls = findViewById(R.id.missed_calls);
        dialerTab.setOnClickListener(v -> displayDialer());
        contactsTab.setOnClickListener(v -> displayContacts(false));
        findViewById(R.id.history).setOnClickListener(v -> displayHistory());
        findViewById(R.id.menu_button).setOnClickListener(this::showMenu);

        AccountViewModel accountViewModel = new ViewModelProvider(this).get(AccountViewModel.class);
        accountViewModel.balanceReady.observe(this, event -> {
            String text = event.consume();
            if (text != null) balance.setText(text);
        });
        accountViewModel.creditUrlReady.observe(this, event -> {
            String url = event.consume();
            if (url != null) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        });
        accountViewModel.creditUrlError.observe(this, event -> {
            if (event.consume() != null) Toast.makeText(this, R.string.error_failure, Toast.LENGTH_LONG).show();
        });
        // The first balance comes from this request; later ones arrive as socket balanceUpdate
        // pushes that write to the same TextView, so the latest to arrive is shown.
        accountViewModel.getBalance();

        socketViewModel = new ViewModelProvider(this).get(SocketViewModel.class);
        socketViewModel.balanceUpdate.observe(this, event -> {
            SocketRepository.BalanceData data = event.consume();
            if (data != null) balance.setText(data.balanceDesc);
        });
        socketViewModel.popupReceived.observe(this, event -> {
            SocketRepository.PopupData popup = event.consume();
            if (popup != null) {
                new MaterialAlertDialogBuilder(this).setTitle(popup.title).setMessage(popup.body)
                        .setPositiveButton(R.string.ok, null).show();
            }
        });
        // A forced logout goes through AccountViewModel.logout, and only its logoutEvent runs the
        // local logout below.
        socketViewModel.forceLogoutEvent.observe(this, event -> {
            if (event.consume() != null) accountViewModel.logout();
        });
        accountViewModel.logoutEvent.observe(this, event -> {
            if (event.consume() != null) logout();
        });
        // The socket is opened with the same login read from preferences at the top of onCreate.
        socketViewModel.connect(login);

        ChatViewModel chatViewModel = new ViewModelProvider(this).get(ChatViewModel.class);
        chatViewModel.smsEntries.observe(this, this::updateSmsLogs);
        chatViewModel.loadSMS();

        // On first launch the dialer is shown; after recreation the fragment manager has restored
        // the fragment itself, so only the bookkeeping fields are read back.
        if (savedInstanceState == null) {
            displayDialer();
        } else {
            currentFragment = (FragmentsAvailable) savedInstanceState.getSerializable("currentFragment");
            shownFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate: without it currentFragment would be null after
        // recreation, and onBackPressed would reopen the dialer even over the dialer.
        outState.putSerializable("currentFragment", currentFragment);
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** The stored account is cleared and the sign-in screens come back. */
    private void logout() {
        // The socket closes first, then USER and PWD are set to null so the next onCreate finds no
        // login and opens the assistant.
        socketViewModel.disconnect();
        Utils.putStringToPreference(this, Config.USER, null);
        Utils.putStringToPreference(this, Config.PWD, null);
        startActivity(new Intent(this, AssistantActivity.class));
        finish();
    }

    private void showMenu(View anchor) {
        // Each entry opens its screen through changeCurrentFragment, and the listener returns true
        // for every item, consuming the click.
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.inflate(R.menu.main_menu);
        menu.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.menu_airtime) {
                displayAirtime();
            } else if (id == R.id.menu_esim) {
                displayEsim();
            } else if (id == R.id.menu_rates) {
                changeCurrentFragment(FragmentsAvailable.PRICE, new PriceFragment(), null);
            } else if (id == R.id.menu_faq) {
                changeCurrentFragment(FragmentsAvailable.FAQ, new FaqFragment(), null);
            }
            return true;
        });
        menu.show();
    }

    // ════════════════════════════════════════════════════════════════
    //  Screens
    // ════════════════════════════════════════════════════════════════

    private void changeCurrentFragment(FragmentsAvailable which, Fragment fragment, Bundle arguments) {
        // platform fragments shown above are closed first
        getFragmentManager().popBackStackImmediate(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Arguments are set before the transaction so the new fragment has them when it is
        // created; null leaves it without arguments.
        fragment.setArguments(arguments);
        // commitAllowingStateLoss lets the swap run even after state has been saved, though such a
        // swap is not kept across recreation.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commitAllowingStateLoss();
        // These two fields feed onBackPressed, onSaveInstanceState and displayPlatformFragment.
        currentFragment = which;
        shownFragment = fragment;
    }

    /** Older screens (android.app.Fragment) show above the current one, on a back stack they pop themselves. */
    private void displayPlatformFragment(android.app.Fragment fragment) {
        // The support fragment's view is hidden rather than removed, because both managers draw
        // into the same fragmentContainer; it reappears when the platform back stack empties.
        if (shownFragment != null && shownFragment.getView() != null) {
            shownFragment.getView().setVisibility(View.INVISIBLE);
        }
        // A new listener is added on each call and removes itself once the stack count reaches
        // zero, so listeners do not pile up across detail screens.
        getFragmentManager().addOnBackStackChangedListener(new android.app.FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    getFragmentManager().removeOnBackStackChangedListener(this);
                    if (shownFragment != null && shownFragment.getView() != null) {
                        shownFragment.getView().setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Putting the transaction on the back stack is what lets onBackPressed and the
        // popBackStackImmediate in changeCurrentFragment close this overlay.
        getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment)
                .addToBackStack(null).commitAllowingStateLoss();
    }

    public void displayDialer() {
        changeCurrentFragment(FragmentsAvailable.DIALER, new DialerFragment(), null);
    }

    public void goToDialerFragment() {
        displayDialer();
    }

    /** Shows the dialer with this number and calls it. */
    public void setAddresGoToDialerAndCall(String address, String displayName, Uri photo) {
        Bundle arguments = new Bundle();
        // The dialer gets the formatted address to show, while the call itself is placed with the
        // raw address.
        arguments.putString(DialerFragment.ADDRESS, LinphoneUtils.formatAddress(address));
        changeCurrentFragment(FragmentsAvailable.DIALER, new DialerFragment(), arguments);
        LinphoneManager.getInstance().newOutgoingCall(address);
    }

    public void displayHistory() {
        changeCurrentFragment(FragmentsAvailable.HISTORY_LIST, new HistoryListFragment(), null);
    }

    public void displayContacts(boolean chatOnly) {
        Bundle arguments = new Bundle();
        arguments.putBoolean(ContactsFragment.CHAT_ONLY, chatOnly);
        changeCurrentFragment(FragmentsAvailable.CONTACTS_LIST, new ContactsFragment(), arguments);
    }

    /** The conversation with this number. */
    public void displayChat(String number, String text) {
        Bundle arguments = new Bundle();
        arguments.putString(ChatFragment.NUMBER, LinphoneUtils.formatAddress(number));
        arguments.putString(ChatFragment.TEXT, text);
        changeCurrentFragment(FragmentsAvailable.CHAT, new ChatFragment(), arguments);
    }

    /** The conversation with sms.destination, its field filled with sms.contenu. */
    public void displayChatAfricall(SMS sms, List<SMS> logs) {
        displayChat(sms.destination, sms.contenu);
    }

    /** The SMS sent to this number. */
    public List<SMS> getSMSlogs(String number) {
        // The key is formatted the same way as the map keys; an unknown number gets a new empty
        // list, never null.
        List<SMS> logs = smsLogs.get(LinphoneUtils.formatAddress(number));
        return logs != null ? logs : new ArrayList<>();
    }

    public void updateSmsLogs(HashMap<String, List<SMS>> logs) {
        smsLogs = logs;
    }

    public void displayAirtime() {
        changeCurrentFragment(FragmentsAvailable.AIRTIME, new AirtimeFragment(), null);
    }

    /**
     * The same screen as displayAirtime, with the number passed under the "SipAddress" argument.
     */
    public void displayAirtimeHistory(String number) {
        Bundle arguments = new Bundle();
        arguments.putString("SipAddress", number);
        changeCurrentFragment(FragmentsAvailable.AIRTIME, new AirtimeFragment(), arguments);
    }

    public void displayEsim() {
        changeCurrentFragment(FragmentsAvailable.ESIM, new EsimFragment(), null);
    }

    public void displayEsimForCountry(String country) {
        Bundle arguments = new Bundle();
        arguments.putString("country", country);
        changeCurrentFragment(FragmentsAvailable.ESIM, new EsimFragment(), arguments);
    }

    public void displayEmptyFragment() {
        changeCurrentFragment(FragmentsAvailable.EMPTY, new EmptyFragment(), null);
    }

    public void displayEsimHistoryDetail(EsimHistoryLog log) {
        Bundle arguments = new Bundle();
        // The call-detail argument names are reused: a success gets the outgoing label and a
        // failure gets the missed label.
        arguments.putString("CallStatus", getString(log.isSuccess() ? R.string.outgoing : R.string.missed));
        arguments.putString("CallDate", log.date);
        arguments.putString("PriceCall", log.prix);
        arguments.putString("Description", log.numero);
        arguments.putString("PinInfo", log.pinInfo);
        EsimHistoryDetailFragment fragment = new EsimHistoryDetailFragment();
        fragment.setArguments(arguments);
        // Shown as an overlay, so Back returns to the screen beneath rather than to the dialer.
        displayPlatformFragment(fragment);
    }

    @Override
    public void onBackPressed() {
        // Back first closes platform overlays, then returns to the dialer from any other screen,
        // and leaves the activity only from the dialer.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else if (currentFragment != FragmentsAvailable.DIALER) {
            displayDialer();
        } else {
            super.onBackPressed();
        }
    }

    // ════════════════════════════════════════════════════════════════
    //  Contacts
    // ════════════════════════════════════════════════════════════════

    public boolean checkPermissionCaseContact() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void checkAndRequestReadContactsPermission() {
        checkAndRequestPermission(Manifest.permission.READ_CONTACTS, PERMISSIONS_READ_CONTACTS);
    }

    public void checkAndRequestWriteContactsPermission() {
        checkAndRequestPermission(Manifest.permission.WRITE_CONTACTS, PERMISSIONS_WRITE_CONTACTS);
    }

    private void checkAndRequestPermission(String permission, int requestCode) {
        // Asks only when the permission is not yet granted, so an already granted one leads to no
        // onRequestPermissionsResult call.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {permission}, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Only a granted read-contacts request refetches contacts; denials and write-contacts
        // results do nothing here.
        if (requestCode == PERMISSIONS_READ_CONTACTS && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) {
            ContactsManager.getInstance().fetchContactsAsync();
        }
    }

    /** Android's contact editor. */
    public void editContact(LinphoneContact contact) {
        // The contact's id is appended to the Contacts content URI to open that contact in the
        // system editor.
        startActivity(new Intent(Intent.ACTION_EDIT,
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getId())));
    }

    /** A dialog with this text and its delete_button and cancel buttons; the caller sets them and shows it. */
    public Dialog displayDialog(String text) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog);
        ((TextView) dialog.findViewById(R.id.dialog_message)).setText(text);
        return dialog;
    }

    // ════════════════════════════════════════════════════════════════
    //  Status bar and tab bar
    // ════════════════════════════════════════════════════════════════

    public void showStatusBar() {
        statusBar.setVisibility(View.VISIBLE);
    }

    public void hideTabBar(boolean hide) {
        tabBar.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    public void resetSelection() {
        int color = ContextCompat.getColor(this, R.color.black_color);
        dialerTab.setTextColor(color);
        contactsTab.setTextColor(color);
        historyTab.setTextColor(color);
    }

    public void selectMenu(FragmentsAvailable menu) {
        resetSelection();
        // History detail still highlights the History tab, and screens with no tab, such as
        // airtime or eSIM, leave all three tabs in the reset colour.
        TextView tab = menu == FragmentsAvailable.DIALER ? dialerTab
                : menu == FragmentsAvailable.CONTACTS_LIST ? contactsTab
                : menu == FragmentsAvailable.HISTORY_LIST || menu == FragmentsAvailable.HISTORY_DETAIL ? historyTab
                : null;
        if (tab != null) {
            tab.setTextColor(ContextCompat.getColor(this, R.color.blue_color));
        }
    }

    public void displayMissedCalls(int count) {
        // The count is always written, but a zero count hides the badge.
        missedCalls.setText(String.valueOf(count));
        missedCalls.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}

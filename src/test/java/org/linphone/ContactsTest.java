/*
 * Robolectric tests of the contacts feature, run against a fake contacts provider registered under
 * the platform contacts authority. Each test seeds the provider with two contacts before the app
 * starts, so the first load sees them. The tests open the Contacts tab and a contact's detail
 * sheet, then check the per-number prices and eSIM buttons, the number handed to top-up, dialer
 * and chat, Android's edit intent, deletion, the top-up picker's name search, and loading that
 * waits for the read permission and follows later provider changes. Lists load asynchronously, so
 * every list check polls with waitUntil.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.v2.africallshop.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.viewmodel.ChatViewModel;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends ServerTestBase {

    /** Android's contacts provider, reduced to the Data rows ContactsManager reads and to deleting a contact. */
    public static class FakeContactsProvider extends ContentProvider {
        /**
         * Order of the values in each stored row; query uses it to find a requested column by
         * name.
         */
        private static final List<String> COLUMNS = Arrays.asList(Data.CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1);
        /**
         * One row per data item, so a contact with three numbers and an organization has four rows
         * sharing one CONTACT_ID. Iteration runs over a snapshot, so a row added while a query is
         * iterating causes no concurrent-modification error.
         */
        private final List<Object[]> rows = new CopyOnWriteArrayList<>();

        void add(long id, String name, String mimetype, String value) {
            rows.add(new Object[] {id, name, mimetype, value});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The URI, selection, arguments and sort order are ignored: every stored row comes
            // back, in insertion order, shaped to the caller's projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // A column this provider does not store yields null. For example, the
                    // projection {DISPLAY_NAME, "x"} gives {"Awa Diop", null}.
                    int column = COLUMNS.indexOf(projection[i]);
                    values[i] = column < 0 ? null : row[column];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            long id = ContentUris.parseId(uri);
            // Removes every data row of that contact. The long id boxes to a Long, which matches
            // the Long stored by add, so equals holds.
            rows.removeIf(row -> row[0].equals(id));
            // Notifying the contacts URI prompts observers in the app to reload the list without
            // the deleted contact.
            getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
            return 1;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private FakeContactsProvider provider;

    /** Two contacts in the provider: Awa with a Senegalese, a French and a British number, and Kofi (Côte d'Ivoire). */
    private LinphoneActivity startWithContacts(boolean granted) {
        // The provider must be registered before startApp, so the app's first contacts read
        // reaches these rows.
        provider = Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        provider.add(1, "Awa Diop", Phone.CONTENT_ITEM_TYPE, "+221 77 123 45 67");
        provider.add(1, "Awa Diop", Phone.CONTENT_ITEM_TYPE, "+33 6 98 76 54 32");
        provider.add(1, "Awa Diop", Phone.CONTENT_ITEM_TYPE, "+44 20 7946 0958");
        provider.add(1, "Awa Diop", Organization.CONTENT_ITEM_TYPE, "Diop Transport");
        provider.add(2, "Kofi Mensah", Phone.CONTENT_ITEM_TYPE, "00225 07 07 12 34 56");
        // With granted false, READ_CONTACTS stays denied; the permission test depends on this.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        return startApp();
    }

    /** The Contacts tab's list, once it shows this many contacts. */
    private static ListView contactsTab(LinphoneActivity activity, int count) {
        activity.findViewById(R.id.contacts).performClick();
        ListView list = shownFragment(activity).requireView().findViewById(R.id.contacts_list);
        // Expecting 2 here means the app groups Awa's four rows by contact id into one entry.
        waitUntil(() -> list.getAdapter().getCount() == count);
        return list;
    }

    private static View openContact(LinphoneActivity activity, ListView list, int position) {
        shadowOf(list).performItemClick(position);
        shownFragment(activity);
        // The detail sheet is found by its tag once shownFragment has let the click's fragment
        // transaction settle.
        return ((Fragment) activity.getSupportFragmentManager().findFragmentByTag(ContactDetailBottomSheet.TAG)).requireView();
    }

    private static TextView in(View row, int id) {
        return row.findViewById(id);
    }

    @Test
    public void detailSheetShowsEachNumbersPriceAndTopUpOpensAirtimeWithThatNumber() {
        LinphoneActivity activity = startWithContacts(true);
        View sheet = openContact(activity, contactsTab(activity, 2), 0);
        assertEquals("Awa Diop", in(sheet, R.id.contact_name).getText().toString());
        assertEquals("Diop Transport", in(sheet, R.id.contactOrganization).getText().toString());
        LinearLayout rows = sheet.findViewById(R.id.controls);
        // The sheet's number rows follow the provider's insertion order: Senegal, France, then
        // Britain.
        View senegal = rows.getChildAt(0), france = rows.getChildAt(1), britain = rows.getChildAt(2);
        // Prices and eSIM availability arrive asynchronously, so the test waits until both priced
        // rows show, the British spinner has stopped and the Senegalese eSIM button is visible.
        waitUntil(() -> in(senegal, R.id.price_call).getVisibility() == View.VISIBLE
                && in(france, R.id.price_call).getVisibility() == View.VISIBLE
                && britain.findViewById(R.id.progressBar_Contact).getVisibility() == View.GONE
                && senegal.findViewById(R.id.esim_contact).getVisibility() == View.VISIBLE);
        // Spaces are stripped from the stored number: "+221 77 123 45 67" becomes "+221771234567".
        assertEquals("+221771234567", in(senegal, R.id.numeroOrAddress).getText().toString());
        assertEquals("Pass: 4.99 EUR\nStd: 0.22 EUR", in(senegal, R.id.price_call).getText().toString());
        assertEquals("0.09 EUR", in(senegal, R.id.price_tchat).getText().toString());
        assertEquals("0.05 EUR", in(france, R.id.price_call).getText().toString());
        // no rate for a British number: no price, the spinner stops
        assertEquals(View.GONE, in(britain, R.id.price_call).getVisibility());
        assertEquals(View.GONE, britain.findViewById(R.id.esim_contact).getVisibility());
        // in the background and back: the rows are made again, with their price and eSIM button
        controller.pause().stop().start().resume();
        View again = rows.getChildAt(0);
        assertNotSame(senegal, again);
        waitUntil(() -> in(again, R.id.price_call).getVisibility() == View.VISIBLE
                && again.findViewById(R.id.esim_contact).getVisibility() == View.VISIBLE);

        // The top-up button of the Senegalese row carries its number into AirtimeFragment's phone
        // field.
        senegal.findViewById(R.id.airtime_contact).performClick();
        Fragment airtime = shownFragment(activity);
        assertTrue(airtime instanceof AirtimeFragment);
        assertEquals("+221771234567", ((EditText) airtime.requireView().findViewById(R.id.phone_num)).getText().toString());

        // call and SMS: the plain number, in the dialer and in the conversation, and the SMS sent under it
        numberRow(activity).findViewById(R.id.contact_call).performClick();
        assertTrue(shownFragment(activity) instanceof DialerFragment);
        assertEquals("+221771234567", ((EditText) activity.findViewById(R.id.address)).getText().toString());
        numberRow(activity).findViewById(R.id.contact_chat).performClick();
        assertTrue(shownFragment(activity) instanceof ChatFragment);
        assertEquals("+221771234567", ((TextView) activity.findViewById(R.id.chat_number)).getText().toString());
        ((EditText) activity.findViewById(R.id.chat_message)).setText("Salut Awa");
        activity.findViewById(R.id.chat_send).performClick();
        ListView messages = activity.findViewById(R.id.chat_messages);
        waitUntil(() -> messages.getAdapter().getCount() == 1);
        ChatViewModel chat = new ViewModelProvider(activity).get(ChatViewModel.class);
        // One SMS sent from the chat leaves exactly one key in smsEntries, the plain number it was
        // sent to.
        assertEquals(Collections.singleton("+221771234567"), chat.smsEntries.getValue().keySet());
    }

    /** Awa's first (Senegalese) number in her sheet, opened again from the Contacts tab. */
    private static View numberRow(LinphoneActivity activity) {
        // Leaving the sheet for the dialer or the chat closes it, so each use reopens the Contacts
        // tab and Awa's sheet.
        return ((LinearLayout) openContact(activity, contactsTab(activity, 2), 0).findViewById(R.id.controls)).getChildAt(0);
    }

    @Test
    public void editOpensAndroidsEditorAndDeletingRemovesTheContactFromTheList() {
        LinphoneActivity activity = startWithContacts(true);
        ListView list = contactsTab(activity, 2);
        openContact(activity, list, 0).findViewById(R.id.editContact).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The edit intent targets the contact's URI built from its CONTACT_ID, 1 for Awa.
        assertEquals(ContentUris.withAppendedId(Contacts.CONTENT_URI, 1), edit.getData());

        openContact(activity, list, 0).findViewById(R.id.deleteContact).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.delete_text), ((TextView) confirm.findViewById(R.id.dialog_message)).getText().toString());
        // Confirming calls the provider's delete for contact 1. Its change notification makes the
        // list reload to one entry.
        confirm.findViewById(R.id.delete_button).performClick();
        ListView after = shownFragment(activity).requireView().findViewById(R.id.contacts_list);
        waitUntil(() -> after.getAdapter().getCount() == 1);
        // The adapter's item is the contact's display name.
        assertEquals("Kofi Mensah", after.getAdapter().getItem(0));
    }

    @Test
    public void topUpContactPickerFindsAContactByPartOfItsName() {
        LinphoneActivity activity = startWithContacts(true);
        // The picker reads the loaded contacts, so the test waits for them before opening top-up.
        waitUntil(() -> ContactsManager.getInstance().hasContacts());
        Fragment airtime = openMenu(activity, R.id.menu_airtime);
        airtime.requireView().findViewById(R.id.contact_btn).performClick();
        shownFragment(activity);
        View picker = airtime.getChildFragmentManager().findFragmentByTag("contact_select").requireView();
        ((EditText) picker.findViewById(R.id.bsc_search_field)).setText("mens");
        ListView found = picker.findViewById(R.id.bsc_contacts_list);
        assertEquals(1, found.getAdapter().getCount());
        shadowOf(found).performItemClick(0);
        shownFragment(activity);
        // The picked number is normalized: the 00 prefix becomes + and spaces are removed, so
        // "00225 07 07 12 34 56" becomes "+2250707123456".
        assertEquals("+2250707123456", ((EditText) airtime.requireView().findViewById(R.id.phone_num)).getText().toString());
    }

    @Test
    public void contactsComeOnceReadingIsGrantedAndFollowTheProvidersChanges() {
        LinphoneActivity activity = startWithContacts(false);
        // Without the permission the list stays empty and the no-contact placeholder shows, while
        // the app asks for READ_CONTACTS.
        ListView list = contactsTab(activity, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_contact).getVisibility());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Granting alone is not enough; the result is passed to the activity as the system would
        // pass it, which starts the load.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        waitUntil(() -> list.getAdapter().getCount() == 2);

        provider.add(3, "Binta Sow", Phone.CONTENT_ITEM_TYPE, "+221 70 555 12 34");
        // The change is notified for the whole contacts authority; the test expects the app to
        // reload and show the third contact.
        app.getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        waitUntil(() -> list.getAdapter().getCount() == 3);
    }
}

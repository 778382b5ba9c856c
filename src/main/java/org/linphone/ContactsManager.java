/*
 * Keeps one application-wide list of the device's contacts, read from Android's contacts provider.
 * fetchContactsAsync checks READ_CONTACTS and registers a provider observer once. It then reads
 * phone and organization rows on a background executor and, on the main thread, swaps in the new
 * unmodifiable list and notifies each registered listener. Screens call create first, then
 * getInstance. Lookup by number compares E.164 forms, so numbers written differently still match.
 */
package org.linphone;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import androidx.core.content.ContextCompat;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.v2.africallshop.R;

import org.linphone.asycntasks.AppExecutors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's contacts, read from Android's contacts provider once READ_CONTACTS is granted and read again
 * whenever the provider changes; listeners are told after each reading.
 */
public class ContactsManager {
    private static final int AVATAR_SIZE = 128;
    /**
     * Set by create and null until then, so callers of getInstance rely on LinphoneActivity having
     * called create first.
     */
    private static ContactsManager instance;
    /**
     * Static and copy-on-write, so listeners may be added or removed while a notification loop
     * runs, and they stay registered when create builds a new instance.
     */
    private static final List<ContactsUpdatedListener> listeners = new CopyOnWriteArrayList<>();

    private final Context context;
    /**
     * Replaced whole, never changed in place; volatile so readers on any thread see the latest
     * list. It starts empty, so hasContacts is false until the first reading ends.
     */
    private volatile List<LinphoneContact> contacts = Collections.emptyList();
    /**
     * Prevents a second observer from being registered; read and set under this method's lock.
     */
    private boolean observing;

    private ContactsManager(Context context) {
        this.context = context;
    }

    /** Created by LinphoneActivity before its screens, once for the application. */
    static synchronized ContactsManager create(Context context) {
        // A different application context builds a fresh manager and drops the old list; the same
        // context returns the existing one.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ContactsManager(context.getApplicationContext());
        }
        return instance;
    }

    public static ContactsManager getInstance() {
        return instance;
    }

    public static void addContactsListener(ContactsUpdatedListener listener) {
        listeners.add(listener);
    }

    public static void removeContactsListener(ContactsUpdatedListener listener) {
        listeners.remove(listener);
    }

    public boolean hasContactsAccess() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasContacts() {
        return !contacts.isEmpty();
    }

    public List<LinphoneContact> getContacts() {
        return contacts;
    }

    /** Reads the contacts in the background when access is granted, and follows the provider's changes. */
    public synchronized void fetchContactsAsync() {
        // Without access nothing is read or observed and the current list stays as it is; a call
        // made after the grant starts both.
        if (!hasContactsAccess()) {
            return;
        }
        if (!observing) {
            observing = true;
            // the provider announces its changes on its authority's address
            context.getContentResolver().registerContentObserver(ContactsContract.AUTHORITY_URI, true,
                    new ContentObserver(new Handler(Looper.getMainLooper())) {
                        @Override
                        public void onChange(boolean selfChange) {
                            // Each provider change starts a full new reading; when several
                            // readings overlap, the last one to post to the main thread sets the
                            // list.
                            fetchContactsAsync();
                        }
                    });
        }
        AppExecutors.runOnBackground(() -> {
            List<LinphoneContact> read = readContacts();
            AppExecutors.runOnMain(() -> {
                // Assigned on the main thread, so listeners, which redraw views, are called there
                // too.
                contacts = read;
                for (ContactsUpdatedListener listener : listeners) {
                    listener.onContactsUpdated();
                }
            });
        });
    }

    private List<LinphoneContact> readContacts() {
        // Keyed by contact id in arrival order, which is sorted by display name, so the final list
        // keeps that order. Each array holds the display name, the organization, and the photo and
        // thumbnail URIs.
        Map<Long, String[]> details = new LinkedHashMap<>();     // name, organization, photo, thumbnail
        Map<Long, List<LinphoneNumberOrAddress>> numbers = new LinkedHashMap<>();
        // One query over the Data table returns phone rows and organization rows together; a
        // contact with neither kind of row is left out.
        try (Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
                new String[] {Data.CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1,
                        Data.PHOTO_URI, Data.PHOTO_THUMBNAIL_URI},
                Data.MIMETYPE + " IN (?, ?)",
                new String[] {Phone.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE},
                Data.DISPLAY_NAME)) {
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String[] detail = details.get(id);
                if (detail == null) {
                    // The first row of a contact fixes its name and photo URIs; later rows only
                    // add numbers or set the organization.
                    detail = new String[] {cursor.getString(1), null, cursor.getString(4), cursor.getString(5)};
                    details.put(id, detail);
                    numbers.put(id, new ArrayList<>());
                }
                String value = cursor.getString(3);
                if (Organization.CONTENT_ITEM_TYPE.equals(cursor.getString(2))) {
                    // When a contact has several organization rows, the last one read wins.
                    detail[1] = value;
                } else if (value != null) {
                    numbers.get(id).add(new LinphoneNumberOrAddress(value));
                }
            }
        } catch (RuntimeException e) {
            org.linphone.mediastream.Log.e("ContactsManager", "Contacts not readable", e);
        }
        List<LinphoneContact> read = new ArrayList<>();
        for (Map.Entry<Long, String[]> entry : details.entrySet()) {
            String[] d = entry.getValue();
            LinphoneContact contact = new LinphoneContact(entry.getKey());
            contact.set(d[0], d[1], d[2], d[3], numbers.get(entry.getKey()));
            read.add(contact);
        }
        // Unmodifiable, so listeners and callers of getContacts cannot change the shared list.
        return Collections.unmodifiableList(read);
    }

    /**
     * Reads every contact again on the calling thread and copies the matching one's fields into
     * the given object; if the contact is gone, the object keeps its old values.
     */
    void refresh(LinphoneContact contact) {
        for (LinphoneContact read : readContacts()) {
            if (read.getId() == contact.getId()) {
                contact.set(read.getFullName(), read.getOrganization(), read.photoUri, read.thumbnailUri,
                        read.getNumbersOrAddresses());
            }
        }
    }

    void delete(LinphoneContact contact) {
        ContentResolver resolver = context.getContentResolver();
        // Deleting through Contacts.CONTENT_URI removes the aggregate contact. The list is then
        // read again, and the provider observer starts another reading as well.
        resolver.delete(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getId()), null, null);
        fetchContactsAsync();
    }

    /** The contact having this number, whatever its writing ("00", "+", spaces), or null. */
    public LinphoneContact findContactFromPhoneNumber(String number) {
        // Example: "0033 6 12-34-56-78" becomes "+33612345678" through formatAddress and stays so
        // in E.164. A number without "+" is parsed for the device's country, so with country FR
        // "0612345678" also gives "+33612345678".
        String wanted = normalize(number);
        // A number that cleans to nothing returns null at once instead of matching a stored number
        // that also cleans to nothing.
        if (wanted.isEmpty()) {
            return null;
        }
        for (LinphoneContact contact : contacts) {
            for (LinphoneNumberOrAddress noa : contact.getNumbersOrAddresses()) {
                // Stored numbers are normalized again on every lookup, and the first contact in
                // list order that matches is returned.
                if (wanted.equals(normalize(noa.getValue()))) {
                    return contact;
                }
            }
        }
        return null;
    }

    private static String normalize(String number) {
        String cleaned = LinphoneUtils.formatAddress(number);
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            return util.format(util.parse(cleaned, Locale.getDefault().getCountry()),
                    PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            // A number libphonenumber cannot parse is compared in its cleaned form.
            return cleaned;
        }
    }

    /**
     * Draws the avatar drawable into a new 128-pixel square bitmap on each call.
     */
    public Bitmap getDefaultAvatarBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(AVATAR_SIZE, AVATAR_SIZE, Bitmap.Config.ARGB_8888);
        Drawable avatar = ContextCompat.getDrawable(context, R.drawable.avatar);
        avatar.setBounds(0, 0, AVATAR_SIZE, AVATAR_SIZE);
        avatar.draw(new Canvas(bitmap));
        return bitmap;
    }
}

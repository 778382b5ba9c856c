/*
 * Lists the full names of the contacts held by ContactsManager, in its order, and opens
 * ContactDetailBottomSheet for the tapped row. The fragment listens to ContactsManager only
 * between onResume and onPause. It also redraws on resume, so changes made while it was paused
 * still show. The contacts list and the adapter rows share positions, which is how a tap finds its
 * contact.
 */
package org.linphone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.v2.africallshop.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's contacts; a tap shows one in ContactDetailBottomSheet.
 */
public class ContactsFragment extends Fragment implements ContactsUpdatedListener {
    /**
     * Boolean argument passed on to ContactDetailBottomSheet; missing arguments count as false.
     */
    static final String CHAT_ONLY = "ChatAddressOnly";

    private ArrayAdapter<String> adapter;
    private View noContact;
    /**
     * Kept in step with the adapter rows by onContactsUpdated, so a row position indexes this
     * list.
     */
    private List<LinphoneContact> contacts = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contacts_list, container, false);
        noContact = view.findViewById(R.id.no_contact);
        ListView list = view.findViewById(R.id.contacts_list);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        boolean chatOnly = getArguments() != null && getArguments().getBoolean(CHAT_ONLY);
        list.setOnItemClickListener((parent, row, position, id) ->
                ContactDetailBottomSheet.newInstance(contacts.get(position), chatOnly)
                        .show(getParentFragmentManager(), ContactDetailBottomSheet.TAG));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ContactsManager.addContactsListener(this);
        if (LinphoneActivity.isInstanciated()) {
            LinphoneActivity.instance().selectMenu(FragmentsAvailable.CONTACTS_LIST);
            LinphoneActivity.instance().hideTabBar(false);
            // LinphoneActivity makes the permission request; ContactsManager reads nothing until
            // READ_CONTACTS is granted.
            LinphoneActivity.instance().checkAndRequestReadContactsPermission();
            if (LinphoneActivity.instance().checkPermissionCaseContact()) {
                // deleting a contact needs writing, which Android grants without asking once reading is granted
                LinphoneActivity.instance().checkAndRequestWriteContactsPermission();
            }
        }
        // Redraws at once from the contacts already read instead of waiting for the next reading.
        onContactsUpdated();
    }

    @Override
    public void onPause() {
        ContactsManager.removeContactsListener(this);
        super.onPause();
    }

    @Override
    public void onContactsUpdated() {
        contacts = ContactsManager.getInstance().getContacts();
        adapter.clear();
        for (LinphoneContact contact : contacts) {
            adapter.add(contact.getFullName());
        }
        // The no-contact view shows whenever the manager's list is empty, which includes before
        // access is granted.
        noContact.setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
    }
}

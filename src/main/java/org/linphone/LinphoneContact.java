/*
 * A contact as ContactsManager reads it: provider id, name, organization, photo and thumbnail
 * URIs, and numbers. ContactsManager fills it through set, both after creating it and on refresh.
 * refresh and delete go through the ContactsManager instance, so they need create to have been
 * called.
 */
package org.linphone;

import android.net.Uri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A contact of the device's address book, with its numbers.
 */
public class LinphoneContact implements Serializable {
    /**
     * The provider's contact id, matched by refresh and used to build the delete URI.
     */
    private final long id;
    private String fullName;
    private String organization;
    String photoUri;
    String thumbnailUri;
    private List<LinphoneNumberOrAddress> numbersOrAddresses = new ArrayList<>();

    LinphoneContact(long id) {
        this.id = id;
    }

    long getId() {
        return id;
    }

    void set(String fullName, String organization, String photoUri, String thumbnailUri,
             List<LinphoneNumberOrAddress> numbersOrAddresses) {
        this.fullName = fullName;
        this.organization = organization;
        this.photoUri = photoUri;
        this.thumbnailUri = thumbnailUri;
        // The list is stored as passed, not copied, so later changes to it show through
        // getNumbersOrAddresses.
        this.numbersOrAddresses = numbersOrAddresses;
    }

    public String getFullName() {
        return fullName;
    }

    public String getOrganization() {
        return organization;
    }

    public List<LinphoneNumberOrAddress> getNumbersOrAddresses() {
        return numbersOrAddresses;
    }

    public boolean hasPhoto() {
        // Only the full photo is checked; a contact with just a thumbnail counts as having no
        // photo.
        return photoUri != null;
    }

    public Uri getPhotoUri() {
        return photoUri == null ? null : Uri.parse(photoUri);
    }

    public Uri getThumbnailUri() {
        return thumbnailUri == null ? null : Uri.parse(thumbnailUri);
    }

    /** No presence: the VoIP side publishes none. */
    public String getPresenceModelForUri(String uri) {
        return null;
    }

    /** Reads the contact again from the address book. */
    public void refresh() {
        ContactsManager.getInstance().refresh(this);
    }

    public void delete() {
        ContactsManager.getInstance().delete(this);
    }
}

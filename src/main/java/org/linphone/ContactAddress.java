package org.linphone;

/**
 * One number of a contact (the contact may be unknown).
 */
public class ContactAddress {
    public LinphoneContact contact;
    public String address;

    public ContactAddress(LinphoneContact contact, String address) {
        this.contact = contact;
        this.address = address;
    }
}

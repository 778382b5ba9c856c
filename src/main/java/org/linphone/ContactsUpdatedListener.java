/*
 * ContactsManager calls this on the main thread after each contacts reading.
 */
package org.linphone;

public interface ContactsUpdatedListener {
    void onContactsUpdated();
}

/*
 * The screens; each fragment passes its own value to LinphoneActivity.selectMenu on resume.
 */
package org.linphone;

public enum FragmentsAvailable {
    EMPTY,
    DIALER,
    CONTACTS_LIST,
    HISTORY_LIST,
    HISTORY_DETAIL,
    CHAT,
    AIRTIME,
    ESIM,
    PRICE,
    FAQ
}

package org.linphone;

import java.io.Serializable;

/**
 * A phone number or a SIP address of a contact.
 */
public class LinphoneNumberOrAddress implements Serializable {
    private final String value;

    public LinphoneNumberOrAddress(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean isSIPAddress() {
        return value != null && value.startsWith("sip:");
    }
}

/*
 * Leaves beforeTextChanged and afterTextChanged empty, so subclasses only need to implement
 * onTextChanged.
 */
package org.linphone.utils;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class SimpleTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}

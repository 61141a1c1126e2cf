/*
 * Adapts TextWatcher to one abstract callback: each change is passed on as the whole new text, and
 * the before and after hooks do nothing.
 */
package com.pelnenix.bearing.client.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A text watcher that is only told the new text.
 */
public abstract class SimpleTextWatcher implements TextWatcher {

    public abstract void onTextChanged(String text);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        onTextChanged(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}

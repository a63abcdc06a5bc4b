/*
 * Callback that receives the edited text after an input mask has been applied.
 */
package com.pribezo.listeners;

import android.text.Editable;

public interface OnMaskAppliedListener {
    void onMaskApplied(Editable s);
}

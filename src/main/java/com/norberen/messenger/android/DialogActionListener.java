package com.norberen.messenger.android;

import android.support.v4.app.DialogFragment;

/**
 * Handles 'positive' (e.g. OK, Yes) and 'negative' (Cancel, No) actions
 * for a dialog
 */
public interface DialogActionListener {
    /**
     * dialogID is the ID the dialog was created with, returned unchanged.
     */
    void onPositiveClick(DialogFragment dialog, int dialogID);
    void onNegativeClick(DialogFragment dialog, int dialogID);
}

package com.norberen.messenger.android;

import com.norberen.messenger.android.database.Message;

/**
 * Receives a message along with a flag telling whether it was updated.
 */
public interface MessageUpdateListener {
    void onMessageUpdated(final Message message, final boolean updated);
}

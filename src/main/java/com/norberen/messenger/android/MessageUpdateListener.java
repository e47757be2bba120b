package com.norberen.messenger.android;

import com.norberen.messenger.android.database.Message;

/**
 * Receives a long-clicked message along with a flag.
 */
public interface MessageUpdateListener {
    void onMessageLongClick(final Message message, final boolean isMyMessage);
}

/*
 * Callback that receives the conversation list once it has been loaded.
 */
package com.norberen.messenger.android;

import com.norberen.messenger.android.database.Conversation;

import java.util.List;

public interface ConversationsListener {

    public void onConversationsLoaded(List<Conversation> conversations);
}

/*
 * Loads the conversations that the messenger database reports as visible. The query runs on the
 * loader's background thread, and a new query is forced every time the loader starts.
 */
package com.norberen.messenger.android;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.norberen.messenger.android.database.Conversation;
import com.norberen.messenger.android.database.MessengerDatabase;

import java.util.List;

public class ConversationsLoader extends AsyncTaskLoader<List<Conversation>> {
    public ConversationsLoader(Context context) {
        super(context);
    }

    @Override
    public List<Conversation> loadInBackground() {
        return loadConversations();
    }

    public List<Conversation> loadConversations() {
        // The database is reached through its shared instance, obtained with the loader's context.
        return MessengerDatabase.getInstance(getContext()).getVisibleConversations();
    }

	@Override
    protected void onStartLoading() {
            forceLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
    }


}

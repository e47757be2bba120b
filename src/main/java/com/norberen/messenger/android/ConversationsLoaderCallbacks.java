/*
 * Connects a LoaderManager to a ConversationsListener. It creates a ConversationsLoader for any
 * loader id, hands each finished result to the listener, and gives the listener an empty list on
 * reset.
 */
package com.norberen.messenger.android;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.norberen.messenger.android.database.Conversation;

import java.util.Collections;
import java.util.List;

public class ConversationsLoaderCallbacks implements LoaderManager.LoaderCallbacks {
    private final ConversationsListener listener;
    private final Context context;

    public ConversationsLoaderCallbacks(Context context, ConversationsListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public Loader<List<Conversation>> onCreateLoader(int id, Bundle arguments) {
        return new ConversationsLoader(context);
    }

    public void deliverConversations(Loader<List<Conversation>> loader, List<Conversation> conversations) {
        listener.onConversationsLoaded(conversations);
    }

	@Override
    public void onLoadFinished(Loader loader, Object data) {
        deliverConversations(loader, (List<Conversation>) data);
    }


    @Override
    public void onLoaderReset(Loader loader) {
        // The listener receives an empty list, not null, when the loader's data is released.
        listener.onConversationsLoaded(Collections.<Conversation>emptyList());
    }

}

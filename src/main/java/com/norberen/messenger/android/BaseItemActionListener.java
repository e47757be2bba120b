/*
 * Abstract MenuActionListener that answers contact, status and conversation actions with empty
 * bodies. Concrete subclasses must implement onGroupContactAction and any other interface methods
 * left open here.
 */
package com.norberen.messenger.android;

import android.view.View;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.database.Conversation;
import com.novell.chat.PresenceStatus;

public abstract class BaseItemActionListener implements MenuActionListener {
	@Override
	public void onContactAction(View item, Contact contact)
	{		
	}
	
	@Override
	public void onStatusAction(View item, PresenceStatus status)
	{
	}
	
	@Override
	public void onConversationAction(View item, Conversation conversation, int position)
	{		
	}	
}

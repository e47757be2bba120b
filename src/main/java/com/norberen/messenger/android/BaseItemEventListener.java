/*
 * Abstract MenuActionListener that turns status, group-contact and conversation actions into
 * no-ops. A concrete subclass must still implement onContactAction and any remaining interface
 * methods not implemented here.
 */
package com.norberen.messenger.android;

import android.view.View;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.database.Conversation;
import com.novell.chat.PresenceStatus;

public abstract class BaseItemEventListener implements MenuActionListener {
	
	@Override
	public void onStatusAction(View item, PresenceStatus status) 
	{	
	}
	
	@Override
	public void onGroupContactAction(View item, Contact groupContact, int groupPosition, int childPosition)
	{	
		
	}
	
	@Override
	public void onConversationAction(View item, Conversation conversation, int position)
	{		
	}	
}

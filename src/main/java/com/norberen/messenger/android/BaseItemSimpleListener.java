/*
 * Abstract MenuActionListener that ignores contact, conversation and group-contact actions.
 * Concrete subclasses must implement onStatusAction and any other interface methods not given
 * empty bodies here.
 */
package com.norberen.messenger.android;

import android.view.View;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.database.Conversation;

public abstract class BaseItemSimpleListener implements MenuActionListener {
	@Override
	public void onContactAction(View item, Contact contact)
	{
		
	}
	
	@Override
	public void onConversationAction(View item, Conversation conversation, int position)
	{		
	}	
	
	@Override
	public void onGroupContactAction(View item, Contact groupContact, int groupPosition, int childPosition)
	{
		
	}	
}

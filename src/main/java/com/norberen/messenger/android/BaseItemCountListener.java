/*
 * Abstract MenuActionListener that ignores contact, status and group-contact actions. Concrete
 * subclasses must supply onConversationAction and any other interface methods this class does not
 * implement.
 */
package com.norberen.messenger.android;

import android.view.View;

import com.norberen.messenger.android.database.Contact;
import com.novell.chat.PresenceStatus;

public abstract class BaseItemCountListener implements MenuActionListener {
	
	@Override
	public void onContactAction(View item, Contact contact)
	{
	}

	@Override
	public void onStatusAction(View item, PresenceStatus status)
	{		
	}
	
	@Override
	public void onGroupContactAction(View item, Contact groupContact, int groupPosition, int childPosition)
	{			
	}
}

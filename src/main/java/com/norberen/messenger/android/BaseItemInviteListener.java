/*
 * Abstract MenuActionListener whose contact, conversation, status and group-contact handlers all
 * do nothing. It adds onMessageAction, which concrete subclasses must implement to react to a
 * message chosen for a contact.
 */
package com.norberen.messenger.android;

import android.view.View;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.database.Conversation;
import com.norberen.messenger.android.database.Message;
import com.novell.chat.PresenceStatus;

public abstract class BaseItemInviteListener implements MenuActionListener {
	
	/**
	 * Abstract, so every concrete subclass must handle the clicked view, the contact and the
	 * message that was acted on.
	 */
	public abstract void onMessageAction(View item, Contact contact, Message message);
	
	@Override
	public void onContactAction(View item, Contact contact)
	{
		
	}
	
	@Override
	public void onConversationAction(View item, Conversation conversation, int position)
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

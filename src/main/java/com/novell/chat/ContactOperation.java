package com.novell.chat;

/**
 * A notification from the server that is not tied to a conference. Only its text is read; the
 * mask, state and attribute list that come with it are not kept.
 */
public class ContactOperation
{
	private Message message = null;

	ContactOperation(MessengerClient session, Message message, int mask, String state,
			AttributeList attributes)
	{
		this.message = message;
	}

	/** Returns the text of the notification, or null. */
	public String getText()
	{
		return (message != null) ? message.getBody() : null;
	}
}

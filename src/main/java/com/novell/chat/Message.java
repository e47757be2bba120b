package com.novell.chat;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * An outgoing message bound to one conversation. format -1 means not yet known; getFormat then
 * derives it from the body on first use.
 */
public class Message
{

	private MessengerClient session = null;
	private Conference conversation = null;
	private ContactHandle contact = null;
	private Date date = null;
	private String body = null;
	private String text = null;
	private int format = -1;

	public Message() {
		super();
	}

	public Message(MessengerClient session, Conference conversation) {
		super();
		this.session = session;
		this.conversation = conversation;
		//Mark the current date and time
		setCurrentDate();
	}

	public Message(MessengerClient session, Conference conversation,
				   ContactHandle recipient, String body) {
		super();
		this.session = session;
		this.conversation = conversation;
		//Store the contact
		this.contact = recipient;
		//Store the body
		this.body = body;
		//Mark the current date and time
		setCurrentDate();
	}

	/**
	 * This method sets the date to the current date time.
	 */
	private void setCurrentDate() {
		date = new GregorianCalendar().getTime();
	}

	/**
	 * Checks run in this order: no connection gives 53505, a null or empty body 53550, and a body
	 * over 4096 characters 53549. The message is sent only if conversation.create() returns 0, and
	 * goes to the DN of every non-null participant.
	 */
	private int doSend() {
		//Initialize the result
		int result = 0;
		//Get the server connection
		ServerConnection connection = session.getConnection();
		//Send the message to the recipients
		if (connection == null)
		{
			//Setup the result parameters
			result = 53505;
		}
		else if ((getBody() == null) || (getBodyLength() == 0))
		{
			//Setup the result
			result = 53550;
		}
		else if (getBodyLength() > 4096)
		{
			//Setup the result
			result = 53549;
		}
		else
		{
			//Enforce the oneShot rules
			int conversationFlags = conversation.getFlags();
			// If either flag bit 4 or 0x10 is set, the conversation is marked closed before
			// create() runs.
			if (((conversationFlags & 4) != 0) ||
					((conversationFlags & 0x10) != 0))
			{
				conversation.markClosed();
			}
			//Create a new conversation if one is needed
			result = conversation.create();
			if (result == 0)
			{
				//Setup the message attributes
				AttributeList request = new AttributeList();
				//Setup the conversation
				AttributeList conversationAttrs = new AttributeList();
				conversationAttrs.addString("NM_A_SZ_OBJECT_ID",
											0,
											0,
											conversation.getObjectId());
				request.addChildList("NM_A_FA_CONVERSATION",
									 0,
									 0,
									 conversationAttrs);
				//Setup the body
				AttributeList bodyAttrs = new AttributeList();
				bodyAttrs.addString("NM_A_SZ_MESSAGE_BODY",
									0,
									0,
									getBody());
				if (getText() != null)
				{
					bodyAttrs.addString("NM_A_SZ_MESSAGE_TEXT",
										0,
										0,
										getText());
				}
				bodyAttrs.addLong("NM_A_UD_MESSAGE_TYPE",
								  0,
								  0,
								  new Long(getFormat()));
				request.addChildList("NM_A_FA_MESSAGE",
									 0,
									 0,
									 bodyAttrs);

				//Setup the recipients
				for (int i = 0; i < conversation.getParticipantCount(); i++)
				{
					//Get the current participant
					ContactHandle currentParticipant = conversation.getParticipant(i);
					//Pick out valid recipients
					if (currentParticipant != null)
					{
						request.addString("NM_A_SZ_DN",
										  0,
										  0,
										  currentParticipant.getContextName());
					}
				}

				//Send the request
				Response response = new Response();
				result = connection.request("sendmessage",
											request,
											response);
				if (result == 0)
				{
					//Update the result
					result = response.getResultCode();
				}
			}
		}
		//Setup the result parameters
		return result;
	}

	public int getBodyLength() {
		return body != null ? body.length() : 0;
	}

	/**
	 * Returns 53505 and keeps the old body for a null body. It does the same for a nonzero
	 * formattedTag when session flag bit 1 is clear. With no session the flags count as 0, so only
	 * tag 0 is accepted.
	 */
	public int setBody(String body, int formattedTag) {
		//Initialize the result
		int result = 0;
		//Get the local flags
		int localFlags = session != null ? session.getLocalFlags() : 0;
		//Formatted bodies require the multipart flag (bit 1) of the session
		if ((body == null) ||
			((formattedTag != 0) &&
			 (localFlags & 2) == 0))
		{
			result = 53505;
		}
		else
		{
			this.body = body;
			this.format = formattedTag;
		}
		//Setup the return parameters
		return result;
	}

	public String getBody() {
		return body;
	}

	public String getText()
	{
		return text;
	}

	public int getFormat()
	{
		// Derived once and then cached. A body starting with "<html>" in any case gives 2, and an
		// unmatched body gives 1. setBody sets format directly.
		if ((format == -1) && (body != null))
		{
			if (body.toLowerCase().startsWith("{\\rtf") == true)
			{
				format = 0;
			}
			else if (body.toLowerCase().startsWith("<html>") == true)
			{
				format = 2;
			}
			else
			{
				format = 1;
			}
		}
		return format;
	}

	public Conference getConversation() {
		return conversation;
	}

	public String getRecipientDn() {
		return contact.getContextName();
	}

	public Date getDate() {
		return date;
	}

	/**
	 * On 53547, retries once if the conversation is unlocked, not terminated, not hidden and not
	 * multiparty, with exactly two participants and no invitees. The conversation is closed before
	 * the second doSend. Any other result is returned unchanged.
	 */
	public int send() {
		//Initialize the result
		int result = 0;
		//Perform the send operation
		result = doSend();
		//Retry once in a fresh conversation for this result code
		if (result == 53547)
		{
			//Get a handle to the current conversation
			Conference conversation = getConversation();
			//Check for availability
			if (conversation != null)
			{
				//Check for a closed or hidden conversation
				//Check for a one-to-one conversation
				//Check for a one-to-one blocking conversation
				if ((conversation.isLocked() == false) &&
						(conversation.isTerminated() == false) &&
						(conversation.isHidden() == false) &&
						(conversation.isMultiparty() == false) &&
						(conversation.getParticipantCount() == 2) &&
						(conversation.getInviteeCount() == 0))
				{
					//Close the current conversation
					conversation.close();
					//Now, send the message again
					result = doSend();
				}
			}
		}
		//Setup the return parameters
		return result;
	}

}

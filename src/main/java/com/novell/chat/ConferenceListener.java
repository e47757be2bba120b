package com.novell.chat;

import java.util.Vector;

/**
 * Receives the events of one conversation; an implementer must supply every method, since none has
 * a body here.
 */
interface ConferenceListener {

	/** Informs the listener that a response has been received.
	 * @param conn A ConnectionInfo state holder.
	 * @return A result code.
	 */
	public int handleResponse(ConnectionInfo conn);

	/** Called when the conversation state has been reset. */
	public void onReset();

	/** Settings of the user have changed on the server.
	 @param type Which settings changed
	 */
	public void onSettingsChange(int type);


	/** Receive notification of a change in the presence status of a user. */
	public void onStatusChange(String from, int status, String statusText, int capabilities);

	/** Typing notification.
	 @param from The participant who started typing
	 @param conferenceId The conference identifier
	 */
	public void onTyping(String from, String conferenceId);

	/** The subject notification.
	 @param from The sender
	 @param conferenceId The conference identifier
	 @param subject The new subject
	 */
	public void onSubjectChange(String from, String conferenceId, String subject);

	/**
	 * A participant left the conference; flags are the conference's new flags.
	 */
	public void onConferenceLeave(String from, String conferenceId, int flags);

	/**
	 * A participant joined the conference, with the conference flags and its own access flags.
	 */
	public void onConferenceJoin(String from, String conferenceId, int flags, int accessFlags);

	/** Text message notification
	 @param fromTag The sender tag
	 @param userTag The user tag
	 @param code The message type
	 @param text The message body, or NULL
	 */
	public void onMessage(String fromTag, String userTag, int code, 
			String text);

	/**
	 * A notification with no conference: text, mask and state, with extra data as an attribute list.
	 */
	public void onNotification(String from, String text, 
			int mask, String state, AttributeList extras);

	/** Automatic reply notification
	 @param from The sender
	 @param conferenceId The conference identifier
	 @param flags The conference flags
	 @param text The message body, or NULL
	 @param participant The other participant when the sender is the current user
	 */
	public void onAutoReply(String from, String conferenceId, 
			int flags, String text, String participant);

	/** Participant flags
	 @param participants The participants with their new flags
	 */
	public void onParticipantFlagsChange(String from, String conferenceId, AttributeList participants);

	/** Chat room attributes
	 @param attributes The changed attributes
	 @param flags The new conference flags
	 */
	public void onChatAttributesChange(String from, String conferenceId, 
			AttributeList attributes, int flags);

	/** Conference invitation with its text and the conference flags
	 */
	public void onConferenceInvite(String from, String conferenceId, String text, int flags);

	/** Chat room renamed from oldName to newName
	*/
	public void onChatRename(String from, String conferenceId, String oldName, String newName);

	/** Chat room owner and rights
	 */
	public void onChatOwnerChange(String from, String conferenceId, String chatName, String owner, int chatRights);

	/**
	 * The list is an untyped Vector, so this interface does not fix its element type.
	 */
	public void onList(String fromTag, boolean subscribe, Vector list);


	/** Ends a conversation. */
	public void onClosed();


	/* Conference and broadcast events */

	public void onTypingStopped(String from, String conferenceId);
	/**
	 * Closes the conference, with a code and a text.
	 */
	public void onConferenceClosedWithMessage(String from, String conferenceId, int code, String text);
	public void onConferenceInviteNotify(String from, String conferenceId);
	public void onConferenceClosed(String from, String conferenceId);
	public void onConferenceReject(String from, String conferenceId);
	public void onUndeliverable(String from, String conferenceId);
	public void onBroadcast(String from, String text);
	public void onSystemMessage(String fromTag, String userTag);

}

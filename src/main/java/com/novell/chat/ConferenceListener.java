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

	/** Status information on the conversation. 
	 @param status
	 */
	public void onStatus(int status);


	/** Receive notification of a change in the participants involved in a conversation. */
	public void onParticipantChange(String from, int type, String userList, int info);

	/** Notice notification.
	 @param from The sender
	 @param userList The user list, or NULL
	 */
	public void onNotice(String from, String userList);

	/** The text notification.
	 @param eventType The event type
	 @param fromTag The sender tag
	 @param userTag The user tag
	 */
	public void onText(String eventType, String fromTag, String userTag);

	/**
	 * Variant of onNotice that carries a message body and a numeric code.
	 */
	public void onNoticeWithCode(String from, String body, int code);

	/**
	 * As onNoticeWithCode, with an extra flags value passed through.
	 */
	public void onNoticeWithFlags(String from, String body, int code, int flags);

	/** Text message notification
	 @param fromTag The sender tag
	 @param userTag The user tag
	 @param code The message type
	 @param text The message body, or NULL
	 */
	public void onMessage(String fromTag, String userTag, int code, 
			String text);

	/**
	 * As onMessage, but extra data arrives as an attribute list instead of a qualifier string.
	 */
	public void onMessageWithAttributes(String fromTag, String userTag, 
			int code, String text, AttributeList extras);

	/** Text message notification
	 @param fromTag The sender tag
	 @param userTag The user tag
	 @param code The message type
	 @param text The message body, or NULL
	 @param allTypes The qualifier value
	 */
	public void onMessageWithSender(String fromTag, String userTag, 
			int code, String text, String allTypes);

	/** Generic attribute slate
	 @param slate The full attribute data structure
	 */
	public void onAttributes(String fromTag, String userTag, AttributeList slate);

	/** Generic attribute slate
	 @param slate The full attribute data structure
	 @param code The type value
	 */
	public void onAttributesWithCode(String fromTag, String userTag, 
			AttributeList slate, int code);

	/** Generic text and code 
	 */
	public void onTextWithCode(String fromTag, String userTag, String text, int code);

	/** Generic text pair 
	*/
	public void onTextPair(String fromTag, String userTag, String key, String value);

	/** Generic text pair with code
	 */
	public void onTextPairWithCode(String fromTag, String userTag, String oid, String key, int value);

	/**
	 * The list is an untyped Vector, so this interface does not fix its element type.
	 */
	public void onList(String fromTag, boolean subscribe, Vector list);


	/** Ends a conversation. */
	public void onClosed();


	/* Generic directory event handlers */

	public void onPair(String fromTag, String userTag);
	/**
	 * Carries a total count along with the entries string.
	 */
	public void onEntry(String fromTag, String userTag, int totalCount, String entries);
	public void onCancel(String fromTag, String userTag);
	public void onDelete(String fromTag, String userTag);
	public void onUpdate(String fromTag, String userTag);
	public void onRename(String fromTag, String userTag);
	public void onMove(String fromTag, String userTag);
	public void onSystemMessage(String fromTag, String userTag);

}

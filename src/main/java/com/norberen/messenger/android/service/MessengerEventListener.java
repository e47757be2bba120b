/*
 * Receives chat-client callbacks through the ContactService interface and turns them into database
 * updates, local broadcasts and status-bar notifications. Message-type callbacks all go through
 * processIncoming, which hands a Runnable to the service; that Runnable makes sure the sender and
 * any recipient exist as contacts, then calls handleMessage to store the message and either
 * broadcast it or post a notification. Invite, join, leave, reject and close callbacks update
 * conversation and participant rows, fetching unknown contacts from the session first. Conference
 * callbacks ignore multiparty conferences. Most callbacks take the private lock and return early
 * once release has set service to null; onSettingsChange and onConferenceJoin do neither.
 */
package com.norberen.messenger.android.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.norberen.messenger.android.FragmentCallback;
import com.norberen.messenger.android.MessengerMain;
import com.norberen.messenger.android.R;
import com.norberen.messenger.android.SoundPlayer;
import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.database.Conversation;
import com.norberen.messenger.android.database.ConversationType;
import com.norberen.messenger.android.database.MessageType;
import com.norberen.messenger.android.database.MessengerDatabase;
import com.novell.chat.ChatRoom;
import com.novell.chat.ConnectionInfo;
import com.novell.chat.ContactHandle;
import com.novell.chat.ContactOperation;
import com.novell.chat.ContactService;
import com.novell.chat.Conference;
import com.novell.chat.Message;
import com.novell.chat.MessengerClient;
import com.novell.chat.NmException;
import com.novell.chat.RoomAttribute;

public class MessengerEventListener implements ContactService
{
	/**
	 * Log tag for most messages; several calls log under literal tags instead.
	 */
	private final static String TAG = MessengerEventListener.class.getName();
	/**
	 * Monitor shared by the callbacks and release. A callback that holds it and finds service
	 * non-null can use the other fields until it exits, because release clears them all under the
	 * same monitor.
	 */
	private final Object lock = new Object();

	private MessengerDatabase database;
	private LocalBroadcastManager broadcastManager;
	private NotificationManagerCompat notificationManager;
	private Resources resources;
	/**
	 * Set to null only by release; the callbacks check it as the sign that the listener has been
	 * released.
	 */
	private NMService service;

	/**
	 * Looks up every collaborator once from the service, so the listener must be built with a live
	 * service. These fields are only assigned here and in release.
	 */
	public MessengerEventListener(NMService service)
	{
		this.service = service;
		this.database = MessengerDatabase.getInstance(service.getApplicationContext());
		this.broadcastManager = LocalBroadcastManager.getInstance(service.getApplicationContext());
		this.resources = service.getResources();
		this.notificationManager = NotificationManagerCompat.from(service.getApplicationContext());
	}

	/**
	 * Shared path for normal, auto-reply, broadcast, system, notification and undeliverable
	 * messages. The work is handed to service.post and the method always returns 0, so the
	 * callback's error code never reflects whether the message was stored.
	 */
	private int processIncoming(final ContactHandle sender, final Message message, final Conference conference, final MessageType messageType)
	{
		service.post(new Runnable() {
			@Override
			public void run()
			{
				// Stays empty when there is no conference. onBroadcast, onSystemMessage and
				// onNotification always pass a null conference.
				String guid = "";
				if (conference != null)
				{
					guid = NMService.normalizeConferenceId(conference.getObjectId());
				}
				// Registers the conference with the service under its normalized id, the same key
				// the other callbacks use.
				if (conference != null)
				{
					service.putConference(guid, conference);
				}

				ContactHandle recipient = null;
				// A recipient is resolved only for an outgoing one-to-one message: exactly 2
				// participants, no pending invitees, and the sender is the logged-in user. For
				// participants [me, bob] sent by me, recipient becomes bob; in every other case it
				// stays null.
				if (conference != null && conference.getParticipantCount() == 2 && conference.getInviteeCount() == 0 && service.isLoggedInAs(sender.getContextName()))
				{
					recipient = findOtherParticipant(service.getSession().getUserDn(), conference);
				}


				// Sender and, below, recipient are given contact rows before handleMessage stores
				// the message.
				ensureContact(sender);

				if (recipient != null)
				{
					ensureContact(recipient);
				}

				handleMessage(guid, sender, recipient, message, messageType);
			}
		});

		return 0;
	}

	/**
	 * Returns the first participant whose context name differs from user, compared ignoring case,
	 * or null if every participant matches or there are none. With participants [ME, bob] and user
	 * "me", it skips ME and returns bob.
	 */
	private ContactHandle findOtherParticipant(String user, Conference conference)
	{
		for (int i = 0; i < conference.getParticipantCount(); ++i)
		{
			ContactHandle participant = conference.getParticipant(i);
			if (!participant.getContextName().equalsIgnoreCase(user))
			{
				return participant;
			}
		}
		return null;
	}

	private void ensureContact(final ContactHandle contactEntry)
	{
		// If we don't know this contact, fetch the information
		if (database.findContactId(contactEntry.getContextName()) == -1)
		{
			try
			{
				MessengerClient session = service.getSession();
				// Without a session the contact stays unknown and handleMessage still runs.
				if (session != null)
				{
					ContactHandle fetchedEntry = session.getContactByName(contactEntry.getContextName());
					int insertId = database.saveContact(fetchedEntry.getContextName(),
							service.getContactDisplayName(fetchedEntry), fetchedEntry.getType(),
							fetchedEntry.getDescription());
					// A failed save is only logged; processing goes on.
					if (insertId == -1)
					{
						Log.e("NMService", "onMessage(): Failed to insert contact.");
					}
				}
			}
			catch (NmException nme)
			{
				// Lookup errors are printed and swallowed, so the caller still goes on to store
				// the message.
				nme.printStackTrace();
			}
		}
	}

	/**
	 * Records that contactId was invited into the group conversation for guid: marks the
	 * participant as invited, stores an InviteEvent row unless an equal one exists, and in
	 * foreground sends OTHER_INVITED and MESSAGE_RECEIVED. Nothing happens when the contact or the
	 * group conversation is not found.
	 */
	private void handleInviteNotify(String guid, int contactId) {
		Log.d("MessengerEventListener","handleInviteNotifyNotify called");

		Contact contact = database.getContactForAccount(contactId);
		if (contact != null)
		{
			//conversation id from guid
			int conversationId = database.getGroupConversationByGuid(guid);
			// Only ids above 0 count as a found conversation.
			if (conversationId > 0)
			{
				//mark the user as invited in participants
				database.setParticipantStatus(conversationId, contactId, false, true);

				//add invitenotify message to the conversation
				long timeStamp = System.currentTimeMillis();
				com.norberen.messenger.android.database.Message inviteMessage = new com.norberen.messenger.android.database.Message(conversationId, contactId, "", timeStamp, MessageType.InviteEvent);
				// The inviter's own app has stored this row when it created the conversation, in
				// createConversationWithUsers, which holds the service's lock.
				long messageId;
				// Checking and inserting under the service monitor keeps this path and the
				// inviter's creation path from both storing the row. When the row already exists,
				// messageId is -1.
				synchronized (service) {
					messageId = database.isMessageFound(inviteMessage) ? -1
							: database.insertMessage(inviteMessage, false, MessageType.InviteEvent);
				}

				//broadcast conversation invited
				if (service.isForeground()) {
					Intent intent = new Intent("com.novell.messenger.android.OTHER_INVITED");
					intent.putExtra("guid",guid);
					intent.putExtra("userDn", contact.getContactDn());
					intent.putExtra("conversationId",conversationId);
					Log.d("MessengerEventListener","inviteNotify received conversationId: " + conversationId);
					broadcastManager.sendBroadcast(intent);
				}

				//broadcast message (for updating in open conversation)
				if (service.isForeground())
				{
					Intent intent = new Intent("com.novell.messenger.android.MESSAGE_RECEIVED");
					intent.putExtra("conversationId", conversationId);
					// May be -1 when the invite row already existed; the broadcast is sent either
					// way.
					intent.putExtra("messageId", messageId);
					intent.putExtra("messageText", "");
					intent.putExtra("timeStamp", timeStamp);
					intent.putExtra("fromId", contactId);
					intent.putExtra("type", MessageType.InviteEvent.ordinal());
					Log.d("MessengerEventListener", "Message received conversationId: " + conversationId + " TYPE: INVITE");
					broadcastManager.sendBroadcast(intent);
				}
			}
		}
	}

	/**
	 * Sends a local broadcast whose extras are taken from args.
	 */
	private void broadcastIntent(String action, Bundle args)
	{
		Intent intent = new Intent(action);
		intent.putExtras(args);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stores the message with createIncomingMessage, then in foreground sends MESSAGE_RECEIVED and
	 * plays a sound, or in background posts a notification. Messages sent by the logged-in user
	 * still produce the broadcast but never a sound or a notification.
	 */
	private void handleMessage(String guid, ContactHandle sender, ContactHandle recipient, Message message, MessageType messageType)
	{
		// Checked before anything is stored, so no partial row is written.
		if (sender == null || message == null)
		{
			throw new IllegalArgumentException("Must have a sender and message.");
		}

		Log.d(TAG, "HandleMessage with guid: " + guid + " Message: " + message.getBody() + " Type: " + messageType.toString());

		// The recipient's context name is passed only when processIncoming resolved one, and the
		// boolean argument is true exactly when it did not.
		com.norberen.messenger.android.database.Message messageBroadcast =
				database.createIncomingMessage(guid, message.getRecipientDn(), (recipient != null ? recipient.getContextName() : null),
						message.getBody(), message.getDate().getTime(), (recipient == null), messageType);

		// Computed after the row is stored, so the count inside isBroadcastMessage already
		// includes this message.
		boolean isBroadcast = isBroadcastMessage(messageBroadcast);

		if (service.isForeground())
		{
			Intent intent = new Intent("com.novell.messenger.android.MESSAGE_RECEIVED");
			intent.putExtra("conversationId", messageBroadcast.getConversationId());
			intent.putExtra("messageId", messageBroadcast.getId());
			intent.putExtra("messageText", messageBroadcast.getMessageText());
			intent.putExtra("timeStamp", messageBroadcast.getTimestamp());
			intent.putExtra("fromId", messageBroadcast.getFromId());
			intent.putExtra("type", messageBroadcast.getType().ordinal());
			broadcastManager.sendBroadcast(intent);

			if (!service.isLoggedInAs(sender.getContextName())) {
				SoundPlayer.playSound(service.getConnectionState(), isBroadcast, messageType);
			}
		}
		else if (!service.isLoggedInAs(sender.getContextName())) // don't put up notification if message is from us
		{
			Intent mainIntent = new Intent(service, MessengerMain.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
					.setAction("com.novell.messenger.android.MESSAGE_RECEIVED")
					.putExtra("conversationId", messageBroadcast.getConversationId())
					.putExtra("userDn", sender.getContextName());
			// The conversation id as request code gives each conversation its own PendingIntent,
			// and FLAG_UPDATE_CURRENT refreshes its extras with each new message.
			PendingIntent pendingIntent = PendingIntent.getActivity(service, messageBroadcast.getConversationId(), mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			String who = service.getContactDisplayName(sender);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(service)
					.setSmallIcon(R.drawable.ic_statusbar)
					.setTicker(who + ": " + message.getBody())
					.setAutoCancel(true)
					.setContentTitle(service.getContactDisplayName(sender))
					.setContentText(message.getBody())
					.setContentIntent(pendingIntent)
					.setDefaults(Notification.DEFAULT_LIGHTS);

			// Sound and vibration are added only when SoundPlayer allows them for this state;
			// lights are always on by the defaults above.
			if (SoundPlayer.shouldPlaySound(service.getConnectionState(), isBroadcast, messageType))
			{
				builder.setSound(SoundPlayer.getSoundUri(messageType, isBroadcast));
			}

			if (SoundPlayer.shouldVibrate())
			{
				builder.setVibrate(SoundPlayer.vibrationPattern());
			}

			Notification notification = builder.build();
			// Two-way conversations are tagged by the recipient DN, others by guid, always with id
			// 0, so a new message replaces the earlier notification of the same conversation.
			if (messageBroadcast.getConversationType() == ConversationType.ConversationTypeTwoWay) {
				notificationManager.notify(message.getRecipientDn(), 0, notification);
			} else {
				notificationManager.notify(guid, 0, notification);
			}
		}
	}

	/**
	 * In foreground it sends DISCONNECTED with bumped set to isByUser. In background only a bump
	 * (isByUser true) posts a notification; a plain close stays silent. onReset passes true and
	 * onClosed passes false.
	 */
	private void notifyDisconnected(boolean isByUser)
	{
		if (service.isForeground())
		{
			Bundle bundle = new Bundle();
			bundle.putBoolean("bumped", isByUser);
			broadcastIntent("com.novell.messenger.android.DISCONNECTED", bundle);
		}
		else
		{
			if (isByUser)
			{
				Intent intent = new Intent(service, MessengerMain.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
						.setAction("com.novell.messenger.android.DISCONNECTED")
						.putExtra("bumped", true);
				PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				NotificationCompat.Builder builder = new NotificationCompat.Builder(service)
						.setSmallIcon(R.drawable.ic_statusbar)
						.setTicker(resources.getString(R.string.bumped))
						.setAutoCancel(true)
						.setSound(SoundPlayer.getSoundUri(MessageType.Normal, false))
						.setVibrate(SoundPlayer.vibrationPattern())
						.setDefaults(Notification.DEFAULT_LIGHTS)
						.setContentTitle(resources.getString(R.string.disconnected))
						.setContentText(resources.getString(R.string.bumped))
						.setContentIntent(pendingIntent);
				Notification notification = builder.build();
				// Fixed id 2 without a tag, so repeated bumps replace one notification instead of
				// stacking.
				notificationManager.notify(2, notification);
			}
		}
	}

	/**
	 * True for Broadcast and SystemBroadcast types, and also when the message is the only one in
	 * its conversation, e.g. the first message of a newly created chat. The flag is passed on to
	 * SoundPlayer when choosing whether and what to play.
	 */
	private boolean isBroadcastMessage(com.norberen.messenger.android.database.Message message)
	{
		return (message.getType() == MessageType.Broadcast || message.getType() == MessageType.SystemBroadcast
				|| database.countMessagesInConversation(message.getConversationId()) == 1);
	}

	/**
	 * Applies a participant leaving the conversation found by guid. Group conversations get a
	 * LeaveEvent row and are then closed and hidden if the current user left, turned into a new
	 * two-way conversation if exactly 2 active and 0 pending remain, or closed if fewer than 2
	 * remain. Two-way conversations are closed, and if it was the open one, the pref moves to the
	 * peer's conversation. In foreground it broadcasts the LeaveEvent and a LEFT event carrying
	 * newConversationId, -1 when none was made.
	 */
	private void handleLeft(String guid, int contactId)
	{
		Log.d("MessengerEventListener", "handle left called with guid: " + guid + " contactid: " + contactId);
		Contact peerContact = database.getContactForAccount(contactId);
		int newConversationId = -1;
		if (peerContact != null)
		{

			int conversationId = database.getConversationIdByGuid(guid);
			if (conversationId > 0)
			{
				//Update participants state
				int partCount = database.countActiveParticipants(conversationId);
				int inviteCount = database.countPendingParticipants(conversationId);

				Log.d("MessengerEventListener", "handle left called with guid: " + guid + " contactid: " + contactId + " partCount: " + partCount + " pendingCount: " + inviteCount);

				// The leaver's state is changed only while at least 2 are active or someone is
				// pending; with 1 active and 0 pending the row is left as it is.
				if (partCount >= 2 || inviteCount > 0) {
					database.updateParticipantState(conversationId, contactId, false, false);
				}

				//Try to add leave event to conversation
				long messageId = -1;
				long timeStamp = System.currentTimeMillis();
				Conversation conversation = database.getConversation(conversationId);
				// getType is compared with the enum's ordinal, not the enum itself.
				boolean isAdHoc = (conversation != null && conversation.getType() == ConversationType.ConversationTypeGroup.ordinal());

				if (isAdHoc) {

					com.norberen.messenger.android.database.Message leaveMessage = new com.norberen.messenger.android.database.Message(conversationId, contactId, "", timeStamp, MessageType.LeaveEvent);
					messageId = database.insertMessage(leaveMessage, false, MessageType.LeaveEvent);

					//Count participants again
					int partCount2 = database.countActiveParticipants(conversationId);
					int inviteCount2 = database.countPendingParticipants(conversationId);

					Log.d("MessengerEventListener", "handle left called with guid: " + guid + " contactid: " + contactId + " partCount: " + partCount2 + " pendingCount: " + inviteCount2);
					int currentContactId = database.getCurrentContactId();
					// The current user's own leave closes and hides the conversation whatever the
					// counts are.
					if (contactId == currentContactId) {
						Log.d(TAG,"onLeft marking old conversation closed");
						database.deactivateConversation(conversationId);
						database.hideConversation(conversationId);
						for (Integer participant : database.getActiveParticipants(conversationId)) {
							database.markConversationClosed(conversationId, participant);
						}
					} else if (partCount2 == 2 && inviteCount2 == 0) {
						Log.d(TAG, "onLeft converting current conversation to a two from a group");
						int otherContactId = database.getOtherActiveParticipant(conversationId);
						newConversationId = database.createConversationFromOld(conversationId, guid, currentContactId, otherContactId);
						database.markConversationClosed(newConversationId, otherContactId);
						database.hideConversationForContact(newConversationId, otherContactId);
					} else if (partCount2 < 2 && inviteCount2 == 0) {
						Log.d(TAG,"onLeft marking old conversation closed");
						database.deactivateConversation(conversationId);
						for (Integer participant : database.getActiveParticipants(conversationId)) {
							database.markConversationClosed(conversationId, participant);
						}
					}
				} else {
					Log.d(TAG,"onLeft marking old conversation closed");
					//its a two way chat
					database.deactivateConversation(conversationId);
					for (Integer participant : database.getActiveParticipants(conversationId)) {
						database.markConversationClosed(conversationId, participant);
					}
					// The pref holds the open conversation id as a decimal string; null or empty
					// skips the switch.
					String activeString = database.getAccountPref("currentConversationId");
					if (!TextUtils.isEmpty(activeString) && conversationId == Integer.parseInt(activeString)) {
						newConversationId = database.loadConversationForContact(peerContact.getContactDn());
						database.saveAccountPref("currentConversationId", String.valueOf(newConversationId));
					}
				}

				//broadcast message (for updating in open conversation)
				if (service.isForeground() && messageId != -1) {
					Intent intent = new Intent("com.novell.messenger.android.MESSAGE_RECEIVED");
					intent.putExtra("conversationId", conversationId);
					intent.putExtra("messageId", messageId);
					intent.putExtra("messageText", "");
					intent.putExtra("timeStamp", timeStamp);
					intent.putExtra("fromId", contactId);
					intent.putExtra("type", MessageType.LeaveEvent.ordinal());
					broadcastManager.sendBroadcast(intent);
				}
				if (service.isForeground())
				{
					Intent intent = new Intent("com.novell.messenger.android.LEFT");
					intent.putExtra("conversationId", conversationId);
					intent.putExtra("newConversationId", newConversationId);
					intent.putExtra("guid", guid);
					intent.putExtra("timeStamp", timeStamp);
					intent.putExtra("userDn", peerContact.getContactDn());
					broadcastManager.sendBroadcast(intent);
				}
			}
		}
	}


	@Override
	public int onSettingsChange(int errorCode) {
		service.notifySettingsChanged(errorCode);
		return 0;
	}

	@Override
	public int searchContacts(ConnectionInfo connectionInfo) {
		int errorCode = 0;
		synchronized (lock)
		{
			return errorCode;
		}
	}

	@Override
	public int onStatusChange(ContactHandle contactEntry, int presence, String statusMessage) {
		int errorCode = 0;
		synchronized (lock)
		{
			if (service != null)
			{
				database.updateContactPresence(contactEntry.getContextName(), presence, (statusMessage != null ? statusMessage : ""));

				long contactId;
				if (!service.isLoggedInAs(contactEntry.getContextName()))
				{
					Contact contact = service.getContactByDn(contactEntry.getContextName());
					// A contact missing from the service cache returns here without a broadcast,
					// although its database row was already updated.
					if (contact == null)
					{
						Log.e(TAG, "onStatusChange: Contact not found in the service cache: " + contactEntry.getContextName());
						return errorCode;
					}
					contactId = contact.getContactsId();
					contact.setPresence(presence);
					contact.setStatusMessage(statusMessage);
				}
				else
				{
					contactId = database.findContactId(service.getSession().getUserDn());
				}

				Intent intent = new Intent("com.novell.messenger.android.STATUS_CHANGED");
				intent.putExtra("contactId", contactId);
				broadcastManager.sendBroadcast(intent);
			}

		}
		return errorCode;
	}


	@Override
	public int onConferenceClosed(ContactHandle sender, Conference conference) {
		int errorCode = 0;
		if (conference != null && !conference.isMultiparty()) {
			Log.d(TAG,"onConferenceClosed called");
			synchronized (lock) {
				if (service != null) {
					String guid = NMService.normalizeConferenceId(conference.getObjectId());
					//mark conversation closed in database
					int oldConversationId = database.getConversationIdByGuid(guid);
					// A negative id means no stored conversation; the broadcast and cleanup below
					// still run.
					if (oldConversationId > -1) {
						//mark the conversation as not active
						database.deactivateConversation(oldConversationId);
						//mark the conversation as closed
						for (Integer participant : database.getActiveParticipants(oldConversationId)) {
							database.markConversationClosed(oldConversationId, participant);
						}
					}
					Intent intent = new Intent("CLOSED");
					intent.putExtra("guid", guid);
					broadcastManager.sendBroadcast(intent);
					notificationManager.cancel(guid, 1);
					service.removeConference(conference.getObjectId());
				}
			}
		}
		return errorCode;
	}

	@Override
	public int onConferenceClosedWithMessage(ContactHandle contact, Conference conference, int pos, Message message) {
		int errorCode = 0;
		synchronized (lock)
		{
			if (service == null)
			{
				return errorCode;
			}
		}
		return errorCode;
	}


	@Override
	public int onChatAttributesChange(final ContactHandle occupant, final Conference conversation, RoomAttribute roomAttribute) {
		int errorCode = 0;
		synchronized (lock)
		{
			if (service == null)
				return errorCode;
		}
		return errorCode;
	}

	@Override
	public int onChatOwnerChange(ContactHandle contact, Conference conference, ChatRoom room, ContactHandle occupant) {
		int errorCode = 0;
		synchronized (lock)
		{
			if (service == null)
				return errorCode;
		}
		return errorCode;
	}

	@Override
	public int onChatRename(ContactHandle contact, Conference conference , ChatRoom room, String capCount, String displayName) {
		int errorCode = 0;

		synchronized (lock) {
			if (service == null)
				return errorCode;
		}

		return errorCode;
	}

	@Override
	public int onParticipantFlagsChange(ContactHandle contact, Conference conference, ContactHandle occupant, int conversationId) {
		int errorCode = 0;

		synchronized (lock) {

			if (service == null)
				return errorCode;
		}

		return errorCode;
	}

	@Override
	public int onSubjectChange(ContactHandle contact, Conference conference, String userDn) {
		int errorCode = 0;
		synchronized (lock) {

			if (service == null)
				return errorCode;
		}
		return errorCode;
	}

	@Override
	public int onBroadcast(ContactHandle sender, Message message) {
		int errorCode = 0;
		synchronized (lock)
		{
			if (service == null)
			{
				return errorCode;
			}

			// Handled as a Broadcast message from sender with no conference.
			errorCode = processIncoming(sender, message, null, MessageType.Broadcast);
		}
		return errorCode;
	}

	@Override
	public int onAutoReply(ContactHandle sender, Message message, Conference conference) {
		int errorCode = 0;
		synchronized (lock)
		{
			if (service == null)
			{
				return errorCode;
			}

			errorCode = processIncoming(sender, message, conference, MessageType.AutoReply);

		}
		return errorCode;
	}

	@Override
	public int onNotification(ContactHandle sender, ContactOperation contactOperation) {
		int errorCode = 0;
		synchronized (lock) {
			if (service == null) {
				return errorCode;
			}
			String message = contactOperation.getText();
			MessageType messageType = MessageType.Notification;

			Message msg = new Message(service.getSession(), null, sender, message);

			errorCode = processIncoming(sender, msg, null, messageType);

		}
		return errorCode;
	}


	/**
	 * Clears every collaborator under the lock. Since the fields are only assigned in the
	 * constructor, the listener cannot be reused afterwards.
	 */
	public void release()
	{
		synchronized (lock) {
			service = null;
			database = null;
			broadcastManager = null;
			resources = null;
			notificationManager = null;
		}
	}

	@Override
	public int onClosed() {
		int errorCode = 0;
		synchronized (lock) {
			if (service != null) {
				service.resetSession(true);
				notifyDisconnected(false);
			}

		}
		return errorCode;
	}

	@Override
	public int onSystemMessage(final ContactHandle sender, final Message message)
	{
		int errorCode = 0;
		synchronized (lock)
		{
			if (service == null)
			{
				return errorCode;
			}

			errorCode = processIncoming(sender, message, null, MessageType.SystemBroadcast);

		}
		return errorCode;
	}

	@Override
	public void onConferenceInviteNotify(final ContactHandle contact, Conference conference)
	{


		if (!conference.isMultiparty()) {
			Log.d("MessengerEventListener", "onConferenceInviteNotify called");
			synchronized (lock) {

			if (service != null) {
				final String guid = NMService.normalizeConferenceId(conference.getObjectId());
				if (service.getConference(guid) == null)
				{
					service.putConference(guid, conference);
					service.loadConference(conference);
				}

				int contactId = database.findContactId(contact.getContextName());
				// An unknown contact is fetched and saved inside a posted Runnable, and
				// handleInviteNotify runs there with the saved id, even when saving returned -1.
				if (contactId == -1) {
					service.post(new Runnable() {
						@Override
						public void run() {

							try {
								MessengerClient session = service.getSession();
								if (session != null) {
									ContactHandle contactEntry = session.getContactByName(contact.getContextName());
									int contactId = database.saveContact(contactEntry.getContextName(),
											service.getContactDisplayName(contactEntry), contactEntry.getType(), contactEntry.getDescription());

									if (contactId == -1) {
										Log.e("NMService", "onMessage(): Failed to insert contact.");
									}
									handleInviteNotify(guid, contactId);
								}
							} catch (NmException nme) {
								nme.printStackTrace();
							}

						}
					});

				} else {
					handleInviteNotify(guid, contactId);
				}
			}
		}
		}

	}

	@Override
	public void onConferenceInvite(final ContactHandle contact, Message message, final Conference conference) {
		// conference must not be null. Unlike onConferenceInviteNotify, the conference entry is always
		// overwritten here.
		if (!conference.isMultiparty())
		{
			Log.d("MessengerEventListener","onConferenceInvite called");
			synchronized (lock) {

				if (service != null) {
					final String guid = NMService.normalizeConferenceId(conference.getObjectId());
					service.putConference(guid, conference);

					int contactId = database.findContactId(contact.getContextName());
					// Same fetch-then-save pattern as the invite notify path; handleInvite runs
					// inside the Runnable once the contact is stored.
					if (contactId == -1) {
						service.post(new Runnable() {
							@Override
							public void run() {

								try {
									MessengerClient session = service.getSession();
									if (session != null) {
										ContactHandle contactEntry = session.getContactByName(contact.getContextName());
										int contactId = database.saveContact(contactEntry.getContextName(),
												service.getContactDisplayName(contactEntry), contactEntry.getType(), contactEntry.getDescription());

										if (contactId == -1) {
											Log.e("NMService", "onMessage(): Failed to insert contact.");
										}
										service.handleInvite(guid, contactId, -1);
									}
								} catch (NmException nme) {
									nme.printStackTrace();
							}

							}
						});

					} else {
						service.handleInvite(guid, contactId, -1);
					}
				}
			}
		}
	}

	@Override
	public int onReset() {
		int errorCode = 0;
		synchronized (lock)
		{
			if (service != null)
			{
				service.logoutUser();
				notifyDisconnected(true);
			}

		}
		return errorCode;
	}

	/**
	 * Runs without the lock and without a service null check. Another user's join goes to
	 * handleJoin; a join by the logged-in user opens the conversation.
	 */
	@Override
	public int onConferenceJoin(final ContactHandle contact, final Conference conference)
	{
		if (!conference.isMultiparty())
		{
			Log.d("NMService","onConferenceJoin() is called: ");
			final String guid = NMService.normalizeConferenceId(conference.getObjectId());

			if (!service.isLoggedInAs(contact.getContextName()))
			{
				int contactId = database.findContactId(contact.getContextName());
				// Unknown contacts are fetched and saved first, so handleJoin receives the id from
				// the database, -1 if saving failed.
				if (contactId == -1) {

					service.post(new Runnable() {
						@Override
						public void run() {
							try {
								MessengerClient session = service.getSession();
								if (session != null) {
									ContactHandle contactEntry = session.getContactByName(contact.getContextName());
									int contactId = database.saveContact(contactEntry.getContextName(),
											service.getContactDisplayName(contactEntry), contactEntry.getType(), contactEntry.getDescription());
									Log.d("NMService","onConferenceJoin(): contact: " + contactId);
									if (contactId == -1) {
										Log.e("NMService", "onConferenceJoin: Failed to insert contact.");
									}
									service.handleJoin(guid, contactId);
								}
							} catch (NmException nme) {
								nme.printStackTrace();
							}


						}
					});
				} else {
					Log.d("NMService","onConferenceJoin() else: contact: " + contactId);
					service.handleJoin(guid, contactId);
				}

			}
			else
			{
				// Registers the conference before asking the service to open the conversation;
				// JOINED is broadcast only from onSuccess.
				service.putConference(guid, conference);
				service.joinConversation(guid, new FragmentCallback<Conversation>(null) {
					@Override
					public void onError(int errorCode, Throwable exception) {
						Log.e(TAG, "Error joining conference for self");
					}

					@Override
					public void onSuccess(Conversation conversation) {
						Intent intent = new Intent("com.novell.messenger.android.JOINED");
						intent.putExtra("guid", guid);
						intent.putExtra("conversationId", conversation.getId());
						broadcastManager.sendBroadcast(intent);
					}
				});

				// Id 1 differs from the id 0 used by message notifications, so a message
				// notification with the same guid tag is left in place.
				notificationManager.cancel(guid, 1);
			}
		}
		return 0;
	}

	@Override
	public int onMessage(ContactHandle sender, Message msg, Conference conference) {
		int errorCode = 0;
		if (!conference.isMultiparty())
		{
			synchronized (lock)
			{
				if (service != null)
				{
					// An ordinary incoming message from sender.
					errorCode = processIncoming(sender, msg, conference, MessageType.Normal);
				}
			}
		}
		return errorCode;
	}

	@Override
	public int onConferenceLeave(ContactHandle contact, Conference conference) {
		int errorCode = 0;
		if (!conference.isMultiparty())
		{
			synchronized (lock) {
				if (service != null) {
					Log.d(TAG, "++++ User left group conversation: " + contact.getContextName());
					final String guid = NMService.normalizeConferenceId(conference.getObjectId());


					long timeStamp = System.currentTimeMillis();
					Log.d("service", "conference left " + guid);

					// The leaver's contact id. It is passed to handleLeft and compared with the
					// logged-in user's contact id.
					int contactId = database.findContactId(contact.getContextName());
					if (contactId != -1) {
						handleLeft(guid, contactId);
					}
					// The current user's own leave removes the conference regardless of the
					// counts.
					if ((conference.getParticipantCount() == 1 && conference.getInviteeCount() == 0) || contactId == database.getCurrentContactId()) {
						service.removeConference(guid);
					}

					if (service.isForeground()) {
						Intent intent = new Intent("com.novell.messenger.android.LEFT");
						intent.putExtra("guid", guid);
						intent.putExtra("timeStamp", timeStamp);
						intent.putExtra("userDn", contact.getContextName());
						broadcastManager.sendBroadcast(intent);
					}
					notificationManager.cancel(guid, 1);
				}
			}
		}
		return errorCode;
	}

	@Override
	public int onConferenceReject(ContactHandle contact, Conference conference) {
		int errorCode = 0;
		if (!conference.isMultiparty())
		{
			Log.d(TAG,"onConferenceReject called");

			synchronized (lock) {
				if (service != null) {

					int contactId = database.findContactId(contact.getContextName());
					if (contactId != -1) {
						String guid = NMService.normalizeConferenceId(conference.getObjectId());
						//find the conversation by guid
						//if found, remove the rejecting contact from its participants
						int conversationId = database.getConversationIdByGuid(guid);
						if (conversationId > -1) {
							database.removeParticipant(conversationId,contactId);
							Log.d(TAG, "onConferenceReject: Contactid: " + contactId + " ConversationId: " + conversationId + " participant was removed");
						}
						//broadcast reject event
						if (service.isForeground()) {
							Intent intent = new Intent("com.novell.messenger.android.REJECTED");
							// May be -1 when no conversation matched; the broadcast is still sent.
							intent.putExtra("conversationId", conversationId);
							intent.putExtra("userDn", contact.getContextName());
							intent.putExtra("guid", guid);
							intent.putExtra("timeStamp", System.currentTimeMillis());
							broadcastManager.sendBroadcast(intent);
						}
						notificationManager.cancel(guid, 1);
					}

				}
			}
		}
		return errorCode;
	}

	@Override
	public int onTyping(ContactHandle contact, Conference conference) {
		int errorCode = 0;
		synchronized (lock)
		{
			if (service != null)
			{
				String guid = NMService.normalizeConferenceId(conference.getObjectId());

				int id = database.getConversationIdByGuid(guid);
				database.updateTypingCount(id, 1, true);
				Log.d("NMService", "User started typing: " + id);
			}
		}
		return errorCode;
	}

	@Override
	public int onTypingStopped(ContactHandle contact, final Conference conference) {
		int errorCode = 0;
		synchronized (lock)
		{
			if (service != null)
			{
				// The stop is applied after a delay of 500 through postDelayed rather than at
				// once, and the guid is looked up inside the Runnable.
				service.postDelayed(new Runnable() {
				@Override
				public void run()
				{
					String guid = NMService.normalizeConferenceId(conference.getObjectId());
					int id = database.getConversationIdByGuid(guid);
					database.updateTypingCount(id, 0, true);
					Log.d("NMService", "User stopped typing: " + id);
				}}, 500);
			}
		}
		return errorCode;
	}


	@Override
	public int onUndeliverable(final ContactHandle failedContact, final Conference conference) {
		int errorCode = 0;
		synchronized (lock)
		{
			if (service != null)
			{
				Log.e("NMService", "Undeliverable received for " + failedContact.getContextName());

				service.post(new Runnable() {
					@Override
					public void run() {
						String message = "Your message could not be delivered to " + service.getContactDisplayName(failedContact);
						Message msg = new Message(service.getSession(), conference, failedContact, message);
						processIncoming(failedContact, msg, conference, MessageType.ErrorUndeliverable);
					}
				});
			}
		}
		return errorCode;
	}
}

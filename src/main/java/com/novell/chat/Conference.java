package com.novell.chat;

import java.util.Vector;

/** This class is used to manage a conference.
 */
public class Conference {
	/** The MessengerClient this conference belongs to */
	private MessengerClient session = null;

	/** The NM_A_SZ_OBJECT_ID for this conversation */
	private String objectId = null;

	/** True if this conversation has ended */
	private boolean closed = false;

	/** The flags set on the conversation from the server */
	private int flags = 0;

	/** The user-defined name for the conversation */
	private String	title;

	/** The subject for the conversation */
	private String subject = null;

	/** The current collection of ContactHolders in the conversation */
	private Vector participants = null; 

	/** Contacts that are known to be in this conference. */
	private Vector knownContacts = null;

	/** The current collection of ContactHandle's that were sent invitations
	 * to join a conference.  This information can be useful for clients to display
	 * those contacts that are pending joining a conversation. */
	private Vector invitees = null;

	/** The reference to ChatRoom information associated with this conference, 
	 * or NULL if no chat is associated with the conference. */
	private ChatRoom chat = null;

	/** Constructor.
	 @param client A MessengerClient reference */   
	public Conference(MessengerClient client) {
		// client must not be null: setFlags calls session.isConnected() right away and adds bit 2
		// when connected.
		session = client;
		setFlags(0);
	} // Conference()

	/** Constructor.
	 @param client A MessengerClient reference
	 @param oid The conversation identifier for the conference */
	public Conference(MessengerClient client, String oid) {
		session = client;
		objectId = oid;
		setFlags(0);
	} // Conference()

	/** Adds the contacts listed in the given attribute list as participants
	 * of the conversation.
	 */
	public static boolean addParticipants(MessengerClient session, AttributeList data, 
			Conference conv) {
		String uid;
		Attribute attr;
		Attribute subAttr;
		int num;

		num = data.size();

		ContactBatch batch = new ContactBatch(session);
		for (int i = 0; i < num; i++) {
			attr = (Attribute) data.getItem(i);
			// Only type 9 items are read, as nested attribute lists; other items are skipped.
			if (attr != null && attr.getType() == 9) {
				AttributeList al = (AttributeList)attr.getValue();
				if (al != null) {
					uid = null;
					subAttr = al.findByName("NM_A_SZ_DN");
					if (subAttr != null) {
						uid = (String)subAttr.getValue();
					}

					int flags = 0; // all false
					subAttr = al.findByName("NM_A_SZ_ACCESS_FLAGS");
					if (subAttr != null) {
						// A non-numeric access flags value throws NumberFormatException out of
						// this method before the batch is sent.
						flags = Integer.parseInt((String)subAttr.getValue());
					}

					if (uid != null) {
						ContactHandle ci = session.findContact(uid);
						if (ci == null) {
							// create a new contact list item
							ci = session.createContactByName(uid);
						}

						// Add the contact info to the participant list
						conv.addParticipant(ci, flags);

						// acquire the contact and make sure we are on the buddy list
						if (!ci.getContextName().equalsIgnoreCase(session.getUserDn())) {
							// The local user is never acquired or batched; each other contact is
							// acquired on every appearance and sent with the rest in one batch.
							ci.acquire();
							batch.addContact(ci);
						}
					} // if (uid != null)
				} // if (al != null)
			}
		} // for (i=0;i<num;++i)

		batch.sendNotify();

		// Always returns true; entries without a DN are skipped without notice.
		return true;

	} // addParticipants()

	/** Adds the contacts listed in the given attribute list to the invitees
	 * of the conversation.
	 */
	public static boolean addInvitees(MessengerClient session, AttributeList data, 
			Conference conv) {
		String uid;
		Attribute attr;
		Attribute subAttr;
		int num;

		num = data.size();
		ContactBatch batch = new ContactBatch(session);
		for (int i = 0; i < num; i++) {
			attr = (Attribute) data.getItem(i);
			if (attr != null && attr.getType() == 9) {
				AttributeList al = (AttributeList)attr.getValue();
				if (al != null) {
					uid = null;
					subAttr = al.findByName("NM_A_SZ_DN");
					if (subAttr != null) {
						uid = (String)subAttr.getValue();
					}

					if (uid != null) {
						ContactHandle ci = session.findContact(uid);
						if (ci == null) {

							// create a new contact list item
							ci = session.createContactByName(uid);
						}

						// Add the contact info to the invite list, making sure we don't
						// add duplicates.  Add uniquely here.
						conv.addInvitee(ci);

						// Acquire the contact and add them to the batch
						if (!ci.getContextName().equalsIgnoreCase(session.getUserDn())) {
							ci.acquire();
							batch.addContact(ci);
						}
					} // if (uid != null)
				} // if (al != null)
			}
		} // for (int i = 0; i < num; i++)

		batch.sendNotify();
		return true;

	} // addInvitees()

	/** Invite a contact to participate in the conversation.
	 @param entry A ContactHandle reference.
	 @param message The text message associated with the invitation.
	 @return 0 on success, otherwise an error code. */
	public int inviteContact(ContactHandle entry, java.lang.String message) {
		int count;
		int result = 0;

		if (session == null || entry == null) {
			result = 53505;
		} else if ((flags & 8) != 0) {
			result = 53514;
		} else if (entry.getContextName().equalsIgnoreCase(session.getUserDn())) {
			// the local user cannot be invited
			result = 53544;
		} else {
			// determine number of client connections currently
			if (( (flags & 4) == 0) && 
					( (flags & 0x10) == 0) ) {
				// Type 6 entries are refused only in conversations that are neither locked nor
				// hidden.
				if (entry.getType() == 6) {
					return 53517;
				}
				// In a conversation that is neither locked (4) nor hidden (0x10), pending invitees
				// count toward the limit. Example: 2 participants and 1 invitee give count 3, and
				// 3 + 1 = 4 must not exceed getMaxParticipants().
				count = getParticipantCount() + getInviteeCount();
			} else {
				count = getParticipantCount();
			}

			// verify limits of the conversation
			if ((count + 1) > getMaxParticipants()) {
				result = 53556;
			} else if ( ( (flags & 4) != 0) || 
					( (flags & 0x10) != 0) || (
							(count <= 1) && 
							( (flags & 0x100) == 0) ) ) {
				// Bit 1 is set once a directly added contact is flagged; any later setFlags call
				// replaces all bits.
				if ((flags & 1) == 0) {
					if (entry.isFlagged()) {
						flags |= 1;
					}
				}

				result = addAndConnect(entry);
				if (result == 0) {
					result = 0;
				}
			} else if ((entry.getType() != 0) && 
					(entry.getType() != 1)) {
				result = sendInvite(entry, message);
			} else {
				result = 53582;
			}
		}

		return result;    
	} // inviteContact()

	/** Invite a contact, looked up by name, to participate in the conversation.
	 @param name Contact name.
	 @param message The text message associated with the invitation.
	 @return 0 on success, otherwise an error code. */
	public int inviteByName(String name, java.lang.String message) {
		int result;

		if (name == null) {
			result = 53505;
		} else {
			if (name.indexOf("=") != -1) {
				if (name.indexOf("@") == -1) {
				}
			}

			ContactHandle ce;
			try {
				// A lookup error comes back as the NmException's code, and inviteContact is not
				// reached.
				ce = session.getContactByName(name);
			} catch (NmException xe) {
				return xe.getErrorCode();
			}

			result = inviteContact(ce, message);
		}

		return result;    
	} // inviteByName()

	/** Send a message to the peer notifying them of a change in typing activity.
	 @param isTyping A boolean indicating the current typing status.
	 @return 0 on success, otherwise an error code. */
	public int sendTyping(boolean isTyping) {
		int rid;
		int result;
		ServerConnection conn = session.getConnection();

		if (conn == null) {
			result = 53505;
		} else if ((flags & 4) != 0 ||
				(flags & 0x10) != 0) {
			result = 53514;
		} else if (!isActive()) {
			result = 53547;
		} else { // now we can send a message
			AttributeList xattrs = new AttributeList();

			AttributeList attrs = new AttributeList();
			attrs.addString("NM_A_SZ_OBJECT_ID", 0, 0, getObjectId());
			String msgType;

			if (isTyping) {
				// 112 is sent when typing starts, 113 when it stops.
				msgType = Integer.toString(112);
			} else {
				msgType = Integer.toString(113);
			}
			attrs.addString("NM_A_SZ_TYPE", 0, 0, msgType);

			// attach the extended AttributeList to the wrapper
			xattrs.addChildList("NM_A_FA_CONVERSATION", 0, 0, attrs);

			Response resp = new Response();

			// send request and wait for resp or timeout		
			rid = conn.request("sendtyping", xattrs, resp);
			// A nonzero value from request is returned as the result; only on 0 is the server's
			// result code read.
			if (rid == 0) {
				result = resp.getResultCode();
			} else {
				result = rid;
			}
		}

		return result;
	} // sendTyping()

	/** Passes the current chat rights on to the chat, if there is one.
	 */
	public synchronized void setChatRights(int chatRights) {
		// Without a chat room the rights are dropped.
		if (chat != null) {
			chat.setChatRights(chatRights);
		}
	}

	/** Sets the ChatRoom object for this conference. */
	public void setChat(ChatRoom chatRoom) {
		chat = chatRoom;
	}

	/** Change the participant flags on the given contact.
	 @param entry A ContactHandle reference.
	 @param partPriv A bitfield representing the new participant flags.
	 @throws NmException if entry is null */
	public synchronized void setParticipantFlags(ContactHandle entry, int partPriv) throws NmException {
		if (entry == null) {
			throw new NmException(53505);
		}

		ContactHolder item;

		int		num = participants == null ? 0 : participants.size();
		for (int i = 0; i < num; i++) {
			item = (ContactHolder) participants.get(i);
			// Matches by reference and updates only the first holder for that contact.
			if (item != null && entry == item.getContact()) {
				item.setPriority(partPriv);
				break;
			}
		}

	} // setParticipantFlags()

	/** Changes the subject information for the conversation.
	 * @param subj String containing the new subject to set on the conversation. */
	public synchronized void setSubject(String subj) {
		subject = subj;

	} // setSubject()

	/** Returns the active state for the conversation, useful for determining
	 * if invites can be sent to this conversation.
	 * @return boolean True if an outstanding conference is active, false otherwise.
	 */
	public boolean isActive() {
		boolean ret = false;

		// Both an object id and an open state are needed; a Conference built with an oid counts as
		// active at once.
		if ((getObjectId() != null) && (!closed)) {
			ret = true;
		}
		return ret;
	} // isActive()

	/** Returns a boolean indicating the presence of the specified contact
	 * in the conference.
	 * @return boolean True if the contact is in the conference, false otherwise.
	 */
	public synchronized boolean hasParticipant(ContactHandle participant) {
		ContactHolder holder;
		if (participants != null) {
			for (int i = 0; i < participants.size(); i++) {
				holder = (ContactHolder)participants.elementAt(i);
				// Matching goes through ContactHolder.matches, so addParticipant's duplicate test
				// follows that rule rather than reference equality.
				if (holder.matches(participant)) {
					return true;
				}
			}
		}
		return false;
	} // hasParticipant()

	/** Send an invitation to join the conversation.  This 
	 * causes the conversation to be created on the server if
	 * it is not active yet.
	 * @param contact
	 * @param text Text supplied to go along with the invite.
	 * @return 0 on success, otherwise an error code.
	 */
	public int sendInvite(ContactHandle contact, String text) {
		int rid;
		int result;
		int i;
		AttributeList attrs = new AttributeList();
		ContactHandle ci;
		ContactHolder holder;
		Vector pending_participants = new Vector();

		ServerConnection conn = session.getConnection();

		if (conn == null || contact == null) {
			result = 53505;
		} else if ((flags & 4) != 0 ||
				(flags & 0x10) != 0) {
			result = 53514;
		} else {
			if (!isActive()) {
				// move the other participants into the invite request
				String local = session.getUserDn();
				// Before the server conversation exists, a non-local participant met here is taken
				// out of participants, its DN goes into the sendinvite request, and it is kept as
				// pending so it can become an invitee once the invite succeeds.
				for (i = 0; i < participants.size(); i++) {
					holder = (ContactHolder) participants.elementAt(i);
					ci = holder.getContact();
					if (!(local.equalsIgnoreCase(ci.getContextName()))) {
						attrs.addString("NM_A_SZ_DN", 0, 0, ci.getContextName());
						participants.removeElementAt(i--);
						pending_participants.addElement(ci);
					}
				}

				// create the server context, if successful...
				rid = create();
				if (rid != 0) {
					// no invite went out: the pending contacts stay participants
					for (i = 0; i < pending_participants.size(); i++) {
						addParticipant((ContactHandle) pending_participants.elementAt(i), 0);
					}
					return rid;
				}

				// check for sane situation
				if (getObjectId() == null) {
					return 53547;
				}
			}

			AttributeList cList = new AttributeList();
			cList.addString("NM_A_SZ_OBJECT_ID", 0, 0, getObjectId());

			// attach the extended AttributeList to the wrapper
			attrs.addChildList("NM_A_FA_CONVERSATION", 0, 0, cList);

			if (text != null && text.length() > 0) {
				attrs.addString("NM_A_SZ_MESSAGE_BODY", 0, 0, text);
			}

			// dn of the new member
			attrs.addString("NM_A_SZ_DN", 0, 0, contact.getContextName());

			Response resp = new Response();

			// send request and wait for resp or timeout		
			rid = conn.request("sendinvite", attrs, resp);

			if (rid != 0) {
				result = rid;
			} else {
				result = resp.getResultCode();
				if (result == 0) {
					int j = 0, k = 0;
					k = pending_participants.size();
					// Move the pending participants to the invitees
					while (j < k) {
						ci = (ContactHandle)pending_participants.elementAt(j);
						// isInvitee tests membership in invitees, so this keeps a pending contact
						// out of invitees when it is already an invitee or is now a participant.
						if (!hasParticipant(ci) && !isInvitee(ci)) {
							addInvitee(ci);
							// Only the contact named in this call has its checkError code replace
							// result.
							if (ci.getContextName().equalsIgnoreCase(contact.getContextName())) {
								try {
									result = ci.checkError();
								} catch (NmException e) {
									result = e.getErrorCode();
								}
							}
						}
						++j;
					}
				}
			}
		}

		return result;
	} // sendInvite()

	/** Invite a contact by name without a message.
	 @param address The contact name.
	 @return 0 on success, otherwise an error code.
	 @see #inviteByName */
	public int inviteByAddress(String address)
	{
		return inviteByName(address, null);
	}

	/** Return the specified participant.
	 @param index The index in an array-like structure in the range of 0 to
	 getParticipantCount().
	 @return ContactHandle representing the participant in the 
	 given index.
	 @throws ArrayIndexOutOfBoundsException */
	public ContactHandle getParticipant(int index)
	{
		// A null list throws the same exception that elementAt throws for an index outside 0 to
		// size minus 1.
		if (participants == null)
			throw new ArrayIndexOutOfBoundsException();

		ContactHolder item = (ContactHolder) participants.elementAt(index);
		return item.getContact();
	}

	/** This method adds a contact to the participants of the conversation,
	 * unless it is already there.
	 */
	synchronized void addParticipant(ContactHandle contact, int flags) {
		ContactHolder holder;

		if (participants == null) {
			participants = new Vector(3);
		}

		// A contact already present keeps its existing holder and flags; the new flags are
		// dropped.
		if (!hasParticipant(contact)) {
			holder = new ContactHolder(contact, flags);

			participants.addElement(holder);
		}

	} // addParticipant()

	/** Determines whether the conference is locked.
	 * @return A boolean indicating whether this conference is locked or not.
	 */
	boolean isLocked() {
		boolean ret = false;

		if ((flags & 4) != 0) {
			ret = true;
		}
		return ret;    
	}

	/** Checks if a given contact is a known contact of the conference.
	 @param person A reference to a contact.
	 @return boolean True if the contact is listed as a known user in the conference, 
	         False otherwise.
	 */
	public boolean isKnownContact(ContactHandle person)
	{
		if (person == null) return false;
		if (knownContacts == null) return false;
		return knownContacts.contains(person);
	}

	/** Returns the specified invitee.
	 @param index The index in an array-like structure in the range of 0 to
	 getInviteeCount().
	 @return ContactHandle representing the invitee in the 
	 given index.
	 @throws ArrayIndexOutOfBoundsException
	 */
	public ContactHandle getInvitee(int index)
	{
		if (invitees == null)
			throw new ArrayIndexOutOfBoundsException();

		return (ContactHandle) invitees.elementAt(index);
	}

	/** This method removes a contact from the participants of the conversation.
	 */
	synchronized void removeParticipant(ContactHandle entry)
	{ 
		if (participants != null) {
			for (int i = 0; i < participants.size(); i++) {
				ContactHolder holder = (ContactHolder) participants.elementAt(i);
				if (holder.matches(entry)) {
					participants.removeElementAt(i);
					break;
				}
			}
		}
	} 

	/** Determines if the conference session has been terminated.
	 * @return A boolean indicating whether this conference is terminated or not.
	 */
	boolean isTerminated() {
		if ( (flags & 4) != 0) {
			// Terminated needs both bit 4 and bit 8.
			if ( (flags & 8) != 0) {
				return true;
			}
		}

		return false;
	}

	/** Marks the flags given from the server for this conference.
	 */
	void setFlags(int ft) {
		// The server value replaces every bit, including bit 1 set by inviteContact; bit 2 is
		// added back while the session is connected. Example: ft 0x100 on a connected session
		// gives 0x102.
		flags = ft;

		if (session.isConnected()) {
			flags |= 2;
		}
	} // setFlags()

	/** Determines whether the conference is hidden.
	 * @return A boolean indicating whether this conference is hidden or not.
	 */
	boolean isHidden() {
		if ( (flags & 0x10) != 0) {
			return true;
		}
		return false;
	}

	/** Checks if a given contact is listed among the invitees of the conversation.
	 @param person A reference to a contact
	 @return True if the contact is listed as an invitee to the conversation, 
	         False otherwise.
	 */
	public boolean isInvitee(ContactHandle person)
	{
		if (invitees == null) return false;
		return invitees.contains(person);
	}

	/** Retrieves the unique object identifier for a Conference object. When
	 * the conversation is active, a non-NULL value is returned. Otherwise, the
	 * return value may be NULL.
	 @return String object ID of the conversation - may be NULL
	 */
	public String getObjectId()
	{
		return objectId;
	}

	/** Remove an invitation.
	 @param entry A ContactHandle reference. */
	synchronized void removeInvitee(ContactHandle entry) {
		if (invitees != null && invitees.contains(entry)) {
			invitees.removeElement(entry);
		}

	}

	/** Adds the contact as a participant, unless it is already one, and
	 * checks the contact's state.
	 * @param entry
	 * @return 0 on success, otherwise an error code.
	 */
	synchronized int addAndConnect(ContactHandle entry) {
		ServerConnection conn = session.getConnection();
		int result = 0;

		if (conn == null) {
			result = 53505;
		} else {
			if (participants == null)
				participants = new Vector(3);

			// A contact that is already a participant returns 0 without checkError.
			if (!hasParticipant(entry)) {
				ContactHolder holder = new ContactHolder(entry);
				participants.addElement(holder);

				try {
					// The contact is added before its state is checked, so it stays a participant
					// even when checkError reports an error.
					result = entry.checkError();
				} catch (NmException xe) {
					result = xe.getErrorCode();
				}
			}
		}

		return result;
	} // addAndConnect()

	/** Closes down a conference.  This will cause the removal of the
	 * conference from the set of conversations in the MessengerClient object.
	 */
	void close() {
		closed = true;
		session.removeConversation(this);
	}

	/** Marks the conference as being closed.
	 */
	void markClosed() {
		// Unlike close(), this leaves the conference listed in the session.
		closed = true;
	}

	/** This method adds a contact to the set of invitations, unless it
	 * is already there.
	 */
	synchronized void addInvitee(ContactHandle contact) {
		ContactHandle item;
		boolean found = false;
		int i = 0;

		if (invitees == null)
			invitees = new Vector(3);

		for (i = 0; i < invitees.size(); i++) {
			item = (ContactHandle) invitees.elementAt(i);
			// Duplicates are judged by reference here, whereas removeInvitee and isInvitee use
			// Vector.contains.
			if (contact == item) {
				found = true;
				break;
			}
		}

		if (!found)
			invitees.addElement(contact);

	} // addInvitee()

	/** Retrieve the current number of participants in the conversation.
	 @return The number of participants in the conversation, or 0
	 */
	public int getParticipantCount()
	{
		if (participants != null)
			return participants.size();

		return 0;
	}

	/** Retrieve the maximum number of participants in the conversation.
	 @return The maximum number of participants in the conversation.
	 */
	public int getMaxParticipants()
	{
		// The default limit is 500. Bit 8 drops it to 0, so no participant fits; a conversation
		// with none of 4, 0x100 and 0x10 gets 32. Example: flags 0x102 give 500, flags 2 give 32.
		int ret = 500;

		if ((flags & 8) != 0) {
			ret = 0;
		} else if (((flags & 4) == 0) && 
				((flags & 0x100) == 0) && 
				((flags & 0x10) == 0)) {
			ret = 32;
		}
		return ret;
	}

	/** Retrieve the current number of invitees in the conversation.
	 * This is the number of participants which have not joined the conversation
	 * yet, but have been sent invitations.
	 @return The number of invited users to the conversation, or 0
	 */
	public int getInviteeCount()
	{
		if (invitees != null)
			return invitees.size();

		return 0;
	}

	/** Create a Message object for sending a message in
	 * this conversation.
	 @return A Message object. */
	public Message newMessage() {
		return new Message(session, this);
	}

	/** Creates a server-side conversation, if it is not active yet.
	 * @return 0 on success, otherwise an error code.
	 * */
	int create() {
		int rid;
		int result = 0;
		ServerConnection conn = session.getConnection();

		if (conn == null) {
			result = 53505;
		} else if (isActive()) {
			// already created on the server
			result = 0;
		} else {
			// Prepare the root for attribute list
			AttributeList attrs = new AttributeList();

			// Prepare the standard attributes for the request
			AttributeList cList = new AttributeList();
			// The request carries this fixed object id; objectId is set only from the id in the
			// reply.
			cList.addString("NM_A_SZ_OBJECT_ID", 0, 0, "[00000000-00000000-00000000-0000-0000]");
			attrs.addChildList("NM_A_FA_CONVERSATION", 0, 0, cList);
			attrs.addString("NM_A_SZ_OBJECT_FLAGS", 0, 0, Integer.toString(flags));

			// Pass the known participants to the server as NM_A_SZ_DN
			// so it can add them.
			if ( ((flags & 4) == 0) && ((flags & 0x10) == 0) && ((flags & 8) == 0)) {
				ContactHandle ce;
				int i;
				if (participants != null) {
					for (i = 0; i < participants.size(); i++) {
						ce = ( (ContactHolder) participants.elementAt(i)).getContact();
						if (ce != null) {
							attrs.addString("NM_A_SZ_DN", 0, 0, ce.getContextName());
						}
					}
				}
			}

			// Perform the send
			Response resp = new Response();
			rid = conn.request("createconf", attrs, resp);
			if (rid == 0) {
				result = resp.getResultCode();
				if (result == 0) {
					// Add conference to set of meetings
					Attribute attr;
					AttributeList data = resp.getData();

					attr = data.findByName("NM_A_FA_CONVERSATION");
					if (attr != null && attr.getValue() != null) {
						AttributeList al = (AttributeList) attr.getValue();

						attr = al.findByName("NM_A_SZ_OBJECT_ID");
						// set the conversation object identifier
						if (attr != null && attr.getValue() != null) {
							// Clearing closed lets a previously closed conference become active
							// again, and it is registered with the session only when the reply
							// holds an id.
							objectId = (String) attr.getValue();
							closed = false;

							// Add the conference to the set of all conferences
							session.addConversation(this);
						}
						attr = al.findByName("NM_A_SZ_OBJECT_FLAGS");
						if (attr != null && attr.getValue() != null) {
							try {
								int ft = Integer.parseInt((String) attr.getValue());
								setFlags(ft);
							} catch (Exception xe) {
								xe.printStackTrace();
							}
						} // end if
					} // end if NM_A_FA_CONVERSATION
				} // end if result ok
			} else { // rid != 0
				result = rid;
			}
		}

		return result;    
	} // create()

	/** Retrieves the current participant roster for the conference, and
	 * joins the conference session.
	 * @return 0 on success, otherwise an error code.
	 */
	public int join() {
		int result;
		ServerConnection conn = session.getConnection();

		if (conn == null) {
			result = 53505;
		} else if ((flags & 4) != 0 ||
				(flags & 0x10) != 0) {
			result = 53514;
		} else {
			// determine the server protocol level
			boolean nmClient = session.supportsLevel(4);

			// Joining needs an object id already, so the conference must come from create() or the
			// constructor taking an oid.
			if (!isActive()) {
				// the conversation must be active before it can be joined
				result = 53547;
			} else {
				AttributeList xattrs = new AttributeList();
				AttributeList attrs = new AttributeList();
				attrs.addString("NM_A_SZ_OBJECT_ID", 0, 0, getObjectId());

				xattrs.addChildList("NM_A_FA_CONVERSATION", 0, 0, attrs);

				Response resp = new Response();

				int rid;
				rid = conn.request("joinconf", xattrs, resp);

				if (rid != 0) {
					result = rid;
				} else {
					result = resp.getResultCode();
					if (result == 0) {
						// Lots of things to update here...
						Attribute attr;
						Attribute childAttr;
						AttributeList conv;
						AttributeList data = resp.getData();

						if (data != null) {

							if (nmClient) {
								// get conversation object...
								attr = data.findByName("NM_A_FA_CONVERSATION");
								if (attr != null) {

									// Assign conversation
									conv = (AttributeList) attr.getValue();

									if (conv != null) {
										String uid = null; // user dn
										ContactHandle ci;
										childAttr = conv.findByName("NM_A_SZ_OBJECT_FLAGS");
										if (childAttr != null && childAttr.getValue() != null) {
											try {
												int fts = Integer.parseInt((String) childAttr.getValue());
												setFlags(fts);
											} catch (Exception xe) {
												xe.printStackTrace();
											}
										} // end update local conversation details

										// Obtain conversation details and populate
										// Conference participants
										childAttr = conv.findByName("NM_A_FA_PARTICIPANTS");
										if (childAttr != null && childAttr.getValue() != null) {
											ContactBatch batch = new ContactBatch(session);
											AttributeList participants = (AttributeList) childAttr.getValue();
											for (int i = 0; i < participants.size(); i++) {
												childAttr = (Attribute) participants.getItem(i);
												if (childAttr.getValue() != null &&
														childAttr.getType() == 9) {
													AttributeList al = (AttributeList) childAttr.getValue();

													uid = null;
													childAttr = al.findByName("NM_A_SZ_DN");
													if (childAttr != null) {
														uid = (String) childAttr.getValue();
													}

													// This local int shadows the field flags for the
													// rest of the loop body, so the parsed access flags
													// go only to addParticipant and never reach the
													// conversation flags.
													int flags = 0; // all false
													childAttr = al.findByName("NM_A_SZ_ACCESS_FLAGS");
													if (childAttr != null) {
														flags = Integer.parseInt((String) childAttr.getValue());
													}

													if (uid != null) {
														ci = session.findContact(uid);
														if (ci == null) {
															ci = session.createContactByName(uid);
														}
														addParticipant(ci, flags);

														if (!ci.getContextName().equalsIgnoreCase(session.getUserDn())) {
															ci.acquire();
															batch.addContact(ci);
														}
													} // if (uid != null)
												} // if (item != null && type == 9)
											} // for i
											// Contacts acquired for the participants are sent
											// together here, before the invitee list is read.
											batch.sendNotify();
										} // update participants

										// Obtain conversation details and populate
										// Conference invitations
										childAttr = conv.findByName("NM_A_FA_INVITES");
										if (childAttr != null && childAttr.getValue() != null) {
											ContactBatch batch = new ContactBatch(session);
											AttributeList participants = (AttributeList) childAttr.getValue();
											for (int i = 0; i < participants.size(); i++) {
												childAttr = (Attribute) participants.getItem(i);
												if (childAttr.getValue() != null && childAttr.getType() == 9) {
													AttributeList al = (AttributeList) childAttr.getValue();

													uid = null;
													childAttr = al.findByName("NM_A_SZ_DN");
													if (childAttr != null) {
														uid = (String) childAttr.getValue();
													}

													if (uid != null) {
														ci = session.findContact(uid);
														if (ci == null) {
															ci = session.createContactByName(uid);
														}
														addInvitee(ci);

														if (!ci.getContextName().equalsIgnoreCase(session.getUserDn())) {
															ci.acquire();
															batch.addContact(ci);
														}
													} // if (uid != null)
												} // if (item != null && type == 9)
											} // for i

											// The acquired contacts will flush here
											batch.sendNotify();
										} // update invitations

									}
								} // if conversation exists
							} else {

								attr = data.findByName("NM_A_SZ_OBJECT_FLAGS");
								if (attr != null && attr.getValue() != null) {
									try {
										int fts = Integer.parseInt((String) attr.getValue());
										setFlags(fts);
									} catch (Exception xe) {
										xe.printStackTrace();
									}
								} // end update local conversation details

								// Obtain conversation details and populate
								// Conference participants
								attr = data.findByName("NM_A_FA_CONTACT_LIST");
								if (attr != null && attr.getValue() != null) {
									ContactBatch batch = new ContactBatch(session);
									AttributeList participants = (AttributeList) attr.getValue();
									for (int i = 0; i < participants.size(); i++) {
										attr = (Attribute) participants.getItem(i);
										String uid = (String) attr.getValue();

										ContactHandle ci = session.findContact(uid);
										if (ci == null) {
											ci = session.createContactByName(uid);
										}

										// The older reply lists participants as bare DN strings
										// with no access flags, so each one is added with the
										// fixed value 3.
										addParticipant(ci, 3);

										if (!ci.getContextName().equalsIgnoreCase(session.getUserDn())) {
											ci.acquire();
											batch.addContact(ci);
										}

									} // for i
									batch.sendNotify();
								} // update participants

								// Obtain conversation details and populate
								// Conference invitations
								attr = data.findByName("NM_A_FA_RESULTS");
								if (attr != null && attr.getValue() != null) {
									ContactBatch batch = new ContactBatch(session);
									AttributeList participants = (AttributeList) attr.getValue();
									for (int i = 0; i < participants.size(); i++) {
										attr = (Attribute) participants.getItem(i);
										String uid = (String) attr.getValue();

										ContactHandle ci = session.findContact(uid);
										if (ci == null) {
											ci = session.createContactByName(uid);
										}

										// In the older reply NM_A_FA_RESULTS holds invitee DNs as
										// bare strings.
										addInvitee(ci);

										// acquire the contact and make sure we are on the buddy list
										if (!ci.getContextName().equalsIgnoreCase(session.getUserDn())) {
											ci.acquire();
											batch.addContact(ci);
										}

									} // for i
									batch.sendNotify();
								} // update invitations
							} // if-else (nmClient)

							// chat room information, if any
							attr = data.findByName("NM_A_FA_CHAT");
							if (attr != null) {
								AttributeList chat_attr = (AttributeList)attr.getValue();
								if (chat_attr != null) {
									ChatRoom cRoom = new ChatRoom(session);
									cRoom.applyAttributes(chat_attr);
									// A chat room in the reply replaces any earlier one; with no
									// NM_A_FA_CHAT the old one is kept.
									setChat(cRoom);
								}
							}

							// Refresh the detail state for every contact
							// in the conversation.
							refreshDetails();
						} // there is data
					} // end if result ok
				} // end if rid == 0
			} // if (isActive)
		} // end if

		return result;
	} // join()

	/** Reject an invitation to participate in the conversation.
	 * @return 0 on success, otherwise an error code. */
	public int reject() {
		int rid;
		ServerConnection conn;
		int result;

		if ((conn = session.getConnection()) == null) {
			result = 53505;
		} else if ((flags & 4) != 0 ||
				(flags & 0x10) != 0) {
			result = 53514;
		} else {
			if (!isActive()) {
				result = 53547;
			} else {
				// now we can send a message
				AttributeList xattrs = new AttributeList();
				AttributeList attrs = new AttributeList();
				attrs.addString("NM_A_SZ_OBJECT_ID", 0, 0, getObjectId());
				xattrs.addChildList("NM_A_FA_CONVERSATION", 0, 0, attrs);
				Response resp = new Response();
				// send request and wait for resp or timeout
				rid = conn.request("rejectconf", xattrs, resp);

				if (rid != 0) {
					result = rid;
				} else {
					result = resp.getResultCode();
					if (result == 0) {
						// remove this conference from the set
						session.removeConversation(this);
						closed = true;
					} // end if result okay
				} // dispatch successful
			} // if (isActive)
		} // end if

		return result;  
	} // reject()

	/** Leave but do not reject an invitation.
	 * This call will result in the local user
	 * no longer participating in a conversation.
	 * @return 0 on success, otherwise an error code. */
	public int leave() {
		int rid;
		int result = 0;
		ServerConnection conn = session.getConnection();

		if (conn == null) {
			result = 53505;
		} else {
			if ( isActive() ) {

				// Locked or hidden conversations are closed locally only, with no server request.
				if ((flags & 4) != 0 ||
						(flags & 0x10) != 0) {
					// close down the session without a server request
					session.removeConversation(this);
					closed = true;
				} else {
					AttributeList xattrs = new AttributeList();

					AttributeList attrs = new AttributeList();
					// set the key to remove from
					attrs.addString("NM_A_SZ_OBJECT_ID", 0, 0, getObjectId());

					xattrs.addChildList("NM_A_FA_CONVERSATION", 0, 0, attrs);

					// close down the session
					session.removeConversation(this);
					closed = true;

					Response resp = new Response();

					// send request and wait for resp or timeout	
					rid = conn.request("leaveconf", xattrs, resp);
					if (rid == 0) {
						result = resp.getResultCode();
					} else {
						result = rid;
					}
				}
			} else if (participants != null && participants.size() == 2) {
				ContactHolder holder;
				ContactHandle contact1;
				// Send to the first participant that isn't us
				holder = (ContactHolder)participants.elementAt(0);
				contact1 = holder.getContact();
				if (contact1 != null && contact1.getContextName().equalsIgnoreCase(session.getUserDn())) {
					holder = (ContactHolder)participants.elementAt(1);
					contact1 = holder.getContact();
				}
				if (contact1 != null) {
					AttributeList xattrs = new AttributeList();
					AttributeList attrs = new AttributeList();
					// set the key to remove from
					attrs.addString("NM_A_SZ_DN", 0, 0, contact1.getContextName());

					xattrs.addChildList("NM_A_FA_CONVERSATION", 0, 0, attrs);

					result = 0;
					Response resp = new Response();

					// send request and wait for resp or timeout	
					rid = conn.request("leaveconf", xattrs, resp);
					if (rid == 0) {
						result = resp.getResultCode();
					} else {
						result = rid;
					}
				}
			}

			// Every participant and invitee is released and flushed whatever the outcome above, as
			// long as a connection exists.
			if (participants != null) {
				ContactBatch batch = new ContactBatch(session);
				for (int i = 0; i < participants.size(); i++) {
					ContactHolder holder = (ContactHolder) participants.elementAt(i);
					ContactHandle pce = holder.getContact();
					pce.release();
					batch.addContact(pce);
				}
				batch.sendUnsubscribe();
			}
			if (invitees != null) {
				ContactBatch batch = new ContactBatch(session);
				for (int i = 0; i < invitees.size(); i++) {
					ContactHandle ice = (ContactHandle) invitees.elementAt(i);
					ice.release();
					batch.addContact(ice);
				}
				batch.sendUnsubscribe();
			}
		}

		return result;
	} // leave()

	/** Retrieves the raw flags for the conversation.
	 @return int The value of all the flags for the conversation. */
	int getFlags() {
		return flags;
	}

	/** Retrieves the ChatRoom instance for this conversation, if applicable,
	 * to allow access to chat information for the conversation.
	 @return ChatRoom object, or NULL, if not applicable to this conference.
	 @see #setChat
	 @see ChatRoom
	 */
	public ChatRoom getChat() {
		return chat;
	}

	/** Queries the multiparty flag for the conference.
	 @return boolean True if the conference is part of a multiparty conversation,
	 false if not multiparty. */
	public boolean isMultiparty() {
		boolean ret = false;
		if ( (flags & 0x100) != 0) {
			ret = true;
		}
		return ret;
	} // isMultiparty()

	/** Loads the details of all not yet loaded contacts in the conversation,
	 * for invitees and participants, with a single getdetails request.
	 * @return 0 on success, otherwise an error code.
	 * */
	int refreshDetails() {
		// Stays 0 when every contact is already loaded and no request is sent.
		int result = 0;
		ContactHandle contact;
		ContactEntry entry;
		AttributeList requestList = null;

		// Participants
		for (int i = 0; i < getParticipantCount(); i++) {
			contact = getParticipant(i);
			if (contact != null && !contact.getContextName().equalsIgnoreCase(session.getUserDn())) {

				// Look up the user record and, if not loaded already,
				// add to batch for retrieval
				entry = contact.getRecord();
				if (entry != null && !entry.hasDetails()) {

					// Determine if we need to create and populate a
					// getdetails request
					if (requestList == null) {
						requestList = new AttributeList();
					}

					// All unloaded DNs collect in one list so a single getdetails request covers
					// them.
					requestList.addStringMultiValue("NM_A_SZ_DN", 0, 0, entry.getName());
				}
			}
		} // end for

		// Invitees
		for (int i = 0; i < getInviteeCount(); i++) {
			contact = getInvitee(i);
			if (contact != null) {

				// Look up the user record and, if not loaded already,
				// add to batch for retrieval
				entry = contact.getRecord();
				if (entry != null && !entry.hasDetails()) {

					// Determine if we need to create and populate a
					// getdetails request
					if (requestList == null) {
						requestList = new AttributeList();
					}

					requestList.addStringMultiValue("NM_A_SZ_DN", 0, 0, entry.getName());
				}
			}
		} // end for    

		// perform a single getdetails on all the contacts that need
		// to have presence updates
		if (requestList != null) {
			Response resp = new Response();
			ServerConnection conn = session.getConnection();

			if (conn == null) {
				result = 53505;
			} else {
				// send request to retrieve contact details
				result = conn.request("getdetails", requestList, resp);

				if (result == 0) {
					result = resp.getResultCode();
					if (result == 0) {
						AttributeList data = resp.getData();

						int len = (data != null) ? data.size() : 0;
						Attribute attr;
						Attribute subAttr;

						for (int i = 0; i < len; i++) {
							attr = (Attribute) data.getItem(i);
							// process each result (and note, they may be out of order)
							if (attr.matchesName("NM_A_FA_RESULTS")) {
								AttributeList details = (AttributeList) attr.getValue();

								if (details != null) {
									// Each result is matched to its user record by DN; a record
									// already loaded, or unknown to the session, is left alone.
									subAttr = details.findByName("NM_A_SZ_DN");
									if (subAttr != null) {
										ContactEntry ce =
												session.getUserRecord(
												(String) subAttr.getValue());
										if (ce != null && !ce.hasDetails()) {
											ce.setDetails(details);
										}
									}
								}
							}
						} // end for    
					} // end if result == 0
				}
			} // end else
		} // end if requestList != null

		return result;

	} // refreshDetails()

} // Conference

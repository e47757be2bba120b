package com.novell.chat;

import com.novell.encoding.EncodingChecks;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>The MessengerClient class encapsulates an instant messaging
 * session with a messaging server.</p>
 */
public class MessengerClient implements ConferenceListener {
	/**
	 * Null until login. Methods that need it return or throw 53505 while it is null.
	 */
	private ServerConnection connection = null;
	private AttributeList attributes = new AttributeList();
	private ContactService backend = null;
	private String userDn = null;
	/**
	 * Starts at 1 and changes only through login, setUserStatus or a status event for the current
	 * user.
	 */
	private int statusCode = 1;
	private String statusText = null;
	private String statusMessage = null;
	private ContactFolder rootFolder = null;
	private ChatRegistry chatRegistry = null;
	private Hashtable<String,ContactEntry> userRecords = null;
	private Hashtable<String,ContactHandle> contactsByName = null;
	/**
	 * Keyed by the first 32 characters of the conference object id; see addConversation.
	 */
	private Hashtable<String,Conference> conversations = null; 
	private Hashtable<String,String> clientSettings = null;
	private Vector<PresenceStatus> customStatuses = null;
	private boolean blockingEnabled = false;
	private Vector<AccessRight> allowRules = null;
	private Vector<AccessRight> denyRules = null;
	private RoomRecord eventHandler = null;
	private String userAgent = null;
	private boolean hasAuthAttribute = false;
	/**
	 * Device state bits: 1 from setLocalFlag, 2 and 4 from setLocalFlags. The state is sent as
	 * capabilities at login when non-zero.
	 */
	private DeviceInfo localDevice = new DeviceInfo();
	private boolean ackReceived = false;
	private boolean errorReceived = false;
	private Vector<DeviceInfo> devices = null;
	
	/**
	 * Constructs a new, initialized MessengerClient object.
	 */
	public MessengerClient() {
		// The collections exist from construction, so counts and lists are empty rather than null
		// before login.
		this.userRecords = new Hashtable<String,ContactEntry>();
		this.contactsByName = new Hashtable<String,ContactHandle>();
		this.conversations = new Hashtable<String,Conference>();
		this.clientSettings = new Hashtable<String,String>();
		this.customStatuses = new Vector<PresenceStatus>();
		this.allowRules = new Vector<AccessRight>();
		this.denyRules = new Vector<AccessRight>();
		this.devices = new Vector<DeviceInfo>();
	}

	/**
	 * Both rule lists are emptied first, so reloading from login or fetchPrivacy replaces the
	 * rules instead of adding to them.
	 */
	private void loadPrivacySettings() {
		Attribute attrib;
		this.allowRules.removeAllElements();
		this.denyRules.removeAllElements();
		if (this.attributes != null) {
			// Blocking is switched on only by the value "1", compared ignoring case.
			attrib = this.attributes.findByName("nnmBlocking");
			if (attrib != null) {
				String str = (String)attrib.getValue();
				if ((str != null) && str.equalsIgnoreCase("1")) {
					this.blockingEnabled = true;
				}
			}
			attrib = this.attributes.findByName("nnmBlockingAllowList");
			if ((attrib != null) && (attrib.getValue() != null)) {
				this.addAccessRules(attrib,true,true,false);
			}
			attrib = this.attributes.findByName("nnmBlockingAllowExtList");
			if ((attrib != null) && (attrib.getValue() != null)) {
				this.addAccessRules(attrib,true,false,false);
			}
			attrib = this.attributes.findByName("nnmBlockingAdminAllowList");
			if ((attrib != null) && (attrib.getValue() != null)) {
				this.addAccessRules(attrib,true,true,true);
			}
			attrib = this.attributes.findByName("nnmBlockingAdminAllowExtList");
			if ((attrib != null) && (attrib.getValue() != null)) {
				this.addAccessRules(attrib,true,false,true);
			}
			attrib = this.attributes.findByName("nnmBlockingDenyList");
			if ((attrib != null) && (attrib.getValue() != null)) {
				this.addAccessRules(attrib,false,true,false);
			}
			attrib = this.attributes.findByName("nnmBlockingDenyExtList");
			if ((attrib != null) && (attrib.getValue() != null)) {
				this.addAccessRules(attrib,false,false,false);
			}
			attrib = this.attributes.findByName("nnmBlockingAdminDenyList");
			if ((attrib != null) && (attrib.getValue() != null)) {
				this.addAccessRules(attrib,false,true,true);
			}
			attrib = this.attributes.findByName("nnmBlockingAdminDenyExtList");
			if ((attrib != null) && (attrib.getValue() != null)) {
				this.addAccessRules(attrib,false,false,true);
			}
		}
	}

	/**
	 * With no connection the level is 0, so supportsLevel is false for every positive level.
	 */
	private int getServerLevel() {
		return (this.connection != null) ? this.connection.getVersion() : 0;
	}

	/**
	 * The flag is set only when the attribute has a value and its method is not 1.
	 */
	private void loadAuthAttribute() {
		Attribute attrib;
		this.hasAuthAttribute = false;
		if (this.attributes != null) {
			attrib = this.attributes.findByName("NM_A_SZ_AUTH_ATTRIBUTE");
			if ((attrib != null) && (attrib.getValue() != null)) {
				if (attrib.getMethod() != 1) {
					this.hasAuthAttribute = true;
				}
			}
		}
	}

	/**
	 * Conversations without an object id are skipped. A non-numeric NM_A_SZ_OBJECT_FLAGS value
	 * throws NumberFormatException, and that exception reaches login.
	 */
	private void loadConversations() {
		Attribute attrib = this.attributes.findByName("NM_A_FA_CONVERSATION_LIST");
		if (attrib != null) {
			AttributeList list = (AttributeList)attrib.getValue();
			if (list != null) {
				int count = list.size();
				for (int i = 0; i < count; i++) {
					attrib = (Attribute)list.getItem(i);
					if ((attrib != null) &&
						attrib.getName().equals("NM_A_FA_CONVERSATION")) {
						AttributeList item = (AttributeList)attrib.getValue();
						if (item != null) {
							Conference conf = null;
							Attribute attr2 =
								item.findByName("NM_A_SZ_OBJECT_ID");
							if (attr2 != null) {
								conf = this.createConversation(
									(String)attr2.getValue());
							}
							if (conf != null) {
								attr2 =
									item.findByName("NM_A_SZ_OBJECT_FLAGS");
								if (attr2 != null) {
									conf.setFlags(Integer.parseInt(
										(String)attr2.getValue()));
								}
								attr2 = item.findByName("NM_A_SZ_TOPIC");
								if (attr2 != null) {
									conf.setSubject(
										(String)attr2.getValue());
								}
								attr2 = item.findByName("NM_A_FA_PARTICIPANTS");
								if (attr2 != null) {
									Conference.addParticipants(this,
										(AttributeList)attr2.getValue(),
										conf);
								}
								attr2 = item.findByName("NM_A_FA_INVITES");
								if (attr2 != null) {
									AttributeList data = (AttributeList)
										attr2.getValue();
									if (data != null) {
										Conference.addInvitees(this,data,conf);
									}
								}
								attr2 = item.findByName("NM_A_FA_CHAT");
								if (attr2 != null) {
									AttributeList chat =
										(AttributeList)attr2.getValue();
									if (chat != null) {
										ChatRoom room = new ChatRoom(this);
										room.applyAttributes(chat);
										conf.setChat(room);
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Passes the given verifier on to {@link CertificateVerifier#setVerifier}.
	 * 
	 * @param verifier the verifier to pass on
	 */
	public static void setCertificateVerifier(LogEntry verifier) {
		CertificateVerifier.setVerifier(verifier);
	}

	/**
	 * The eight privacy attributes map onto the flags like this: names without "Ext" pass useUrl
	 * true and "Ext" names pass false; "Admin" names pass override true. Every name gets a
	 * contact, creating one when none is found. Rules are appended in the order read, and
	 * duplicates are kept.
	 */
	private void addAccessRules(Attribute attrib, boolean allow,
		boolean useUrl, boolean override) {
		if ((attrib != null) && (attrib.getValue() != null)) {
			// Type 12 means the value is a list of attributes, each holding one name. Any other
			// type carries a single name in its own value.
			if (attrib.getType() == 12) {
				AttributeList list = (AttributeList)attrib.getValue();
				for (int i=0; i < list.size(); i++) {
					attrib = (Attribute)list.getItem(i);
					if ((attrib.getName() != null) &&
						(attrib.getValue() != null)) {
						String str = (String)attrib.getValue();
						ContactHandle contact = this.findContact(str);
						if (contact == null) {
							contact = this.createContactByName(str);
						}
						AccessRight entry = new AccessRight(contact,
							allow,useUrl,override);
						if (allow) {
							this.allowRules.addElement(entry);
						} else {
							this.denyRules.addElement(entry);
						}
					}
				}
			} else if ((attrib.getName() != null) &&
				(attrib.getValue() != null)) {
				String str = (String)attrib.getValue();
				ContactHandle contact = this.findContact(str);
				if (contact == null) {
					contact = this.createContactByName(str);
				}
				AccessRight entry = new AccessRight(contact,
					allow,useUrl,override);
				if (allow) {
					this.allowRules.addElement(entry);
				} else {
					this.denyRules.addElement(entry);
				}
			}
		}
	}

	/**
	 * The auth attribute wins when present, and only its first element is used when it holds a
	 * list. Otherwise the CN is used, with "@" and the default host name appended when there is
	 * one. For example, CN "jdoe" with host "acme" gives "jdoe@acme".
	 */
	private String getLoginName(boolean useDomain) {
		String commonName = null;
		String loginName = null;
		String hostName;
		if (this.attributes != null) {
			Attribute attrib1 = this.attributes.findByName("NM_A_SZ_AUTH_ATTRIBUTE");
			if ((attrib1 != null) && (attrib1.getValue() != null)) {
				if (attrib1.getType() == 12) {
					AttributeList list = (AttributeList)attrib1.getValue();
					attrib1 = (Attribute)list.getItem(0);
				}
				if ((attrib1.getName() != null) &&
					(attrib1.getValue() != null)) {
					loginName = (String)attrib1.getValue();
				}
			} else {
				Attribute attrib2 = this.attributes.findByName("CN");
				if (attrib2 != null) {
					if (attrib2.getType() == 12) {
						AttributeList list = (AttributeList)attrib2.getValue();
						attrib2 = (Attribute)list.getItem(0);
					}
				}
				if ((attrib2 != null) && (attrib2.getValue() != null)) {
					commonName = (String)attrib2.getValue();
				}
				Attribute attrib3 = this.attributes.findByName("NM_A_SZ_DEFAULT_HOST_NAME");
				if (attrib3 != null) {
					hostName = (String)attrib3.getValue();
				} else {
					hostName = null;
				}
				// Without a host name, the CN alone is used only when useDomain is true. Otherwise
				// the name stays null and the DN below is used.
				if ((commonName != null) && (useDomain || (hostName != null))) {
					loginName = (hostName != null) ? (commonName + "@" + hostName) : commonName;
				}
			}
			if (loginName == null) {
				loginName = this.getUserDn();
			}
		}
		return loginName;
	}

	/**
	 * Contacts are keyed by lower-cased context name, and a later contact replaces an earlier one
	 * with the same name.
	 */
	private void cacheContact(ContactHandle contact) {
		if (contact != null) {
			this.contactsByName.put(
				contact.getContextName().toLowerCase(),contact);
		}
	}

	/**
	 * Attributes with other names are ignored, and a repeated name keeps its last value. A null
	 * list gives null.
	 */
	private ContactFolder createFolder(AttributeList list) {
		String displayName = null;
		String status = null;
		String sequenceNumber = null;
		String parentId = null;
		String objectId = null;
		Attribute attrib = null;
		ContactFolder folder = null;
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				attrib = (Attribute)list.getItem(i);
				if (attrib.matchesName("NM_A_SZ_DISPLAY_NAME")) {
					displayName = (String)attrib.getValue();
				} else if (attrib.matchesName("NM_A_SZ_STATUS")) {
					status = (String)attrib.getValue();
				} else if (attrib.matchesName("NM_A_SZ_SEQUENCE_NUMBER")) {
					sequenceNumber = (String)attrib.getValue();
				} else if (attrib.matchesName("NM_A_SZ_PARENT_ID")) {
					parentId = (String)attrib.getValue();
				} else if (attrib.matchesName("NM_A_SZ_OBJECT_ID")) {
					objectId = (String)attrib.getValue();
				} else if (attrib.matchesName("NM_A_SZ_TYPE")) {
				}
			}	
			folder = new ContactFolder(this,objectId,parentId,
				sequenceNumber,status,displayName);
		}
		return folder;
	}

	/**
	 * The DN is lower-cased so record lookups ignore case. An existing user record is reused and
	 * refreshed. A missing or non-numeric sequence number becomes -1.
	 */
	private ContactHandle createContact(AttributeList list) throws NmException {
		String displayName = null;
		String dn = null;
		String status = null;
		String sequenceNumber = null;
		String parentId = null;
		String objectId = null;
		AttributeList details = null;
		Attribute attrib = null;
		ContactEntry record = null;
		ContactHandle contact = null;

		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				attrib = (Attribute)list.getItem(i);
				if (attrib.matchesName("NM_A_SZ_DISPLAY_NAME")) {
					displayName = (String)attrib.getValue();
				} else if (attrib.matchesName("NM_A_SZ_DN")) {
					dn = ((String)attrib.getValue()).toLowerCase();
				} else if (attrib.matchesName("NM_A_SZ_STATUS")) {
					status = (String)attrib.getValue();
				} else if (attrib.matchesName("NM_A_SZ_SEQUENCE_NUMBER")) {
					sequenceNumber = (String)attrib.getValue();
				} else if (attrib.matchesName("NM_A_SZ_PARENT_ID")) {
					parentId = (String)attrib.getValue();
				} else if (attrib.matchesName("NM_A_SZ_OBJECT_ID")) {
					objectId = (String)attrib.getValue();
				} else if (attrib.matchesName("NM_A_SZ_TYPE")) {
				} else if (attrib.matchesName("NM_A_FA_USER_DETAILS")) {
					details = (AttributeList)attrib.getValue();
				}
			}	
			record = this.getUserRecord(dn);
            if (record == null) {
				record = new ContactEntry(this,dn,details);
				this.registerUser(record);
			}
			record.retain();
			int val = -1;
			try {val = Integer.parseInt(sequenceNumber);} catch (Exception e) {}
			contact = new ContactHandle(this,displayName,objectId,
				parentId,val,record);
		}
		return contact;
	}

	/**
	 * The scan walks the Hashtable in its unspecified order, so if several records share a user
	 * id, which one is returned is not fixed. A null domain matches a record in any domain.
	 */
	private ContactEntry findUser(String userName, String domain) {
		ContactEntry value = null;
		ContactEntry entry = null;
		Enumeration<ContactEntry> records = null;
		if (this.userRecords != null) {
			records = this.userRecords.elements();
			if (records != null) {
				while (records.hasMoreElements()) {
					entry = records.nextElement();
					if (userName.equalsIgnoreCase(entry.getCommonName())) {
						if ((domain == null) || ((entry.getDefaultHost() != null) &&
							domain.equalsIgnoreCase(entry.getDefaultHost()))) {
							value = entry;
							break;
						}
					}
				}
			}
		}
		return value;
	}

	private ChatRoom findChat(String chatId) {
		ChatRoom room = null;
		ChatRegistry r = this.getChatRegistry();
		if ((chatId != null) && (r != null)) {
			ChatRoomHolder holder = r.findRoom(chatId);
			if (holder != null) {
				room = holder.getRoom();
			}
		}
		return room;
	}
	
	/**
	 * A single value or a list of values is accepted, and names are compared ignoring case.
	 */
	private boolean isAttributeLocked(String name) {
		boolean value = false;
		Attribute attrib = this.attributes.findByName("nnmLockedAttrList");
		if (attrib != null) {
			if (attrib.getType() == 12) {
				AttributeList list = (AttributeList)attrib.getValue();
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						attrib = (Attribute)list.getItem(i);
						String str = (String)attrib.getValue();
						if (str.equalsIgnoreCase(name)) {
							value = true;
							break;
						}
					}
				}
			} else {
				String str = (String)attrib.getValue();
				if (str.equalsIgnoreCase(name)) {
					value = true;
				}
			}
		}
		return value;
	}

	/**
	 * <p>Checks to see if the contact list is locked.</p>
	 * 
	 * @return <b>true</b> if the user is allowed to modify 
	 *  the contact list; <b>false</b> otherwise
	 */
	public boolean isContactListAllowed() {
		return !this.isAttributeLocked("nnmContactList");
	}

	/**
	 * <p>Checks to see if conversation history can be saved.</p>
	 * 
	 * @return <b>true</b> if personal history is enabled;
	 *  <b>false</b> otherwise
	 */
	public boolean isPersonalHistoryEnabled() {
		Attribute attrib = this.attributes.findByName("nnmPersonalHistory");
		if (attrib != null) {
			String str = (String)attrib.getValue();
			if ((str != null) && str.equalsIgnoreCase("1")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * <p>Checks to see if the client may remember passwords.</p>
	 * 
	 * @return <b>true</b> if the local system may be used to 
	 * remember passwords; <b>false</b> if not
	 */
	public boolean isPasswordRemembered() {
		Attribute attrib = this.attributes.findByName("nnmPasswordRemember");
		if (attrib != null) {
			String str = (String)attrib.getValue();
			if ((str != null) && str.equalsIgnoreCase("1")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * <p>Provides periodic feedback that the instant messaging session is still alive.</p>
	 * 
	 * <p>A ping is sent only if the server supports level <b>1</b>
	 * operations and the connection has been idle for more than a minute.</p>
	 * 
	 * @return the result code for the <b>Ping</b> operation or
	 *  <b>0</b> if no error occurred
	 */
	public int ping() {
		// No request is sent, and 0 is returned, unless the server supports level 1 and the last
		// activity was more than 60000 ms ago. For example, activity 30 seconds ago means no ping.
		int val = 0;
		if (this.connection == null) {
			val = 53505;
		} else {
			if (this.supportsLevel(1)) {
				long curr = System.currentTimeMillis();
				if ((curr - this.connection.getLastActivity()) >
					60000L) {
					AttributeList list = new AttributeList();
					Response response = new Response();
					val = this.connection.request("ping",list,response);
					if (val == 0) {
						val = response.getResultCode();
					}
				}
			}
		}
		return val;
	}

	/**
	 * <p>Retrieves client settings information from the server.</p>
	 * 
	 * @return an integer result code, or <b>0</b> if no error occurred
	 */
	public int fetchClientSettings() {
		int val;
		if (this.connection == null) {
			val = 53505;
		} else {
			Attribute attrib;
			Response response = new Response();
			val = this.connection.request("getclientsettings",null,response);
			if (val == 0) {
				val = response.getResultCode();
			}
			// The old settings are removed even when the request failed, so after a failure
			// loadClientSettings finds no settings and the map ends up empty.
			if (this.attributes != null) {
				attrib = this.attributes.
					findByName("NM_A_FA_CLIENT_SETTINGS");
				if (attrib != null) {
					this.attributes.removeItem(attrib);
				}
			}
			AttributeList data = response.getData();
			if (data != null) {
				attrib = data.findByName("NM_A_SZ_RESULT_CODE");
				if (attrib != null) {
					data.removeItem(attrib);
				}
				data.copyTo(this.attributes);
			}
			this.loadClientSettings();
		}
		return val;
	}

	/**
	 * The map is rebuilt from scratch. Entries with a null name or value are skipped, and a later
	 * entry with the same name overwrites an earlier one.
	 */
	void loadClientSettings() {
		this.clientSettings.clear();
		if (this.attributes != null) {
			Attribute attrib = this.attributes.
				findByName("NM_A_FA_CLIENT_SETTINGS");
			if ((attrib != null) && (attrib.getValue() != null)) {
				AttributeList list = (AttributeList)attrib.getValue();
				for (int i=0; i < list.size(); i++) {
					attrib = (Attribute)list.getItem(i);
					if ((attrib.getName() != null) &&
						(attrib.getValue() != null)) {
						this.clientSettings.put(attrib.getName(),
							(String)attrib.getValue());
					}
				}
			}
		}
	}

	/**
	 * <p>Creates and returns a new conversation with the current user
	 * as its first participant.</p>
	 * 
	 * @return a new {@link com.novell.chat.Conference} object
	 */
	public Conference createSelfConversation() {
		// Flag 1 is added when archiving is enabled, and the current user joins in state 3. The
		// conference is not added to the conversations map here.
		Conference conf = new Conference(this);
		if (this.isArchiveEnabled()) {
			conf.setFlags(conf.getFlags() | 1);
		}
		ContactHandle contact = this.findContact(this.getUserDn());
		if (contact == null) {
			contact = this.createContactByName(this.getUserDn());
		}
		conf.addParticipant(contact,3);
		return conf;
	}

	/**
	 * <p>Fetches a collection of all the available conferences for this client.</p>
	 * 
	 * @return an existing collection of {@link com.novell.chat.Conference} objects
	 */
	public Collection<Conference> getConversations() {
		// This returns the live values view of the map, so it reflects later additions and
		// removals.
		return this.conversations.values();
	}

	ChatRegistry getChatRegistry() {
		return this.chatRegistry;
	}
	
	/**
	 * <p>Returns the client's local device status flags.</p>
	 * 
	 * @return flags showing the current local device status for the client
	 */
	public int getLocalFlags() {
		return this.localDevice.getState();
	} 

	/**
	 * <p>Returns the number of devices currently known to the instant
	 * messaging client.</p>
	 * 
	 * <p>The list is filled by {@link #loadDevices}.</p>
	 * 
	 * @return the number of devices defined for the user, or <b>0</b>
	 *  if no devices were found
	 */
	public int getDeviceCount() {
		return this.devices.size();
	} 

	/**
	 * Passes the given connection information to the contact service.
	 * For internal use only.
	 * 
	 * @return the result code returned by the contact service
	 */
	@Override
	public int handleResponse(ConnectionInfo response) {
		// backend is set only by login, so callbacks before login have no contact service.
		return this.backend.searchContacts(response);
	}
	
	/**
	 * <p>Removes a custom status definition for the user.</p>
	 * 
	 * <p>If the custom status is not available for this user, the method returns
	 * a not-found result code.</p>
	 * 
	 * @param customStatus object representing the custom status you want
	 *  to remove (see {@link #getCustomStatuses})
	 * @return an integer result code, or <b>0</b> if no error occurred
	 * @see #addCustomStatus
	 * @see #updateCustomStatus
	 */
	public int removeCustomStatus(PresenceStatus customStatus) {
		// The status must already be in the list; a null or unknown status gives 53505 or 53526.
		// Its current fields are sent with method 2, and the local list changes only after the
		// server accepts.
		int val;
		if ((this.connection == null) || (customStatus == null)) {
			val = 53505;
		} else {
			if (!this.customStatuses.contains(customStatus)) {
				val = 53526;
			} else {
				AttributeList list = new AttributeList();
				AttributeList data = new AttributeList();
				list.addString("NM_A_SZ_DISPLAY_NAME",0,0,
					customStatus.getName());
				list.addString("NM_A_SZ_TYPE",0,0,
					Integer.toString(customStatus.getType()));
				if (customStatus.getMessageBody() != null) {
					list.addString("NM_A_SZ_MESSAGE_BODY",0,0,
						customStatus.getMessageBody());
				}
				data.addChildList("NM_A_FA_STATUS",2,0,list);
				list = new AttributeList();
				list.addChildList("NM_A_FA_CUSTOM_STATUSES",0,0,data);
				Response response = new Response();
				val = this.connection.request("updateattribs",list,response);
				if (val == 0) {
					val = response.getResultCode();
					if (val == 0) {
						this.customStatuses.removeElement(customStatus);
					}
				}
			}
		}
		return val;
	}

	/**
	 * <p>Modifies a custom status definition for the user.</p>
	 * 
	 * <p>If the user does not have the custom status, the method returns
	 * a not-found result code; if another custom status already has the
	 * new name, it returns an already-exists result code.</p>
	 * 
	 * @param customStatus object representing the custom status you want
	 *  to modify (see {@link #getCustomStatuses})
	 * @param type the basic presence status associated with your custom status
	 * @param name the name associated with the custom status
	 * @param messageBody the text of the status-change; may be 
	 *  <b>null</b>
	 * @return an integer result code, or <b>0</b> if no error occurred
	 * @see #getCustomStatuses
	 * @see #addCustomStatus
	 * @see #removeCustomStatus
	 */
	public int updateCustomStatus(PresenceStatus customStatus, int type,
		String name, String messageBody) {
		int val;
		if ((this.connection == null) || (name == null) ||
			(name.length() == 0)) {
			val = 53505;
		} else {
			if (this.customStatuses.contains(customStatus)) {
				for (int i=0; i < this.customStatuses.size(); i++) {
					PresenceStatus cur = this.customStatuses.elementAt(i);
					// The identity test lets a status keep its own name while renaming. Any other
					// status with the same name, ignoring case, gives 53534.
					if (cur != customStatus) {
						if (name.equalsIgnoreCase(cur.getName())) {
							return 53534;
						}
					}
				}
				AttributeList list = new AttributeList();
				AttributeList data = new AttributeList();
				data.addString("NM_A_SZ_DISPLAY_NAME",0,0,customStatus.getName());
				data.addString("NM_A_SZ_TYPE",0,0,
					Integer.toString(customStatus.getType()));
				if (customStatus.getMessageBody() != null) {
					data.addString("NM_A_SZ_MESSAGE_BODY",0,0,
						customStatus.getMessageBody());
				}
				// The old values go with method 2 and the new values with method 5 in one request.
				// An empty message body is not sent but is still stored locally.
				list.addChildList("NM_A_FA_STATUS",2,0,data);
				data = new AttributeList();
				data.addString("NM_A_SZ_DISPLAY_NAME",0,0,name);
				data.addString("NM_A_SZ_TYPE",0,0,Integer.toString(type));
				if ((messageBody != null) && (messageBody.length() > 0)) {
					data.addString("NM_A_SZ_MESSAGE_BODY",0,0,messageBody);
				}
				list.addChildList("NM_A_FA_STATUS",5,0,data);
				data = new AttributeList();
				data.addChildList("NM_A_FA_CUSTOM_STATUSES",0,0,list);
				Response response = new Response();
				val = this.connection.request("updateattribs",data,response);
				if (val == 0) {
					val = response.getResultCode();
					if (val == 0) {
						customStatus.setName(name);
						customStatus.setType(type);
						customStatus.setMessageBody(messageBody);
					}
				}
			} else {
				val = 53526;
			}
		}
		return val;
	}
	
	/**
	 * <p>Connects to the server, then sends a request to start a
	 * session and authenticate the user.</p>
	 * 
	 * @param cs the contact service that receives the session's events
	 * @param userId the user's identifier
	 * @param password the user's password
	 * @param domain an optional distinguished name sent with the
	 *  request (may be <b>null</b>)
	 * @param hostName the server's host name or address
	 * @param port the server's port number
	 * @return an integer result code, or <b>0</b> if no error occurred
	 */
	public int login(ContactService cs, String userId, String password,
		String domain, String hostName, int port) throws NmException, IOException {
		// The checks run in order. A missing argument gives 53505, an empty user id or password
		// gives 53574, and a live session gives 53581. Only after these is the contact service
		// stored.
		int val, lev;
		Attribute attrib;
		Response response;
		if ((userId == null) || (password == null) || (hostName == null) ||
			(cs == null)) {
			val = 53505;
		} else if ((userId.length() == 0) || (password.length() == 0)) {
			val = 53574;
		} else if ((this.connection != null) && this.connection.isLoggedIn()) {
			val = 53581;
		} else {
			AttributeList list;
			this.backend = cs;
			list = new AttributeList();
			list.addString("NM_A_SZ_USERID",0,0,userId);
			list.addString("NM_A_SZ_CREDENTIALS",0,0,password);
			if (domain != null) {
				list.addString("NM_A_SZ_DN",0,0,domain);
			}
			// Build 10 is sent first; see the retry on 53598 below.
			list.addLong("NM_A_UD_BUILD",0,0,Long.valueOf(10L));
			if ((this.userAgent != null) && (this.userAgent.length() > 0)) {
				list.addString("NM_A_SZ_USER_AGENT",0,0,this.userAgent);
			}
			// The local device state is sent as capabilities only when it is non-zero.
			lev = this.localDevice.getState();
			if (lev != 0) {
				list.addLong("NM_A_UD_CAPABILITIES",0,0,Long.valueOf(lev));
			}
			DeviceLocation location = this.localDevice.getLocation();
			if (location != null) {
				String str = location.getName();
				if (str != null) {
					list.addLong("NM_A_UW_LOC_TYPE",0,0,
						Long.valueOf(location.getType()));
					list.addString("NM_A_SZ_DEV_LOC",0,0,str);
					str = location.getValue();
					if (str != null) {
						list.addString("NM_A_SZ_LOC_TITLE",0,0,str);
					}
				}
			}
			// Any earlier connection is disconnected before the new one is created, so only one
			// connection is ever held.
			if (this.connection != null) {
				this.connection.disconnect(false);
			}
			this.connection = new ServerConnection();
			this.connection.setListener(this);
			response = new Response();
			val = this.connection.login(hostName,port,list,response);
			if (val == 0) {
				val = response.getResultCode();
				// On result code 53598 the login is retried exactly once, over a fresh connection,
				// with build number 9 instead of 10. The same request list is reused, so every
				// other attribute is sent unchanged.
				if (val == 53598) {
					// retry with the older client build number
					attrib = list.findByName("NM_A_UD_BUILD");
					if (attrib != null) {
						attrib.setValue(Long.valueOf(9L));
						response = new Response();
						this.connection.disconnect(false);
						this.connection = new ServerConnection();
						this.connection.setListener(this);
						val = this.connection.login(hostName,port,list,
							response);
						if (val == 0) {
							val = response.getResultCode();
						}
					}
				}
			}
			// Result codes 0 and 53515 both keep the session and load its data. Any other code
			// closes the connection and skips the rest.
			if ((val != 0) && (val != 53515)) {
				this.connection.close();
			} else {

				// This replaces the whole attribute list, so nothing cached from an earlier
				// session survives a successful login.
				this.attributes = response.getData();
				attrib = this.attributes.findByName("NM_A_UD_BUILD");
				if (attrib != null) {
					Long l = (Long)attrib.getValue();
					if ((l != null) && (this.connection != null)) {
						this.connection.setVersion(l.intValue());
					}
				}
				attrib = this.attributes.findByName("NM_A_SZ_DN");
				if (attrib != null) {
					this.userDn = (String)attrib.getValue();
					// An NM_A_SZ_DN attribute with a null value ends the login with 53518, before
					// any session data is loaded.
					if (this.userDn == null) {
						return 53518;
					}
				}
				// With result code 53579 only the build version and DN are taken from the
				// response. Status, devices, contacts, privacy, custom statuses, settings,
				// conversations and the auth flag are not loaded.
				if (val != 53579) {
					attrib = this.attributes.findByName("NM_A_FA_STATUS");
					if ((attrib != null) && (attrib.getValue() != null)) {
						AttributeList stat = 
							(AttributeList)attrib.getValue();
						if (stat != null) {
							attrib = stat.findByName("NM_A_SZ_STATUS");
							if (attrib != null) {
								this.statusCode = Integer.parseInt(
									(String)attrib.getValue());
							}
							attrib = stat.findByName("NM_A_SZ_STATUS_TEXT");
							if (attrib != null) {
								this.statusText = (String)attrib.getValue();
							}
						}
					}
					// The load order matters. loadContactTree needs userDn for the root name.
					// loadPrivacySettings comes after the tree so rule names resolve to contacts
					// already in it instead of new ones. loadConversations depends on the archive
					// setting already being in attributes.
					this.loadDevices();
					this.rootFolder = this.loadContactTree();
					this.loadPrivacySettings();
					this.loadCustomStatuses();
					this.loadClientSettings();
					this.loadConversations();
					this.loadAuthAttribute();
				}
			}
		}
		return val;
	}
	
	/**
	 * <p>Sets the application name sent with the login request.</p>
	 * 
	 * <p>You must call this method <i>before</i> logging in.</p>
	 * 
	 * @param userAgent a string representing the application name
	 * @return an integer result code, or <b>0</b> if no error occurred
	 */
	public int setUserAgent(String userAgent) {
		// The user agent is read only by the next login, so changes are refused with 53581 while
		// connected.
		int val;
		if (this.isConnected()) {
			val = 53581;
		} else {
			this.userAgent = userAgent;
			val = 0;
		}
		return val;
	} 

	/**
	 * <p>Sets or clears the local device's available flag.</p>
	 * 
	 * <p>You must call this method <i>before</i> logging in.</p>
	 * 
	 * @param flag whether the flag is set (<b>true</b>) or cleared (<b>false</b>)
	 * @return an integer result code, or <b>0</b> if no error occurred
	 */
	public int setLocalFlag(boolean flag) {
		// Only bit 1 of the device state changes. For example, state 6 with flag true becomes 7.
		// Changes are refused with 53581 while connected, because the state is sent at login.
		int val;
		if (this.isConnected()) {
			val = 53581;
		} else {
			int cur = this.localDevice.getState();
			cur = flag ? (cur | 1) :
				(cur & ~1);
			this.localDevice.setState(cur);
			val = 0;
		}
		return val;
	} 

	/**
	 * <p>Sets or clears the local device's away flags.</p>
	 * 
	 * <p>You must call this method <i>before</i> logging in.</p>
	 * 
	 * @param flag whether the flags are set (<b>true</b>) or cleared (<b>false</b>)
	 * @param privacy whether the privacy flag is set as well
	 * @return an integer result code, or <b>0</b> if no error occurred
	 */
	public int setLocalFlags(boolean flag, boolean privacy) {
		// Setting adds 2, plus 4 when privacy is true, and never clears 4. Clearing removes both 2
		// and 4 whatever privacy is. For example, 7 cleared becomes 1.
		int val;
		if (this.isConnected()) {
			val = 53581;
		} else {
			int cur = this.localDevice.getState();
			if (flag) {
				cur |= 2;
				if (privacy) {
					cur |= 4;
				}
			} else {
				cur &= ~6;
			}
			this.localDevice.setState(cur);
			val = 0;
		}
		return val;
	}

	/**
	 * <p>Adds a new, custom status to the user's status list.</p>
	 * 
	 * <p>If a custom status with the same name already exists for this user,
	 * the method throws an exception.</p>
	 * 
	 * @param type the basic presence status associated with your custom status
	 * @param name the name associated with the custom status
	 * @param messageBody the text of the status-change; may be 
	 *  <b>null</b>
	 * @return the new {@link com.novell.chat.PresenceStatus} object
	 * @see #updateCustomStatus
	 * @see #removeCustomStatus
	 */
	public PresenceStatus addCustomStatus(int type, String name,
		String messageBody) throws NmException {
		// Unlike the other status methods, this throws NmException carrying the result code
		// instead of returning it. The duplicate check is case-insensitive and covers only the
		// locally known statuses.
		int val = 0;
		PresenceStatus stat = null;
		
		if ((this.connection == null) || (name == null) ||
			(name.length() == 0)) {
			throw new NmException(53505);
		}

		for (int i=0; i < this.customStatuses.size(); i++) {
			stat = this.customStatuses.elementAt(i);
			if (name.equalsIgnoreCase(stat.getName())) {
				throw new NmException(53534);
			}
		}

		AttributeList list = new AttributeList();
		AttributeList data = new AttributeList();
		list.addString("NM_A_SZ_DISPLAY_NAME",0,0,name);
		list.addString("NM_A_SZ_TYPE",0,0,Integer.toString(type));
		if ((messageBody != null) && (messageBody.length() > 0)) {
			list.addString("NM_A_SZ_MESSAGE_BODY",0,0,messageBody);
		}
		data.addChildList("NM_A_FA_STATUS",5,0,list);
		list = new AttributeList();
		list.addChildList("NM_A_FA_CUSTOM_STATUSES",0,0,data);
		Response response = new Response();
		val = this.connection.request("updateattribs",list,response);
		if (val == 0) {
			val = response.getResultCode();
			if (val == 0) {
				stat = new PresenceStatus(type,name,messageBody);
				this.customStatuses.addElement(stat);
			}
		}

		if (val != 0) {
			throw new NmException(val);
		}
		return stat;
	}

	/**
	 * The new contact is cached only if no contact with the same context name is found. A folder
	 * is looked up from the parent id only when none is given, and it may still be null.
	 */
	ContactHandle registerContact(ContactFolder folder, AttributeList list)
		throws NmException {
		ContactHandle contact = this.createContact(list);
		if (this.findContact(contact.getContextName()) == null) {
			this.cacheContact(contact);
		}
		if ((folder == null) && (contact.getParentId() != null)) {
			folder = this.findFolderById(contact.getParentId());
		}
		contact.setFolder(folder);
		return contact;
	}

	/**
	 * Notifies the contact service. For internal use only.
	 */
	@Override
	public void onReset() {
		this.backend.onReset();
	}

	/**
	 * <p>Records acknowledgement and error statuses, then passes the
	 * status to the contact service.</p>
	 * 
	 * @param type which settings changed
	 */
	@Override
	public void onSettingsChange(int type) {
		// Values 2 and 4 are recorded; every value is passed on.
		switch (type) {
			case 2:
				this.ackReceived = true;
				break;
			case 4:
				this.errorReceived = true;
				break;
			default:
				break;
		}
		this.backend.onSettingsChange(type);
	}

	/**
	 * put runs before the comparison, so on the 53522 path the new record has already replaced the
	 * old one in the map. Registering the same instance twice is accepted.
	 */
	synchronized void registerUser(ContactEntry record) throws NmException {
		if (record != null) {
			ContactEntry old = null;
			old = this.userRecords.put(record.getName().toLowerCase(),record);
			if ((old != null) && (old != record)) {
				System.out.println("New user record is different");
				throw new NmException(53522);
			}
		}
	}

	/**
	 * Conferences are keyed by the first 32 characters of their object id, so any id passed here
	 * must have at least 32 characters or substring throws StringIndexOutOfBoundsException. Two
	 * ids that share the first 32 characters map to the same entry, and the later conference
	 * replaces the earlier one. findConference and removeConversation use the same key rule.
	 */
	void addConversation(Conference conf) {
		this.conversations.put(
			conf.getObjectId().substring(0,32),conf);
	}

	void addContact(ContactHandle entry) {
		if (entry != null) {
			String str = entry.getContextName().toLowerCase();
			ContactEntry user = this.userRecords.get(str);
			if (user == null) {
				user = entry.getRecord();
				this.userRecords.put(str,user);
			}
			this.cacheContact(entry);
		}
	}

	/**
	 * <p>Passes new flags for a contact to the contact service.</p>
	 * 
	 * @param entry the contact
	 * @param flags an integer representing the current state of
	 *  the contact
	 */
	public void setContactFlags(ContactHandle entry, int flags) {
		this.backend.onStatusChange(entry,flags,null);
	}

	/**
	 * Only method 5 entries are applied. Known contacts and folders are updated in place, and new
	 * ones go under their parent folder, or under the root when the parent is not a direct
	 * subfolder.
	 */
	void applyContactList(AttributeList attributes) throws NmException {
		Attribute attrib = attributes.
			findByName("NM_A_FA_CONTACT_LIST");
		if ((attrib != null) && (attrib.getValue() != null)) { 
			AttributeList list = (AttributeList)attrib.getValue();
			for (int i=0; i < list.size(); i++) {
				attrib = (Attribute)list.getItem(i);
				String str = attrib.getName();
				if (str.equals("NM_A_FA_CONTACT")) {
					if (attrib.getMethod() == 5) {
						AttributeList props = (AttributeList)attrib.getValue();
						attrib = props.findByName("NM_A_SZ_OBJECT_ID");
						if ((attrib != null) && (attrib.getValue() != null)) {
							ContactHandle contact = this.
								getContactById((String)attrib.getValue());
							ContactFolder folder;
							if (contact == null) {
								contact = this.registerContact(null,props);
								folder = this.
									findFolderById(contact.getParentId());
								if (folder == null) {
									folder = this.rootFolder;
								}
								folder.addContact(contact);
							} else {
								contact.loadAttributes(props);
							}
						}
					}
				} else if (str.equals("NM_A_FA_FOLDER")) {
					if (attrib.getMethod() == 5) {
						AttributeList props = (AttributeList)attrib.getValue();
						attrib = props.findByName("NM_A_SZ_OBJECT_ID");
						if ((attrib != null) && (attrib.getValue() != null)) {
							ContactFolder folder = this.findFolderById(
								(String)attrib.getValue());
							if (folder == null) {
								folder = this.buildFolder(props);
								ContactFolder parent = this.findFolderById(
									folder.getParentId());
								if (parent == null) {
									parent = this.rootFolder;
								}
								parent.addSubfolder(folder);
							} else {
								folder.updateFromProperties(props);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * <p>Handles a status change of the current user or of another user.</p>
	 * 
	 * @param contactId the internal user identifier for the contact
	 * @param partType the new status
	 * @param partState an optional status text (may be <b>null</b>)
	 * @param partFlags the new flags
	 */
	@Override
	public void onStatusChange(String contactId, int partType,
		String partState, int partFlags) {
		String str = contactId;
		// Events about the current user update the session's own status and device state and leave
		// userRecords untouched. Other users are tracked under their lower-cased id.
		if (this.getUserDn().equalsIgnoreCase(str)) {
			this.statusCode = partType;
			this.statusText = partState;
			this.localDevice.setState(partFlags);
		} else {
			str = str.toLowerCase();
			ContactEntry user = this.userRecords.get(str);
			if (user == null) {
				user = new ContactEntry(this,str);
				this.userRecords.put(str,user);
			} else if (partType == 1) {
				if (user.peekStatus() == 1) {
					return;
				}
			}
			user.setStatus(partType,partState,partFlags);
		}
		ContactHandle contact = this.findContact(str);
		if (contact == null) {
			contact = this.createContactByName(str);
		}
		this.backend.onStatusChange(contact,partType,partState);
	}

	/**
	 * <p>Passes a notice for a known conference to the contact service.</p>
	 * 
	 * @param contactId the internal user identifier for the contact
	 * @param partId the conference identifier
	 */
	@Override
	public void onTyping(String contactId, String partId) {
		Conference conf = this.findConference(partId);
		if (conf != null) {
			ContactHandle contact = this.findContact(contactId);
			if (contact == null) {
				contact = this.createContactByName(contactId);
			}
			this.backend.onTyping(contact,conf);
		}
	}

	/**
	 * <p>Handles a contact leaving a conference; a two-party conference
	 * is closed instead.</p>
	 * 
	 * @param contactId the internal user identifier for the contact
	 * @param partId the conference identifier
	 * @param flags the new conference flags
	 */
	@Override
	public void onConferenceLeave(String contactId, String partId, int flags) {
		boolean flag = false;
		Conference conf = this.findConference(partId);
		if (conf != null) {
			conf.setFlags(flags);
			// A conference that is not multiparty is closed instead of losing a participant once
			// participants plus invitees are at most 2. For example, one participant plus one
			// invitee gives 2 and closes it. The contact is released on both paths.
			if (!conf.isMultiparty()) {
				if ((conf.getParticipantCount() +
					conf.getInviteeCount()) <= 2) {
					flag = true;
				}
			}
			ContactHandle contact = this.findContact(contactId);
			if (contact == null) {
				contact = this.createContactByName(contactId);
			}
			if (!flag) {
				conf.removeParticipant(contact);
				contact.getErrorCode();
			}
			contact.release();
			if (flag) {
				conf.close();
			}
			this.backend.onConferenceLeave(contact,conf);
		}
	}

	/**
	 * <p>Handles a contact joining a conference. An unknown conference
	 * is created only when the current user is the one joining.</p>
	 * 
	 * @param contactId the internal user identifier for the contact
	 * @param partId the conference identifier
	 * @param newState the conference flags
	 * @param contactState the flags for the joining contact
	 */
	@Override
	public void onConferenceJoin(String contactId, String partId,
		int newState, int contactState) {
		ContactHandle contact = null;
		Conference conf = this.findConference(partId);
		if (conf == null) {
			String myID = this.getUserDn();
			// An event for an unknown conference is dropped unless flag 0x100 is set and the
			// joining contact is the current user. Only then is the conference created, with the
			// current user as its first addressee in state 3.
			if ((newState & 0x100) == 0) {
				return;
			} else if (!contactId.equalsIgnoreCase(myID)) {
				return;
			}
			// The conference is built directly rather than through createConversation, so the
			// archive flag is not added here. The event's flags are used as they are.
			conf = new Conference(this,partId);
			conf.setFlags(newState);
			this.addConversation(conf);
			contact = this.findContact(myID);
			if (contact == null) {
				contact = this.createContactByName(myID);
			}
			conf.addParticipant(contact,3);
		}
		if (contact == null) {
			contact = this.findContact(contactId);
		}
		if (contact == null) {
			contact = this.createContactByName(contactId);
		}
		if (!conf.hasParticipant(contact)) {
			// A contact that was invited is removed from the invitees before being added as an
			// addressee. Otherwise the contact is acquired, and any error from checkError is
			// ignored.
			if (conf.isInvitee(contact)) {
				conf.removeInvitee(contact);
			} else {
				contact.acquire();
				try {
					contact.checkError();
				} catch (Exception e) {
				}
			}
			conf.addParticipant(contact,contactState);
		}
		this.backend.onConferenceJoin(contact,conf);
	}

	/**
	 * <p>Handles an incoming message, creating the conference if needed.</p>
	 * 
	 * @param contactId the internal user identifier for the sender
	 * @param partId the conference identifier
	 * @param attribType the conference flags
	 * @param text the message text
	 */
	@Override
	public void onMessage(String contactId, String partId, int attribType, String text) {
		// A new conference pairs the sender with the current user, both in state 3. The event's
		// flags are applied to both new and known conferences.
		ContactHandle contact = this.findContact(contactId);
		if (contact == null) {
			contact = this.createContactByName(contactId);
		}
		Conference conf = this.findConference(partId);
		if (conf == null) {
			conf = this.createConversation(partId);
			String myID = this.getUserDn();
			ContactHandle me = this.findContact(myID);
			if (me == null) {
				me = this.createContactByName(myID);
			}
			conf.addParticipant(contact,3);
			conf.addParticipant(me,3);
		}
		conf.setFlags(attribType);
		Message message = new Message(this,conf,contact,text);
		this.backend.onMessage(contact,message,conf);
	}

	/**
	 * <p>Handles an incoming message that carries attributes.</p>
	 * 
	 * @param contactId the internal user identifier for the contact
	 * @param text the message text
	 * @param providedMask an integer value passed on with the message
	 * @param providedState a string value passed on with the message
	 * @param msg the message attributes
	 */
	@Override
	public void onNotification(String contactId, String text,
		int providedMask, String providedState, AttributeList msg) {
		ContactHandle contact = this.findContact(contactId);
		if (contact == null) {
			contact = this.createContactByName(contactId);
		}
		try {
			contact.checkError();
		} catch (Exception e) {
		}
		// The message is not tied to a conference.
		Message message = new Message(this,null,contact,text);
		ContactOperation operation = new ContactOperation(this,message,
			providedMask,providedState,msg);
		this.backend.onNotification(contact,operation);
	}

	/**
	 * <p>Handles an incoming message with sender information, creating
	 * the conference if needed.</p>
	 * 
	 * @param senderId the internal user identifier for the sender
	 * @param partId the conference identifier
	 * @param attribType the conference flags
	 * @param message the message text
	 * @param participantId the other participant when the sender is the
	 *  current user (may be <b>null</b>)
	 */
	@Override
	public void onAutoReply(String senderId, String partId,
		int attribType, String message, String participantId) {
		ContactHandle contact = null;
		ContactHandle acc = null;
		ContactHandle participant = this.findContact(senderId);
		if (participant == null) {
			participant = this.createContactByName(senderId);
		}
		Conference conference = this.findConference(partId);
		if (conference == null) {
			conference = this.createConversation(partId);
			String myID = this.getUserDn();
			// When the sender is someone else, the conference pairs the sender with the current
			// user. When the sender is the current user, the other party comes from participantId,
			// and with a null participantId the event is dropped before anything is forwarded.
			if (!senderId.equalsIgnoreCase(myID)) {
				acc = this.findContact(myID);
				if (acc == null) {
					acc = this.createContactByName(myID);
				}
				contact = participant;
			} else {
				if (participantId != null) {
					contact = this.findContact(participantId);
					if (contact == null) {
						contact = this.createContactByName(participantId);
					}
				}
				acc  = contact;
			}
			if (contact == null) {
				return;
			}
			contact.acquire();
			try {
				contact.checkError();
			} catch (NmException e) {
			}
			conference.addParticipant(participant,3);
			conference.addParticipant(acc,3);
		}
		// Messages from a contact the conference reports as known are not forwarded. The flags are
		// left unchanged in that case as well.
		if (conference.isKnownContact(participant)) {
			return;
		}
		conference.setFlags(attribType);
		Message msg = new Message(this,conference,participant,message);
		this.backend.onAutoReply(participant,msg,conference);
	}

	/**
	 * <p>Updates participant flags for a known conference.</p>
	 * 
	 * @param contactId the internal user identifier for the contact
	 * @param partId the conference identifier
	 * @param values attributes holding the participants' DNs and flags
	 */
	@Override
	public void onParticipantFlagsChange(String contactId, String partId,
		AttributeList values) {
		Conference conf = this.findConference(partId);
		if (conf != null) {
			Attribute attrib;
			ContactHandle participant;
			ContactHandle contact = this.findContact(contactId);
			if (contact == null) {
				contact = this.createContactByName(contactId);
			}
			int count = values.size();
			for (int i = 0; i < count; i++) {
				attrib = (Attribute)values.getItem(i);
				String dn = (String)attrib.getValue();
				// Each value is read as a DN. Entries whose DN matches no contact are skipped
				// without creating one, and flag errors from the conference are ignored so the
				// remaining entries are still processed.
				if ((participant = this.findContact(dn)) == null) continue;
				int partType = attrib.getFlags();
				try {
					conf.setParticipantFlags(participant,partType);
				} catch (NmException e) {
				}
				// A flag change for the current user also sets the chat rights of the conference,
				// in addition to going to the contact service.
				if (this.userDn.equalsIgnoreCase(dn)) {
					conf.setChatRights(partType);
				}
				this.backend.onParticipantFlagsChange(contact,conf,participant,partType);
			}
		}
	}
	
	/**
	 * <p>Passes each attribute for a known conference to the contact service.</p>
	 * 
	 * @param contactId the internal user identifier for the contact
	 * @param partId the conference identifier
	 * @param chatAttributes the attributes
	 * @param flags the new conference flags, applied when the server
	 *  supports level <b>6</b>
	 */
	@Override
	public void onChatAttributesChange(String contactId, String partId,
		AttributeList chatAttributes, int flags) {
		Conference conf = this.findConference(partId);
		if (conf != null) {
			// The new conference flags are applied only from server level 6, but every attribute
			// is still passed on, one call each.
			if (this.supportsLevel(6)) {
				conf.setFlags(flags);
			}
			Attribute attrib;
			ContactHandle contact = this.findContact(contactId);
			if (contact == null) {
				contact = this.createContactByName(contactId);
			}
			int count = chatAttributes.size();
			for (int i = 0; i < count; i++) {
				attrib = (Attribute)chatAttributes.getItem(i);
				RoomAttribute roomAttribute = new RoomAttribute(
					attrib.getName(),attrib.getMethod(),(String)attrib.getValue());
				this.backend.onChatAttributesChange(contact,conf,roomAttribute);
			}
		}
	}

	/**
	 * <p>Sets the subject of a known conference.</p>
	 * 
	 * @param contactId the internal user identifier for the contact
	 * @param partId the conference identifier
	 * @param description the new subject
	 */
	@Override
	public void onSubjectChange(String contactId, String partId, String description) {
		Conference conf = this.findConference(partId);
		if (conf != null) {
			conf.setSubject(description);
			ContactHandle contact = this.findContact(contactId);
			if (contact == null) {
				contact = this.createContactByName(contactId);
			}
			this.backend.onSubjectChange(contact,conf,description);
		}
	}

	/**
	 * <p>Handles an invitation to a conference, creating the conference if needed.</p>
	 * 
	 * @param contactId the internal user identifier for the contact
	 * @param partId the conference identifier
	 * @param description the text (may be <b>null</b>)
	 * @param policy the flags for a newly created conference
	 */
	@Override
	public void onConferenceInvite(String contactId, String partId,
		String description, int policy) {
		Conference conf = this.findConference(partId);
		if (conf == null) {
			conf = this.createConversation(partId);
			conf.setFlags(policy);
			String myID = this.getUserDn();
			ContactHandle acc = this.findContact(myID);
			if (acc == null) {
				acc = this.createContactByName(myID);
			}
			conf.addParticipant(acc,3);
		}
		ContactHandle contact = this.findContact(contactId);
		if (contact == null) {
			contact = this.createContactByName(contactId);
		}
		// A null description is passed on as a null message.
		Message msg = (description != null) ?
			new Message(this,conf,contact,description) : null;
		this.backend.onConferenceInvite(contact,msg,conf);
	}

	/**
	 * <p>Renames a chat room.</p>
	 * 
	 * @param contactId the internal user identifier for the contact
	 * @param partId the conference identifier (may be <b>null</b>)
	 * @param oldName the chat's current name
	 * @param newName the chat's new name
	 */
	@Override
	public void onChatRename(String contactId, String partId, String oldName,
		String newName) {
		Conference conf = null;
		ChatRoom chat = null;
		if (partId != null) {
			conf = this.findConference(partId);
			if (conf != null) {
				chat = conf.getChat();
				if (chat != null) {
					// The rename applies only when the chat's current name equals oldName,
					// ignoring case. Without a conference id the chat is looked up in the registry
					// by oldName, and conf stays null in the call to the contact service.
					if (!chat.getDisplayName().equalsIgnoreCase(oldName)) {
						return;
					}
				}
			} else {
				return;
			}
		} else {
			chat = this.findChat(oldName);
		}
		if (chat != null) {
			chat.setDisplayName(newName);
			ContactHandle contact = this.findContact(contactId);
			if (contact == null) {
				contact = this.createContactByName(contactId);
			}
			this.backend.onChatRename(contact,conf,chat,newName,
				oldName);
		}
	}

	/**
	 * <p>Sets the owner and rights of a chat room.</p>
	 * 
	 * @param contactId the internal user identifier for the contact
	 * @param partId the conference identifier (may be <b>null</b>)
	 * @param chatName the chat's name, used when <b>partId</b> is <b>null</b>
	 * @param ownerId the identifier of the new owner
	 * @param chatRights the new chat rights
	 */
	@Override
	public void onChatOwnerChange(String contactId, String partId,
		String chatName, String ownerId, int chatRights) {
		Conference conf = null;
		ChatRoom chat = null;
		if (partId != null) {
			conf = this.findConference(partId);
			// Unlike onChatRename, the chat's current name is not checked here. ownerId is
			// resolved as a contact and becomes the owner.
			if (conf != null) {
				chat = conf.getChat();
			} else {
				return;
			}
		} else {
			chat = this.findChat(chatName);
		}
		if (chat != null) {
			ContactHandle contact = this.findContact(contactId);
			if (contact == null) {
				contact = this.createContactByName(contactId);
			}
			ContactHandle owner = this.findContact(ownerId);
			if (owner == null) {
				owner = this.createContactByName(ownerId);
			}
			chat.setOwner(owner);
			chat.setChatRights(chatRights);
			this.backend.onChatOwnerChange(contact,conf,chat,owner);
		}
	}

	/**
	 * <p>Does nothing.</p>
	 * 
	 * @param partId an identifier
	 * @param changed a flag
	 * @param participants a list of values
	 */
	@Override
	public void onList(String partId, boolean changed, Vector participants) {
	}
	
	/**
	 * <p>Sets the user's presence, status text, and message.</p>
	 * 
	 * @param presenceState the current presence status
	 * @param presenceNote a string containing additional
	 *  information about the availability status (may be
	 *  <b>null</b>)
	 * @param statusMsg an optional message-body to be 
	 *  associated with the availability status (may be
	 *  <b>null</b>)
	 * @return an integer result code, or <b>0</b> if no error occurred
	 */
	public int setUserStatus(int presenceState, String presenceNote,
		String statusMsg) {
		AttributeList list = new AttributeList();
		list.addString("NM_A_SZ_STATUS",0,0,Integer.toString(presenceState));
		if ((presenceNote != null) && (presenceNote.length() > 0)) {
			list.addString("NM_A_SZ_STATUS_TEXT",0,0,presenceNote);
		}
		if ((statusMsg != null) && (statusMsg.length() > 0)) {
			list.addString("NM_A_SZ_MESSAGE_BODY",0,0,statusMsg);
		}
		Response response = new Response();
		// There is no connection check, so this must run after login. Empty note and message are
		// not sent but are stored as given, and local fields change only on success.
		int val = this.connection.request("setstatus",list,response);
		if (val == 0) {
			val = response.getResultCode();
			if (val == 0) {
				this.statusCode = presenceState;
				this.statusText = presenceNote;
				this.statusMessage = statusMsg;
			}
		}
		return val;
	}
	
	/**
	 * Builds a folder from its attributes. For internal use only.
	 * 
	 * @param properties a collection of {@link com.novell.chat.Attribute} 
	 *  objects representing the folder's attributes
	 * @return the new folder, or <b>null</b> if no attributes were given
	 */
	ContactFolder buildFolder(AttributeList properties) {
		return this.createFolder(properties);
	}

	/**
	 * An id of "0", in any case, means the root. Only direct subfolders of the root are searched,
	 * so rootFolder must be loaded and the id must not be null.
	 */
	ContactFolder findFolderById(String id) {
		ContactFolder folder = null;
		if (!id.equalsIgnoreCase("0")) {
			int count = this.rootFolder.getFolderCount();
			for (int i=0; i < count; i++) {
				folder = this.rootFolder.getSubfolder(i);
				if ((folder != null) &&
					folder.getObjectId().equalsIgnoreCase(id)) {
					return folder;
				}
			}
			folder = null;
		} else {
			folder = this.rootFolder;
		}
		return folder;
	}

	/**
	 * <p>Handles the end of the session: disposes the user records and
	 * closes all conferences.</p>
	 */
	@Override
	public void onClosed() {
		// Records are disposed but stay in userRecords. Conferences are marked closed and the map
		// is cleared.
		Enumeration<ContactEntry> records;
		Enumeration<Conference> conferences;
		if (this.userRecords != null) {
			records = this.userRecords.elements();
			if (records != null) 
				while (records.hasMoreElements()) {
					records.nextElement().reset();
				}
		}
		if (this.conversations != null) { 
			conferences = this.conversations.elements();
			if (conferences != null) {
				while (conferences.hasMoreElements()) {
					Conference room = conferences.nextElement();
					room.markClosed();
				}
			}
			this.conversations.clear();
		}
		this.backend.onClosed();
	}

	void removeConversation(Conference conf) {
		this.conversations.remove(
			conf.getObjectId().substring(0,32));
	}

	/**
	 * <p>Passes an event for a known conference to the contact service.</p>
	 * 
	 * @param contactId the internal user identifier for the contact
	 * @param partId the conference identifier
	 */
	@Override
	public void onTypingStopped(String contactId, String partId) {
		Conference conf = this.findConference(partId);
		if (conf != null) {
			ContactHandle contact = this.findContact(contactId);
			if (contact == null) {
				contact = this.createContactByName(contactId);
			}
			this.backend.onTypingStopped(contact,conf);
		}
	}

	/**
	 * <p>Closes a known conference and passes the event on.</p>
	 * 
	 * @param contactId the internal user identifier for the contact
	 * @param partId the conference identifier
	 * @param code an integer value passed on to the contact service
	 * @param text the message text
	 */
	@Override
	public void onConferenceClosedWithMessage(String contactId, String partId, int code,
		String text) {
		// The conference is closed before the contact service is notified.
		Conference conf = this.findConference(partId);
		if (conf != null) {
			conf.close();
			ContactHandle contact = this.findContact(contactId);
			if (contact == null) {
				contact = this.createContactByName(contactId);
			}
			Message message = new Message(this,null,
				contact,text);
			this.backend.onConferenceClosedWithMessage(contact,conf,code,message);
		}
	}

	/**
	 * <p>Checks the server's current level.</p>
	 * 
	 * @param level an integer representing a server level
	 * @return <b>true</b> if the server version is equal or is a newer
	 *  version than the supplied level.
	 */
	public boolean supportsLevel(int level) {
		// For example, a server at version 5 supports level 1 but not level 6. With no connection
		// the level is 0.
		return (level <= this.getServerLevel());
	}

	/**
	 * <p>Handles the invitation of a contact to a conference, creating the
	 * conference if needed.</p>
	 * 
	 * @param contactId the internal user identifier for the contact
	 * @param partId the conference identifier
	 */
	@Override
	public void onConferenceInviteNotify(String contactId, String partId) {
		Conference conf = this.findConference(partId);
		if (conf == null) {
			conf = this.createConversation(partId);
			ContactHandle acc = this.findContact(this.getUserDn());
			if (acc == null) {
				acc = this.createContactByName(this.getUserDn());
			}
			conf.addParticipant(acc,3);
		}
		ContactHandle contact = this.findContact(contactId);
		if (contact == null) {
			contact = this.createContactByName(contactId);
		}
		// The contact becomes an invitee only if it is neither invited nor joined already. The
		// contact service is notified in every case.
		if (!conf.isInvitee(contact) && !conf.hasParticipant(contact)) {
			conf.addInvitee(contact);
			try {
				contact.checkError();
			} catch (Exception e) {
			}
			contact.acquire();
		}
		this.backend.onConferenceInviteNotify(contact,conf);
	}
	
	/**
	 * <p>Ends an existing instant messaging session and closes the connection.</p>
	 * 
	 * @return an integer result code, or <b>0</b> if no error occurred
	 */
	public int logout() {
		// The logout request is sent only while logged in, but the connection is closed in every
		// case. With no connection the result is 0.
		int val = 0;
		if (this.connection != null) {
			if (this.isConnected()) {
				Response response = new Response();
				val = this.connection.request("logout",null,response);
				if (val == 0) {
					val = response.getResultCode();
				}
			}
			this.connection.close();
		}
		return val;
	}

	/**
	 * <p>Gets a reference to a contact folder by name, if the 
	 * contact folder exists.</p>
	 * 
	 * <p>If more than one folder has the same name, the method uses the 
	 * first matching value it finds. An empty or <b>null</b> name
	 * returns the root folder.</p>
	 * 
	 * @param name the contact folder's name
	 */
	public ContactFolder findFolderByName(String name) {
		// An empty or null name returns the root. Otherwise only direct subfolders are searched,
		// names are compared ignoring case, and the first match wins.
		ContactFolder folder = null;
		if ((name == null) || (name.length() == 0)) {
			folder = this.rootFolder;
		} else {
			int count = this.rootFolder.getFolderCount();
			for (int i=0; i < count; i++) {
				folder = this.rootFolder.getSubfolder(i);
				if ((folder != null) && folder.getDisplayName().
					equalsIgnoreCase(name)) {
					return folder;
				}
			}
			folder = null;
		}
		return folder;
	}

	/**
	 * <p>Closes the conference, if one is given and known, and passes the
	 * event to the contact service.</p>
	 * 
	 * @param contactId the internal user identifier for the contact
	 * @param conferenceId the conference identifier (may be empty)
	 */
	@Override
	public void onConferenceClosed(String contactId, String conferenceId) {
		Conference conf = null;
		ContactHandle contact = this.findContact(contactId);
		if (contact == null) {
			contact = this.createContactByName(contactId);
		}
		// The contact service is told even when the id is empty or the conference is unknown; the
		// conference is then null.
		if (!EncodingChecks.isEmptyValue(conferenceId)) {
			conf = this.findConference(conferenceId);
			if (conf != null) {
				conf.close();
			}
		}
		this.backend.onConferenceClosed(contact,conf);
	}

	/**
	 * <p>Gets reference to a saved contact, if the contact exists.</p>
	 * 
	 * @param cn the identifier of the contact
	 * @return a {@link com.novell.chat.ContactHandle} representing the 
	 * results of the search, or <b>null</b>
	 * @see #getContactByName
	 * @see #getContactById
	 */
	public ContactHandle findContact(String cn) {
		// Search order is the root folder, then each direct subfolder, then the name cache. Only
		// the cache lookup lower-cases the name. A null name throws NullPointerException once the
		// tree search finds nothing.
		ContactHandle value = null;
		if (this.rootFolder != null) {
			value = this.rootFolder.findContactByDn(cn);
			if (value == null) {
				int count = this.rootFolder.getFolderCount();
				for (int i = 0; i < count; i++) {
					ContactFolder folder = this.rootFolder.getSubfolder(i);
					value = folder.findContactByDn(cn);
					if (value != null) break;
				}
			}
		}
		if (value == null) {
			value = this.contactsByName.get(cn.toLowerCase());
		}
		return value;
	}

	/**
	 * <p>Handles an invitee leaving a known conference; a two-party
	 * conference is closed.</p>
	 * 
	 * @param contactId the internal user identifier for the contact
	 * @param partId the conference identifier
	 */
	@Override
	public void onConferenceReject(String contactId, String partId) {
		Conference conf = this.findConference(partId);
		if (conf != null) {
			ContactHandle contact = this.findContact(contactId);
			if (contact == null) {
				contact = this.createContactByName(contactId);
			}
			contact.release();
			contact.getErrorCode();
			conf.removeInvitee(contact);
			// The threshold here is at most 1, counted after the invitee has been removed. For
			// example, one remaining participant and no invitees gives 1 and closes the
			// conference.
			if (!conf.isMultiparty()) {
				if ((conf.getParticipantCount() +
					conf.getInviteeCount()) <= 1) {
					conf.close();
				}
			}
			this.backend.onConferenceReject(contact,conf);
		}
	}
	
	/**
	 * <p>Checks to see if the user is logged in.</p>
	 * 
	 * @return <b>true</b> if the client is logged in; otherwise,
	 *  it returns <b>false</b>
	 * @see com.novell.chat.MessengerClient#login
	 */
	public boolean isConnected() {
		return (this.connection == null) ? false : this.connection.isLoggedIn();
	}

	ServerConnection getConnection() {
		return this.connection;
	}

	/**
	 * rootFolder must be loaded. Only the root and its direct subfolders are searched.
	 */
	ContactHandle getContactById(String id) {
		ContactHandle contact = this.rootFolder.findContactByObjectId(id);
		if (contact == null) {
			int count = this.rootFolder.getFolderCount();
			for (int i = 0; i < count; i++) {
				contact = this.rootFolder.getSubfolder(i).
					findContactByObjectId(id);
				if (contact != null) break;
			}
		}
		return contact;
	}

	/**
	 * The conference is registered in the conversations map, so the id rule of addConversation
	 * applies. Flag 1 is added when archiving is enabled.
	 */
	protected Conference createConversation(String id) {
		Conference conf = new Conference(this,id);
		if (this.isArchiveEnabled()) {
			conf.setFlags(conf.getFlags() | 1);
		}
		this.addConversation(conf);
		return conf;
	}

	/**
	 * <p>Fetches a list of the user's custom status options.</p>
	 * 
	 * <p>Call {@link #fetchCustomStatuses} to refresh the list 
	 * before using this method.</p>
	 * 
	 * @return a collection of {@link com.novell.chat.PresenceStatus}
	 *  objects representing the custom status options
	 * @see #addCustomStatus
	 * @see #removeCustomStatus
	 */
	public Enumeration<PresenceStatus> getCustomStatuses() {
		// This enumerates the live list, which the load and update methods change.
		return this.customStatuses.elements();
	}

	/**
	 * <p>Passes an event for a known conference to the contact service.</p>
	 * 
	 * @param contactId the internal user identifier for the contact
	 * @param partId the conference identifier
	 */
	@Override
	public void onUndeliverable(String contactId, String partId) {
		Conference conf = this.findConference(partId);
		if (conf != null) {
			ContactHandle contact = this.findContact(contactId);
			if (contact == null) {
				contact = this.createContactByName(contactId);
			}
			this.backend.onUndeliverable(contact,conf);
		}
	}

	/**
	 * <p>Sends a request for custom status options to the server and
	 * reloads the custom status options.</p>
	 * 
	 * @return an integer result code, or <b>0</b> if no error occurred
	 * @see #addCustomStatus
	 * @see #removeCustomStatus
	 */
	public int fetchCustomStatuses() {
		int val;
		if (this.connection == null) {
			val = 53505;
		} else {
			Attribute attrib;
			Response response = new Response();
			val = this.connection.request("getcustomstatus",null,response);
			if (val == 0) {
				val = response.getResultCode();
			}
			if (this.attributes != null) {
				attrib = this.attributes.findByName("NM_A_FA_CUSTOM_STATUSES");
				if (attrib != null) {
					this.attributes.removeItem(attrib);
				}
			}
			AttributeList data = response.getData();
			if (data != null) {
				attrib = data.findByName("NM_A_SZ_RESULT_CODE");
				if (attrib != null) {
					data.removeItem(attrib);
				}
				data.copyTo(this.attributes);
			}
			this.loadCustomStatuses();
		}
		return val;
	}

	/**
	 * Only the first 32 characters of the id take part in the lookup, and an id shorter than 32
	 * characters throws StringIndexOutOfBoundsException instead of returning null.
	 */
	Conference findConference(String id) {
		return this.conversations.get(
			id.substring(0,32));
	}

	/**
	 * <p>Passes a message from a contact to the contact service.</p>
	 * 
	 * @param contactId the internal user identifier for the contact
	 * @param text the message text
	 */
	@Override
	public void onBroadcast(String contactId, String text) {
		ContactHandle contact = this.findContact(contactId);
		if (contact == null) {
			contact = this.createContactByName(contactId);
		}
		try {
			contact.checkError();
		} catch (Exception e) {
		}
		Message message = new Message(this,null,contact,text);
		this.backend.onBroadcast(contact,message);
	}

	/**
	 * <p>Passes a message from a contact to the contact service.</p>
	 * 
	 * @param contactId the internal user identifier for the contact
	 * @param text the message text
	 */
	@Override
	public void onSystemMessage(String contactId, String text) {
		ContactHandle contact = this.findContact(contactId);
		if (contact == null) {
			contact = this.createContactByName(contactId);
		}
		try {
			contact.checkError();
		} catch (Exception e) {
		}
		Message message = new Message(this,null,contact,text);
		this.backend.onSystemMessage(contact,message);
	}

	// Creates a user record if needed, and a contact for it.
	ContactHandle createContactByName(String name) {
		// A new ContactHandle is created on every call and replaces any cached contact of the same
		// name. The underlying user record is shared and created only once per lower-cased name.
		String key = name.toLowerCase();
		ContactEntry record = this.userRecords.get(key);
		if (record == null) {
			record = new ContactEntry(this,key);
			this.userRecords.put(key,record);
		}
		ContactHandle contact = new ContactHandle(this,record);
		this.cacheContact(contact);
		return contact;
	}

	ContactEntry getUserRecord(String contact) {
		// Distinguished names are looked up directly by lower-cased key. Any other name is matched by
		// user id across all domains, and the first match wins.
		return EncodingChecks.isDistinguishedName(contact) ?
			this.userRecords.get(contact.toLowerCase()) :
			this.findUser(contact,null);
	}

	/**
	 * Fetches the root contact folder. For internal use only.
	 * 
	 * @return a {@link com.novell.chat.ContactFolder} object, or <b>null</b> 
	 *  if the contact tree has not been loaded
	 */
	public ContactFolder getRootFolder() {
		return this.rootFolder;
	}

	/**
	 * Processes the user's custom statuses. For internal use only.
	 * 
	 * @see #fetchCustomStatuses
	 */
	public void loadCustomStatuses() {
		this.customStatuses.removeAllElements();
		if (this.attributes != null) {
			Attribute attrib = this.attributes.
				findByName("NM_A_FA_CUSTOM_STATUSES");
			if ((attrib != null) && (attrib.getValue() != null)) {
				AttributeList list = (AttributeList)attrib.getValue();
				PresenceStatus stat = null;
				// an entry without a type keeps the previous entry's type
				int type = 0;
				for (int i=0; i < list.size(); i++) {
					String name = null;
					String message = null;
					attrib = (Attribute)list.getItem(i);
					if (attrib != null) {
						if (attrib.getValue() != null) {
							AttributeList item = (AttributeList)attrib.getValue();
							attrib  = item.findByName("NM_A_SZ_TYPE");
							if (attrib != null) {
								String strType = (String)attrib.getValue();
								// A type that is present but not numeric becomes 4. For example,
								// types "2", missing, "x" give 2, 2 and 4.
								type = 4;
								try {
									type = Integer.parseInt(strType);
								} catch (Exception e) {};
							}
							attrib = item.
								findByName("NM_A_SZ_DISPLAY_NAME");
							if ((attrib != null) &&
								(attrib.getValue() != null)) {
								name = (String)attrib.getValue();
							}
							attrib = item.
								findByName("NM_A_SZ_MESSAGE_BODY");
							if ((attrib != null) &&
								(attrib.getValue() != null)) {
								message = (String)attrib.getValue();
							}
							stat = new PresenceStatus(type,name,message);
							this.customStatuses.addElement(stat);
						}
					}
				}
			}
		}
	}

	/**
	 * <p>Tries to find an existing contact record, or to build one from
	 * data retrieved from the server.</p>
	 * 
	 * <p>A name that is not a distinguished name may carry a domain after an
	 * <code>@</code> (at sign). If no cached user record matches, a
	 * <b>getdetails</b> request is sent to obtain the contact information.</p>
	 * 
	 * @param cn a string representing the user's name or distinguished name
	 * @return a {@link com.novell.chat.ContactHandle} representing 
	 *  the query results
	 * @exception NmException thrown if the name is empty or malformed,
	 *  or if the <b>getdetails</b> request returns an error
	 */
	public ContactHandle getContactByName(String cn) throws NmException {
		String strid;	// retrieved user contextName
		Response response;
		int val;
		AttributeList list = null;
		if ((cn == null) || (cn.length() == 0)) {
			throw new NmException(53505);
		} else {
			strid = cn.toLowerCase();
			// A name that is not a distinguished name may carry a domain. For example, "jdoe@acme" is
			// looked up as user "jdoe" in domain "acme", while "@acme" is rejected with 53505. An
			// distinguished name is looked up directly as a lower-cased key.
			if (!EncodingChecks.isDistinguishedName(strid)) {
				String domain = null;
				int index = strid.indexOf("@");
				if (index != -1) {
					if (index > 0) {
						domain = strid.substring(index + 1);
						strid = strid.substring(0,index);
					} else {
						throw new NmException(53505);
					}
				}
				ContactEntry value = this.findUser(strid,domain);
				if (value != null) {
					strid = value.getName();
				} else {
					list = new AttributeList();
					list.addString("NM_A_SZ_USERID",0,0,strid);
				}
			} else {
				ContactEntry value = this.userRecords.get(strid);
				if (value == null) {
					list = new AttributeList();
					list.addStringMultiValue("NM_A_SZ_DN",0,0,strid);
				}
			}
		}
		// getdetails is sent only when no cached record matched and a connection exists. With no
		// connection, the method falls through to a contact built from the local name alone.
		if ((list != null) && (this.connection != null)) {
			response = new Response();
			val = this.connection.request("getdetails",list,response);
			if (val == 0) {
				val = response.getResultCode();
				if (val == 0) {
					list = response.getData();
					Attribute attrib =
						list.findByName("NM_A_FA_RESULTS");
					if ((attrib != null) && (attrib.getValue() != null)) {
						list = (AttributeList)attrib.getValue();
						attrib = list.findByName("NM_A_SZ_DN");
						if (attrib != null) {
							if (attrib.getValue() != null) {
								// The DN returned by the server replaces the requested name as the
								// key for the new record and for the final lookup.
								strid = (String)attrib.getValue();
							}
						}
						ContactEntry value = 
							new ContactEntry(this,strid,list);
						if (value != null) {
							this.registerUser(value);
							ContactHandle contact =
								new ContactHandle(this,value);
							if (contact != null)
								this.cacheContact(contact);
						}
					}
				}
				// Only a non-zero result code from the server is thrown here. When the request
				// itself fails, the method goes on to the local lookup below and returns a
				// contact.
				if (val != 0) {
					throw new NmException(val);
				}
			}
		}
		ContactHandle contact = this.findContact(strid);
		if (contact == null) {
			contact = this.createContactByName(strid);
		}
		return contact;
	}

	/**
	 * <p>Rebuilds the list of the user's devices from the login attributes.</p>
	 * 
	 * @see #getDeviceCount
	 */
	public void loadDevices() {
		// A device defaults to type 1 with zero for the other numbers. NM_A_B_MYDEVICE equal to 1
		// marks the current device, and a location is attached only when NM_A_SZ_DEV_LOC is
		// present.
		DeviceInfo device;
		Attribute attr1;
		DeviceLocation location;
		this.devices.removeAllElements();
		if (this.attributes != null) {
			Attribute attrib = this.attributes.
				findByName("NM_A_FA_DEVICE_LIST");
			if ((attrib != null) && (attrib.getValue() != null)) {
				AttributeList list = (AttributeList)attrib.getValue();
				for (int i=0; i < list.size(); i++) {
					String deviceName = null;
					String address = null;
					String agent = null;
					String locName = null;
					String locTitle = null;
					int devType = 1;
					int locType = 0;
					long devLogin = 0;
					int buildNum = 0;
					int status = 0;
					boolean isCurrentDevice = false;
					attrib  = (Attribute)list.getItem(i);
					if (attrib != null) {
						if (attrib.getValue() != null) {
							AttributeList item = (AttributeList)attrib.getValue();
							attr1 = item.
								findByName("NM_A_B_MYDEVICE");
							if (attr1 != null) {
								Long myDevice = (Long)attr1.getValue();
								if (myDevice.intValue() == 1) {
									isCurrentDevice = true;
								}
							}
							attr1 = item.
								findByName("NM_A_SZ_DEVICE_NAME");
							if ((attr1 != null) && 
								(attr1.getValue() != null)) {
								deviceName = (String)attr1.getValue();
							}
							attr1 = item.
								findByName("NM_A_SZ_DEVICE_ADDRESS");
							if ((attr1 != null) && 
								(attr1.getValue() != null)) 
							{
								address = (String)attr1.getValue();
							}
							attr1 = item.findByName("NM_A_SZ_USER_AGENT");
							if ((attr1 != null) && (attr1.getValue() != null))
								agent = (String)attr1.getValue();
							attr1 = item.findByName("NM_A_UD_BUILD");
							if (attr1 != null) {
								Long build = (Long)attr1.getValue();
								buildNum = build.intValue();
							}
							attrib = item.
								findByName("NM_A_UD_DEVICE_TYPE");
							if (attrib != null){
								Long deviceType = (Long)attrib.getValue();
								devType = deviceType.intValue();
							}
							attr1 = item.
								findByName("NM_A_UD_DEVICE_LOGIN");
							if (attr1 != null) {
								Long deviceLogin = (Long)attr1.getValue();
								devLogin = deviceLogin.longValue();
							}
							attrib = item.
								findByName("NM_A_UD_CAPABILITIES");
							if (attrib != null) {
								Long capabilities = (Long)attrib.getValue();
								status = capabilities.intValue();
							}
							attrib = item.
								findByName("NM_A_SZ_DEV_LOC");
							if (attrib != null) {
								locName = (String)attrib.getValue();
								attrib = item.
									findByName("NM_A_SZ_LOC_TITLE");
								if (attrib != null) {
									locTitle = (String)attrib.getValue();
								}
								attrib = item.
									findByName("NM_A_UW_LOC_TYPE");
								if (attrib != null) {
									Long type = (Long)attrib.getValue();
									locType = type.intValue();
								}
								location = new DeviceLocation(locName,locType,locTitle);
							} else {
								location = null;
							}
							device = new DeviceInfo(isCurrentDevice,
								buildNum,devType,devLogin,address,
								deviceName,agent);
							if (device != null) {
								device.setState(status);
								if (location != null) {
									device.setLocation(location);
								}
								this.devices.addElement(device);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * <p>Fetches the user's privacy settings from the server and
	 * reloads the allow and deny rules.</p>
	 * 
	 * @return an integer result code, or <b>0</b> if no error occurred
	 */
	public int fetchPrivacy() {
		int val;
		if (this.connection == null) {
			val = 53505;
		} else {
			Attribute attrib;
			Response response = new Response();
			val = this.connection.request("getprivacy",null,response);
			if (val == 0) {
				val = response.getResultCode();
			}
			if (this.attributes != null) {
				// All nine privacy attributes are removed before the merge, so a setting missing
				// from the response does not survive from the previous load.
				attrib = this.attributes.findByName("nnmBlocking");
				if (attrib != null) {
					this.attributes.removeItem(attrib);
				}
				attrib = this.attributes.findByName("nnmBlockingAllowList");
				if (attrib != null) {
					this.attributes.removeItem(attrib);
				}
				attrib = this.attributes.findByName("nnmBlockingAllowExtList");
				if (attrib != null) {
					this.attributes.removeItem(attrib);
				}
				attrib = this.attributes.findByName("nnmBlockingAdminAllowList");
				if (attrib != null) {
					this.attributes.removeItem(attrib);
				}
				attrib = this.attributes.findByName("nnmBlockingAdminAllowExtList");
				if (attrib != null) {
					this.attributes.removeItem(attrib);
				}
				attrib = this.attributes.findByName("nnmBlockingDenyList");
				if (attrib != null) {
					this.attributes.removeItem(attrib);
				}
				attrib = this.attributes.findByName("nnmBlockingDenyExtList");
				if (attrib != null) {
					this.attributes.removeItem(attrib);
				}
				attrib = this.attributes.findByName("nnmBlockingAdminDenyList");
				if (attrib != null) {
					this.attributes.removeItem(attrib);
				}
				attrib = this.attributes.findByName("nnmBlockingAdminDenyExtList");
				if (attrib != null) {
					this.attributes.removeItem(attrib);
				}
			}
			// The result code attribute is dropped before the merge so it never becomes part of
			// the session attributes. The same step appears in every fetch method.
			AttributeList data = response.getData();
			if (data != null) {
				attrib = data.findByName("NM_A_SZ_RESULT_CODE");
				if (attrib != null) {
					data.removeItem(attrib);
				}
				data.copyTo(this.attributes);
			}
			this.loadPrivacySettings();
		}
		return val;
	}

	/**
	 * Loads the contact tree. For internal use only.
	 * 
	 * @return the new root {@link com.novell.chat.ContactFolder} object
	 */
	public ContactFolder loadContactTree() throws NmException {
		// The tree is rebuilt from scratch on every call. The root always has object id "0" and
		// takes the user's DN as its name, so userDn must already be set.
		this.rootFolder = new ContactFolder(this,"0");
		this.rootFolder.rename(this.getUserDn());
		if (this.attributes != null) {
			Attribute attrib = this.attributes.
				findByName("NM_A_FA_CONTACT_LIST");
			if ((attrib != null) && (attrib.getValue() != null)) {
				AttributeList list = (AttributeList)attrib.getValue();
				if (list != null) {
					// The list is read in order. A contact finds its parent folder only if that
					// folder came earlier in the list, and a contact whose parent is not found is
					// logged and left out of the tree. Folders are only ever added directly under
					// the root.
					for (int i=0; i < list.size(); i++) {
						attrib = (Attribute)list.getItem(i);
						if (attrib.matchesName("NM_A_FA_FOLDER")) {
							ContactFolder folder = this.createFolder((AttributeList)attrib.getValue());
							this.rootFolder.addSubfolder(folder);
						} else if (attrib.matchesName("NM_A_FA_CONTACT")) { 
							ContactHandle contact = this.createContact((AttributeList)attrib.getValue());
							ContactFolder folder = this.findFolderById(contact.getParentId());
							if (folder != null) {
								contact.setFolder(folder);
								folder.addContact(contact);
							} else {
								System.out.println("Error: Failed to find parent folder for " + contact.getContextName());
							}
						}
					}
				}
			}
		}
		return this.rootFolder;
	}

	/**
	 * <p>Fetches a contact list from the server and rebuilds the
	 * contact tree.</p>
	 * 
	 * @return an integer result code, or <b>0</b> if no error occurred
	 * @see #findContact
	 * @see #findFolderByName
	 * @see #getRootFolder
	 */
	public int fetchContacts() throws NmException {
		// The contact tree is rebuilt whatever the result code. If the response carried no list,
		// the new tree is empty, because the old list was already removed.
		int val = 0;
		if (this.connection == null) {
			val = 53505;
		} else {
			Attribute attrib;
			Response response = new Response();
			val = this.connection.request("getcontacts",null,response);
			if (val == 0) {
				val = response.getResultCode();
			}
			if (this.attributes != null) {
				attrib = this.attributes.findByName("NM_A_FA_CONTACT_LIST");
				if (attrib != null) {
					this.attributes.removeItem(attrib);
				}
			}
			AttributeList data = response.getData();
			if (data != null) {
				attrib = data.findByName("NM_A_SZ_RESULT_CODE");
				if (attrib != null) {
					data.removeItem(attrib);
				}
				data.copyTo(this.attributes);
			}
			this.rootFolder = this.loadContactTree();
		}
		return val;
	}

	/**
	 * <p>Checks the connection's security state.</p>
	 * 
	 * @return <b>true</b> if a connection exists and is secure; <b>false</b>
	 *  otherwise
	 */
	public boolean isLoggedIn() {
		// This reports whether the connection is secure. Use isConnected for the session state.
		return (this.connection != null) ? this.connection.isSecure() : false;
	}

	/**
	 * <p>Gets the server address of the connection.</p>
	 * 
	 * @return a {@link com.novell.chat.ConnectionInfo} object, or <b>null</b>
	 *  if there is no connection
	 */
	public ConnectionInfo getConnectionInfo() {
		return (this.connection != null) ? this.connection.getServerAddress() : null;
	}

	/**
	 * <p>Checks to see whether archiving is enabled for the system.</p>
	 * 
	 * @return <b>true</b> if archiving is enabled for the system;
	 *  otherwise, it returns <b>false</b>
	 */
	public boolean isArchiveEnabled() {
		Attribute attrib;
		
		// Only the value "1", compared ignoring case, enables archiving.
		attrib = this.attributes.findByName("nnmArchive");
		return ((attrib != null) && ((String)attrib.getValue()).
			equalsIgnoreCase("1"));
	}

	/**
	 * <p>Returns an integer representing the user's presence status.</p>
	 * 
	 * @return an integer representing the user presence status
	 */
	public int getStatusCode() {
		return this.statusCode;
	}
	
	/**
	 * <p>Returns the text associated with the user's presence status.</p>
	 * 
	 * @return the status text, or <b>null</b>
	 */
	public String getStatusText() {
		return this.statusText;
	}

	/**
	 * <p>Returns the message body associated with the user status.</p>
	 * 
	 * @return a string representing the status message
	 */
	public String getStatusMessage() {
		return this.statusMessage;
	}

	/**
	 * <p>Fetches the user's full name from the login attributes.</p>
	 * 
	 * @return the user's full name
	 * @see #getGivenName
	 * @see #getSurname
	 */
	public String getFullName() {
		// A list value yields its first element. The result is null when attributes are missing or
		// the name is absent.
		String given;
		if (this.attributes == null) {
			given = null;
		} else {
			Attribute attrib;
			given = null;
			AttributeList list;
			attrib = this.attributes.findByName("Full Name");
			if (attrib != null) {
				if (attrib.getValue() != null) {
					if (attrib.getType() == 12) {
						list = (AttributeList)attrib.getValue();
						attrib = (Attribute)list.getItem(0);
					}
					if (attrib != null) {
						given = (String)attrib.getValue();
					}
				}
			}
		}
		return given;
	}

	/**
	 * <p>Fetches the user's given name from the login attributes.</p>
	 * 
	 * @return the user's given name or first name
	 * @see #getFullName
	 * @see #getSurname
	 */
	public String getGivenName() {
		String given;
		if (this.attributes == null) {
			given = null;
		} else {
			Attribute attrib;
			given = null;
			AttributeList list;
			attrib = this.attributes.findByName("Given Name");
			if (attrib != null) {
				if (attrib.getValue() != null) {
					if (attrib.getType() == 12) {
						list = (AttributeList)attrib.getValue();
						attrib = (Attribute)list.getItem(0);
					}
					if (attrib != null) {
						given = (String)attrib.getValue();
					}
				}
			}
		}
		return given;
	}

	/**
	 * <p>Fetches the user's surname from the login attributes.</p>
	 * 
	 * @return the user's surname
	 * @see #getFullName
	 * @see #getGivenName
	 */
	public String getSurname() {
		String given;
		if (this.attributes == null) {
			given = null;
		} else {
			Attribute attrib;
			given = null;
			AttributeList list;
			attrib = this.attributes.findByName("Surname");
			if (attrib != null) {
				if (attrib.getValue() != null) {
					if (attrib.getType() == 12) {
						list = (AttributeList)attrib.getValue();
						attrib = (Attribute)list.getItem(0);
					}
					if (attrib != null) {
						given = (String)attrib.getValue();
					}
				}
			}
		}
		return given;
	}

	/**
	 * <p>Gets the logged-in user's login name, falling back to the
	 * user's distinguished name.</p>
	 * 
	 * @return the logged-in user's name
	 * @see #getUserDn
	 */
	public String getDisplayName() {
		// With useDomain true, a CN without a host name is returned alone instead of falling back
		// to the DN.
		return this.getLoginName(true);
	}

	/**
	 * <p>Fetches the user's distinguished name (DN) returned at login.</p>
	 * 
	 * @return the user's distinguished name (DN)
	 * @see #getDisplayName
	 */
	public String getUserDn() {
		return this.userDn;
	}

	/**
	 * <p>Checks the server configuration to see whether the user is 
	 * allowed to search the address book.</p>
	 * 
	 * @return <b>true</b> if search is enabled; <b>false</b> otherwise
	 */
	public boolean isSearchEnabled() {
		// Only the value "1", compared ignoring case, enables search.
		Attribute attrib = this.attributes.findByName("nnmQuery");
		if (attrib != null) {
			String str = (String)attrib.getValue();
			if ((str != null) && str.equalsIgnoreCase("1")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * <p>Creates an address-book search.</p>
	 *
	 * @return a {@link com.novell.chat.ContactSearch} object, or <b>null</b>
	 *  if search is not enabled
	 * @see #isSearchEnabled
	 */
	public ContactSearch createSearch() {
		return this.isSearchEnabled() ? new ContactSearch(this) : null;
	}
}

package com.novell.chat;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The Contact entry contains the cached information about the user.
 */
class ContactEntry
{
	/* Reference to the MessengerClient object that manages the chat directory. */
	private MessengerClient client = null;

	/* GroupWise DN of the user. */
	private String dn = null;

	/* User's GroupWise presence status code. */
	private int status = 0;

	/* User's status message. */
	private String statusMessage = null;

	/* User's details. The details are retrieved on demand. */
	private AttributeList details = null;

	/* Indicates if the details for the user are loaded. */
	private boolean detailsLoaded = false;

	/* Display information for the user, keyed by attribute name. */
	private Hashtable displayInfo = new Hashtable();

	/* The reference count for the contact. */
	private int referenceCount = 0;

	/* The hold count for the contact. */
	private int holdCount = 0;

	/* Indicates if the user has been added to the subscription list. */
	private boolean subscribed = false;

	/* Presence state and capabilities advertised by this user */
	private DeviceInfo capabilities = new DeviceInfo();

	/* Time when the status was last fetched for this user. */
	private long lastStatusFetch = 0L;

	/* Indicates if this object has any status information yet. */
	private boolean statusKnown = false;

	/**
	 * Construct the contact entry to represent the user identified by the GroupWise DN.
	 * @param client
	 * 		Reference to the MessengerClient object that manages the chat directory.
	 * @param dn
	 * 		GroupWise DN of the user.
	 */
	public ContactEntry(MessengerClient client, String dn)
	{
		this.client = client;
		// The DN is stored in lower case. A null DN stays null, and then fetchDetails and
		// refreshStatus return 53505 without a request.
		if (dn != null)
			this.dn = dn.toLowerCase();
	}

	/**
	 * Construct the contact entry to represent the user identified by the GroupWise DN, specifying
	 * attributes of the user.
	 * @param client
	 * 		Reference to the MessengerClient object that manages the chat directory.
	 * @param dn
	 * 		GroupWise DN of the user.
	 * @param attrs
	 *		Attributes of the user.
	 */
	public ContactEntry(MessengerClient client, String dn, AttributeList attrs)
	{
		this.client = client;
		if (dn != null)
			this.dn = dn.toLowerCase();
		if (attrs != null)
		{
			// Status, message and capabilities are removed from the caller's list, and whatever is
			// left is kept by reference as the details.
			Attribute item = attrs.findByName("NM_A_SZ_STATUS");
			if (item != null)
			{
				String stat = (String) item.getValue();
				if (stat != null)
					status = Integer.parseInt(stat);
				attrs.removeItem(item);
			}
			item = attrs.findByName("NM_A_SZ_MESSAGE_BODY");
			if (item != null)
			{
				statusMessage = (String) item.getValue();
				attrs.removeItem(item);
			}
			item = attrs.findByName("NM_A_UD_CAPABILITIES");
			if (item != null)
			{
				capabilities.setState(((Long) item.getValue()).intValue());
				attrs.removeItem(item);
			}
			// Details count as loaded only when other attributes remain; otherwise they are
			// fetched on first access.
			if (attrs.size() != 0)
			{
				details = attrs;
				detailsLoaded = true;
				rebuildDisplayInfo();
			}
		}
	}

	/**
	 * Get a string value from the user's attribute list.
	 * @param name
	 * 		The name of the attribute to get.
	 * @return String
	 * 		String value of the attribute.
	 */
	private String getStringAttribute(String name)
	{
		// Once detailsLoaded is set, fetchDetails returns without a request, so a user reported
		// missing is not asked for again.
		if (details == null)
			fetchDetails();
		Attribute item = null;
		if (details != null)
		{
			item = details.findByName(name);
			if (item != null)
			{
				// Type 12 holds a nested attribute list; its first value is used.
				if (item.getType() == 12)
					item = (Attribute) ((AttributeList) item.getValue()).getItem(0);
				if (item != null)
					return (String) item.getValue();
			}
			else
			{
				if (!detailsLoaded)
				{
					fetchDetails();
					if (details != null)
					{
						item = details.findByName(name);
						if (item != null)
						{
							if (item.getType() == 12)
								item = (Attribute) ((AttributeList) item.getValue()).getItem(0);
							if (item != null)
								return (String) item.getValue();
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Fetch details of the user's attribute list.
	 * @return int
	 * 		An int result code. Returns 0 for success or an error code.
	 */
	int fetchDetails()
	{
		// Stays 53505 when there is no client, DN or connection.
		int rc = 53505;
		if (client != null && dn != null && dn.length() != 0)
		{
			if (!detailsLoaded)
			{
				ServerConnection conn = client.getConnection();
				if (conn != null)
				{
					AttributeList parms = new AttributeList();
					parms.addStringMultiValue("NM_A_SZ_DN", 0, 0, dn);
					Response resp = new Response();
					rc = conn.request("getdetails", parms, resp);
					if (rc == 0)
					{
						rc = resp.getResultCode();
						if (rc == 0)
						{
							// With no results list in the reply, detailsLoaded stays false and the
							// next access asks again.
							Attribute item = resp.getData().findByName("NM_A_FA_RESULTS");
							if (item != null && item.getValue() != null)
							{
								details = (AttributeList) item.getValue();
								detailsLoaded = true;
								rebuildDisplayInfo();
							}
						}
						else
						{
							// For 53540 the details are marked loaded with status 6. No further
							// getdetails is sent until setStatus moves the status away from 6.
							if (rc == 53540)
							{
								// User doesn't exist!
								detailsLoaded = true;
								details = null;
								statusMessage = null;
								status = 6;
								capabilities.setState(0);
								capabilities.setLocation(null);
							}
						}
					}
				}
			}
			else
				rc = 0;
		}
		return rc;
	}

	/**
	 * Update the user's presence status, at most once every five minutes.
	 * @return int
	 * 		An int result code. Returns 0 for success or an error code.
	 */
	private int refreshStatus()
	{
		int rc = 53505;
		// Throttled: after an attempt at time t, calls before t + 300000 ms (five minutes) return
		// 0 without asking.
		if (System.currentTimeMillis() < lastStatusFetch + 300000L)
			rc = 0;
		else
		{
			// The time is recorded before the request, so a failed attempt also waits five
			// minutes.
			lastStatusFetch = System.currentTimeMillis();
			if (client != null && dn != null && dn.length() != 0)
			{
				ServerConnection conn = client.getConnection();
				if (conn != null)
				{
					AttributeList parms = new AttributeList();
					parms.addStringMultiValue("NM_A_SZ_DN", 0, 0, dn);
					Response resp = new Response();
					rc = conn.request("getstatus", parms, resp);
					if (rc == 0)
					{
						rc = resp.getResultCode();
						if (rc == 0)
						{
							AttributeList results = resp.getData();
							// Cleared before parsing, so a value missing from the reply becomes 0
							// or null instead of keeping the old one.
							status = 0;
							statusMessage = null;
							capabilities.setState(0);
							Attribute item = results.findByName("NM_A_SZ_STATUS");
							if (item != null)
							{
								String stat = (String) item.getValue();
								if (stat != null)
								{
									status = Integer.parseInt(stat);
									statusKnown = true;
								}
							}
							item = results.findByName("NM_A_SZ_MESSAGE_BODY");
							if (item != null && (String) item.getValue() != null)
								statusMessage = (String) item.getValue();
							item = results.findByName("NM_A_UD_CAPABILITIES");
							if (item != null)
							{
								Long value = (Long) item.getValue();
								if (value != null)
									capabilities.setState(value.intValue());
							}
						}
					}
				}
			}
		}
		return rc;
	}

	/**
	 * Rebuild the display information for the user from the display array in the user's details.
	 */
	private void rebuildDisplayInfo()
	{
		// Cleared first so that keys from earlier details do not survive.
		displayInfo.clear();
		if (details != null)
		{
			Attribute item = details.findByName("NM_A_FA_INFO_DISPLAY_ARRAY");
			if (item != null && item.getValue() != null)
			{
				AttributeList info = (AttributeList) item.getValue();
				for (int i = 0; i < info.size(); i++)
				{
					item = (Attribute) info.getItem(i);
					if (item != null && item.getValue() != null)
					{
						if (item.getType() == 12)
						{
							AttributeList values = (AttributeList) item.getValue();
							String[] attrs = new String[values.size()];
							for (int j = 0; j < values.size(); j++)
							{
								Attribute value = (Attribute) values.getItem(j);
								if (value.getName() != null && value.getValue() != null)
									attrs[j] = (String)value.getValue();
							}
							displayInfo.put(item.getName(), attrs);
						}
						else
						{
							if (item.getName() != null && item.getValue() != null)
								displayInfo.put(item.getName(), new String[] { (String)item.getValue() });
						}
					}
				}
			}
		}
	}

	/** Get the GroupWise DN for the user. */
	public String getName()
	{
		return dn;
	}

	/**
	 * Get the value of a key in the display information for the user. If the display information
	 * is not currently loaded, it is loaded.
	 * @param key
	 * 		The key identifying a user's display information.
	 * @return String
	 * 		The value of the specified key of the display information for the user.
	 */
	public String getDisplayInfo(String key)
	{
		if (details == null)
			fetchDetails();

		Attribute item = null;
		if (details != null)
		{
			item = details.findByName("NM_A_FA_INFO_DISPLAY_ARRAY");
			if (item != null && item.getValue() != null)
			{
				item = ((AttributeList) item.getValue()).findByName(key);
				if (item != null && item.getValue() != null)
				{
					if (item.getType() == 12)
						item = (Attribute) ((AttributeList) item.getValue()).getItem(0);
					if (item.getName() != null && item.getValue() != null)
						return (String) item.getValue();
				}
			}
			if (!detailsLoaded)
			{
				fetchDetails();
				if (details != null)
				{
					item = details.findByName("NM_A_FA_INFO_DISPLAY_ARRAY");
					if (item != null && item.getValue() != null)
					{
						item = ((AttributeList) item.getValue()).findByName(key);
						if (item != null && item.getValue() != null)
						{
							if (item.getType() == 12)
								item = (Attribute) ((AttributeList) item.getValue()).getItem(0);
							if (item.getName() != null && item.getValue() != null)
								return (String) item.getValue();
						}
					}
				}
			}
		}
		return null;
	}

	/** Changes the presence status for the user. */
	public void setStatus(int newStatus, String newMessage, int newCapabilities)
	{
		// Moving off status 6, which means the user was not found, clears detailsLoaded so the
		// details are requested again.
		if (status == 6 && newStatus != 6)
			detailsLoaded = false;
		status = newStatus;
		statusMessage = newMessage;
		capabilities.setState(newCapabilities);
	}

	/** Sets the details for the user. */
	public void setDetails(AttributeList newDetails)
	{
		details = newDetails;
		detailsLoaded = true;
		rebuildDisplayInfo();
	}

	/**
	 * Get the presence status of the user, refreshing it from the server while it is unknown.
	 * @return int
	 * 		The presence status for the user.
	 */ 
	public int getStatus()
	{
		// Status 0 means unknown or reset. It is refreshed when the client supports level 3 or no
		// status has arrived yet, and refreshStatus limits this to once every five minutes.
		if (status == 0)
		{
			if (client.supportsLevel(3) || !statusKnown)
				refreshStatus();
		}
		return status;
	}

	/** Get the display information for a user. */
	public String[] getStringArray(String key)
	{
		// Gives null for an unknown key and the cached array itself for a known one.
		return (String[]) displayInfo.get(key);
	}

	/**
	 * Get the cached presence status of the user without refreshing it.
	 */
	int peekStatus()
	{
		return status;
	}

	/**
	 * Reset the status, the counts and the subscription state of the contact entry.
	 */
	public void reset()
	{
		// Status goes back to 0, so the next getStatus asks the server again, within the
		// five-minute limit.
		setStatus(0, null, 0);
		referenceCount = 0;
		holdCount = 0;
		subscribed = false;
		capabilities.setLocation(null);
	}

	/**
	 * Get the status message for the user, refreshing the status while it is unknown.
	 * @return String
	 * 		The status message.
	 */
	public String getStatusMessage()
	{
		// Unlike getStatus, this refreshes whenever status is 0, whatever level the client
		// supports.
		if (status == 0)
			refreshStatus();
		return statusMessage;
	}

	/**
	 * Tells if the details of the user are loaded.
	 * @return boolean
	 * 		True means the details for the user are loaded. False means the details have not yet been loaded.
	 */
	boolean hasDetails()
	{
		return detailsLoaded;
	}

	/** Get the Common Name of the user.
	  @return String containing the common name of the user.
	  */
	public String getCommonName()
	{
		return getStringAttribute("CN");
	}

	/** Get the authentication attribute of the user.
	  @return String containing the authentication attribute.
	  */
	public String getAuthAttribute()
	{
		return getStringAttribute("NM_A_SZ_AUTH_ATTRIBUTE");
	}

	/** Get the Default Host of the user.
	  @return String containing the default host.
	  */
	public String getDefaultHost()
	{
		return getStringAttribute("NM_A_SZ_DEFAULT_HOST_NAME");
	}

	/** Get the Given Name of the user.
	  @return String containing the given name of the user.
	  */
	public String getGivenName()
	{
		return getStringAttribute("Given Name");
	}

	/** Get the Surname of the user.
	  @return String containing the surname of the user.
	  */
	public String getSurname()
	{
		return getStringAttribute("Surname");
	}

	/** Get the Full Name of the user.
	  @return String containing the full name of the user.
	  */
	public String getFullName()
	{
		return getStringAttribute("Full Name");
	}

	/** Get the EMail of the user.
	  @return String containing the EMail address of the user.
	  */
	public String getEmail()
	{
		return getDisplayInfo("Internet EMail Address");
	}

	/** Get the archive flag of the user.
	  @return String containing the archive flag of the user.
	  */
	public String getArchiveFlag()
	{
		return getStringAttribute("nnmArchive");
	}

	/**
	 * Get the list of keys that are used for the display information for this user.
	 * @return Enumeration
	 * 		List of display information keys for this user.
	 */
	public Enumeration getDisplayKeys()
	{
		return displayInfo.keys();
	}

	// Implementation methods

	/**
	 * Tells if the user is referenced, that is, if the reference count or the hold count is positive.
	 * @return boolean
	 * 		True means the user is referenced.
	 */
	boolean isReferenced()
	{
		// Holds and references are counted apart; either one keeps the user referenced.
		return (holdCount > 0 || referenceCount > 0);
	}

	/**
	 * Subscribe to presence notifications for this user. If the user is not yet referenced,
	 * a notify request is issued. The user's own entry is ignored.
	 * @return int
	 * 		An int result code. Returns 0 for success or an error code.
	 */
	int subscribe()
	{
		ServerConnection conn = client.getConnection();
		int rc = 0;
		// The signed-in user's own entry is neither sent nor counted.
		if (client == null || !client.getUserDn().equalsIgnoreCase(getName()))
		{
			// Only the first reference sends notify. If that request fails, the count is not
			// raised and the error is returned.
			if (!isReferenced())
			{
				AttributeList parms = new AttributeList();
				parms.addString("NM_A_SZ_DN", 0, 0, getName());
				Response resp = new Response();
				rc = conn == null ? 53505 : conn.sendRequest("notify", parms, resp, true);
				if (rc == 0)
				{
					rc = resp.getResultCode();
					if (rc == 0)
						subscribed = true;
				}
			}
			if (rc == 0)
				referenceCount++;
		}
		return rc;
	}

	/**
	 * Unsubscribe from presence notifications for this user.
	 * This method decrements the contact's reference count.
	 * If the user has been added to the subscription list and the reference count for the contact
	 * has reached zero, an unsubscribe request is issued.
	 * @return int
	 * 		An int result code. Returns 0 for success or an error code.
	 */
	int unsubscribe()
	{
		ServerConnection conn = client.getConnection();
		int rc = 0;
		if (client == null || !client.getUserDn().equalsIgnoreCase(getName()))
		{
			// The count never goes below zero.
			if (referenceCount > 0)
				referenceCount--;
			// unsubscribe goes out only when the last reference is dropped while subscribed; if
			// the request fails, subscribed stays true.
			if (referenceCount == 0 && subscribed)
			{
				AttributeList parms = new AttributeList();
				parms.addString("NM_A_SZ_DN", 0, 0, getName());
				Response resp = new Response();
				rc = conn == null ? 53505 : conn.sendRequest("unsubscribe", parms, resp, true);
				if (rc == 0)
					rc = resp.getResultCode();
				if (rc == 0)
					subscribed = false;
			}
		}
		return rc;
	}

	/**
	 * Increment the user's hold count.
	 */
	void addHold()
	{
		holdCount++;
	}

	/**
	 * Decrement the user's hold count. If this results in a zero hold count while references
	 * remain and the user is not subscribed, a notify request is issued.
	 */
	void releaseHold()
	{
		if (holdCount > 0)
			holdCount--;
		// Once the last hold is released, a user still referenced but not subscribed gets a
		// notify. A failed request leaves subscribed false and is not reported.
		if (holdCount == 0 && referenceCount > 0)
		{
			if (!subscribed)
			{
				ServerConnection conn = client.getConnection();
				AttributeList parms = new AttributeList();
				parms.addString("NM_A_SZ_DN", 0, 0, getName());
				Response resp = new Response();
				if (conn != null && conn.sendRequest("notify", parms, resp, true)
						== 0 && resp.getResultCode() == 0)
					subscribed = true;
			}
		}
	}

	/**
	 * Increment the user's reference count. If both the hold count and the reference count are
	 * zero, the local subscribed flag is set.
	 */
	void retain()
	{
		// ContactBatch sends the notify itself; this only records the subscription, and only for
		// the first reference or hold.
		if (holdCount == 0 && referenceCount == 0)
			subscribed = true;
		referenceCount++;
	}

	/**
	 * Decrement the user's reference count. If there are no more references to the user and the
	 * local subscribed flag is set, clear the flag and return true to indicate that an unsubscribe
	 * request should be sent. Otherwise return false.
	 */
	boolean release()
	{
		// Returns true once for each drop to zero, because subscribed is cleared here;
		// ContactBatch.sendUnsubscribe relies on this.
		if (referenceCount > 0)
			referenceCount--;
		if (referenceCount == 0 && subscribed)
		{
			subscribed = false;
			return true;
		}
		return false;
	}

	/**
	 * Unsubscribe the user when the entry is collected while still referenced and subscribed.
	 */
	@Override
	protected void finalize()
	{
		// unsubscribe drops only one reference, so a request is sent only when a single reference
		// is left.
		if (referenceCount > 0)
		{
			if (subscribed)
				unsubscribe();
		}
	}
}

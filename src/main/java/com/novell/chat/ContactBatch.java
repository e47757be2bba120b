package com.novell.chat;

/**
 * Collects DNs so that they go to the server in one notify or unsubscribe request instead of one
 * request per contact.
 */
public class ContactBatch
{
	/* A reference to the MessengerClient object that is associated with the server connection
	   to the GroupWise chat system. */
	private MessengerClient client = null;

	/* Attribute list that contains all the names in the batch. */
	private AttributeList entries = null;

	/**
	 * Construct a contact batch object specifying the client associated with the GroupWise chat system.
	 * @param client
	 * 		The client object associated with the GroupWise chat system.
	 */
	public ContactBatch(MessengerClient client)
	{
		this.client = client;
		this.entries = new AttributeList();
	}

	/** Send a request to the GroupWise chat system to register the users in these entries, to notify
	  the caller of the presence status of the users.
	  @return 0 or an error code.
	  */
	public int sendNotify()
	{
		AttributeList parms = null;
		int failed = 0;

		// 53505 is returned when there is no client or connection; addName returns it for an empty
		// name.
		if (client == null)
			return 53505;
		ServerConnection conn = client.getConnection();
		if (conn == null)
			return 53505;
		if (entries.size() > 0)
		{
			for (int i = 0; i < entries.size(); i++)
			{
				Attribute attr = (Attribute) entries.getItem(i);
				if (attr != null && attr.matchesName("NM_A_SZ_DN"))
				{
					String dn = (String) attr.getValue();
					// The signed-in user's own DN is skipped, compared without case.
					if (!dn.equalsIgnoreCase(client.getUserDn()))
					{
						ContactEntry entry = client.getUserRecord(dn);
						if (entry == null)
						{
							entry = new ContactEntry(client, dn);
							try
							{
								client.registerUser(entry);
							}
							catch (NmException ex)
							{
								// The names retained so far are still sent; this error is returned.
								failed = ex.getErrorCode();
								break;
							}
						}
						// Only contacts with no references or holds yet are sent; the others just
						// have their count raised.
						if (!entry.isReferenced())
						{
							if (parms == null)
								parms = new AttributeList();
							parms.addString("NM_A_SZ_DN", 0, 0, dn);
						}
						// retain runs before the request is sent, so counts rise even if notify
						// then fails.
						entry.retain();
					}
				}
			}
		}
		// When every name was skipped or already referenced, nothing is sent and 0, or the failed
		// registration's error, is returned.
		if (parms != null)
		{
			Response resp = new Response();
			int rc = conn.request("notify", parms, resp);
			// A transport result of 0 is replaced by the server's result code.
			if (rc == 0)
				rc = resp.getResultCode();
			return rc != 0 ? rc : failed;
		}
		else
			return failed;
	}

	/**
	 * Add the context name of the contact to the name collection that will be sent
	 * in the future call to sendNotify.
	 * @param contact
	 * 		The entry for the user
	 * @return 0 or an error code.
	 */
	public int addContact(ContactHandle contact)
	{
		if (contact == null)
			return 53505;
		return addName(contact.getContextName());
	}

	/**
	 * Add the context name to the name collection that will be sent in the future call to sendNotify.
	 * @param name
	 * 		The name.
	 * @return 0 or an error code.
	 */
	public int addName(String name)
	{
		if (name == null || name.length() == 0)
			return 53505;
		// Duplicates are not filtered; a name added twice is retained twice by sendNotify.
		entries.addString("NM_A_SZ_DN", 0, 0, name);
		return 0;
	}

	/** Send a request to unsubscribe the names in the batch that are no longer referenced.
	  @return 0 or an error code.
	  */
	public int sendUnsubscribe()
	{
		AttributeList parms = null;

		if (client == null)
			return 53505;
		ServerConnection conn = client.getConnection();
		if (conn == null)
			return 53505;
		if (entries.size() > 0)
		{
			for (int i = 0; i < entries.size(); i++)
			{
				Attribute attr = (Attribute) entries.getItem(i);
				if (attr != null && attr.matchesName("NM_A_SZ_DN"))
				{
					String dn = (String) attr.getValue();
					if (!dn.equalsIgnoreCase(client.getUserDn()))
					{
						ContactEntry entry = client.getUserRecord(dn);
						if (entry != null)
						{
							// release returns true only when the count reaches zero while
							// subscribed, so only those names are unsubscribed.
							if (entry.release())
							{
								// No references remain, so send the unsubscribe request.
								if (parms == null)
									parms = new AttributeList();
								parms.addString("NM_A_SZ_DN", 0, 0, dn);
							}
						}
					}
				}
			}
		}
		if (parms != null)
		{
			Response resp = new Response();
			int rc = conn.request("unsubscribe", parms, resp);
			if (rc == 0)
				rc = resp.getResultCode();
			return rc;
		}
		else
			return 0;
	}
}

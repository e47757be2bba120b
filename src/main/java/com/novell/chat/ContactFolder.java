package com.novell.chat;

import java.util.Vector;

/**
 * A node of the contact-list tree. Contacts and subfolders share one children vector, with a
 * separate count for each kind. Status bit 0 set means the folder is unsubscribed.
 */
public class ContactFolder
{

	private MessengerClient session = null;
	private String objectId = null;
	private String parentId = null;
	private ContactFolder parent = null;
	private int sequenceNumber = 0;
	/**
	 * -1 means no status is known. It is left out of outgoing "replace" attributes and counted as
	 * 0 when a new status is built.
	 */
	private int status = -1;
	private String displayName = null;
	/**
	 * Contacts and subfolders are mixed here, so the index lookups skip entries of the other kind.
	 */
	private Vector children = null;
	private int contactCount = 0;
	private int folderCount = 0;

	public ContactFolder() {
		super();
		children = new Vector(10);
	}

	public ContactFolder(MessengerClient session, String objectID) {
		super();
		this.session = session;
		objectId = objectID;
		children = new Vector(10);
		// Every folder starts with the root as its parent reference, whatever parentId holds.
		// Outgoing requests use parent.getObjectId(), not parentId.
		parent = session.getRootFolder();
	}

	public ContactFolder(MessengerClient session, String objectID,
						 String parentId, String sequenceNumber,
						 String status, String displayName) {
		super();
		//Store the session
		this.session = session;
		//Store the object id
		objectId = objectID;
		//Store the parent id
		this.parentId = parentId;
		//Store the display name
		this.displayName = displayName;
		//Assign the root folder as the parent
		parent = session.getRootFolder();
		//Parse the sequence number
		try
		{
			// An unparsable or null sequence number becomes 0 and an unparsable status becomes -1,
			// so construction never throws on bad strings.
			this.sequenceNumber = Integer.parseInt(sequenceNumber);
		}
		catch (Exception e) {
			this.sequenceNumber = 0;
		}
		//Parse the status
		try
		{
			this.status = Integer.parseInt(status);
		}
		catch (Exception e) {
			this.status = -1;
		}
		children = new Vector(10);
	}

	/**
	 * Returns the number of subfolders in this folder.
	 */
	public int getFolderCount() {
		return folderCount;
	}

	/**
	 * Changes status bit 0 on the server, then locally. Returns 0 with no request when already in
	 * the wanted state, 53505 for the root and 53532 when the contact list is not allowed.
	 * Otherwise it returns the transport result, or the server result code once the transport
	 * succeeds.
	 */
	public int setSubscribed(boolean subscribed) {
		//Initialize the result
		int result = 0;
		//Get the server connection
		ServerConnection connection = session.getConnection();
		//Check for the root folder
		if (isRoot() == true)
		{
			//Setup the result
			result = 53505;
		}
		else
		{
			//Check the subscribed flag against the current state
			if (subscribed == isSubscribed())
			{
				//Nop; do not perform the update operation
				result = 0;
			}
			//Continue only if the contact list is enabled
			else if (session.isContactListAllowed() == false)
			{
				//Setup the result parameters
				result = 53532;
			}
			else
			{
				//Setup the contact list that we are updating
				AttributeList contactList = new AttributeList();
				//Setup the "replace" folder attributes
				AttributeList replaceAttribs = new AttributeList();
				// The first child list carries the folder's current values and the second the
				// wanted ones. Both send the same object id, parent id, sequence number and name,
				// and differ only in status.
				replaceAttribs.addString("NM_A_SZ_TYPE",
										 0,
										 0,
										 "1");
				if (getStatus() != -1)
				{
					replaceAttribs.addString("NM_A_SZ_STATUS",
											 0,
											 0,
											 Integer.toString(getStatus()));
				}
				replaceAttribs.addString("NM_A_SZ_OBJECT_ID",
										 0,
										 0,
										 getObjectId());
				replaceAttribs.addString("NM_A_SZ_PARENT_ID",
										 0,
										 0,
										 parent.getObjectId());
				replaceAttribs.addString("NM_A_SZ_SEQUENCE_NUMBER",
										 0,
										 0,
										 Integer.toString(sequenceNumber));
				replaceAttribs.addString("NM_A_SZ_DISPLAY_NAME",
										 0,
										 0,
										 displayName);
				contactList.addChildList("NM_A_FA_FOLDER",
										 2,
										 0,
										 replaceAttribs);
				//Setup the "modify" folder attributes
				AttributeList modifyAttributes = new AttributeList();
				modifyAttributes.addString("NM_A_SZ_TYPE",
										   0,
										   0,
										   "1");
				//Setup the status
				int cookedStatus = getStatus();
				// A missing status is built from 0. For example, status -1 with unsubscribe sends
				// "1", and status 7 with subscribe sends "6".
				if (cookedStatus == -1) {
					cookedStatus = 0;
				}
				if (subscribed == false)
				{
					cookedStatus |= 0x00000001;//Bit 0
				}
				else
				{
					cookedStatus &= 0xFFFFFFFE;//Bit 0
				}

				modifyAttributes.addString("NM_A_SZ_STATUS",
										   0,
										   0,
										   Integer.toString(cookedStatus));
				modifyAttributes.addString("NM_A_SZ_OBJECT_ID",
										   0,
										   0,
										   getObjectId());
				modifyAttributes.addString("NM_A_SZ_PARENT_ID",
										   0,
										   0,
										   parent.getObjectId());
				modifyAttributes.addString("NM_A_SZ_SEQUENCE_NUMBER",
										   0,
										   0,
										   Integer.toString(sequenceNumber));
				modifyAttributes.addString("NM_A_SZ_DISPLAY_NAME",
										   0,
										   0,
										   displayName);
				contactList.addChildList("NM_A_FA_FOLDER",
										 5,
										 0,
										 modifyAttributes);
				//Setup the request
				AttributeList request = new AttributeList();
				request.addChildList("NM_A_FA_CONTACT_LIST",
									 0,
									 0,
									 contactList);
				//Send the request
				Response response = new Response();
				result = connection.request("updateitem",
											request,
											response);
				if (result == 0)
				{
					//Setup the result
					result = response.getResultCode();
					if (result == 0)
					{
						//Update the local status
						if (subscribed == true)
						{
							// Local status changes only after both the transport and the server
							// return 0, so a failed request leaves isSubscribed() unchanged. The
							// status sent is kept, so an unknown one becomes 0 as on the server.
							status = cookedStatus;
						}
						else
						{
							status |= 0x00000001;//Bit 0
						}
					}
				}
			}
		}
		//Setup the result parameters
		return result;
	}

	/**
	 * Compares the DN with each direct contact's context name, ignoring case, and returns the
	 * first match. Returns null for a null DN or no match. Subfolders are not searched.
	 */
	ContactHandle findContactByDn(String strDN) {
		//Initialize the contact
		ContactHandle result = null;
		//Continue only valid data is specified
		if (strDN != null)
		{
			//Search the node list
			for (int i = 0; i < children.size(); i++)
			{
				//Get the current node
				Object currentNode = children.elementAt(i);
				//Continue only for contacts
				if (currentNode instanceof ContactHandle)
				{
					//Get the current contact
					ContactHandle currentContact = (ContactHandle)currentNode;
					//Compare the DN and break on a match
					if (strDN.equalsIgnoreCase(currentContact.getContextName()) == true)
					{
						//Setup the result and break
						result = currentContact;
						break;
					}
				}
			}
		}
		//Setup the return parameters
		return result;
	}

	/**
	 * index counts subfolders only, in insertion order, skipping contacts in between. Returns null
	 * for a negative index or one past the last subfolder.
	 */
	public ContactFolder getSubfolder(int index) {
		//Initialize the folder
		ContactFolder folder = null;
		//Search the node list
		for (int i = 0; i < children.size(); i++)
		{
			//Get the current node
			Object curNode = children.elementAt(i);
			//Continue only for folders
			if (curNode instanceof ContactFolder)
			{
				//Match on index and break
				if (index == 0)
				{
					//Setup the folder and break
					folder = (ContactFolder)curNode;
					break;
				}
				//Decrement the index
				index--;
			}
		}
		//Setup the return parameters
		return folder;
	}

	/**
	 * Null is ignored. Duplicates are not checked, so each call appends an entry and increments
	 * contactCount.
	 */
	void addContact(ContactHandle contact) {
		//Continue only valid contacts are specified
		if (contact != null)
		{
			//Add the node
			children.addElement(contact);
			//Increment the contact count
			contactCount++;
		}
		return;
	}

	/**
	 * Only attributes present in the list are applied; the rest keep their values. An unparsable
	 * status falls back to -1 and a sequence number to 0. The type attribute is accepted and
	 * ignored. A new parent id updates parentId only, not the parent reference.
	 */
	void updateFromProperties(AttributeList properties) {
		//Continue only for valid events
		if (properties != null)
		{
			//Search the attribute list
			for (int i = 0; i < properties.size(); i++)
			{
				//Get the attribute
				Attribute curAttr = (Attribute)properties.getItem(i);
				if (curAttr.matchesName("NM_A_SZ_DISPLAY_NAME") == true)
				{
					displayName = (String)curAttr.getValue();
				}
				else if (curAttr.matchesName("NM_A_SZ_STATUS") == true)
				{
					//Get the status
					String strStatus = (String)curAttr.getValue();
					//Parse the status
					try
					{
						status = Integer.parseInt(strStatus);
					}
					catch (Exception e) {
						status = -1;
					}
				}
				else if (curAttr.matchesName("NM_A_SZ_SEQUENCE_NUMBER") == true)
				{
					//Get the sequence number
					String strSeqNo = (String)curAttr.getValue();
					//Parse the sequence number
					try
					{
						sequenceNumber = Integer.parseInt(strSeqNo);
					}
					catch (Exception e) {
						sequenceNumber = 0;
					}
				}
				else if (curAttr.matchesName("NM_A_SZ_PARENT_ID") == true)
				{
					parentId = (String)curAttr.getValue();
				}
				else if (curAttr.matchesName("NM_A_SZ_TYPE") == true)
				{
				}
			}
		}
	}

	/**
	 * Same rules as addContact, counted in folderCount.
	 */
	void addSubfolder(ContactFolder folder) {
		//Add only if valid data is specified
		if (folder != null)
		{
			//Add the node
			children.addElement(folder);
			//Increment the folder count
			folderCount++;
		}
		return;
	}

	/**
	 * True if any direct contact matches the DN or the display name, each ignoring case. A null
	 * argument skips that comparison, and both null gives false.
	 */
	public boolean containsContact(String strDN, String strName) {
		//Initialize the result
		boolean result = false;
		//Continue only valid contact data is specified
		if ((strDN != null) || (strName != null))
		{
			//Iterate the list of children
			for (int i = 0; i < children.size(); i++)
			{
				//Get the current element
				Object curElement = children.elementAt(i);
				if (curElement instanceof ContactHandle)
				{
					//Get the current contact
					ContactHandle curContact = (ContactHandle)curElement;
					//Compare the DN
					if ((strDN != null) && (strDN.equalsIgnoreCase(curContact.getContextName())))
					{
						//We have a match
						result = true;
						//Break from the method
						return result;
					}
					//Compare the name
					if ((strName != null) && (strName.equalsIgnoreCase(curContact.getDisplayName())))
					{
						//We have a match
						result = true;
						//Break from the method
						return result;
					}
				}
			}
		}
		//Break to this point
		return result;
	}

	/**
	 * Creates the contact on the server under this folder, then registers it locally. Returns
	 * 53544 for the user's own DN and 53543 when the DN or name is already in this folder. A
	 * success reply with no object id in its results gives 53527, and nothing is added locally.
	 */
	public int createContact(ContactHandle contact) throws NmException {
		//Initialize the result
		int result = 0;
		//Get the server connection
		ServerConnection connection = session.getConnection();
		//Validate the contact that is being created
		if (contact == null)
		{
			//Setup the result
			result = 53505;
		}
		else if (session.isContactListAllowed() == false)
		{
			//Setup the result
			result = 53532;
		}
		else if (contact.getContextName().equalsIgnoreCase(session.getUserDn()) == true)
		{
			//The user cannot be added to his own contact list
			result = 53544;
		}
		else
		{
			//Initialize the contact name
			String contactName =  null;
			//Get the display name
			if (contact.isExpandable() == false)
			{
				// Non-expandable contacts are named by title and others by display name. That name
				// is used for both the duplicate check and the request.
				contactName = contact.getTitle();
			}
			else
			{
				contactName = contact.getDisplayName();
			}
			//Return an error if the contact is already in this folder
			if (containsContact(contact.getContextName(),
								contactName) == true)
			{
				//Setup the result
				result = 53543;
			}
			else
			{
				//Setup the request
				AttributeList request = new AttributeList();
				request.addString("NM_A_SZ_DISPLAY_NAME",
								  0,
								  0,
								  contactName);
				request.addString("NM_A_SZ_DN",
								  0,
								  0,
								  contact.getContextName());
				request.addString("NM_A_SZ_PARENT_ID",
								  0,
								  0,
								  getObjectId());
				//Send the message
				Response response = new Response();
				result = connection.request("createcontact",
											request,
											response);
				if (result == 0)
				{
					//Setup the result
					result = response.getResultCode();
					if (result == 0)
					{
						//Initialize the object id
						String objectId = null;
						//Validate the response data
						Attribute attribute = response.getData().findByName("NM_A_FA_RESULTS");
						//Initialize the attributes list
						AttributeList resultAttribs = null;
						if ((attribute == null) || (attribute.getValue() == null))
						{
							//No results were returned
							resultAttribs = null;
						}
						else
						{
							//Initialize the results
							resultAttribs = (AttributeList)attribute.getValue();
							//Find the attribute
							attribute = resultAttribs.findByName("NM_A_SZ_OBJECT_ID");
							//Get the object id
							if ((null != attribute) && (null != attribute.getValue()))
							{
								//Setup the object id
								objectId = (String)attribute.getValue();
							}
						}
						//Continue only if the object id is valid
						if (objectId != null)
						{
							//Register the contact
							contact.setKey(objectId);
							// The key is set from the returned object id before the contact is
							// added, so findContactByObjectId can find it. The session receives
							// the results before the contact is activated.
							contact.setFolder(this);
							addContact(contact);
							session.addContact(contact);
							//Notify the Session of the change
							session.applyContactList(resultAttribs);
							//Activate the contact
							contact.activate();
						}
						else {
							//Setup the result
							result = 53527;
						}
					}
				}
			}
		}
		//Setup the return parameter
		return result;
	}

	/**
	 * Same indexing as getSubfolder, counting contacts only.
	 */
	public ContactHandle getContact(int index) {
		//Initialize the contact
		ContactHandle result = null;
		//Search the collection
		for (int i = 0; i < children.size(); i++)
		{
			//Get the current node
			Object curNode = children.elementAt(i);
			//Continue only for contacts
			if (curNode instanceof ContactHandle)
			{
				//Break on a match
				if (index == 0)
				{
					//Setup the result and break
					result = (ContactHandle)curNode;
					break;
				}
				//Decrement the index
				index--;
			}
		}
		//Setup the result parameters
		return result;
	}

	/**
	 * Matches, ignoring case, the key that createContact sets from the server object id.
	 */
	ContactHandle findContactByObjectId(String objectId) {
		//Initialize the result
		ContactHandle contact = null;
		//Continue only for valid data
		if (objectId != null)
		{
			//Search the child list for the contact
			for (int i = 0; i < children.size(); i++)
			{
				//Get the current child
				Object child = children.elementAt(i);
				//Continue only for contacts
				if (child instanceof ContactHandle)
				{
					//Cast the child to a contact
					ContactHandle testContact = (ContactHandle)child;
					//Break on a match
					if (objectId.equalsIgnoreCase(testContact.getKey()) == true)
					{
						//Setup the result and break
						contact = testContact;
						break;
					}
				}
			}
		}
		//Setup the result parameters
		return contact;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Returns 53525 for a non-expandable contact. Unlinking, removal, the count decrement and
	 * deactivation happen only after the server returns 0.
	 */
	public int deleteContact(ContactHandle contact) {
		//Initialize the result
		int result = 0;
		//Get the server connection
		ServerConnection connection = session.getConnection();

		if (contact == null)
		{
			//Setup the result
			result = 53505;
		}
		else if (session.isContactListAllowed() == false)
		{
			//Setup the result
			result = 53532;
		}
		else if (contact.isExpandable() == false)
		{
			//Setup the result
			result = 53525;
		}
		else
		{
			//Setup the request
			AttributeList request = new AttributeList();
			request.addString("NM_A_SZ_OBJECT_ID",
							  0,
							  0,
							  contact.getKey());
			request.addString("NM_A_SZ_PARENT_ID",
							  0,
							  0,
							  getObjectId());
			//Send the message
			Response response = new Response();
			result = connection.request("deletecontact",
										request,
										response);
			if (result == 0)
			{
				//Setup the result
				result = response.getResultCode();
				if (result == 0)
				{
					//Remove the reference to this folder
					contact.setFolder(null);
					//Remove the node
					children.removeElement(contact);
					//Decrement the contact count
					contactCount--;
					//Deactivate the contact
					contact.deactivate();
				}
			}
		}
		return result;
	}

	/**
	 * Returns 0 with no request when the name is unchanged. A null or empty name gives 53505 and
	 * the root gives 53514. The "replace" list carries the old name and the "modify" list the new
	 * one. displayName changes only after the server returns 0.
	 */
	public int rename(String strNewName) {
		//Initialize the result
		int result = 0;
		//Get the server connection
		ServerConnection connection = session.getConnection();
		//Perform some basic parameter validation
		if ((strNewName == null) ||
			(strNewName.length() == 0))
		{
			//Setup the return parameters
			result = 53505;
		}
		else if (session.isContactListAllowed() == false)
		{
			//Setup the result parameters
			result = 53532;
		}
		//Verify that we are not a root folder
		else if (isRoot() == true)
		{
			//Setup the result
			result = 53514;
		}
		//Check for the same name -- nothing will be done
		else if (displayName.equals(strNewName) == false)
		{
			//Setup the contact list that we are updating
			AttributeList contactList = new AttributeList();
			//Setup the "replace" folder attributes
			AttributeList replaceAttribs = new AttributeList();
			replaceAttribs.addString("NM_A_SZ_TYPE",
									 0,
									 0,
									 "1");
			if (getStatus() != -1)
			{
				replaceAttribs.addString("NM_A_SZ_STATUS",
										 0,
										 0,
										 Integer.toString(getStatus()));
			}
			replaceAttribs.addString("NM_A_SZ_OBJECT_ID",
									 0,
									 0,
									 getObjectId());
			replaceAttribs.addString("NM_A_SZ_PARENT_ID",
									 0,
									 0,
									 parent.getObjectId());
			replaceAttribs.addString("NM_A_SZ_SEQUENCE_NUMBER",
									 0,
									 0,
									 Integer.toString(sequenceNumber));
			replaceAttribs.addString("NM_A_SZ_DISPLAY_NAME",
									 0,
									 0,
									 displayName);
			contactList.addChildList("NM_A_FA_FOLDER",
									 2,
									 0,
									 replaceAttribs);
			//Setup the "modify" folder attributes
			AttributeList modifyAttributes = new AttributeList();
			modifyAttributes.addString("NM_A_SZ_TYPE",
									   0,
									   0,
									   "1");
			// Unlike setSubscribed, a missing status is left out here rather than sent as 0.
			if ((getStatus() != -1))
			{
				modifyAttributes.addString("NM_A_SZ_STATUS",
										   0,
										   0,
										   Integer.toString(getStatus()));
			}
			modifyAttributes.addString("NM_A_SZ_OBJECT_ID",
									   0,
									   0,
									   getObjectId());
			modifyAttributes.addString("NM_A_SZ_PARENT_ID",
									   0,
									   0,
									   parent.getObjectId());
			modifyAttributes.addString("NM_A_SZ_SEQUENCE_NUMBER",
									   0,
									   0,
									   Integer.toString(sequenceNumber));
			modifyAttributes.addString("NM_A_SZ_DISPLAY_NAME",
									   0,
									   0,
									   strNewName);
			contactList.addChildList("NM_A_FA_FOLDER",
									 5,
									 0,
									 modifyAttributes);
			//Setup the request
			AttributeList request = new AttributeList();
			request.addChildList("NM_A_FA_CONTACT_LIST",
								 0,
								 0,
								 contactList);
			//Send the request
			Response response = new Response();
			result = connection.request("updateitem",
										request,
										response);
			if (result == 0)
			{
				//Setup the result
				result = response.getResultCode();
				if (result == 0)
				{
					//Update the local name
					displayName = strNewName;
				}
			}
		}
		//Setup the return parameters
		return result;
	}

	String getParentId() {
		return parentId;
	}

	String getObjectId() {
		return objectId;
	}

	public int getContactCount() {
		return contactCount;
	}

	/**
	 * The root folder is the one whose object id is "0", compared ignoring case.
	 */
	public boolean isRoot() {
		return objectId.equalsIgnoreCase("0");
	}

	/**
	 * Bit 0 set means unsubscribed. For example, status -1 reads as unsubscribed and status 0 as
	 * subscribed.
	 */
	public boolean isSubscribed() {
		//Initialize the result
		boolean result = true;
		//Check for 0x00000001
		if ((status & 0x00000001) != 0)
		{
			//Setup the result
			result = false;
		}
		//Setup the result parameters
		return result;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Returns the string equivalent of the object.
	 */
	public String toString() {
		//Initialize the buffer
		StringBuffer buffer = new StringBuffer(64);
		//Add the display name
		buffer.append(displayName);
		//Add the object id
		buffer.append(", ").append(objectId);
		//Add the parent id
		buffer.append(", ").append(parentId);
		//Add the sequence number
		buffer.append(", ").append(sequenceNumber);
		//Add the status
		buffer.append(", ").append(status);
		//Return the buffer as a string
		return buffer.toString();
	}

}

package com.novell.chat;

/**
 * One allow or deny entry for a contact. The no-argument constructor gives deny, active and
 * unlocked.
 */
public class AccessRight
{

	private ContactHandle contact = null;
	private boolean allowed = false;
	private boolean active = true;
	private boolean locked = false;

	AccessRight() {
		super();
	}

	AccessRight(ContactHandle contact, boolean allowed,
				boolean active, boolean locked) {
		super();
		this.contact = contact;
		this.allowed = allowed;
		this.active = active;
		this.locked = locked;
	}

	public ContactHandle getContact() {
		return contact;
	}

	public boolean isAllowed() {
		return allowed;
	}

	public boolean isLocked() {
		return locked;
	}

	/**
	 * Returns the string equivalent of the object.
	 */
	public String toString() {
		//Initialize the buffer
		StringBuffer buffer = new StringBuffer(64);
		//Store the context name; an entry made without a contact has none
		buffer.append(getContact() != null ? getContact().getContextName() : null);
		//Check the allow/deny
		if (isAllowed() == true)
		{
			// toString output is the context name, then Allow or Deny, then the lock state, e.g.
			// "dn, Deny, Not Locked".
			buffer.append(", Allow");
		}
		else
		{
			buffer.append(", Deny");
		}
		//Check the lock
		if (isLocked() == true)
		{
			buffer.append(", Locked");
		}
		else
		{
			buffer.append(", Not Locked");
		}
		//Return the buffer to the caller
		return buffer.toString();
	}


}

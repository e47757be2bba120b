/*
 * Pairs a contact handle with an integer priority, which defaults to 0 and can be changed later,
 * while the handle stays fixed once built.
 */
package com.novell.chat;

public class ContactHolder
{

	private ContactHandle contact = null;
	private int priority = 0;

	public ContactHolder(ContactHandle contact) {
		super();
		this.contact = contact;
	}

	public ContactHolder(ContactHandle contact, int priority) {
		super();
		this.contact = contact;
		this.priority = priority;
	}

	public ContactHandle getContact() {
		return contact;
	}

	public void setPriority(int value) {
		priority = value;
	}

	/**
	 * Compares by reference with ==, so a separate but equal handle does not match, and null
	 * matches only a holder built with null.
	 */
	public boolean matches(ContactHandle contact) {
		//Initialize the result
		boolean result = false;
		//Perform a check on the handles
		result = this.contact == contact;
		//Return the result
		return result;
	}

}

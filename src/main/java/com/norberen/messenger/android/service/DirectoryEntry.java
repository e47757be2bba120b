/*
 * Snapshots a directory lookup result: the name and email fields, plus a map from each display key
 * to its values, built once in the constructor from a ContactHandle.
 */
package com.norberen.messenger.android.service;

import com.novell.chat.ContactHandle;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class DirectoryEntry {
	private String givenName;
	private String surname;
	private String fullName;
	private String email;
	
	private Map<String, String[]> attributes;
	
	public DirectoryEntry(ContactHandle entry) {
		this.givenName = entry.getGivenName();
		this.surname = entry.getSurname();
		this.fullName = entry.getFullName();
		this.email = entry.getEmail();
		
		this.attributes = new HashMap<String, String[]>();
		Enumeration<?> e = entry.getDisplayKeys();
		// A null enumeration leaves the map empty. The "Internet EMail Address" key is left out of
		// the map, and a repeated key keeps its last values.
		while (e != null && e.hasMoreElements()) {
			String attribute = (String) e.nextElement();
			if (!isEmailAttribute(attribute)) {
				attributes.put(attribute, entry.getAttributeValues(attribute));
			}
		}
	}
	
	private boolean isEmailAttribute(String attribute) {
		boolean result = false;
		if (attribute.equals("Internet EMail Address")) {
			result = true;
		}
		return result;
	}

	public String getGivenName() {
		return givenName;
	}
	public String getSurname() {
		return surname;
	}
	public String getFullName() {
		return fullName;
	}
	public String getEmail() {
		return email;
	}

	/**
	 * Returns the internal map itself, so changes made by a caller show in this entry.
	 */
	public Map<String, String[]> getAttributes() {
		return attributes;
	}
}

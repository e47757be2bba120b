package com.norberen.messenger.android.service;

import com.novell.chat.ContactHandle;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the fields of a directory result and its attributes, excluding the e-mail address.
 */
public class DirectoryEntry {
	private String commonName;
	private String surname;
	private String title;
	private String department;
	
	private Map<String, String[]> attributes;
	
	public DirectoryEntry(ContactHandle entry) {
		this.commonName = entry.getGivenName();
		this.surname = entry.getSurname();
		this.title = entry.getFullName();
		this.department = entry.getEmail();
		
		this.attributes = new HashMap<String, String[]>();
		// A null enumeration leaves the attribute map empty. Each child must be a String name or
		// the cast throws ClassCastException.
		Enumeration<?> e = entry.getDisplayKeys();
		while (e != null && e.hasMoreElements()) {
			String attribute = (String) e.nextElement();
			if (!isEmailAttribute(attribute)) {
				attributes.put(attribute, entry.getAttributeValues(attribute));
			}
		}
	}
	
	private boolean isEmailAttribute(String attribute) {
		boolean result = false;
		// Exact, case-sensitive match on this one attribute name.
		if (attribute.equals("Internet EMail Address")) {
			result = true;
		}
		return result;
	}

	public String getCommonName() {
		return commonName;
	}
	public String getSurname() {
		return surname;
	}
	public String getTitle() {
		return title;
	}
	public String getDepartment() {
		return department;
	}

	public Map<String, String[]> getAttributes() {
		return attributes;
	}
}

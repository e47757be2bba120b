package com.novell.chat;

import java.util.Enumeration;
import java.util.Vector;

public class SearchResults
{

	private int state = 0;
	private Vector results = new Vector();

	public Enumeration elements() {
		//Get an enumeration of the collection
		return results != null ? results.elements() : null;
	}

	void setState(int state) {
		this.state = state;
	}

	/**
	 * Keeps the caller's vector itself. Later fetches on the same search therefore change what
	 * elements() returns.
	 */
	void setResults(Vector results) {
		this.results = results;
	}

	/**
	 * Returns the string equivalent of the object.
	 */
	public String toString() {
		//Initialize the buffer
		StringBuffer buffer = new StringBuffer(64);
		//Return the buffer as a string
		return buffer.toString();
	}

}

/*
 * An IOException carrying only a message, so any IOException handler also catches it.
 */
package com.novell.chat;

import java.io.IOException;

public class ProtocolException extends IOException
{

	public ProtocolException(String message) {
		super(message);
	}

}

package com.novell.chat;

/** The status of a user on the chat system. */
public class PresenceStatus
{
	/* The code for the status. */
	private int code = 4;

	/* The text name of the status. */
	private String status = null;

	/* The optional status message. */
	private String message = null;

	/* Default constructor */
	public PresenceStatus()
	{
	}

	/**
	 * Construct a PresenceStatus object using these parameters:
	 * @param code
	 * 		integer code value that represents the status.
	 * @param status
	 *      String name for the presence status.
	 * @param message
	 *      The optional status message the user defines for the custom status.
	 */
	public PresenceStatus(int code, String status, String message)
	{
		// Values are stored as given, with no range check on code; the empty constructor leaves
		// code at 4.
		this.code = code;
		this.status = status;
		this.message = message;
	}

	/** Get the text representation of the status. */
	public String getName()
	{
		return status;
	}

	/** Set the integer code that represents the status. */
	void setType(int newValue)
	{
		code = newValue;
	}

	/** Set the text description of the status. */
	void setName(String newValue)
	{
		status = newValue;
	}

	/** Get the status message for the custom status. */
	public String getMessageBody()
	{
		return message;
	}

	/** Set the status message for the custom status. */
	void setMessageBody(String newValue)
	{
		message = newValue;
	}

	/** Get the integer code that represents the status. */
	public int getType()
	{
		return code;
	}

	@Override
	public String toString()
	{
		// Fields are joined with ", ", and null prints as "null". Code 2, status "Busy" and no
		// message give "2, Busy, null".
		StringBuffer sb = new StringBuffer(64);
		sb.append(code);
		sb.append(", ").append(status);
		sb.append(", ").append(message);
		return sb.toString();
	}
}

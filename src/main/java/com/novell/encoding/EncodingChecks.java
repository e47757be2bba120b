package com.novell.encoding;

/**
 * Tells apart the forms of a user name: a typed distinguished name such as
 * "cn=jdoe,ou=users,o=acme" against a plain user id such as "jdoe@acme".
 */
public class EncodingChecks
{
	/** True for a distinguished name, that is a name holding "="; false for null. */
	public static boolean isDistinguishedName(String value)
	{
		return (value != null) && (value.indexOf('=') != -1);
	}

	/** True for null or a value that is empty once trimmed. */
	public static boolean isEmptyValue(String value)
	{
		return (value == null) || (value.trim().length() == 0);
	}
}

/*
 * Checked exception carrying an integer error code and an optional cause; the one-argument
 * constructor leaves the cause null.
 */
package com.norberen.messenger.android.service;

public class ServiceException extends Exception
{
	int errorCode;

	public ServiceException(int errorCode)
	{
		this(errorCode, null);
	}

	public ServiceException(int errorCode, Throwable throwable)
	{
		super(throwable);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}

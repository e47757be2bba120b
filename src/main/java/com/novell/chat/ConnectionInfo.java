package com.novell.chat;

/** Information about the connection to the chat server. */
public class ConnectionInfo
{
	/* Name of the host. */
	String host = null;

	/* The port number used on the host. */
	int port = 0;

	/* Identifies if the connection will be a secure connection. */
	boolean secure = false;

	/** Default constructor */
	public ConnectionInfo()
	{
	}

	/**
	 * Construct a ConnectionInfo object with the host name and port on the host.
	 * @param host
	 * 		Host name.
	 * @param port
	 * 		Host port.
	 */
	public ConnectionInfo(String host, int port)
	{
		// Neither value is checked, so host may be null and port 0, as with the empty constructor.
		this.host = host;
		this.port = port;
	}

	public String getHost()
	{
		return host;
	}

	public void setSecure(boolean newValue)
	{
		secure = newValue;
	}

	public int getPort()
	{
		return port;
	}

	public boolean isSecure()
	{
		return secure;
	}
}

package com.novell.chat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * The TLS connection to the chat server. Each frame is an int32 length, then a kind byte
 * (1 request, 2 reply, 3 event), an int32 request id, the command and an attribute list. A reply
 * goes to the request with its id; events go to the listener on a dispatcher thread of their own,
 * so the listener may send requests while it handles one.
 */
class ServerConnection
{
	/* Milliseconds to wait for a reply; a request that waits longer gives 35090. */
	static int replyTimeout = 30000;

	private ConferenceListener listener = null;
	private SSLSocket socket = null;
	private DataOutputStream output = null;
	private String host = null;
	private int port = 0;
	private int version = 0;
	private int lastId = 0;
	private volatile long lastActivity = 0L;
	private volatile boolean open = false;
	private volatile boolean loggedIn = false;
	private volatile boolean notifyClosed = true;

	/* Replies by request id; a null value marks a request still waiting. */
	private final HashMap<Integer,AttributeList> replies = new HashMap<Integer,AttributeList>();

	/* Events for the dispatcher as { name, attributes }; a null name ends the dispatcher. */
	private final Vector<Object[]> events = new Vector<Object[]>();

	ServerConnection()
	{
	}

	void setListener(ConferenceListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Connects, checks the server certificate and host name through CertificateVerifier, and sends
	 * the login request. Returns 0 once the reply is in resp; on result 0 or 53515 the events
	 * start to flow. A certificate the user has not accepted throws an SSLException whose cause
	 * is a CertificateChainException.
	 */
	int login(String host, int port, AttributeList request, Response resp) throws IOException
	{
		this.host = host;
		this.port = port;
		SSLContext context;
		try
		{
			context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new CertificateVerifier() }, null);
		}
		catch (GeneralSecurityException e)
		{
			throw new SSLException(e);
		}
		SSLSocket sock = (SSLSocket)context.getSocketFactory().createSocket(host, port);
		try
		{
			sock.startHandshake();
			if (!CertificateVerifier.isTrustedSocket(sock))
			{
				SSLPeerUnverifiedException ex = new SSLPeerUnverifiedException("Host name not verified: " + host);
				ex.initCause(new SslVerificationException(new CertificateException(ex.getMessage()),
					CertificateVerifier.getPeerCertificates(sock)));
				throw ex;
			}
			output = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
		}
		catch (IOException e)
		{
			sock.close();
			throw e;
		}
		socket = sock;
		open = true;
		start("chat-reader", false);
		int rc = request("login", request, resp);
		if ((rc == 0) && ((resp.getResultCode() == 0) || (resp.getResultCode() == 53515)))
		{
			loggedIn = true;
			start("chat-events", true);
		}
		return rc;
	}

	/**
	 * Sends one request and waits for its reply. Returns 0 with the reply in resp, 35090 when no
	 * reply came in time, or 53513 when the connection is gone.
	 */
	int request(String command, AttributeList params, Response resp)
	{
		Integer id;
		synchronized (replies)
		{
			if (!open)
				return 53513;
			id = Integer.valueOf(++lastId);
			replies.put(id, null);
		}
		// The server closes the connection after a logout; that is no loss to report.
		if (command.equals("logout"))
			notifyClosed = false;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream frame = new DataOutputStream(bytes);
			frame.writeByte(1);
			frame.writeInt(id.intValue());
			writeString(frame, command);
			writeList(frame, params);
			synchronized (output)
			{
				output.writeInt(bytes.size());
				bytes.writeTo(output);
				output.flush();
			}
			lastActivity = System.currentTimeMillis();
		}
		catch (IOException e)
		{
			synchronized (replies)
			{
				replies.remove(id);
			}
			return 53513;
		}
		AttributeList reply;
		synchronized (replies)
		{
			long end = System.currentTimeMillis() + replyTimeout;
			long left;
			while (open && (replies.get(id) == null) && ((left = end - System.currentTimeMillis()) > 0))
			{
				try
				{
					replies.wait(left);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
			reply = replies.remove(id);
			if (reply == null)
				return open ? 35090 : 53513;
		}
		resp.setData(reply);
		return 0;
	}

	/** As request; every caller waits for the reply. */
	int sendRequest(String command, AttributeList params, Response resp, boolean wait)
	{
		return request(command, params, resp);
	}

	/** Closes the socket; with notify set the listener then gets onClosed. */
	void disconnect(boolean notify)
	{
		notifyClosed = notify;
		synchronized (replies)
		{
			open = false;
			loggedIn = false;
			replies.notifyAll();
		}
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (IOException e)
		{
		}
	}

	void close()
	{
		disconnect(false);
	}

	boolean isLoggedIn()
	{
		return loggedIn;
	}

	/** Every connection is TLS, so this is true while it is open. */
	boolean isSecure()
	{
		return open;
	}

	int getVersion()
	{
		return version;
	}

	void setVersion(int version)
	{
		this.version = version;
	}

	long getLastActivity()
	{
		return lastActivity;
	}

	ConnectionInfo getServerAddress()
	{
		ConnectionInfo info = new ConnectionInfo(host, port);
		info.setSecure(true);
		return info;
	}

	private void start(String name, final boolean dispatcher)
	{
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run()
			{
				if (dispatcher)
					dispatch();
				else
					read();
			}
		}, name);
		thread.setDaemon(true);
		thread.start();
	}

	/* Reader thread: replies go to their waiting request, events to the dispatcher. */
	private void read()
	{
		try
		{
			DataInputStream input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			while (true)
			{
				byte[] bytes = new byte[input.readInt()];
				input.readFully(bytes);
				lastActivity = System.currentTimeMillis();
				DataInputStream frame = new DataInputStream(new ByteArrayInputStream(bytes));
				int kind = frame.readByte();
				Integer id = Integer.valueOf(frame.readInt());
				String command = readString(frame);
				AttributeList list = readList(frame);
				if (list == null)
					list = new AttributeList();
				if (kind == 2)
				{
					synchronized (replies)
					{
						if (replies.containsKey(id))
						{
							replies.put(id, list);
							replies.notifyAll();
						}
					}
				}
				else if (kind == 3)
					queue(command, list);
			}
		}
		catch (IOException e)
		{
		}
		disconnect(notifyClosed);
		queue(null, null);
	}

	private void queue(String name, AttributeList list)
	{
		synchronized (events)
		{
			events.addElement(new Object[] { name, list });
			events.notifyAll();
		}
	}

	/* Dispatcher thread: one listener call per event, then onClosed when the socket ends. */
	private void dispatch()
	{
		while (true)
		{
			Object[] event;
			synchronized (events)
			{
				while (events.isEmpty())
				{
					try
					{
						events.wait();
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
				event = events.remove(0);
			}
			if (event[0] == null)
			{
				if (notifyClosed)
					listener.onClosed();
				return;
			}
			try
			{
				deliver((String)event[0], (AttributeList)event[1]);
			}
			catch (RuntimeException e)
			{
				// One bad event must not stop the ones after it.
				e.printStackTrace();
			}
		}
	}

	private void deliver(String event, AttributeList a)
	{
		String dn = text(a, "NM_A_SZ_DN");
		String id = text(a, "NM_A_SZ_OBJECT_ID");
		int flags = number(a, "NM_A_SZ_OBJECT_FLAGS");
		String body = text(a, "NM_A_SZ_MESSAGE_BODY");
		switch (event)
		{
			case "status":
				listener.onStatusChange(dn, number(a, "NM_A_SZ_STATUS"),
					text(a, "NM_A_SZ_STATUS_TEXT"), number(a, "NM_A_UD_CAPABILITIES"));
				break;
			case "message":
				listener.onMessage(dn, id, flags, body);
				break;
			case "autoreply":
				listener.onAutoReply(dn, id, flags, body, text(a, "NM_A_SZ_TARGET_DN"));
				break;
			case "typing":
				listener.onTyping(dn, id);
				break;
			case "nottyping":
				listener.onTypingStopped(dn, id);
				break;
			case "join":
				listener.onConferenceJoin(dn, id, flags, number(a, "NM_A_SZ_ACCESS_FLAGS"));
				break;
			case "leave":
				listener.onConferenceLeave(dn, id, flags);
				break;
			case "invite":
				listener.onConferenceInvite(dn, id, body, flags);
				break;
			case "invitenotify":
				listener.onConferenceInviteNotify(dn, id);
				break;
			case "reject":
				listener.onConferenceReject(dn, id);
				break;
			case "undeliverable":
				listener.onUndeliverable(dn, id);
				break;
			case "confclosed":
				listener.onConferenceClosed(dn, id);
				break;
			case "confclosedmsg":
				listener.onConferenceClosedWithMessage(dn, id, number(a, "NM_A_SZ_TYPE"), body);
				break;
			case "broadcast":
				listener.onBroadcast(dn, body);
				break;
			case "sysbroadcast":
				listener.onSystemMessage(dn, body);
				break;
			case "notification":
				listener.onNotification(dn, body, number(a, "NM_A_UD_TYPE"),
					text(a, "NM_A_SZ_TYPE"), list(a, "NM_A_FA_RESULTS"));
				break;
			case "topic":
				listener.onSubjectChange(dn, id, text(a, "NM_A_SZ_TOPIC"));
				break;
			case "partflags":
				listener.onParticipantFlagsChange(dn, id, list(a, "NM_A_FA_PARTICIPANTS"));
				break;
			case "settings":
				listener.onSettingsChange(number(a, "NM_A_SZ_TYPE"));
				break;
			case "bumped":
				listener.onReset();
				break;
			default:
				break;
		}
	}

	private static String text(AttributeList list, String name)
	{
		Attribute attr = list.findByName(name);
		return ((attr != null) && (attr.getValue() instanceof String)) ? (String)attr.getValue() : null;
	}

	/* A decimal string or a Long; anything else gives 0. */
	private static int number(AttributeList list, String name)
	{
		Attribute attr = list.findByName(name);
		Object value = (attr != null) ? attr.getValue() : null;
		if (value instanceof Long)
			return ((Long)value).intValue();
		try
		{
			return Integer.parseInt((String)value);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	private static AttributeList list(AttributeList list, String name)
	{
		Attribute attr = list.findByName(name);
		return (attr != null) ? (AttributeList)attr.getValue() : null;
	}

	private static void writeString(DataOutputStream out, String value) throws IOException
	{
		if (value == null)
		{
			out.writeInt(-1);
			return;
		}
		byte[] bytes = value.getBytes("UTF-8");
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	private static String readString(DataInputStream in) throws IOException
	{
		int length = in.readInt();
		if (length < 0)
			return null;
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return new String(bytes, "UTF-8");
	}

	/* Each attribute: name, tag, method, flags, type, then the value as its type says. */
	private static void writeList(DataOutputStream out, AttributeList list) throws IOException
	{
		if (list == null)
		{
			out.writeInt(-1);
			return;
		}
		out.writeInt(list.size());
		for (int i = 0; i < list.size(); i++)
		{
			Attribute attr = (Attribute)list.getItem(i);
			writeString(out, attr.getName());
			// The client builds every attribute with tag 0.
			out.writeInt(0);
			out.writeInt(attr.getMethod());
			out.writeInt(attr.getFlags());
			out.writeInt(attr.getType());
			Object value = attr.getValue();
			switch (attr.getType())
			{
				case 10: case 13:
					writeString(out, (String)value);
					break;
				case 1: case 3: case 4: case 5: case 6: case 7: case 8: case 11: case 14:
					out.writeByte((value != null) ? 1 : 0);
					out.writeLong((value != null) ? ((Number)value).longValue() : 0L);
					break;
				case 9: case 12: case 15:
					writeList(out, (AttributeList)value);
					break;
				case 2:
					byte[] bytes = (value != null) ? (byte[])value : new byte[0];
					out.writeInt(bytes.length);
					out.write(bytes);
					break;
				default:
					break;
			}
		}
	}

	private static AttributeList readList(DataInputStream in) throws IOException
	{
		int count = in.readInt();
		if (count < 0)
			return null;
		AttributeList list = new AttributeList();
		for (int i = 0; i < count; i++)
		{
			String name = readString(in);
			int tag = in.readInt();
			int method = in.readInt();
			int flags = in.readInt();
			int type = in.readInt();
			Object value = null;
			switch (type)
			{
				case 10: case 13:
					value = readString(in);
					break;
				case 1: case 3: case 4: case 5: case 6: case 7: case 8: case 11: case 14:
					boolean present = in.readByte() != 0;
					long number = in.readLong();
					value = present ? Long.valueOf(number) : null;
					break;
				case 9: case 12: case 15:
					value = readList(in);
					break;
				case 2:
					byte[] bytes = new byte[in.readInt()];
					in.readFully(bytes);
					value = bytes;
					break;
				default:
					break;
			}
			list.addValue(name, tag, method, flags, value, type);
		}
		return list;
	}
}

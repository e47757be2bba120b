package com.novell.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.chat.ChatServer;

/** The jobs of the protocol client, each through MessengerClient against the stand-in server. */
public class MessengerClientTest
{
	private static final String ALICE = "cn=alice,ou=users,o=example";
	private static final String BOB = "cn=bob,ou=users,o=example";
	private static final String CAROL = "cn=carol,ou=users,o=example";

	private static ChatServer server;
	private static LogEntry pinned;
	private final List<MessengerClient> sessions = new ArrayList<MessengerClient>();

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = ChatServer.start(0);
		final X509Certificate certificate = ChatServer.certificate();
		// As if the user had accepted exactly the stand-in's certificate at the prompt.
		pinned = new LogEntry() {
			@Override
			public boolean isTrusted(X509Certificate[] chain)
			{
				return (chain != null) && (chain.length > 0) && chain[0].equals(certificate);
			}
		};
		MessengerClient.logRecord(pinned);
	}

	@AfterClass
	public static void stopServer()
	{
		MessengerClient.logRecord(null);
		server.stop();
	}

	@After
	public void signOut()
	{
		for (MessengerClient session : sessions)
			session.logout();
	}

	/** Records each ContactService call the session makes, for the test to wait on. */
	static class Events implements InvocationHandler
	{
		private final LinkedBlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();

		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
		{
			calls.add(new Object[] { method.getName(), args });
			return (method.getReturnType() == int.class) ? Integer.valueOf(0) : null;
		}

		/** The arguments of the next call of that name within 10 s. */
		Object[] await(String name) throws InterruptedException
		{
			long end = System.currentTimeMillis() + 10000;
			Object[] call;
			while ((call = calls.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null)
			{
				if (call[0].equals(name))
					return (Object[])call[1];
			}
			fail("no " + name + " call");
			return null;
		}
	}

	private MessengerClient signIn(String user, String password, int expected, Events events) throws Exception
	{
		MessengerClient session = new MessengerClient();
		session.setLocalFlags(true, true);
		ContactService service = (ContactService)Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { ContactService.class }, events);
		assertEquals(expected, session.login(service, user, password, "", "127.0.0.1", server.getPort()));
		if (expected == 0)
			sessions.add(session);
		return session;
	}

	@Test
	public void signInLoadsContactListWithFolders() throws Exception
	{
		MessengerClient alice = signIn("alice", "apple1", 0, new Events());
		assertTrue(alice.isConnected() && alice.isLoggedIn());
		assertEquals(ALICE, alice.getUserDn());
		assertEquals(2, alice.getRootFolder().getFolderCount());
		assertEquals(0, alice.findFolderByName("Work").getContactCount());
		assertEquals(2, alice.findFolderByName("Friends").getContactCount());
		ContactEntry2 bob = alice.findContact(BOB);
		assertEquals("Bob Baker", bob.getStatusCode());
		assertEquals("Bob", bob.getStatusMessage());
		assertEquals("Baker", bob.getStatusDetail());
		assertEquals("bob@example.org", bob.getComment());
		PresenceStatus lunch = alice.getCustomStatuses().nextElement();
		assertEquals("Lunch", lunch.getName());
		assertEquals(4, lunch.getType());
	}

	@Test
	public void messageReachesTheOtherSession() throws Exception
	{
		Events bobEvents = new Events();
		signIn("bob", "banana2", 0, bobEvents);
		MessengerClient alice = signIn("alice", "apple1", 0, new Events());
		Conference conf = alice.createSelfConversation();
		assertEquals(0, conf.inviteByName(BOB, null));
		Message message = conf.newMonitor();
		assertEquals(0, message.setBody("Hello Bob", 1));
		assertEquals(0, message.send());
		Object[] received = bobEvents.await("sendFile");
		assertEquals(ALICE, ((ContactEntry2)received[0]).getContextName());
		assertEquals("Hello Bob", ((Message)received[1]).getBody());
		assertEquals(conf.getObjectId(), ((Conference)received[2]).getObjectId());
	}

	@Test
	public void statusChangeReachesWatcher() throws Exception
	{
		Events bobEvents = new Events();
		MessengerClient bob = signIn("bob", "banana2", 0, bobEvents);
		MessengerClient alice = signIn("alice", "apple1", 0, new Events());
		assertEquals(0, alice.setUserStatus(3, "In a call", null));
		Object[] change;
		do
			change = bobEvents.await("setStatusText");
		while (!change[1].equals(3));
		assertEquals(ALICE, ((ContactEntry2)change[0]).getContextName());
		assertEquals(3, bob.findContact(ALICE).getType());
		assertEquals("In a call", bob.findContact(ALICE).getDescription());
	}

	@Test
	public void directorySearchFindsUser() throws Exception
	{
		MessengerClient alice = signIn("alice", "apple1", 0, new Events());
		ContactSearch search = alice.createSearch();
		assertEquals(0, search.buildQuery("car", true));
		assertEquals(0, search.start());
		SearchResults results = new SearchResults();
		while (search.getState() == 1)
			assertEquals(0, search.fetchResults(results));
		Enumeration found = results.elements();
		ContactEntry2 carol = (ContactEntry2)found.nextElement();
		assertFalse(found.hasMoreElements());
		assertEquals(CAROL, carol.getContextName());
		assertEquals("Carol Carter", carol.getStatusCode());
	}

	@Test
	public void inviteAndJoin() throws Exception
	{
		Events aliceEvents = new Events();
		Events carolEvents = new Events();
		signIn("bob", "banana2", 0, new Events());
		signIn("carol", "cherry3", 0, carolEvents);
		MessengerClient alice = signIn("alice", "apple1", 0, aliceEvents);
		Conference conf = alice.createSelfConversation();
		assertEquals(0, conf.inviteByName(BOB, null));
		Message message = conf.newMonitor();
		assertEquals(0, message.setBody("Hi", 1));
		assertEquals(0, message.send());

		assertEquals(0, conf.inviteByName(CAROL, "Join us"));
		Object[] invite = carolEvents.await("notifyContactWith");
		assertEquals(ALICE, ((ContactEntry2)invite[0]).getContextName());
		assertEquals("Join us", ((Message)invite[1]).getBody());
		Conference carolConf = (Conference)invite[2];
		assertEquals(0, carolConf.join());
		assertEquals(3, carolConf.getParticipantCount());

		Object[] joined = aliceEvents.await("sendMessage");
		assertEquals(CAROL, ((ContactEntry2)joined[0]).getContextName());
		assertEquals(3, conf.getParticipantCount());
		assertEquals(0, conf.getInviteeCount());
	}

	@Test
	public void signInElsewhereBumpsAndClosesTheFirstSession() throws Exception
	{
		Events first = new Events();
		MessengerClient old = signIn("dave", "date4", 0, first);
		signIn("dave", "date4", 0, new Events());
		first.await("getStatus");
		first.await("getLastError");
		assertFalse(old.isConnected());
	}

	@Test
	public void errorPaths() throws Exception
	{
		assertFalse(signIn("alice", "wrong", 53577, new Events()).isConnected());
		signIn("nobody", "secret", 53577, new Events());

		// Without the accepted certificate the app gets what it needs for its prompt.
		MessengerClient.logRecord(null);
		try
		{
			signIn("alice", "apple1", 0, new Events());
			fail("untrusted certificate accepted");
		}
		catch (SSLException e)
		{
			assertTrue(e.getCause() instanceof CertificateChainException);
		}
		finally
		{
			MessengerClient.logRecord(pinned);
		}

		MessengerClient alice = signIn("alice", "apple1", 0, new Events());
		try
		{
			alice.getContactByName("nobody");
			fail("unknown user found");
		}
		catch (NmException e)
		{
			assertEquals(53517, e.getErrorCode());
		}

		server.setReplyDelay(1500);
		ServerConnection.replyTimeout = 300;
		try
		{
			assertEquals(35090, alice.setUserStatus(2, null, null));
		}
		finally
		{
			server.setReplyDelay(0);
			ServerConnection.replyTimeout = 30000;
		}
	}
}

package com.norberen.messenger.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.norberen.messenger.android.AppState;
import com.norberen.messenger.android.FragmentCallback;
import com.norberen.messenger.android.database.AccountInfo;
import com.norberen.messenger.android.database.ContactsContract;
import com.norberen.messenger.android.database.Message;
import com.norberen.messenger.android.database.MessengerDataProvider;
import com.norberen.messenger.android.database.MessengerDatabase;
import com.novell.chat.Conference;
import com.novell.chat.ContactService;
import com.novell.chat.MessengerClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.chat.ChatServer;

/**
 * NMService against the stand-in chat server, with the database and provider the app uses.
 */
@RunWith(RobolectricTestRunner.class)
public class NMServiceTest {
  private static final String ALICE = "cn=alice,ou=users,o=example";
  private static final String BOB = "cn=bob,ou=users,o=example";

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new ArrayList<>();
  private ChatServer server;
  private NMService service;
  private MessengerClient bob;

  private static class Result<T> extends FragmentCallback<T> {
    T value;
    Integer error;
    boolean done;

    Result() {
      super(null);
    }

    @Override
    public void onSuccess(T entry) {
      value = entry;
      done = true;
    }

    @Override
    public void onError(int code, Throwable throwable) {
      error = code;
      done = true;
    }
  }

  @Before
  public void setUp() throws Exception {
    server = ChatServer.start(0);
    // The stand-in's certificate is accepted the way the app accepts one the user confirmed.
    MessengerDatabase.getInstance(app);
    TrustedCertificateStore store = new TrustedCertificateStore(app);
    store.setAlias("127.0.0.1:" + server.getPort());
    store.addCertificate(ChatServer.certificate());

    IntentFilter filter = new IntentFilter("com.novell.messenger.android.MESSAGE_RECEIVED");
    filter.addAction("com.novell.messenger.android.DISCONNECTED");
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
    service = Robolectric.buildService(NMService.class).create().get();
  }

  @After
  public void tearDown() throws Exception {
    if (bob != null) {
      bob.logout();
    }
    service.onDestroy();
    server.stop();
    AppState.reset();
  }

  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out");
      }
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  private Result<Integer> signIn(NMService nmService, String user, String password) throws InterruptedException {
    Result<Integer> result = new Result<>();
    nmService.loginWithCredentials(user, password, "", "127.0.0.1", server.getPort(), 1, result);
    // The service marks itself connected just after it reports the result.
    waitFor(() -> result.done && (result.error != null || nmService.isConnected()));
    return result;
  }

  private boolean received(String action) {
    for (Intent intent : broadcasts) {
      if (action.equals(intent.getAction())) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void signInStoresTheAccountAndTheContactList() throws Exception {
    Result<Integer> login = signIn(service, "alice", "apple1");
    assertNull(login.error);
    assertTrue(service.isConnected());

    AccountInfo account = MessengerDatabase.getInstance(app).getLastLoginAccount();
    assertEquals(login.value.longValue(), account.getId());
    assertEquals(ALICE, account.getUsername());
    assertEquals("alice", account.getServerAddress());
    assertEquals("apple1", account.getDisplayName());
    assertEquals("127.0.0.1", account.getDomain());
    assertEquals(server.getPort(), account.getPort());

    Cursor contacts = app.getContentResolver().query(ContactsContract.Contacts.contentUri, null,
        "account_id = ?", new String[] {String.valueOf(account.getId())}, "dn");
    List<String> dns = new ArrayList<>();
    while (contacts.moveToNext()) {
      dns.add(contacts.getString(contacts.getColumnIndex("dn")));
    }
    contacts.close();
    assertEquals(List.of(ALICE, BOB, "cn=carol,ou=users,o=example"), dns);

    ContactList list = service.getContactList();
    assertEquals("Friends", list.getGroup(0).getName());
    assertEquals(2, list.getGroup(0).getContactCount());
    assertEquals("Work", list.getGroup(1).getName());
  }

  @Test
  public void messagesTravelBetweenTheServiceAndAnotherClient() throws Exception {
    assertNull(signIn(service, "alice", "apple1").error);
    service.setUiForeground(true);

    BlockingQueue<String> bobReceived = new LinkedBlockingQueue<>();
    ContactService bobListener = (ContactService) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ContactService.class}, (proxy, method, args) -> {
          if (method.getName().equals("sendFile")) {
            bobReceived.add(((com.novell.chat.Message) args[1]).getBody());
          }
          return method.getReturnType() == int.class ? 0 : null;
        });
    bob = new MessengerClient();
    bob.setLocalFlags(true, true);
    assertEquals(0, bob.login(bobListener, "bob", "banana2", "", "127.0.0.1", server.getPort()));
    Conference conference = bob.createSelfConversation();
    assertEquals(0, conference.inviteByName(ALICE, null));
    com.novell.chat.Message hello = conference.newMonitor();
    hello.setBody("Hello Alice", 1);
    assertEquals(0, hello.send());

    waitFor(() -> received("com.novell.messenger.android.MESSAGE_RECEIVED"));
    Intent intent = broadcasts.get(0);
    assertEquals("Hello Alice", intent.getStringExtra("messageText"));
    int conversationId = intent.getIntExtra("conversationId", -1);
    Cursor history = app.getContentResolver().query(MessengerDataProvider.historyUri, null,
        "messages.conversation_id = ? AND participants.contact_id = messages.from_id",
        new String[] {String.valueOf(conversationId)}, "conversation_id , _id");
    assertTrue(history.moveToFirst());
    Message stored = new Message(history);
    history.close();
    assertEquals("Hello Alice", stored.getMessageText());
    assertEquals("Bob Baker", stored.getDisplayName());

    MessengerDatabase database = MessengerDatabase.getInstance(app);
    service.sendMessage(new Message("Hi Bob", database.getCurrentContactId(), System.currentTimeMillis(), conversationId));
    assertEquals("Hi Bob", bobReceived.poll(15, TimeUnit.SECONDS));
  }

  @Test
  public void badCredentialsStopTheAutomaticReconnect() throws Exception {
    assertNull(signIn(service, "alice", "apple1").error);
    MessengerDatabase database = MessengerDatabase.getInstance(app);
    database.updateAccountPassword(database.getLastLoginAccount(), "wrong", 1);

    // A restarted service signs in again with the saved account.
    NMService restarted = Robolectric.buildService(NMService.class).create().startCommand(0, 1).get();
    waitFor(() -> received("com.novell.messenger.android.DISCONNECTED"));
    assertFalse(restarted.isReconnecting());
    assertFalse(restarted.isConnected());
    restarted.onDestroy();
  }

  private void applyManagedConfiguration(String server, String user) {
    Bundle restrictions = new Bundle();
    restrictions.putString("server", server);
    restrictions.putString("username", user);
    shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE))
        .setApplicationRestrictions(restrictions);
    app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = null;
    for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
      started = next;
    }
    Robolectric.buildIntentService(MDMConfigService.class, started).create().handleIntent();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void lockedManagedConfigurationForAnotherUserSignsOut() throws Exception {
    assertNull(signIn(service, "alice", "apple1").error);
    applyManagedConfiguration("127.0.0.1", "alice");
    assertTrue(service.isConnected());

    applyManagedConfiguration("127.0.0.1", "bob");
    waitFor(() -> NMService.getCurrentAccount() == null
        && received("com.novell.messenger.android.DISCONNECTED"));
    assertFalse(service.isConnected());
  }
}

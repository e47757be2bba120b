/*
 * Runs the app's messaging session as a bound and started Android service. It logs in through
 * MessengerClient, copies contacts, conversations, presence and messages into MessengerDatabase,
 * and reports results through callbacks posted to the main thread and through local broadcasts.
 * Asynchronous operations post their work to one background handler thread. Login and reconnect
 * run on whichever thread calls doReconnect. A login counter guarded by counterLock marks which
 * login is current, and the connected and reconnecting flags control pinging, reconnect retries
 * and reactions to network changes. Repeating alarms deliver token-checked ping and history
 * broadcasts, a wake lock covers reconnects and pings, and a Timer retries a failed reconnect
 * after 30 seconds.
 */
package com.norberen.messenger.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.norberen.messenger.android.FragmentCallback;
import com.norberen.messenger.android.MessengerMain;
import com.norberen.messenger.android.R;
import com.norberen.messenger.android.SoundPlayer;
import com.norberen.messenger.android.database.AccountInfo;
import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.database.Conversation;
import com.norberen.messenger.android.database.ConversationType;
import com.norberen.messenger.android.database.Message;
import com.norberen.messenger.android.database.MessageType;
import com.norberen.messenger.android.database.MessengerDatabase;
import com.norberen.messenger.android.preferences.AppPreferences;
import com.norberen.messenger.android.util.ViewUtils;
import com.novell.chat.ContactHandle;
import com.novell.chat.ContactFolder;
import com.novell.chat.ContactSearch;
import com.novell.chat.Conference;
import com.novell.chat.MessengerClient;
import com.novell.chat.NmException;
import com.novell.chat.PresenceStatus;
import com.novell.chat.SearchResults;

import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.net.ssl.SSLException;

/**
 * Main service component. All of the basic messaging operations are provided here.
 */
public class NMService extends Service {

    private static final String TAG = "NMService";

    /**
     * Account data of the signed-in user. It is static so getAccountId and getCurrentAccount can
     * read it without a service instance. An id of -1 means no account. Writes go through
     * sessionLock, and autoLogin replaces the whole object with the database's last login account.
     */
    private static AccountInfo sessionData = new AccountInfo();
    /**
     * Guards writes to sessionData from login, logout and autoLogin, which can run on the service
     * thread or on the reconnect timer's thread.
     */
    private final static Object sessionLock = new Object();

    /**
     * Returned by onBind; its getService hands back this instance, so bound components call the
     * public methods directly.
     */
    private LocalBinder binder = new LocalBinder();
    /**
     * Handler on the background HandlerThread created in onCreate; work posted here runs one item
     * at a time in the order it was submitted.
     */
    private ServiceHandler serviceHandler;
    /**
     * Created in onCreate, so it is bound to the main thread; notifyResult and notifyError deliver
     * every callback through it.
     */
    private Handler mainHandler;
    /**
     * Set by setUiForeground. It decides whether joins and invites go out as local broadcasts, or
     * whether an invite becomes a system notification instead.
     */
    private boolean foreground = false;
    private MessengerDatabase database;
    /**
     * The current client. It is replaced on each login and set to null by resetSession, which is
     * why posted runnables check it for null before use.
     */
    private MessengerClient session;
    /**
     * Event listener passed to session.login; the previous one is released before a new one is
     * created for each login.
     */
    protected MessengerEventListener contactListener;
    /**
     * Holds the pending 30 second reconnect retry; cancelReconnect and the reconnect error path
     * cancel it before it is dropped or replaced.
     */
    private Timer reconnectTimer;
    /**
     * True while a reconnect is in progress. Ping alarms are skipped while it is set, and a failed
     * reconnect login schedules another attempt only while it is still true.
     */
    private boolean reconnecting = false;
    /**
     * Count of successful reconnects; it is only written to the log.
     */
    private int reconnectCount = 0;
    /**
     * Tracks the network type and the time the screen went off. doReconnect asks it whether any
     * network exists, and PingReceiver reads the screen-off time.
     */
    private NetworkStateReceiver networkReceiver;
    /**
     * Whether the user intends to stay signed in. A login that leaves the session logged in sets
     * it, as does autoLogin; logout, logoutUser and cancelConnect clear it. doReconnect, pings and
     * network events start no reconnect while it is false.
     */
    private boolean connected = false;
    /**
     * One receiver for both the ping alarm and the daily history alarm; onCreate registers it for
     * two filters.
     */
    private PingReceiver pingReceiver;
    /**
     * Conferences keyed by normalized id through putConference and removeConference; cleared at
     * the start of every login.
     */
    private Map<String, Conference> conferenceMap;
    /**
     * Contact objects keyed by DN and reused across refreshContacts, searches and subscriptions,
     * so the same instance is updated in place; cleared at each login.
     */
    private Map<String, Contact> contactMap;
    /**
     * Partial wake lock created on first use by acquireWakeLock and shared by reconnects and
     * pings.
     */
    private PowerManager.WakeLock reconnectWakeLock;
    private AlarmManager alarmManager;
    /**
     * Repeating alarm that fires the ping broadcast. It is set after a login that leaves the
     * session logged in, and cancelled on logout, on reset, or when a ping finds the service no
     * longer connected.
     */
    private PendingIntent pingIntent;
    private AppPreferences preferences;
    /**
     * Installed as MessengerClient's certificate verifier in onCreate; login sets its alias to
     * host:port before connecting.
     */
    private TrustedCertificateStore certificateHandler;
    /**
     * Groups and contacts built by refreshContacts; resetSession replaces it with an empty list.
     */
    private ContactList contactList;
    /**
     * Daily repeating alarm that fires the history broadcast; it is first due right after
     * onCreate.
     */
    private PendingIntent historyDeleteIntent;
    /**
     * True from the start of login until session.login returns or throws.
     */
    private boolean loggingIn;
    private LocalBroadcastManager localBroadcastManager;
    private ConfigReceiver configReceiver;
    /**
     * Guards loginCounter, which cancelConnect changes without holding the lock that serializes
     * login.
     */
    private final Object counterLock = new Object();
    /**
     * Number of the latest login attempt. Each login takes ++loginCounter and cancelConnect also
     * increments it; a login whose number no longer matches is stale and must not report.
     */
    private int loginCounter = 0;
    /**
     * Random value placed in both alarm broadcasts. PingReceiver drops any broadcast whose token
     * extra differs, because its filters are registered with the system and any app can send those
     * actions.
     */
    private String broadcastToken;

    /**
     * Returns a readable emulator label when Build.MODEL is "sdk"; otherwise returns the model
     * unchanged.
     */
    private String getDeviceModel() {
        String model = Build.MODEL;

        if (model.equals("sdk"))
            return "Android Emulator";

        return model;
    }

    /**
     * Creates the lock on first use and acquires it only when it is not held. However many callers
     * acquire it, its hold count stays at one, so a single release frees it.
     */
    private void acquireWakeLock() {
        if (reconnectWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            reconnectWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NMServiceReconnectWakeLock");
        }
        if (!reconnectWakeLock.isHeld()) {
            reconnectWakeLock.acquire();
            Log.d(TAG, "Acquired reconnect wake lock");
        }
    }

    /**
     * Does nothing when the lock was never created or is not held, so the many paths that end a
     * reconnect or ping can all call it.
     */
    private void releaseWakeLock() {
        if (reconnectWakeLock != null && reconnectWakeLock.isHeld()) {
            reconnectWakeLock.release();
            Log.d(TAG, "Released reconnect wake lock");
        }
    }

    /**
     * Passes isReconnect true, so a successful login restores the user's stored presence rather
     * than the default status. The login runs on whichever thread calls this.
     */
    private void reconnect() {
        doReconnect(true);
    }

    public class LocalBinder extends Binder {

        public NMService getService() {
            return NMService.this;
        }
    }

    /**
     * All three conditions must hold: a session exists, the client reports logged in, and the
     * connected flag is set. cancelConnect and logout clear that flag before the session itself
     * goes away.
     */
    public boolean isConnected() {
        return session != null && session.isLoggedIn() && connected;
    }

    public boolean isLoggingIn() {
        return loggingIn;
    }

    /**
     * Returns true if the currently logged in user is allowed to save or
     * cache their password.
     */
    public boolean isSavePasswordAllowed() {
        return session != null && session.isPasswordRemembered();
    }

    /**
     * Returns true if the currently logged in user is allowed to remove
     * their history.
     */
    public boolean isHistoryRemoveAllowed() {
        return session != null && session.isPersonalHistoryEnabled();
    }

    /**
     * Returns true if the service is busy reconnecting.
     */
    public boolean isReconnecting() {
        return reconnecting;
    }

    /**
     * Cancels a reconnection in progress and releases the reconnect wakelock.
     */
    public void cancelReconnect() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
        reconnecting = false;
        releaseWakeLock();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind() called");
        return binder;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate() called");

        // The handler thread is started before anything can post to serviceHandler; it runs at
        // background priority.
        HandlerThread handlerThread = new HandlerThread("ServiceHandler", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        serviceHandler = new ServiceHandler(handlerThread);
        // Bound to the thread running onCreate, which is the main thread, so callbacks reach the
        // UI thread.
        mainHandler = new Handler();

        database = MessengerDatabase.getInstance(this);
        preferences = AppPreferences.getInstance(this);

        SoundPlayer.init(this);
        // Both maps exist before any receiver or login can touch them.
        conferenceMap = new HashMap<String, Conference>();
        contactMap = new HashMap<String, Contact>();

        // One receiver handles connectivity changes and screen on and off; these events feed
        // reconnects and idle detection.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // The constructor reads the current screen state and network type, so the first change has
        // a value to compare against.
        networkReceiver = new NetworkStateReceiver();
        registerReceiver(networkReceiver, filter);

        IntentFilter pingFilter = new IntentFilter("com.novell.messenger.android.SEND_PING");
        pingReceiver = new PingReceiver();
        registerReceiver(pingReceiver, pingFilter);

        // A new token is generated for each service instance. FLAG_UPDATE_CURRENT below rewrites
        // the extras of a matching PendingIntent that already exists, so the alarms carry this
        // token.
        broadcastToken = UUID.randomUUID().toString();

        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent pingBroadcast = new Intent("com.novell.messenger.android.SEND_PING");
        pingBroadcast.putExtra("token", broadcastToken);
        pingIntent = PendingIntent.getBroadcast(this, 0, pingBroadcast, PendingIntent.FLAG_UPDATE_CURRENT);

        IntentFilter historyFilter = new IntentFilter("com.novell.messenger.android.DELETE_HISTORY");
        // The same receiver also takes the history action; onReceive tells the two apart by
        // action.
        registerReceiver(pingReceiver, historyFilter);

        Intent historyBroadcast = new Intent("com.novell.messenger.android.DELETE_HISTORY");
        historyBroadcast.putExtra("token", broadcastToken);
        // Request code 0 is also used by pingIntent, but the two actions differ, so the two
        // PendingIntents stay separate.
        historyDeleteIntent = PendingIntent.getBroadcast(this, 0, historyBroadcast, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP starting now: the first history pass runs right away, and later passes run
        // about once a day.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_DAY, historyDeleteIntent);

        certificateHandler = new TrustedCertificateStore(this);
        // Set before any login, since login only changes the alias on this store.
        MessengerClient.setCertificateVerifier(certificateHandler);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        configReceiver = new ConfigReceiver(this);
        IntentFilter configFilter = new IntentFilter("com.novell.messenger.android.NEW_CONFIG_APPLIED");
        // Registered with LocalBroadcastManager, so only broadcasts from inside this process reach
        // it; it reacts to a newly applied configuration.
        localBroadcastManager.registerReceiver(configReceiver, configFilter);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy() called");

        // Quitting the looper discards any runnables still queued for the service thread.
        serviceHandler.quit();
        unregisterReceiver(networkReceiver);
        unregisterReceiver(pingReceiver);
        localBroadcastManager.unregisterReceiver(configReceiver);

        // Both alarms are cancelled so that no broadcast arrives after the receivers are
        // unregistered.
        alarmManager.cancel(historyDeleteIntent);
        alarmManager.cancel(pingIntent);
        // A pending reconnect retry and its wake lock go with the service.
        cancelReconnect();

        SoundPlayer.release();
    }

    /**
     * Starts the service with the command that clears the local history.
     *
     * @param context The valid Context object used to start the service.
     */
    public static void startClearHistory(Context context) {
        Intent intent = new Intent(context, NMService.class);
        // Command 0 makes handleCommand clear the local history on every call.
        intent.putExtra("command", 0);
        context.startService(intent);
    }

    /**
     * Handles the command extra of a start intent. Command 0 clears the history.
     */
    private void handleCommand(Intent intent) {
        if (intent == null) {
            Log.d(TAG, "Intent is null...");
        }
        else {
            // The default of -1 matches no case, so a plain start intent does nothing here.
            int command = intent.getIntExtra("command", -1);
            Log.d(TAG, "Intent command is: " + command);
            switch (command) {
                case 0:
                    clearHistory();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand() called, flags are " + flags);

        handleCommand(intent);

        // Log in again with the last account if not connected.
        if (!connected) {
            // autoLogin runs on the service thread. A null intent means the system restarted this
            // sticky service, so the login is treated as a reconnect that restores the stored
            // presence.
            serviceHandler.post(new Runnable() {

                @Override
                public void run() {
                    autoLogin(intent == null);
                }
            });
        }

        // START_STICKY makes the system recreate the service after it is killed and call this
        // method again with a null intent.
        return Service.START_STICKY;
    }

    /**
     * Cancels an in progress connect.
     */
    public void cancelConnect() {
        Log.d(TAG, "Canceling connect...");
        // Incrementing the counter makes any login already in progress stale: when it finishes, it
        // logs its session out instead of reporting. Example: a login took number 4, this call
        // makes the counter 5, so isCurrentLogin(4) is false.
        synchronized (counterLock) {
            loginCounter++;
        }
        connected = false;
        cancelReconnect();
    }

    /**
     * Return true if the main activity is in the foreground.
     */
    public boolean isForeground() {
        return foreground;
    }

    /**
     * Returns the active session.
     */
    public MessengerClient getSession() {
        return session;
    }

    /**
     * Called when a server instructs the client to log out.
     */
    protected void logoutUser() {
        // connected is cleared first, so the reconnect that resetSession(false) starts finds it
        // false and only releases the wake lock.
        connected = false;
        database.updateContactPresence(session.getUserDn(), 1, "");

        resetSession(false);
    }

    /**
     * On the service thread, rejects the conference stored for the guid and reports the reject's
     * result. The conference is dropped from the map whatever the result, and a guid with no
     * stored conference reports 53547.
     */
    public void deleteConversation(final String guid, final FragmentCallback<Conversation> callback) {
        serviceHandler.post(new Runnable() {

            @Override
            public void run() {
                if (session == null) {
                    notifyError(callback, 53582, null);
                }

                Conference conference = getConference(guid);

                if (conference != null) {
                    int ret = conference.reject();

                    if (ret == 0) {
                        notifyResult(callback, null);
                    }
                    else {
                        notifyError(callback, ret, null);
                    }

                    // Remove the conference so that a new one gets created in case
                    // someone sends a new message.
                    removeConference(guid);
                }
                else {
                    notifyError(callback, 53547, null);
                }
            }
        });
    }

    /**
     * Returns the current connection state.
     */
    public int getConnectionState() {
        // Returns -1 when no session exists; otherwise the client's own status code.
        return session == null ? -1 : session.getStatusCode();
    }

    /**
     * Clears the history from the local Android device.
     */
    private void clearHistory() {
        // Each leave is posted to the service thread, so those leaves run after the local history
        // below has already been cleared.
        List<Conversation> conversations = MessengerDatabase.getInstance(this).getVisibleGroupConversations();
        for (Conversation conversation : conversations) {
            leaveConversation(conversation, null);
        }
        // The history is cleared at once on the calling thread, and then local listeners are told.
        MessengerDatabase.getInstance(this).clearAllHistory();

        Intent intent = new Intent("HISTORY_CHANGED");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the active two-party conference that includes the specified user,
     * or null if there is none.
     *
     * @param userDn
     */
    private Conference findActiveConference(String userDn) {
        // Scans every stored conference for one that reports isActive, has exactly two
        // participants and no invitees, and has the DN as either participant, compared without
        // regard to case. The first match in map iteration order is returned.
        Conference activeConference = null;

        for (Conference conf : conferenceMap.values()) {
            if (conf.isActive()) {
                if (isConferenceActive(conf)) {
                    // Indexes 0 and 1 are both valid here because isConferenceActive required
                    // exactly two participants.
                    ContactHandle participant0 = conf.getParticipant(0);
                    ContactHandle participant1 = conf.getParticipant(1);
                    if (participant0.getContextName().equalsIgnoreCase(userDn) ||
                        participant1.getContextName().equalsIgnoreCase(userDn)) {
                        activeConference = conf;
                        break;
                    }
                }
            }
        }

        return activeConference;
    }

    /**
     * Returns true if the conference has exactly two participants and no invitees.
     */
    private boolean isConferenceActive(Conference conf) {
        // Two participants and no invitees marks a two-party chat. loadConference skips such
        // conferences, and findActiveConference accepts only these.
        return conf.getParticipantCount() == 2 && conf.getInviteeCount() == 0;
    }

    /**
     * Returns the database id of the current account.
     */
    public static long getAccountId() {
        // Returns -1 while no account is loaded; getCurrentAccount treats that id as signed out.
        return sessionData.getId();
    }

    /**
     * Returns the last login information, or null when no account is signed in.
     */
    public static AccountInfo getCurrentAccount() {
        return sessionData.getId() == -1 ? null : sessionData;
    }

    /**
     * Refreshes the latest contacts from the SDK to the local database.
     */
    private void refreshContacts() {
        // Rebuilds contactList from scratch. Contacts in the root folder go at the top level, and
        // each direct subfolder becomes a group, expanded when the folder is subscribed. Only one
        // level of subfolders is walked. Every contact is saved to the database, and its Contact
        // object is taken from contactMap when one exists, so objects already held elsewhere see
        // the new values.
        ContactFolder root = session.getRootFolder();

        contactList = new ContactList();

        for (int i = 0; i < root.getContactCount(); i++) {
            ContactHandle contact = root.getContact(i);
            if (contact != null) {
                // Save the contact in the database.
                int contactId = database.saveContact(contact.getContextName(),
                                                     contact.getDisplayName(),
                                                     contact.getType(),
                                                     contact.getDescription());

                // Reusing the mapped object keeps one Contact per DN; a new object is registered
                // under its DN.
                Contact contactObj = contactMap.get(contact.getContextName());
                if (contactObj == null) {
                    contactObj = new Contact();
                    contactObj.setContactDn(contact.getContextName());
                    contactMap.put(contactObj.getContactDn(), contactObj);
                }

                contactObj.setContactsId(contactId);
                contactObj.setDisplayName(contact.getDisplayName());
                contactObj.setPresence(contact.getType());
                contactObj.setStatusMessage(contact.getDescription());

                contactList.addContact(contactObj);
            }
        }

        for (int i = 0; i < root.getFolderCount(); i++) {
            ContactFolder folder = root.getSubfolder(i);
            ContactList.ContactGroup group = new ContactList.ContactGroup();
            group.setName(folder.getDisplayName());
            // The group's expanded state follows the server-side subscription, which
            // setGroupVisible changes together with it.
            group.setExpanded(folder.isSubscribed());
            contactList.addGroup(group);

            for (int n = 0; n < folder.getContactCount(); n++) {
                ContactHandle contact = folder.getContact(n);
                if (contact != null) {

                    // Save the contact in the database.
                    int contactId = database.saveContact(contact.getContextName(),
                            contact.getDisplayName(), contact.getType(), contact.getDescription());

                    Contact contactObj = contactMap.get(contact.getContextName());
                    if (contactObj == null) {
                        contactObj = new Contact();
                        contactObj.setContactDn(contact.getContextName());
                        contactMap.put(contactObj.getContactDn(), contactObj);
                    }

                    contactObj.setContactsId(contactId);
                    contactObj.setDisplayName(contact.getDisplayName());
                    contactObj.setPresence(contact.getType());
                    contactObj.setStatusMessage(contact.getDescription());

                    group.addContact(contactObj);
                }
            }
        }
    }

    /**
     * Returns the current device generated client name.
     */
    private String buildUserAgent() {
        // Builds the agent as NMAndroid/<version> (<model>; Android <release>; Build <display>).
        // The version is "0" when the package manager is missing or cannot find this package.
        String versionName;

        try {
            PackageManager pm = getPackageManager();
            if (pm != null) {
                PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
                versionName = info.versionName;
            }
            else {
                versionName = "0";
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            versionName = "0";
        }
        return "NMAndroid/" + versionName + " (" + getDeviceModel() + "; Android " + Build.VERSION.RELEASE + "; Build " + Build.DISPLAY + ")";
    }

    /**
     * Called during reloading of the active conferences from the Server.
     * @param conf
     */
    public int loadConference(Conference conf) {
        // Returns the conversation id, or -1 for a two-party conference or when no conversation
        // could be found or created. A group conversation is looked up by normalized guid,
        // inserted with both flags true when absent, and has both flags set again when inactive.
        // Then invitees are recorded as invitees and participants as participants, each only after
        // the server resolves their DN.
        int ret = -1;
        Log.d(TAG, "loadConference");
        if (isConferenceActive(conf)) {
            return ret;
        }

        // Normalized, so conference ids that differ only in the four digits before ']' map to the
        // same conversation.
        final String guid = normalizeConferenceId(conf.getObjectId());

        // See if a corresponding conversation is already in the database.
        ret = database.getConversationIdByAnyGuid(guid);
        if (ret == -1) {
            // Create the conversation...
            ret = database.insertConversation(
                    guid,
                    ConversationType.ConversationTypeGroup.ordinal(), true, true, -1);
        }
        // Only a positive id goes on to the flag and participant updates.
        if (ret > 0) {
            Conversation conversation = database.getConversation(ret);

            if (!conversation.isActive())
                database.updateConversationFlags(conversation.getId(), true, true);

            // Now update who's in the conference.
            Log.d(TAG, "loadConference: updating invitees in the conference");
            for (int n = 0, cnt = conf.getInviteeCount(); n < cnt; n++) {
                ContactHandle invitee = conf.getInvitee(n);
                if (session != null) {
                    ContactHandle entry;
                    // A DN the server cannot resolve, whether by exception or by a null result, is
                    // skipped.
                    try {
                        entry = session.getContactByName(invitee.getContextName());
                    } catch (NmException e) {
                        e.printStackTrace();
                        entry = null;
                    }
                    if (entry != null) {
                        int contactId = database.findContactId(invitee.getContextName());
                        // An unknown invitee is saved first. Its display name comes from the
                        // resolved entry, while its type and description come from the invitee
                        // handle.
                        if (contactId == -1) {
                            contactId = database.saveContact(invitee.getContextName(),
                                    getContactDisplayName(entry),
                                    invitee.getType(), invitee.getDescription());
                        }
                        if (contactId != -1) {
                            database.setParticipantStatus(conversation.getId(), contactId, false, true); // Invitee
                        }
                    }
                }
            }

            Log.d(TAG, "loadConference: updating participants in the conference");
            for (int n = 0, cnt = conf.getParticipantCount(); n < cnt; n++) {
                ContactHandle participant = conf.getParticipant(n);
                if (session != null) {
                    ContactHandle entry;
                    try {
                        entry = session.getContactByName(participant.getContextName());
                    } catch (NmException e) {
                        e.printStackTrace();
                        entry = null;
                    }
                    if (entry != null) {
                        int contactId = database.findContactId(participant.getContextName());
                        // For participants, every saved field comes from the resolved entry.
                        if (contactId == -1) {
                            contactId = database.saveContact(entry.getContextName(),
                                    getContactDisplayName(entry),
                                    entry.getType(), entry.getDescription());
                        }
                        if (contactId != -1) {
                            database.setParticipantStatus(conversation.getId(), contactId, true, false); // Participant.
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Returns the display name given a specified contact entry.
     *
     * @param entry
     */
    protected String getContactDisplayName(ContactHandle entry) {
        // Uses the full name; otherwise the given name and surname; otherwise the entry's name,
        // following the rules in buildDisplayName.
        return buildDisplayName(entry.getFullName(), // full name
                entry.getGivenName(), entry.getSurname(), entry.getName());
    }

    /**
     * Load the active conferences from the server.
     */
    public void loadConferences() {
        // Stores and loads each conference from the server's list that is not multiparty;
        // putConference normalizes the map key.
        Collection<Conference> conferences = session.getConversations();

        for (Conference conf : conferences) {
            if (!conf.isMultiparty()) {
                putConference(conf.getObjectId(), conf);
                loadConference(conf);
            }
        }
    }

    /**
     * Fetches the changed settings of the given type and broadcasts SETTINGS_CHANGED.
     */
    public void notifySettingsChanged(final int type) {

        // Type 1 fetches contacts and rebuilds contactList, 2 fetches privacy, 3 client settings
        // and 4 custom statuses; any other type only broadcasts. SETTINGS_CHANGED with the type is
        // sent only when a session exists and no fetch threw.
        serviceHandler.post(new Runnable() {

            @Override
            public void run() {
                MessengerClient clientSession = session;

                try {
                    if (clientSession != null) {
                        switch (type) {
                            case 1:
                                session.fetchContacts();
                                refreshContacts();
                                break;
                            case 2:
                                session.fetchPrivacy();
                                break;
                            case 3:
                                session.fetchClientSettings();
                                break;
                            case 4:
                                session.fetchCustomStatuses();
                                break;
                            default:
                                break;
                        }

                        Intent intent = new Intent("SETTINGS_CHANGED");
                        intent.putExtra("type", type);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                } catch (NmException e) {
                    Log.e(TAG, "Failed to get new contact list.", e);
                }
            }
        });
    }

    /**
     * Sets the presence of the current user.
     *
     * @param presenceType
     * @param message
     * @param displayText
     * @param callback
     */
    public void setPresence(final int presenceType, final String message,
                            final String displayText, final FragmentCallback<Void> callback) {
        serviceHandler.post(new Runnable() {

            @Override
            public void run() {
                if (session != null) {
                    // The local presence is written before the server call, so the database shows
                    // the new presence even when setUserStatus fails and the callback receives its
                    // error code.
                    database.updateContactPresence(session.getUserDn(), presenceType, message);

                    int ret = session.setUserStatus(presenceType, message, displayText);

                    if (ret == 0)
                        notifyResult(callback, null);
                    else
                        notifyError(callback, ret, null);
                }
                else
                    notifyError(callback, 53582, null);
            }
        });
    }

    /**
     * Turns on or off typing notifications for a specified conference.
     *
     * @param conversationId
     * @param active
     */
    public void setConferenceNotifications(final long conversationId, final boolean active) {
        // Typing state is sent only to a stored conference that is active; an unknown conversation
        // or conference is skipped silently.
        serviceHandler.post(new Runnable() {

            @Override
            public void run() {
                Conversation conversation = database.getConversation(conversationId);
                if (conversation != null) {
                    Conference conference = getConference(conversation.getGuid());
                    if (conference != null && conference.isActive()) {
                        conference.sendTyping(active);
                    }
                }
            }
        });
    }

    /**
     * Subscribes the user to a specified contact's presence.
     *
     * @param contact
     */
    public void subscribeContact(final Contact contact) {
        // The user's own DN is never subscribed to.
        if (!isLoggedInAs(contact.getContactDn())) {
            setPresenceSubscription(contact, true);
        }
    }

    /**
     * Adds a contact to the named group, or to the root folder if no group is given.
     *
     * @param contact
     * @param groupName
     * @param callback
     */
    public void addContactToGroup(final Contact contact,
                                  final String groupName, final FragmentCallback<Void> callback) {
        // A null or empty group name means the root folder, and a name with no matching subfolder
        // reports 53540. On success the contact is saved to the database, receives the new id, and
        // is added to the matching local group or to the top level.
        serviceHandler.post(new Runnable() {

            @Override
            public void run() {
                if (session == null) {
                    notifyError(callback, 53582, null);
                }
                else {
                    ContactFolder contactFolder = session.getRootFolder();
                    contactFolder = groupName != null && groupName.length() != 0
                            ? findGroupByName(contactFolder, groupName)
                            : contactFolder;

                    if (contactFolder == null) {
                        notifyError(callback, 53540, null);
                    }
                    else {
                        try {
                            ContactHandle entry = session.getContactByName(contact.getContactDn());
                            if (entry != null) {
                                int ret = contactFolder.createContact(entry);
                                if (ret == 0) {
                                    // Save the contact in the database.
                                    int contactId = database.saveContact(entry.getContextName(),
                                            getContactDisplayName(entry),
                                            entry.getType(), entry.getDescription());

                                    contact.setContactsId(contactId);
                                    updateContactGroup(contact, groupName);
                                    notifyResult(callback, null);
                                }
                                else {
                                    notifyError(callback, ret, null);
                                }
                            }
                        } catch (NmException e) {
                            notifyError(callback, -1, e);
                        }
                    }
                }
            }

        });
    }

    /**
     * Adds the contact to the named group of the local contact list, or to the
     * list itself if no group is given.
     */
    private void updateContactGroup(Contact contact, String groupName) {
        // Adds the contact to every group with exactly that name, so groups with the same name
        // each receive it; nothing is added when no group matches.
        if (groupName != null && groupName.length() != 0) {
            int count = contactList.getGroupCount();
            for (int i = 0; i < count; i++) {
                ContactList.ContactGroup group = contactList.getGroup(i);
                if (group.getName().equals(groupName)) {
                    group.addContact(contact);
                }
            }
        }
        else {
            contactList.addContact(contact);
        }
    }

    /**
     * Subscribes to or unsubscribes from a contact's presence.
     */
    private void setPresenceSubscription(final Contact contact, final boolean subscribe) {
        // Runs on the service thread and only while logged in. Failures are only printed, and the
        // caller receives no result.
        post(new Runnable() {

            @Override
            public void run() {
                if (session != null && session.isLoggedIn()) {
                    try {
                        ContactHandle entry = session.getContactByName(contact.getContactDn());
                        if (entry != null) {
                            if (subscribe) {
                                entry.activate();
                            }
                            else {
                                entry.deactivate();
                            }
                            // Registers the caller's Contact under the DN when none is mapped yet,
                            // so getContactByDn finds it later.
                            if (!contactMap.containsKey(entry.getContextName())) {
                                contactMap.put(entry.getContextName(), contact);
                            }
                        }
                    } catch (NmException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Expands or collapses a specified contact group and subscribes or unsubscribes
     * based on the selection.
     *
     * @param group
     * @param expand
     */
    public void setGroupVisible(final ContactList.ContactGroup group, final boolean expand) {
        // The local group changes on the calling thread at once; the server folder follows on the
        // service thread.
        group.setExpanded(expand);

        serviceHandler.post(new Runnable() {

            @Override
            public void run() {
                if (session != null) {
                    ContactFolder folder;
                    if ((folder = session.findFolderByName(group.getName())) != null) {
                        boolean isSubscribed = expand;

                        // setSubscribed is called only when the server state differs from the
                        // requested one.
                        if (isSubscribed != folder.isSubscribed()) {
                            folder.setSubscribed(isSubscribed);
                        }
                    }
                }
            }
        });
    }

    /**
     * Reports 53582 without a session; otherwise reports the server's result code.
     */
    public void removeCustomStatus(final PresenceStatus status, final FragmentCallback<Void> callback) {
        serviceHandler.post(new Runnable() {

            @Override
            public void run() {
                if (session == null) {
                    notifyError(callback, 53582, null);
                    return;
                }

                int ret = session.removeCustomStatus(status);
                if (ret == 0)
                    notifyResult(callback, null);
                else
                    notifyError(callback, ret, null);
            }
        });
    }

    public void updateCustomStatus(final PresenceStatus oldStatus, final PresenceStatus newStatus,
                            final FragmentCallback<Void> callback) {
        // The status list is read on the calling thread before posting, so the match below uses
        // the statuses known at the time of the call.
        final List<PresenceStatus> statusList = getStatusList();

        serviceHandler.post(new Runnable() {

            @Override
            public void run() {
                if (session == null) {
                    notifyError(callback, 53582, null);
                    return;
                }

                // The old status is matched with ViewUtils.isSameStatus. When nothing matches,
                // matchingStatus stays null and is passed on as it is.
                PresenceStatus matchingStatus = null;
                for (PresenceStatus status : statusList) {
                    if (ViewUtils.isSameStatus(status, oldStatus)) {
                        matchingStatus = status;
                        break;
                    }
                }

                int ret = session.updateCustomStatus(matchingStatus, newStatus.getType(),
                        newStatus.getName(), newStatus.getMessageBody());
                if (ret == 0) {
                    notifyResult(callback, null);
                }
                else {
                    notifyError(callback, ret, null);
                }
            }
        });
    }

    /**
     * Removes a contact from the named group, or from the root folder if no group is given.
     *
     * @param contact
     * @param groupName
     * @param callback
     */
    public void removeContactFromGroup(final Contact contact, final String groupName, final FragmentCallback<Void> callback) {
        serviceHandler.post(new Runnable() {

            @Override
            public void run() {
                if (session == null) {
                    notifyError(callback, 53582, null);
                    return;
                }

                // 53540 remains the result when there is no root folder or the named group does
                // not exist.
                int ret = 53540;
                ContactFolder rootFolder;
                // Nested choice: no root folder gives null, a null or empty group name gives the
                // root folder, and any other name gives the subfolder found by findGroupByName.
                ContactFolder folderToRemoveFrom = (rootFolder = session.getRootFolder()) != null
                        ? groupName == null || groupName.length() == 0
                            ? rootFolder
                            : findGroupByName(rootFolder, groupName)
                        : null;

                if (folderToRemoveFrom != null) {
                    ret = removeContactFromFolder(contact.getContactDn(), folderToRemoveFrom);
                }
                if (ret == 0) {
                    notifyResult(callback, null);
                }
                else {
                    notifyError(callback, ret, null);
                }
            }

        });
    }

    /**
     * Removes the contact with the specified DN from the folder and returns the
     * result code, or 53540 if the folder does not hold the contact.
     */
    private int removeContactFromFolder(String contactDn, ContactFolder folder) {
        // DNs are compared exactly here, unlike isLoggedInAs, which ignores case. The first match
        // is deleted and deleteContact's code is returned.
        int ret = 53540;
        ContactHandle found = null;
        for (int i = 0, count = folder.getContactCount(); i < count; i++) {
            ContactHandle entry = folder.getContact(i);
            if (contactDn.equals(entry.getContextName())) {
                found = entry;
                break;
            }
        }
        return found != null ? folder.deleteContact(found) : ret;
    }

    /**
     * Returns the subfolder of the root folder with the specified name, or null.
     */
    private ContactFolder findGroupByName(ContactFolder root, String name) {
        // Searches only the direct subfolders of root, with an exact, case-sensitive match on the
        // display name.
        int count = root.getFolderCount();
        for (int i = 0; i < count; i++) {
            ContactFolder folder = root.getSubfolder(i);
            if (folder.getDisplayName().equals(name)) {
                return folder;
            }
        }
        return null;
    }

    /**
     * Called to add an additional recipient to an existing conference.
     *
     * @param conversation The conversation of the destination conference.
     * @param contact The contact who we are now inviting.
     */
    private int addRecipientToConference(Conversation conversation, Contact contact)
            throws ServiceException {
        // Requires a stored conference for the conversation's guid and throws 53547 otherwise; a
        // nonzero invite result is thrown as its code. The conversation is then looked up by guid,
        // and the contact is marked as an invitee unless already a participant. The id from that
        // lookup is returned.
        Log.d(TAG, "addRecipientToConference");
        Conference conference = getConference(conversation.getGuid());
        if (conference == null) {
            throw new ServiceException(53547);
        }

        int ret = conference.inviteByName(contact.getContactDn(), null);
        if (ret != 0) {
            throw new ServiceException(ret);
        }

        int conversationId = database.getGroupConversationByGuid(conversation.getGuid());
        if (!database.isParticipant(conversationId, (int) contact.getContactsId())) {
            database.setParticipantStatus(conversationId, (int) contact.getContactsId(), false, true);
        }
        return conversationId;
    }

    /**
     * Invites a contact to the conference of the conversation, or creates a new
     * conference with the conversation's contacts and the new contact.
     */
    private int addToConversation(Conversation conversation, Contact contact) throws ServiceException {
        if (session == null) {
            Log.e(TAG, "Failed to invite user to conversation. Not logged in.");
            throw new ServiceException(53582);
        }

        int conversationId;
        // A non-empty guid with a stored conference gets a plain invite. Otherwise a new
        // conference is built from everyone already in the conversation plus the new contact.
        if (!conversation.getGuid().equals("") && hasConference(conversation.getGuid())) {
            conversationId = addRecipientToConference(conversation, contact);
        }
        else {
            List<Contact> contacts = conversation.getContacts();
            if (contacts == null) {
                contacts = database.getContactsForConversation(conversation.getId());
            }
            // When the conversation carries its own contact list, the new contact is appended to
            // that same list.
            contacts.add(contact);
            conversationId = createConversationWithUsers(conversation, contacts);
        }
        return conversationId;
    }

    /**
     * Creates a new conference with the given contacts and stores it for the conversation.
     */
    private synchronized int createConversationWithUsers(Conversation conversation, List<Contact> contacts)
            throws ServiceException {
        Log.d(TAG, "createConversationWithUsers() called");
        if (session == null) {
            throw new IllegalStateException("Not logged in");
        }

        // The new conference starts with only the user; everyone else is invited by DN.
        Conference conference = session.createSelfConversation();
        if (conference == null) {
            throw new ServiceException(53547);
        }

        List<String> recipients = new ArrayList<String>();
        // The user's own DN is left out; isLoggedInAs compares it without regard to case.
        for (Contact contact : contacts) {
            if (!isLoggedInAs(contact.getContactDn())) {
                recipients.add(contact.getContactDn());
            }
        }

        for (String recipient : recipients) {
            int ret = conference.inviteByName(recipient, null);
            // The first failing invite aborts with its code. Invitations already sent stay in
            // place, and no conversation row is touched.
            if (ret != 0) {
                throw new ServiceException(ret);
            }
        }

        String objectId = conference.getObjectId();
        // The object id keys both the map and the conversation row; without it, the conference is
        // not stored.
        if (objectId == null) {
            throw new ServiceException(53547);
        }

        // Normalized before use; for example, an id ending in [0123] is stored under the same id
        // ending in [0000].
        String guid = normalizeConferenceId(objectId);
        putConference(guid, conference);

        int conversationId = database.getGroupConversationByGuid(guid);
        // An unknown guid is attached to the given conversation, which a two-way one hands on to
        // a new group conversation. A known guid reuses its existing row.
        if (conversationId == -1) {
            database.updateConversationGuid(guid, conversation.getId());
            conversationId = database.getGroupConversationByGuid(guid);
        }

        // Each contact other than the user gets an invitee row, unless already a participant, and
        // an InviteEvent message unless isMessageFound reports that message is already stored.
        for (Contact contact : contacts) {
            if (!isLoggedInAs(contact.getContactDn())) {
                if (!database.isParticipant(conversationId, (int) contact.getContactsId())) {
                    database.setParticipantStatus(conversationId, (int) contact.getContactsId(), false, true);
                }
                Message message = new Message(conversationId, (int) contact.getContactsId(), "",
                        System.currentTimeMillis(), MessageType.InviteEvent);
                if (!database.isMessageFound(message)) {
                    database.insertMessage(message, false, MessageType.InviteEvent);
                }
            }
        }

        Log.d(TAG, "createConversationWithUsers() added participants with conversationId: " + conversationId);
        return conversationId;
    }

    /**
     * Invites a contact to a conversation on the service thread.
     */
    public void inviteToConversation(final Conversation conversation, final Contact contact,
                                     final FragmentCallback<Integer> callback) {
        Log.d(TAG, "inviteToConversation called, calling a service thread");
        // The result is the conversation id from addToConversation, and a ServiceException's code
        // goes to onError; both arrive on the main thread.
        serviceHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    int conversationId = addToConversation(conversation, contact);
                    notifyResult(callback, conversationId);
                } catch (ServiceException e) {
                    notifyError(callback, e.getErrorCode(), e);
                }
            }
        });
    }

    /**
     * Leaves the conference of a conversation and updates the conversation in the database.
     */
    public void leaveConversation(final Conversation conversation, final FragmentCallback<Void> callback) {
        serviceHandler.post(new Runnable() {

            @Override
            public void run() {
                if (session == null) {
                    notifyError(callback, 53582, null);
                }

                // The conversation is deactivated, and hidden when flagged deleted, before the server
                // leave, whatever that leave returns.
                MessengerDatabase.getInstance(NMService.this).deactivateConversation(conversation.getId());
                if (conversation.isDeleted()) {
                    MessengerDatabase.getInstance(NMService.this).hideConversation(conversation.getId());
                }

                // Reports 53547 when no conference is stored for the guid. Otherwise it reports
                // the leave's result and removes the conference from the map in either case.
                Conference conference = getConference(conversation.getGuid());
                if (conference != null) {
                    int ret = conference.leave();
                    if (ret == 0) {
                        notifyResult(callback, null);
                    }
                    else {
                        notifyError(callback, ret, null);
                    }
                    removeConference(conversation.getGuid());
                }
                else {
                    notifyError(callback, 53547, null);
                }
            }
        });
    }

    /**
     * Deletes a message from the database on the service thread (the "Delete" message action).
     */
    public void deleteMessage(final Message message) {
        // Removes only the local row; nothing is sent to the server.
        serviceHandler.post(new Runnable() {

            @Override
            public void run() {
                database.deleteMessage(message);
            }
        });
    }

    /**
     * Sends a message to the conference of its conversation and stores the outcome.
     */
    public void sendMessage(final Message message) {
        // Every path stores the message exactly once. It is stored as Normal after a successful
        // send, and as ErrorMessageNotSent when there is no session, no conversation, no
        // conference, a failed invite or a failed send.
        serviceHandler.post(new Runnable() {

            @Override
            public void run() {
                if (session != null) {
                    Conversation conversation = database.getConversation(message.getConversationId());
                    if (conversation == null) {
                        Log.e(TAG, "Error: send message failed. Unable to find conversation.");
                        database.insertMessage(message, false, MessageType.ErrorMessageNotSent);
                    }
                    else {
                        Conference conference;
                        boolean twoWay;
                        // A two-way conversation reuses the live two-party conference with the
                        // other participant, or starts a new one and invites them. A group
                        // conversation uses the conference stored under its guid.
                        if (conversation.getType() == ConversationType.ConversationTypeTwoWay.ordinal()) {
                            Contact contact = database.getOtherParticipant(conversation.getId());
                            conference = findActiveConference(contact.getContactDn());
                            if (conference == null) {
                                // The new conference holds only the user until the invite
                                // succeeds.
                                conference = session.createSelfConversation();
                                if (conference.inviteByName(contact.getContactDn(), null) != 0) {
                                    Log.e(TAG, "Error: failed to add recipient to conference, message not sent.");
                                    database.insertMessage(message, false, MessageType.ErrorMessageNotSent);
                                    return;
                                }
                            }
                            twoWay = true;
                        }
                        else {
                            String guid = conversation.getGuid();
                            conference = getConference(guid);
                            twoWay = false;
                        }

                        if (conference == null) {
                            Log.e(TAG, "Error: conference was null. Message not sent.");
                            database.insertMessage(message, false, MessageType.ErrorMessageNotSent);
                        }
                        else {
                            com.novell.chat.Message outgoing = conference.newMessage();
                            outgoing.setBody(message.getMessageText(), 1);
                            if (outgoing.send() == 0) {
                                // After a successful two-way send, the conversation takes the
                                // conference's normalized guid, so later lookups by guid find it.
                                if (twoWay) {
                                    String objectId = conference.getObjectId();
                                    database.updateConversationGuid(normalizeConferenceId(objectId),
                                            message.getConversationId());
                                }
                                // The conference is stored when it is not found under its object
                                // id; putConference stores it under the normalized id.
                                if (getConference(conference.getObjectId()) == null) {
                                    putConference(conference.getObjectId(), conference);
                                }
                                database.insertMessage(message, false, MessageType.Normal);
                            }
                            else {
                                Log.e(TAG, "Error: conference returned error sending message: " + String.valueOf(message));
                                database.insertMessage(message, false, MessageType.ErrorMessageNotSent);
                            }
                        }
                    }
                }
                else {
                    Log.e(TAG, "Error: nmuser is null cannot send message: " + String.valueOf(message));
                    database.insertMessage(message, false, MessageType.ErrorMessageNotSent);
                }
            }
        });
    }

    public void addCustomStatus(final PresenceStatus status,
                            final FragmentCallback<Void> callback) {
        serviceHandler.post(new Runnable() {

            @Override
            public void run() {
                // A server exception and a null result both report 53567.
                if (session == null) {
                    notifyError(callback, 53582, null);
                    return;
                }

                PresenceStatus addedStatus;

                try {
                    addedStatus = session.addCustomStatus(status.getType(), status.getName(), status.getMessageBody());
                } catch (NmException e) {
                    e.printStackTrace();
                    addedStatus = null;
                }

                if (addedStatus != null)
                    notifyResult(callback, null);
                else
                    notifyError(callback, 53567, null);
            }
        });
    }

    /**
     * Joins a conference with a specified guid and reports the conversation to the callback.
     *
     * @param guid
     * @param callback
     */
    public void joinConversation(final String guid, final FragmentCallback<Conversation> callback) {
        Log.d(TAG, "joinConversation called");
        serviceHandler.post(new Runnable() {

            @Override
            public void run() {
                if (session == null) {
                    notifyError(callback, 53582, null);
                }
                else {
                    // After a successful join, the group conversation for the guid is found or
                    // inserted. Invitees and participants are then recorded as in loadConference,
                    // and the conversation is handed to the callback. A missing stored conference
                    // reports 53547, and a failed join reports its own code.
                    final Conference conference = getConference(guid);
                    if (conference != null) {
                        int ret = conference.join();

                        if (ret == 0) {
                            int conversationId = database.getGroupConversationByGuid(guid);
                            if (conversationId == -1) {
                                conversationId = database.insertConversation(guid,
                                        ConversationType.ConversationTypeGroup.ordinal(),
                                        true, true, -1);
                            }
                            if (conversationId > 0) {
                                Conversation conversation = database.getConversation(conversationId);
                                if (conversation == null) {
                                    notifyError(callback, ret, null);
                                }
                                else {
                                    // Now update who's in the conference.
                                    Log.d(TAG, "JoinConversation: updating invitees in the conference");
                                    for (int n = 0, cnt = conference.getInviteeCount(); n < cnt; n++) {
                                        ContactHandle invitee = conference.getInvitee(n);
                                        if (session != null) {
                                            ContactHandle entry;
                                            try {
                                                entry = session.getContactByName(invitee.getContextName());
                                            } catch (NmException e) {
                                                e.printStackTrace();
                                                entry = null;
                                            }
                                            if (entry != null) {
                                                int contactId = database.findContactId(invitee.getContextName());
                                                if (contactId == -1) {
                                                    contactId = database.saveContact(invitee.getContextName(),
                                                            getContactDisplayName(entry),
                                                            invitee.getType(), invitee.getDescription());
                                                }
                                                if (contactId != -1) {
                                                    database.setParticipantStatus(conversation.getId(), contactId, false, true); // Invitee
                                                }
                                            }
                                        }
                                    }

                                    Log.d(TAG, "JoinConversation: updating participants in the conference");
                                    for (int n = 0, cnt = conference.getParticipantCount(); n < cnt; n++) {
                                        ContactHandle participant = conference.getParticipant(n);
                                        if (session != null) {
                                            ContactHandle entry;
                                            try {
                                                entry = session.getContactByName(participant.getContextName());
                                            } catch (NmException e) {
                                                e.printStackTrace();
                                                entry = null;
                                            }
                                            if (entry != null) {
                                                int contactId = database.findContactId(participant.getContextName());
                                                if (contactId == -1) {
                                                    contactId = database.saveContact(entry.getContextName(),
                                                            getContactDisplayName(entry),
                                                            entry.getType(), entry.getDescription());
                                                }
                                                if (contactId != -1) {
                                                    database.setParticipantStatus(conversation.getId(), contactId, true, false); // Participant.
                                                }
                                            }
                                        }
                                    }

                                    notifyResult(callback, conversation);
                                }
                            }
                            else {
                                notifyError(callback, ret, null);
                            }
                        }
                        else {
                            notifyError(callback, ret, null);
                        }
                    }
                    else {
                        notifyError(callback, 53547, null);
                    }
                }
            }

        });
    }

    /**
     * Sets whether the application is currently in the foreground.
     *
     * @param val
     */
    public void setUiForeground(boolean val) {
        this.foreground = val;
    }

    /**
     * Applies new settings based on what the current user's preference manager
     * reports.
     */
    public void applySettings() {
        // Passes false, so the default status from the preferences is applied rather than the
        // stored presence.
        applyPreferences(false);
    }

    /**
     * Returns true if the specified DN corresponds to active online status at the moment.
     * @param dn
     */
    public boolean isContactOnline(String dn) {
        if (session != null) {
            ContactHandle contact = session.findContact(dn);
            if (contact != null) {
                // Online state is taken from the contact handle's isExpandable; an unknown DN or a
                // missing session gives false.
                return contact.isExpandable();
            }
        }
        return false;
    }

    /**
     * Releases the resources associated with a particular session.
     */
    protected void resetSession(final boolean notify) {

        // Runs on the service thread. With notify false it then calls reconnect, which logs in
        // again only if connected is still true. logoutUser clears connected first, so its call
        // ends with only a wake lock release.
        post(new Runnable() {

            @Override
            public void run() {
                // Reset the session.
                setSession(null);

                // Clear the contact list.
                contactList = new ContactList();

                // Cancel any pings.
                alarmManager.cancel(pingIntent);

                if (!notify) {
                    reconnect();
                }
            }

        });
    }

    /**
     * It restores the UI for all the group conversations with pending invitations.
     */
    public void restoreConversations() {
        // Passes the user's own contact id, so handleInvite takes its self branch and names the
        // host from the conversation's display names.
        int contactId = database.getCurrentContactId();

        List<Conversation> conversations = database.getPendingGroupConversations(contactId);
        for (Conversation conversation : conversations) {
            Log.d(TAG, "Found active conversationid: " + conversation.getId());
            handleInvite(conversation.getGuid(), contactId, conversation.getId());
        }
    }

    /**
     * Returns the current contact list.
     */
    public ContactList getContactList() {
        return contactList;
    }

    /**
     * Normalizes the guid the same way putConference does, so either form of an id removes the
     * entry.
     */
    protected void removeConference(String guid) {
        if (conferenceMap != null) {
            conferenceMap.remove(normalizeConferenceId(guid));
        }
    }

    /**
     * Returns the Contact kept by refreshContacts, a search or a subscription, or null.
     */
    protected Contact getContactByDn(String dn) {
        return contactMap.get(dn);
    }

    /**
     * Records a user joining a conversation and notifies the foreground activity.
     *
     * @param guid
     * @param contactId
     */
    protected synchronized void handleJoin(String guid, int contactId) {
        // The conversation may not be stored yet. The lookup is retried once after a 500 ms sleep
        // on the calling thread, and then again after reloading all conferences from the server.
        // Only a positive id leads to the participant row, a JoinEvent message and, in the
        // foreground, two local broadcasts.
        Log.d(TAG, "handleJoin(): contactId: " + contactId);

        Contact contact = database.getContactForAccount(contactId);
        if (contact != null) {
            int conversationId = database.getGroupConversationByGuid(guid);
            if (conversationId == -1) {
                // An interrupt only ends the wait early.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                conversationId = database.getGroupConversationByGuid(guid);
                Log.d(TAG, "handleJoin(): conversationId: " + conversationId);
            }

            if (conversationId == -1) {
                Log.d(TAG, "Could not find a conversation so will create new ones.");
                loadConferences();
                conversationId = database.getGroupConversationByGuid(guid);
                Log.d(TAG, "handleJoin(): conversationId: " + conversationId);
            }

            if (conversationId > 0) {
                database.setParticipantStatus(conversationId, contactId, true, false);

                long timeStamp = System.currentTimeMillis();
                long messageId = database.insertMessage(
                        new Message(conversationId, contactId, "", timeStamp, MessageType.JoinEvent),
                        false, MessageType.JoinEvent);

                // JOINED, and a MESSAGE_RECEIVED carrying the JoinEvent, are sent only in the
                // foreground; in the background the database rows are the only record.
                if (isForeground()) {
                    Intent intent = new Intent("com.novell.messenger.android.JOINED");
                    intent.putExtra("guid", guid);
                    intent.putExtra("userDn", contact.getContactDn());
                    intent.putExtra("conversationId", conversationId);
                    Log.d(TAG, "Joined received newConversationId: " + conversationId);
                    localBroadcastManager.sendBroadcast(intent);
                }

                if (isForeground()) {
                    Intent intent = new Intent("com.novell.messenger.android.MESSAGE_RECEIVED");
                    intent.putExtra("conversationId", conversationId);
                    intent.putExtra("messageId", messageId);
                    intent.putExtra("messageText", "");
                    intent.putExtra("timeStamp", timeStamp);
                    intent.putExtra("fromId", contactId);
                    intent.putExtra("type", MessageType.JoinEvent.ordinal());
                    Log.d(TAG, "Message received conversationID: " + conversationId);
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Shows an invitation to a conversation, either by broadcast when in the
     * foreground or as a notification.
     *
     * @param guid
     * @param contactId
     * @param newConversationId
     */
    public void handleInvite(String guid, int contactId, int newConversationId) {
        Log.d(TAG, "handleInvite");

        // self is true when the invite is attributed to the user's own contact, which is what
        // restoreConversations passes.
        boolean self = database.getCurrentContactId() == contactId;

        Contact contact = database.getContactForAccount(contactId);
        if (contact != null) {
            String invitationMessage = getResources().getString(R.string.default_invite_message);
            String host = contact.getDisplayName();

            // For the user's own contact, the host label becomes the conversation's display names,
            // cut by ViewUtils.truncateAtComma with the limit 256.
            if (self)
                host = ViewUtils.truncateAtComma(
                        database.getConversationDisplayNames(newConversationId),
                        256);

            // In the foreground the app gets a local broadcast and a sound. Otherwise a
            // notification opens MessengerMain with the same extras.
            if (isForeground()) {
                // Send this app a broadcast.
                Intent intent = new Intent("com.novell.messenger.android.INVITED");
                intent.putExtra("guid", guid);
                intent.putExtra("messageText", invitationMessage);
                intent.putExtra("userDn", contact.getContactDn());
                intent.putExtra("userDisplayName", host);

                localBroadcastManager.sendBroadcast(intent);

                SoundPlayer.playSound(this.getConnectionState(),
                                      true, MessageType.InviteEvent);
            }
            else {
                NotificationManagerCompat notificationManager = NotificationManagerCompat
                        .from(getApplicationContext());
                Intent newIntent = new Intent(this, MessengerMain.class);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                newIntent.setAction("com.novell.messenger.android.INVITED");
                newIntent.putExtra("guid", guid);
                newIntent.putExtra("messageText", invitationMessage);
                newIntent.putExtra("userDn", contact.getContactDn());
                newIntent.putExtra("userDisplayName", host);

                // Every invite uses request code 0, the same action and MessengerMain, and extras
                // do not tell PendingIntents apart. FLAG_UPDATE_CURRENT therefore rewrites the one
                // shared PendingIntent with this invite's extras.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, newIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_statusbar)
                        .setTicker(String.format(getResources().getString(R.string.invitation_from),
                                host))
                        .setAutoCancel(true)
                        .setContentTitle(String.format(getResources().getString(R.string.invitation_from),
                                host))
                        .setContentText(invitationMessage)
                        .setContentIntent(contentIntent).setDefaults(NotificationCompat.DEFAULT_LIGHTS);

                // The notification is posted with the guid as tag and id 1, so a later invite for
                // the same guid replaces the earlier one.
                notificationBuilder.setSound(SoundPlayer.getSoundUri(MessageType.InviteEvent, false));
                notificationBuilder.setVibrate(SoundPlayer.vibrationPattern());
                // Notify the user.
                notificationManager.notify(guid, 1, notificationBuilder.build());
            }
        }
    }

    public void searchContacts(final String query, final FragmentCallback<List<Contact>> callback) {
        Log.d(TAG, "searchForContacts started...");
        // The search runs on the service thread and blocks it while polling. No session reports
        // 53582, no search object reports 53544, and a failed start or fetch reports that call's
        // code.
        serviceHandler.post(new Runnable() {

            @Override
            public void run() {
                if (session == null) {
                    notifyError(callback, 53582, null);
                    return;
                }

                List<Contact> contacts = new ArrayList<Contact>();
                ContactSearch search = session.createSearch();
                if (search == null) {
                    notifyError(callback, 53544, null);
                }
                else {
                    search.buildQuery(query, true);

                    int ret = search.start();
                    if (ret == 0) {
                        SearchResults searchResults = new SearchResults();

                        ret = search.fetchResults(searchResults);
                        if (ret == 0) {
                            // While the search state is 1, the loop sleeps 100 ms and fetches into
                            // the same results again; any fetch error ends the search with that
                            // code.
                            while (true) {
                                if (search.getState() != 1) {
                                    break;
                                }

                                try {
                                    Log.d(TAG, "searchForContacts running... Search status is " + search.getState());
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                }

                                ret = search.fetchResults(searchResults);
                                if (ret != 0) {
                                    notifyError(callback, ret, null);
                                    return;
                                }
                            }

                            Log.d(TAG, "searchForContacts done running. Search status is " + search.getState());
                            // Results are read only when the state is 2; any other final state
                            // succeeds with an empty list.
                            if (search.getState() == 2) {
                                Enumeration<?> results = searchResults.elements();

                                if (results != null) {
                                    while (results.hasMoreElements()) {
                                        ContactHandle entry = (ContactHandle) results.nextElement();

                                        // See if we can find the contact in our
                                        // existing contact collection.
                                        Contact contact = contactMap.get(entry.getContextName());
                                        // A DN not yet in contactMap gets a new Contact with id -1
                                        // and is registered, so later searches return the same
                                        // object.
                                        if (contact == null) {
                                            contact = new Contact();
                                            contact.setContactsId(-1);
                                            contact.setDisplayName(getContactDisplayName(entry));
                                            contact.setPresence(entry.getType());
                                            contact.setStatusMessage(entry.getDescription());
                                            contact.setContactDn(entry.getContextName());
                                            contactMap.put(contact.getContactDn(), contact);
                                        }
                                        contacts.add(contact);
                                    }
                                }
                            }

                            notifyResult(callback, contacts);
                        }
                        else {
                            notifyError(callback, ret, null);
                        }
                    }
                    else {
                        notifyError(callback, ret, null);
                    }
                }
            }

        });
    }

    /**
     * Fetches the directory entry of the user with the specified DN.
     *
     * @param dn
     * @param callback
     */
    public void lookupContact(final String dn, final ServiceCallback<DirectoryEntry> callback) {
        // A null entry reports 53517 and an NmException reports its own code; a found handle is
        // wrapped in a DirectoryEntry.
        serviceHandler.post(new Runnable() {

            @Override
            public void run() {
                if (session == null) {
                    notifyError(callback, 53582, null);
                    return;
                }

                try {
                    ContactHandle entry = session.getContactByName(dn);
                    if (entry != null) {
                        notifyResult(callback, new DirectoryEntry(entry));
                    }
                    else {
                        notifyError(callback, 53517, null);
                    }
                } catch (NmException e) {
                    notifyError(callback, e.getErrorCode(), e);
                }
            }

        });

    }

    /**
     * Some conferences end with [0123]. We need to store all of them in the
     * conference map regardless to make sure we execute all instructions on the
     * latest ones.
     *
     * @param guid The global id of the conference.
     * @param conference The conference to store.
     */
    protected void putConference(String guid, Conference conference) {
        // Keys are normalized here, so getConference finds the entry only when given the
        // normalized id.
        if (conferenceMap != null) {
            conferenceMap.put(normalizeConferenceId(guid), conference);
        }
    }

    /**
     * A normalized id is simply an id we can easily look up and we don't care about the
     * number.
     *
     * @param id
     */
    protected static String normalizeConferenceId(String id) {
        // Replaces the first run of four digits followed by ']' with 0000]. For example, "x[0123]"
        // becomes "x[0000]", and an id without such a run comes back unchanged. A null id throws
        // NullPointerException.
        return id.replaceFirst("\\d\\d\\d\\d\\]", "0000]");
    }

    /**
     * Logs in on the service thread and reports the result to the callback.
     */
    public void loginWithCredentials(final String userId, final String userPassword,
                                     final String userDn, final String host, final int port,
                                     final int savePassword, final FragmentCallback<Integer> callback) {

        // The FragmentCallback is wrapped in a ServiceCallback because login accepts only that
        // type. login's notify helpers already post to the main thread, so the wrapper only
        // forwards the calls.
        serviceHandler.post(new Runnable() {

            @Override
            public void run() {

                login(userId, userPassword, userDn, host, port, savePassword,
                        new ServiceCallback<Integer>() {

                            @Override
                            public void onSuccess(Integer result) {
                                callback.onSuccess(result);
                            }

                            @Override
                            public void onError(int code, Exception e) {
                                callback.onError(code, e);
                            }
                        });
            }
        });
    }

    /**
     * Creates a new session, logs in and loads the account data of the new session.
     */
    private synchronized void login(final String userId, final String userPassword,
                                    final String userDn, final String host, final int port,
                                    final int savePassword, final ServiceCallback<Integer> callback) {
        // synchronized, so logins from the service thread and from the reconnect timer's thread
        // run one at a time. cancelConnect does not take this lock; it only increments the
        // counter.
        int counter;

        synchronized (counterLock) {
            // Taking the next number marks this login as current; any earlier login still
            // finishing becomes stale.
            counter = ++loginCounter;
        }

        loggingIn = true;

        if (session != null) {
            session.logout();
        }

        // The fields set up from here on belong to the new session even if this login later turns
        // out to be stale.
        session = new MessengerClient();
        session.setUserAgent(buildUserAgent());
        session.setLocalFlag(true);
        session.setLocalFlags(true, true);

        if (contactListener != null) {
            contactListener.release();
        }
        contactListener = new MessengerEventListener(this);

        // Conferences and contacts from the previous session are dropped before the login starts.
        conferenceMap.clear();
        contactMap.clear();

        // The alias is set before session.login, since the connection and its certificate check
        // happen inside that call.
        certificateHandler.setAlias(host + ":" + port);

        int ret = -1;

        try {
            Log.d(TAG, "Login started, counter = " + counter);

            // Blocks until the server answers; network and TLS failures arrive as the exceptions
            // caught below.
            ret = session.login(contactListener, userId, userPassword, userDn, host, port);

            // Login has finished.
            loggingIn = false;

            // Since other login tasks may have been scheduled we need to make sure this
            // current one is still the most recent.
            if (isCurrentLogin(counter)) {
                Log.d(TAG, "Login finished and valid, counter = " + counter + " returnCode = " + ret);

                if (ret == 0) {
                    int accountId;
                    // The server decides whether the password may be kept. When it is not allowed,
                    // the account is saved with an empty password and savePassword 0, and the
                    // preference is left unchanged.
                    boolean allowSavePassword = isSavePasswordAllowed();

                    if (allowSavePassword)
                        preferences.setSavePassword(savePassword == 1);

                    accountId = database.saveAccount(userId, allowSavePassword ? userPassword : "",
                                                     host, port, session.getUserDn(),
                                                     allowSavePassword ? savePassword : 0);
                    boolean allowRemoveHistory = isHistoryRemoveAllowed();

                    // sessionData keeps the password in memory either way, and doReconnect uses it
                    // to log in again.
                    synchronized (sessionLock) {
                        sessionData.loadFrom(session, userId);
                        sessionData.setId(accountId);
                        sessionData.setSavePassword(savePassword);
                        sessionData.setPassword(userPassword);
                    }

                    // Saved after setId, so the flags land in this account's scope.
                    database.saveAccountPref("adminRemoveHistory",
                                             allowRemoveHistory ? "true" : "false");

                    database.saveAccountPref("adminSavePasswordAllowed",
                                             allowSavePassword ? "true" : "false");

                    database.saveLastLogin(accountId);

                    int currentContactId = database.saveContact(session.getUserDn(),
                            buildClientName(session), session.getStatusCode(), session.getStatusText());

                    database.setCurrentContactId(currentContactId);

                    // Conversations from the previous session start inactive and group ones start
                    // hidden; loadConferences below brings back the ones the server still has.
                    database.deactivateAllConversations();
                    database.hideAllGroupConversations();

                    // Clean up any current conversation that is a group
                    // conversation, so we don't have an invalid current
                    // conversation.
                    int currentConversationId = database.getCurrentConversationId();
                    if (currentConversationId != -1 &&
                            database.isGroupConversation(currentConversationId)) {
                        database.setCurrentConversationId(-1);
                    }

                    // Get the latest contact lists.
                    refreshContacts();

                    // Now get our custom status list restored.
                    database.updateUserStatus(getStatusList());

                    // Conferences load after the contact refresh, so participants from the contact
                    // list already have database rows.
                    loadConferences();

                    notifyResult(callback, accountId);
                }
                else {
                    notifyError(callback, ret, null);
                }

                // The connection state follows session.isLoggedIn rather than ret.
                if (session.isLoggedIn()) {
                    // Set the ping interval to 5 minutes.
                    alarmManager.cancel(pingIntent);
                    // Cancelling and then setting replaces any ping schedule left from an earlier
                    // session; the first delay and the interval are both 300000 ms.
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * 60 * 5), 1000 * 60 * 5, pingIntent);

                    // This is the only place login sets connected; a login that does not end
                    // logged in leaves the flag as it was.
                    this.connected = true;

                    Intent intent = new Intent("com.novell.messenger.android.CONNECTED");
                    localBroadcastManager.sendBroadcast(intent);
                }
                else {
                    // Login wasn't successful.
                    Intent intent = new Intent("com.novell.messenger.android.DISCONNECTED");
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
            else {
                Log.d(TAG, "Login finished but invalid, counter =" + counter);

                // This is a leftover login task that has finished. Let's just log out
                // the session right away.
                session.logout();
            }
        } catch (BindException e) {
            // Each failure reaches the callback only when this login is still current. Network and
            // TLS errors use code -1, and an NmException uses its own code.
            if (isCurrentLogin(counter)) {
                notifyError(callback, -1, e);
            }
        } catch (ConnectException e) {
            if (isCurrentLogin(counter)) {
                notifyError(callback, -1, e);
            }
        } catch (NoRouteToHostException e) {
            if (isCurrentLogin(counter)) {
                notifyError(callback, -1, e);
            }
        } catch (SSLException e) {
            if (isCurrentLogin(counter)) {
                notifyError(callback, -1, e);
            }
        } catch (UnknownHostException e) {
            if (isCurrentLogin(counter)) {
                notifyError(callback, -1, e);
            }
        } catch (NmException e) {
            if (isCurrentLogin(counter)) {
                notifyError(callback, e.getErrorCode(), e);
            }
        } catch (Exception e) {
            if (isCurrentLogin(counter)) {
                notifyError(callback, -1, e);
            }
        } finally {
            // Cleared on every path, including an exception thrown before the earlier reset.
            loggingIn = false;
        }
    }

    /**
     * Names the user's own contact by applying buildDisplayName to the session's name fields.
     */
    private String buildClientName(MessengerClient session) {
        return buildDisplayName(session.getFullName(), session.getGivenName(),
                session.getSurname(), session.getDisplayName());
    }

    /**
     * Compares with the latest number under counterLock; for example, a login numbered 3 is
     * current only while loginCounter is still 3.
     */
    private boolean isCurrentLogin(int counter) {
        boolean ret = false;

        synchronized (counterLock) {
            if (loginCounter == counter) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Adds a certificate to the trusted certificate store.
     *
     * @param certificate
     */
    public void addCertificate(X509Certificate certificate) {
        // Adds to the store that onCreate installed as the certificate verifier.
        certificateHandler.addCertificate(certificate);
    }

    /**
     * Applies the default status from the preferences, or restores the pending
     * status after a reconnect.
     */
    public void applyPreferences(final boolean reconnecting) {
        // Three cases, on the service thread. With more than one device and a status other than 5,
        // the server's current status is copied to the database and nothing is sent. Otherwise a
        // fresh login sends the default status from the preferences, and a reconnect re-sends the
        // stored presence through sendPendingStatus. SETTINGS_CHANGED type 4 is broadcast only
        // when the default status was sent with result 0.
        serviceHandler.post(new Runnable() {

            @Override
            public void run() {
                if (session != null) {
                    PresenceStatus status = AppPreferences.getInstance(NMService.this).getDefaultStatus();

                    int ret = -1;
                    final int code = status.getType();
                    final String text = status.getName();

                    // Example: two devices with status 2 keeps status 2 locally; two devices with
                    // status 5 falls through to the other two branches.
                    if (session.getDeviceCount() > 1 && session.getStatusCode() != 5) {
                        final int existingStatusCode = session.getStatusCode();
                        final String existingMessage = session.getStatusText();

                        database.updateContactPresence(session.getUserDn(), existingStatusCode, existingMessage);
                    }
                    else if (!reconnecting) {
                        database.updateContactPresence(session.getUserDn(), code, text);

                        ret = session.setUserStatus(status.getType(), status.getName(), status.getMessageBody());
                    }
                    else
                        sendPendingStatus();

                    if (ret == 0) {
                        Intent intent = new Intent("SETTINGS_CHANGED");
                        intent.putExtra("type", 4);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                }

                // Ends the wake lock taken for a reconnect; sendPendingStatus posts a release of
                // its own as well.
                releaseWakeLock();
            }
        });
    }

    private void sendPendingStatus() {
        // Finds the user's contact through the DN of the account in sessionData. Its stored
        // presence and message are written back locally and sent to the server on the service
        // thread. When no contact row exists, nothing is sent and no further release is posted.
        final int contactId = database.findContactId(database.getAccountDn(sessionData.getId()));
        final Contact contact = database.getContactForAccount(contactId);
        if (contact != null) {
            serviceHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (session != null) {
                        database.updateContactPresence(session.getUserDn(), contact.getPresence(), contact.getStatusMessage());
                        session.setUserStatus(contact.getPresence(), contact.getStatusMessage(), "");
                    }

                    releaseWakeLock();
                }

            });

        }
    }

    /**
     * The full name wins. Otherwise the given name and surname are joined by a space, or whichever
     * one is set is used. Otherwise displayName is returned, but only when fullName is null.
     * Examples: (null, "A", "B", d) gives "A B"; (null, null, "B", d) gives "B"; (null, null,
     * null, d) gives d; ("", "", "", d) gives "", because an empty full name is kept.
     */
    private String buildDisplayName(String fullName, String firstName, String lastName,
                                    String displayName) {
        String name = fullName;

        if (TextUtils.isEmpty(name)) {
            name = TextUtils.isEmpty(firstName) ? name : firstName;

            if (!TextUtils.isEmpty(lastName)) {
                name = TextUtils.isEmpty(name) ? lastName : name + ' ' + lastName;
            }
        }

        return name == null ? displayName : name;
    }

    /**
     * Returns whether the current user is logged in as a specified user.
     *
     * @param dn
     */
    public boolean isLoggedInAs(String dn) {
        // Compares DNs without regard to case; returns false when there is no session or no user
        // DN.
        boolean isLoggedInAs = false;
        MessengerClient client = getSession();
        if (client != null) {
            if (client.getUserDn() != null &&
                    client.getUserDn().equalsIgnoreCase(dn)) {
                isLoggedInAs = true;
            }
        }
        return isLoggedInAs;
    }

    /**
     * Returns the user DN of the current session, or an empty string.
     */
    public String getUserDn() {
        return session == null ? "" : session.getUserDn() == null ?
                "" : session.getUserDn();
    }

    /**
     * Returns whether a conference already exists for the specified conference guid.
     *
     * @param guid
     */
    public boolean hasConference(String guid) {
        // Goes through getConference, so the guid must already be in normalized form to match a
        // stored key.
        return getConference(guid) != null;
    }

    /**
     * Returns the custom statuses of the current session together with the default
     * busy, away, available and offline statuses.
     */
    public List<PresenceStatus> getStatusList() {
        // After the inserts, the order is: status 2, away if missing, busy if missing, the custom
        // statuses, and status 1 last. Example: with no custom statuses, the list is [2, away (4),
        // busy (3), 1].
        List<PresenceStatus> statusList = new ArrayList<PresenceStatus>();

        if (session != null) {
            Enumeration<PresenceStatus> enumeration = session.getCustomStatuses();

            // Add the user defined statuses
            while (enumeration.hasMoreElements()) {
                statusList.add(enumeration.nextElement());
            }
        }

        // Add the default statuses
        PresenceStatus busy, away;
        // Busy and away are added only when no custom status already matches them under
        // isSameStatus.
        if (!containsStatus(statusList, busy = new PresenceStatus(3,
                getResources().getString(R.string.busy), null))) {
            statusList.add(0, busy);
        }

        if (!containsStatus(statusList, away = new PresenceStatus(4,
                getResources().getString(R.string.away), null))) {
            statusList.add(0, away);
        }

        statusList.add(0, new PresenceStatus(2, "", null));
        statusList.add(new PresenceStatus(1, "", null));
        return statusList;
    }

    private boolean containsStatus(List<PresenceStatus> statusList, PresenceStatus statusToFind) {
        boolean ret = false;

        for (PresenceStatus status : statusList) {
            if (ViewUtils.isSameStatus(status, statusToFind)) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * Returns the custom statuses of the current session.
     */
    public List<PresenceStatus> getCustomStatuses() {
        List<PresenceStatus> statusList = new ArrayList<PresenceStatus>();

        if (session != null) {
            Enumeration<PresenceStatus> enumeration = session.getCustomStatuses();

            // Add the user defined statuses
            while (enumeration.hasMoreElements()) {
                statusList.add(enumeration.nextElement());
            }
        }
        return statusList;
    }

    /**
     * Called when once the current SDK session has been reset.
     *
     * @param newSession
     */
    public synchronized void setSession(MessengerClient newSession) {
        // synchronized on the service, like login and createConversationWithUsers; resetSession
        // calls it with null.
        this.session = newSession;
    }

    /**
     * Returns the cached conference for a particular conversation (guid).
     *
     * @param guid
     */
    public Conference getConference(String guid) {
        // A plain lookup with the key exactly as given; keys stored by putConference are
        // normalized.
        return conferenceMap.get(guid);
    }

    /**
     * Logs out the current user if one is logged in.
     */
    public void logout() {
        // connected is cleared and presence 1 is written on the calling thread, so pings and
        // reconnects stop at once. The DISCONNECTED broadcast, the server logout, history trimming
        // and clearing sessionData follow on the service thread.
        if (session != null) {
            connected = false;

            database.updateContactPresence(session.getUserDn(), 1, "");

            serviceHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (session != null) {
                        reconnecting = false;

                        // No more pings until next login.
                        alarmManager.cancel(pingIntent);

                        // The broadcast goes out before the server logout call, so the UI updates
                        // even when that call is slow or fails.
                        Intent intent = new Intent("com.novell.messenger.android.DISCONNECTED");
                        localBroadcastManager.sendBroadcast(intent);

                        int returnCode = session.logout();
                        if (returnCode != 0) {
                            Log.e(TAG, "Failed to logout, " + returnCode);
                        }
                    }
                    // History is trimmed by the retention setting without a HISTORY_CHANGED
                    // broadcast, even when the session was already gone.
                    updateHistory(false);

                    synchronized (sessionLock) {
                        sessionData.clear();
                    }
                }

            });
        }
    }

    /**
     * Called to remove user status subscription to a specified contact.
     *
     * @param contact
     */
    public void unsubscribeContact(Contact contact) {
        setPresenceSubscription(contact, false);
    }

    /**
     * Removes history according to the history preference and optionally broadcasts
     * HISTORY_CHANGED.
     */
    private void updateHistory(boolean notify) {
        // When the admin does not allow history removal, the period is forced to ALWAYS and all
        // history is cleared. NEVER removes nothing and sends no broadcast.
        AppPreferences.HistoryRetention period = preferences.getHistoryRetention();
        if (!database.isAdminRemoveHistoryAllowed()) {
            period = AppPreferences.HistoryRetention.ALWAYS;
        }

        if (period != AppPreferences.HistoryRetention.NEVER) {
            if (period == AppPreferences.HistoryRetention.ALWAYS) {
                database.clearAllHistory();
            }
            else if (period == AppPreferences.HistoryRetention.DAILY
                    || period == AppPreferences.HistoryRetention.MONTHLY
                    || period == AppPreferences.HistoryRetention.YEARLY) {
                long now = System.currentTimeMillis();
                // Cutoffs: DAILY keeps 86400000 ms (1 day), MONTHLY keeps 2592000000 ms (30 days),
                // and YEARLY keeps 31536000000 ms (365 days); older messages are removed.
                long cutoff = period == AppPreferences.HistoryRetention.DAILY ? now - 86400000L
                        : period == AppPreferences.HistoryRetention.MONTHLY ? now - 2592000000L
                        : now - 31536000000L;
                database.removeHistoryBefore(cutoff);
            }

            if (notify) {
                Intent intent = new Intent("HISTORY_CHANGED");
                localBroadcastManager.sendBroadcast(intent);
            }
        }
    }

    /**
     * Logs in again with the current account data if connected and a network is available.
     *
     * @param isReconnect Passed on to {@link #applyPreferences(boolean)} after a successful login.
     */
    private void doReconnect(final boolean isReconnect) {
        // Three outcomes. When not connected, it only releases the wake lock. With no network, it
        // clears reconnecting and broadcasts DISCONNECTED. Otherwise it broadcasts RECONNECTING,
        // holds the wake lock, and logs in synchronously on the calling thread with the account in
        // sessionData.
        Log.d(TAG, "doReconnect called");
        if (!connected) {
            releaseWakeLock();
        }
        else if (!networkReceiver.isNetworkAvailable()) {
            releaseWakeLock();
            Log.d(TAG, "No network connection available, canceling reconnect and setting reconnecting to false");
            reconnecting = false;

            Intent intent = new Intent("com.novell.messenger.android.DISCONNECTED");
            localBroadcastManager.sendBroadcast(intent);
        }
        else {
            reconnecting = true;
            Log.d(TAG, "Reconnecting... set reconnection to true");

            Intent intent = new Intent("com.novell.messenger.android.RECONNECTING");
            localBroadcastManager.sendBroadcast(intent);

            acquireWakeLock();

            // Uses the password held in memory and the save flag from the preferences, not the one
            // stored with the account.
            login(sessionData.getUserId(), sessionData.getPassword(), sessionData.getUserDn(),
                    sessionData.getHost(), sessionData.getPort(), preferences.isSavePassword() ? 1 : 0,
                    new ServiceCallback<Integer>() {

                        // Both callbacks run on the main thread, because login reports through
                        // notifyError and notifyResult.
                        @Override
                        public void onError(int code, Exception e) {
                            // Codes 53551 and 53577 stop retrying and broadcast DISCONNECTED. Any
                            // other failure schedules one retry after 30000 ms, but only while
                            // reconnecting is still set, so cancelReconnect ends the chain.
                            if (code != 53551 && code != 53577) {
                                if (reconnecting) {
                                    Log.d(TAG, "Reconnected failed...");
                                    if (reconnectTimer != null) {
                                        reconnectTimer.cancel();
                                    }
                                    // A TimerTask runs on the Timer's own thread, so the next
                                    // attempt's login runs there too.
                                    reconnectTimer = new Timer();
                                    reconnectTimer.schedule(new ReconnectTask(NMService.this), 30000L);
                                }
                                releaseWakeLock();
                            }
                            else {
                                Log.d(TAG, "Canceling reconnect due to invalid credentials error.");
                                Intent disconnected = new Intent("com.novell.messenger.android.DISCONNECTED");
                                localBroadcastManager.sendBroadcast(disconnected);
                                cancelReconnect();
                            }
                        }

                        @Override
                        public void onSuccess(Integer result) {
                            Log.d(TAG, "Reconnected successfully, setting reconnecting to false.");
                            // cancelReconnect clears reconnecting and the timer and releases the
                            // wake lock before applyPreferences posts its work.
                            cancelReconnect();
                            reconnectCount++;
                            Log.d(TAG, "Reconnect count is " + reconnectCount);

                            Intent connectedIntent = new Intent("com.novell.messenger.android.CONNECTED");
                            localBroadcastManager.sendBroadcast(connectedIntent);

                            // true restores the stored presence; false, which comes from a first
                            // start of autoLogin, applies the default status.
                            applyPreferences(isReconnect);
                        }
                    });
        }
    }

    /**
     * Logs in with the last account if its contact is not offline and a password is stored.
     */
    private void autoLogin(boolean reconnect) {
        // Proceeds only when a last login account exists, the user's contact for it is found with
        // a presence other than 1, and a password is stored. Setting connected to true first is
        // what lets doReconnect go on to log in.
        AccountInfo account = database.getLastLoginAccount();
        if (account != null) {
            int contactId = database.getCurrentContactId();
            Contact contact = database.loadContactRecord(contactId, account.getId());
            if (contact != null && contact.getPresence() != 1) {
                String password = account.getPassword();
                if (password != null && password.length() > 0) {
                    Log.d(TAG, "Auto login, reconnect is " + reconnect);
                    connected = true;
                    synchronized (sessionLock) {
                        // The whole sessionData object is replaced by the account loaded from the
                        // database.
                        sessionData = account;
                    }
                    doReconnect(reconnect);
                }
            }
        }
    }

    /**
     * The four notify helpers ignore a null callback and post the call to the main thread, so
     * callers on any thread receive callbacks on the UI thread.
     */
    protected <T> void notifyError(final FragmentCallback<T> callback, final int code, final Exception e) {
        if (callback != null) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    callback.onError(code, e);
                }
            });
        }
    }

    protected <T> void notifyResult(final FragmentCallback<T> callback, final T result) {
        if (callback != null) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    callback.onSuccess(result);
                }
            });
        }
    }

    /**
     * Same as the FragmentCallback version, for the ServiceCallback type used by login and
     * lookupContact.
     */
    protected <T> void notifyError(final ServiceCallback<T> callback, final int code, final Exception e) {
        if (callback != null) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    callback.onError(code, e);
                }
            });
        }
    }

    protected <T> void notifyResult(final ServiceCallback<T> callback, final T result) {
        if (callback != null) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    callback.onSuccess(result);
                }
            });
        }
    }

    /**
     * Drops the runnable when the handler does not exist yet.
     */
    protected void post(Runnable r) {
        if (serviceHandler != null)
            serviceHandler.post(r);
    }

    protected void postDelayed(Runnable r, long time) {
        if (serviceHandler != null)
            serviceHandler.postDelayed(r, time);
    }

    /**
     * Handler bound to a HandlerThread's looper; quit stops that looper, which discards any queued
     * work.
     */
    private static final class ServiceHandler extends Handler {

        private HandlerThread thread;

        public ServiceHandler(HandlerThread thread) {
            super(thread.getLooper());
            this.thread = thread;
        }

        public void quit() {
            thread.quit();
        }
    }

    /**
     * Performs the delayed reconnect retry by calling reconnect on the Timer's thread.
     */
    private static class ReconnectTask extends TimerTask {

        private NMService service;

        public ReconnectTask(NMService service) {
            this.service = service;
        }

        @Override
        public void run() {
            Log.d("ReconnectTask", "Calling do reconnect.");
            service.reconnect();
        }
    }

    /**
     * Registered with the system, so onReceive runs on the main thread. After checking the token,
     * it handles the ping alarm and the daily history alarm.
     */
    public class PingReceiver extends BroadcastReceiver {

        /**
         * Changes status 2 to status 5, on the server and in the database, once the screen has
         * been off for at least 600000 ms. It returns true only when that status change succeeded,
         * and that change then replaces the ping. Example: screen off at t, alarm at t plus 11
         * minutes, status 2 becomes 5 and no ping is sent.
         */
        private boolean setAwayIfIdle() {
            boolean away;
            // If available and the screen has been off for at least 10 minutes,
            // set to away.
            if (session.getStatusCode() == 2 &&
                    networkReceiver.getScreenOffTime() > 0 &&
                    System.currentTimeMillis() - networkReceiver.getScreenOffTime() >= 600000L &&
                    session.setUserStatus(5, session.getStatusText(), "") == 0) {
                database.updateContactPresence(session.getUserDn(), 5, session.getStatusText());
                away = true;
            }
            else {
                away = false;
            }

            return away;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String token = intent.getStringExtra("token");
            // A missing or different token means the broadcast was not built from this instance's
            // PendingIntents.
            if (broadcastToken == null || !broadcastToken.equals(token)) {
                Log.d(TAG, "Ignoring broadcast not sent by this service.");
                return;
            }

            String action = intent.getAction();

            if (action != null && action.equals("com.novell.messenger.android.DELETE_HISTORY")) {
                Log.d(TAG, "Updating history based on preferences.");
                updateHistory(true);
            }
            else {
                Log.d(TAG, "AlarmReceiver onReceive");
                // While a reconnect is in progress, the ping is skipped and the alarm is kept.
                if (reconnecting) {
                    Log.d(TAG, "We are currently reconnecting. Skipping ping.");
                }
                else if (connected) {
                    // The wake lock spans the ping. Every outcome releases it, either directly
                    // below or through the paths of reconnect.
                    acquireWakeLock();

                    serviceHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (session != null && session.isLoggedIn()) {
                                if (setAwayIfIdle()) {
                                    releaseWakeLock();
                                    return;
                                }

                                // A result of 35090 is retried by re-sending the current status
                                // instead of another ping. count-- > 0 allows at most three
                                // retries, with count at 3, 2 and 1.
                                int count = 3, ret = session.ping();
                                while (count-- > 0 && ret == 35090) {
                                    Log.d(TAG, "Sent ping, got read timeout. Trying again to see if we can wake up the radio..." +
                                            "tries left = " + count);

                                    ret = session.setUserStatus(session.getStatusCode(),
                                            session.getStatusText(), session.getStatusMessage());
                                }
                                Log.d(TAG, String.format("Sent ping to server, rc = 0x%x", ret));

                                if (ret == 0) {
                                    releaseWakeLock();
                                    return;
                                }
                            }
                            // Reached when there is no logged-in session or the final result is
                            // not 0.
                            reconnect();
                        }
                    });
                }
                else {
                    // No need to keep pinging.
                    Log.d(TAG, "We are not logged in anymore. Canceling ping.");
                    // Connected is false and no reconnect is running, so the alarm stops until the
                    // next login sets it again.
                    alarmManager.cancel(pingIntent);
                }
            }
        }
    }

    /**
     * Posted to the service thread on a network change, so the reconnect's login runs there.
     */
    private static class ReconnectRunnable implements Runnable {

        private NMService service;

        public ReconnectRunnable(NMService service) {
            this.service = service;
        }

        @Override
        public void run() {
            service.reconnect();
        }
    }

    /**
     * Its onReceive ignores every broadcast while connected is false, so after construction the
     * screen-off time and the network type change only while connected.
     */
    private class NetworkStateReceiver extends BroadcastReceiver {

        // -1 unknown, 0 none, 1 wifi, 2 mobile, 3 WiMAX
        private int networkState = -1;
        /**
         * -1 while the screen is on; otherwise the time it went off, in epoch milliseconds.
         */
        private long screenOffTime = -1;

        public NetworkStateReceiver() {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

            // Starting with the screen off counts as the screen going off at that moment.
            if (!pm.isScreenOn()) {
                screenOffTime = System.currentTimeMillis();
            }

            networkState = getNetworkType();
        }

        private void handleConnectivityChange() {
            int oldState;

            if (connected) {
                oldState = networkState;

                networkState = getNetworkType();
                Log.d(TAG, "handleConnectionAction CONNECTIVITY_ACTION caught, OldState: " +
                        oldState + " NewState: " + networkState);

                // Losing every network only broadcasts DISCONNECTED; no reconnect is started here.
                if (networkState == 0) {
                    Log.d(TAG, "State: No connection available sending Disconnected broadcast....");

                    Intent intent = new Intent("com.novell.messenger.android.DISCONNECTED");
                    localBroadcastManager.sendBroadcast(intent);
                }
                else if (oldState != -1 &&
                        networkState != oldState) {
                    // A switch between known types, such as 1 (wifi) to 2 (mobile), triggers a
                    // reconnect; a change from -1 only records the new type.
                    Log.d(TAG, "State has changed and oldstate was not unknown, attempting to reconnect....");

                    Intent intent = new Intent("com.novell.messenger.android.DISCONNECTED");
                    localBroadcastManager.sendBroadcast(intent);

                    serviceHandler.post(new ReconnectRunnable(NMService.this));
                }
            }
        }

        /**
         * Priority is wifi, then WiMAX, then mobile, so with wifi and mobile both connected the
         * result is 1. A type the device lacks returns null info and is skipped.
         */
        private int getNetworkType() {
            NetworkInfo wifiNetworkInfo;
            NetworkInfo mobileNetworkInfo;
            NetworkInfo wiMAXNetworkInfo;

            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            wiMAXNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
            if (wifiNetworkInfo != null && wifiNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                return 1;
            }
            else if (wiMAXNetworkInfo != null && wiMAXNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                return 3;
            }
            else if (mobileNetworkInfo != null && mobileNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                return 2;
            }
            else {
                return 0;
            }
        }

        public long getScreenOffTime() {
            return this.screenOffTime;
        }

        /**
         * Treats the unknown state -1 as available.
         */
        public boolean isNetworkAvailable() {
            return networkState != 0;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "NMService:onReceive");
            if (connected) {
                final String action = intent.getAction();

                Log.d(TAG, "NMService:onReceive action is: " + action);
                if (action != null) {
                    if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        handleConnectivityChange();
                    }
                    else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                        // Read by setAwayIfIdle to measure how long the screen has been off.
                        screenOffTime = System.currentTimeMillis();
                    }
                    else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                        // Turning the screen on clears the idle time and, on the service thread,
                        // moves status 5 back to status 2.
                        screenOffTime = -1;
                        serviceHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // Return from away to available when the screen turns on.
                                if (session != null &&
                                        session.getStatusCode() == 5) {
                                    session.setUserStatus(2, session.getStatusText(), "");
                                }
                            }
                        });
                    }
                }
            }
        }
    }
}

package com.norberen.messenger.android.database;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.norberen.messenger.android.R;
import com.norberen.messenger.android.service.NMService;
import com.norberen.messenger.android.util.CipherUtil;
import com.norberen.messenger.android.util.ConversationDateComparator;
import com.novell.chat.PresenceStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Singleton access layer over the app's SQLite database. Most reads and writes go straight to the
 * database. Message inserts and history queries go through the ContentResolver so that history
 * observers are notified. Account-scoped rows use NMService.getAccountId(). Global preferences are
 * stored in userPrefs under account id -1.
 */
public class MessengerDatabase {
    private static final String TAG = MessengerDatabase.class.getSimpleName();

    /**
     * Set once in getInstance. saveAccount, updateAccountPassword and loadAccount use it. It stays
     * null or empty if no key could be loaded or created.
     */
    protected static String encryptionKey = null;

    private static MessengerDatabase instance = null;

    private DatabaseHelper dbHelper;

    private MessengerDatabase(Context context) {
       // Holding the application context keeps the singleton from retaining an Activity.
       dbHelper = new DatabaseHelper(context.getApplicationContext());
    }

    public static MessengerDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new MessengerDatabase(context);
            // The instance must be assigned before this call, because loadOrCreateKey reads and
            // writes preferences through it. The key is loaded only once per process, when the
            // singleton is first created.
            encryptionKey = loadOrCreateKey(context);
        }
        return instance;
    }

    /**
     * Returns the stored encryption key. If no key is stored yet, the key is derived from a stored seed
     * (the seed is removed afterwards) or a new key is generated, and the key is stored.
     *
     * @return The encryption key, or null/empty if it could not be created.
     */
    public static String loadOrCreateKey(Context context) {
        // Precondition: instance is non-null. The key is a global preference, stored under account
        // id -1.
        String key = instance.getGlobalPref("key");
        if (TextUtils.isEmpty(key)) {
            String seed = instance.getGlobalPref("seed");
            if (!TextUtils.isEmpty(seed)) {
                try {
                    key = CipherUtil.generateSeededKeyHex(seed);
                    instance.saveGlobalPref("key", key);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to generate key from existing seed", e);
                } finally {
                    // The seed is removed even when derivation fails, so a bad seed is tried only
                    // once. The next call then finds neither key nor seed and generates a fresh
                    // key.
                    instance.removeGlobalPref("seed");
                }
            } else {
                try {
                    key = CipherUtil.generateKeyHex();
                    instance.saveGlobalPref("key", key);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to generate key", e);
                }
            }
        }
        return key;
    }

    public void removeParticipant(int conversationId, int contactId){
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        try{
            // Errors are logged, not thrown.
            database.delete("participants", "contact_id = ? AND conversation_id = ?", new String[]{String.valueOf(contactId), String.valueOf(conversationId)});
        }catch(SQLException sqlEx) {
            Log.e(TAG, "Error removing participant from the list with contactId: " + contactId, sqlEx);
        }
    }

    public Contact getOtherParticipant(long conversationId) {
        long currentContactId = getCurrentContactId();

        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        Map<String, String> projectionMap = new HashMap<>();
        // Columns are aliased so Contact(cursor) can read them. With a null projection, the
        // builder selects all map values.
        projectionMap.put(ContactsContract.Contacts.qualify("_id"), ContactsContract.Contacts.qualify("_id") + " as contacts_id");
        projectionMap.put(ContactsContract.Contacts.qualify("display_name"), ContactsContract.Contacts.qualify("display_name") + " as display_name");
        projectionMap.put(ContactsContract.Contacts.qualify("dn"), ContactsContract.Contacts.qualify("dn") + " as dn");
        projectionMap.put(ContactsContract.Contacts.qualify("presence"), ContactsContract.Contacts.qualify("presence") + " as presence" );

        sqb.setProjectionMap(projectionMap);
        sqb.setTables("participants , contacts");
        // Excludes the current contact. In a conversation with several other participants, the
        // first row returned wins.
        sqb.appendWhere(
                        ParticipantsContract.Participants.qualify("conversation_id") + "= " + conversationId
                                + " AND " + ParticipantsContract.Participants.qualify("contact_id") + " = " + ContactsContract.Contacts.qualify("_id")
                                + " AND " + ParticipantsContract.Participants.qualify("contact_id") + " != " + currentContactId);
        Cursor cursor = sqb.query(dbHelper.getWritableDatabase(), null, null, null, null, null, null);
        Contact otherParticipant = null;

        // Null when the conversation has no participant other than the current contact.
        if (cursor.moveToFirst()){
            otherParticipant = new Contact(cursor);
        }

        cursor.close();

        return otherParticipant;
    }

    /**
     * Loads (or creates) the two-way conversation with the other participant of the given conversation.
     *
     * @return The id of that conversation, or -1 if the conversation has no other participant.
     */
    private int loadConversationWithOtherParticipant(Conversation c) {
        Contact otherParticipant = getOtherParticipant(c.getId());
        if(otherParticipant == null)
            return -1;
        return loadConversationForContact(otherParticipant.getContactDn());
    }

    /**
     * Checks whether the specified conversation already contains the specified contact. If no conversation is specified
     *  (conversation id is -1), this method will return false.
     * @param convId The id of the conversation.
     * @param contactId The id of the contact that must exist in the conversation.
     *
     * @return true, if the contact is a participant of the conversation; otherwise false.
     */
    public boolean isParticipant(int convId, int contactId) {
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables("participants");
        sqb.appendWhere("contact_id = '" + contactId + "' AND "
                        + "conversation_id = '" + convId + "'");

        Cursor cursor = sqb.query(dbHelper.getWritableDatabase(), null, null, null, null, null, null);
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }

    /**
     * Checks whether the conversation exists in the database and is active i.e active flag is 1
     * @param id the conversation id
     * @return true, if the conversation is active
     */
    public boolean isConversationActive(int id) {
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables("conversations");
        sqb.appendWhere("_id = '" + id + "' AND active = '1' ");

        Cursor cursor = sqb.query(dbHelper.getWritableDatabase(), null, null, null, null, null, null);
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }

    /**
     * Finds a visible two-way conversation with the given contact that has at most two active participants.
     *
     * @param otherContactId The id of the contact.
     * @return The id of the found conversation or -1.
     */
    public int findSmallTwoWayConversation(int otherContactId) {
        List<Integer> convIDs = getConversationIdsForContact(otherContactId,
                ConversationType.ConversationTypeTwoWay.ordinal());

        for (Integer cid : convIDs) {
            // Returns the first two-way conversation in query order with at most two active rows.
            // A -1 count (null cursor) also passes.
            if (countActiveParticipants(cid) <= 2)
                return cid;
        }
        return -1;
    }

    /**
     * Creates an incoming message from a given sender contact id according to the specified timestamp.
     * Guid is used to find the right conversation for the message.
     *
     * @param guid The guid of the conversation.
     * @param from The sender of the message.
     * @param fallbackGuid Optional argument of fallback guid.  This value is used instead of 'from'
     *                     to find or create a conversation in the case that 'guid' fails to find one.
     *
     * @param msgText text of the message
     * @param timestamp The time at which the message was sent.
     * @return The generated message object.
     */
    public Message createIncomingMessage(String guid, String from, String fallbackGuid, String msgText, long timestamp,
                                         boolean isUnread, MessageType type) {
        Message msg = new Message();
        msg.setTimestamp(timestamp);
        msg.setMessageText(msgText);
        msg.setType(type);

        int contactId = findContactId(from);
        msg.setFromId(contactId);

        int conversationId;
        if (!TextUtils.isEmpty(guid)) {
            Log.d(TAG,"Load conversation by guid: " + guid);
            conversationId = getConversationIdForGuid(guid);
        } else {
            conversationId = -1;
        }

        // With no conversation for the guid, no fallback guid, and the sender being the current
        // user's own dn, nothing is stored. The returned message then has only its sender, text,
        // type and timestamp set, with no id or conversation id.
        if (conversationId == -1 && fallbackGuid == null && getCurrentContact().getContactDn().equalsIgnoreCase(from)) {
            // If the conversation isn't in the database then nothing should show up here
            Log.e(TAG,"Message received for group conversation that is not in the database.  Guid: " + guid);
        } else {
            if (conversationId == -1) {
                Log.d(TAG,"No conversation found so find it or create one: " + guid);
                // The fallback guid is passed as the dn argument, so it is resolved through
                // findContactId like a contact dn.
                conversationId = loadConversation(guid, fallbackGuid == null ? from : fallbackGuid);
            }
            // An incoming message resets the typing indicator to 0 without notifying observers.
            updateTypingCount(conversationId, 0, false);

            msg.setConversationId(conversationId);
            msg.setId((int) insertMessage(msg, isUnread, type));

            Conversation conversation = getConversation(conversationId);
            if (conversation != null) {
                msg.setConversationType(ConversationType.fromInt(conversation.getType()));
                // A hidden conversation that is still active is shown again when a message
                // arrives. Inactive conversations stay hidden.
                if(!conversation.isVisible() && conversation.isActive()) {
                    showConversation(conversationId);
                }
            }
        }

        return msg;
    }

    public Boolean insertParticipants(int conversationId, List<Integer> participants, boolean active, boolean isPending) {
        int isActive = active ? 1 : 0;
        int isParticipantPending = isPending ? 1 : 0;

        // Rights are always stored as 0.
        String insertSQL = "insert or replace into participants (conversation_id, contact_id, active, rights, pending) values (?, ?, ?, ?, ?);";

        SQLiteDatabase writeableDb = dbHelper.getWritableDatabase();

        SQLiteStatement statement = writeableDb.compileStatement(insertSQL);
        Iterator<Integer> it = participants.iterator();

        while(it.hasNext()) {

            Integer participantId = it.next();

            statement.bindLong(1, conversationId);
            statement.bindLong(2, participantId);
            statement.bindLong(3, isActive);
            statement.bindLong(4, 0);
            statement.bindLong(5, isParticipantPending);

            Log.d(TAG,"updateParticipantInConversation with convsId: " + conversationId + " contactId: " + participantId + " active: " + isActive + " isPending: " + isParticipantPending);
            try {
                statement.executeInsert();
            } catch (SQLException e) {
            } finally {
                // Bindings are cleared so the compiled statement can be reused for the next
                // participant.
                statement.clearBindings();
            }

        }

        statement.close();

        return true;
    }

    /**
     * Creates the database record for a message.
     *
     * @param message A message object to create a database record for.
     * @param isUnread Flag indicating whether to set the read/unread flag.
     * @return The identifier of the created message record or -1 if an error occurred.
     */
    public long insertMessage(Message message, boolean isUnread, MessageType type) {

        ContentValues values = new ContentValues();
        values.put("timestamp", message.getTimestamp());
        values.put("message_text", message.getMessageText());
        values.put("conversation_id", message.getConversationId());
        values.put("from_id", message.getFromId());
        values.put("unread", isUnread ? 1 : 0);
        values.put("type", type.ordinal());
        // Inserted through the provider so that observers of the messages content are notified.
        Uri uri = dbHelper.getContext().getContentResolver().insert(MessagesContract.Messages.contentUri, values);
        // -1 when the provider returns no URI.
        return uri != null ? ContentUris.parseId(uri) : -1;
    }

    /**
     * Reads all messages from the given cursor.
     *
     * @return All messages of the cursor.
     */
    private List<Message> readMessages(Cursor cursor) {
        List<Message> collatedMessages = new ArrayList<>();
        while (cursor.moveToNext()) {
            collatedMessages.add(new Message(cursor));
        }
        return collatedMessages;
    }


    /**
     * Stores or updates the account record for the given user id and host.
     *
     * @return The id of the account record.
     */
    public int saveAccount(String userId, String password, String host, int port, String dn, int state) {
        String encryptedPassword = "";
        // A password is encrypted and stored only when state is 1. Otherwise, or if encryption
        // fails, an empty string is stored, which clears any saved password.
        if (state == 1) {
            if ((password != null) && !password.equals("")) {
                try {
                    encryptedPassword = CipherUtil.encrypt(encryptionKey, password);
                } catch (Exception e) {
                }
            }
        }
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("password", encryptedPassword);
        values.put("host", host);
        values.put("port", port);
        values.put("dn", dn);
        values.put("save_pwd", state);

        SQLiteDatabase writeableDb = dbHelper.getWritableDatabase();
        assert (writeableDb != null);
        int accountId = findAccountId(userId, host);
        // Accounts are matched by user id and host. An id of 0 or less leads to an insert.
        if ( accountId > 0) {
            writeableDb.update("accounts", values, "_id=" + accountId, null);
        }
        else {
            // insert returns -1 on failure, so -1 is returned in that case.
            accountId = (int)writeableDb.insert("accounts", null, values);
        }
        return accountId;
    }

    /**
     * Stores a given password value on an existing account.
     * This method also updates the password saving state.
     *
     * @param account The account to update.
     * @param password The new password to store.
     * @param state The new password saving state to set.
     * @return The number of updated records.
     */
    public int updateAccountPassword(AccountInfo account, String password, int state) {
        if (account.getId() == -1)
            // No account record available. Nothing to update here.
            return 0;

        String encryptedPassword = "";
        // Same rule as saveAccount: any state other than 1, an empty password, or an encryption
        // failure stores an empty password.
        if (state == 1) {
            if ((password != null) && !password.equals("")) {
                try {
                    encryptedPassword = CipherUtil.encrypt(encryptionKey, password);
                } catch (Exception e) {
                }
            }
        }
        ContentValues values = new ContentValues();
        values.put("password", encryptedPassword);
        values.put("save_pwd", state);

        SQLiteDatabase writeableDb = dbHelper.getWritableDatabase();
        assert (writeableDb != null);
        return writeableDb.update("accounts", values, "_id=?", new String[]{String.valueOf(account.getId())});
    }

    /**
     * Removes all history of the current account.
     */
    public void clearAllHistory() {

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        try {
            database.delete("conversations", "account_id = ?", new String[]{String.valueOf(NMService.getAccountId())});
            // Conversations are deleted first, so the two following statements find their
            // participants and messages orphaned.
            database.execSQL("DELETE FROM participants where conversation_id NOT IN (Select _id from conversations);");
            database.execSQL("DELETE FROM messages where conversation_id NOT IN (Select _id from conversations);");
        }catch(SQLException sqlEx) {
            Log.e(TAG, "Error removing all history: ", sqlEx);
        }
    }

    /**
     * Removes the conversations of the current account that contain messages older than the given timestamp,
     * then removes orphaned conversations, participants and messages.
     */
    public void removeHistoryBefore(long timestamp) {

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        try {
            // The subquery selects every conversation of the current account that has at least one
            // message older than the timestamp. The whole conversation is then deleted, including
            // its newer messages. For example, with messages at 100 and 500 and a timestamp of
            // 200, the conversation and both messages go.
            String sql = "DELETE FROM conversations WHERE _id IN (Select conversation_id from conversations, messages where " +
                    MessagesContract.Messages.qualify("conversation_id") + " = " +
                    ConversationsContract.Conversations.qualify("_id")  + " AND " +
                    ConversationsContract.Conversations.qualify("account_id") + " = " + NMService.getAccountId() + "  AND " +
                    MessagesContract.Messages.qualify("timestamp") + " < " + Long.toString(timestamp) + " );";

            Log.i (TAG, sql);

            database.execSQL(sql);

            //
            // delete orphaned conversations, participants and messages
            //
            database.execSQL("DELETE FROM conversations where _id NOT IN (Select conversation_id from messages)" +
                    " AND account_id = " + NMService.getAccountId() + ";");
            // The cleanup must run after the conversation deletes. It removes orphans regardless
            // of account.
            database.execSQL("DELETE FROM participants where conversation_id NOT IN (Select _id from conversations);");
            database.execSQL("DELETE FROM messages where conversation_id NOT IN (Select _id from conversations);");
        }catch(SQLException sqlEx) {
            Log.e(TAG, "Error removing history after: ", sqlEx);
        }
    }

    /**
     * Removes the specified message.
     */
    public void deleteMessage(Message msg) {

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        try {
            // Observers of the history URI are notified so that open views refresh. The cursor
            // query itself does not notify.
            database.delete("messages", "_id = ?", new String[]{String.valueOf(msg.getId())});

            dbHelper.getContext().getContentResolver().notifyChange(MessengerDataProvider.historyUri, null);
        }catch(SQLException sqlEx) {
            Log.e(TAG, "Error removing message: ", sqlEx);
        }
    }

    /**
     * Retrieves the last login account details from the database.
     *
     * @return The details of the stored account credentials or null, if no credentials have been saved so far.
     */
    public AccountInfo getLastLoginAccount() {
        return loadAccount(getLastLoginId());
    }

    /**
     * Stores the given account id as the last login account.
     */
    public void saveLastLogin(int lastLogin) {
        // Stored as a global preference (account -1), which is where getLastLoginId reads it.
        saveUserPref("lastLogin", String.valueOf(lastLogin), -1L);
    }

    /**
     * Retrieves the last login used in the application.
     *
     * @return The last login used in the application or -1, if no last login has been saved before.
     */
    private int getLastLoginId() {
        String result = getGlobalPref("lastLogin");
        // A stored value that is not numeric would throw NumberFormatException.
        return result != null ? Integer.parseInt(result) : -1;
    }

    private int getConversationIdForGuid(String conversationGuid) {
        return getConversationIdByGuid(conversationGuid);
    }

    /**
     * Loads the conversation with the specified contact dn from the database.
     */
    public int loadConversationForContact(String contactDn) {
        return loadConversation(null, contactDn);
    }

    public String getAccountDn(long accountId) {
        String dn = null;
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables("accounts");
        sqb.appendWhere("_id='" + accountId + "'");
        Cursor c = sqb.query(dbHelper.getWritableDatabase(), null, null, null, null, null, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            dn = c.getString(c.getColumnIndex("dn"));
        }
        c.close();
        return dn;
    }

    public Contact getCurrentContact() {
        // The current contact is looked up under the last-login account id, not NMService's
        // current account id.
        return loadContactRecord(getCurrentContactId(),getLastLoginId());
    }

    public Boolean updateConversationGuid(String guid, int conversationId) {

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // A null guid would be written as the text "null", since String.valueOf turns null into
        // that string.
        String updateSQL = "update conversations set guid = " + DatabaseUtils.sqlEscapeString(String.valueOf(guid))
                + " where _ID = '" + conversationId + "';";

        SQLiteStatement statement = database.compileStatement(updateSQL);
        statement.execute();
        statement.close();

        return true;
    }

    public int loadConversation(String guid, String dn) {

        int conversationId;
        Log.d(TAG, "loadConversation by guid: " + guid);
        int contactId = getCurrentContactId();
        int otherContactId = findContactId(dn);
        // If the dn is unknown, otherContactId is -1, and a new conversation would list -1 as a
        // participant.
        conversationId = findSmallTwoWayConversation(otherContactId);

        if (conversationId < 0) {
            int convsType = ConversationType.ConversationTypeTwoWay.ordinal();
            Boolean convsActive = true;
            Boolean convsVisible = true;
            Boolean isPending = false;
            List<Integer> participants = new ArrayList<>();
            participants.add(contactId);
            participants.add(otherContactId);

            conversationId = insertConversation(guid, convsType, convsActive, convsVisible, -1);
            insertParticipants(conversationId, participants, convsActive, isPending);
        } else {
            // two participant conversation found
            if (!isConversationActive(conversationId)){
                // conversation is not active, this is an old conversation, creating new one
                conversationId = createConversationFromOld(conversationId, guid, contactId, otherContactId );
            } else if (guid != null) {
                // conversation is active, updating conversation guid
                updateConversationGuid(guid, conversationId);
            }
        }

        return conversationId;
    }

    /**
     * Closes and hides the given old conversation and creates a new active two-way conversation
     * with the given participants.
     *
     * @return The id of the new conversation.
     */
    public int createConversationFromOld(int oldConversationId, String guid, int contactId, int otherContactId) {
        Log.d("DBAccess", "createConversationFromOldConversation and oldId is: " + oldConversationId);
        int convsType = ConversationType.ConversationTypeTwoWay.ordinal();
        // Deactivating clears the old conversation's guid before the new one is inserted. Guid
        // lookups match active rows only, so afterwards the guid resolves to the new conversation.
        deactivateConversation(oldConversationId);
        hideConversation(oldConversationId);
        Boolean convsActive = true;
        Boolean convsVisible = true;
        Boolean isPending = false;
        List<Integer> participants = new ArrayList<>();
        participants.add(contactId);
        participants.add(otherContactId);
        int conversationId = insertConversation(guid, convsType, convsActive, convsVisible, -1);
        insertParticipants(conversationId, participants, convsActive, isPending);
        return conversationId;
    }

    /**
     * Creates a new conversation record according to the provided parameters.
     *
     * @param guid The guid of the conversation.
     * @return The id of the created conversation or -1.
     */
    public int insertConversation(String guid, int convsType, Boolean active, Boolean visible, int contextConvsId) {
        Log.d(TAG,"InsertConversation called with guid: " + guid);
        long accountId = NMService.getAccountId();

        // A null guid is stored as an empty string.
        if (guid == null) {
            guid = "";
        }

        String insertSQL = "insert or replace into conversations (guid, account_id, type, visible, active, timestamp, context_convId) values ( "
                + DatabaseUtils.sqlEscapeString(guid) + " , '"
                + accountId + "', '" + convsType + "', '"
                + (visible ? 1: 0) + "', '"
                + (active ? 1 : 0) + "', '" + System.currentTimeMillis() + "', '"
                + contextConvsId + "' );";

        SQLiteDatabase writeableDb = dbHelper.getWritableDatabase();
        SQLiteStatement statement = writeableDb.compileStatement(insertSQL);
        Long id = statement.executeInsert();
        // executeInsert returns -1 on failure. A 0 is mapped to -1 as well.
        id = (id <= 0) ? -1 : id;
        statement.close();

        Log.d(TAG,"InsertConversation returning convId: " + id);
        return id.intValue();
    }

    /**
     * Clears the guid of and deactivates the two-way conversations with the given contact
     * whose id is lower than the given conversation id.
     */
    public void markConversationClosed(int convId, int contactId) {
        Log.d(TAG, "Marking all conversations closed with convId: " + convId + " contactId: " + contactId);

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // For each row, the subquery returns the row's own id only if the row is a two-way
        // conversation and the contact takes part in it. Otherwise it yields NULL, the comparison
        // is not true, and the row is left alone. For example, with convId 10, two-way
        // conversations 3 and 7 with the contact are closed, while 10 and 12 are not.
        String updateSQL = "update conversations set guid = '', active = '0' where " + convId
                + "> (Select participants.conversation_id from participants where participants.conversation_id = conversations._id and conversations.type = "
                + ConversationType.ConversationTypeTwoWay.ordinal() + " and participants.contact_id = '" + contactId + "') ";

        SQLiteStatement statement = database.compileStatement(updateSQL);
        statement.execute();
        statement.close();
    }

    public synchronized int getGroupConversationByGuid(String guid) {

        Log.d(TAG,"getGroupConversationByGuid() guid: " + guid);

        int convsId = getConversationIdByGuid(guid);
        Conversation groupConversation = null;

        if(convsId!=  -1)
            groupConversation = getConversation(convsId);

        if (groupConversation != null) {

            Log.d(TAG,"getGroupConversationByGuid after calling getConversationObject guid: " + groupConversation.getGuid() + " convsId: " + groupConversation.getId());

            // An active non-group conversation found by guid is turned into a group. The old one
            // is deactivated and hidden, and a new group conversation with the same two
            // participants takes over the guid.
            if (groupConversation.getType() != ConversationType.ConversationTypeGroup.ordinal()) {

                Log.d(TAG,"getGroupConversationByGuid not a group so creating a new conversation ");

                Contact otherContact = getOtherParticipant(convsId);

                int convsType = ConversationType.ConversationTypeGroup.ordinal();
                Boolean convsActive = true;
                Boolean convsVisible = true;
                Boolean isPending = false;
                List<Integer> participants = new ArrayList<>();
                participants.add(getCurrentContactId());
                // getOtherParticipant gives null when no other participant is stored.
                if (otherContact != null)
                    participants.add((int) otherContact.getContactsId());

                // mark old conversation closed
                deactivateConversation(convsId);
                // hide the conversation
                hideConversation(convsId);

                // Closes lower-numbered two-way conversations of both the current contact and the
                // other contact. For the current contact, this covers any older two-way
                // conversation in which it takes part.
                for(int part : participants) {
                    markConversationClosed(convsId, part);
                }

                // Create new conversation associated with guid
                int conversationId = insertConversation(guid, convsType, convsActive, convsVisible, convsId);
                insertParticipants(conversationId, participants, convsActive, isPending);
                Log.d(TAG,"getGroupConversationByGuid newly greated group convId: " + conversationId);

                convsId = conversationId;

            }

        } else {
            // Also -1 when the guid matches no active conversation.
            convsId = -1;
        }

        return convsId;
    }

    /**
     * Stores the current conversation as the current conversation for the user.
     *
     * @param conversationId The identifier of the conversation that was opened last.
     */
    public void setCurrentConversationId(int conversationId) {
        // Scoped to the current account, so each account remembers its own last conversation.
        saveAccountPref("currentConversationId", String.valueOf(conversationId));
    }

    public int getCurrentConversationId() {

        String curConversationId = getAccountPref("currentConversationId");
        // A stored value that is not numeric would throw NumberFormatException.
        return !TextUtils.isEmpty(curConversationId) ? Integer.valueOf(curConversationId) : -1;
    }

    /**
     * Retrieves all visible conversations of the current account together with their participants.
     * Conversations without another participant are deactivated and hidden.
     *
     * @return The list of conversations sorted by date.
     */
    public List<Conversation> getVisibleConversations() {
        NMService.getAccountId();
        List<Conversation> toSend = new ArrayList<>();

        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        Map<String, String> projectionMap = new HashMap<>();
        projectionMap.put(ConversationsContract.Conversations.qualify("_id"), ConversationsContract.Conversations.qualify("_id") + " as _id");
        projectionMap.put(ConversationsContract.Conversations.qualify("guid"), ConversationsContract.Conversations.qualify("guid")  + " as guid" );
        projectionMap.put(ConversationsContract.Conversations.qualify("account_id"), ConversationsContract.Conversations.qualify("account_id") + " as account_id");
        projectionMap.put(ConversationsContract.Conversations.qualify("type"), ConversationsContract.Conversations.qualify("type") + " as type");
        projectionMap.put(ConversationsContract.Conversations.qualify("visible"), ConversationsContract.Conversations.qualify("visible") + " as visible");
        projectionMap.put(ConversationsContract.Conversations.qualify("active"), ConversationsContract.Conversations.qualify("active") + " as active");
        projectionMap.put(ConversationsContract.Conversations.qualify("typing_count"), ConversationsContract.Conversations.qualify("typing_count") + " as typing_count");
        projectionMap.put(ConversationsContract.Conversations.qualify("timestamp"), ConversationsContract.Conversations.qualify("timestamp") + " as timestamp");
        projectionMap.put(ConversationsContract.Conversations.qualify("context_convId"), ConversationsContract.Conversations.qualify("context_convId") + " as context_convId");
        projectionMap.put(ContactsContract.Contacts.qualify("_id"), ContactsContract.Contacts.qualify("_id") + " as contacts_id");
        projectionMap.put(ContactsContract.Contacts.qualify("display_name"), ContactsContract.Contacts.qualify("display_name") + " as display_name");
        projectionMap.put(ContactsContract.Contacts.qualify("dn"), ContactsContract.Contacts.qualify("dn") + " as dn");
        projectionMap.put(ContactsContract.Contacts.qualify("presence"), ContactsContract.Contacts.qualify("presence") + " as presence" );

        sqb.setProjectionMap(projectionMap);
        sqb.setTables("conversations, participants, contacts");
        sqb.appendWhere(ConversationsContract.Conversations.qualify("visible") + " = 1"
                        + " AND " + ConversationsContract.Conversations.qualify("account_id") + " = " + NMService.getAccountId()
                        + " AND " + ConversationsContract.Conversations.qualify("_id") + " = " + ParticipantsContract.Participants.qualify("conversation_id")
                        + " AND " + ParticipantsContract.Participants.qualify("contact_id") + " = " + ContactsContract.Contacts.qualify("_id")
                        + " AND " + ContactsContract.Contacts.qualify("dn") + " != '' ");

        // Ordering by _id keeps each conversation's joined rows together. The grouping loop below
        // depends on that.
        Cursor c = sqb.query(dbHelper.getWritableDatabase(), null, null, null, null, null, "_id");
        if (c != null) {
            Conversation storedConversation = null;
            int lastConvsId = -1;
            while(c.moveToNext()) {
                // Rows are ordered by conversation; start a new conversation bean when the id changes
                int conversationId = c.getInt(c.getColumnIndex("_id"));
                // A new Conversation is started each time the id changes. Each row adds one
                // participant contact to the current conversation.
                if (lastConvsId != conversationId){
                    storedConversation = new Conversation(c);
                    toSend.add(storedConversation);
                }
                // Current cursor contains a contact bean so lets use it
                Contact contactBean = new Contact(c);
                Log.d(TAG,"Contact found for conversation id: " + storedConversation.getId() + " Contact: " + contactBean.toString());
                storedConversation.addContact(contactBean);
                lastConvsId = conversationId;
            }
            c.close();
        }

        // Conversations are collected first and removed after the loop, so the list is not
        // modified while it is being iterated.
        List<Conversation> toDrop = new ArrayList<>();
        for (Conversation c2 : toSend) {
            // Get the unread message count for this conversation
            int unreadCount = countUnreadMessagesForConversation(c2.getId());
            c2.setUnread(unreadCount);

            Contact otherSender = getOtherParticipant(c2.getId());

            if (otherSender != null) {
                // For two-way conversations, the last message is looked up by the other
                // participant's contact id. It can therefore come from an earlier conversation
                // with the same contact.
                c2.setLastMessage(getLastMessage(c2.getId(), otherSender.getContactsId(), c2.isGroup()));
            } else {
                // save to drop later
                toDrop.add(c2);
            }
        }

        // This read has side effects: a conversation without another participant is also
        // deactivated and hidden in the database.
        for(Conversation c2 : toDrop) {
            toSend.remove(c2);
            deactivateConversation(c2.getId());
            hideConversation(c2.getId());
        }

        // Now sort the collections per last message timestamp
        if (toSend.size() > 0)
            Collections.sort(toSend, new ConversationDateComparator());

        return toSend;
    }

    /**
     * Retrieves all visible group conversations of the current account with their last message.
     *
     * @return The list of group conversations sorted by date.
     */
    public List<Conversation> getVisibleGroupConversations() {
        long accountId = NMService.getAccountId();
        List<Conversation> groupConversations = new ArrayList<>();
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables("conversations");
        sqb.appendWhere("account_id= '" + accountId + "' AND visible = 1 AND type = " + ConversationType.ConversationTypeGroup.ordinal());
        Cursor c = sqb.query(dbHelper.getWritableDatabase(), null, null, null, null, null, null);
        if (c != null) {
            int count = c.getCount();
            // An empty cursor is handled because the loop runs zero times.
            c.moveToFirst();
            for (int i = 0; i < count; i++) {
                groupConversations.add(new Conversation(c));
                c.moveToNext();
            }
            c.close();
        }
        for (Conversation conversation : groupConversations) {
            int conversationId = conversation.getId();
            Contact otherParticipant = getOtherParticipant(conversationId);
            if (otherParticipant != null) {
                conversation.setLastMessage(getLastMessage(conversationId, otherParticipant.getContactsId(), conversation.isGroup()));
            }
        }
        if (groupConversations.size() > 0) {
            Collections.sort(groupConversations, new ConversationDateComparator());
        }
        return groupConversations;
    }

    /**
     * Loads the latest normal, broadcast, system broadcast or auto-reply message. For group conversations the
     * message is looked up by conversation id, otherwise by the contact in a two-way conversation or an
     * inactive group conversation.
     *
     * @return The last message or null.
     */
    private Message getLastMessage(long conversationId, long contactId, boolean isGroup) {
        Message lastMessage = null;
        // For groups, messages are matched to participants of this conversation. Otherwise, any
        // message in a two-way conversation with the contact, or in an inactive group
        // conversation, counts. Only the four listed message types are considered.
        String selection = (isGroup
                ? MessagesContract.Messages.qualify("from_id") + " = " + ParticipantsContract.Participants.qualify("contact_id")
                        + " AND " + ConversationsContract.Conversations.qualify("_id") + " = " + conversationId
                : ParticipantsContract.Participants.qualify("contact_id") + " = " + contactId
                        + " AND ( " + ConversationsContract.Conversations.qualify("type") + " = "
                        + ConversationType.ConversationTypeTwoWay.ordinal() + " OR ("
                        + ConversationsContract.Conversations.qualify("type") + " = "
                        + ConversationType.ConversationTypeGroup.ordinal() + " AND "
                        + ConversationsContract.Conversations.qualify("active") + " = '0' ))")
                + " AND (" + MessagesContract.Messages.qualify("type") + " = " + MessageType.Normal.ordinal()
                + " OR " + MessagesContract.Messages.qualify("type") + " = " + MessageType.Broadcast.ordinal()
                + " OR " + MessagesContract.Messages.qualify("type") + " = " + MessageType.SystemBroadcast.ordinal()
                + " OR " + MessagesContract.Messages.qualify("type") + " = " + MessageType.AutoReply.ordinal() + " ) ";
        Cursor cursor = dbHelper.getContext().getContentResolver()
                .query(MessengerDataProvider.historyUri, null, selection, null, "timestamp DESC  limit 1");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                lastMessage = new Message(cursor);
            }
            cursor.close();
        }
        return lastMessage;
    }

    public void deactivateConversation(int convId) {

        if(getConversation(convId) != null) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            // Clearing the guid means getConversationIdByGuid no longer finds this conversation.
            // Nothing happens if the id does not exist.
            String deactivateSQL = "update conversations set guid = '', active = '0' where _ID = '" + convId + "';";

            SQLiteStatement statement = database.compileStatement(deactivateSQL);
            statement.execute();
            statement.close();
        }
    }

    public boolean deactivateAllConversations() {

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // Affects conversations of every account.
        String updateSQL = "update conversations set active = '0' where active = '1';";

        SQLiteStatement statement = database.compileStatement(updateSQL);
        statement.execute();
        statement.close();

        return true;

    }

    /**
     * Finds the active conversation with the given guid.
     *
     * @param guid The guid of the conversation.
     * @return The id of the conversation or -1.
     */
    public int getConversationIdByGuid(String guid) {
        int conversationId = -1;
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables("conversations");
        // Matches active conversations only, and the first matching row wins. A null guid is
        // looked up as the text "null".
        sqb.appendWhere("guid =" + DatabaseUtils.sqlEscapeString(String.valueOf(guid)) + " AND active = 1");
        Cursor c = sqb.query(dbHelper.getWritableDatabase(), null, null, null, null, null, null);
        if (c.moveToFirst()) {
            int columnNr = c.getColumnIndex("_id");
            if (columnNr > -1)
                conversationId = c.getInt(columnNr);
        }
        c.close();
        return conversationId;
    }

    public int getConversationIdByAnyGuid(String guid) {
        int conversationId = -1;
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables("conversations");
        // Unlike getConversationIdByGuid, this also matches inactive conversations. If several
        // rows match, the first row is used.
        sqb.appendWhere("guid =" + DatabaseUtils.sqlEscapeString(String.valueOf(guid)));
        Cursor c = sqb.query(dbHelper.getWritableDatabase(), null, null, null, null, null, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            int columnNr = c.getColumnIndex("_id");
            if (columnNr > -1) {
                conversationId = c.getInt(columnNr);
            }
        }
        c.close();
        return conversationId;
    }


    private String getUserPref(String key, int accountId) {

        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables("userPrefs");
        // Account id -1 selects global preferences.
        sqb.appendWhere("key ='" + key + "' AND account_id = '" + accountId + "'");

        String value = null;
        Cursor c = sqb.query(dbHelper.getWritableDatabase(),
                null,
                null,
                null, null, null, null);
        if(c.getCount() > 0){
            c.moveToFirst();
            value = c.getString(c.getColumnIndex("value"));
        }
        c.close();
        return value;
    }


    private void saveUserPref(String key, String val, long accountId) {

        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", val);

        values.put("account_id", accountId);

        SQLiteDatabase database = dbHelper.getWritableDatabase();

        // Upsert: an existing value for the key and account is updated, otherwise a row is
        // inserted.
        String value = getUserPref(key, (int)accountId);
        if (value != null) {
            database.update("userPrefs", values,
                    "key ='" + key + "' AND account_id = '" + accountId + "'", null);
        } else {
            database.insert("userPrefs", null, values);
        }
    }

    /**
     * Sets the specified preference.
     *
     * @param key The name of the preference to set.
     * @param val The value to set.
     */
    public void saveGlobalPref(String key, String val) {
        saveUserPref(key, val, -1L);
    }

    private Boolean removeGlobalPref(String key) {
        return deleteUserPref(key, -1);
    }

    /**
     * Retrieves the specified preference from the database.
     *
     * @param key The name of the preference to retrieve.
     * @return The value of the preference or null, if the preference is not set.
     */
    public String getGlobalPref(String key) {
        return getUserPref(key, -1);
    }

    /**
     * Sets the specified account preference.
     *
     * @param key The name of the preference to set.
     * @param val The value to set.
     */
    public void saveAccountPref(String key, String val) {
        saveUserPref(key, val, NMService.getAccountId());
    }

    /**
     * Retrieves the specified account preference from the database.
     *
     * @param key The name of the preference to retrieve.
     * @return The value of the preference or null, if the preference is not set.
     */
    public String getAccountPref(String key) {
        return getUserPref(key, (int)NMService.getAccountId());
    }

    public boolean isAdminSavePasswordAllowed() {
        String result = getAccountPref("adminSavePasswordAllowed");
        // Defaults to true when unset. Any stored text other than "true" (case-insensitive) yields
        // false.
        return result != null ? Boolean.parseBoolean(result) : true;
    }

    public boolean isAdminRemoveHistoryAllowed() {
        String result = getAccountPref("adminRemoveHistory");
        // Defaults to true when unset. Any stored text other than "true" (case-insensitive) yields
        // false.
        return result != null ? Boolean.parseBoolean(result) : true;
    }

    /**
     * Retrieves the id of an account record for the specified userId and host.
     *
     * @return The id of the account record or -1.
     */
    public int findAccountId(String userId, String host) {
        int accountId = -1;
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables("accounts");
        // A null user id or host is matched as the text "null".
        sqb.appendWhere("user_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(userId))
                + " AND host=" + DatabaseUtils.sqlEscapeString(String.valueOf(host)));

        SQLiteDatabase writeableDb = dbHelper.getWritableDatabase();
        assert (writeableDb != null);
        Cursor c = sqb.query(writeableDb, null, null, null, null, null, null);

        // If we have a match, then take its id
        if (c.getCount() > 0) {
            c.moveToFirst();
            accountId = c.getInt(c.getColumnIndex("_id"));
        }
        c.close();
        return accountId;
    }

    /**
     * Loads the account record matching the specified id from the database.
     *
     * @return The stored account record.
     */
    private AccountInfo loadAccount(final int accountId) {
        AccountInfo account = null;

        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables("accounts");
        sqb.appendWhere("_id='" + accountId + "'");

        Cursor c = sqb.query(dbHelper.getWritableDatabase(), null, null, null, null, null, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            account = new AccountInfo();
            account.setId(accountId);
            account.setUserDn(c.getString(c.getColumnIndex("dn")));
            account.setUserId(c.getString(c.getColumnIndex("user_id")));
            account.setSavePassword(c.getInt(c.getColumnIndex("save_pwd")));
            String pwd =  c.getString(c.getColumnIndex("password"));
            if ((pwd != null) && !pwd.equals("")) {
                try {
                    // On failure the stored ciphertext is passed on unchanged.
                    pwd = CipherUtil.decrypt(encryptionKey, pwd);
                } catch (Exception e) {
                    // Don't let a decryption issue prevent the pwd from being returned.
                }
                account.setPassword(pwd);
            }
            account.setHost(c.getString(c.getColumnIndex("host")));
            String portStr = c.getString(c.getColumnIndex("port"));
            // A null port gives -1. A non-numeric port string would throw NumberFormatException.
            account.setPort(portStr!= null ? Integer.parseInt(portStr): -1);
        }
        c.close();

        return account;
    }

    /**
     * Deletes a given preference.
     *
     * @param key The name of the preference to delete.
     * @param accountId The accountid for which preference to be deleted
     */

    private Boolean deleteUserPref(String key, int accountId) {
        return dbHelper.getWritableDatabase().delete("userPrefs",
                "key ='" + key + "' AND account_id = '" + accountId + "'", null) > 0;
    }

    /**
     * Retrieves the ids of the visible conversations of the given type in which the specified contact is taking part.
     *
     * @param contactId The identifier of the contact for which conversation ids should be retrieved.
     * @param convsType The conversation type.
     * @return A list of conversation ids the contact takes part in.
     */
    public List<Integer> getConversationIdsForContact(int contactId, int convsType) {

        List<Integer> conversationIds = new ArrayList<>();

        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        Map<String, String> projectionMap = new HashMap<>();
        // With a null projection, the builder selects the map's values. The column comes back as
        // "conversation_id", which is the name read below.
        projectionMap.put("conversationId", "a.conversation_id");
        sqb.setProjectionMap(projectionMap);
        sqb.setTables("participants a, conversations b");
        sqb.appendWhere("a.contact_id =" + contactId
                + " AND a.conversation_id = b._ID"
                + " AND b.visible = 1"
                + " AND b.type = " + convsType);

        Cursor c = sqb.query(dbHelper.getWritableDatabase(), null, null, null, null, null, null);
        int count = c.getCount();

        if(count > 0) {

            c.moveToFirst();

            for(int i = 0; i < count; i++) {

                // Read by the result column name that comes from the projection map value.
                conversationIds.add(c.getInt(c.getColumnIndex("conversation_id")));
                c.moveToNext();

            }
        }

        c.close();

        return conversationIds;
    }

    /**
     * Counts unread messages for a given conversation.
     *
     * @param convsId The id of the conversation.
     * @return The count of unread messages in the specified conversation.
     */
    public int countUnreadMessagesForConversation(int convsId) {
        int messageCount = 0;

        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        Map<String, String> projectionMap = new HashMap<>();
        // The map value "count(_id)" becomes the result column name, so it is read by that name.
        // An aggregate query always returns exactly one row.
        projectionMap.put("Count", "count(_id)");
        sqb.setProjectionMap(projectionMap);
        sqb.setTables("messages");
        sqb.appendWhere("unread='1' AND conversation_id='" + convsId + "'");

        Cursor c = sqb.query(dbHelper.getReadableDatabase(),
                null, null, null,
                null, null, null);

        if (c != null) {
            // Get the number of unread messages in the cursor
            if (c.getCount() > 0) {
                c.moveToFirst();
                messageCount = c.getInt(c.getColumnIndex("count(_id)"));
            }
            c.close();
        }

        return messageCount;
    }

    /**
     * Returns the positions of the unread messages of a conversation, in the history order by id.
     *
     * @param convsId The id of the conversation.
     * @return The positions of the unread messages.
     */
    public List<Integer> getUnreadPositions(int convsId) {
        List<Integer> positions = new ArrayList<>();
        Cursor c = dbHelper.getReadableDatabase().query("messages", new String[]{"unread"},
                "conversation_id = ?", new String[]{String.valueOf(convsId)}, null, null, "_id");
        while (c.moveToNext()) {
            if (c.getInt(0) == 1) {
                positions.add(c.getPosition());
            }
        }
        c.close();
        return positions;
    }

    /**
     * Marks all messages in the database from a given contact as read.
     *
     * @param fromId The id of the contact for which all messages should be marked as read.
     */
    public void markMessagesReadFromContact(int fromId) {

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // Applies to messages from this contact in every conversation.
        String updateSQL = "update messages set unread = '0' where from_id = '" + fromId + "';";

        SQLiteStatement statement = database.compileStatement(updateSQL);
        statement.execute();
        statement.close();
    }
    /**
     * Marks all messages of the specified conversation as read.
     *
     * @param convId The conversation id for which all messages should be marked as read.
     */
    public void markMessagesReadInConversation(int convId) {

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String updateSQL = "update messages set unread = '0' where conversation_id = '" + convId + "';";

        SQLiteStatement statement = database.compileStatement(updateSQL);
        statement.execute();
        statement.close();
    }

    /**
     * Sets a contact as a participant in a given conversation.
     */
    public void setParticipantStatus(int conversationId, int contactId, boolean active, boolean isPending) {

        // If the contact is already in the conversation, then simply update the active and pending status flags
        if(isParticipant(conversationId, contactId)) {

            updateParticipantState(conversationId, contactId, active, isPending);

        } else { // Otherwise insert the contact as a participant in the participants table

            // Only positive contact ids are inserted, so an unknown contact (-1) is skipped. The
            // update branch applies no such check.
            if (contactId > 0) {

                List<Integer> participants = new ArrayList<>();
                participants.add(contactId);
                insertParticipants(conversationId, participants, active, isPending);

            }
        }
    }

    /**
     * Updates the active and pending flags of a participant in a conversation.
     *
     * @param contactId The contact id of the participant.
     * @param active The new active state of the contact.
     * @param isPending Whether the Contact currently is a pending participant of the specified conversation.
     * @return Always true.
     */
    public boolean updateParticipantState(int conversationId, int contactId, boolean active, boolean isPending) {

        Log.d(TAG,"updateParticipantInConversation with convsId: " + conversationId + " contactId: " + contactId + " active: " + active + " isPending: " + isPending);

        int isActive = active ? 1 : 0;
        int isParticipantPending = isPending ? 1 : 0;
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String updateSQL = "update participants set active = '" + isActive
                + "', pending = '" + isParticipantPending
                + "' where contact_id = '" + contactId
                + "' AND conversation_id = '" + conversationId
                + "' ;";

        SQLiteStatement statement = database.compileStatement(updateSQL);
        statement.execute();
        statement.close();

        return true;
    }

    /**
     * Updates the typing counter of a conversation.
     *
     * @param convsId The conversation id.
     * @param count The new typing count.
     * @param notify Whether to notify observers of the history about the change.
     */
    public void updateTypingCount(int convsId, int count, boolean notify) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        assert db != null;
        // No observer is notified unless notify is true.
        SQLiteStatement statement = db.compileStatement("update conversations set typing_count = " + count +
                " where _ID = " + convsId + ";");

        assert statement != null;
        statement.execute();
        statement.close();
        if (notify) {
            // Send notification to let activities know this record has changed
            dbHelper.getContext().getContentResolver().notifyChange(MessengerDataProvider.historyUri, null);
        }
    }

    /**
     * Gets the contact ids of the active participants of a given conversation.
     *
     * @param conversationId The conversation id.
     * @return A list of contact ids ordered by participant record id.
     */
    public List<Integer> getActiveParticipants(int conversationId) {

        List<Integer> participants = new ArrayList<>();
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables("participants");
        sqb.appendWhere("conversation_id = '" + conversationId + "'"
                + " AND active = '1'");

        Cursor c = sqb.query(dbHelper.getWritableDatabase(), null, null,
                null, null, null,
                "_id");

        if (c != null) {

            int count = c.getCount();

            if(count > 0) {

                c.moveToFirst();

                for(int i = 0; i < count; i++) {

                    participants.add(c.getInt(c.getColumnIndex("contact_id")));

                    c.moveToNext();
                }

            }

            c.close();
        }

        return participants;
    }

    public Conversation getConversation(long conversationId) {
        Log.d(TAG,"getConversationObject called with convId: " + conversationId);
        Conversation conversation = null;
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables("conversations");
        sqb.appendWhere("_id='" + conversationId + "'");

        // Null when no row has this id.
        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
        if (sqLiteDatabase != null) {
            Cursor c = sqb.query(sqLiteDatabase, null, null, null, null, null, null);
            if (c != null) {
                if (c.moveToNext()) {
                    conversation = new Conversation(c);
                }
                c.close();
            }

        }

        return conversation;
    }

    /**
     * Gets all group conversations in which the specified contact is a pending participant.
     *
     * @param contactId The id whose pending group conversations should be loaded.
     * @return A list of all group conversations for which the specified contact is a pending participant.
     */
    public List<Conversation>  getPendingGroupConversations(int contactId) {

        long accountId = NMService.getAccountId();
        List<Conversation> pendingConversations = new ArrayList<>();
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        Map<String, String> projectionMap = new HashMap<>();
        projectionMap.put(ConversationsContract.Conversations.qualify("_id"), ConversationsContract.Conversations.qualify("_id") + " as _id");
        projectionMap.put(ConversationsContract.Conversations.qualify("guid"), ConversationsContract.Conversations.qualify("guid")  + " as guid" );
        projectionMap.put(ConversationsContract.Conversations.qualify("account_id"), ConversationsContract.Conversations.qualify("account_id") + " as account_id");
        projectionMap.put(ConversationsContract.Conversations.qualify("type"), ConversationsContract.Conversations.qualify("type") + " as type");
        projectionMap.put(ConversationsContract.Conversations.qualify("visible"), ConversationsContract.Conversations.qualify("visible") + " as visible");
        projectionMap.put(ConversationsContract.Conversations.qualify("active"), ConversationsContract.Conversations.qualify("active") + " as active");
        projectionMap.put(ConversationsContract.Conversations.qualify("typing_count"), ConversationsContract.Conversations.qualify("typing_count") + " as typing_count");
        projectionMap.put(ConversationsContract.Conversations.qualify("timestamp"), ConversationsContract.Conversations.qualify("timestamp") + " as timestamp");
        projectionMap.put(ConversationsContract.Conversations.qualify("context_convId"), ConversationsContract.Conversations.qualify("context_convId") + " as context_convId");

        sqb.setTables("conversations,participants");
        sqb.setProjectionMap(projectionMap);
        sqb.appendWhere(
                ConversationsContract.Conversations.qualify("visible") + " = 1"
                + " AND " + ConversationsContract.Conversations.qualify("active") + " = 1"
                + " AND " + ConversationsContract.Conversations.qualify("account_id") + " = " + NMService.getAccountId()
                + " AND " + ConversationsContract.Conversations.qualify("_id") + " = " + ParticipantsContract.Participants.qualify("conversation_id")
                + " AND " + ConversationsContract.Conversations.qualify("type") + " = " + ConversationType.ConversationTypeGroup.ordinal()
                + " AND " + ParticipantsContract.Participants.qualify("contact_id") + " = " + contactId
                + " AND " + ParticipantsContract.Participants.qualify("pending") + " = '1' ");


        Cursor c = sqb.query(dbHelper.getWritableDatabase(), null, null, null, null, null, null);

        if(c != null) {

            int count = c.getCount();
            // An empty cursor is handled because the loop runs zero times.
            c.moveToFirst();

            for(int i = 0; i < count; i++) {

                pendingConversations.add(new Conversation(c));
                c.moveToNext();
            }

            c.close();
        }

        return pendingConversations;
    }

    public boolean updateConversationFlags(int convId, boolean isActive, boolean isVisible) {

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String updateSQL = "update conversations set active = '" + (isActive ? 1 : 0)
                + "', visible = '" + (isVisible ? 1 : 0)
                + "'  where _ID = '" + convId + "';";

        SQLiteStatement statement = database.compileStatement(updateSQL);
        statement.execute();
        statement.close();

        return true;
    }

    public void hideConversationForContact(int conversationId, int contactId){
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // Hides and clears the guid of the two-way conversations with the contact whose id is lower than conversationId
        String hideConversationSQL = "update conversations set guid = '', visible = '0' where " + conversationId
                + "> (Select participants.conversation_id from participants where participants.conversation_id = conversations._id and conversations.type = "
                + ConversationType.ConversationTypeTwoWay.ordinal()
                + " and participants.contact_id = '" + contactId + "') ";

        SQLiteStatement statement = database.compileStatement(hideConversationSQL);
        statement.execute();
        statement.close();
    }

    /**
     * Hides all visible group conversations and clears their guid.
     */
    public void hideAllGroupConversations() {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String updateSQL = "update conversations set guid = '', visible = '0' where visible = '1' and conversations.type = '"
                + ConversationType.ConversationTypeGroup.ordinal() + "'";

        SQLiteStatement statement = database.compileStatement(updateSQL);
        statement.execute();
        statement.close();
    }

    /**
     * Hides a given conversation from the list of conversations that the user can see.
     *
     * @param conversationId The id for the conversation to hide.
     */
    public void hideConversation(long conversationId) {

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String updateSQL = "update conversations set visible = '0' where _ID = '" + conversationId + "';";

        SQLiteStatement statement = database.compileStatement(updateSQL);
        statement.execute();
        statement.close();

    }

    /**
     * Shows a given conversation in the list of conversations that the user can see.
     *
     * @param conversationId The id for the conversation to be shown.
     */
    public void showConversation(long conversationId) {

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String updateSQL = "update conversations set visible = '1' where _ID = '" + conversationId + "';";

        SQLiteStatement statement = database.compileStatement(updateSQL);
        statement.execute();
        statement.close();
    }

    /**
     * Search for contacts of the current account by display name, excluding the current contact.
     * At most 25 contacts are returned.
     *
     * @param termToSearch is the query entered by the user.
     * @return The search-result list
     */
    public List<Contact> searchContacts(String termToSearch){
        // Percent signs or underscores in the user's text also act as LIKE wildcards.
        // sqlEscapeString only quotes the term.
        final String term = "%" + termToSearch + "%";     // add wildcards at the beginning and end of searchword
        String escapedTerm = DatabaseUtils.sqlEscapeString(term);
        List<Contact> searchResults  = new ArrayList<>();

        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables("contacts");
        sqb.appendWhere("display_name LIKE " + escapedTerm + " AND account_id= '" + NMService.getAccountId()
                        + "' AND _id!= '" + getCurrentContactId() + "'");

        // At most 25 contacts, in no particular order.
        Cursor cursor = sqb.query(dbHelper.getReadableDatabase(),
                null,
                null,
                null,
                null,
                null,
                null,
                "25"
        );

        if(cursor.moveToFirst()){
            do {

                searchResults.add(new Contact(cursor));

            } while (cursor.moveToNext());
        }

        cursor.close();

        return searchResults;
    }


    /**
     * Searches the history database for messages that match a provided search term.
     *
     * @param searchTerm The term to search.
     * @return A list of found messages.
     */
    public List<Message> searchMessages(String searchTerm) {
        List<Message> msgs = Collections.<Message>emptyList();
        String selection = MessagesContract.Messages.qualify("from_id") + " = "
                + ParticipantsContract.Participants.qualify("contact_id")
                + " AND " + MessagesContract.Messages.qualify("message_text") + " LIKE ?";
        // The term is bound as an argument rather than concatenated into the selection.
        String[] selectionArgs = {"%" + searchTerm + "%"};
        // The limit is appended to the sort order. The newest 25 matching messages by id come
        // first.
        String sortOrder = "_id DESC" + " "
                + " LIMIT 25";

        Cursor c = dbHelper.getContext().getContentResolver().query(
                MessengerDataProvider.historyUri,
                null,
                selection,
                selectionArgs,
                sortOrder);
        if (c != null) {
            msgs = readMessages(c);
            c.close();
        }
        return msgs;
    }

    public int countMessagesInConversation(int conversationId) {
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables("messages");
        sqb.appendWhere("conversation_id = " + conversationId);
        Map<String, String> projectionMap = new HashMap<>();
        projectionMap.put("count", "count(_id)");
        sqb.setProjectionMap(projectionMap);
        Cursor c = sqb.query(dbHelper.getReadableDatabase(), null, null,
                null, null, null, null);
        int count = 0;
        if (c != null) {
            c.moveToFirst();
            // count(_id) always returns one row, so column 0 is present.
            count = c.getInt(0);
            c.close();
        }
        return count;
    }

    /**
     * Counts all unread messages of the visible conversations of the current account.
     *
     * @return The total count of unread messages.
     */
    public int countUnreadMessages() {

        int messageCount = 0;
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        Map<String, String> projectionMap = new HashMap<>();
        projectionMap.put("Count", "count(a._id)");
        sqb.setProjectionMap(projectionMap);
        sqb.setTables("messages a, conversations b");
        sqb.appendWhere("a.unread='1' AND a.conversation_id= b._id AND b.account_id= '" + NMService.getAccountId()
                + "' AND b.visible='1'");
        Cursor c = sqb.query(dbHelper.getReadableDatabase(), null, null,
                null, null, null, null);
        if (c != null) {
            if (c.getCount() > 0){
                c.moveToFirst();
                messageCount = c.getInt(0);
            }
            c.close();
        }
        return  messageCount;
    }

    /**
     * Gets an active participant of the conversation other than the current contact.
     *
     * @param conversationId conversation id
     * @return The contact id of the other participant or -1.
     */
    public int getOtherActiveParticipant(int conversationId){
        int participantId;
        int currentContactId = getCurrentContactId();
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables("participants");
        sqb.appendWhere("conversation_id = '" + conversationId
                + "' AND active = '1' AND contact_id != '" + currentContactId + "'");

        Cursor c = sqb.query(dbHelper.getWritableDatabase(), null, null, null, null, null, null);

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                participantId = c.getInt(c.getColumnIndex("contact_id"));
            }else {
                participantId = -1;
            }
            c.close();
        } else {
            participantId = -1;
        }

        return participantId;
    }

    /**
     * Counts all active participants of the specified conversation.
     *
     * @param conversationId The conversation id
     * @return total count or -1
     */
    public int countActiveParticipants(int conversationId) {

        // Stays -1 only when the query returns no cursor.
        int count = -1;
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables("participants");
        sqb.appendWhere("conversation_id = '" + conversationId + "' AND active = '1'");

        Cursor c = sqb.query(dbHelper.getWritableDatabase(), null, null, null, null, null, null);
        if (c != null) {
            count = c.getCount();
            c.close();
        }
        return count;
    }

    /**
     * Counts all pending participants of the specified conversation.
     *
     * @param conversationId The conversation id
     * @return total count
     */
    public int countPendingParticipants(int conversationId) {

        int count = 0;
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables("participants");
        sqb.appendWhere("conversation_id = '" + conversationId + "' AND pending = '1'");

        Cursor c = sqb.query(dbHelper.getWritableDatabase(), null, null, null, null, null, null);
        if (c != null) {
            count = c.getCount();
            c.close();
        }
        return count;
    }

    /**
     * Sets a contact id as the current contact's id.
     *
     * @param currentContactId The current contact's id.
     */
    public void setCurrentContactId(int currentContactId) {
        saveUserPref("currentContactId", Integer.toString(currentContactId), -1L);
    }

    /**
     * Gets the id of the current contact.
     *
     * @return The id of the current contact.
     */
    public int getCurrentContactId() {
        String contactId = getGlobalPref("currentContactId");
        // Stored globally under account -1. A non-numeric value would throw NumberFormatException.
        return contactId != null ? Integer.valueOf(contactId) : -1;
    }

    public Contact getContactForAccount(long contactId) {
        return loadContactRecord(contactId, NMService.getAccountId());
    }


    /**
     * Loads the specified contact entity record.
     *
     * @param rowId contact rowid
     */
    public Contact loadContactRecord(long rowId, long accountId) {
        Contact c = null;
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        Map<String, String> projectionMap = new HashMap<>();
        projectionMap.put("dn", "dn");
        projectionMap.put("display_name", "display_name");
        projectionMap.put("presence", "presence");
        projectionMap.put("presence_text", "presence_text");
        sqb.setProjectionMap(projectionMap);
        sqb.setTables("contacts");
        // Also filtered by account, so an id belonging to another account yields null.
        sqb.appendWhere("_id='" + rowId + "' and account_id='" + accountId + "'");
        Cursor cursor = sqb.query(dbHelper.getReadableDatabase(), null, null, null, null, null, null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                c = new Contact();
                c.setContactsId(rowId);
                String contactDn =
                        cursor.getString(cursor.getColumnIndex("dn"));
                c.setContactDn(contactDn);

                String displayName =
                        cursor.getString(cursor.getColumnIndex("display_name"));
                c.setDisplayName(displayName);

                int presence =
                        cursor.getInt(cursor.getColumnIndex("presence"));
                c.setPresence(presence);

                String presenceText =
                        cursor.getString(cursor.getColumnIndex("presence_text"));
                c.setStatusMessage(presenceText);

            }
            cursor.close();
        }

        return c;
    }

    /**
     * Returns a list of contacts which are participants of the specified conversation.
     * @param convsID - The id of the conversation.
     *
     * @return A list of contacts of the conversation.
     */
    public List<Contact> getContactsForConversation(int convsID) {

        List <Contact> participants = new ArrayList<>();

        Cursor c = queryParticipantsCursor(convsID);

        while(c.moveToNext()) {

            participants.add(new Contact(c));

        }

        c.close();

        return participants;
    }

    /**
     * Gets a cursor with participant - contact information.
     *
     * @param conversationId The id of the conversation for which the information should be gathered.
     * @return A database cursor with contact information of the participants.
     */
    public Cursor queryParticipantsCursor(int conversationId) {
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        Map<String, String> projectionMap = new HashMap<>();
        projectionMap.put(ContactsContract.Contacts.qualify("_id"), ContactsContract.Contacts.qualify("_id") + " as _id");
        projectionMap.put(ContactsContract.Contacts.qualify("display_name"), ContactsContract.Contacts.qualify("display_name") + " as display_name");
        projectionMap.put(ContactsContract.Contacts.qualify("dn"), ContactsContract.Contacts.qualify("dn") + " as dn");
        projectionMap.put(ContactsContract.Contacts.qualify("presence"), ContactsContract.Contacts.qualify("presence") + " as presence");
        projectionMap.put(ParticipantsContract.Participants.qualify("conversation_id"), ParticipantsContract.Participants.qualify("conversation_id") + " as conversation_id");
        projectionMap.put(ParticipantsContract.Participants.qualify("pending"), ParticipantsContract.Participants.qualify("pending") + " as pending");
        projectionMap.put(ParticipantsContract.Participants.qualify("active"), ParticipantsContract.Participants.qualify("active") + " as active");
        sqb.setProjectionMap(projectionMap);
        sqb.setTables("participants , contacts");
        sqb.appendWhere(ParticipantsContract.Participants.qualify("conversation_id") + "= " + conversationId
                + " AND " + ParticipantsContract.Participants.qualify("contact_id") + " = " + ContactsContract.Contacts.qualify("_id"));

        // Sorted by display name. The caller owns the cursor and must close it.
        return sqb.query(dbHelper.getWritableDatabase(), null, null, null, null, null, "display_name");
    }


    /**
     * Gets a concatenated string of the display names of all participants of a conversation other than
     * the current user, followed by the localized name for the current user.
     * Is used for the conversation heading
     *
     * @param conversationId The id of the conersation to parse.
     * @return The concatenated display names of all participants.
     */
    public String getConversationDisplayNames(int conversationId) {

        StringBuilder sb = new StringBuilder("");

        // An id of -1 returns an empty string, without the current user's name.
        if(conversationId == -1)
            return sb.toString();

        List<Contact> participants = getContactsForConversation(conversationId);

        for(Contact p : participants) {

            // For example, participants named alpha and beta plus the current user give "alpha,
            // beta, " followed by the localized name for the current user.
            if (!isCurrentUser(p)) {
                String displayName = p.getDisplayName();
                appendName(sb, TextUtils.isEmpty(displayName) ? p.getContactDn() : displayName);
            }
        }
        // Finally append the current user
        appendName(sb, dbHelper.getContext().getString(R.string.you));

        return sb.toString();

    }


    /**
     * Checks whether the given contact is the current user.
     *
     * @param contact The contact to check.
     * @return True, if the specified contact is the current user; otherwise false.
     */
    private boolean isCurrentUser(Contact contact) {
        return contact.getContactsId() == getCurrentContactId();
    }

    private void appendName(StringBuilder currentNames, String nameToAppend) {
        if (currentNames.length() == 0) {
            currentNames.append(nameToAppend);
        } else {
            currentNames.append(", ").append(nameToAppend);

        }
    }

    /**
     * Finds the record of a particular contact.
     *
     * @param dn The dn identifying the contact.
     */
    public  int findContactId(String dn) {
        int id = -1;

        if (!TextUtils.isEmpty(dn)) {
            SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
            sqb.setTables("contacts");
            // The dn is lowercased here and in saveContact, so lookups ignore case. A null or
            // empty dn returns -1 without a query.
            sqb.appendWhere("dn=" + DatabaseUtils.sqlEscapeString(dn.toLowerCase()) + " and account_id='" + NMService.getAccountId() + "'");

            SQLiteDatabase writableDb = dbHelper.getWritableDatabase();
            assert (writableDb != null);
            Cursor c = sqb.query(writableDb, null, null, null, null, null, null);

            if (c != null) {
                if (c.moveToFirst()){
                    int columnIndex = c.getColumnIndex("_id");
                    id = c.getInt(columnIndex);
                }
                c.close();
            }
        }
        return id;
    }


    /**
     * Stores the given contact to the database.
     *
     * @return The id of the contact record.
     */
    public int saveContact(String dn, String displayName, int presence, String presenceText) {
        int contactId = findContactId(dn);
        long accountId = NMService.getAccountId();


        ContentValues values = new ContentValues();
        // Stored lowercased so that findContactId, which lowercases its input, can match it.
        values.put("dn", dn.toLowerCase());
        values.put("account_id", accountId);
        values.put("display_name", displayName);
        values.put("presence", presence);
        values.put("presence_text", presenceText);

        SQLiteDatabase writeableDb = dbHelper.getWritableDatabase();
        // An existing contact is updated by dn and account, not by id.
        if (contactId > 0) {

            writeableDb.update("contacts", values, "dn=" + DatabaseUtils.sqlEscapeString(dn.toLowerCase()) + " and "
                    + "account_id= '" + accountId + "'", null);
        }
        else {
            contactId = (int)writeableDb.insert("contacts", null, values);
        }
        return contactId;
    }

    /**
     * Checks whether the specified conversation is a group conversation.
     * @return true if the conversation is a group conversation; otherwise false
     */
    public boolean isGroupConversation(int id){
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables("conversations");
        sqb.appendWhere("_id = '" + id + "' AND type = '" + ConversationType.ConversationTypeGroup.ordinal() + "' ");

        Cursor c = sqb.query(dbHelper.getWritableDatabase(), null, null, null, null, null, null);

        boolean found = c.getCount() > 0;
        c.close();

        return found;
    }

    /**
     * Gets all user statuses of the current account.
     *
     * @return A list of user statuses.
     */
    public List<PresenceStatus> getUserStatuses() {

        long accountId = NMService.getAccountId();
        List<PresenceStatus> userStatuses = new ArrayList<>();
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables("userStatus");
        sqb.appendWhere("account_id = " + accountId);
        Cursor cursor = sqb.query(dbHelper.getReadableDatabase(), null, null, null, null, null, null);

        int count = cursor.getCount();

        if (count > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < count; i++) {
                int presence = cursor.getInt(cursor.getColumnIndex("status"));
                String presenceText = cursor.getString(cursor.getColumnIndex("status_text"));
                String autoReplyText = cursor.getString(cursor.getColumnIndex("auto_reply_text"));

                PresenceStatus ps = new PresenceStatus(presence, presenceText, autoReplyText);
                userStatuses.add(ps);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return userStatuses;
    }

    /**
     * Updates the presence of a stored contact of the current account.
     *
     * @param contactDn The dn of the contact.
     * @param presence The new presence.
     * @param presenceText The new presence text.
     */
    public void updateContactPresence(String contactDn, int presence, String presenceText) {
        long accountId = NMService.getAccountId();
        int contactId = findContactId(contactDn);

        if(contactId != -1) {

            ContentValues values = new ContentValues();

            values.put("presence", presence);
            values.put("presence_text", presenceText);

            SQLiteDatabase contactsDb = dbHelper.getWritableDatabase();
            contactsDb.update("contacts", values, "_id = '" + contactId + "' AND "
                    + "account_id='" + accountId + "'", null);
        }
    }

    /**
     * Replaces the stored user statuses with the given list.
     *
     * @param presenceStatuses The new list of user statuses.
     */
    public void updateUserStatus(List<PresenceStatus> presenceStatuses) {

            SQLiteDatabase writeableDb = dbHelper.getWritableDatabase();
            assert (writeableDb != null);
            // This account's rows are deleted first. The update below can then only match an
            // earlier entry of this same list. For example, two entries with the same status and
            // text collapse into one row, and the later auto-reply text wins.
            writeableDb.delete("userStatus", "account_id=?", new String[] { String.valueOf(NMService.getAccountId()) });

            long accountId = NMService.getAccountId();
            for (PresenceStatus presenceStatus : presenceStatuses) {
                ContentValues values = new ContentValues();
                values.put("status", presenceStatus.getType());
                values.put("status_text", presenceStatus.getName());
                values.put("auto_reply_text", presenceStatus.getMessageBody());
                values.put("account_id", accountId);
                try {
                    int rows = writeableDb.update("userStatus", values,
                                    "account_id=? AND status = ? AND status_text = ?",
                                    new String[] { String.valueOf(accountId), String.valueOf(presenceStatus.getType()), presenceStatus.getName()});
                    if (rows == 0) {
                        writeableDb.insert("userStatus", null, values);
                    }
                } catch(SQLException sqlEx) {
                    Log.e(TAG, "Error updateUserStatus: ", sqlEx);
                }
        }

    }

    /**
     * Checks whether a message of the same conversation, sender and type is stored.
     *
     * @param message The message to check.
     * @return True, if such a message exists.
     */
    public boolean isMessageFound(Message message) {
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables("messages");
        // Matches any stored message of the same conversation, sender and type, regardless of its
        // text or timestamp.
        sqb.appendWhere("conversation_id = '" + message.getConversationId() + "' AND from_id = '" + message.getFromId()
                + "' AND type = '" + message.getType().ordinal() + "'");
        Cursor cursor = sqb.query(dbHelper.getWritableDatabase(), null, null, null, null, null, null);
        boolean found = cursor.getCount() > 0;
        cursor.close();
        Log.d(TAG, "isMessageFound() with conversationId: " + message.getConversationId() + " MessageType: "
                + message.getType().ordinal());
        return found;
    }

    /**
     * Returns the id of the conversation to use for the given conversation. An inactive two-way conversation
     * is replaced by the current conversation with its other participant.
     *
     * @param conversationId The conversation id.
     * @return The conversation id to use, or -1 if the conversation does not exist.
     */
    public int getActiveConversationId(int conversationId) {
        Conversation conversation = getConversation(conversationId);
        if (conversation == null) {
            conversationId = -1;
        } else if (!conversation.isActive() && !conversation.isGroup()) {
            // An inactive two-way conversation is replaced by the conversation
            // loadConversationForContact finds or creates for the other participant. The result is
            // -1 if there is no other participant.
            conversationId = loadConversationWithOtherParticipant(conversation);
        }
        return conversationId;
    }
}

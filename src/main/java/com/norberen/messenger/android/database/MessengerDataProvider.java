/*
 * Serves the messenger's SQLite tables through content URIs. Each URI is matched by the static
 * uriMatcher to an integer code, and each operation switches on that code to pick a table and, for
 * item URIs, a filter from the second path segment. The history URI has no table of its own. query
 * joins messages, participants, conversations and contacts for the current account, renames
 * columns through projectionMap and appends a typing row when one applies. Every write notifies
 * its URI, and message writes also notify historyUri.
 */
package com.norberen.messenger.android.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.norberen.messenger.android.service.NMService;

import java.util.HashMap;
import java.util.Map;

public class MessengerDataProvider extends ContentProvider {
  /**
   * Created in onCreate, and every operation gets its database from it.
   */
  private DatabaseHelper dbHelper;
  private SQLiteDatabase database;

  // URIs
  public static final Uri historyUri = Uri
      .parse("content://com.norberen.messenger.android.database.provider/history");

  private static final int ACCOUNTS = 0;
  private static final int ACCOUNTS_ID = 1;
  private static final int CONTACTS = 2;
  private static final int CONTACTS_ID = 3;
  private static final int CONVERSATIONS = 4;
  private static final int CONVERSATIONS_ID = 5;
  private static final int MESSAGES = 6;
  private static final int MESSAGES_ID = 7;
  private static final int PARTICIPANTS = 8;
  private static final int PARTICIPANTS_ID = 9;
  private static final int USER_STATUS_ID = 12;
  private static final int HISTORY = 10; // Special case to create a pseudo-table

  /**
   * Maps paths such as "accounts" and "accounts/5" to the codes above; an unmatched URI gives
   * NO_MATCH (-1), which each operation's switch rejects in its default branch.
   */
  private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
  /**
   * Built once in the static block; only the history query installs it on its builder.
   */
  private static Map<String, String> projectionMap;

  static {
    uriMatcher.addURI(
        "com.norberen.messenger.android.database.provider", "accounts",
        ACCOUNTS);
    uriMatcher.addURI(
        "com.norberen.messenger.android.database.provider", "accounts/#",
        ACCOUNTS_ID);

    uriMatcher.addURI(
        "com.norberen.messenger.android.database.provider", "contacts",
        CONTACTS);
    uriMatcher.addURI(
        "com.norberen.messenger.android.database.provider", "contacts/#",
        CONTACTS_ID);

    uriMatcher.addURI(
        "com.norberen.messenger.android.database.provider", "conversations",
        CONVERSATIONS);
    uriMatcher.addURI(
        "com.norberen.messenger.android.database.provider", "conversations/#",
        CONVERSATIONS_ID);

    uriMatcher.addURI(
        "com.norberen.messenger.android.database.provider", "messages",
        MESSAGES);
    uriMatcher.addURI(
        "com.norberen.messenger.android.database.provider", "messages/#",
        MESSAGES_ID);

    uriMatcher.addURI(
        "com.norberen.messenger.android.database.provider", "participants",
        PARTICIPANTS);
    uriMatcher.addURI(
        "com.norberen.messenger.android.database.provider", "participants/#",
        PARTICIPANTS_ID);

    // USER_STATUS_ID-1 evaluates to 11, a code between HISTORY (10) and USER_STATUS_ID (12).
    uriMatcher.addURI(
        "com.norberen.messenger.android.database.provider", "userStatus",
        USER_STATUS_ID-1);
    uriMatcher.addURI(
        "com.norberen.messenger.android.database.provider", "userStatus/#",
        USER_STATUS_ID);

    // Virtual table
    uriMatcher
        .addURI("com.norberen.messenger.android.database.provider", "history",
            HISTORY);

    projectionMap = buildProjectionMap();
  }

  /**
   * Returns an empty MatrixCursor unless the last row of the given history cursor is in an active
   * conversation with a positive typing_count; in that case it holds one row for that
   * conversation.
   */
  private Cursor createTypingCursor(Cursor cursor) {
    // XXX History NOTE: a slightly hacky way to build a matrix cursor for the
    // pseudo "typing..." row within the
    // "history" view
    String[] columns = new String[] { MessagesContract.Messages._ID,
        "message_text",
        "from_id",
        "timestamp",
        "type",
        "conversation_id",
        "conversations_type",
        "typing_count",
        "active",
        "participants__id" }; // XXX dots are not allowed in column names
    // The column names are the aliases the history projection yields, so Message(Cursor) can read
    // this row by name; display_name is absent, which Message treats as optional.
    MatrixCursor tcur = new MatrixCursor(columns, 1);

    // Now extract the items we need to use
    if (cursor != null && cursor.moveToLast()) {
      // The typing state is taken from the last row of the history
      long convId = cursor
          .getLong(cursor
              .getColumnIndex("conversation_id"));
      int typingCount = cursor
          .getInt(cursor
              .getColumnIndex("typing_count"));
      int active = cursor
          .getInt(cursor
              .getColumnIndex("active"));

      // For example, active 1 with typing_count 2 adds the row, while typing_count 0, or active 0
      // with any count, adds none.
      if (active == 1 && typingCount > 0) {
        // Values follow the column order: _id -1, empty text, from_id -1, timestamp -1, type 12
        // (TypingEvent), the conversation id, then -1 for conversations_type, typing_count, active
        // and participants__id.
        tcur.addRow(new Object[] { -1, "", -1, -1,
            MessageType.TypingEvent.ordinal(), convId, -1, -1, -1, -1 });
      }
    }

    return tcur;
  }

  /**
   * Keys are the table-qualified names a history caller puts in its projection, such as
   * "messages.type", and each maps to SQL like "messages.type as type", so the result column
   * carries the short alias.
   */
  private static Map<String, String> buildProjectionMap() {
    Map<String, String> map = new HashMap<String, String>();

    // Messages
    map.put(MessagesContract.Messages.qualify(MessagesContract.Messages._ID),
        MessagesContract.Messages.qualify(MessagesContract.Messages._ID)
            + " as " + MessagesContract.Messages._ID);
    map.put(
        MessagesContract.Messages.qualify("message_text"),
        MessagesContract.Messages.qualify("message_text")
            + " as message_text");
    map.put(
        MessagesContract.Messages.qualify("from_id"),
        MessagesContract.Messages.qualify("from_id")
            + " as from_id");
    map.put(
        MessagesContract.Messages.qualify("timestamp"),
        MessagesContract.Messages.qualify("timestamp")
            + " as timestamp");
    map.put(MessagesContract.Messages.qualify("type"),
        MessagesContract.Messages.qualify("type")
            + " as type");
    map.put(MessagesContract.Messages
        .qualify("conversation_id"),
        MessagesContract.Messages
            .qualify("conversation_id")
            + " as conversation_id");

    // Conversations
    map.put(ConversationsContract.Conversations
        .qualify("type"),
        // renamed to avoid a conflict with messages' type
        ConversationsContract.Conversations
            .qualify("type")
            + " as conversations_type");
    map.put(ConversationsContract.Conversations
        .qualify("typing_count"),
        ConversationsContract.Conversations
            .qualify("typing_count")
            + " as typing_count");
    map.put(ConversationsContract.Conversations
        .qualify("active"),
        // Is the conversation active?
        ConversationsContract.Conversations
            .qualify("active")
            + " as active");

    // Participants
    map.put(ParticipantsContract.Participants.qualify("_id"),
        ParticipantsContract.Participants
            .qualify("_id") // XXX "." is not allowed
                            // within column names,
                            // so the alias uses "__"
            + " as participants__id");

    // Contacts
    map.put(ContactsContract.Contacts.qualify("display_name"),
        ContactsContract.Contacts.qualify("display_name")
            + " as display_name");

    return map;
  }

  /**
   * The write has already been stored when this runs, so a missing Context surfaces as an
   * exception after the change.
   */
  private void notifyUriChanged(Uri uri) {
    Context ctx = getContext();
    if (ctx == null) {
      throw new IllegalStateException("No context available");
    }

    // Special case for forcing an update to the history view
    int id = uriMatcher.match(uri);
    // Message rows feed the history join, so their changes are also announced on historyUri, where
    // history cursors listen.
    if ((id == MESSAGES_ID) || (id == MESSAGES)) {
      ctx.getContentResolver().notifyChange(MessengerDataProvider.historyUri,
          null);
    }

    ctx.getContentResolver().notifyChange(uri, null);
  }

  @Override
  public int delete(Uri uri, String where, String[] whereArgs) {
    int count;

    database = dbHelper.getWritableDatabase();

    switch (uriMatcher.match(uri)) {
    case ACCOUNTS_ID:
      // For .../accounts/5 the segments are "accounts" and "5", so a where of "user_id=?" becomes
      // "_id=5 AND (user_id=?)", and no where gives just "_id=5".
      String accountId = uri.getPathSegments().get(1); // ID is the 2nd segment
      // Limit to the supplied id and the optional 'where' clause
      count = database.delete("accounts",
          (AccountsContract.Accounts._ID + "=" + accountId)
              + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
          whereArgs);
      break;
    // Only single-account URIs can be deleted; every other code throws.
    default:
      throw new IllegalArgumentException("Unknown URI " + uri);
    }

    notifyUriChanged(uri);
    return count;
  }

  @Override
  public String getType(Uri uri) {
    String type = null;
    // Only account, contact, conversation, message and participant URIs have a MIME type; history
    // and userStatus URIs reach the default branch and throw.
    switch (uriMatcher.match(uri)) {
    case ACCOUNTS:
      type = "vnd.android.cursor.dir/vnd.vibe.accounts";
      break;
    case ACCOUNTS_ID:
      type = "vnd.android.cursor.item/vnd.vibe.account";
      break;
    case CONTACTS:
      type = "vnd.android.cursor.dir/vnd.vibe.contacts";
      break;
    case CONTACTS_ID:
      type = "vnd.android.cursor.item/vnd.vibe.contact";
      break;
    case CONVERSATIONS:
      type = "vnd.android.cursor.dir/vnd.vibe.conversations";
      break;
    case CONVERSATIONS_ID:
      type = "vnd.android.cursor.item/vnd.vibe.conversation";
      break;
    case MESSAGES:
      type = "vnd.android.cursor.dir/vnd.vibe.messages";
      break;
    case MESSAGES_ID:
      type = "vnd.android.cursor.item/vnd.vibe.message";
      break;
    case PARTICIPANTS:
      type = "vnd.android.cursor.dir/vnd.vibe.participants";
      break;
    case PARTICIPANTS_ID:
      type = "vnd.android.cursor.item/vnd.vibe.participant";
      break;
    default:
      throw new IllegalArgumentException("Unknown URI " + uri);
    }
    return type;
  }

  @Override
  public Uri insert(Uri uri, ContentValues initValues) {
    Uri baseUri = null;
    String tablename = "";
    // Only collection URIs accept inserts, so an item URI such as .../messages/7 throws. The
    // chosen base URI prefixes the returned row URI.
    switch (uriMatcher.match(uri)) {
    case ACCOUNTS:
      tablename = "accounts";
      baseUri = AccountsContract.Accounts.contentUri;
      break;
    case CONTACTS:
      tablename = ContactsContract.Contacts.TABLE_NAME;
      baseUri = ContactsContract.Contacts.contentUri;
      break;
    case CONVERSATIONS:
      tablename = ConversationsContract.Conversations.TABLE_NAME;
      baseUri = ConversationsContract.Conversations.contentUri;
      break;
    case MESSAGES:
      tablename = MessagesContract.Messages.TABLE_NAME;
      baseUri = MessagesContract.Messages.contentUri;
      break;
    case PARTICIPANTS:
      tablename = "participants";
      baseUri = ParticipantsContract.Participants.contentUri;
      break;
    default:
      throw new IllegalArgumentException("Unknown URI " + uri);
    }

    ContentValues values;
    if (initValues != null) {
      // Inserts a copy, so the caller's ContentValues is not changed, and null becomes an empty
      // set.
      values = new ContentValues(initValues);
    } else {
      values = new ContentValues();
    }

    database = dbHelper.getWritableDatabase();
    if (database == null) {
      throw new IllegalStateException("No database available");
    }

    long rowId = database.insert(tablename, null, values);
    Uri rowUri;
    // An id that is not above 0, including the -1 insert returns on error, counts as failure; on
    // success the result is the base URI plus the id, such as .../messages/42.
    if (rowId > 0) {
      // Success
      rowUri = ContentUris.withAppendedId(baseUri, rowId);
    } else {
      throw new SQLException("Failed to insert row into " + uri);
    }

    // The collection URI is notified, not the new row's URI; for messages this also refreshes
    // history.
    notifyUriChanged(uri);
    return rowUri;
  }

  @Override
  public boolean onCreate() {
    dbHelper = new DatabaseHelper(getContext());
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    String orderBy = null;

    // A null or empty sort order leaves orderBy null, so SQLite's default row order applies.
    if (!TextUtils.isEmpty(sortOrder)) {
      orderBy = sortOrder;
    }

    String tableString = "";

    switch (uriMatcher.match(uri)) {
    case ACCOUNTS:
      tableString = "accounts";
      break;
    case ACCOUNTS_ID:
      // For .../accounts/3 the rows are restricted to account_id=3; the contact, conversation,
      // message and userStatus item URIs below use the same account_id filter.
      qb.appendWhere("account_id="
          + uri.getPathSegments().get(1));
      tableString = "accounts";
      break;
    case CONTACTS:
      tableString = ContactsContract.Contacts.TABLE_NAME;
      break;
    case CONTACTS_ID:
      qb.appendWhere("account_id="
          + uri.getPathSegments().get(1));
      tableString = ContactsContract.Contacts.TABLE_NAME;
      break;
    case CONVERSATIONS:
      tableString = ConversationsContract.Conversations.TABLE_NAME;
      break;
    case CONVERSATIONS_ID:
      qb.appendWhere("account_id="
          + uri.getPathSegments().get(1));
      tableString = ConversationsContract.Conversations.TABLE_NAME;
      break;
    case MESSAGES:
      tableString = MessagesContract.Messages.TABLE_NAME;
      break;
    case MESSAGES_ID:
      qb.appendWhere("account_id="
          + uri.getPathSegments().get(1));
      tableString = MessagesContract.Messages.TABLE_NAME;
      break;
    case HISTORY:
      // Listing the four tables gives an implicit join whose conditions come from the where pieces
      // below; appendWhere adds raw text, so each later piece starts with its own " AND ".
      tableString = "messages, participants, conversations, contacts";

      // Append corresponding columns together
      qb.appendWhere(MessagesContract.Messages.qualify("conversation_id") + " = " + ParticipantsContract.Participants.qualify("conversation_id")); // messages.conversation_id
                                                                                // =
                                                                                // participants.conversation_id
      qb.appendWhere(" AND "
          + MessagesContract.Messages.qualify("conversation_id") + " = "
          + ConversationsContract.Conversations.qualify(ConversationsContract.Conversations._ID)); // messages.conversation_id
                                                                                          // =
                                                                                          // conversations._id
      qb.appendWhere(" AND "
          + MessagesContract.Messages.qualify("from_id") + " = "
          + ContactsContract.Contacts.qualify(ContactsContract.Contacts._ID)); // messages.from_id
                                                                              // =
                                                                              // contacts._id
      qb.appendWhere(" AND "
          + ConversationsContract.Conversations.qualify("account_id") + " = "
          + NMService.getAccountId());

      // The combined condition reads messages.conversation_id = participants.conversation_id AND
      // messages.conversation_id = conversations._id AND messages.from_id = contacts._id AND
      // conversations.account_id = the id from NMService; the map then rewrites the requested
      // qualified columns into their aliases.
      qb.setProjectionMap(projectionMap);
      break;
    case USER_STATUS_ID:
      qb.appendWhere("account_id="
          + uri.getPathSegments().get(1));
      tableString = "userStatus";
      break;
    default:
      throw new IllegalArgumentException("Unknown URI " + uri);
    }

    qb.setTables(tableString);

    database = dbHelper.getReadableDatabase();
    assert database != null;

    // The builder combines its appended where text with the caller's selection using AND.
    Cursor c = qb.query(database, projection, selection, selectionArgs, null,
        null, orderBy);

    // Ensure autonotify changes
    if ((c != null) && (getContext() != null)) {
      // Lets the cursor hear notifyChange on the URI it was queried with, such as historyUri for
      // the history view.
      c.setNotificationUri(getContext().getContentResolver(), uri);
    }

    // Special case for history table
    if (uriMatcher.match(uri) == HISTORY) {
      // Built after the query so it can read the database cursor's last row; the merged cursor
      // lists history rows first and the typing row, if any, last.
      Cursor typingCursor = createTypingCursor(c);
      c = new MergeCursor(new Cursor[] { c, typingCursor });
    }

    return c;
  }

  @Override
  public int update(Uri uri, ContentValues values, String where,
      String[] whereArgs) {
    int count = 0;

    SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();

    switch (uriMatcher.match(uri)) {
    case ACCOUNTS:
      // The caller's where is used unchanged, and a null where updates every account row.
      count = writableDatabase.update("accounts", values,
          where, whereArgs);
      break;
    case ACCOUNTS_ID:
      // For .../accounts/5 with a where of "host=?", the update is limited to "account_id=5 AND
      // (host=?)".
      String accountId = uri.getPathSegments().get(1); // ID is the 2nd segment
      // Limit to the supplied id and the optional 'where' clause
      count = writableDatabase.update("accounts", values,
          ("account_id=" + accountId)
              + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
          whereArgs);
      break;
    default:
      throw new IllegalArgumentException("Unknown URI " + uri);
    }

    // Notifies even when no row matched.
    notifyUriChanged(uri);

    return count;
  }
}

/*
 * On first open, builds every table of the database from the TABLES definitions, at schema version
 * 1 with no upgrade steps.
 */
package com.norberen.messenger.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the messenger database. Keeps the context, which MessengerDatabase needs for the
 * content resolver and resources.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "messenger.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which does nothing.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Each entry is a table name with its column list, which onCreate wraps as "CREATE TABLE
     * <entry>;". Contacts are unique per dn and account_id, so the same dn can appear once for
     * each account.
     */
    private static final String[] TABLES = {
            "accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, password TEXT, host TEXT,"
                    + " port INTEGER, dn TEXT, save_pwd INTEGER)",
            "contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, dn TEXT, account_id INTEGER,"
                    + " display_name TEXT, presence INTEGER, presence_text TEXT, UNIQUE (dn, account_id))",
            // No unique guid: closed conversations all have an empty guid.
            "conversations (_id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, account_id INTEGER,"
                    + " type INTEGER, visible INTEGER, active INTEGER, timestamp INTEGER,"
                    + " context_convId INTEGER, typing_count INTEGER DEFAULT 0)",
            // Unique pairs, so "insert or replace" replaces a participant.
            "participants (_id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_id INTEGER,"
                    + " contact_id INTEGER, active INTEGER, rights INTEGER, pending INTEGER,"
                    + " UNIQUE (conversation_id, contact_id))",
            "messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, message_text TEXT,"
                    + " conversation_id INTEGER, from_id INTEGER, unread INTEGER, type INTEGER)",
            "userPrefs (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, value TEXT, account_id INTEGER)",
            "userStatus (_id INTEGER PRIMARY KEY AUTOINCREMENT, status INTEGER, status_text TEXT,"
                    + " auto_reply_text TEXT, account_id INTEGER)"
    };

    private final Context context;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database does not exist yet; the tables are
        // created in array order.
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE " + table + ";");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No older schema exists yet.
    }
}

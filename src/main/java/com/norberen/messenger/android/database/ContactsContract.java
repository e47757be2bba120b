/*
 * Names the contacts table and its content URI; qualify prefixes a column with the table name, so
 * qualify("_id") gives "contacts._id", as joined queries such as the history view need.
 */
package com.norberen.messenger.android.database;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ContactsContract {
	public static final class Contacts implements BaseColumns {
		// URI definition
		public static final Uri contentUri =
				Uri.parse("content://com.norberen.messenger.android.database.provider/contacts");

		public static String qualify(String column) {
			return TABLE_NAME + "." + column;
		}

		// Table name
		public static final String TABLE_NAME = "contacts";
	}
}

package com.norberen.messenger.android.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Holds the URI, table name and qualifying helper for participants.
 */
public class ParticipantsContract {

	public static final class Participants implements BaseColumns {
		// URI definition
		public static final Uri contentUri =
				Uri.parse("content://com.norberen.messenger.android.database.provider/participants");

		/**
		 * e.g. "contact_id" becomes "participants.contact_id".
		 */
		public static String qualify(String column) {
			return TABLE_NAME + "." + column;
		}

		// Table name
		public static final String TABLE_NAME = "participants";
	}
}

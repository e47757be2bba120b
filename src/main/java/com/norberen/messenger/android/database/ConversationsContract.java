/*
 * Names the conversations table and its content URI; qualify gives table-qualified columns such as
 * "conversations.account_id", which the history join uses.
 */
package com.norberen.messenger.android.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class ConversationsContract {

	public static final class Conversations implements BaseColumns {
		// URI definition
		public static final Uri contentUri =
				Uri.parse("content://com.norberen.messenger.android.database.provider/conversations");

		public static String qualify(String column) {
			return TABLE_NAME + "." + column;
		}

		// Table name
		public static final String TABLE_NAME = "conversations";
	}
}

/*
 * Names the messages table and its content URI; qualify gives columns such as
 * "messages.conversation_id", which are also keys of the provider's history projection map.
 */
package com.norberen.messenger.android.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class MessagesContract {

	public static final class Messages implements BaseColumns {
		// URI definition
		public static final Uri contentUri =
				Uri.parse("content://com.norberen.messenger.android.database.provider/messages");

		public static String qualify(String column) {
			return TABLE_NAME + "." + column;
		}

		// Table name
		public static final String TABLE_NAME = "messages";
	}
}

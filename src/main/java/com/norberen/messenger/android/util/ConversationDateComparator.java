/*
 * Sorts conversations newest first, by the last message's timestamp or, when there is none, by the
 * conversation's own timestamp.
 */
package com.norberen.messenger.android.util;

import com.norberen.messenger.android.database.Conversation;

import java.util.Comparator;

public class ConversationDateComparator implements Comparator {

    private long getSortTime(Conversation conversation) {
        if (conversation.getLastMessage()!=null)
            return conversation.getLastMessage().getTimestamp();
        return conversation.getTimestamp();
    }

	public int compareByTime(Conversation c1, Conversation c2) {
        final long c1Time = getSortTime(c1);
        final long c2Time = getSortTime(c2);

        // A later time sorts first, which gives descending order; equal times compare as 0.
        if (c1Time > c2Time)
            return -1;
        if (c1Time == c2Time)
            return 0;
        return 1;
    }

    @Override
	public int compare(Object arg0, Object arg1) {
        return compareByTime((Conversation) arg0, (Conversation) arg1);
    }
		
}

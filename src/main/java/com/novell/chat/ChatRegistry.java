package com.novell.chat;

import java.util.Vector;

/**
 * The ChatRegistry is an internal class which looks up the
 * chat rooms that the user has joined by their display name.
 */
public class ChatRegistry
{
	/* Collection of ChatRoomHolder objects for each chat room that the user has joined. */
	private Vector holders;

	/**
	 * A missing holder or room gives 1, so the search treats that slot as sorting before the name.
	 */
	private int compareAt(String name, int index)
	{
		ChatRoomHolder holder = (ChatRoomHolder) holders.get(index);
		if (holder != null)
		{
			ChatRoom room = holder.getRoom();
			if (room != null)
				return name.compareToIgnoreCase(room.getDisplayName());
		}
		return 1;
	}
	/**
	 * Holders must be sorted by display name, ignoring case. Returns the index of a match or -1,
	 * and needs 0 <= start <= finish < size.
	 */
	private int searchRange(String name, int start, int finish)
	{
		if (holders == null || holders.size() == 0)
			return -1;
		int comparison1 = compareAt(name, start);
		int comparison2 = compareAt(name, finish);
		if (comparison1 < 0 || comparison2 > 0)
			return -1;
		if (comparison1 == 0)
			return start;
		if (comparison2 == 0)
			return finish;
		if (start == finish)
			return -1;
		int middle = start + ((finish - start) / 2);
		// The lower half starts at start+1 because start has already been compared.
		int index = searchRange(name, start+1, middle);
		if (index < 0 && compareAt(name, middle) > 0)
			index = searchRange(name, middle+1, finish);
		return index;
	}

	public ChatRoomHolder findRoom(String name)
	{
		if (holders != null)
		{
			int index = searchRange(name, 0, holders.size() - 1);
			if (index >= 0)
				return (ChatRoomHolder) holders.get(index);
		}
		return null;
	}
}

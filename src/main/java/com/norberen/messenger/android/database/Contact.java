/*
 * Models one contact: its DN, display name, numeric presence code, status message and database id.
 * A contact is built from a Cursor row or rebuilt from a Parcel. It turns the presence code and
 * message into localized text for display. equals and hashCode rest on the database id alone, so
 * two objects with the same id count as one contact.
 */
package com.norberen.messenger.android.database;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.norberen.messenger.android.R;

public class Contact implements Parcelable {
	private String contactDn = "";
	private String displayName = "";
	private int presence = 0;
	private String statusMessage = "";
	/**
	 * Stays -1 when the default constructor is used, so all such contacts compare equal.
	 */
	private long contactsId = -1;

	public Contact() {
	}

	public Contact(Cursor cur) {
		// Joined queries expose the contact id as contacts_id, while plain contacts rows only have
		// _id, which is used when getColumnIndex gives -1.
		int idColumnIndex = cur.getColumnIndex("contacts_id");
		contactsId = cur.getInt(idColumnIndex == -1 ? cur.getColumnIndex("_id") : idColumnIndex);
		contactDn = cur.getString(cur.getColumnIndex("dn"));
		displayName = cur.getString(cur.getColumnIndex("display_name"));
		// The status message is not read from the row and stays empty.
		presence = cur.getInt(cur.getColumnIndex("presence"));
	}

	/**
	 * Codes 2, 5, 4 and 3 give online, idle, away and busy; 1 and every other code, including 0
	 * and 6, give the offline text.
	 */
	private String presenceText(Resources res) {
		switch (presence) {
			case 2:
				return res.getString(R.string.online);
			case 5:
				return res.getString(R.string.idle);
			case 4:
				return res.getString(R.string.away);
			case 3:
				return res.getString(R.string.busy);
			case 1:
			default:
				return res.getString(R.string.offline);
		}
	}

	public String getContactDn() {
		return contactDn;
	}

	public String getDisplayStatus(Resources res) {
		// Idle takes precedence over the status message, and the offline codes 0, 1 and 6 yield an
		// empty string so no message is shown for them.
		return isIdle() ? res.getString(R.string.idle) : isOffline() ? "" : statusMessage;
	}

	public void setContactDn(String contactDn) {
		this.contactDn = contactDn;
	}

	public void setPresence(int presence) {
		this.presence = presence;
	}

	public void setContactsId(long contactsId) {
		this.contactsId = contactsId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getStatusLabel(Resources res) {
		// Prioritize status message over online/offline/away status
		String statusLabel = getDisplayStatus(res);
		// For example, presence 2 with an empty message gives the online text, presence 3 with "In
		// a meeting" gives that message, and presence 6 gives the offline text.
		if (TextUtils.isEmpty(statusLabel)) {
			statusLabel = presenceText(res);
		}
		return statusLabel;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getPresence() {
		return presence;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public long getContactsId() {
		return contactsId;
	}

	public boolean isOffline() {
		return presence == 1
				|| presence == 0
				|| presence == 6;
	}

	public boolean isOnline() {
		return presence == 2;
	}

	public boolean isIdle() {
		return presence == 5;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one side without
	 * the other shifts every later field.
	 */
	private Contact(Parcel in) {
		contactDn = in.readString();
		displayName = in.readString();
		presence = in.readInt();
		statusMessage = in.readString();
		contactsId = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(contactDn);
		out.writeString(displayName);
		out.writeInt(presence);
		out.writeString(statusMessage);
		out.writeLong(contactsId);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Contact> CREATOR = new Creator<Contact>() {
		public Contact createContact(Parcel in) {
			return new Contact(in);
		}

		public Contact[] newContactArray(int size) {
			return new Contact[size];
		}

		@Override
		public Contact createFromParcel(Parcel in) {
			return createContact(in);
		}

		@Override
		public Contact[] newArray(int size) {
			return newContactArray(size);
		}
	};

	@Override
	public boolean equals(Object o) {
		if (o instanceof Contact) {
			return ((Contact)o).getContactsId() == this.getContactsId();
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits with the same formula as Long.hashCode, which keeps it
		// consistent with equals.
		return (int) (contactsId ^ (contactsId >>> 32));
	}

	@Override
	public String toString() {
		return "id:" + contactsId + ", " + displayName + ", " + contactDn + ", " + presence + ", " + statusMessage;
	}
}

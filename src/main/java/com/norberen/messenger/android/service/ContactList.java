/*
 * Holds a contact roster as a list of ungrouped contacts plus named groups, each group with its
 * own contact list and expanded flag, and carries it between Android components as a Parcelable.
 * Callers fill it with addContact and addGroup. sortAll then orders contacts by presence rank and
 * display name and orders groups by name, and removeOffline prunes offline contacts from both
 * levels. copy builds new lists around the same Contact objects, so editing a copy's lists leaves
 * the original's lists intact.
 */
package com.norberen.messenger.android.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.norberen.messenger.android.database.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactList implements Parcelable {
	
	/**
	 * Named bucket of contacts with an expanded flag. ContactList reaches the contact list through
	 * getContacts and sorts and edits it in place.
	 */
	public static class ContactGroup implements Parcelable {
		
		String name = "";
		boolean expanded = true;
		List<Contact> contacts = new ArrayList<Contact>();
		
		public Contact getContact(int childPosition) {
			return contacts.get(childPosition);
		}

		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public void setExpanded(boolean expanded) {
			this.expanded = expanded;
		}

		public void addContact(Contact contact) {
			contacts.add(contact);
		}
		
		public int getContactCount() {
			return contacts.size();
		}
		
		protected List<Contact> getContacts() {
			return contacts;
		}

		public boolean isExpanded() {
			return expanded;
		}

		/**
		 * Removes this group's offline contacts, as selected by filterOffline.
		 */
		public void removeOffline() {
			// removeAll drops every element equal to one in the filtered list, so a duplicate
			// entry of an offline contact is removed as well.
			contacts.removeAll(filterOffline(contacts));
		}
		
		public ContactGroup() {}
		
		/**
		 * Reads the fields in the order writeToParcel writes them: name, expanded as 1 or 0, then
		 * the contact list. Changing the order on one side alone breaks unparceling.
		 */
		private ContactGroup(Parcel p) {
			name = p.readString();
			expanded = p.readInt() == 1;
			contacts = new ArrayList<Contact>();
			p.readList(contacts, Contact.class.getClassLoader());
		}
		
		/**
		 * Copies the contacts into a new list, so adding or removing contacts in either group
		 * leaves the other group unchanged, while the Contact objects stay shared.
		 */
		public ContactGroup(ContactGroup other) {
			this.name = other.name;
			this.expanded = other.expanded;
			this.contacts = new ArrayList<Contact>(other.contacts);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(name);
			dest.writeInt(expanded ? 1 : 0);
			dest.writeList(contacts);
		}
		
		public static final Parcelable.Creator<ContactGroup> CREATOR = new Parcelable.Creator<ContactGroup>() {
			@Override
			public ContactGroup createFromParcel(Parcel source) {
				return new ContactGroup(source);
			}

			@Override
			public ContactGroup[] newArray(int size) {
				return new ContactGroup[size];
			}
		};
		
	}
	
	
	private List<Contact> contacts = new ArrayList<Contact>();
	private List<ContactGroup> groups = new ArrayList<ContactGroup>();
	
	public ContactList() {
	}
	
	/**
	 * Contacts must be read before groups to match the order in writeToParcel.
	 */
	private ContactList(Parcel p) {
		contacts = new ArrayList<Contact>();
		groups = new ArrayList<ContactGroup>();
		p.readList(contacts, Contact.class.getClassLoader());
		p.readList(groups, ContactGroup.class.getClassLoader());
	}
	
	/**
	 * Returns the first group whose name matches exactly, with case counted, or null when none
	 * does.
	 */
	private ContactGroup findGroup(String groupName) {
		for (ContactGroup group : groups) {
			if (group.getName().equals(groupName)) {
				return group;
			}
		}
		return null;
	}

	/**
	 * Sorts the given list in place: lower presence rank first, then display name ignoring case.
	 * Ranks 0 and 3, for example, compare as -1 whatever the names are.
	 */
	private void sortContacts(List<Contact> selectContacts) {
		Collections.sort(selectContacts, new Comparator<Contact>() {
			@Override
			public int compare(Contact lhs, Contact rhs) {
				int n;
				int left = rankOf(lhs);
				int right = rankOf(rhs);
				if (left == right) {
					//sort by display name
					n = lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
				} else {
					n = (left < right) ? -1 : 1;
				}
				return n;
			}
		});
	}
	
	/**
	 * Maps a presence status to a sort rank: 2 gets rank 0, 4 and 5 share rank 1, 3 gets rank 2,
	 * and every other status gets rank 3. Two contacts with statuses 5 and 4 therefore tie and are
	 * ordered by display name.
	 */
	public static int rankForStatus(int status) {
		switch (status) {
		case 2:
			return 0;
		case 4:
		case 5:
			return 1;
		case 3:
			return 2;
		default:
			return 3;
		}
	}
	
	private static int rankOf(Contact contact) {
		return rankForStatus(contact.getPresence());
	}
	
	/*
	 *  Returns the contacts of the list that are offline
	 */
	private static List<Contact> filterOffline(List<Contact> contacts) {
		List<Contact> result = new ArrayList<Contact>();
		for (Contact contact : contacts) {
			if (contact.isOffline()) {
				result.add(contact);
			}
		}
		return result;
	}
	
	private void removeOfflineFromGroups() {
		for (ContactGroup group : groups) {
			group.removeOffline();
		}
	}

	private void removeOfflineContacts() {
		contacts.removeAll(filterOffline(contacts));
	}
	
	/**
	 * @return number of top-level contacts
	 */
	public int getContactCount() {
		return contacts.size();
	}
	
	public Contact getContact(int position) {
		return contacts.get(position);
	}
	
	public void addContact(Contact contact) {
		contacts.add(contact);
	}
	
	/**
	 * With a group name, removes the contact only from the first group carrying that exact name,
	 * and does nothing if no group matches. With a null or empty name, it removes the contact from
	 * the ungrouped list. Each branch removes one matching occurrence.
	 */
	public void removeContact(Contact contact, String groupName) {
		if (!TextUtils.isEmpty(groupName)) {
			for (ContactGroup group : groups) {
				if (group.getName().equals(groupName)) {
					group.getContacts().remove(contact);
					break;
				}
			}
		} else {
			contacts.remove(contact);
		}
	}
	
	public void addGroup(ContactGroup group) {
		groups.add(group);
	}
	
	/**
	 * Does nothing when no group has this name.
	 */
	public void setGroupExpanded(String groupName, boolean expanded) {
		ContactGroup group = findGroup(groupName);
		if (group != null) {
			group.setExpanded(expanded);
		}
	}
	
	public int getGroupCount() {
		return groups.size();
	}
	
	public ContactGroup getGroup(int position) {
		return groups.get(position);
	}
	
	/*
	 *  Sorts contacts by presence and display name, and groups by name
	 */
	public void sortAll() {
		// Contacts are sorted at both levels first, and then the groups themselves are reordered
		// by case-insensitive name; group order does not depend on group contents.
		sortContacts(contacts);
		for (ContactGroup group : groups) {
			sortContacts(group.getContacts());
		}
		
		Collections.sort(groups, new Comparator<ContactGroup>() {

			@Override
			public int compare(ContactGroup lhs, ContactGroup rhs) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});
	}
	
	/**
	 * Creates a copy with new lists; the contacts themselves are shared.
	 * @return a copy
	 */
	public ContactList copy() {
		ContactList copy = new ContactList();
		copy.contacts = new ArrayList<Contact>(contacts);
		copy.groups = new ArrayList<ContactList.ContactGroup>();
		for (ContactGroup group : groups) {
			copy.groups.add(new ContactGroup(group));
		}
		return copy;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Prunes offline contacts from the ungrouped list and from every group; a group left empty
	 * stays in the list.
	 */
	public void removeOffline() {
		removeOfflineContacts();
		removeOfflineFromGroups();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the private Parcel constructor.
		dest.writeList(contacts);
		dest.writeList(groups);
	}
	
	public static final Parcelable.Creator<ContactList> CREATOR = new Parcelable.Creator<ContactList>() {
		@Override
		public ContactList createFromParcel(Parcel source) {
			return new ContactList(source);
		}

		@Override
		public ContactList[] newArray(int size) {
			return new ContactList[size];
		}
	};
}

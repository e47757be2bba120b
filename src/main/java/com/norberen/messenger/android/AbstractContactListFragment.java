/*
 * Shows a contact list in an expandable list and turns taps into conversation selections for
 * subclasses. A list handed to onContactListUpdated is kept as the repository, then copied,
 * filtered to online contacts and sorted according to preferences, and bound to the adapter. After
 * binding, each group's stored expanded flag is reapplied to the view. Expanding or collapsing a
 * group writes the new state to the service and the repository, so it survives the next reload.
 * onCreate must run before any update, because the filter steps read the preferences it loads, and
 * onViewCreated creates the adapter that reloads bind to.
 */
package com.norberen.messenger.android;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.database.MessengerDatabase;
import com.norberen.messenger.android.preferences.AppPreferences;
import com.norberen.messenger.android.service.ContactList;
import com.norberen.messenger.android.service.NMService;

public abstract class AbstractContactListFragment extends BaseExpandableListFragment {
    private ContactExpandableListAdapter adapter;
    private MessengerAbsActivity activity;
    private QuickActionMenu actionHandler;
    private MessengerDatabase database;
    private AppPreferences preferences;

    /**
     * The list as received, which also holds each group's expanded state; it is never filtered or
     * sorted here.
     */
    private ContactList contactRepository;
    /**
     * Filtered, sorted copy that the adapter shows; onGroupClick indexes into this list, not the
     * repository.
     */
    private ContactList contactData;

    // Called from onViewCreated before the adapter is set.
    protected void onListViewCreated() {
    }

    abstract void onConversationSelected(Contact contact);

    protected void onContactListUpdated(ContactList contactRepository) {
        this.contactRepository = contactRepository;
        // Rebinding comes first so that the groups read by restoreExpandedGroups are the ones just
        // bound.
        reloadData();
        restoreExpandedGroups();
    }

    protected void reloadData() {
        loadContactSource();
        bindAdapterData();
    }

    /**
     * Only rows that are ContactList.ContactGroup are recorded; other group rows are ignored. The
     * service call is skipped while no service is available, but the repository flag is still
     * updated.
     */
    private void applyGroupState(int position, boolean expanded) {
        Object group = adapter.getGroup(position);
        if (group instanceof ContactList.ContactGroup) {
            NMService service = activity.getMessengerService();
            if (service != null) {
                service.setGroupVisible((ContactList.ContactGroup) group, expanded);
            }

            if (contactRepository != null) {
                // Stored on the repository rather than on the displayed copy, because
                // loadContactSource replaces the copy on every reload.
                contactRepository.setGroupExpanded(((ContactList.ContactGroup) group).getName()
                        , expanded);
            }
        }
    }

    /**
     * Drives the view only; restoreExpandedGroups uses it to match each row to its stored flag.
     */
    private void setGroupExpanded(int groupPosition, boolean expanded) {
        if (expanded) {
            this.getExpandableListView().expandGroup(groupPosition);
        } else {
            this.getExpandableListView().collapseGroup(groupPosition);
        }
    }

    private void hideGroupIndicator() {
        // A transparent drawable replaces the default expand arrow, so group rows show no
        // indicator.
        this.getExpandableListView().setGroupIndicator(
                this.getResources().getDrawable(android.R.color.transparent));
    }

    private void setupAdapter() {
        adapter = new ContactExpandableListAdapter(getActivity()
                , new BaseItemActionListener() {
            @Override
            public void onGroupContactAction(View view, Contact contact, int groupPosition, int childPosition) {
                // Opens the quick action menu anchored at the tapped view, with the contact's
                // group and child positions.
                actionHandler.showGroupContactMenu(view, contact, groupPosition, childPosition);
            }
        });
        setListAdapter(adapter);
    }

    private void restoreExpandedGroups() {
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            Object group = adapter.getGroup(i);
            if (group instanceof ContactList.ContactGroup) {
                setGroupExpanded(i, ((ContactList.ContactGroup) group).isExpanded());
            }
        }
    }

    // Works on a copy so the repository itself is left untouched.
    private void loadContactSource() {
        // Until a repository arrives nothing is rebuilt, so whatever contactData holds stays
        // bound.
        if (contactRepository != null) {
            contactData = contactRepository.copy();
            // Filtering runs before sorting, so the sort only handles contacts that will be shown.
            applyVisibilityFilter();
            sortIfEnabled();
        }
    }

    private void applyVisibilityFilter() {
        if (preferences.isOnlineContactsOnly()) {
            contactData.removeOffline();
        }
    }

    private void sortIfEnabled() {
        if (preferences.isSortContacts()) {
            contactData.sortAll();
        }
    }

    private void bindAdapterData() {
        adapter.setContactGroups(contactData);
    }

    public ContactList getContactRepository() {
        return contactRepository;
    }

    public MessengerDatabase getDatabase() {
        return database;
    }

    public ContactExpandableListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int
            groupPosition, int childPosition, long id) {
        boolean handled = false;
        // Non-negative positions mean a child row was tapped; the adapter's child at that spot is
        // taken as the contact, and returning true marks the click as consumed.
        if (groupPosition >= 0 && childPosition >= 0) {
            Log.d("AbstractContactListFragment", "Is a two way conversation, using " +
                    "adapter to get contact");
            Contact contact = (Contact) adapter.getChild(groupPosition, childPosition);
            this.onConversationSelected(contact);
            handled = true;
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so that applyGroupState can reach the activity's messenger service.
        activity = (MessengerAbsActivity) getActivity();
        database = MessengerDatabase.getInstance(getActivity());
        preferences = AppPreferences.getInstance(getActivity());
        actionHandler = new QuickActionMenu(getActivity(), 0);
    }

    @Override
    public boolean onGroupClick(ExpandableListView expandableListView, View view
            , int groupPosition, long id) {
        boolean handled = false;
        // Top-level rows below the displayed copy's contact count are single contacts, not groups.
        // With 3 such contacts, rows 0 to 2 open a conversation. Row 3 and later return false,
        // which lets the list expand or collapse the group as usual.
        if (groupPosition < contactData.getContactCount()) {
            Log.d("AbstractContactListFragment", "Is a group conversation, using " +
                    "contactlist to get contact");
            Contact contact = contactData.getContact(groupPosition);
            onConversationSelected(contact);
            handled = true;
        }
        return handled;
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        this.applyGroupState(groupPosition, false);
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        this.applyGroupState(groupPosition, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The subclass hook runs after the indicator is hidden, and the adapter is created last.
        super.onViewCreated(view, savedInstanceState);
        hideGroupIndicator();
        onListViewCreated();
        setupAdapter();
    }
}

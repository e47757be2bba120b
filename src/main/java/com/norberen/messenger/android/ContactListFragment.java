package com.norberen.messenger.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.database.Conversation;
import com.norberen.messenger.android.database.MessengerDatabase;
import com.norberen.messenger.android.service.ContactList;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactListFragment extends AbstractContactListFragment {
    private static final String TAG = ContactListFragment.class.getName();
    private ConversationAdapter conversationsAdapter;
    private ListView conversationList;
    private UndoBar undoBar;
    private MessengerAbsActivity messengerActivity;
    private TextView conversationsBadge;
    private String selectedTab;
    private ConversationsLoaderCallbacks conversationsLoader;
    private Map<String, Contact> contactsById = new HashMap<>();
    private TabHost tabHost;

    private View createTabIndicator(Context context, int iconId, int layoutId) {
        View indicator = LayoutInflater.from(context).inflate(layoutId, null);
        assert indicator != null;
        ((ImageView) indicator.findViewById(R.id.tabImage)).setImageDrawable(getResources().getDrawable(iconId));
        return indicator;
    }

    /**
     * Queues an undo entry for a hidden conversation; should_restart records whether it was the
     * current conversation, so undo can reopen it.
     */
    private void addUndoEntry(int id, boolean shouldRestart) {
        Bundle listData = new Bundle();
        listData.putLong("conversationId", id);
        listData.putBoolean("should_restart", shouldRestart);
        undoBar.addUndoItem(R.plurals.conversations_removed_plural, listData);
    }

    /**
     * Falls back to the contacts tab when there is no saved state or no saved tag.
     */
    private void restoreSelectedTab(Bundle savedInstanceState) {
        selectedTab = "contacts";

        if (savedInstanceState != null) {
            selectedTab = savedInstanceState.getString("tabSelected");

            if (selectedTab == null) {
                selectedTab = "contacts";
            }
        }
    }

    private void setupUndoBar(View rootView) {

        // Setup the undo bar control
        undoBar = new UndoBar(rootView.findViewById(R.id.undoBar),
                new UndoBar.UndoListener() {

                    /**
                     * Shows the removed conversations again.
                     * @param listData
                     */
                    @Override
                    public void onUndo(List<Parcelable> listData) {

                        // Each element is a Bundle built by addUndoEntry; every conversation is
                        // shown again before a single reload.
                        for (Parcelable element : listData) {
                            Bundle item = (Bundle)element;
                            long id = item.getLong("conversationId");

                            getDatabase().showConversation(id);

                            if (item.getBoolean("should_restart")) {
                                openConversationIfShown(id);
                            }
                        }

                        reloadData();
                    }

                    private void openConversationIfShown(long id) {
                        if (MessengerMain.isRunning()) {
                            // The id started as an int in addUndoEntry, so the cast back loses
                            // nothing.
                            openConversation((int) id);
                        }
                    }
                });
    }

    /**
     * setupTabs must run first: it sets tabHost and conversationsBadge, which updateUnreadBadge and
     * onSaveInstanceState dereference.
     */
    private void setupViews(View rootView, Bundle savedInstanceState) {
        setupTabs(rootView, savedInstanceState);
        setupConversationList(rootView, savedInstanceState);
        setupUndoBar(rootView);
    }

    private void addListHeader(ListView listView, int titleId, LayoutInflater layoutInflater) {
        View header = layoutInflater.inflate(R.layout.tab_list_header_view, null);
        assert header != null;
        ((TextView) header.findViewById(R.id.tab_list_title_view)).setText(titleId);
        // The header is added as not selectable, so list positions are one ahead of adapter
        // positions.
        listView.addHeaderView(header, null, false);
    }

    private void addTab(String tag, int iconId, int contentId, int layoutId) {
        View indicator = createTabIndicator(tabHost.getContext(), iconId, layoutId);
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(indicator).setContent(contentId));
        setTabBadge(tag, indicator);
    }

    private void addConversationsHeader(Bundle bundle) {
        addListHeader(conversationList, R.string.conversations, getLayoutInflater(bundle));
    }

    private void setupEmptyView(View rootView) {
        conversationList.setEmptyView(rootView.findViewById(R.id.conversationListEmpty));
    }

    private void setupTabs(View rootView, Bundle savedInstanceState) {
        tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
        tabHost.setup();
        // These tags are matched as plain strings in restoreSelectedTab, onTabChanged and
        // setTabBadge, so they must stay in step.
        addTab("contacts", R.drawable.ic_tab_contacts, R.id.tab1, R.layout.tab_view);
        addTab("conversations", R.drawable.ic_tab_conversations, R.id.tab2, R.layout.tab_view);

        // The restored tag is only applied in onResume through restoreTabSelection.
        restoreSelectedTab(savedInstanceState);
        // Only installs the tab change listener; nothing is loaded here.
        setupTabChangeListener();
    }

    /**
     * Confirm the user really wants to drop a conversation
     * @param conversation
     */
    private void confirmLeaveConversation(final Conversation conversation) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.leave_conversation_confirmation)
                .setPositiveButton(R.string.confirm_remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        MessengerMain.leaveConversation(messengerActivity, conversation);
                        MessengerMain.dismissConversation(getActivity(), conversation);
                    }
                });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.setTitle(R.string.leave_conversation);
        builder.create().show();
    }

    private boolean isCurrentConversation(int conversationId) {
        if (conversationId == getCurrentConversationId()) {
            return true;
        }
        return false;
    }

    private void openConversation(int conversationId) {
        MessengerMain.openConversation(getActivity(), conversationId, null);
    }

    private void setupConversationList(View view, Bundle savedInstanceState) {
        conversationList = (ListView) view.findViewById(R.id.conversationList);

        setupEmptyView(view);
        addConversationsHeader(savedInstanceState);
        setupConversationsAdapter();
        createConversationsLoader();

        // View Listeners follow
        setupConversationListListeners();
        registerForContextMenu(conversationList);
    }

    private void createConversationsLoader() {
        // Each load replaces the adapter content, then starts monitoring any newly shown two-way
        // contacts.
        conversationsLoader = new ConversationsLoaderCallbacks(getActivity(), new ConversationsListener() {
            @Override
            public void onConversationsLoaded(List<Conversation> items) {
                conversationsAdapter.setConversations(items);
                refreshContacts();
            }
        });
    }

    // Reload the conversations when their tab is selected
    private void setupTabChangeListener() {
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabTag) {
                selectedTab = tabTag;
                // Only switching to the conversations tab restarts the loader; the contacts tab
                // reloads nothing here.
                if (tabTag.equals("conversations")) {
                    restartConversationsLoader();
                }
            }
        });
    }

    private void setupConversationListListeners() {

        // Handle touch related to just the conversation list here
        conversationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With a header present, getAdapter() returns the wrapping adapter, so position
                // counts the header, whose item is null; the null check skips it.
                Conversation conversation = (Conversation) conversationList.getAdapter().getItem(position);

                if (conversation != null) {

                    /* For a two way chat (not a group chat) we already have in the conversation object,
                     * all the necessary information to get the Contact object, so we pull it out of the
                     * database right here and pass it back
                     */
                    if (!conversation.isGroup()) {
                        // A two-way conversation is opened through its other participant; a group
                        // one is opened directly by id.
                        long conversationId = conversation.getId();

                        Log.d(TAG, "Is a two way conversation calling database to get contact, conversation id:"+conversation.getId());
                        Contact contact = getDatabase().getOtherParticipant(conversationId);
                        onConversationSelected(contact);
                    } else {
                        openConversation(conversation.getId());
                    }
                }
            }
        });
        conversationList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Conversation conversation = (Conversation) conversationList.getAdapter().getItem(position);

                if (conversation != null) {
                    if (!conversation.isGroup()) {
                        long conversationId = conversation.getId();

                        Contact contact = getDatabase().getOtherParticipant(conversationId);
                        onConversationSelected(contact);
                    } else {
                        openConversation(conversation.getId());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> a) {
                // No implementation needed
            }
        });



        // Swipe multi-select is only wired up on API 12 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            MultiSelectTouchListener touchListener = new MultiSelectTouchListener(conversationList, new MultiSelectTouchListener.MultiSelectCallback() {
                @Override
                public boolean canSelect(int position) {
                    // Position 0 is the list header and must never be selected.
                    return position != 0;
                }

                @Override
                public void onItemsSelected(ListView listView, int[] items) {

                    for (int item : items) {

                        // List positions include the header view, adapter positions do not
                        Conversation conversation = conversationsAdapter.getConversation(item - 1);
                        // Group conversations ask for confirmation first; two-way ones are
                        // dismissed at once.
                        if (conversation.isGroup()) {
                            confirmLeaveConversation(conversation);
                        } else {
                            MessengerMain.dismissConversation(messengerActivity, conversation);
                            MessengerMain.leaveConversation(messengerActivity, conversation);
                        }
                    }

                }
            });
            conversationList.setOnTouchListener(touchListener);
            conversationList.setOnScrollListener(touchListener.getScrollListener());
        }
    }

    private int getCurrentConversationId() {
        return MessengerDatabase.getInstance(messengerActivity).getCurrentConversationId();
    }

    private void setupConversationsAdapter() {
        conversationsAdapter = new ConversationAdapter(getActivity(), new BaseItemCountListener() {
            @Override
            public void onConversationAction(View anchorView, Conversation conversation, int count) {
                if (conversation.isGroup()) {
                    if (conversation.isActive()) {
                        new QuickActionMenu(getActivity(), 2).showConversationMenu(anchorView, conversation);
                    } else {
                        new QuickActionMenu(getActivity(), 3).showConversationMenu(anchorView, conversation);
                    }
                } else {
                    new QuickActionMenu(getActivity(), 1).showConversationMenu(anchorView, conversation);
                }
            }
        });
        conversationList.setAdapter(conversationsAdapter);
    }

    private void saveSelectedTab() {
        selectedTab = tabHost.getCurrentTabTag();
    }

    private void restoreTabSelection() {
        tabHost.setCurrentTabByTag(selectedTab);
    }

    private void restartConversationsLoader() {
        getLoaderManager().restartLoader(0, null, conversationsLoader);
    }

    /**
     * Starts monitoring the other participant of every two way conversation shown,
     * each contact only once; the monitored contacts are kept in contactsById
     */
    private void refreshContacts() {
        // Contacts stay monitored until onPause even if their conversation leaves the list,
        // because no single entry is ever removed.
        for (int i = 0; i < conversationsAdapter.getCount(); i++) {
            Conversation conversation = conversationsAdapter.getConversation(i);

            if (!conversation.isGroup()) {
                Contact contact = getDatabase().getOtherParticipant(conversation.getId());

                if (contact != null) {
                    if (contactsById.get(contact.getContactDn()) == null) {
                        contactsById.put(contact.getContactDn(), contact);
                        messengerActivity.getMessengerService().subscribeContact(contact);
                    }

                }
            }
        }
    }

    /**
     * Stops monitoring the contacts started in refreshContacts()
     */
    private void releaseContacts() {
        for (Contact contact : contactsById.values()) {
            messengerActivity.getMessengerService().unsubscribeContact(contact);
        }
        // Cleared so the next refreshContacts starts monitoring every shown contact again.
        contactsById.clear();
    }

    @Override
    protected void onListViewCreated() {
        addListHeader(getExpandableListView(), R.string.contacts, getLayoutInflater(null));
    }

    public void highlightConversation(int conversationId) {
        // Only marks the id in the adapter; nothing is removed or hidden.
        this.conversationsAdapter.setHighlightedId(conversationId);
    }

    @Override
    public void onConversationSelected(Contact contact) {
        // This contact doesn't exist
        if (contact == null) {
            Log.d(TAG, "Contact is null for this conversation");
        } else {
            openConversation(getDatabase().loadConversationForContact(contact.getContactDn()));
        }
    }

    /**
     * Null is ignored. The adapter row goes first, then the database hides the conversation; only
     * two-way conversations get an undo entry.
     */
    protected void deleteConversation(Conversation conversation) {
        if (conversation != null) {
            int conversationId = conversation.getId();

            conversationsAdapter.removeConversation(conversationId);

            MessengerDatabase.getInstance(getActivity()).hideConversation(conversationId);
            updateUnreadBadge();

            // Records whether the hidden conversation is the current one, so undo knows whether to
            // reopen it.
            boolean isCurrentConversation = isCurrentConversation(conversationId);

            if (!conversation.isGroup()) {
                addUndoEntry(conversationId, isCurrentConversation);
            }
        }
    }

    @Override
    public void onContactListUpdated(ContactList contactList) {
        super.onContactListUpdated(contactList);
    }

    public void setTabBadge(String tag, View tabView) {
        TextView badgeView = (TextView) tabView.findViewById(R.id.badgeView);
        if (tag.equals("conversations")) {
            conversationsBadge = badgeView;
        }
        badgeView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void reloadData() {
        // Order: base reload, conversation loader restart, then unread badge update.
        super.reloadData();
        restartConversationsLoader();
        updateUnreadBadge();
    }

    /**
     * Does nothing if called before setupConversationList has created the adapter.
     */
    public void clearConversations() {
        if (conversationsAdapter != null) {
            conversationsAdapter.setConversations(Collections.<Conversation>emptyList());
        }
    }

    /**
     * Needs conversationsBadge, which setupTabs sets; a count of zero or less hides the badge.
     */
    public void updateUnreadBadge() {
        int totalUnreadMessages = getDatabase().countUnreadMessages();
        if (totalUnreadMessages > 0) {
            conversationsBadge.setText(String.valueOf(totalUnreadMessages));
            conversationsBadge.setVisibility(View.VISIBLE);
        } else {
            conversationsBadge.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a MessengerAbsActivity, or this cast throws.
        messengerActivity = (MessengerAbsActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_list_fragment, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The tab is saved and contact monitoring stopped on pause; onResume only restores the
        // tab, and monitoring resumes after the next load.
        saveSelectedTab();
        releaseContacts();
    }

    @Override
    public void onResume() {
        super.onResume();
        restoreTabSelection();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key by restoreSelectedTab.
        outState.putString("tabSelected", tabHost.getCurrentTabTag());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view, savedInstanceState);
    }
}

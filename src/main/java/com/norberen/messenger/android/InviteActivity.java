/*
 * Lets the user invite a contact into an existing conversation. The contact can be picked from a
 * contact list or from a search screen: two fragments declared in the layout that share the same
 * dialog and are swapped with a fade. onCreate looks up both fragments, gives each the
 * conversation named by the launching intent, then shows the contact list. The search button and
 * the search menu item switch to the search fragment. Either fragment calls inviteContact, which
 * asks the messenger service to invite the contact. On success the callback opens the main screen
 * on the returned conversation; on error it finishes this activity.
 */
package com.norberen.messenger.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.database.Conversation;
import com.norberen.messenger.android.database.MessengerDatabase;
import com.norberen.messenger.android.service.ContactList;

public class InviteActivity extends DialogActivity {
    /**
     * Both fragments come from the layout in onCreate. Every later method uses them without a null
     * check, so they must be looked up before anything else touches them.
     */
    private InviteContactsFragment contactsFragment;
    private InviteSearchFragment searchFragment;
    private FragmentManager fragmentManager;


    /**
     * Shared by the action-bar button and the search menu item, so both switch screens the same
     * way.
     */
    private void openSearch() {
        showSearchList();
    }

    private void loadConversationFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, which is passed to getConversation as is. Whatever comes
            // back is stored in both fragments so either one can later pass it to inviteContact.
            int conversationId = intent.getIntExtra("conversationId", -1);
            Conversation conversation = MessengerDatabase.getInstance(this).getConversation(
                conversationId);
            contactsFragment.setConversation(conversation);
            searchFragment.setConversation(conversation);

            // When the intent carries a contact list, the contacts fragment is filled at once
            // instead of waiting for the first status tick.
            ContactList contactList =
                intent.getParcelableExtra("contactListId");
            if (contactList != null)
                contactsFragment.onContactListUpdated(contactList);
        }
    }

    private void setupActionBar() {
        enableHomeButton();
        setTitle(R.string.inviteToConversation);
        enableOutsideTouch();

        // The toolbar search button does the same thing as the search menu item.
        setActionButton(R.drawable.ic_menu_search, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearch();
            }
        });
    }

    private void enableHomeButton() {

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The contact id is ignored; each tick hands the service's current contact list to the
     * contacts fragment, if it has one.
     */
    @Override
    public void onStatusTick(long contactId) {
        ContactList contactList = getMessengerService()
            .getContactList();
        if (contactList != null) {
            contactsFragment.onContactListUpdated(contactList);
        }
    }


    /**
     * Both fragments stay attached and only their visibility changes, so the hidden one keeps its
     * state, such as typed search text. Show and hide go in one transaction so the fade-in and
     * fade-out run together.
     */
    void switchFragment(Fragment showFragment, Fragment hideFragment) {
        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        ft.show(showFragment);
        ft.hide(hideFragment);
        ft.commit();
    }

    /**
     * Static, so it holds no activity. It looks up the current activity through the handler
     * fragment only when the result arrives.
     */
    public static class StartConversationCallback extends FragmentCallback<Integer> {

        public StartConversationCallback(RetainedFragment responseHandler) {
            super(responseHandler);
        }

        @Override
        public void onError(int statusCode, Throwable error) {
            FragmentActivity activity = getFragment().getActivity();
            // A null activity means the fragment is no longer attached, and an activity that is
            // already finishing needs nothing more. Otherwise an error simply closes the invite
            // dialog without a message.
            if (activity != null && !activity.isFinishing())
                activity.finish();
        }

        @Override
        public void onSuccess(Integer responseObject) {
            FragmentActivity activity = getFragment().getActivity();
            if (activity != null && !activity.isFinishing()) {
                // CLEAR_TOP with SINGLE_TOP brings an existing main activity in the task forward
                // and hands it this intent. Activities above it are removed rather than a new
                // instance being started.
                Intent intent =
                    new Intent(activity.getApplicationContext(), MessengerMain.class);
                intent.setAction("start_conversation");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The Integer the service reports on success is passed on as the conversation to
                // open.
                intent.putExtra("conversationId", responseObject);

                activity.startActivity(intent);
            }
        }
    }

    /**
     * Called by both fragments. The service reports the outcome to StartConversationCallback,
     * which is built on this activity's callback handler.
     */
    public void inviteContact(Conversation conversation, Contact contact) {
        getMessengerService().inviteToConversation(conversation, contact,
            new StartConversationCallback(getCallbackHandler()));
    }

    void showSearchList() {
        switchFragment(searchFragment, contactsFragment);
    }

    void showContactsList() {
        switchFragment(contactsFragment, searchFragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2 is handled. A result code of 1 from it becomes this activity's own
        // result and closes it; anything else is ignored.
        switch (requestCode) {
            case 2: {
                if (resultCode == 1) {
                    // Pass the result on to the caller and close
                    setResult(1);
                    finish();
                }
                break;
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_activity);

        // The fragments must be found before loadConversationFromIntent, which uses them.
        // showContactsList runs last so the dialog opens on the contact list with search hidden.
        fragmentManager = getSupportFragmentManager();
        contactsFragment = (InviteContactsFragment) fragmentManager
            .findFragmentById(R.id.inviteContactsFragment);
        searchFragment = (InviteSearchFragment) fragmentManager
            .findFragmentById(R.id.searchFragment);

        loadConversationFromIntent();
        setupActionBar();
        showContactsList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.participants_invite, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true for the items handled here; only unhandled items take the superclass
        // answer.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_search: {
                openSearch();
                break;
            }
            // Up simply closes the dialog rather than navigating to a parent screen.
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}

/*
 * A search fragment for the invite screen that leaves conversations out of its results. Clicking a
 * result invites that contact into the conversation InviteActivity stored here. Cancel clears the
 * query and switches back to the contact list.
 */
package com.norberen.messenger.android;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.database.Conversation;

public class InviteSearchFragment extends SearchFragment {

    private Conversation conversation;

    private void returnToContactsList() {
        ((InviteActivity) getActivity()).showContactsList();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text before switching means the search screen starts empty the next
                // time it is shown.
                getSearchText().setText("");
                returnToContactsList();
            }
        });
        registerForContextMenu(getResultsList());
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    @Override
    void onSearchItemClicked(Object result) {
        // Each clicked result is cast to Contact; this fragment asks for no conversations through
        // includeConversations.
        Contact contact = (Contact) result;
        InviteActivity inviteActivity = (InviteActivity) getActivity();
        inviteActivity.inviteContact(conversation, contact);
    }


    @Override
    public boolean includeConversations() {
        // Returning false keeps conversations out of the search, since only contacts are invited.
        return false;
    }
}

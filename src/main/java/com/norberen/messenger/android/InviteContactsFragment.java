/*
 * A contact-list fragment for the invite screen. Selecting a contact invites it into the
 * conversation that InviteActivity stored here, and the expandable list gets a context menu.
 */
package com.norberen.messenger.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.database.Conversation;

public class InviteContactsFragment extends AbstractContactListFragment {

  private Conversation conversation;

  @Override
  void onConversationSelected(Contact contact) {
    // The cast ties this fragment to InviteActivity. conversation is whatever setConversation
    // stored, or null if it was never called.
    InviteActivity inviteActivity = (InviteActivity) getActivity();
    inviteActivity.inviteContact(conversation, contact);
  }

  public void setConversation(Conversation conversation) {
    this.conversation = conversation;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.invite_contacts_fragment, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      registerForContextMenu(getExpandableListView());
  }

}

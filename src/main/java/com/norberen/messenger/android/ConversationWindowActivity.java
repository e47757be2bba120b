package com.norberen.messenger.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norberen.messenger.android.database.Conversation;
import com.norberen.messenger.android.database.MessengerDatabase;
import com.norberen.messenger.android.util.ViewUtils;

public class ConversationWindowActivity extends MessengerAbsActivity {
    private ConversationWindowFragment conversationFragment;
    private MessengerDatabase messengerDatabase;
    private ImageView groupIndicator;
    private Menu optionsMenu;
    private android.support.v7.app.ActionBar actionBar;
    private TextView titleView;

    private Fragment findFragment(int id) {
        return getSupportFragmentManager().findFragmentById(id);
    }

    private void leaveConversation(Conversation conversation) {
        MessengerMain.leaveConversation(this, conversation);
    }

    private void updateInviteItem() {
        // Invite stays enabled only while the conversation is joined.
        this.optionsMenu.findItem(R.id.menu_invite_participants).setEnabled(canInviteParticipants());
    }

    private boolean canInviteParticipants() {
        return this.conversationFragment.getConversationView().isJoinedConversation();
    }

    private void updateCloseItem() {
        // Close is shown only for a joined group conversation.
        this.optionsMenu.findItem(R.id.menu_close).setVisible(canCloseConversation());
    }

    private boolean canCloseConversation() {
        return this.conversationFragment.getConversationView().isGroupConversation()
                && this.conversationFragment.getConversationView().isJoinedConversation();
    }

    private void confirmLeaveGroup() {
        // Assumes the database returns a conversation for the current id; a null result would
        // throw here.
        final Conversation conversation = messengerDatabase.getConversation(conversationFragment.getConversationId());

        // For anything other than an active group, the close item does nothing.
        if (conversation.isGroup() && conversation.isActive()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // set dialog message
            alertDialogBuilder.setMessage(getResources().getString(
                    R.string.leave_group_conversation)).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // if this button is clicked, close
                                    // current activity
                                    finish();
                                    leaveConversation(conversation);
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }
    }

    @Override
    public void onStatusTick(long contactId) {
        // Either fragment may be absent from the current layout, hence the null checks.
        ContactListFragment contactListFragment = (ContactListFragment) findFragment(R.id.contactListFragment);
        ConversationWindowFragment conversationWindowFragment = (ConversationWindowFragment) findFragment(R.id.conversationWindowFragment);
        if (contactListFragment != null) {
            contactListFragment.reloadData();
        }
        // Only positive ids are passed on, narrowed to int.
        if (conversationWindowFragment != null && contactId > 0) {
            conversationWindowFragment.onContactChanged((int)contactId);
        }
    }

    public void setTitleAndIndicator(String title, int presence) {
        // The base title is cleared because the title is shown in the custom titleView.
        super.setTitle("");
        this.titleView.setText(title);
        // -1 marks a group conversation: its icon shows joined or closed state; any other value
        // selects a status drawable.
        if (presence != -1) {
            this.actionBar.setIcon(ViewUtils.getStatusDrawable(this, presence));
            if (this.groupIndicator != null) {
                this.groupIndicator.setVisibility(View.GONE);
            }
        } else {
            ConversationView conversationView = this.conversationFragment.getConversationView();
            // Shows the group as open when the conversation view does not exist yet.
            boolean isOpen = true;
            if (conversationView != null) {
                isOpen = conversationView.isJoinedConversation();
            }
            if (isOpen) {
                this.actionBar.setIcon(ViewUtils.getCachedDrawable(this, R.drawable.group));
            } else {
                this.actionBar.setIcon(ViewUtils.getCachedDrawable(this, R.drawable.group_closed));
            }
            if (this.groupIndicator != null) {
                this.groupIndicator.setVisibility(View.VISIBLE);
            }
        }
        updateMenuItems();
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        this.conversationFragment.loadFromIntent();
        this.conversationFragment.refreshViews();
    }

    public void updateMenuItems() {
        // The options menu may not be created yet, and the fragment or its view may be missing.
        if (this.conversationFragment != null && this.conversationFragment.getConversationView() != null && this.optionsMenu != null) {
            updateCloseItem();
            updateInviteItem();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is configured with the custom title layout before setContentView.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        this.actionBar = actionBar;
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Shows the icon set in setTitleAndIndicator (presence, or the group icon).
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.conversation_title);
        setContentView(R.layout.conversation_window_activity);
        // The fragment must be in this layout; later code dereferences it without a null check.
        this.conversationFragment = (ConversationWindowFragment) getSupportFragmentManager().findFragmentById(R.id.conversationWindowFragment);
        this.messengerDatabase = MessengerDatabase.getInstance(this);

        // titleView and groupIndicator are found after setContentView and the action bar setup,
        // then handed to the fragment.
        this.titleView = (TextView) findViewById(R.id.abConversationTitle);
        this.groupIndicator = (ImageView) findViewById(R.id.abGroupConversationIndicator);
        this.conversationFragment.setTitleView(this.titleView);
        this.conversationFragment.setGroupIndicatorView(this.groupIndicator);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.conversation, menu);
        this.optionsMenu = menu;
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only delegates; the new intent is not applied to the open conversation.
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.menu_invite_participants:
                this.conversationFragment.openInviteScreen();
                break;
            case R.id.menu_close:
                this.confirmLeaveGroup();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Guarantee this is invisible
        MenuItem mi = menu.findItem(R.id.menu_search);
        // Search is hidden and disabled on every prepare, then the close and invite items are
        // refreshed.
        mi.setVisible(false);
        mi.setEnabled(false);
        updateMenuItems();
        return super.onPrepareOptionsMenu(menu);
    }

}

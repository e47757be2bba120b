/*
 * Receives broadcast intents from the messaging service and routes each action to a handler that
 * updates whichever screen is currently alive. The only shared state is a weak reference to the
 * owning activity. Every handler first dereferences it and does nothing if it has been cleared.
 * Handlers find the contact list and conversation window fragments by their layout ids and call
 * them only when they are present, so the same receiver serves the main screen, the login screen
 * and other activities. Invite dialogs are tagged with the conversation guid, which lets the join,
 * reject and close events dismiss the matching prompt.
 */
package com.norberen.messenger.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.norberen.messenger.android.preferences.AppPreferences;
import com.norberen.messenger.android.util.ViewUtils;
import com.novell.chat.CertificateChainException;

import java.lang.ref.WeakReference;

public class EventBroadcastReceiver extends BroadcastReceiver {
    /**
     * Held weakly so this receiver does not by itself keep the activity reachable; once the
     * referent is gone, every handler returns without acting.
     */
    private WeakReference<MessengerAbsActivity> activityRef;
    private static final String TAG = "EventBroadcastReceiver";

    public EventBroadcastReceiver(MessengerAbsActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Refreshes the conversation window only when the current layout contains one; otherwise the
     * event is dropped.
     */
    private void onHistoryChanged() {
        FragmentActivity activity = activityRef.get();
        if (activity != null) {
            ConversationWindowFragment conversationFragment = (ConversationWindowFragment) activity.getSupportFragmentManager().findFragmentById(R.id.conversationWindowFragment);
            if (conversationFragment != null) {
                conversationFragment.refreshLayout();
            }
        }
    }

    /**
     * Requires a live messenger service because case 1 reads the contact list from it. Only type
     * codes 1 and 4 do anything; every other code is ignored.
     */
    private void onSettingsChanged(Intent intent) {
        MessengerAbsActivity activity = activityRef.get();
        if (activity != null && activity.getMessengerService() != null) {

            // A missing extra reads as 0, which matches no case, so an intent without a type is a
            // no-op.
            int type = intent.getIntExtra("type", 0);
            switch (type) {
                case 1: {
                    // Passes the service's current contact list straight to the fragment, so the
                    // fragment shows whatever the service holds at this moment.
                    ContactListFragment contactListFragment = (ContactListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contactListFragment);
                    if (contactListFragment != null) {
                        contactListFragment.onContactListUpdated(activity.getMessengerService().getContactList());
                    }
                    break;
                }
                case 4:
                    // Status refresh is specific to the main screen; on any other activity a type
                    // 4 event does nothing.
                    if (activity instanceof MessengerMain) {
                        ((MessengerMain) activity).refreshStatuses();
                    }
                    break;
            }
        }
    }

    /**
     * The same event has a different meaning per screen: the main screen handles the new
     * connection, while the login screen resets its login state. Other activity types ignore it.
     */
    private void onConnected() {
        Log.d(TAG, "onConnected received");
        FragmentActivity activity = activityRef.get();
        if (activity != null) {
            if (activity instanceof MessengerMain) {
                ((MessengerMain) activity).onConnected();
            } else if (activity instanceof LoginActivity) {
                ((LoginActivity) activity).resetLogin();
            }
        }
    }

    private void onInvited(Intent intent) {
        Log.d(TAG, "onInvited received");
        String displayName = intent.getStringExtra("userDisplayName");
        String guid = intent.getStringExtra("guid");
        FragmentActivity activity = activityRef.get();
        if (activity != null) {
            // With auto-accept on, the conversation is joined without asking. The cast holds
            // because the reference only ever stores a MessengerAbsActivity.
            if (AppPreferences.getInstance(activity).isAcceptInvitations()) {
                ViewUtils.joinConversation((MessengerAbsActivity) activity, guid);
            } else {
                ActionDialogFragment f = ActionDialogFragment.newInstance(
                        -1, 0,
                        -1, -1,
                        String.format(activity.getResources().getString(R.string.invited_to_join), displayName),
                        R.string.yes, R.string.no);
                // The guid goes into the dialog arguments and into its tag. The tag is what
                // onJoined, onRejected and onClosed look up to dismiss this exact prompt.
                f.getArguments().putString("guid", guid);
                f.show(activity.getSupportFragmentManager(), "INVITE_DIALOG_FRAG_" + guid);
            }
        }

    }

    private void onReconnecting() {
        Log.d(TAG, "onReconnecting received");
        FragmentActivity activity = activityRef.get();
        if (activity != null) {
            // Only the login screen shows a connecting dialog; elsewhere reconnection is only
            // logged.
            if (activity instanceof LoginActivity) {
                ((LoginActivity) activity).showConnectingDialog();
            }
        }
    }

    private void onOtherInvited(Intent intent) {
        Log.d(TAG, "onOtherInvited received");
        FragmentActivity activity = activityRef.get();
        if (activity != null) {
            ConversationWindowFragment conversationFragment = (ConversationWindowFragment) activity.getSupportFragmentManager().findFragmentById(R.id.conversationWindowFragment);
            if (conversationFragment != null) {
                // -1 is the sentinel for a missing extra; any id from 0 upward is accepted.
                int conversationId = intent.getIntExtra("conversationId", -1);
                if (conversationId > -1) {
                    conversationFragment.onConversationChanged(conversationId);
                } else {
                    Log.e(TAG, "onOtherInvited: error conversationId is -1");
                }
            }
        }
    }

    /**
     * Switches the conversation window to the joined conversation, then closes the pending invite
     * prompt for the same guid. The dismissal runs even when the layout has no conversation
     * window.
     */
    private void onJoined(Intent intent) {
        Log.d(TAG, "onJoined received");
        FragmentActivity activity = activityRef.get();
        if (activity != null) {
            ConversationWindowFragment conversationFragment = (ConversationWindowFragment) activity.getSupportFragmentManager().findFragmentById(R.id.conversationWindowFragment);
            if (conversationFragment != null) {
                int conversationId = intent.getIntExtra("conversationId", -1);
                if (conversationId > -1) {
                    conversationFragment.onConversationChanged(conversationId);
                } else {
                    Log.e(TAG, "onJoined: error conversationId is -1");
                }
            }
            String guid = intent.getStringExtra("guid");
            // An empty or missing guid skips the lookup, since no invite tag could be built from
            // it.
            if (!TextUtils.isEmpty(guid)) {
                ActionDialogFragment f = (ActionDialogFragment) activity.getSupportFragmentManager()
                        .findFragmentByTag("INVITE_DIALOG_FRAG_" + guid);
                if (f != null) {
                    f.dismiss();
                }
            }
        }
    }

    /**
     * Acts only when the conversation being left is the one on screen. Example: the window shows
     * 5, the intent leaves 5 with newConversationId 7, so 7 is shown. With newConversationId
     * missing, onConversationChanged(5) is called instead. If the window shows 3, nothing happens.
     */
    private void onLeft(Intent intent) {
        Log.d(TAG, "onLeft received");
        FragmentActivity activity = activityRef.get();
        if (activity != null) {
            ConversationWindowFragment conversationFragment = (ConversationWindowFragment) activity.getSupportFragmentManager().findFragmentById(R.id.conversationWindowFragment);
            if (conversationFragment != null) {
                int cidToLeave = intent.getIntExtra("conversationId", -1);
                int newCidToShow = intent.getIntExtra("newConversationId", -1);
                if (cidToLeave > -1) {
                    // Leaving a conversation that is not displayed needs no view change.
                    if (cidToLeave == conversationFragment.getConversationId()) {
                        if (newCidToShow > -1) {
                            conversationFragment.onConversationChanged(newCidToShow);
                        } else {
                            // Without a replacement id, the left conversation is passed back in so
                            // the window can redraw its changed state.
                            conversationFragment.onConversationChanged(cidToLeave);
                        }
                    }
                }
            }
        }
    }

    private void onClosed(Intent intent) {
        Log.d(TAG, "onClosed called");

        FragmentActivity activity = activityRef.get();
        if (activity != null) {
            String guid = intent.getStringExtra("guid");
            // Both the dialog dismissal and the window refresh sit inside this check, so a close
            // event without a guid changes nothing on screen.
            if (!TextUtils.isEmpty(guid)) {
                ActionDialogFragment f = (ActionDialogFragment) activity.getSupportFragmentManager()
                        .findFragmentByTag("INVITE_DIALOG_FRAG_" + guid);
                if (f != null) {
                    f.dismiss();
                }
                ConversationWindowFragment conversationFragment = (ConversationWindowFragment) activity.getSupportFragmentManager().findFragmentById(R.id.conversationWindowFragment);
                if (conversationFragment != null) {
                    conversationFragment.refreshLayout();
                }
            }
        }
    }

    /**
     * Mirrors onJoined, except that a missing conversation id is skipped silently rather than
     * logged.
     */
    private void onRejected(Intent intent) {
        Log.d(TAG, "onRejected received");
        FragmentActivity activity = activityRef.get();
        if (activity != null) {
            ConversationWindowFragment conversationFragment = (ConversationWindowFragment) activity.getSupportFragmentManager().findFragmentById(R.id.conversationWindowFragment);
            if (conversationFragment != null) {
                int conversationId = intent.getIntExtra("conversationId", -1);
                if (conversationId > -1) {
                    conversationFragment.onConversationChanged(conversationId);
                }
            }
            String guid = intent.getStringExtra("guid");
            if (!TextUtils.isEmpty(guid)) {
                ActionDialogFragment f = (ActionDialogFragment) activity.getSupportFragmentManager()
                        .findFragmentByTag("INVITE_DIALOG_FRAG_" + guid);
                if (f != null) {
                    f.dismiss();
                }
            }
        }
    }
    private void onDisconnected(Intent intent) {
        Log.d(TAG, "onDisconnected received");

        FragmentActivity activity = activityRef.get();
        // The login screen is excluded so a disconnect while it is showing does not open a second
        // login on top of it.
        if (activity != null && !(activity instanceof LoginActivity)) {
            // The disconnect extras are forwarded to the login screen; an empty Bundle stands in
            // when the intent has none, so the launcher never receives null.
            ViewUtils.startLoginForResult(activity, intent.getExtras() != null? intent.getExtras(): new Bundle());
        }
    }

    private void onUntrustedCertificate(Intent intent) {
        FragmentActivity activity = activityRef.get();
        if (activity != null) {
            // Only the login screen can show the certificate prompt; any other screen is sent back
            // to a plain login instead.
            if (activity instanceof LoginActivity) {
                // A missing extra yields null here, and that null is passed on to the prompt
                // unchanged.
                CertificateChainException ex = (CertificateChainException)intent.getSerializableExtra("exception");
                String server = intent.getStringExtra("server_address");
                ((LoginActivity) activity).showUntrustedCertificate(ex, server);
            }
            else {
                ViewUtils.startLogin(activity);
            }
        }
    }

    private void onStatusChanged(Intent intent) {
        Log.d(TAG, "onStatusChanged received");
        MessengerAbsActivity activity = activityRef.get();
        if(activity != null) {
            // A missing contactId becomes -1 and is still passed to onStatusTick.
            long contactId = intent.getLongExtra("contactId", -1L);
            activity.onStatusTick(contactId);
        }
    }

    private void onMessage(Intent intent) {
        Log.d(TAG, "onMessage received");
        FragmentActivity activity = activityRef.get();
        if(activity != null) {
            ContactListFragment contactListFragment = (ContactListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contactListFragment);
            ConversationWindowFragment conversationFragment = (ConversationWindowFragment) activity.getSupportFragmentManager().findFragmentById(R.id.conversationWindowFragment);
            // This id is forwarded even when it is the -1 default, while the contact list is
            // reloaded regardless of which conversation changed.
            int conversationId = intent.getIntExtra("conversationId", -1);
            if (conversationFragment != null) {
                conversationFragment.onConversationUpdated(conversationId);
            }
            if (contactListFragment != null) {
                contactListFragment.reloadData();
            }
        }
    }

    private void onNewConfigApplied(Intent intent) {
        MessengerAbsActivity activity = activityRef.get();
        // Refreshes only on the login screen, and only while the messenger service is bound.
        if (activity != null && activity.getMessengerService() != null) {
            if (activity instanceof LoginActivity) {
                ((LoginActivity) activity).refreshFromAccount();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // A null action is ignored. Actions are compared exactly and the first match wins. Some
        // action names are fully qualified and others are bare, so a sender must use the same
        // string form, and an unknown action falls through with no effect.
        if (action != null) {
            if (action.equals("com.novell.messenger.android.MESSAGE_RECEIVED"))
                onMessage(intent);
            else if (action.equals("com.novell.messenger.android.STATUS_CHANGED"))
                onStatusChanged(intent);
            else if (action.equals("com.novell.messenger.android.DISCONNECTED"))
                onDisconnected(intent);
            else if (action.equals("com.novell.messenger.android.CONNECTED"))
                onConnected();
            else if (action.equals("com.novell.messenger.android.RECONNECTING"))
                onReconnecting();
            else if (action.equals("com.novell.messenger.android.JOINED"))
                onJoined(intent);
            else if (action.equals("com.novell.messenger.android.LEFT"))
                onLeft(intent);
            else if (action.equals("com.novell.messenger.android.REJECTED"))
                onRejected(intent);
            else if (action.equals("com.novell.messenger.android.OTHER_INVITED"))
                onOtherInvited(intent);
            else if (action.equals("com.novell.messenger.android.INVITED"))
                onInvited(intent);
            else if (action.equals("HISTORY_CHANGED"))
                onHistoryChanged();
            else if (action.equals("SETTINGS_CHANGED"))
                onSettingsChanged(intent);
            else if (action.equals("UNTRUSTED_CERTIFICATE"))
                onUntrustedCertificate(intent);
            else if (action.equals("CLOSED"))
                onClosed(intent);
            else if (action.equals("com.novell.messenger.android.NEW_CONFIG_APPLIED"))
                onNewConfigApplied(intent);
        }
    }
}

/*
 * Base activity for the messenger screens that ties each screen's lifecycle to NMService and to
 * local event broadcasts. onCreate starts the service. onResume registers an event receiver and
 * binds; onPause unregisters and unbinds. When the connection arrives, a logged-out session is
 * sent to login; otherwise onServiceReady runs. Dialog button clicks are dispatched by dialog id.
 * Asynchronous service results travel through a retained fragment so they reach the current
 * activity instance, and they are gated by the saved-state flag.
 */
package com.norberen.messenger.android;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.norberen.messenger.android.database.Message;
import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.service.NMService;
import com.norberen.messenger.android.util.ViewUtils;

import java.util.Date;

/**
 * Base implementation for Activities that are part of the messenger app
 */
public abstract class MessengerAbsActivity extends android.support.v7.app.AppCompatActivity implements DialogActionListener {
    /**
     * Each concrete subclass must supply this; DialogActivity leaves it empty.
     */
    public abstract void onStatusTick(long contactId);

    private static final String TAG = "MessengerAbsActivity";

    /**
     * Returns null until the first onServiceConnected. Unbinding does not clear the field, which
     * is why callers also check serviceBound.
     */
    public NMService getMessengerService() {
        return messengerService;
    }

    private NMService messengerService;

    /**
     * Non-null only between registerStatusReceiver in onResume and unregisterStatusReceiver in
     * onPause.
     */
    private EventBroadcastReceiver statusReceiver;

    /**
     * Replaced with a fresh instance on every bind; unbindService is given that same instance.
     */
    private ServiceConnection serviceConnection;

    /** Whether the service connection is currently bound. */
    private boolean serviceBound;

    /**
     * Found or created lazily by getCallbackHandler; asynchronous service callbacks report through
     * it.
     */
    private RetainedFragment callbackHandler;

    /**
     * True between onSaveInstanceState and the next onResume. While it is true,
     * isSafeToShowDialogs returns false.
     */
    private boolean stateSaved;

    /**
     * Reports the result of addContactToGroup as a toast. It reaches the activity through the
     * retained fragment instead of holding a reference, so after a recreation it uses the current
     * instance. It shows nothing when the fragment is detached or the state is already saved.
     */
    private static class AddContactCallback extends FragmentCallback<Void> {
        private final String folderName;
        private final Contact contact;

        public AddContactCallback(Contact contact, String folderName,
                                  RetainedFragment callbackHandler) {
            super(callbackHandler);
            this.folderName = folderName;
            this.contact = contact;
        }

        @Override
        public void onError(int errorCode, Throwable error) {
            MessengerAbsActivity activity = (MessengerAbsActivity)getFragment().getActivity();
            if(activity == null || !activity.isSafeToShowDialogs()) return;

            String errString;
            // Three service error codes get their own messages. Any other code is shown in hex
            // through %#x; for example, 255 becomes 0xff.
            if(errorCode == 0xD127) {
                errString = activity.getResources().getString(R.string.error_contact_already_exist);
            } else if(errorCode == 0xD128) {
                errString = activity.getResources().getString(R.string.error_contact_not_allowed);
            } else if(errorCode == 0xD129) {
                errString = activity.getResources().getString(R.string.error_contact_limit_reached);
            } else
                errString = String.format(activity.getResources()
                        .getString(R.string.error_adding_contact), String.format("%#x", errorCode));
            Toast.makeText(activity, errString, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSuccess(Void result) {
            MessengerAbsActivity activity = (MessengerAbsActivity)getFragment().getActivity();
            if(activity == null || !activity.isSafeToShowDialogs()) return;
            // An empty or null folder name selects the message without a folder, as happens when
            // the contact was added with no folder chosen.
            String msg = !TextUtils.isEmpty(folderName)?
                    String.format(activity.getResources().getString(R.string.added_contact),
                            contact.getDisplayName(), folderName) :
                    String.format(activity.getResources().getString(R.string.added_contact_no_folder),
                            contact.getDisplayName());
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            // The contact list is refreshed only when this activity's layout hosts
            // contactListFragment.
            ContactListFragment contactListFragment = (ContactListFragment)activity.getSupportFragmentManager()
                    .findFragmentById(R.id.contactListFragment);
            if(contactListFragment != null) {
                contactListFragment.reloadData();
            }
        }
    }

    private void handleOkResult(int requestCode, Intent returnIntent) {
        switch (requestCode) {
            default:
                break;
        }
    }

    private void handleCancelResult(int requestCode, Intent returnIntent) {
        switch(requestCode) {
            default:
                break;
        }
    }

    private void handleActionResult(int requestCode, Intent returnIntent) {
        switch(requestCode) {
            // Request code 0 that returns result code 3 exits the whole app.
            case 0:
                ViewUtils.exitApp(this);
                break;
            default:
                break;
        };
    }

	private void bindMessengerService() {
        Log.d(TAG, "doBindService called.");
		// Bind to the service
		serviceConnection = new ServiceConnection() {
            private Bundle loginExtras() {
                // An empty Bundle is passed when the activity's intent has no extras, so login
                // always receives a non-null bundle. The extras come from whatever intent the
                // activity holds when the connection arrives.
                return hasIntentExtras() ? getIntent().getExtras() : new Bundle();
            }

            private boolean hasIntentExtras() {
                return getIntent() != null && getIntent().getExtras() != null;
            }

			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				// A connection that arrives after finish() was called is ignored, and
				// messengerService is left unchanged.
				if(!isFinishing()) {
					NMService.LocalBinder binder = (NMService.LocalBinder)service;
					messengerService = binder.getService();

					messengerService.setUiForeground(true);
					// The LoginActivity check keeps the login screen from launching itself; that
					// screen gets onServiceReady even while disconnected.
					if (!messengerService.isConnected() && !(MessengerAbsActivity.this instanceof LoginActivity)) {
                        Log.d(TAG, "Not loggedin, launching loginActivity !!!");
						ViewUtils.startLoginForResult(MessengerAbsActivity.this, loginExtras());
					} else {
                        Log.d(TAG, "Is LoggedIn, calling onService Connected.");
                        onServiceReady();
                    }
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
                Log.d(TAG, "onServiceDisconnected by component: " + className);
			}
		};
		// BIND_AUTO_CREATE creates the service if needed; onCreate has normally started it
		// already.
		bindService(new Intent(getApplicationContext(), NMService.class), serviceConnection, 
				Context.BIND_AUTO_CREATE);
        // Set right after the bind request, before onServiceConnected runs, so serviceBound can be
        // true while messengerService is still null.
        serviceBound = true;
	}

    private void unbindMessengerService() {
        // Tells the service the UI has left the foreground, even when no binding is active.
        if(messengerService != null) {
            messengerService.setUiForeground(false);
        }
        if(serviceBound) {
            Log.d(TAG, "unbinding service now!!");
            unbindService(serviceConnection);

            // Makes sure unbind is called only once per bind.
            serviceBound = false;
        }
    }

	private void registerStatusReceiver() {
		IntentFilter filter = createStatusFilter();
		// Register status broadcast receiver
		statusReceiver = new EventBroadcastReceiver(this);
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(statusReceiver, filter);
	}

	private void unregisterStatusReceiver() {
		if (statusReceiver != null) {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(statusReceiver);
		}
		// Cleared unconditionally, so a second call does nothing.
		statusReceiver = null;
	}

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onPositiveClick(DialogFragment fragment, int dialogId) {
        // The dialog id selects the action. Id 0 joins the conversation named by guid, 2 adds the
        // contact from the arguments to a folder, and 8 copies, resends or deletes a message. Each
        // handled case dismisses the fragment unless a service check breaks out first.
        switch(dialogId) {
            case 0: {
                String guid = fragment.getArguments().getString("guid");
                if (!TextUtils.isEmpty(guid)) {
                    ViewUtils.joinConversation((MessengerAbsActivity)fragment.getActivity(), guid);
                }
                fragment.dismiss();
                break;
            }
            case 2: {
                String groupName = fragment.getArguments().getString("contactFolderName");
                // The contact argument is required here; the folder name may be null.
                Contact contact = fragment.getArguments().getParcelable("contact");
                if(contact == null) {
                    throw new IllegalStateException("Contact is null");
                }
                addContact(contact, groupName);
                fragment.dismiss();
                break;
            }
            case 8: {
                Bundle args = fragment.getArguments();
                Message message = args.getParcelable("message_obj");
                String messageAction = args.getString("message_action");
                // message_action must be present in the arguments. An unrecognized value falls
                // through to dismiss with no effect.
                if(messageAction.equals("message_action_copy")) {
                    // Pre-Honeycomb devices only have the text ClipboardManager. Later ones get a
                    // ClipData labelled with the message id, for example "MessageId 42".
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                        ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clip.setText(message.getMessageText());
                    } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        android.content.ClipboardManager clip = (android.content.ClipboardManager) getSystemService(Context
                                .CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("MessageId " + message.getId(), message.getMessageText());
                        clip.setPrimaryClip(clipData);
                    }
                    Toast.makeText(this, getResources().getString(R.string.string_copied_successful), Toast.LENGTH_SHORT).show();
                } else if(messageAction.equals("message_action_resend")) {
                    // Fool proofing against message being sent while unbinding is happening
                    if(messengerService == null || !serviceBound) {
                        // This break leaves the switch before fragment.dismiss(), so the dialog
                        // stays open when the service is unavailable.
                        break;
                    }

                    // The resend is a new Message stamped with the current time, not the
                    // original message's time.
                    int conversationId = args.getInt("conversationId");
                    long msgTime = new Date().getTime();
                    Message msg = new Message(
                            message.getMessageText(),
                            message.getFromId(),
                            msgTime, conversationId);
                    // The new message keeps the original text and sender id and takes the
                    // conversation id from the dialog arguments.
                    messengerService.sendMessage(msg);

                } else if(messageAction.equals("message_action_delete")) {
                    // Fool proofing against message being deleted while unbinding is happening
                    if(messengerService == null || !serviceBound) {
                        break;
                    }

                    messengerService.deleteMessage(message);
                }
                fragment.dismiss();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onNegativeClick(DialogFragment fragment, int dialogId) {
        // For dialog 0, the negative button deletes the conversation instead of joining it. This
        // path uses messengerService directly, so it needs the service to be connected. For dialog
        // 2 it only dismisses.
        switch(dialogId) {
            case 0: {
                String guid = fragment.getArguments().getString("guid");
                if (!TextUtils.isEmpty(guid)) {
                    messengerService.deleteConversation(guid, null);
                }
                fragment.dismiss();
                break;
            }
            case 2: {
                fragment.dismiss();
                break;
            }
            default:
                break;
        }
    }

    public void addContact(Contact contact, String contactFolderName) {
        // Fool proofing against contact being add while unbinding is happening
        if(messengerService == null || !serviceBound) {
            return;
        }
        // The callback is tied to this activity's retained fragment, so the outcome is shown on
        // whichever instance is current when it arrives.
        messengerService.addContactToGroup(contact, contactFolderName,
                new AddContactCallback(contact, contactFolderName, getCallbackHandler()));
    }

    /**
     * Hook for subclasses. onServiceConnected calls it when the service is already logged in, and
     * for LoginActivity regardless of login state.
     */
    protected void onServiceReady() {
    }

	protected IntentFilter createStatusFilter() {
		// These are the actions the event receiver hears; subclasses can override this method to
		// add or drop actions. Each action must match the broadcast string exactly, including the
		// unprefixed ones.
		IntentFilter filter = new IntentFilter("com.novell.messenger.android.MESSAGE_RECEIVED");
		filter.addAction("com.novell.messenger.android.STATUS_CHANGED");
		filter.addAction("com.novell.messenger.android.DISCONNECTED");
		filter.addAction("com.novell.messenger.android.CONNECTED");
		filter.addAction("com.novell.messenger.android.RECONNECTING");
		filter.addAction("com.novell.messenger.android.OTHER_INVITED");
		filter.addAction("com.novell.messenger.android.JOINED");
		filter.addAction("com.novell.messenger.android.LEFT");
		filter.addAction("com.novell.messenger.android.REJECTED");
		filter.addAction("com.novell.messenger.android.INVITED");
		filter.addAction("HISTORY_CHANGED");
		filter.addAction("SETTINGS_CHANGED");
		filter.addAction("UNTRUSTED_CERTIFICATE");
		filter.addAction("CLOSED");
		filter.addAction("com.novell.messenger.android.NEW_CONFIG_APPLIED");
		return filter;
	}

    /**
     * synchronized covers the check-then-assign on callbackHandler.
     */
    public synchronized RetainedFragment getCallbackHandler() {
        FragmentManager fm = getSupportFragmentManager();
        if(callbackHandler == null) {
            // find the retained fragment on activity restarts
            callbackHandler = (RetainedFragment) fm.findFragmentByTag(getCallbackHandlerTag());
            if (callbackHandler == null) {
                // add the fragment
                callbackHandler = new RetainedFragment();
                // commit() runs asynchronously, so a tag lookup right afterwards may not find the
                // fragment yet. The cached field covers calls made in the meantime.
                fm.beginTransaction().add(callbackHandler, getCallbackHandlerTag()).commit();
            }
        }
        return callbackHandler;
    }

    public String getCallbackHandlerTag() {
        // The tag is per concrete class; for DialogActivity it is
        // com.norberen.messenger.android.DialogActivityCallbackHandlerTag.
        return getClass().getName() + "CallbackHandlerTag";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        // Result code 1 is RESULT_FIRST_USER, not RESULT_OK (-1), and 3 marks an action result.
        // Other result codes are ignored.
        if (resultCode == 1)
            handleOkResult(requestCode, returnIntent);
        else if (resultCode == RESULT_CANCELED)
            handleCancelResult(requestCode, returnIntent);
        else if (resultCode == 3)
            handleActionResult(requestCode, returnIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate called.");

        // Starting the service, not just binding it, keeps it running across the unbind in onPause
        // until it is stopped.
        startService(new Intent(getApplicationContext(), NMService.class));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The receiver and the binding are released here and re-acquired in onResume, so the
        // service link exists only while the activity is resumed.
        unregisterStatusReceiver();
        unbindMessengerService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume called.");
        registerStatusReceiver();
        bindMessengerService();
        // A resumed activity may show dialogs again.
        stateSaved = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    /** Returns whether the service is bound or not. */
    public boolean isServiceBound() {
        return serviceBound;
    }

    protected boolean isStateSaved() {
        return stateSaved;
    }

    /**
     * Asynchronous callbacks check this before showing a toast or updating fragments.
     */
    public boolean isSafeToShowDialogs() {
        return !isFinishing() && !isStateSaved();
    }

    protected void clearIntent() {
        // An empty Intent has no extras, so a later login launch from onServiceConnected gets an
        // empty Bundle.
        setIntent(new Intent());
    }
}

/*
 * Builds a popup action menu whose items depend on a menu type. It shows the menu anchored to a
 * view and routes the picked item to contact, status, message or conversation operations. The
 * constructor fixes the items. Each show method installs its own click listener on the shared
 * QuickAction, so the last show call decides what a click does, and each acts only on the action
 * ids it switches on. Service-backed removals run asynchronously and report back through callbacks
 * bound to the activity's retained fragment.
 */
package com.norberen.messenger.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.norberen.messenger.android.database.Message;
import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.database.Conversation;
import com.norberen.messenger.android.database.MessengerDatabase;
import com.norberen.messenger.android.service.ContactList;
import com.norberen.messenger.android.service.CustomStatusData;
import com.norberen.messenger.android.service.NMService;
import com.novell.chat.PresenceStatus;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class QuickActionMenu {
    private final QuickAction quickAction;
    private final Resources resources;
    private final MessengerAbsActivity activity;

    public QuickActionMenu(FragmentActivity activity, int menuType) {
        // The cast throws ClassCastException for any FragmentActivity that is not a
        // MessengerAbsActivity.
        this.activity = (MessengerAbsActivity)activity;
        resources = activity.getResources();
        quickAction = new QuickAction(activity);
        buildMenuItems(menuType);
    }

    private FragmentActivity getActivity() {
        return activity;
    }

    // Action ids: 1 view, 2 add, 3 remove, 5 edit
    private void buildMenuItems(int menuType) {
        if(menuType == 0) {
            ActionItem detailsItem = new ActionItem(1, resources.getString(R.string.view_details),
                    resources.getDrawable(R.drawable.ic_action_details));
            quickAction.addActionItem(detailsItem);

            ActionItem removeContactItem = new ActionItem(3, resources.getString(R.string
                    .remove_contact),
                    resources.getDrawable(R.drawable.ic_action_delete));
            quickAction.addActionItem(removeContactItem);
        } else if(menuType == 1) {
            ActionItem detailsItem = new ActionItem(1,
                    resources.getString(R.string.view_details),
                    resources.getDrawable(R.drawable.ic_action_details));
            quickAction.addActionItem(detailsItem);
            ActionItem removeContactItem = new ActionItem(3, resources.getString(R.string
                    .remove),
                    resources.getDrawable(R.drawable.ic_action_delete));
            quickAction.addActionItem(removeContactItem);
        } else if(menuType == 2 ||
                menuType == 3) {
            ActionItem removeContactItem = new ActionItem(3, resources.getString(R.string
                    .remove),
                    resources.getDrawable(R.drawable.ic_action_delete));
            quickAction.addActionItem(removeContactItem);
        } else if(menuType == 4) {
            ActionItem detailsItem = new ActionItem(1, resources.getString(R.string.view_details),
                    resources.getDrawable(R.drawable.ic_action_details));
            quickAction.addActionItem(detailsItem);
        } else if(menuType == 6) {
            ActionItem detailsItem = new ActionItem(1, resources.getString(R.string.view_details),
                    resources.getDrawable(R.drawable.ic_action_details));
            quickAction.addActionItem(detailsItem);
            ActionItem addToContactsItem = new ActionItem(2, resources
                    .getString(R.string.add_contact),
                    resources.getDrawable(R.drawable.ic_action_add));
            quickAction.addActionItem(addToContactsItem);
        } else if (menuType == 5) {
            ActionItem detailsItem = new ActionItem(1, resources.getString(R.string
                    .view_conversation),
                    resources.getDrawable(R.drawable.ic_action_details));
            quickAction.addActionItem(detailsItem);
        } else if(menuType == 7) {
            ActionItem editItem = new ActionItem(5, resources.getString(R.string.edit),
                    resources.getDrawable(R.drawable.ic_action_edit));
            quickAction.addActionItem(editItem);
            ActionItem removeItem = new ActionItem(3, resources.getString(R.string.remove),
                    resources.getDrawable(R.drawable.ic_action_delete));
            quickAction.addActionItem(removeItem);
        }
        quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    private void addContact(final Contact contact) {
        // Needs the service to be connected, since getMessengerService() is null before that. With
        // at least one group, the user picks a folder in a dialog. With none, the contact is added
        // with a null folder, and AddContactCallback reports that with the no-folder message.
        if(((MessengerAbsActivity)getActivity()).getMessengerService().getContactList().getGroupCount() > 0) {
            FolderPickerDialogFragment.newInstance(2, contact).show(
                    getActivity().getSupportFragmentManager(), "ChooseContacts");
        } else {
            ((MessengerAbsActivity)getActivity()).addContact(contact, null);
        }
    }

    /**
     * Reports removeContactFromGroup results. Like AddContactCallback, it finds the activity
     * through the retained fragment and stays silent when the fragment is detached or the state is
     * saved.
     */
    private static class RemoveContactCallback extends FragmentCallback<Void> {
        private final Contact contact;
        private final String folderName;

        public RemoveContactCallback(Contact contact, String folderName, RetainedFragment
                callbackHandler) {
            super(callbackHandler);
            this.contact = contact;
            this.folderName = folderName;
        }

        @Override
        public void onError(int errorCode, Throwable error) {
            MessengerAbsActivity activity = (MessengerAbsActivity)getFragment().getActivity();
            if(activity == null || !activity.isSafeToShowDialogs()) return;

            // The failure code is shown in hex; for example, 255 is shown as 0xff.
            String err = String.format(activity.getResources()
                    .getString(R.string.error_adding_contact), String.format("%#x", errorCode));
            Toast.makeText(activity, err, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSuccess(Void result) {
            MessengerAbsActivity activity = (MessengerAbsActivity)getFragment().getActivity();
            if(activity == null || !activity.isSafeToShowDialogs()) return;
            String str = String.format(activity.getResources().getString(R.string.removed_contact),
                    contact.getDisplayName());
            Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();

            ContactListFragment contactListFragment = (ContactListFragment)activity.getSupportFragmentManager()
                    .findFragmentById(R.id.contactListFragment);
            if(contactListFragment != null) {
                // The contact is removed from the local repository for the same folder the service
                // was asked about, which may be null, and then the list is redrawn.
                contactListFragment.getContactRepository().removeContact(contact, folderName);
                contactListFragment.reloadData();
            }
        }
    }

    private void removeContactFromGroup(final Contact contact, final int groupPosition, final int
            childPosition) {
        String folderName = null;
        ContactListFragment contactListFragment = (ContactListFragment)getActivity().
                getSupportFragmentManager()
                .findFragmentById(R.id.contactListFragment);

        // The folder name is only used when the contact was picked inside a folder
        Object groupItem;
        // The assignment inside the condition runs only when the fragment exists. A childPosition
        // of -1 means the group row itself was tapped, so no folder is taken from it.
        if(contactListFragment != null &&
                ((groupItem = contactListFragment.getAdapter().getGroup(groupPosition)) instanceof ContactList.ContactGroup)
                && childPosition != -1) {
            ContactList.ContactGroup group = (ContactList.ContactGroup)groupItem;
            folderName = group.getName();
        }

        // folderName is passed on as null when no folder applies.
        activity.getMessengerService().removeContactFromGroup(contact, folderName,
                new RemoveContactCallback(contact, folderName, activity.getCallbackHandler()));
    }

    private void confirmLeaveConversation(final Conversation conversation) {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.leave_conversation_confirmation)
                .setPositiveButton(R.string.confirm_remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both this confirm path and the direct path in showConversationMenu call
                        // clearConversationIfDeleted before leaveConversation.
                        MessengerMain.clearConversationIfDeleted(activity, conversation);
                        MessengerMain.leaveConversation(getActivity(), conversation);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setTitle(R.string.leave_conversation).create().show();
    }

    private void openMessage(Contact contact, Message
            message) {
        long contactId = contact.getContactsId();
        MessengerDatabase db = MessengerDatabase
                .getInstance(getActivity());
        // A contactsId of -1 marks a contact without a local row. It is saved first so it exists
        // in the database before the conversation is looked up by the same DN.
        if (contactId == -1) {
            db.saveContact(contact.getContactDn(), contact.getDisplayName(), contact.getPresence(),
                    contact.getStatusMessage());
        }

        int conversationId = db.loadConversationForContact(contact.getContactDn());
        // The message is passed along with the conversation id it belongs to.
        MessengerMain.openConversation(getActivity(), conversationId, message);
    }

    private void openStatusEditor(PresenceStatus status) {
        Intent i = new Intent(activity, StatusEditActivity.class);
        CustomStatusData sd = new CustomStatusData(status);
        i.putExtra("custom_status", sd);
        // The result comes back to the hosting activity's onActivityResult with request code 4.
        activity.startActivityForResult(i, 4);
    }

    private static class RemoveStatusCallback extends FragmentCallback<Void> {
        private final PresenceStatus status;

        public RemoveStatusCallback(PresenceStatus status, RetainedFragment callbackHandler) {
            super(callbackHandler);
            this.status = status;
        }

        @Override
        public void onError(int errorCode, Throwable error) {
            MessengerAbsActivity activity = (MessengerAbsActivity)getFragment().getActivity();
            if(activity == null || !activity.isSafeToShowDialogs()) return;

            String err = String.format(activity.getResources()
                            .getString(R.string.error_removing_status),
                    String.format("%#x", errorCode));
            Toast.makeText(activity, err, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSuccess(Void result) {
            MessengerAbsActivity activity = (MessengerAbsActivity)getFragment().getActivity();
            if(activity == null || !activity.isSafeToShowDialogs()) return;
            // If the status window is hosted, it is refilled from the service's current custom
            // status list rather than edited in place.
            String statusRemoved = String.format(activity.getResources().
                            getString(R.string.removed_status),
                    status.getName());
            Toast.makeText(activity, statusRemoved, Toast.LENGTH_SHORT).show();

            StatusWindowFragment swf = (StatusWindowFragment)activity.getSupportFragmentManager()
                    .findFragmentById(R.id.statusWindowFragment);
            if(swf != null) {
                swf.setStatuses(activity.getMessengerService().getCustomStatuses());
            }
        }
    }

    private void removeStatus(PresenceStatus status) {
        // Needs the service to be connected.
        NMService service = activity.getMessengerService();
        service.removeCustomStatus(status, new RemoveStatusCallback(status, activity.getCallbackHandler()));
    }

    public void showStatusMenu(View anchor, final PresenceStatus status) {
        // Handles remove (3) and edit (5), the two ids that menu type 7 provides.
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(final QuickAction source, int pos, int actionId) {
                switch(actionId) {
                    case 3: {
                        removeStatus(status);
                        break;
                    }
                    case 5: {
                        openStatusEditor(status);
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        quickAction.show(anchor);
    }

    public void showContactMenu(View anchor, final Contact contact) {
        // Handles details (1) and add (2); other ids are ignored here.
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(final QuickAction source, int pos, int actionId) {
                switch(actionId) {
                    case 1: {
                        MessengerMain.openContactDetails(getActivity(), contact);
                        break;
                    }
                    case 2: {
                        addContact(contact);
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        quickAction.show(anchor);
    }

    public void showMessageMenu(View anchor, final Contact contact, final Message message) {
        // Only id 1 acts; it opens the conversation for this contact with the given message.
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(final QuickAction source, int pos, int actionId) {
                switch(actionId) {
                    case 1: {
                        openMessage(contact, message);
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        quickAction.show(anchor);
    }

    /**
     * Remove (3) is passed to removeContactFromGroup together with the tapped positions.
     */
    public void showGroupContactMenu(View anchor, final Contact contact, final int
            groupPosition,
                                     final int childPosition) {
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(final QuickAction source, int pos, int actionId) {
                switch(actionId) {
                    case 1: {
                        MessengerMain.openContactDetails(getActivity(), contact);
                        break;
                    }
                    case 3: {
                        removeContactFromGroup(contact, groupPosition, childPosition);
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        quickAction.show(anchor);
    }

    public void showConversationMenu(View anchor, final Conversation conversation) {
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(final QuickAction source, int pos, int actionId) {
                switch(actionId) {
                    case 1: {
                        // The details item opens the other participant stored for this
                        // conversation in the local database.
                        MessengerDatabase database = MessengerDatabase
                                .getInstance(
                                getActivity());
                        Contact contact = database.getOtherParticipant(conversation
                                .getId());
                        MessengerMain.openContactDetails(getActivity(), contact);
                        break;
                    }
                    case 3: {
                        // Only an active group conversation asks for confirmation first.
                        // One-to-one conversations and inactive group conversations are cleared
                        // and left at once.
                        if(conversation.isGroup() && conversation.isActive()) {
                            confirmLeaveConversation(conversation);
                        }
                        else {
                            MessengerMain.clearConversationIfDeleted(activity, conversation);
                            MessengerMain.leaveConversation(activity, conversation);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        quickAction.show(anchor);
    }
}

/*
 * Shows a list dialog of actions for one message and reports the chosen action to the host
 * activity. newInstance packs the message and its ids into the fragment arguments. onCreateDialog
 * picks the option array by whether the message is the user's own. On a tap, it writes the action
 * string into that same arguments bundle and then calls the activity's onPositiveClick with the
 * dialog id. The host activity is cast to DialogActionListener, so it must implement that
 * interface.
 */
package com.norberen.messenger.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.norberen.messenger.android.database.Message;

public class MessageOptionsDialogFragment extends DialogFragment {
    private DialogActionListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final int dialogId = args.getInt("dialog_id");
        final boolean isMyMessage = args.getBoolean("message_options");

        listener = (DialogActionListener)getActivity();

        int arrayId = isMyMessage? R.array.messageOptionsForSelf: R.array.messageOptionsForOthers;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        .setItems(arrayId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                String action = MessageOption.actionFor(which, isMyMessage);
                // The listener receives only the fragment and the id, so it must read the choice
                // from the fragment's arguments under message_action.
                args.putString("message_action", action);
                listener.onPositiveClick(MessageOptionsDialogFragment.this, dialogId);
            }
        });
        builder.setTitle(R.string.message_options);

        return builder.create();
    }

    public static MessageOptionsDialogFragment newInstance(int fragId, int dialogId, int conversationId,
                                                           Message addedMessage, boolean isMyMessage) {

        MessageOptionsDialogFragment dialog = new MessageOptionsDialogFragment();

        final Bundle extras = new Bundle();
        extras.putParcelable("message_obj", addedMessage);
        extras.putInt("dialog_id", dialogId);
        extras.putInt("conversationId", conversationId);
        extras.putBoolean("message_options", isMyMessage);
        extras.putInt("frag_id", fragId);
        dialog.setArguments(extras);

        return dialog;
    }

    public enum MessageOption {
        CopyText(0, R.string.copy_text)
        , Resend(1, R.string.resend)
        , Delete(2, R.string.delete);
        int value;

        MessageOption(int value, int resId) {
            this.value = value;
        }

        // Positions follow the item order of the option arrays.
        public static String actionFor(int position, boolean mine) {
            // A position with no mapping gives the empty string, for example 3 for own messages or
            // 2 for others.
            String action = "";
            if (mine) {
                // Own messages list resend first, so 0 is resend, 1 copy and 2 delete. Other
                // people's messages have no resend, so 0 is copy and 1 delete.
                if (position == 0) {
                    action = "message_action_resend";
                } else if (position == 1) {
                    action = "message_action_copy";
                } else if (position == 2) {
                    action = "message_action_delete";
                }
            } else {
                if (position == 0) {
                    action = "message_action_copy";
                } else if (position == 1) {
                    action = "message_action_delete";
                }
            }

            return action;
        }
    }
}

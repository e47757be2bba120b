/*
 * Builds an alert dialog whose title, icon, message and button labels are passed as resource IDs
 * and text in the fragment arguments. The static factories pack the values into a Bundle, and
 * onCreateDialog reads them back, picks a listener and builds the AlertDialog. The listener is the
 * fragment found by tag when a tag is given, otherwise the fragment found by ID, otherwise the
 * hosting activity. Each button click passes the dialog ID, so one listener can tell several
 * dialogs apart.
 */
package com.norberen.messenger.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

public class ActionDialogFragment extends DialogFragment {

    /**
     * Set in onCreateDialog rather than in the factory, so it is looked up again each time the
     * dialog is rebuilt; the target must implement DialogActionListener or the cast throws
     * ClassCastException.
     */
    DialogActionListener callback;

    public static ActionDialogFragment newInstance(int fragID, int dialogID,
                                                   int imageResourceID, int titleID, String message,
                                                   int positiveID, int negativeID) {
        // An empty tag makes onCreateDialog fall back to finding the target fragment by fragID.
        return newInstanceWithTag(fragID, "", dialogID, imageResourceID,
                titleID, message, positiveID, negativeID);
    }
    public static ActionDialogFragment newInstanceWithTag(int fragID, String fragTag, int dialogID,
                                                          int imageResourceID, int titleID,
                                                          String message, int positiveID,
                                                          int negativeID) {
        ActionDialogFragment frag =  new ActionDialogFragment();

        Bundle args = new Bundle();
        args.putInt("frag_id", fragID);
        args.putString("frag_tag", fragTag);
        args.putInt("title", titleID);
        args.putInt("dialog_id", dialogID);
        args.putInt("icon", imageResourceID);
        args.putString("message", message);
        args.putInt("positive_button", positiveID);
        args.putInt("negative_button", negativeID);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Bundle args = getArguments();

        final int fragID = args.getInt("frag_id");
        final int titleID = args.getInt("title");
        final int dialogID = args.getInt("dialog_id");
        String message = args.getString("message");
        int positiveID = args.getInt("positive_button");
        int negativeID = args.getInt("negative_button");
        int icon = args.getInt("icon");
        String fragTag = args.getString("frag_tag");
        Fragment frag;

        // TextUtils.isEmpty treats both null and "" as empty, so the tag lookup is used only when
        // the tag has text.
        if (!TextUtils.isEmpty(fragTag))
            frag =  getActivity().getSupportFragmentManager().findFragmentByTag(fragTag);
        else
            frag = getActivity().getSupportFragmentManager().findFragmentById(fragID);

        if (frag != null)
            callback = (DialogActionListener)frag;
        else
            callback = (DialogActionListener)getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(positiveID, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        callback.onPositiveClick(ActionDialogFragment.this, dialogID);
                    }
                });

        // A value of 0 or below means no negative button, so negativeID 0 gives a dialog with only
        // a positive button.
        if (negativeID > 0) {
            builder.setNegativeButton(negativeID, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    callback.onNegativeClick(ActionDialogFragment.this, dialogID);
                }
            });
        }

        // The title and icon follow the same rule: 0 leaves the builder without a title or icon.
        if (titleID > 0)
            builder.setTitle(titleID);

        if (icon > 0)
            builder.setIcon(icon);
        // Create the AlertDialog object and return it
        return builder.create();
    }
}

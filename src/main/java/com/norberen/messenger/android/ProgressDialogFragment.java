/*
 * Builds a non-cancelable ProgressDialog from arguments that newInstance packs: a title resource
 * id, an icon resource id and a message string. Its Cancel button reports to the host activity,
 * which must implement DialogActionListener, passing this fragment and the code 5.
 */
package com.norberen.messenger.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment 
{
	public static ProgressDialogFragment newInstance(int icon, int title, String message) 
	{
		ProgressDialogFragment frag = new ProgressDialogFragment();
	    Bundle args = new Bundle();
	    args.putInt("title", title);
	    args.putInt("icon", icon);
	    args.putString("message", message);		    
	    frag.setArguments(args);
	    return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
	    Bundle params = getArguments();
	    // The -1 default, and any negative id passed in, skips setTitle; the icon below follows
	    // the same rule.
	    int title = params.getInt("title", -1);
	    String message = params.getString("message");
	    int icon = params.getInt("icon", -1);
	    
	    ProgressDialog dialog = new ProgressDialog(getActivity());	
	    
	    if(title > -1)
	    {
	    	dialog.setTitle(title);
	    }
	    
	    if(icon > -1)
	    {
	    	dialog.setIcon(icon);
	    }
	    
	    // The cast runs when the dialog is built, so a host that does not implement
	    // DialogActionListener throws ClassCastException here rather than on click.
	    final DialogActionListener listener = (DialogActionListener)getActivity();	    
	    
	    dialog.setMessage(message);
	    // On the fragment, which sets the dialog's flag from its own when the dialog is shown.
	    setCancelable(false);
	    dialog.setCanceledOnTouchOutside(false);
	    
	    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	    
			@Override
			public void onClick(DialogInterface dialog, int which) {				    
				listener.onNegativeClick(ProgressDialogFragment.this, 5);
			}
		});
	    
	    return dialog;
	}		
}

/*
 * Binds rows of a participants cursor to the participant layout. Each row's contact is drawn
 * through ViewUtils.bindContact, and a parenthetical tag is chosen from the row's pending and
 * active columns. The count and ids come straight from the cursor, and a missing cursor gives zero
 * rows.
 */
package com.norberen.messenger.android;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.util.ViewUtils;

public class ParticipantCursorAdapter extends CursorAdapter {

	public ParticipantCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(R.layout.participant, null);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		int pending = cursor.getInt(cursor.getColumnIndex("pending"));
		int active = cursor.getInt(cursor.getColumnIndex("active"));
		
		TextView text = (TextView)view.findViewById( R.id.parentheticalText);		
		text.setVisibility( View.VISIBLE);
		
		// Example: pending 1 shows the pending label whatever active is. Pending 0 with active 0
		// shows left. Pending 0 with active 1 hides the tag, which was made visible above because
		// a reused view may have been hidden earlier.
		if (pending == 1)
			text.setText( context.getResources().getString( R.string.pending));
		else if (active == 0 && pending == 0)		
			text.setText( context.getResources().getString( R.string.left));
		else
		{
			text.setVisibility( View.GONE);
		}		
			
		TextView name = (TextView)view.findViewById( R.id.displayNameText);
		ImageView image = (ImageView)view.findViewById( R.id.presenceImageView);
		
		// The Contact is built from the cursor row that CursorAdapter has already moved to this
		// item's position.
		ViewUtils.bindContact(context, image, name, null, new Contact(cursor));
		
		View button = view.findViewById( R.id.quickActionButton);
		if (button != null)
			button.setVisibility( View.GONE);
	}

	@Override
	public int getCount() {		
		Cursor cursor = getCursor();		
		return cursor != null ? cursor.getCount() : 0;
	}

	/**
	 * Reads _id from the row that getItem moved the cursor to, and returns -1 when no cursor is
	 * attached.
	 */
	@Override
	public long getItemId(int position) {
		Cursor cursor = (Cursor)getItem(position);
		return cursor != null ? cursor.getLong( cursor.getColumnIndex("_id")) : -1;
	}

	@Override
	public boolean isEmpty() {
		// True only when there is no cursor, so a cursor with zero rows still counts as not empty.
		return getCursor() == null;
	}
}

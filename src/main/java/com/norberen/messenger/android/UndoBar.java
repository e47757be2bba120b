package com.norberen.messenger.android;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * UndoBar displays an undo button for some period of time, and provides an interface for
 * responding to the user touching the undo button.
 */
public class UndoBar
{
	private final Resources resources;
	private View view;
	private TextView messageText;
	/**
	 * Generation counter: every schedule or dismiss bumps it, so only the most recent delayed
	 * dismiss takes effect.
	 */
	private int undoVersion = 0;
	private UndoListener listener;

	private List<Parcelable> removedItems;

	public UndoBar(View rootView, UndoListener listener)
	{
		this.view = rootView;
		this.listener = listener;
		this.resources = rootView.getContext().getResources();
		removedItems = new ArrayList<Parcelable>();

		this.view.setOnTouchListener(new View.OnTouchListener()
		{
			@Override public boolean onTouch(View v, MotionEvent event)
			{
				// Keep the undobar open for a bit longer, so the user can read what is going on here and hit undo.
				scheduleAutoDismiss();
				return true;  // Don't treat this as a click, so things below never process this event.
			}
		});
		this.view.findViewById(R.id.undoButton).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				// dismiss() clears this same list right after onUndo returns, so the listener must
				// not keep the reference.
				UndoBar.this.listener.onUndo(removedItems);
				UndoBar.this.dismiss();
			}
		});

		messageText = (TextView) UndoBar.this.view.findViewById(R.id.undoText);
	}

	/**
	 * Dismisses the UndoBar after a few seconds as long as no other calls to dismiss the bar
	 * ({@link #dismiss}) are made
	 */
	private void scheduleAutoDismiss()
	{
		// After two quick addUndoItem calls the first runnable holds 1, undoVersion is 2, and only
		// the second dismisses.
		final int version = ++undoVersion;
		Handler handler = view.getHandler(); // null while the view is not attached to a window
		// While the view is detached no auto-dismiss is scheduled, and the bar stays until
		// dismiss() is called.
		if (handler != null)
		{
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (version == undoVersion)
						dismiss();
				}
			}, 6000);
		}
	}

	public void dismiss()
	{
		removedItems.clear();
		view.setVisibility(View.GONE);
		undoVersion++; // Yes, increment it to be sure the delayed action doesn't do anything.
	}

	public interface UndoListener
	{
		/**
		 * Called when an undo was requested
		 */
		void onUndo(List<Parcelable> list);
	}

	public void addUndoItem(int pluralResId, Parcelable item)
	{
		removedItems.add(item);
		view.setVisibility(View.VISIBLE);

		// The count covers every item added since the last dismiss.
		messageText.setText(resources.getQuantityString(pluralResId, removedItems.size(), removedItems.size()));

		// Each call keeps the bar visible for a few seconds more.
		scheduleAutoDismiss();
	}
}

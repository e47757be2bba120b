/*
 * Shows a drop-down PopupWindow, anchored to a given view, that lists one conversation's
 * participants from MessengerDatabase. The constructor builds the window and its outside-touch and
 * dismiss handlers, then builds the list content through initContent. showAt applies the window
 * settings, which reloads the participant cursor, then displays the window. Tapping a row looks up
 * that participant's contact, opens its details and dismisses the popup, and every dismissal drops
 * the adapter's cursor.
 */
package com.norberen.messenger.android;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.database.MessengerDatabase;

public class ParticipantPopup {

	private FragmentActivity activity;
	private int displayMode;
	/**
	 * The conversation whose participants refreshList queries on every show.
	 */
	private int conversationId = -1;
	private MessengerDatabase dbHelper;
	
    private View contentView;
    /**
     * When this is null, applyPopupSettings installs an empty BitmapDrawable as the window
     * background.
     */
    private Drawable background = null;
    private final WindowManager windowManager;
    protected final View anchorView;

    private ParticipantCursorAdapter listAdapter = null;
    
    public ParticipantPopup (FragmentActivity context, int mode, int conversationId, View anchorView ) {
    	
        activity = context;
        this.displayMode = mode;
        this.conversationId = conversationId;
        
        dbHelper = MessengerDatabase.getInstance(context);
                
        this.anchorView = anchorView;
        popupWindow = new PopupWindow(context);

        // when a touch even happens outside of the window
        // make the window go away
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            // Only ACTION_OUTSIDE is consumed and dismisses the window. Every other touch returns
            // false so the popup handles it normally.
            public boolean onTouch(View v, MotionEvent event) {
            	boolean result = false;
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    result = true;
                }
                return result;
            }
        });
        // However it is dismissed, the participants cursor is closed.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                listAdapter.changeCursor(null);
            }
        });

        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        // This call must come after popupWindow is created, because setContentView writes to it.
        // It also creates listAdapter, which the dismiss listener and refreshList both use.
        initContent();
    }

    /**
     * Maps a tapped row to a Contact through its _id column. The click handler allows for a null
     * result.
     */
    private Contact participantFromCursor( Cursor c)
    {
    	int id = c.getInt(c.getColumnIndex("_id"));		
    	return dbHelper.getContactForAccount( id);    	
    }
    
    
    private void openParticipant( Contact contact)
    {
    	MessengerMain.openContactDetails(getActivity(), contact);
    }

    /**
     * Throws IllegalStateException when there is no content view. Otherwise it reloads the
     * participants before every show, so reopening reflects current data, then sets a wrap-content
     * size, focus and touch handling.
     */
    private void applyPopupSettings() {
        if (contentView == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }
        
        refreshList();
        
        if (background == null) {
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        } else {
            popupWindow.setBackgroundDrawable(background);
        }

        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        // Outside touchability lets the touch interceptor receive ACTION_OUTSIDE and dismiss the
        // window.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(contentView);        
    }

    /**
     * Initialize the popup window Content
     */
    protected void initContent() {
    	
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.popup_participant_layout, null);
        
        ListView listView = (ListView) layout.findViewById(R.id.conversationList);
        
        // The adapter starts without a cursor; refreshList attaches one each time the popup is
        // shown.
        listAdapter = new ParticipantCursorAdapter(layout.getContext(), null, 0);
        
        listView.setAdapter(listAdapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = listAdapter.getItem(position);
				// getItem returns the cursor positioned at the tapped row, or null when no cursor
				// is attached.
				if (item != null && item instanceof Cursor)
				{					
					Contact contact = participantFromCursor((Cursor)item);
					if (contact != null)
						openParticipant(contact);
					// Dismissing fires onDismiss, which drops the cursor, so the contact must be
					// read before this call. The popup closes even when no contact was found.
					dismiss();
				}
				
			}        	
        });                
        
        
        setContentView(layout);
    }

    /**
     * Show the popup window
     */
    public void showAt(int x, int y) {
    	
        // Apply the settings
        applyPopupSettings();

        // Settings, including the participant reload, are applied on every show. x and y then
        // offset the window from its default place under the anchor.
        popupWindow.setAnimationStyle( R.style.Animations_PopDownMenu);

        // Display the window
        popupWindow.showAsDropDown( anchorView, x, y);
    }

    /**
     * Set the view displayed by the popup window.
     *
     * @param root the content view
     */
    public void setContentView(View root) {
        this.contentView = root;
        popupWindow.setContentView(contentView);
    }

    /**
     * Queries a fresh participants cursor for conversationId and hands it to the adapter, which
     * closes any previous cursor.
     */
    protected void refreshList()
    {
    	Cursor cursor = dbHelper.queryParticipantsCursor(conversationId);
    	listAdapter.changeCursor(cursor);
    	listAdapter.notifyDataSetChanged();    	
    }
    
    public void show()
    {
    	showAt(0, 0);
    }
    
    public void dismiss()
    {
    	popupWindow.dismiss();
    }    
    
    private final PopupWindow popupWindow;

	public FragmentActivity getActivity() {
		return activity;
	}        
}

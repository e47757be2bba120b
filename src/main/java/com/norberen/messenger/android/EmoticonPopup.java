/*
 * Shows the emoticon buttons in a popup window next to an anchor view and reports the tapped
 * button's id to an EmoticonListener. The constructor creates the window, installs a touch
 * interceptor that dismisses it on outside touches, and builds the content with initContent. Each
 * show first runs prepareWindow to apply size, focus and background, then places the window above
 * the anchor, or below it when there is not enough room above.
 */
package com.norberen.messenger.android;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;

public class EmoticonPopup {
    protected final View anchor;
    private final PopupWindow popupWindow;
    private View      contentView;
    private final WindowManager  windowManager;
    private Drawable  background = null;
    EmoticonListener listener = null;
    private FragmentActivity activity;
    
    public EmoticonPopup(FragmentActivity activity, View anchor, EmoticonListener listener) {
        this.activity = activity;
        this.anchor = anchor;
        this.popupWindow = new PopupWindow(activity);
        this.listener = listener;

        // Consuming ACTION_OUTSIDE closes the popup when the user touches anywhere else. Other
        // events pass on to the content.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();

                    return true;
                }

                return false;
            }
        });

        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        // Runs last because initContent gives its view to popupWindow through setContentView, so
        // the window must already exist.
        initContent();
    }

    private void prepareWindow() {
        // initContent sets the content during construction, so this only fails after
        // setContentView was given null.
        if (contentView == null)
            throw new IllegalStateException("setContentView was not called with a view to display.");

        onPrepare();

        // When no background was given, an empty BitmapDrawable is set, so the window always has a
        // background drawable.
        if (background == null) {
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        } else {
            popupWindow.setBackgroundDrawable(background);
        }

        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        // Outside touchability makes the window receive the ACTION_OUTSIDE events that the
        // interceptor reacts to.
        popupWindow.setOutsideTouchable(true);

        popupWindow.setContentView(contentView);
    }

    /** 
     * Inflates the emoticon buttons, attaches a click listener to each of them
     * and uses the result as the popup content.
     */
    protected void initContent() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(FragmentActivity.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, because the popup window hosts the view rather than a view
        // hierarchy.
        View view = inflater.inflate(R.layout.emoticons_fragment, null);
        assert(view != null);

        ImageButton button = null;
        // Each of the twelve buttons gets its own listener that forwards the button's view id, and
        // EmoticonParser.fromButtonId maps those ids back to emoticons.
        button = (ImageButton)view.findViewById(R.id.smileButton);
        button.setOnClickListener(new EmoticonClickListener());
        
        button = (ImageButton)view.findViewById(R.id.bigsmileButton);
        button.setOnClickListener(new EmoticonClickListener());
        
        button = (ImageButton)view.findViewById(R.id.frownButton);
        button.setOnClickListener(new EmoticonClickListener());
        
        button = (ImageButton)view.findViewById(R.id.angryButton);
        button.setOnClickListener(new EmoticonClickListener());
        
        button = (ImageButton)view.findViewById(R.id.winkButton);
        button.setOnClickListener(new EmoticonClickListener());
        
        button = (ImageButton)view.findViewById(R.id.cryingButton);
        button.setOnClickListener(new EmoticonClickListener());
        
        button = (ImageButton)view.findViewById(R.id.embarrassedButton);
        button.setOnClickListener(new EmoticonClickListener());
        
        button = (ImageButton)view.findViewById(R.id.innocentButton);
        button.setOnClickListener(new EmoticonClickListener());
        
        button = (ImageButton)view.findViewById(R.id.lipsaresealedButton);
        button.setOnClickListener(new EmoticonClickListener());
        
        button = (ImageButton)view.findViewById(R.id.surprisedButton);
        button.setOnClickListener(new EmoticonClickListener());
        
        button = (ImageButton)view.findViewById(R.id.undecidedButton);
        button.setOnClickListener(new EmoticonClickListener());
        
        button = (ImageButton)view.findViewById(R.id.footinmouthButton);
        button.setOnClickListener(new EmoticonClickListener());
        
        setContentView(view);
    }

    public void showAt(int xOffset, int yOffset) {
        prepareWindow();
        popupWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Center);

        int[] location = new int[2] ;

        anchor.getLocationOnScreen(location);

        // These are the anchor's bounds in screen coordinates.
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

        // Measuring first gives the popup's height, which decides whether it fits above the
        // anchor.
        contentView.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        int rootWidth   = contentView.getMeasuredWidth();
        int rootHeight  = contentView.getMeasuredHeight();

        int screenWidth = windowManager.getDefaultDisplay().getWidth();

        int xPos = anchorRect.left + xOffset;
        // By default the left edges line up and the popup's bottom sits at the anchor's top, both
        // shifted by the offsets.
        int yPos = anchorRect.top  - rootHeight + yOffset;

        // display on bottom
        if (rootHeight > anchorRect.top) {
            // A popup taller than the space above the anchor moves below it. With anchor top 300,
            // bottom 360 and height 400, yPos becomes 360 plus yOffset, while with height 200 it
            // stays at 100.
            yPos = anchorRect.bottom + yOffset;
        } 

        popupWindow.showAtLocation(this.anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }

    public void setContentView(View root) {
        contentView = root;
        popupWindow.setContentView(root);
    }

    /**
     * If set, will be called when the PopupWindow is shown.
     */
    protected void onPrepare() {
    }

    /**
     * Shows the popup above or below the anchor view without an offset.
     */
    public void show() {
        showAt(0, 0);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }
    
    class EmoticonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The listener gets the tapped button's view id, and the popup closes after each pick.
            listener.onEmoticonSelected(v.getId());
            dismiss();
        }
    }
}

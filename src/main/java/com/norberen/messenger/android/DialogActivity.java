/*
 * Lets an activity show either as a normal screen or, when it has no action bar, as a centered
 * dialog window. Every setContentView path goes through the View overload. In dialog mode that
 * overload wraps the content in a DialogFrameLayout and sizes the window before passing it to the
 * superclass. setTitle and setActionButton then look up views inside that frame.
 * enableOutsideTouch makes ACTION_OUTSIDE events arrive, and onTouchEvent turns them into
 * finish().
 */
package com.norberen.messenger.android;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shown as a dialog-style window whenever getSupportActionBar() returns null, otherwise as a normal activity.
 */
public class DialogActivity extends MessengerAbsActivity {

    @Override
    public void onStatusTick(long contactId) {
        // pass
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = false;
        // ACTION_OUTSIDE only arrives after enableOutsideTouch has set FLAG_WATCH_OUTSIDE_TOUCH.
        // The event is consumed and the activity closes, the way a tap outside a dialog would
        // close it.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            finish();
            consumed = true;
        } else {
            consumed = super.onTouchEvent(event);
        }
        return consumed;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating with a null parent and delegating gives resource layouts the same dialog
        // wrapping as views passed in directly.
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        if (isShownAsDialog()) {
            // The window width is 400dp capped at the screen width. For example, density 2.0 gives
            // 800px, which is trimmed to 720px on a 720px-wide screen. The window attributes are
            // changed before super.setContentView runs.
            view = wrapInDialogFrame(view);
            setDialogWidth(400);
            applyDialogLayout();
        }
        super.setContentView(view);
    }

    @Override
    public void setTitle(int titleId) {
        if (isShownAsDialog()) {
            // The dialogTitle TextView exists only after setContentView has wrapped the content,
            // so in dialog mode this must be called after setContentView.
            setDialogTitleRes(titleId);
        } else {
            super.setTitle(titleId);
        }
    }

    void setActionButton(int buttonId, View.OnClickListener listener) {
        if (isShownAsDialog()) {
            // Does nothing outside dialog mode. buttonId is a drawable resource id, and the
            // actionButton view must already be in the content set by setContentView.
            ImageView view = (ImageView) findViewById(R.id.actionButton);
            view.setImageDrawable(getResources().getDrawable(buttonId));
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(listener);
        }
    }

    protected void enableOutsideTouch() {
        if (isShownAsDialog()) {
            // Let touches outside the dialog pass on and report them as ACTION_OUTSIDE
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager
                    .LayoutParams.FLAG_NOT_TOUCH_MODAL);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams
                    .FLAG_WATCH_OUTSIDE_TOUCH);
        }
    }

    private boolean hasActionBar() {
        boolean present = false;
        if (getSupportActionBar() != null) {
            present = true;
        }
        return present;
    }

    private void applyDialogLayout() {
        WindowManager.LayoutParams params = getWindow().getAttributes();

        // We make the dialog only as big as it needs to be.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Set the gravity of the Dialog. This is the position of the dialog on the
        // available space
        getWindow().setGravity(Gravity.CENTER);
    }

    private boolean isShownAsDialog() {
        boolean shownAsDialog = false;
        if (!hasActionBar()) {
            shownAsDialog = true;
        }
        return shownAsDialog;
    }

    private ViewGroup wrapInDialogFrame(View view) {
        ViewGroup dialogFrame = new DialogFrameLayout(this, null, 400, 600);
        FrameLayout layout = (FrameLayout) dialogFrame.findViewById(R.id.dialogContentView);
        layout.addView(view);
        return dialogFrame;
    }

    private void setDialogWidth(int widthDp) {
        // The cast truncates toward zero; for example, 400dp at density 1.5 gives exactly 600px.
        int widthPx = (int) (widthDp * getResources().getDisplayMetrics().density);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        if (screenWidth < widthPx) {
            widthPx = screenWidth;
        }

        getWindow().getAttributes().width = widthPx;
    }

    private void setDialogTitleRes(int titleId) {
        TextView textView = (TextView) findViewById(R.id.dialogTitle);
        textView.setText(titleId);
    }
}

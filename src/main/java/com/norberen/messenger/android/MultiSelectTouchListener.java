/*
 * Turns a horizontal drag on a selectable list row into a swipe. Past the touch slop the row
 * follows the finger; on release past half its width it slides out and its position goes to the
 * callback, otherwise it slides back. The touch listener and the scroll listener from
 * getScrollListener share the paused flag, so both must be attached to the same list for a
 * touch-scroll to keep new swipes from starting.
 */
package com.norberen.messenger.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Swipe a list row sideways to select it: a row swiped past half its width slides out and its
 * list position is reported to the callback. Swiping is paused while the list scrolls.
 */
public class MultiSelectTouchListener implements View.OnTouchListener {
    private final ListView listView;
    private final MultiSelectCallback callback;
    private final int slop;
    private boolean paused;
    private float downX;
    /**
     * downPosition and downView hold the row pressed at ACTION_DOWN; downView is null when no
     * swipe can start.
     */
    private int downPosition = ListView.INVALID_POSITION;
    private View downView;
    private boolean swiping;

    public interface MultiSelectCallback {
        boolean canSelect(int position);

        void onItemsSelected(ListView listView, int[] positions);
    }

    public MultiSelectTouchListener(ListView listView, MultiSelectCallback callback) {
        this.listView = listView;
        this.callback = callback;
        // The system touch slop: a drag shorter than this still counts as a tap.
        this.slop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    public AbsListView.OnScrollListener getScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (paused) {
                    return false;
                }
                int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
                if (position != ListView.INVALID_POSITION && callback.canSelect(position)) {
                    downX = event.getRawX();
                    downPosition = position;
                    // getChildAt takes an index among the visible children, hence the offset by
                    // the first visible position.
                    downView = listView.getChildAt(position - listView.getFirstVisiblePosition());
                }
                // Returning false lets the list still get the down event for its own press, click
                // and scroll handling.
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (downView == null || paused) {
                    break;
                }
                float deltaX = event.getRawX() - downX;
                if (!swiping && Math.abs(deltaX) > slop) {
                    swiping = true;
                    // Once the swipe begins, the list may no longer take the gesture as a scroll,
                    // and the synthetic cancel ends the row's press so no click fires on release.
                    listView.requestDisallowInterceptTouchEvent(true);
                    // Cancels the row's press and click.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    downView.setTranslationX(deltaX);
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (downView == null) {
                    break;
                }
                final View row = downView;
                final int position = downPosition;
                float deltaX = event.getRawX() - downX;
                // Only a release can select; a cancel always slides the row back. For example, a
                // 600px row dragged 350px slides out to 600, while one dragged 250px returns to 0.
                boolean select = swiping && event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(deltaX) > row.getWidth() / 2;
                downView = null;
                downPosition = ListView.INVALID_POSITION;
                if (select) {
                    row.animate().translationX(deltaX > 0 ? row.getWidth() : -row.getWidth())
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    row.animate().setListener(null);
                                    // The translation is reset before the callback, so the row
                                    // view shows normally when the list reuses it.
                                    row.setTranslationX(0);
                                    callback.onItemsSelected(listView, new int[]{position});
                                }
                            });
                } else {
                    row.animate().translationX(0).setListener(null);
                }
                boolean wasSwiping = swiping;
                swiping = false;
                // Returning true after a swipe consumes the release, so the list does not treat it
                // as a click.
                return wasSwiping;
            }
        }
        return false;
    }
}

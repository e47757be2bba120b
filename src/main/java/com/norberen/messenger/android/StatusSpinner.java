/*
 * A spinner that, when its parent caps the width, shrinks to fit the selected item. onMeasure
 * first lets the base spinner measure. For an AT_MOST width, it then keeps the smallest of three
 * values: that measured width, the selected item's natural width plus a 24dp buffer, and the
 * parent's limit.
 */
package com.norberen.messenger.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

public class StatusSpinner extends Spinner {
    public StatusSpinner(Context context) {
        super(context, null);
    }

    /**
     * The mode argument is not used; this builds the same spinner as the one-argument constructor.
     */
    public StatusSpinner(Context context, int mode) {
        super(context, null);
    }

    public StatusSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public StatusSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    // Width of the selected item plus a 24dp buffer.
    int measureContentWidth(SpinnerAdapter adapter) {
        int ret = 0;
        // A missing or empty adapter gives 0, and onMeasure then sets the width to 0.
        if (adapter != null && adapter.getCount() != 0) {
            // UNSPECIFIED specs let the item report its natural size with no limit.
            int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            View itemView = adapter.getView(this.getSelectedItemPosition(), null, this);

            assert itemView != null;

            // The item view is given wrap_content layout params before measure if it has none.
            if (itemView.getLayoutParams() == null) {
                itemView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            itemView.measure(widthMeasureSpec, heightMeasureSpec);
            ret = Math.max(0, itemView.getMeasuredWidth());
            assert getResources() != null;
            final float buffer = 24.0F;
            // Density turns 24dp into pixels. At density 2.0 the buffer is 48px, so an item 100px
            // wide gives 148.
            float pixelDensity = getResources().getDisplayMetrics().density;
            pixelDensity *= buffer;
            ret += pixelDensity;
        }

        return ret;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Other width modes keep the base spinner's measurement.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            int width = Math.min(this.getMeasuredWidth(), measureContentWidth(this.getAdapter()));
            this.setMeasuredDimension(Math.min(width, MeasureSpec.getSize(widthMeasureSpec))
                    , this.getMeasuredHeight());
        }
    }
}

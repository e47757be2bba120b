/*
 * A LinearLayout that inflates the dialog_frame layout into itself and caps its own measured width
 * and height at sizes given in dp. The caps are converted to pixels once in the constructor.
 * onMeasure applies them by tightening the measure specs offered by the parent.
 */
package com.norberen.messenger.android;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class DialogFrameLayout extends LinearLayout {

    /**
     * A value of 0 or less means there is no cap for that dimension.
     */
    private int widthPx = 0;
    private int heightPx = 0;

    public DialogFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 600, 600);
    }

    public DialogFrameLayout(Context context, AttributeSet attrs, int widthDp, int heightDp) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dialog_frame, this);

        Resources res = getResources();
        assert (res != null);

        // For example, 400dp at density 2.0 gives 800px, and the 600dp default at density 1.5
        // gives 900px.
        widthPx = (int)(widthDp * res.getDisplayMetrics().density);
        heightPx = (int)(heightDp * res.getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int forcedWidthMeasureSpec = widthMeasureSpec;
        int sizeWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        // The cap applies only when it is smaller than the offered size. With widthPx 800 and 1080
        // offered, the spec becomes AT_MOST 800 even if it was EXACTLY. With 720 offered, it
        // passes through unchanged. An offered size of 0 is never replaced.
        if (widthPx > 0 && widthPx < sizeWidth) {
            forcedWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.AT_MOST);
        }

        int forcedHeightMeasureSpec = heightMeasureSpec;
        int sizeHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        if (heightPx > 0 && heightPx < sizeHeight) {
            forcedHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(heightPx, View.MeasureSpec.AT_MOST);
        }

        super.onMeasure(forcedWidthMeasureSpec, forcedHeightMeasureSpec);
    }
}

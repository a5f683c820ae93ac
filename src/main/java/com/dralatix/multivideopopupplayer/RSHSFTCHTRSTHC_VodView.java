/*
 * Lets the popup force the video surface to an exact pixel size. setFixedVideoSize stores the size
 * and asks for a new layout, and onMeasure then reports that size instead of VideoView's own
 * measurement.
 */
package com.dralatix.multivideopopupplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/** A VideoView that measures to the size given to setFixedVideoSize, once one is given. */
public class RSHSFTCHTRSTHC_VodView extends VideoView {
    private int fixedWidth;
    private int fixedHeight;

    public RSHSFTCHTRSTHC_VodView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFixedVideoSize(int width, int height) {
        fixedWidth = width;
        fixedHeight = height;
        // Without this, the stored size would only take effect at the next layout that happened
        // for another reason.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both sides must be positive; until then, or after a call with 0, the normal VideoView
        // measurement applies.
        if (fixedWidth > 0 && fixedHeight > 0) {
            setMeasuredDimension(fixedWidth, fixedHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

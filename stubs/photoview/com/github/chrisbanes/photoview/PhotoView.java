package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for PhotoView 2, which no registry here serves: it hands on to PhotoView 1.2.4
 * (uk.co.senab.photoview), which does the zooming. That view consumes taps itself, so a click
 * listener is routed to its view-tap listener.
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        setOnViewTapListener(listener == null ? null : new uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                listener.onClick(view);
            }
        });
    }
}

package com.selbero.azimov.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.MapView;

/**
 * Map view inside a scroll view. While scrolling is enabled the map keeps its touches, so dragging
 * pans the map instead of scrolling the parent.
 */
public class NestedScrollMap extends MapView {

    private boolean mScrollEnabled = false;

    public NestedScrollMap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollEnabled(boolean enabled) {
        mScrollEnabled = enabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mScrollEnabled && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }
}

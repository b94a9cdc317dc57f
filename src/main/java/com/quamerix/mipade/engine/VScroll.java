/*
 * Scrolls exactly like a ScrollView. Both touch entry points call the superclass first and return
 * its result unchanged, then log that boolean, which tells whether the event was consumed.
 */
package com.quamerix.mipade.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VScroll extends ScrollView {
    public VScroll(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VScroll(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The logged "moved" value is only the superclass's consumed flag, not a check of whether
        // the scroll position changed.
        boolean result = super.onTouchEvent(ev);
        Log.d(VScroll.class.getName(),"onTouchEvent, moved = " + result);
        return result;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Logging after dispatch means the child's and this view's handling have both already
        // happened when the line is written.
        boolean result = super.dispatchTouchEvent(ev);
        Log.d(VScroll.class.getName(),"dispatchTouchEvent, moved = " + result);
        return result;
    }
}

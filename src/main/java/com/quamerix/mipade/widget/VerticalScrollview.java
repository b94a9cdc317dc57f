/*
 * Scroll view with its vertical scrollbar and fading edge turned off that takes over a touch
 * stream only when the motion is more vertical than horizontal.
 */
package com.quamerix.mipade.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.radaee.view.PDFView;

public class VerticalScrollview extends ScrollView {
	
	
	private GestureDetector gestureDetector;
	
	
	
	public VerticalScrollview(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.setVerticalScrollBarEnabled(false);
		
		gestureDetector = new GestureDetector(context, new YScrollDetector());
		setFadingEdgeLength(0);
		
	}

	PDFView pdfView;
	public void setPdfView(PDFView pdfView){
		this.pdfView =pdfView;
	}
	View.OnTouchListener gestureListener;
	
	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            return Math.abs(distanceY) > Math.abs(distanceX); // Laterals swipes will be discarded.
        }
    }

	
	/**
	 * Both checks must agree. Because of &&, the detector sees the event only when ScrollView's
	 * own test has already returned true. A scroll of dx 10 and dy 3 makes onScroll return false,
	 * so that event is not intercepted.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev) && gestureDetector.onTouchEvent(ev);
	}



}

package com.quamerix.mipade.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that pages vertically (the pages of a multiscroll section): touches are fed to it
 * with x and y swapped, and each page is moved from its horizontal slot to a vertical one.
 * While disabled it does not page.
 */
public class VerticalViewPager extends ViewPager {

	public VerticalViewPager(Context context) {
		this(context, null);
	}

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPageTransformer(true, new PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				page.setTranslationX(-position * page.getWidth());
				page.setTranslationY(position * page.getHeight());
			}
		});
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	/**
	 * Rebuilds the pages after a jump.
	 */
	public void dataSetChanged() {
		if (getAdapter() != null)
			getAdapter().notifyDataSetChanged();
	}

	private MotionEvent swapXY(MotionEvent ev) {
		float width = getWidth();
		float height = getHeight();
		ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
		return ev;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isEnabled())
			return false;
		boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		swapXY(ev); // give the children the event as it was
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return isEnabled() && super.onTouchEvent(swapXY(ev));
	}
}

// Stand-in for CWAC TouchListView (com.commonsware.cwac.tlv, not available here): a ListView whose
// rows are dragged by their R.id.tlv_grabber view. Releasing reports drop(from, to) with the row
// under the pointer; a sideways fling (or a sideways move of more than half the width) reports
// remove(from) instead. No floating drag image. Drags start only while a listener is set.
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.quamerix.mipade.R;

/**
 * Tracks one drag at a time: a press on a visible grabber claims the gesture, and the release
 * decides between remove and drop, while a cancel ends it with no callback.
 */
public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener dropListener;
	private RemoveListener removeListener;
	private int dragPos = INVALID_POSITION;
	private float downX, downY;
	private VelocityTracker tracker;

	/**
	 * The attrs reach only ListView: unlike CWAC TouchListView, which reads its tlv: attributes
	 * such as the grabber id and remove mode, this stub ignores them and always uses
	 * R.id.tlv_grabber.
	 */
	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener l) {
		dropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		removeListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && (dropListener != null || removeListener != null)) {
			int x = (int) ev.getX(), y = (int) ev.getY();
			int pos = pointToPosition(x, y);
			if (pos != INVALID_POSITION) {
				View grabber = getChildAt(pos - getFirstVisiblePosition()).findViewById(R.id.tlv_grabber);
				if (grabber != null && grabber.getVisibility() == VISIBLE) {
					Rect r = new Rect();
					grabber.getDrawingRect(r);
					offsetDescendantRectToMyCoords(grabber, r);
					if (r.contains(x, y)) {
						dragPos = pos;
						downX = ev.getX();
						downY = ev.getY();
						tracker = VelocityTracker.obtain();
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragPos == INVALID_POSITION) return super.onTouchEvent(ev);
		tracker.addMovement(ev);
		int action = ev.getActionMasked();
		if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) return true;

		int from = dragPos;
		dragPos = INVALID_POSITION;
		tracker.computeCurrentVelocity(1000);
		float vx = Math.abs(tracker.getXVelocity());
		tracker.recycle();
		tracker = null;
		if (action == MotionEvent.ACTION_CANCEL) return true;

		float dx = Math.abs(ev.getX() - downX), dy = Math.abs(ev.getY() - downY);
		ViewConfiguration vc = ViewConfiguration.get(getContext());
		if (removeListener != null && dx > dy
				&& (dx > getWidth() / 2 || (dx > vc.getScaledTouchSlop() && vx > vc.getScaledMinimumFlingVelocity()))) {
			removeListener.remove(from);
		} else if (dropListener != null) {
			int y = (int) ev.getY();
			int to = pointToPosition(getWidth() / 2, y);
			if (to == INVALID_POSITION)
				to = y < getChildAt(0).getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
			dropListener.drop(from, to);
		}
		return true;
	}
}

// Stand-in for devsmart's com.devsmart.android.ui.HorizontalListView (not available here): an
// AdapterView that lays its adapter's views out left to right in a row scrolled by dragging.
// Only the items in view are created; a tap reports onItemClick; setSelection(i) scrolls item i
// to the left edge (as far as the row allows); a data change rebuilds the row.
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	private final SparseArray<View> views = new SparseArray<>(); // position -> child in view
	private int firstPos, firstLeft; // leftmost item in view and its left edge
	private int selection = INVALID_POSITION, pendingSelection = INVALID_POSITION;
	private boolean dataChanged;
	private final GestureDetector detector;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			// Dragging scrolls, but a fling does not carry the row on, unlike devsmart's view,
			// which keeps scrolling after a fling.
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				firstLeft -= (int) dx;
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < views.size(); i++) {
					View v = views.valueAt(i);
					if (e.getX() >= v.getLeft() && e.getX() < v.getRight()) {
						int pos = views.keyAt(i);
						performItemClick(v, pos, adapter.getItemId(pos));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter a) {
		if (adapter != null) adapter.unregisterDataSetObserver(observer);
		adapter = a;
		if (adapter != null) adapter.registerDataSetObserver(observer);
		firstPos = firstLeft = 0;
		dataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return views.get(selection);
	}

	@Override
	public void setSelection(int position) {
		selection = pendingSelection = position;
		requestLayout();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		return detector.onTouchEvent(ev) || handled;
	}

	/** The view of the item at pos, created, added and measured when not yet in the row. */
	private int width(int pos) {
		View v = views.get(pos);
		if (v == null) {
			v = adapter.getView(pos, null, this);
			LayoutParams lp = v.getLayoutParams();
			if (lp == null) lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			addViewInLayout(v, views.size() > 0 && pos < views.keyAt(0) ? 0 : -1, lp, true); // children in position order
			v.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.UNSPECIFIED), 0, lp.width),
					getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY), 0, lp.height));
			views.put(pos, v);
		}
		return v.getMeasuredWidth();
	}

	/** Moves firstPos/firstLeft so the row starts at or before the left edge; returns the end of the row in view. */
	private int fill(int count) {
		while (firstLeft > 0 && firstPos > 0) firstLeft -= width(--firstPos);
		if (firstPos == 0 && firstLeft > 0) firstLeft = 0;
		while (firstPos < count - 1 && firstLeft + width(firstPos) <= 0) firstLeft += width(firstPos++);
		int x = firstLeft, pos = firstPos;
		while (pos < count && x < getWidth()) x += width(pos++);
		return pos == count ? x : Integer.MAX_VALUE;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (dataChanged) {
			removeAllViewsInLayout();
			views.clear();
			dataChanged = false;
		}
		int count = adapter == null ? 0 : adapter.getCount();
		if (count == 0) return;
		if (pendingSelection != INVALID_POSITION) {
			firstPos = Math.max(0, Math.min(pendingSelection, count - 1));
			firstLeft = 0;
			pendingSelection = INVALID_POSITION;
		}
		firstPos = Math.min(firstPos, count - 1);
		int end = fill(count);
		if (end < getWidth()) { // the last item ends short of the right edge: close the gap
			firstLeft += getWidth() - end;
			fill(count);
		}
		int x = firstLeft, last = firstPos;
		for (; last < count && x < getWidth(); last++) {
			View v = views.get(last);
			v.layout(x, 0, x + v.getMeasuredWidth(), v.getMeasuredHeight());
			x += v.getMeasuredWidth();
		}
		for (int i = views.size() - 1; i >= 0; i--) { // drop the items out of view
			int pos = views.keyAt(i);
			if (pos < firstPos || pos >= last) {
				removeViewInLayout(views.valueAt(i));
				views.removeAt(i);
			}
		}
	}
}

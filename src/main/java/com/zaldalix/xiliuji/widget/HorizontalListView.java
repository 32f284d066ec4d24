/*
 * An AdapterView that lays out every adapter item in one left-to-right row, shifted by a scroll
 * offset. Children are rebuilt only when the data-changed flag is set, by setAdapter or by the
 * adapter's observer, and only during measure or layout. A GestureDetector watches all touches:
 * drags change the offset and trigger a new layout, and confirmed taps go to the item click
 * listener. setSelection stores a position, which the next onLayout turns into an offset.
 */
package com.zaldalix.xiliuji.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A row of the adapter's views, side by side, scrolled sideways with a finger. A tap on a view
 * goes to the OnItemClickListener with its position; setSelection scrolls a position (or, past
 * the end, the last view) into sight.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Starts true so the first measure pass creates the children.
     */
    private boolean mDataChanged = true;
    /**
     * Pixels the row is shifted left. Scrolling may push it out of range, and onLayout clamps it.
     */
    private int mScrollX;
    /**
     * -1 means no selection is waiting to be applied.
     */
    private int mPendingSelection = -1;
    private final GestureDetector mGesture;

    /**
     * Any data change or invalidation marks the children stale and requests a new layout, where
     * fillChildren rebuilds them.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is positive when the finger moves left, which raises the offset and
                // moves content left.
                mScrollX += (int) distanceX;
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Rect rect = new Rect();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains((int) e.getX(), (int) e.getY())) {
                        // The child index is used as the adapter position, which holds because
                        // fillChildren adds one child per item in order.
                        performItemClick(child, i, mAdapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        // Runs even for a null adapter, so the old children are removed at the next layout.
        mObserver.onChanged();
    }

    @Override
    public View getSelectedView() {
        // No item is ever drawn as selected, so there is no selected view.
        return null;
    }

    @Override
    public void setSelection(int position) {
        // Only recorded here; the scroll happens in the next onLayout, once child widths are
        // known.
        mPendingSelection = position;
        requestLayout();
    }

    private void fillChildren() {
        if (!mDataChanged) {
            return;
        }
        // Cleared before rebuilding, so calls from both onMeasure and onLayout in the same pass
        // rebuild only once.
        mDataChanged = false;
        removeAllViewsInLayout();
        if (mAdapter == null) {
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            // Passes no convertView, so every item's view is inflated anew on each rebuild, and
            // all of them stay attached.
            View child = mAdapter.getView(i, null, this);
            LayoutParams params = child.getLayoutParams();
            if (params == null) {
                // Items without their own params take their natural width and the full row height.
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            addViewInLayout(child, -1, params, true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        fillChildren();
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Children may be up to the row's height, or unbounded when the parent gives no limit.
        int childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Width is unspecified so each child takes its natural width, however long the row
            // becomes.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // The row takes the exact height when told to, otherwise its tallest child's height,
        // capped by an AT_MOST limit.
        int height = heightMode == MeasureSpec.EXACTLY ? heightSize
                : heightMode == MeasureSpec.AT_MOST ? Math.min(maxHeight, heightSize) : maxHeight;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        fillChildren();
        int total = 0;
        int selectionEnd = 0;
        for (int i = 0; i < getChildCount(); i++) {
            total += getChildAt(i).getMeasuredWidth();
            // Records the right edge of the selected child. A position past the end gives the last
            // child's right edge.
            if (i <= mPendingSelection) {
                selectionEnd = total;
            }
        }
        int width = right - left;
        if (mPendingSelection >= 0) {
            // Aligns the selected child's right edge with the view's right edge. For children
            // 100px wide in a 250px view, selecting 4 gives 500 - 250 = 250.
            mScrollX = selectionEnd - width;
            mPendingSelection = -1;
        }
        // Clamps to [0, total - width]. When the items are narrower than the view, the upper bound
        // is negative and the result is 0.
        mScrollX = Math.max(0, Math.min(mScrollX, total - width));
        int x = -mScrollX;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        // The detector sees every event, even ones a child consumed, so the row still scrolls and
        // taps still report when children handle touches.
        return mGesture.onTouchEvent(ev) || handled;
    }
}

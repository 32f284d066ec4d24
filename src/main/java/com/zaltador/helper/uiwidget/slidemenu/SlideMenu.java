/*
 * Slides a content view sideways over up to two menus by a single offset, mOffset: positive
 * uncovers the left (primary) menu, negative the right (secondary) one. Every change goes through
 * setOffset, which clamps the offset and shows only the uncovered menu. Drags feed it from
 * onTouchEvent, and open and close feed it either at once or frame by frame from a Scroller
 * through computeScroll. onInterceptTouchEvent decides whether a gesture moves the menu or is left
 * to scrollable content, and release snaps to open or closed.
 */
package com.zaltador.helper.uiwidget.slidemenu;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A container with a content view and up to two menus under it: the primary menu on the left and
 * the secondary menu on the right. Dragging the content sideways, or open/close, slides the
 * content away to uncover a menu. A child's role is read from its tag: "primaryMenu",
 * "secondaryMenu", anything else is the content.
 */
public class SlideMenu extends ViewGroup {

	public static final String ROLE_PRIMARY_MENU = "primaryMenu";
	public static final String ROLE_SECONDARY_MENU = "secondaryMenu";

	private View mContent;
	private View mPrimaryMenu;
	private View mSecondaryMenu;

	/** Offset of the content: > 0 shows the primary menu, < 0 the secondary one. */
	private int mOffset;
	private final Scroller mScroller;
	private final int mTouchSlop;
	private float mDownX, mDownY, mLastX;
	private boolean mDragging;

	public SlideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// Menus go to index 0, under the content, which is appended last and drawn on top; they
		// start hidden. Any untagged child becomes mContent.
		Object role = child.getTag();
		if (ROLE_PRIMARY_MENU.equals(role)) {
			mPrimaryMenu = child;
			child.setVisibility(View.INVISIBLE);
			index = 0;
		} else if (ROLE_SECONDARY_MENU.equals(role)) {
			mSecondaryMenu = child;
			child.setVisibility(View.INVISIBLE);
			index = 0;
		} else {
			mContent = child;
			index = -1;
		}
		super.addView(child, index, params);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Size modes are ignored: each child gets an exact height, the content the full width,
		// each menu four fifths.
		int menuWidth = MeasureSpec.makeMeasureSpec(getMenuWidth(width), MeasureSpec.EXACTLY);
		int full = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(child == mContent ? full : menuWidth, h);
		}
		setMeasuredDimension(width, height);
	}

	private static int getMenuWidth(int width) {
		// Multiplies first, so 1080 px gives 864.
		return width * 4 / 5;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		if (mPrimaryMenu != null) {
			mPrimaryMenu.layout(0, 0, mPrimaryMenu.getMeasuredWidth(), height);
		}
		if (mSecondaryMenu != null) {
			mSecondaryMenu.layout(width - mSecondaryMenu.getMeasuredWidth(), 0, width, height);
		}
		if (mContent != null) {
			// Placing the content at mOffset keeps an open menu open across a new layout.
			mContent.layout(mOffset, 0, mOffset + width, height);
		}
	}

	public boolean isOpen() {
		return mOffset != 0;
	}

	/**
	 * @param isSlideLeft true opens the primary (left) menu, false the secondary (right) one
	 */
	public void open(boolean isSlideLeft, boolean isAnimated) {
		View menu = isSlideLeft ? mPrimaryMenu : mSecondaryMenu;
		if (menu == null) {
			return;
		}
		int target = getMenuWidth(getWidth());
		smoothTo(isSlideLeft ? target : -target, isAnimated);
	}

	public void close(boolean isAnimated) {
		smoothTo(0, isAnimated);
	}

	private void smoothTo(int target, boolean isAnimated) {
		// Aborting first keeps a running animation from overwriting the new target; the Scroller
		// then runs 250 ms from the current offset, and computeScroll applies it on each redraw.
		mScroller.abortAnimation();
		if (isAnimated) {
			mScroller.startScroll(mOffset, 0, target - mOffset, 0, 250);
			postInvalidate();
		} else {
			setOffset(target);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			setOffset(mScroller.getCurrX());
			postInvalidate();
		}
	}

	private void setOffset(int offset) {
		int max = getMenuWidth(getWidth());
		// At 1000 px wide the limit is 800: 950 becomes 800, and 300 becomes 0 when there is no
		// primary menu.
		if (mPrimaryMenu == null && offset > 0 || mSecondaryMenu == null && offset < 0) {
			offset = 0;
		}
		mOffset = Math.max(-max, Math.min(max, offset));
		if (mPrimaryMenu != null) {
			mPrimaryMenu.setVisibility(mOffset > 0 ? View.VISIBLE : View.INVISIBLE);
		}
		if (mSecondaryMenu != null) {
			mSecondaryMenu.setVisibility(mOffset < 0 ? View.VISIBLE : View.INVISIBLE);
		}
		if (mContent != null) {
			// Shifts by the difference rather than waiting for a layout pass.
			mContent.offsetLeftAndRight(mOffset - mContent.getLeft());
		}
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			// A tap on the uncovered content closes the open menu.
			return isOpen() && isOnContent(ev);
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			float dy = ev.getY() - mDownY;
			// Horizontal needs more than the touch slop and over twice the vertical move: with
			// slop 16, dx 30 passes with dy 10 but not with dy 20. A leftward finger asks whether
			// the content can scroll right; an open menu takes the drag regardless.
			if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy) * 2) {
				if (isOpen() || !canContentScroll(mContent, dx < 0 ? 1 : -1, (int) mDownX, (int) mDownY)) {
					mDragging = true;
					mLastX = ev.getX();
				}
			}
			return mDragging;
		}
		return false;
	}

	private boolean isOnContent(MotionEvent ev) {
		return mContent != null && ev.getX() >= mContent.getLeft() && ev.getX() < mContent.getRight();
	}

	private boolean canContentScroll(View v, int direction, int x, int y) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (ScrollDetectors.getScrollDetector(v).canScrollHorizontal(v, direction)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			Rect rect = new Rect();
			// Checks the topmost child first, converting the point into each level's own
			// coordinates.
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				child.getHitRect(rect);
				int cx = x - v.getLeft();
				int cy = y - v.getTop();
				if (rect.contains(cx, cy) && canContentScroll(child, direction, cx, cy)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			// The same drag test, for gestures this view took before a drag began, such as a down
			// on the content while a menu is open.
			if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop
					&& Math.abs(ev.getX() - mDownX) > Math.abs(ev.getY() - mDownY) * 2) {
				mDragging = true;
				mLastX = ev.getX();
			}
			if (mDragging) {
				setOffset(mOffset + (int) (ev.getX() - mLastX));
				mLastX = ev.getX();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Releasing without a drag closes; a drag snaps at half the menu width: at 1000 px,
			// 450 opens the primary menu and -300 closes.
			if (!mDragging) {
				close(true);
			} else {
				int half = getMenuWidth(getWidth()) / 2;
				if (mOffset > half) {
					open(true, true);
				} else if (mOffset < -half) {
					open(false, true);
				} else {
					close(true);
				}
			}
			mDragging = false;
			return true;
		}
		return false;
	}

}

/*
 * Shows one image tab per page of a bound ViewPager and keeps tab and page selection in step both
 * ways. A tab tap sets the pager's page, and the pager's onPageSelected, received because this
 * view registers itself as the pager's listener, selects the tab. Because that takes the pager's
 * only listener slot, page events are forwarded to a listener set here instead. setViewPager must
 * come first, since notifyDataSetChanged and setCurrentItem both use the bound pager.
 */
package com.zaltador.helper.uiwidget.viewpagerindicator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zaltador.android.tools.system.ImageUtil;
import com.zaltador.android.tools.system.SystemUtil;

/**
 * A strip of tabs, one per page of the bound ViewPager, drawn from the adapter's
 * IconPagerAdapter.getIconBitmap. Tapping a tab shows its page; the current page's tab is
 * selected (its selected image, or full opacity where the tab has only one image).
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {

	private final LinearLayout mTabLayout;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mSelectedTabIndex;

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Filling the viewport lets the weighted tabs stretch across the full width when they fit.
		setFillViewport(true);
		mTabLayout = new LinearLayout(context);
		addView(mTabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setViewPager(ViewPager view) {
		if (mViewPager == view) {
			return;
		}
		if (mViewPager != null) {
			// The old pager stops reporting here before the new one is bound.
			mViewPager.setOnPageChangeListener(null);
		}
		if (view.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		mViewPager = view;
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void notifyDataSetChanged() {
		mTabLayout.removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();
		IconPagerAdapter iconAdapter = adapter instanceof IconPagerAdapter ? (IconPagerAdapter) adapter : null;
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			ImageView tab = new ImageView(getContext());
			tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			int pad = SystemUtil.dpToPx(8);
			tab.setPadding(pad, pad, pad, pad);
			Bitmap icon = iconAdapter != null ? iconAdapter.getIconBitmap(i) : null;
			if (icon != null) {
				Bitmap selected = ImageUtil.getSelectedBitmap(icon);
				if (selected != null) {
					// The selected state is added first because a StateListDrawable uses the first
					// matching entry, and the empty state set matches every state. The TRUE tag
					// marks tabs that show selection by image, so setCurrentItem leaves their
					// opacity alone.
					StateListDrawable states = new StateListDrawable();
					states.addState(new int[] { android.R.attr.state_selected }, new BitmapDrawable(getResources(), selected));
					states.addState(new int[0], new BitmapDrawable(getResources(), icon));
					tab.setImageDrawable(states);
					tab.setTag(Boolean.TRUE);
				} else {
					tab.setImageBitmap(icon);
				}
			} else if (iconAdapter != null && iconAdapter.getIconResId(i) > 0) {
				tab.setImageResource(iconAdapter.getIconResId(i));
			}
			final int index = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(index);
				}
			});
			// Zero width with weight 1 gives every tab an equal share.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
			lp.gravity = Gravity.CENTER;
			mTabLayout.addView(tab, lp);
		}
		// Keeps the selection inside the new tab count: 5 tabs at index 4 shrinking to 3 gives 2;
		// no tabs gives 0.
		if (mSelectedTabIndex >= count) {
			mSelectedTabIndex = Math.max(0, count - 1);
		}
		setCurrentItem(mSelectedTabIndex);
		requestLayout();
	}

	@Override
	public void setCurrentItem(int item) {
		if (mViewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		mSelectedTabIndex = item;
		mViewPager.setCurrentItem(item);
		for (int i = 0; i < mTabLayout.getChildCount(); i++) {
			View tab = mTabLayout.getChildAt(i);
			boolean selected = i == item;
			tab.setSelected(selected);
			if (tab.getTag() == null) {
				// Tabs without a selected image show selection by opacity: full for the current
				// tab, half for the rest.
				tab.setAlpha(selected ? 1f : 0.5f);
			}
			if (selected) {
				// Centres the current tab: left 600, width 200 and strip width 400 scroll to 500.
				smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
			}
		}
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Syncs the tabs before forwarding, so the outside listener sees them already updated.
		setCurrentItem(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

}

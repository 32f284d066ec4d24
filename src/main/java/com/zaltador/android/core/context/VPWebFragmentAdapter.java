/*
 * Supplies the pages and tab images for the pager. Each PagerIndicatorInfo entry becomes one
 * SingleWebFragment for its path, and every page receives the same params string. Tab images come
 * either from text rendered from the page name or from asset icons. The public fields isTextMode,
 * mTextColor and mTextSize are meant to be set by the caller before the adapter is handed to an
 * indicator.
 */
package com.zaltador.android.core.context;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zaltador.android.core.BaseFragment;
import com.zaltador.android.data.model.PagerIndicatorInfo;
import com.zaltador.android.tools.system.ImageUtil;
import com.zaltador.helper.uiwidget.viewpagerindicator.IconPagerAdapter;

import java.util.List;

public class VPWebFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

    private List<PagerIndicatorInfo> mPagerInfo;

    private String mParams;

    public boolean isTextMode;

    public String mTextColor = "#000000";

    public int mTextSize = 18;
    
    private Context mContext;

    public VPWebFragmentAdapter(Context context , FragmentManager fm, List<PagerIndicatorInfo> mPagerInfo) {
        super(fm);
        this.mContext = context;
        this.mPagerInfo = mPagerInfo;
    }
    
    public VPWebFragmentAdapter(Context context , FragmentManager fm, List<PagerIndicatorInfo> mPagerInfo , String params) {
        super(fm);
        this.mContext = context;
        this.mPagerInfo = mPagerInfo;
        // A null params leaves mParams null, so getItem uses the one-argument newInstance and
        // those fragments receive "" as their params.
        if (params != null) mParams = params;
    }

    @Override
    public int getCount() {

        // A null or empty list gives zero pages.
        return mPagerInfo != null && mPagerInfo.size() > 0 ? mPagerInfo.size() : 0;
    }

    @Override
    public BaseFragment getItem(int position) {

        BaseFragment mFragment = null;
        if (mPagerInfo != null){
            // The position indexes straight into the list, so the order of entries is the order of
            // the pages.
            PagerIndicatorInfo indicatorInfo = mPagerInfo.get(position);
            if (mParams != null) {
                mFragment = SingleWebFragment.newInstance(indicatorInfo.path, mParams);
            } else {
                mFragment = SingleWebFragment.newInstance(indicatorInfo.path);
            }    
        }
        
        return mFragment;
    }

    @Override
    public int getIconResId(int index) {
        
        // Every index returns -1, since this adapter provides no resource icons.
        return -1;
    }

	@Override
	public Bitmap getIconBitmap(int index) {
		
		Bitmap mIconBitmap = null;
        if (mPagerInfo != null){
        	PagerIndicatorInfo indicatorInfo = mPagerInfo.get(index);
        	// Text mode is checked before the icon fields, so while it is on the icons are
        	// ignored.
        	if (isTextMode){
        		return ImageUtil.transTextToBitmap(mContext, indicatorInfo.name, this.mTextColor , this.mTextSize);
        	}
        	if (indicatorInfo.icon != null && !indicatorInfo.icon.equals("")){
            	// When a selected icon is given as well, both asset bitmaps are passed to
            	// createSelectBitmap. Without one, the plain icon is returned.
            	if (indicatorInfo.selected_icon != null && !indicatorInfo.selected_icon.equals("")){
            		mIconBitmap = ImageUtil.createSelectBitmap(mContext 
            				, ImageUtil.getAssetsBitmap(mContext, indicatorInfo.icon) 
            				, ImageUtil.getAssetsBitmap(mContext, indicatorInfo.selected_icon));
            	}else{
            		mIconBitmap = ImageUtil.getAssetsBitmap(mContext, indicatorInfo.icon);
            	}
        	}else{
        		// A missing or empty icon gives null, as does a null page list.
        		return null;
        	}
        	
        	
        }
        
		return mIconBitmap;
	}
}

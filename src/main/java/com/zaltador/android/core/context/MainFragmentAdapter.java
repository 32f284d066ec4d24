/*
 * Pager adapter that builds one SingleWebFragment per PagerIndicatorInfo entry and supplies the
 * matching tab icon bitmap to an icon pager indicator. The page count and every lookup follow the
 * list passed in, and a null list gives zero pages with null items and icons. The public text-mode
 * fields choose between rendered-text icons and asset images, and they are read each time an icon
 * is requested.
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

public class MainFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter{

	private Context mContext;
	private List<PagerIndicatorInfo> mPagerInfo;
	public boolean isTextMode;
	public String mTextColor = "#000000";
	public int mTextSize = 18;
	
	public MainFragmentAdapter(Context context,FragmentManager fm,List<PagerIndicatorInfo> pagerInfo) {
		super(fm);
		mContext = context;
		mPagerInfo = pagerInfo;
	}

	@Override
	public int getCount() {
		return mPagerInfo != null ? mPagerInfo.size():0;
	}

	@Override
	public BaseFragment getItem(int position) {
		SingleWebFragment swf = null;
		if(mPagerInfo != null){
			PagerIndicatorInfo  pinfo = mPagerInfo.get(position);
			// Each call creates a fresh fragment that loads that entry's path.
			swf = SingleWebFragment.newInstance(pinfo.path);
		}
		return swf;
	}

	@Override
	public int getIconResId(int index) {
		return -1;
	}

	@Override
	public Bitmap getIconBitmap(int index) {
		if(mPagerInfo != null){
			PagerIndicatorInfo  pinfo = mPagerInfo.get(index);
				
			if(isTextMode){
				return ImageUtil.transTextToBitmap(mContext, pinfo.name,mTextColor,mTextSize);
			}else{
				// With text mode off, an entry whose icon is null or empty gets no bitmap. When
				// only icon is set, the plain asset is used. When both are set, the two assets are
				// combined into one selectable bitmap.
				if(pinfo.icon == null || pinfo.icon.equals("")){
					return null;
				}
				else{
					if(pinfo.selected_icon == null || pinfo.selected_icon.equals("")){
						return ImageUtil.getAssetsBitmap(mContext, pinfo.icon);
					}else{							
						return ImageUtil.createSelectBitmap(mContext, ImageUtil.getAssetsBitmap(mContext, pinfo.icon), ImageUtil.getAssetsBitmap(mContext, pinfo.selected_icon));
					}
				}
			}
		}
		return null;
	}

}

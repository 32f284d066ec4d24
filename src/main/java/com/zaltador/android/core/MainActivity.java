/*
 * Builds the main screen from the scripts that CokeScriptLoader finds in the asset main.html. A
 * slide-menu script records the menu name on the application and inflates the left or right menu
 * layout. A ViewPager script picks and styles a tab indicator and feeds the pager a
 * MainFragmentAdapter built from its item list. If no ViewPager script completes, the pager falls
 * back to a single page that loads main.html in a SingleWebFragment.
 */
package com.zaltador.android.core;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zaltador.android.CokeApplication;
import com.zaltador.android.R;
import com.zaltador.android.core.context.MainFragmentAdapter;
import com.zaltador.android.core.context.SingleWebFragment;
import com.zaltador.android.core.protocol.CokeScriptLoader;
import com.zaltador.android.data.model.CokeScript;
import com.zaltador.android.data.model.PagerIndicatorInfo;
import com.zaltador.android.tools.Loger;
import com.zaltador.android.tools.system.FileHandler;
import com.zaltador.android.tools.system.ImageUtil;
import com.zaltador.helper.uiwidget.viewpagerindicator.TabPageIndicator;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseSlideMenuActivity {

	private TabPageIndicator indicator;
	private ViewPager viewPager;
	
	private boolean isSinglePage = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The main layout is set first, so the findViewById calls below can resolve the pager and
		// indicators.
		setSlideRole(R.layout.activity_main);
		viewPager = (ViewPager) findViewById(R.id.main_view_pager);
		
		String content = FileHandler.readAssetsFile("main.html");
		List<CokeScript> cokeScripts = CokeScriptLoader.findAllCokeScript(content);
		for (CokeScript cokeScript : cokeScripts) {
			// Script types are matched case-insensitively; scripts of any other type are ignored.
			if (cokeScript.type.equalsIgnoreCase("coke.SlideMenu")) {
				/**slide menu 加载处理*/
				try {
					JSONObject jsonObj = new JSONObject(cokeScript.value);
					String slide_direction = jsonObj.optString("slide_direction");
					String slide_layout_resource = jsonObj.optString("slide_layout_resource");
					// Directions other than left or right are ignored. A missing layout key is
					// stored as "", since optString returns "".
					// The name is set first: the menu layout's fragment reads it while inflating.
					if (slide_direction.equalsIgnoreCase("left")) {
						CokeApplication.getApplication().left_slide_menu_name = slide_layout_resource;
						setSlideRole(R.layout.layout_left_setting_view);
					} else if (slide_direction.equalsIgnoreCase("right")) {
						CokeApplication.getApplication().right_slide_menu_name = slide_layout_resource;
						setSlideRole(R.layout.layout_right_setting_view);
					}

				} catch (JSONException e) {
					Loger.e("MainActivity load SlideMenu error", e);
				}
				
			} else if (cokeScript.type.equalsIgnoreCase("coke.ViewPager")) {
				/**pager加载处理*/
				try {
					JSONObject jsonObj = new JSONObject(cokeScript.value);
					
					/**pager indicator属性*/
					String vp_indicator_position  =  jsonObj.optString("vp_indicator_position");
					String vp_indicator_background_color  =  jsonObj.optString("vp_indicator_background_color");
					String vp_indicator_background_src  =  jsonObj.optString("vp_indicator_background_src");
					String vp_indicator_type  =  jsonObj.optString("vp_indicator_type");
					String vp_indicator_text_color  =  jsonObj.optString("vp_indicator_text_color");
					int vp_indicator_text_size  =  jsonObj.optInt("vp_indicator_text_size");
					
					if (vp_indicator_position.equalsIgnoreCase("top")) {
						indicator = (TabPageIndicator) findViewById(R.id.main_viewpager_indicator_top);
					} else if (vp_indicator_position.equalsIgnoreCase("bottom")) {
						indicator = (TabPageIndicator) findViewById(R.id.main_viewpager_indicator_btm);
					} else {
						// Any other value, an absent one included, falls back to the top indicator.
						indicator = (TabPageIndicator) findViewById(R.id.main_viewpager_indicator_top);
					}
					 
					// The indicator is shown before the item list is parsed, so it stays visible
					// even if parsing later fails.
					indicator.setVisibility(View.VISIBLE);
					if (!vp_indicator_background_src.equals("")) {
						indicator.setBackgroundDrawable(new BitmapDrawable(getResources(),
								ImageUtil.getAssetsBitmap(this, vp_indicator_background_src)));
					}
					if (!vp_indicator_background_color.equals("")) {
						// Applied after the drawable, so when both keys are given the colour
						// replaces the image background.
						indicator.setBackgroundColor(Color.parseColor(vp_indicator_background_color));
					}
					
					// getJSONArray throws when "view_pager_items" is missing. The catch then skips
					// the adapter setup, isSinglePage stays true, and the single-page fallback
					// runs.
					List<PagerIndicatorInfo> piInfos = CokeScriptLoader.parseIndicators(jsonObj.getJSONArray("view_pager_items"));
					MainFragmentAdapter fragmentAdapter =  new MainFragmentAdapter(this, getSupportFragmentManager(), piInfos);
					
					/**单固定列默认为image模式*/
					if (vp_indicator_type.equalsIgnoreCase("text")) {
						fragmentAdapter.isTextMode = true;
						if (!vp_indicator_text_color.equals("")) {
						fragmentAdapter.mTextColor = vp_indicator_text_color;
						}
						if (vp_indicator_text_size > 0) {
						fragmentAdapter.mTextSize = vp_indicator_text_size;
						}
					}
					
					viewPager.setAdapter(fragmentAdapter);
				    // Keeps up to three pages on each side of the current one alive.
				    viewPager.setOffscreenPageLimit(3);
				    indicator.setViewPager(viewPager);
				    
				    // Reached only after the pager and indicator are fully wired, so it suppresses
				    // the fallback only when this succeeded.
				    isSinglePage = false;
					
				} catch (JSONException e) {
					Loger.e("MainActivity load SlideMenu error", e);
				}
				
				
			}
		}
		
		// Also taken when a ViewPager script exists but failed to parse.
		if(isSinglePage) {
			viewPager.setAdapter(new SingleMainAdapter(getSupportFragmentManager()));
			viewPager.setOffscreenPageLimit(1);
		} 
		
		 
	}

	
	/**
	 * A one-page adapter: getCount is 1 and getItem builds a new fragment for main.html.
	 */
	private class SingleMainAdapter extends FragmentPagerAdapter {

		public SingleMainAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			return SingleWebFragment.newInstance("main.html");
			
		} 

		@Override
		public int getCount() {
			return 1;  
		}

		 
	}
	

	protected void showSlideMenu() {
		// Does nothing when no slide menu has been set up.
		if (mSlideMenu != null) {
			mSlideMenu.open(true, true);
		}
		
	}

}

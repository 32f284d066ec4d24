/*
 * Builds a swipeable set of web pages from a page description stored in assets, whose path and
 * params arrive as intent extras. For each "coke.ViewPager" script block in that file, its JSON
 * value chooses and styles a tab indicator and lists the pages. The page list feeds
 * VPWebFragmentAdapter, which creates one SingleWebFragment per page and passes the same params
 * string to each. A JSONException in a block is logged, and that block's setup stops where the
 * error occurred. The options menu is inflated from a resource, and its settings item is consumed
 * without any action.
 */
package com.zaltador.android.core.context;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zaltador.android.R;
import com.zaltador.android.core.BaseFragmentActivity;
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

/**
 * 页面切换模版
 * 1、包含滑动切换
 * 2、包含底部菜单切换和顶部菜单切换
 *
 */
public class VPWebActivity extends BaseFragmentActivity {
    
    /** 页面容器 */
	private ViewPager viewPager;
    /** 自定义ViewPager的左右滑动指示器 */
	private TabPageIndicator indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vpweb);
		
		
		// initData is not used here itself; it is handed to the adapter, which passes it on to
		// every page fragment.
		String intent_url = getIntent().getStringExtra("WB_INTENT_URL_FLAG");
		String initData = getIntent().getStringExtra("WB_INTENT_PARAMS_FLAG");
		String jPage = FileHandler.readAssetsFile(intent_url);
		List<CokeScript> cokeScripts  =CokeScriptLoader.findAllCokeScript(jPage);
        // The pager is looked up once, before the loop. Each matching block sets a new adapter on
        // this same pager, so when there are several blocks the last one that parses successfully
        // wins.
        viewPager = (ViewPager) findViewById(R.id.main_view_pager);
        for (CokeScript cokeScript : cokeScripts) {
            if (cokeScript.type.equalsIgnoreCase("coke.ViewPager")) {
		        try {
					JSONObject value = new JSONObject(cokeScript.value);
					// optString returns "" and optInt returns 0 for missing keys, so any setting
					// that is absent simply skips its branch below.
					String vp_indicator_position = value.optString("vp_indicator_position");
					String vp_indicator_background_color = value.optString("vp_indicator_background_color");
					String vp_indicator_background_src = value.optString("vp_indicator_background_src");
					String vp_indicator_type = value.optString("vp_indicator_type");
					String vp_indicator_text_color = value.optString("vp_indicator_text_color");
					int vp_indicator_text_size = value.optInt("vp_indicator_text_size");
					// Only "top" and "bottom" are recognised; each picks one of the two indicator
					// views in the layout, and any other value falls back to the top one.
					if (vp_indicator_position.equalsIgnoreCase("top")) {
	                    indicator = (TabPageIndicator) findViewById(R.id.main_viewpager_indicator_top);
			        }else if(vp_indicator_position.equalsIgnoreCase("bottom")){
			        	indicator = (TabPageIndicator) findViewById(R.id.main_viewpager_indicator_btm);
			        }else{
			        	indicator = (TabPageIndicator) findViewById(R.id.main_viewpager_indicator_top);
			        }
			        // Only the chosen indicator is made visible; the other one is left as the
			        // layout declares it.
			        indicator.setVisibility(View.VISIBLE);
			        
	                // The image is applied first and the colour second. When both are given,
	                // setBackgroundColor replaces the image with a plain colour.
	                if(!vp_indicator_background_src.equals("")){
                        indicator.setBackgroundDrawable(new BitmapDrawable(getResources(),
                                ImageUtil.getAssetsBitmap(VPWebActivity.this, vp_indicator_background_src)));
	                }
	                
	                if(!vp_indicator_background_color.equals("")){
                	    // Color.parseColor takes forms such as "#3F51B5" or "#803F51B5", and also
                	    // named colours such as "red".
                	    indicator.setBackgroundColor(Color.parseColor(vp_indicator_background_color));    
	                }
	                
                    // getJSONArray throws when "view_pager_items" is missing. That sends control
                    // to the catch before any adapter is set, so the pager stays empty.
                    List<PagerIndicatorInfo> mPagerAdapterInfo = CokeScriptLoader.parseIndicators(value.getJSONArray("view_pager_items"));
                    final VPWebFragmentAdapter mVPWebFragmentAdapter = new VPWebFragmentAdapter(VPWebActivity.this, getSupportFragmentManager(), mPagerAdapterInfo, initData);
                    
                    // In text mode the tabs are drawn from the page names. The colour and size
                    // override the adapter's defaults ("#000000" and 18) only when they are given:
                    // a non-empty string and a positive number.
                    if(vp_indicator_type.equalsIgnoreCase("text")){
                    	mVPWebFragmentAdapter.isTextMode = true;
                    	if(!vp_indicator_text_color.equals(""))
                    	    mVPWebFragmentAdapter.mTextColor = vp_indicator_text_color;
                    	if(vp_indicator_text_size > 0)
                    		mVPWebFragmentAdapter.mTextSize = vp_indicator_text_size;
                    }
                    
                    viewPager.setAdapter(mVPWebFragmentAdapter);
                    // The ViewPager keeps up to three pages on each side of the current one alive,
                    // so their web views are not rebuilt on nearby swipes.
                    viewPager.setOffscreenPageLimit(3);
                    // The indicator is attached after the adapter is set, so the pager it is given
                    // already has its adapter.
                    indicator.setViewPager(viewPager);
                    
				} catch (JSONException e) {
					Loger.e("MainActivity load SlideMenu error" , e);
				}
           }
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Returning true makes the inflated menu appear.
		getMenuInflater().inflate(R.menu.menu_vpweb, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		// The settings item is reported as handled but does nothing; every other item goes to the
		// superclass.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

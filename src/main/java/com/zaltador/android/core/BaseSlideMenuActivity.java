package com.zaltador.android.core;

import android.os.Bundle;

import com.zaltador.android.R;
import com.zaltador.helper.uiwidget.slidemenu.SlideMenu;

/**
 * [带侧滑菜单的Activity基类] The content view is a SlideMenu; setSlideRole inflates a layout into
 * it, and the layout root's tag ("content", "primaryMenu" or "secondaryMenu") gives its role.
 */
public class BaseSlideMenuActivity extends BaseFragmentActivity {

	protected SlideMenu mSlideMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_slide_menu);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		mSlideMenu = (SlideMenu) findViewById(R.id.slide_menu);
	}

	public void setSlideRole(int layoutRes) {
		getLayoutInflater().inflate(layoutRes, mSlideMenu, true);
	}

}

/*
 * Pulls coke-typed script tags out of page HTML and turns their JSON bodies into title-bar setup,
 * popup menus and pager indicator lists. findAllCokeScript yields CokeScript records with type, id
 * and raw body, and each bind method ignores scripts of other types. bindSubTitleBar has to run on
 * a bar before bindPopMenu, because it stores the button pop ids that bindPopMenu matches against
 * script ids. A body that fails to parse is logged, and the bar keeps whatever was set up to that
 * point.
 */
package com.zaltador.android.core.protocol;

import android.content.Context;

import com.zaltador.android.core.context.CokeWebView;
import com.zaltador.android.data.model.CokeScript;
import com.zaltador.android.data.model.JsPopupItem;
import com.zaltador.android.data.model.PagerIndicatorInfo;
import com.zaltador.android.tools.Loger;
import com.zaltador.android.tools.system.ImageUtil;
import com.zaltador.helper.customview.CokePopupWindow;
import com.zaltador.helper.customview.SubTitleBar;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CokeScriptLoader {

	/**
	 * The bind methods compare these case-insensitively, but the extraction pattern only accepts a
	 * lowercase "coke." prefix, so a tag typed "Coke.PopMenu" is never found.
	 */
	public static final String TYPE_SUB_TITLE_BAR = "coke.SubTitleBar";
	public static final String TYPE_POP_MENU = "coke.PopMenu";
	public static final String TYPE_SLIDE_MENU = "coke.SlideMenu";
	public static final String TYPE_VIEW_PAGER = "coke.ViewPager";

	// 脚本匹配正则表达式
	private static final String SCRIPT_PATTERN = "<script\\s+([^>]*type\\s*=\\s*['\"](coke\\.[a-zA-Z\\._]+)['\"][^>]*)>([\\s\\S]*?)</script>";
	// script的id属性提取值
	private static final String ID_PARAMETER_PATTERN = "id\\s*=\\s*['\"](.*?)\\s*['\"]";

	/**
	 * 在指定原文内查找并且提取出coke类型script标签的所有正文（包括属性和内容）
	 * eg.:<script id='pop_menu3' type='coke.ViewPager'>var i=0; </script>
	 * 
	 * @param original
	 * @return
	 */
	public static List<CokeScript> findAllCokeScript(String original) {
		// Callers always get a list, empty for null or empty input, never null.
		List<CokeScript> result = new ArrayList<CokeScript>();
		if (original == null || original.equals("")) {
			return result;
		}

		// Group 1 is the attribute text, group 2 the coke type and group 3 the body; the lazy body
		// match ends each tag at its first closing script tag, and script tags with other types
		// are not matched.
		Pattern pattern = Pattern.compile(SCRIPT_PATTERN);
		Matcher matcher = pattern.matcher(original);
		Pattern pattern2 = Pattern.compile(ID_PARAMETER_PATTERN);

		while (matcher.find()) {
			CokeScript script = new CokeScript();
			script.type = matcher.group(2);
			// The id is searched in the whole matched tag; the pattern drops trailing spaces and
			// trim() drops leading ones, so id=' pop_menu3 ' becomes "pop_menu3".
			Matcher matcher2 = pattern2.matcher(matcher.group(0));
			if (matcher2.find()) {
				script.id = matcher2.group(1).trim();
			} else {
				// An empty id means bindPopMenu will not attach a non-menu popup from this script.
				script.id = "";
			}
			// The body is kept raw; the bind methods parse it as JSON.
			script.value = matcher.group(3);
			result.add(script);
		}
		return result;
	}

	/**
	 * 绑定CokeScript脚本到顶部标题栏
	 * 
	 * @param context
	 * @param webView
	 * @param bar
	 * @param script
	 */
	public static void bindSubTitleBar(Context context, CokeWebView webView, SubTitleBar bar, CokeScript script) {
		if (script.type.equalsIgnoreCase(TYPE_SUB_TITLE_BAR)) {// 只处理type为coke.SubTitleBar的脚本
			try {
				// The whole body must be a JSON object; otherwise the exception is logged below
				// and the bar is left unchanged.
				JSONObject value = new JSONObject(script.value);
				// optBoolean gives false for a missing key, so a script without bar_enable hides
				// the title bar.
				boolean bar_enable = value.optBoolean("bar_enable");
				if (!bar_enable) {
					bar.setTitleEnable(false);
				} else {
					String bar_src = value.optString("bar_src");
					// optString gives an empty string for missing keys, so the bar setters get ""
					// rather than null.
					bar.setBackGroundRes(bar_src);
					String bar_color = value.optString("bar_color");
					bar.setBackGroundColor(bar_color);

					String title = value.optString("title");
					String title_text_color = value.optString("title_text_color");
					// A missing size reads as 0 through optInt.
					int title_text_size = value.optInt("title_text_size");
					bar.setTitleText(title, title_text_color, title_text_size);

					String sub_title = value.optString("sub_title");
					String sub_title_text_color = value.optString("sub_title_text_color");
					int sub_title_text_size = value.optInt("sub_title_text_size");
					// The subtitle is set only when text, colour and a positive size are all
					// given; for example, a size of 0 leaves the current subtitle as it is.
					if (!sub_title.equals("") && !sub_title_text_color.equals("") && sub_title_text_size > 0) {
						bar.setSubTitleText(sub_title, sub_title_text_color, sub_title_text_size);
					}

					// An empty type skips the button. Any other type shows it with its icon, but only
					// "image" binds a callback and only "pop_menu" stores a pop id.
					String left_button_type = value.optString("left_button_type");
					if (!left_button_type.equals("")) {
						String left_button_icon = value.optString("left_button_icon");
						bar.setLeftButtonImage(ImageUtil.getAssetsBitmap(context, left_button_icon));
						bar.showLeftButton();
						if (left_button_type.equals("image")) {
							String left_button_callback = value.optString("left_button_callback");
							bar.setLeftButtonOnClickListener(webView, left_button_callback);
						} else if (left_button_type.equals("pop_menu")) {
							// bindPopMenu later compares script ids against this stored id to
							// attach a popup to this button.
							bar.mLeftButtonPopId = value.optString("left_button_pop_id");
							bar.mLeftButtonType = SubTitleBar.BAR_BUTTON_TYPE_POPUP;
						}
					}

					// The second left slot and both right slots follow the same rules as the first
					// left button.
					String left_button2_type = value.optString("left_button2_type");
					if (!left_button2_type.equals("")) {
						String left_button2_icon = value.optString("left_button2_icon");
						bar.setLeftButton2Image(ImageUtil.getAssetsBitmap(context, left_button2_icon));
						bar.showLeftButton2();
						if (left_button2_type.equals("image")) {
							String left_button2_callback = value.optString("left_button2_callback");
							bar.setLeftButton2OnClickListener(webView, left_button2_callback);
						} else if (left_button2_type.equals("pop_menu")) {
							bar.mLeftButton2PopId = value.optString("left_button2_pop_id");
							bar.mLeftButton2Type = SubTitleBar.BAR_BUTTON_TYPE_POPUP;
						}
					}

					String right_button_type = value.optString("right_button_type");
					if (!right_button_type.equals("")) {
						String right_button_icon = value.optString("right_button_icon");
						bar.setRightButtonImage(ImageUtil.getAssetsBitmap(context, right_button_icon));
						bar.showRightButton();
						if (right_button_type.equals("image")) {
							String right_button_callback = value.optString("right_button_callback");
							bar.setRightButtonOnClickListener(webView, right_button_callback);
						} else if (right_button_type.equals("pop_menu")) {
							bar.mRightButtonPopId = value.optString("right_button_pop_id");
							bar.mRightButtonType = SubTitleBar.BAR_BUTTON_TYPE_POPUP;
						}
					}

					String right_button2_type = value.optString("right_button2_type");
					if (!right_button2_type.equals("")) {
						String right_button2_icon = value.optString("right_button2_icon");
						bar.setRightButton2Image(ImageUtil.getAssetsBitmap(context, right_button2_icon));
						bar.showRightButton2();
						if (right_button2_type.equals("image")) {
							String right_button2_callback = value.optString("right_button2_callback");
							bar.setRightButton2OnClickListener(webView, right_button2_callback);
						} else if (right_button2_type.equals("pop_menu")) {
							bar.mRightButton2PopId = value.optString("right_button2_pop_id");
							bar.mRightButton2Type = SubTitleBar.BAR_BUTTON_TYPE_POPUP;
						}
					}
				}
			} catch (JSONException e) {
				Loger.e("bindSubTitleBar json exception", e);
			}
		}
	}

	/**
	 * 从CokeScript内提取出弹出菜单
	 * 
	 * @param context
	 * @param webView
	 * @param bar
	 * @param binder
	 * @param script
	 */
	public static void bindPopMenu(Context context, CokeWebView webView, SubTitleBar bar, IPopMenuBinder binder,
			CokeScript script) {
		if (script.type.equalsIgnoreCase(TYPE_POP_MENU)) {// 只处理type为coke.PopMenu的脚本
			try {
				JSONObject value = new JSONObject(script.value);
				// A missing pop_by_menu reads as false, which sends the popup down the
				// button-matching path.
				boolean pop_by_menu = value.optBoolean("pop_by_menu");
				int pop_width_weight = value.optInt("pop_width_weight");
				int pop_height_weight = value.optInt("pop_height_weight");
				String pop_background_color = value.optString("pop_background_color");
				String pop_background_src = value.optString("pop_background_src");

				JSONArray pop_menu_items = value.optJSONArray("pop_menu_items");
				// items stays null, not an empty list, when the array is missing or empty, and
				// CokePopupWindow receives that null.
				List<JsPopupItem> items = null;
				if (pop_menu_items != null && pop_menu_items.length() > 0) {
					items = new ArrayList<JsPopupItem>();
					for (int i = 0; i < pop_menu_items.length(); i++) {
						JsPopupItem item = new JsPopupItem();
						JSONObject itemObj = pop_menu_items.optJSONObject(i);
						// Entries that are not objects are skipped, so the list can be shorter
						// than the array.
						if (itemObj != null) {
							item.itemText = itemObj.optString("name");
							item.iconPath = itemObj.optString("icon");
							item.callback = itemObj.optString("callback");
							items.add(item);
						}
					}
				}

				// 创建弹出菜单
				CokePopupWindow popup = new CokePopupWindow(context, webView, items, pop_by_menu, pop_width_weight,
						pop_height_weight, pop_background_color, pop_background_src);

				// A menu-triggered popup goes to the binder whatever its id is.
				if (pop_by_menu) {
					binder.bindPopMenu(popup);
				} else {
					// 如果不是由系统菜单键触发，则判断id与topbar中按钮上的附加id是否符合，如果符合则绑定按钮事件
					if (script.id == null || script.id.equals("")) {
						// A non-menu popup with no id has no button to attach to and is dropped.
						return;
					}
					// Slots are checked left, left2, right, right2, and only the first match gets
					// the popup; if no slot matches, the popup is not attached.
					if (script.id.equals(bar.mLeftButtonPopId)) {
						bar.setLeftButtonOnClickListener(popup);
					} else if (script.id.equals(bar.mLeftButton2PopId)) {
						bar.setLeftButton2OnClickListener(popup);
					} else if (script.id.equals(bar.mRightButtonPopId)) {
						bar.setRightButtonOnClickListener(popup);
					} else if (script.id.equals(bar.mRightButton2PopId)) {
						bar.setRightButton2OnClickListener(popup);
					}
				}
			} catch (JSONException e) {
				Loger.e("bindPopMenu json exception", e);
			}
		}
	}

	/**
	 * 解析并且获取ViewPager的翻页指示器集合
	 * 
	 * @param indicatorsArray
	 * @return
	 */
	public static List<PagerIndicatorInfo> parseIndicators(JSONArray indicatorsArray) {
		// Null or empty input gives an empty list, never null.
		List<PagerIndicatorInfo> result = new ArrayList<PagerIndicatorInfo>();
		if (indicatorsArray != null && indicatorsArray.length() > 0) {
			for (int i = 0; i < indicatorsArray.length(); i++) {
				try {
					// getJSONObject throws for an entry that is not an object; the catch is inside
					// the loop, so that entry is logged and the rest are still parsed.
					JSONObject indicator = indicatorsArray.getJSONObject(i);
					if (indicator != null) {
						PagerIndicatorInfo info = new PagerIndicatorInfo();
						// Missing keys become empty strings.
						info.name = indicator.optString("name");
						info.icon = indicator.optString("icon");
						info.selected_icon = indicator.optString("selected_icon");
						info.path = indicator.optString("path");
						info.callback = indicator.optString("callback");
						result.add(info);
					}
				} catch (JSONException e) {
					Loger.e("CokeScriptLoader.parseIndicators() error", e);
				}
			}
		}
		return result;
	}
}

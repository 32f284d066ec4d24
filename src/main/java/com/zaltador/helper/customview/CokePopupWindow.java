/*
 * Builds a drop-down menu popup from one of two item lists. Script items send their clicks back
 * into a CokeWebView with the clicked position, and native items pass their clicks to each item's
 * own listener. Every constructor stores its arguments and then runs initView, initData and
 * initListener in that order, so size, animation and background fields must already be set when
 * initView reads them. Only the eight-argument constructor sets those fields; the others keep the
 * defaults. initData and the click handler test the same condition to choose a list, which keeps
 * the adapter's item type and the click handler's cast in step.
 */
package com.zaltador.helper.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zaltador.android.Configuration;
import com.zaltador.android.R;
import com.zaltador.android.core.context.CokeWebView;
import com.zaltador.android.data.model.JsPopupItem;
import com.zaltador.android.data.model.PopupItem;
import com.zaltador.android.tools.Loger;
import com.zaltador.android.tools.system.ImageUtil;

import java.util.List;

public class CokePopupWindow extends PopupWindow
{
    /**
     * Receives clicks on native PopupItem rows. The id passed in is the adapter's item id, which
     * always equals position.
     */
    public interface IOnPopItemClickListener
    {
        void onItemClicked(View v, int position, long id);
    }

    public final static int WINDOW_POP_DIRECTION_DOWN = 0;
    public final static int WINDOW_POP_DIRECTION_UP = 1;

    /**
     * Width and height weights, in percent. Only values from 1 to 100 change the size (see
     * initView). They are read once during construction, so writing them later does not resize the
     * window.
     */
    public int mWidthWeight;
    public int mHeightWeight;
    /**
     * Background given as a colour string for Color.parseColor and as an asset path loaded through
     * ImageUtil. Null or empty means that background is not applied.
     */
    public String mBackGroundColor;
    public String mBackGroundRes;
    public boolean mPopByMenu;

    /**
     * Read by the adapter on every getView call, so a change affects only rows bound after it.
     * When true, text is aligned left and centred vertically; otherwise it is centred.
     */
    public boolean mItemAlignLeft = false;

    /**
     * Only one of these lists is meant to be filled. The script list takes effect only together
     * with a non-null mWebView.
     */
    private List<JsPopupItem> mJsItemList;
    private List<PopupItem> mItemList;

    private View mMenuView;
    private ListView mMenuList;

    private Context mContext;
    private CokeWebView mWebView;

    public CokePopupWindow(Context context, CokeWebView webView, List<JsPopupItem> items)
    {
        super(context);
        mContext = context;
        mWebView = webView;
        mJsItemList = items;

        initView();
        initData();
        initListener();
    }

    public CokePopupWindow(Context context, CokeWebView webView, List<JsPopupItem> items, boolean popByMenu, int width, int height, String bgColor, String bgRes)
    {
        super(context);
        mContext = context;
        mWebView = webView;
        mJsItemList = items;
        mPopByMenu = popByMenu;
        mWidthWeight = width;
        mHeightWeight = height;
        mBackGroundColor = bgColor;
        mBackGroundRes = bgRes;

        initView();
        initData();
        initListener();
    }

    public CokePopupWindow(Context context, List<PopupItem> items)
    {
        super(context);
        mContext = context;
        mItemList = items;

        initView();
        initData();
        initListener();
    }

    /**
     * Inflates the layout, then sizes the window relative to the screen. The default is a third of
     * the screen width and a quarter of its height. A weight in range is a percentage of twice
     * that default. For example, a 1080-pixel width gives 360, and weight 50 gives 720 * 50 / 100
     * = 360. A 1920-pixel height gives 480, and weight 75 gives 960 * 75 / 100 = 720.
     */
    private void initView()
    {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.view_popup_window, null);
        mMenuList = (ListView) mMenuView.findViewById(R.id.popup_window_list);

        // 设置弹出窗体的View
        this.setContentView(mMenuView);

        // 设置弹出窗体的宽
        int width = Configuration.getInstance().getScreenSize().widthPixels / 3;
        if(mWidthWeight > 0 && mWidthWeight <= 100)
        {
            width *= 2;
            width = (int)((float)width * mWidthWeight / 100);
        }
        this.setWidth(width);
        // 设置弹出窗体的高
        int height = Configuration.getInstance().getScreenSize().heightPixels / 4;
        if(mHeightWeight > 0 && mHeightWeight <= 100)
        {
            height *= 2;
            height = (int)((float)height * mHeightWeight / 100);
        }
        this.setHeight(height);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        // 设置弹出窗体动画效果
        if(mPopByMenu)
            this.setAnimationStyle(R.style.PopupAnimation);
        else
            this.setAnimationStyle(R.style.PopArcherAnimation);

        // The asset bitmap is applied first and a valid colour after it, so when both are given
        // the colour replaces the image. An unreadable asset leaves the earlier background.
        if(mBackGroundRes != null && !mBackGroundRes.equals(""))
        {
            Bitmap bitmap = ImageUtil.getAssetsBitmap(mContext, mBackGroundRes);
            if(bitmap != null)
                this.setBackgroundDrawable(new BitmapDrawable(bitmap));
        }

        if(mBackGroundColor != null && !mBackGroundColor.equals(""))
        {
            // A string that Color.parseColor rejects is logged and leaves whatever background was
            // set before.
            try
            {
                ColorDrawable dw = new ColorDrawable(Color.parseColor(mBackGroundColor));
                this.setBackgroundDrawable(dw);
            }
            catch (Exception ex)
            {
                Loger.e("parse color error", ex);
            }
        }
    }

    /**
     * Binds the script list only if a web view exists to receive its callbacks and the list is
     * non-empty; otherwise falls back to the native list. If neither is usable, no adapter is set
     * and the menu shows no rows.
     */
    private void initData()
    {
        if(mWebView != null && mJsItemList != null && mJsItemList.size() > 0)
        {
            mMenuList.setAdapter(new PopMenuAdapter(null, mJsItemList));
        }
        else if(mItemList != null && mItemList.size() > 0)
        {
            mMenuList.setAdapter(new PopMenuAdapter(mItemList, null));
        }
    }

    private void initListener()
    {
        mMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Must mirror the branch in initData, because the cast below is only valid when
                // the adapter was built from that same list.
                if(mWebView != null && mJsItemList != null && mJsItemList.size() > 0)
                {
                    JsPopupItem item = (JsPopupItem) parent.getAdapter().getItem(position);
                    // The script callback receives the clicked index as a string, for example "2"
                    // for the third row.
                    mWebView.callJavaScript(item.callback, String.valueOf(position));
                }
                else if(mItemList != null && mItemList.size() > 0)
                {
                    PopupItem item = (PopupItem) parent.getAdapter().getItem(position);
                    item.onPopItemClickListener.onItemClicked(view, position, id);
                }
            }
        });

        // 设置弹出窗体界面里点击其它地方消失
        mMenuView.setOnTouchListener(new View.OnTouchListener()
        {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // An ACTION_UP whose y lies above the list's top edge dismisses the popup. For
                // example, with the list's top at 40, a release at y 25 closes it and one at y 60
                // does not.
                int height = mMenuView.findViewById(R.id.popup_window_list).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    if (y < height)
                        CokePopupWindow.this.dismiss();
                }
                // Every event reaching the root is consumed, whether or not it dismissed the
                // popup.
                return true;
            }
        });
    }

    /**
     * Serves exactly one of the two lists. isJavaScriptItem records which one, and getCount,
     * getItem and getView all branch on it.
     */
    private class PopMenuAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;
        private boolean isJavaScriptItem;
        private List<PopupItem> mItemList;
        private List<JsPopupItem> mJsItemList;

        /**
         * The native list wins when both are passed. Script mode is chosen only when the native
         * list is null and the script list is not. Two nulls give a count of 0.
         */
        public PopMenuAdapter(List<PopupItem> itemList, List<JsPopupItem> jsItemList)
        {
            if (itemList != null)
                mItemList = itemList;
            else if (jsItemList != null)
            {
                mJsItemList = jsItemList;
                isJavaScriptItem = true;
            }
            inflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount()
        {
            return mItemList != null && !isJavaScriptItem ? mItemList.size() :
                    mJsItemList != null && isJavaScriptItem ? mJsItemList.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return mItemList != null && !isJavaScriptItem ? mItemList.get(position) :
                    mJsItemList != null && isJavaScriptItem ? mJsItemList.get(position) : null;
        }

        @Override
        public long getItemId(int position)
        {
            // The id is the position, and this is what IOnPopItemClickListener receives as id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // Rows are recycled. A new row is inflated with its views cached in a ViewHolder tag,
            // and a reused row gets its holder back. Every field is rewritten below, so no stale
            // icon or text carries over.
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.view_popup_window_item, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.popup_item_icon);
                holder.name = (TextView) convertView.findViewById(R.id.popup_item_name);
                convertView.setTag(holder);
            }
            else
                holder = (ViewHolder) convertView.getTag();

            if (isJavaScriptItem)
            {
                JsPopupItem item = (JsPopupItem) getItem(position);
                // Script items load their icon from an asset path. A null or empty path hides the
                // icon, so a recycled row does not keep the previous row's image.
                if (item.iconPath != null && !item.iconPath.equals(""))
                {
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.icon.setImageBitmap(ImageUtil.getAssetsBitmap(mContext, item.iconPath));
                }
                else
                    holder.icon.setVisibility(View.GONE);

                if (item.itemText != null)
                    holder.name.setText(item.itemText);
                else
                    holder.name.setText("");
            }
            else
            {
                PopupItem item = (PopupItem) getItem(position);
                // Native items use a resource id; an id of 0 or below hides the icon view.
                if (item.iconResource > 0)
                {
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.icon.setImageResource(item.iconResource);
                }
                else
                    holder.icon.setVisibility(View.GONE);

                if (item.itemText != null)
                    holder.name.setText(item.itemText);
                else
                    holder.name.setText("");
            }

            if(mItemAlignLeft)
                holder.name.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            else
                holder.name.setGravity(Gravity.CENTER);
            return convertView;
        }

        private class ViewHolder
        {
            public ImageView icon;
            public TextView name;
        }
    }
}

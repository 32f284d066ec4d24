/*
 * A title bar view that inflates its own layout and holds a title, a subtitle, four image buttons,
 * four text buttons and two progress bars. Each image button has a public type field that gates
 * its listener setters. The plain and script-callback setters apply only to image type, and the
 * popup setter applies only to popup type, so the type must be set before the matching setter or
 * the call does nothing. Script callbacks call the named function on a CokeWebView with no
 * arguments. Popup buttons toggle a CokePopupWindow anchored below the button. Each of the two
 * right buttons can be swapped with a spinner while something loads.
 */
package com.zaltador.helper.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltador.android.R;
import com.zaltador.android.core.context.CokeWebView;
import com.zaltador.android.tools.Loger;
import com.zaltador.android.tools.system.ImageUtil;

public class SubTitleBar extends LinearLayout
{
    /**
     * Values for the four type fields below. An int field starts at 0, so every button starts as
     * image type.
     */
    public final static int BAR_BUTTON_TYPE_IMAGE = 0;
    public final static int BAR_BUTTON_TYPE_POPUP = 1;

    public int mLeftButtonType;
    public int mLeftButton2Type;
    public int mRightButtonType;
    public int mRightButton2Type;

    public String mLeftButtonPopId;
    public String mLeftButton2PopId;
    public String mRightButtonPopId;
    public String mRightButton2PopId;

    /**
     * Exposed directly; no method here configures them.
     */
    public TextView mTitleLeftTextButton;
    public TextView mTitleLeftTextButton2;
    public TextView mTitleRightTextButton;
    public TextView mTitleRightTextButton2;

    private TextView title;
    private TextView subTitle;
    private LinearLayout mSubTitleBar;
    private ImageView mTitleLeftButton;
    private ImageView mTitleLeftButton2;
    private ImageView mTitleRightButton;
    private ImageView mTitleRightButton2;

    private ProgressBar mProgressBar;
    private ProgressBar mProgressBar2;

    /**
     * The area that setTopClickListener targets and getClickTop returns.
     */
    private RelativeLayout mClickTop;
    private Context mContext;

    public RelativeLayout getClickTop()
    {
        return mClickTop;
    }

    public SubTitleBar(Context context)
    {
        super(context);
        Init(context);
    }

    public SubTitleBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        Init(context);
    }

    public SubTitleBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        Init(context);
    }

    /**
     * Inflates the layout with this view as parent and attaches it, so each findViewById below
     * searches the inflated children. Every later method relies on these lookups having found
     * their views.
     */
    private void Init(Context context)
    {
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.view_sub_titlebar_layout, this, true);

        mSubTitleBar = (LinearLayout) findViewById(R.id.sub_title_bar);
        title = (TextView) findViewById(R.id.title_bar_text);
        subTitle = (TextView) findViewById(R.id.sub_title_bar_text);
        mClickTop = (RelativeLayout) findViewById(R.id.title_click_top);
        mTitleLeftButton = (ImageView) findViewById(R.id.sub_title_left_button);
        mTitleLeftButton2 = (ImageView) findViewById(R.id.sub_title_left_button2);
        mTitleRightButton = (ImageView) findViewById(R.id.sub_title_right_button);
        mTitleRightButton2 = (ImageView) findViewById(R.id.sub_title_right_button2);
        mTitleLeftTextButton = (TextView) findViewById(R.id.sub_title_left_text_button);
        mTitleLeftTextButton2 = (TextView) findViewById(R.id.sub_title_left_text_button2);
        mTitleRightTextButton = (TextView) findViewById(R.id.sub_title_right_text_button);
        mTitleRightTextButton2 = (TextView) findViewById(R.id.sub_title_right_text_button2);
        mProgressBar = (ProgressBar) findViewById(R.id.sub_title_progressbar);
        mProgressBar2 = (ProgressBar) findViewById(R.id.sub_title_progressbar2);
    }

    /**
     * Hides the inner bar mSubTitleBar, not this view itself.
     */
    public void setTitleEnable(boolean enable)
    {
        if (enable)
            mSubTitleBar.setVisibility(View.VISIBLE);
        else
            mSubTitleBar.setVisibility(View.GONE);
    }

    /**
     * Does nothing for a null or empty string. A string that Color.parseColor rejects is logged,
     * and the previous background stays.
     */
    public void setBackGroundColor(String color)
    {
        if(color != null && !color.equals(""))
        {
            try
            {
                mSubTitleBar.setBackgroundColor(Color.parseColor(color));
            }
            catch (Exception ex)
            {
                Loger.e("parse color error", ex);
            }
        }
    }

    /**
     * Loads the image from assets. An empty path or a failed load leaves the current background
     * unchanged.
     */
    public void setBackGroundRes(String filePath)
    {
        if(filePath != null && !filePath.equals(""))
        {
            Bitmap bitmap = ImageUtil.getAssetsBitmap(mContext, filePath);
            if(bitmap != null)
                mSubTitleBar.setBackgroundDrawable(new BitmapDrawable(bitmap));
        }
    }

    /**
     * The text is always set. The colour is applied only if it parses, and a bad value is silently
     * ignored. The size is applied only when positive, through setTextSize, which reads it in
     * scaled pixels.
     */
    public void setTitleText(String text, String color, int size)
    {
        this.title.setText(text);
        if(color != null && !color.equals(""))
        {
            try
            {
                title.setTextColor(Color.parseColor(color));
            }
            catch (Exception ignored){}
        }

        if(size > 0)
            title.setTextSize(size);
    }

    /**
     * Returns an empty string rather than null when the title has no text.
     */
    public String getTitleText()
    {
        if(title.getText() != null && !title.getText().equals(""))
            return title.getText().toString();
        else
            return "";
    }

    /**
     * A null listener is ignored rather than clearing the existing one.
     */
    public void setTitleClickListener(OnClickListener listener)
    {
        if(listener != null)
            title.setOnClickListener(listener);
    }

    /**
     * Registers a click that runs callBackFunc in the web view with no arguments. A null web view
     * or an empty function name leaves the title's current listener in place.
     */
    public void setTitleClickListener(final CokeWebView webView, final String callBackFunc)
    {
        if(webView != null && callBackFunc != null && !callBackFunc.equals(""))
            title.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    webView.callJavaScript(callBackFunc);
                }
            });
    }

    /**
     * Same rules as setTitleText, applied to the subtitle.
     */
    public void setSubTitleText(String text, String color, int size)
    {
        this.subTitle.setText(text);
        if(color != null && !color.equals(""))
        {
            try
            {
                subTitle.setTextColor(Color.parseColor(color));
            }
            catch (Exception ignored){}
        }

        if(size > 0)
            subTitle.setTextSize(size);
    }

    /**
     * Empty string instead of null, as for the title.
     */
    public String getSubTitleText()
    {
        if(subTitle.getText() != null && !subTitle.getText().equals(""))
            return subTitle.getText().toString();
        else
            return "";
    }

    /**
     * Only the subtitle line changes; the title and buttons keep their visibility.
     */
    public void setSubTitleEnable(boolean enable)
    {
        if (enable)
            subTitle.setVisibility(View.VISIBLE);
        else
            subTitle.setVisibility(View.GONE);
    }

    public void setSubTitleClickListener(OnClickListener listener)
    {
        if(listener != null)
            subTitle.setOnClickListener(listener);
    }

    /**
     * Same guards as the title's script listener.
     */
    public void setSubTitleClickListener(final CokeWebView webView, final String callBackFunc)
    {
        if(webView != null && callBackFunc != null && !callBackFunc.equals(""))
            subTitle.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    webView.callJavaScript(callBackFunc);
                }
            });
    }

    public ImageView getLeft_button()
    {
        return mTitleLeftButton;
    }

    /**
     * Showing also restores clickability. Hiding only changes visibility, so a hidden button keeps
     * its listener.
     */
    public void showLeftButton()
    {
        mTitleLeftButton.setVisibility(View.VISIBLE);
        mTitleLeftButton.setClickable(true);
    }

    public void hideLeftButton()
    {
        mTitleLeftButton.setVisibility(View.GONE);
    }

    public void setLeftButtonImage(int resourceId)
    {
        mTitleLeftButton.setImageResource(resourceId);
    }

    public void setLeftButtonImage(Bitmap mBitmap)
    {
        mTitleLeftButton.setImageBitmap(mBitmap);
    }

    /**
     * Applied only while mLeftButtonType is image type. With popup type the call is ignored and
     * the old listener stays.
     */
    public void setLeftButtonOnClickListener(OnClickListener listener)
    {
        if(mLeftButtonType == BAR_BUTTON_TYPE_IMAGE)
            mTitleLeftButton.setOnClickListener(listener);
    }

    /**
     * Needs image type, a web view and a non-empty function name; if any check fails, the listener
     * is left unchanged.
     */
    public void setLeftButtonOnClickListener(final CokeWebView webView, final String callBackFunc)
    {
        if(mLeftButtonType == BAR_BUTTON_TYPE_IMAGE && webView != null && callBackFunc != null && !callBackFunc.equals(""))
            mTitleLeftButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    webView.callJavaScript(callBackFunc);
                }
            });
    }

    /**
     * Needs popup type. Each click toggles the same popup object: it is shown as a drop-down under
     * this button, or dismissed if it is already showing.
     */
    public void setLeftButtonOnClickListener(final CokePopupWindow popup)
    {
        if(mLeftButtonType == BAR_BUTTON_TYPE_POPUP && popup != null)
            mTitleLeftButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (popup.isShowing())
                        popup.dismiss();
                    else
                        popup.showAsDropDown(mTitleLeftButton);
                }
            });
    }

    public ImageView getLeft_button2()
    {
        return mTitleLeftButton2;
    }

    /**
     * The second left button follows the same rules as the first, checked against
     * mLeftButton2Type.
     */
    public void showLeftButton2()
    {
        mTitleLeftButton2.setVisibility(View.VISIBLE);
        mTitleLeftButton2.setClickable(true);
    }

    public void hideLeftButton2()
    {
        mTitleLeftButton2.setVisibility(View.GONE);
    }

    public void setLeftButton2Image(int resourceId)
    {
        mTitleLeftButton2.setImageResource(resourceId);
    }

    public void setLeftButton2Image(Bitmap mBitmap)
    {
        mTitleLeftButton2.setImageBitmap(mBitmap);
    }

    public void setLeftButton2OnClickListener(OnClickListener listener)
    {
        if(mLeftButton2Type == BAR_BUTTON_TYPE_IMAGE)
            mTitleLeftButton2.setOnClickListener(listener);
    }

    public void setLeftButton2OnClickListener(final CokeWebView webView, final String callBackFunc)
    {
        if(mLeftButton2Type == BAR_BUTTON_TYPE_IMAGE && webView != null && callBackFunc != null && !callBackFunc.equals(""))
            mTitleLeftButton2.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    webView.callJavaScript(callBackFunc);
                }
            });
    }

    public void setLeftButton2OnClickListener(final CokePopupWindow popup)
    {
        if(mLeftButton2Type == BAR_BUTTON_TYPE_POPUP && popup != null)
            mTitleLeftButton2.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (popup.isShowing())
                        popup.dismiss();
                    else
                        popup.showAsDropDown(mTitleLeftButton2);
                }
            });
    }

    public ImageView getRight_button()
    {
        return mTitleRightButton;
    }

    public void showRightButton()
    {
        mTitleRightButton.setVisibility(View.VISIBLE);
        mTitleRightButton.setClickable(true);
    }

    /**
     * Also hides the first progress bar, so a hidden right button shows no spinner even during a
     * refresh.
     */
    public void hideRightButton()
    {
        mTitleRightButton.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
    }

    public void setRightButtonImage(int resourceId)
    {
        mTitleRightButton.setImageResource(resourceId);
    }

    public void setRightButtonImage(Bitmap mBitmap)
    {
        mTitleRightButton.setImageBitmap(mBitmap);
    }

    /**
     * Gated by mRightButtonType in the same way as the left button.
     */
    public void setRightButtonOnClickListener(OnClickListener listener)
    {
        if(mRightButtonType == BAR_BUTTON_TYPE_IMAGE)
            mTitleRightButton.setOnClickListener(listener);
    }

    public void setRightButtonOnClickListener(final CokeWebView webView, final String callBackFunc)
    {
        if(mRightButtonType == BAR_BUTTON_TYPE_IMAGE && webView != null && callBackFunc != null && !callBackFunc.equals(""))
            mTitleRightButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    webView.callJavaScript(callBackFunc);
                }
            });
    }

    public void setRightButtonOnClickListener(final CokePopupWindow popup)
    {
        if(mRightButtonType == BAR_BUTTON_TYPE_POPUP && popup != null)
            mTitleRightButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (popup.isShowing())
                        popup.dismiss();
                    else
                        popup.showAsDropDown(mTitleRightButton);
                }
            });
    }

    /**
     * Puts the spinner in the right button's place. RefreshComplete reverses this and makes the
     * button visible again, even if it was hidden before Refresh.
     */
    public void Refresh()
    {
        mTitleRightButton.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void RefreshComplete()
    {
        mTitleRightButton.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
    }

    public ImageView getRight_button2()
    {
        return mTitleRightButton2;
    }

    public void showRightButton2()
    {
        mTitleRightButton2.setVisibility(View.VISIBLE);
        mTitleRightButton2.setClickable(true);
    }

    /**
     * Like hideRightButton, this also hides the second spinner.
     */
    public void hideRightButton2()
    {
        mTitleRightButton2.setVisibility(View.GONE);
        mProgressBar2.setVisibility(View.GONE);
    }

    public void setRightButton2Image(int resourceId)
    {
        mTitleRightButton2.setImageResource(resourceId);
    }

    public void setRightButton2Image(Bitmap mBitmap)
    {
        mTitleRightButton2.setImageBitmap(mBitmap);
    }

    public void setRightButton2OnClickListener(OnClickListener listener)
    {
        if(mRightButton2Type == BAR_BUTTON_TYPE_IMAGE)
            mTitleRightButton2.setOnClickListener(listener);
    }

    public void setRightButton2OnClickListener(final CokeWebView webView, final String callBackFunc)
    {
        if(mRightButton2Type == BAR_BUTTON_TYPE_IMAGE && webView != null && callBackFunc != null && !callBackFunc.equals(""))
            mTitleRightButton2.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    webView.callJavaScript(callBackFunc);
                }
            });
    }

    /**
     * Needs mRightButton2Type set to popup type; the toggle is anchored to the second right
     * button.
     */
    public void setRightButton2OnClickListener(final CokePopupWindow popup)
    {
        if(mRightButton2Type == BAR_BUTTON_TYPE_POPUP && popup != null)
            mTitleRightButton2.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (popup.isShowing())
                        popup.dismiss();
                    else
                        popup.showAsDropDown(mTitleRightButton2);
                }
            });
    }

    /**
     * Same swap as Refresh, for the second right button and its spinner.
     */
    public void Refresh2()
    {
        mTitleRightButton2.setVisibility(View.GONE);
        mProgressBar2.setVisibility(View.VISIBLE);
    }

    public void RefreshComplete2()
    {
        mTitleRightButton2.setVisibility(View.VISIBLE);
        mProgressBar2.setVisibility(View.GONE);
    }

    /**
     * Unlike the title setters, passes the listener on unchecked, so null clears the area's
     * existing listener.
     */
    public void setTopClickListener(OnClickListener listener)
    {
        mClickTop.setOnClickListener(listener);
    }
}

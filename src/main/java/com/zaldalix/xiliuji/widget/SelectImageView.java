/*
 * Turns one image slot into either a filled state, showing a chosen image with a visible delete
 * badge, or an empty state, showing an add-more placeholder. Each setContentImage overload fills
 * the slot and records its source. The content click listener reads hasSetImage at click time to
 * choose between the selected and unselected callbacks. A delete click marks the slot empty and
 * hides the badge but keeps the stored image data, so the delete callback still gets it.
 * clearContent swaps in the placeholder and wipes the stored data.
 */
package com.zaldalix.xiliuji.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zaldalix.xiliuji.R;

public class SelectImageView extends RelativeLayout {

    private Context mContext;
    private ImageView contentImageView;
    private ImageView deleteImageView;
    /**
     * Set true by every setContentImage overload and false only by a delete click. clearContent
     * leaves it unchanged.
     */
    public boolean hasSetImage = false;
    private String mImagePath;
    private Drawable mDrawable;
    private Bitmap mBitmap;
    private int mResource;

    public SelectImageView(Context context) {
        super(context);
        init(context);
    }

    public SelectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SelectImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context){
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.view_select_image_layout, this, true);
        contentImageView = (ImageView) findViewById(R.id.select_image);
        deleteImageView = (ImageView) findViewById(R.id.image_item_selected);
    }

    /**
     * The overloads overwrite only their own fields. For example, setting a bitmap after a
     * drawable leaves the old drawable in mDrawable, and both are passed to listeners.
     */
    public void setContentImage(String path, Drawable image){
        hasSetImage = true;
        deleteImageView.setVisibility(VISIBLE);
        mImagePath = path;
        mDrawable = image;
        contentImageView.setImageDrawable(image);
    }

    public void setContentImage(String path, Bitmap image){
        hasSetImage = true;
        deleteImageView.setVisibility(VISIBLE);
        mImagePath = path;
        mBitmap = image;
        contentImageView.setImageBitmap(image);
    }

    /**
     * Only the resource id is recorded. mImagePath keeps whatever an earlier overload stored.
     */
    public void setContentImage(int resid){
        hasSetImage = true;
        deleteImageView.setVisibility(VISIBLE);
        mResource = resid;
        contentImageView.setImageResource(resid);
    }

    /**
     * The state is read on each click, not when the listener is set, so later fills or deletes
     * change which callback fires. A null listener makes clicks do nothing.
     */
    public void setOnContentImageClickListener(final OnContentImageClickListener listener){
        contentImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    if(hasSetImage){
                        listener.onSelectedStateClick(contentImageView, mDrawable, mBitmap, mImagePath, mResource);
                    }else{
                        listener.onUnSelectedStateClick(contentImageView, mDrawable, mBitmap, mImagePath, mResource);
                    }
                }
            }
        });
    }

    /**
     * Only a delete click makes it clickable again. Because Android's setOnClickListener also
     * makes a view clickable, calling setOnContentImageClickListener afterwards undoes this.
     */
    public void forbiddenContentClick(){
        contentImageView.setClickable(false);
    }

    public void clearContent(){
        // hasSetImage is left as it was, so after clearContent alone a click can still report the
        // selected state.
        contentImageView.setImageResource(R.drawable.add_more_image_btn);
        deleteImageView.setVisibility(GONE);
        mImagePath = null;
        mDrawable = null;
        mBitmap = null;
        mResource = 0;
    }

    public void setOnDeleteImageClickListener(final OnDeleteImageClickListener listener){
        deleteImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The state is reset before the callback, so the listener sees an empty slot but
                // still gets the removed image's drawable, bitmap, path and resource.
                hasSetImage = false;
                deleteImageView.setVisibility(GONE);
                contentImageView.setClickable(true);
                if(listener != null){
                    listener.onDeleteClick(contentImageView, mDrawable, mBitmap ,mImagePath, mResource);
                }
            }
        });
    }

    public interface OnContentImageClickListener {

        public void onSelectedStateClick(ImageView view, Drawable drawable, Bitmap bitmap, String path, int resource);
        public void onUnSelectedStateClick(ImageView view, Drawable drawable, Bitmap bitmap, String path, int resource);
    }

    public interface OnDeleteImageClickListener{

        public void onDeleteClick(ImageView view, Drawable drawable, Bitmap bitmap, String path, int resource);
    }
}

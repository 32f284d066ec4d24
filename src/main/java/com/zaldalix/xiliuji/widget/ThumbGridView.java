/*
 * Lays out up to nine image URLs in a three-column grid of GrayImageView cells grouped into three
 * row views. The cell side is computed once at construction. Views created in code use the full
 * screen width, and inflated ones subtract their XML left and right margins. For each image,
 * setImages sizes the cell, shows a placeholder, loads the URL through ImageLoader with an "?h="
 * height hint, and wires a click that reports the image's list index. Exactly four images form a
 * 2x2 block by hiding cells 2 and 5. Other counts fill cells in order and hide the rest.
 */
package com.zaldalix.xiliuji.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zaltador.android.tools.system.SystemUtil;
import com.zaldalix.xiliuji.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ThumbGridView extends RelativeLayout {

    private Context mContext;
    /**
     * Cells are in layout order thumb_01 to thumb_09. List index i is cell i, except in the
     * four-image layout.
     */
    private List<GrayImageView> mThumbs;
    /**
     * Keeps the caller's list reference and is updated only when a non-empty list arrives.
     */
    private List<String> mImages;

    private View mLine01;
    private View mLine02;
    private View mLine03;

    private DisplayImageOptions mOptions;

    /**
     * Two gaps of gap*2 each are subtracted per row before dividing the width by three.
     */
    private int gap = 2;
    private int totalWidth;
    private int singleWidth;
    public ThumbGridView(Context context) {
        super(context);
        init(context);
        totalWidth = SystemUtil.getScreenWidthIntPx();
        // Example: a 1080 px screen gives (1080 - 8) / 3, which integer division truncates to 357.
        singleWidth = (totalWidth - gap * 2 * 2) / 3;
    }

    public ThumbGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        initSize(context, attrs);
    }

    public ThumbGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
        initSize(context, attrs);
    }

    private void initSize(Context context, AttributeSet attrs) {
        // Reads the view's own layout_marginLeft and layout_marginRight. A missing attribute
        // counts as 0.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.layout_marginLeft, android.R.attr.layout_marginRight});
        int margin_left = a.getDimensionPixelOffset(0, 0);
        int margin_right = a.getDimensionPixelOffset(1, 0);
        a.recycle();
        // Example: 1080 px with 16 px margins on each side gives 1048, then (1048 - 8) / 3 = 346.
        totalWidth = SystemUtil.getScreenWidthIntPx() - margin_left - margin_right;
        singleWidth = (totalWidth - gap * 2 * 2) / 3;
    }

    private void init(Context context){
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.view_thumb_grid_layout, this, true);
        // The order of the adds below fixes the index-to-cell mapping used by setImages.
        mThumbs = new ArrayList<GrayImageView>();
        mOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_image).showImageOnFail(R.drawable.default_image)
                .cacheOnDisk(true).build();
        mThumbs.add((GrayImageView)findViewById(R.id.thumb_01));
        mThumbs.add((GrayImageView)findViewById(R.id.thumb_02));
        mThumbs.add((GrayImageView)findViewById(R.id.thumb_03));
        mThumbs.add((GrayImageView)findViewById(R.id.thumb_04));
        mThumbs.add((GrayImageView)findViewById(R.id.thumb_05));
        mThumbs.add((GrayImageView)findViewById(R.id.thumb_06));
        mThumbs.add((GrayImageView)findViewById(R.id.thumb_07));
        mThumbs.add((GrayImageView)findViewById(R.id.thumb_08));
        mThumbs.add((GrayImageView)findViewById(R.id.thumb_09));

        mLine01 = findViewById(R.id.thumb_line_01);
        mLine02 = findViewById(R.id.thumb_line_02);
        mLine03 = findViewById(R.id.thumb_line_03);

    }

    /**
     * An itemContentSize of 0 makes every cell use the computed singleWidth.
     */
    public void setImages(ArrayList<String> images, final OnThumbClickListener listener){
        setImages(images, 0, listener);
    }

    public void setImages(final ArrayList<String> images, int itemContentSize, final OnThumbClickListener listener){
        // A null or empty list changes nothing, so cells, rows and click handlers keep their
        // previous state.
        if(images != null && images.size() > 0){
            mImages = images;
            if(mImages.size() == 4){
                // four images are laid out as a 2x2 grid
                mLine01.setVisibility(View.VISIBLE);
                // Images 0 and 1 go to cells 0 and 1, and images 2 and 3 go to cells 3 and 4. This
                // leaves cells 2 and 5 and the third row unused.
                mThumbs.get(2).setVisibility(View.GONE);
                mLine02.setVisibility(View.VISIBLE);
                mThumbs.get(5).setVisibility(View.GONE);
                mLine03.setVisibility(GONE);

                for(int i = 0; i < 4; i++){
                    final ImageView image;
                    if(i == 2){
                        image = mThumbs.get(3);
                    }else if(i == 3){
                        image = mThumbs.get(4);
                    }else {
                        image = mThumbs.get(i);
                    }
                    // A positive itemContentSize, in pixels, overrides the computed width for both
                    // sides of the cell.
                    if(itemContentSize > 0){
                        ViewGroup.LayoutParams params = image.getLayoutParams();
                        if(params != null){
                            params.height = itemContentSize;
                            params.width = itemContentSize;
                            image.setLayoutParams(params);
                        }else{
                            image.setLayoutParams(new ViewGroup.LayoutParams(itemContentSize, itemContentSize));
                        }
                    }else{
                        ViewGroup.LayoutParams params = image.getLayoutParams();
                        if(params != null){
                            params.height = singleWidth;
                            params.width = singleWidth;
                            image.setLayoutParams(params);
                        }else{
                            image.setLayoutParams(new ViewGroup.LayoutParams(singleWidth, singleWidth));
                        }
                    }

                    image.setVisibility(View.VISIBLE);
                    // The light grey background and default image stay until the load completes.
                    // They also stay for an empty URL.
                    image.setBackgroundColor(Color.parseColor("#f5f5f5"));
                    image.setImageResource(R.drawable.default_image);
                    String url = mImages.get(i);
                    // The height hint is itemContentSize as given, or else singleWidth times
                    // density, truncated. For example, 357 at density 3.0 gives "?h=1071".
                    DisplayMetrics dm = SystemUtil.getDeviceDisplayMetrics(getContext());
                    float density = dm.density;
                    // A null or empty URL keeps the placeholder and skips loading.
                    if(url != null && !url.equals("")){
                        if(itemContentSize > 0){
                            ImageLoader.getInstance().displayImage(url + "?h=" + itemContentSize, image, mOptions);
                        }else{
                            ImageLoader.getInstance().displayImage(url + "?h=" + (int) (singleWidth * density), image, mOptions);
                        }
                    }

                    // With a null listener, click handlers set by an earlier call stay on the
                    // cells.
                    if(listener != null){
                        final int index = i;
                        // Repeats the image-to-cell mapping so that the handler lands on the cell
                        // that shows image i. The callback gets i, the list index, not the cell
                        // index.
                        int position = 0;
                        if(i < 2){
                            position = i;
                        }else if(i == 2){
                            position = 3;
                        }else {
                            position = 4;
                        }
                        mThumbs.get(position).setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                listener.onThumbClick(image,images,index);
                            }
                        });
                    }
                }
            }else{
                // The loop covers all nine cells so that unused ones are hidden. Images past the
                // ninth are never shown.
                for(int i = 0; i < 9; i++) {
                    if(i < mImages.size()){
                        // Rows are only switched on here, never off. A row shown by an earlier
                        // call stays visible even if its cells are now hidden.
                        if(i < 3){
                            mLine01.setVisibility(View.VISIBLE);
                        }else if(i >= 3 && i < 6){
                            mLine02.setVisibility(View.VISIBLE);
                        }else{
                            mLine03.setVisibility(View.VISIBLE);
                        }

                        final ImageView image = mThumbs.get(i);
                        if(itemContentSize > 0){
                            ViewGroup.LayoutParams params = image.getLayoutParams();
                            if(params != null){
                                params.height = itemContentSize;
                                params.width = itemContentSize;
                                image.setLayoutParams(params);
                            }else{
                                image.setLayoutParams(new ViewGroup.LayoutParams(itemContentSize, itemContentSize));
                            }
                        }else{
                            ViewGroup.LayoutParams params = image.getLayoutParams();
                            if(params != null){
                                params.height = singleWidth;
                                params.width = singleWidth;
                                image.setLayoutParams(params);
                            }else{
                                image.setLayoutParams(new ViewGroup.LayoutParams(singleWidth, singleWidth));
                            }
                        }


                        // Making the cell visible again undoes the GONE that the four-image layout
                        // set on cells 2 and 5.
                        image.setVisibility(View.VISIBLE);
                        image.setBackgroundColor(Color.parseColor("#f5f5f5"));
                        image.setImageResource(R.drawable.default_image);
                        String url = mImages.get(i);
                        DisplayMetrics dm = SystemUtil.getDeviceDisplayMetrics(getContext());
                        float density = dm.density;
                        if(url != null && !url.equals("")){
                            if(itemContentSize > 0){
                                ImageLoader.getInstance().displayImage(url + "?h=" + itemContentSize, image, mOptions);
                            }else{
                                ImageLoader.getInstance().displayImage(url + "?h=" + (int) (singleWidth * density), image, mOptions);
                            }
                        }

                        if(listener != null){
                            final int position = i;
                            mThumbs.get(i).setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    listener.onThumbClick(image,images,position);
                                }
                            });
                        }
                    }else{
                        // A hidden cell keeps any click handler set earlier.
                        mThumbs.get(i).setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    public static interface OnThumbClickListener{

        /**
         * postion is an index into images. In the four-image layout it differs from the cell
         * index.
         */
        public void onThumbClick(ImageView view,ArrayList<String> images, int postion);
    }

}

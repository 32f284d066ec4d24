/*
 * Shows a banner image with a close button and starts a banner data request through
 * TimeLineProcessor as soon as the view is constructed. When the callback reports action 11 with a
 * non-negative code and a non-empty image and link, ImageLoader loads the image. Only after a
 * successful load does the image get a click handler that parses the link and opens an activity.
 * Negative codes and failed or cancelled image loads go to mListener, which must be set before the
 * callback arrives or they pass unseen.
 */
package com.zaldalix.xiliuji.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.processor.timeline.TimeLineProcessor;
import com.zaldalix.xiliuji.ui.activities.CommonWebActivity;
import com.zaldalix.xiliuji.ui.activities.SchoolDetailWebActivity;
import com.zaldalix.xiliuji.ui.activities.chat.LectureActivity;
import com.zaldalix.xiliuji.ui.activities.timeline.AtMeDetailActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class AdvLayoutView extends RelativeLayout {

    /**
     * This class sets no listener on it, so close behaviour is up to the host.
     */
    public ImageView mCloseButton;

    public ImageView mAdvImage;

    /**
     * Receives the failing view itself, so one listener can serve several banners.
     */
    public static interface OnLoadFailedListener {

        public void onLoadFailed(AdvLayoutView view);
    }

    /**
     * Null-checked at each failure and read at callback time. An empty image or link never reaches
     * it: that case silently leaves the view as inflated.
     */
    public OnLoadFailedListener mListener;

    public AdvLayoutView(Context context) {
        super(context);
        init(context);
    }

    public AdvLayoutView(Context context, AttributeSet attrs) {
        // Delegates with defStyle 0 so that init runs only once, from the three-argument
        // constructor.
        this(context, attrs,0);
    }

    public AdvLayoutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context){
        // Attaching to this view (attachToRoot true) is what lets the findViewById calls below
        // find the two images.
        LayoutInflater.from(context).inflate(R.layout.view_advertisment_layout, this, true);
        mCloseButton = (ImageView) findViewById(R.id.adv_close_btn);
        mAdvImage = (ImageView) findViewById(R.id.adv_image);

        // Both an empty URI and a failed load fall back to default_image. Disk caching keeps
        // repeat loads of the same banner off the network.
        final DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_image).showImageOnFail(R.drawable.default_image)
                .cacheOnDisk(true).build();

        // Every instance issues its own request at construction time, even before it is attached
        // to a window.
        TimeLineProcessor.getInstance().getBannerData(context, new TimeLineProcessor.OnLoadBannerListener() {
            @Override
            public void onLoadBannerFinish(int code, final String image, final String url, int action) {
                // 11: banner request
                if(action == 11){
                    // A negative code counts as a failed request. Any zero or positive code goes
                    // on to check the image and link.
                    if(code < 0){
                        if(mListener != null){
                            mListener.onLoadFailed(AdvLayoutView.this);
                        }
                    }else{
                        // A missing or empty image or link does nothing at all: no load, no
                        // listener call, and no click handler.
                        if(image == null || url == null || image.equals("") || url.equals("")){

                        }else{
                            ImageLoader.getInstance().displayImage(image, mAdvImage, mOptions, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {
                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {
                                    if(mListener != null){
                                        mListener.onLoadFailed(AdvLayoutView.this);
                                    }
                                }

                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                                    // Set only after a successful load, so a banner whose image
                                    // failed or was cancelled stays unclickable.
                                    mAdvImage.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            //解析URL并作出相应动作
                                            Uri uri = Uri.parse(url);
                                            String scheme = uri.getScheme();
                                            // Comparing from the constant keeps a null scheme, as
                                            // in a relative link, from throwing. Such links, and
                                            // links with other schemes, do nothing on click.
                                            if("xiliuji".equalsIgnoreCase(scheme)){
                                                String message_type = uri.getHost();
                                                String message_id = uri.getQueryParameter("id");
                                                Intent intent = null;
                                                if(message_type.equalsIgnoreCase("post")){
                                                    intent = new Intent(context, AtMeDetailActivity.class);
                                                    intent.putExtra("KEY_MESSAGE_ID", message_id);
                                                }else if(message_type.equalsIgnoreCase("lecture")){
                                                    intent = new Intent(context, LectureActivity.class);
                                                    intent.putExtra("INIT_PARAMETER_LECTURE_ID", message_id);
                                                }else if(message_type.equalsIgnoreCase("school")){
                                                    intent = new Intent(context, SchoolDetailWebActivity.class);
                                                    intent.putExtra("KEY_SCHOOL_URI", message_id);
                                                }else if(message_type.equalsIgnoreCase("url")){
                                                    intent = new Intent(context, CommonWebActivity.class);
                                                    intent.putExtra("target_url", message_id);
                                                }
                                                // An unrecognised host leaves intent null, so the
                                                // click is ignored.
                                                if(intent != null){
                                                    context.startActivity(intent);
                                                }
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {
                                    // A cancelled load is reported the same way as a failed one.
                                    if(mListener != null){
                                        mListener.onLoadFailed(AdvLayoutView.this);
                                    }
                                }
                            });

                        }
                    }
                }
            }

        });
    }
}

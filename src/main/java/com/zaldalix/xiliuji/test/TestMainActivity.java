/*
 * Test screen that plays a remote GIF in a view and has three buttons: the user center, the
 * chatter list and the letter sessions list, each gated on whether a user is logged in. The GIF
 * stops in onStop, and the letter service is shut down when the screen is destroyed.
 */
package com.zaldalix.xiliuji.test;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zaltador.android.core.BaseActivity;
import com.zaltador.helper.uiwidget.gifview.GIFImageView;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.processor.URLManager;
import com.zaldalix.xiliuji.processor.chat.ICometLetterService;
import com.zaldalix.xiliuji.ui.activities.UserCenterActivity;
import com.zaldalix.xiliuji.ui.activities.chat.ChaterListActivity;
import com.zaldalix.xiliuji.ui.activities.chat.LetterSessionsActivity;
import com.zaldalix.xiliuji.ui.tools.GifImageLoader;

public class TestMainActivity extends BaseActivity {
    /**
     * Every screen this activity opens with startActivityForResult uses this request code.
     */
    private static final int REQUEST_CODE_LOGIN = 1;

    private GIFImageView gif;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_main);

        gif = (GIFImageView) findViewById(R.id.test_image);
        String url = URLManager.toServer("http://s1.dwstatic.com/group1/M00/B4/F8/4aeece39cd0f1f5aeb056fb4dc2f778c.gif");
        // The view is filled and started only in onGifLoadFinished, whatever code it reports, and
        // progress updates are ignored.
        GifImageLoader.getInstance().loadGifImage(url, gif, new GifImageLoader.GifImageLoaderListener() {
            @Override
            public void onGifLoadProgress(int finishPercent) {

            }

            @Override
            public void onGifLoadFinished(int code, byte[] gifData, GIFImageView gifView) {
                gifView.setBytes(gifData);
                gifView.startAnimation();
            }
        });

        findViewById(R.id.lecture_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-in user gets no action from this button; anyone else is sent to the
                // user center.
                if(!UserInfo.getCurrentUserInfo().isLogin()) {
                    Intent intent = new Intent(TestMainActivity.this, UserCenterActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_LOGIN);
                }
            }
        });

        findViewById(R.id.chater_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!UserInfo.getCurrentUserInfo().isLogin()) {
                    // The chatter list opens in both cases; only when no user is logged in is a
                    // result requested.
                    Intent intent = new Intent(TestMainActivity.this, ChaterListActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_LOGIN);
                }
                else {
                    Intent intent = new Intent(TestMainActivity.this, ChaterListActivity.class);
                    startActivity(intent);
                }
            }
        });

        findViewById(R.id.session_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sessions need a logged-in user, so without one the user center opens instead.
                if(!UserInfo.getCurrentUserInfo().isLogin()) {
                    Intent intent = new Intent(TestMainActivity.this, UserCenterActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_LOGIN);
                }
                else {
                    Intent intent = new Intent(TestMainActivity.this, LetterSessionsActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The GIF is not restarted in onStart once stopped here.
        if(gif != null && gif.isAnimating()) {
            gif.stopAnimation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the letter service both through its own static method and through the platform
        // stopService.
        ICometLetterService.stopService();
        stopService(new Intent(TestMainActivity.this, ICometLetterService.class));
    }
}

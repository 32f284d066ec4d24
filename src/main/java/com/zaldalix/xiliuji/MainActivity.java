package com.zaldalix.xiliuji;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltador.android.Configuration;
import com.zaltador.android.core.BaseFragmentActivity;
import com.zaltador.android.tools.Loger;
import com.zaltador.android.tools.system.SystemUtil;
import com.zaltador.helper.customview.ExViewPager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.processor.CheckUpdateProcessor;
import com.zaldalix.xiliuji.processor.FileUtil;
import com.zaldalix.xiliuji.processor.URLManager;
import com.zaldalix.xiliuji.processor.chat.ICometLetterService;
import com.zaldalix.xiliuji.processor.chat.LetterSessionProcessor;
import com.zaldalix.xiliuji.ui.activities.UpdateInfoActivity;
import com.zaldalix.xiliuji.ui.activities.UserCenterActivity;
import com.zaldalix.xiliuji.ui.activities.chat.LectureActivity;
import com.zaldalix.xiliuji.ui.activities.timeline.MainPlusActivity;
import com.zaldalix.xiliuji.ui.fragments.SchoolListFragment;
import com.zaldalix.xiliuji.ui.fragments.chat.LectureListFragment;
import com.zaldalix.xiliuji.ui.fragments.my.MyPageFragment;
import com.zaldalix.xiliuji.ui.fragments.timeline.TimeLineFragment;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseFragmentActivity {
    public static final String INIT_PARAMETER_LECTURE_ID = "INIT_PARAMETER_LECTURE_ID";
    public static final String TITLE_TEXT_COLOR = "#484848";

    /**
     * Log TAG
     */
    private static final String TAG = MainActivity.class.getName();

    /**
     * Widgets
     */
    private ExViewPager mViewPager;
    private MainFragmentAdapter mAdapter;

    private View mTabButtonTML, mTabButtonLecture, mTabButtonSend, mTabButtonSchool, mTabButtonMe;
    private ImageView[] mTabImages = new ImageView[4];
    private int[] mTabDrawables = {R.drawable.tab_btn_tml, R.drawable.tab_btn_lecture,
            R.drawable.tab_btn_school, R.drawable.tab_btn_me};
    private TextView[] mTabTexts = new TextView[4];
    private ImageView mRedPoint;

    private InnerMessageReceiver mReceiver;
    private LocalBroadcastManager lbm;

    /**
     * Members
     */
    private long exitTime = 0;
    private static Handler mHandler;
    private int mCurrentTab = 0;

    private boolean mHasAtMe;
    private boolean mNewLetter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mega_main);
        MobclickAgent.updateOnlineConfig(this);
        mHandler = new Handler();
        initView();
        initData();
        initListener();


        String account;
        if (UserInfo.getCurrentUserInfo() != null && UserInfo.getCurrentUserInfo().isLogin()) {
            account = String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid + "_" + SystemUtil.getIMEI());
        } else {
            account = "0_" + SystemUtil.getIMEI();
        }
        MiPushClient.unsetUserAccount(this, account, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkNewNotify();
                checkHasNewLetters();
            }
        }, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        lbm.unregisterReceiver(mReceiver);
    }

    /**
     * 点两次back 退出应用程序
     */
    @Override
    public void onBackPressed() {
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(getApplicationContext(), "再按一次退出程序",
                    Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            Configuration.sharedPreferences.edit().putBoolean("SPK_IS_APPLICATION_BGED", true).commit();

            // back kill Letter service
            ICometLetterService.stopService();
            stopService(new Intent(MegaApplication.getApplication(), ICometLetterService.class));

            finish();
            System.exit(0);
        }
    }

    /**
     * @param cnt tab number
     */
    public void setTab(int cnt) {
        mViewPager.setCurrentItem(cnt);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // request 10 is the login the 我 tab starts
        if (requestCode == 10 && resultCode == 1) {
            setTab(3);
        }
    }

    /**
     * init view
     */
    private void initView() {
        mViewPager = (ExViewPager) findViewById(R.id.main_view_pager);
        mTabButtonTML = findViewById(R.id.tab_button_tml);
        mTabButtonLecture = findViewById(R.id.tab_button_lecture);
        mTabButtonSend = findViewById(R.id.tab_button_send);
        mTabButtonSchool = findViewById(R.id.tab_button_school);
        mTabButtonMe = findViewById(R.id.tab_button_me);
        mTabImages[0] = (ImageView) mTabButtonTML.findViewById(R.id.icon);
        mTabImages[1] = (ImageView) mTabButtonLecture.findViewById(R.id.icon);
        mTabImages[2] = (ImageView) mTabButtonSchool.findViewById(R.id.icon);
        mTabImages[3] = (ImageView) mTabButtonMe.findViewById(R.id.icon);

        mTabTexts[0] = (TextView) findViewById(R.id.tab_name);
        mTabTexts[1] = (TextView) findViewById(R.id.tab_name1);
        mTabTexts[2] = (TextView) findViewById(R.id.tab_name2);
        mTabTexts[3] = (TextView) findViewById(R.id.tab_name3);

        mRedPoint = (ImageView) findViewById(R.id.at_me_promote);
    }

    /**
     * init initialParameters data
     */
    private void initData() {
        final String lectureId = getIntent().getStringExtra(INIT_PARAMETER_LECTURE_ID);
        if (lectureId != null && !lectureId.equals("")) {
            mCurrentTab = 1;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(MainActivity.this, LectureActivity.class);
                    intent.putExtra(INIT_PARAMETER_LECTURE_ID, lectureId);
                    startActivity(intent);
                }
            }, 1000);
        }

        mAdapter = new MainFragmentAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setCurrentItem(mCurrentTab);

        setTabStatus(mCurrentTab);


        // check update
        final long nowTime = System.currentTimeMillis();
        CheckUpdateProcessor.getInstance().getDailyCheckTime();
        final long laterTime = CheckUpdateProcessor.getInstance().getLaterCheckTime();
        final String lastVersion = CheckUpdateProcessor.getInstance().getLastCheckVersion();

        CheckUpdateProcessor.getInstance().checkUpdate(new CheckUpdateProcessor.CheckUpdateListener() {
            @Override
            public void onChecked(int code, CheckUpdateProcessor.UpdateInfo info) {
                if (code == 1 && info != null) {
                    if (info.version.equals(lastVersion)) {    // 如果是稍后提醒版本
                        if ((nowTime - laterTime) >= 72 * 3600 * 1000) {
                            showUpdate(info);
                        }
                    } else {    // 如果是一个新版本
                        showUpdate(info);
                    }
                } else {    // 如果是已有的版本不需要升级，或者发生了错误
                    CheckUpdateProcessor.getInstance().setDailyCheckTime(nowTime);
                }
            }
        });


        mReceiver = new InnerMessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.xiliuji.ACTION_HAS_NEW_LETTERS");
        filter.addAction("com.xiliuji.RECEIVE_LETTER_ACTION");
        filter.setPriority(100);
        registerReceiver(mReceiver, filter);
        IntentFilter localFilter = new IntentFilter(filter);
        localFilter.addAction("ACTION_USER_LOGIN");
        localFilter.addAction("ACTION_USER_LOGOUT");
        lbm = LocalBroadcastManager.getInstance(this);
        lbm.registerReceiver(mReceiver, localFilter);
    }

    private class InnerMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.xiliuji.ACTION_HAS_NEW_LETTERS") ||
                    intent.getAction().equalsIgnoreCase("com.xiliuji.RECEIVE_LETTER_ACTION")) {
                // at me & letter notification
                mRedPoint.setVisibility(View.VISIBLE);
            } else if (intent.getAction().equalsIgnoreCase("ACTION_USER_LOGOUT")) {
                mRedPoint.setVisibility(View.GONE);
                Intent localIntent = new Intent();
                localIntent.setAction("com.xiliuji.ACTION_NO_UNREAD_LETTERS");
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(localIntent);

                Intent localIntent2 = new Intent();
                localIntent2.setAction("com.xiliuji.ACTION_NO_UNREAD_ATME");
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(localIntent2);

                // kill letter service and empty session table
                LetterSessionProcessor p = LetterSessionProcessor.getInstance(MainActivity.this);
                p.truncateSessionData();
                ICometLetterService.stopService();
                MegaApplication.getApplication().stopService(new Intent(MegaApplication.getApplication(), ICometLetterService.class));
            } else if (intent.getAction().equalsIgnoreCase("ACTION_USER_LOGIN")) {
                if (UserInfo.getCurrentUserInfo() != null && UserInfo.getCurrentUserInfo().xlj_uid > 0) {
                    Intent i = new Intent(MegaApplication.getApplication(), ICometLetterService.class);
                    i.putExtra("userId", String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid));
                    startService(i);
                }
            }
        }
    }

    /**
     * init onClickListener
     */
    private void initListener() {
        mTabButtonTML.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = mViewPager.getCurrentItem();
                if(current != 0){
                    mViewPager.setCurrentItem(0);
                }else{
                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(MegaApplication.getApplication());
                    lbm.sendBroadcast(new Intent("ACTION_REFRESH_DATA"));
                }
            }
        });

        mTabButtonLecture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = mViewPager.getCurrentItem();
                if (current != 1) {
                    mViewPager.setCurrentItem(1);
                }
            }
        });

        mTabButtonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserInfo.getCurrentUserInfo().isLogin()) {
                    startActivity(new Intent(MainActivity.this, MainPlusActivity.class));
                } else {
                    startActivity(new Intent(MainActivity.this, UserCenterActivity.class));
                }
            }
        });

        mTabButtonSchool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(2);
            }
        });

        mTabButtonMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserInfo.getCurrentUserInfo().isLogin()) {
                    startActivityForResult(new Intent(MainActivity.this, UserCenterActivity.class), 10);
                } else {
                    mViewPager.setCurrentItem(3);
                }
            }
        });

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                setTabStatus(position);
            }

            @Override public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void setTabStatus(int position){
        for (int i = 0; i < mTabImages.length; i++) {
            if (mTabImages[i].getTag() != null && mTabImages[i].getTag().equals(1) && i != position) {
                mTabImages[i].setImageResource(mTabDrawables[i]);
                mTabImages[i].setTag(0);
            }
            if (mTabTexts[i] != null && i == position) {
                mTabTexts[i].setTextColor(Color.parseColor("#EC4B0B"));
            } else if (mTabTexts[i] != null) {
                mTabTexts[i].setTextColor(Color.BLACK);
            }
        }

        int resId = mTabDrawables[position];
        ImageView view = mTabImages[position];
        Bitmap bm = FileUtil.getColoredBitmap(MainActivity.this, resId, Color.parseColor("#EC4B0B"));
        view.setImageBitmap(bm);
        view.setTag(1);
    }

    /**
     * Main fragment adapter
     */
    private class MainFragmentAdapter extends FragmentPagerAdapter {

        public MainFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return position == 1 ?
                    LectureListFragment.newInstance() :
                    position == 2 ?
                            SchoolListFragment.newInstance() :
                            position == 3 ?
                                    MyPageFragment.newInstance() :
                                    TimeLineFragment.newInstance(0, "", "", true, true);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return super.getPageTitle(position);
        }
    }

    private void showUpdate(CheckUpdateProcessor.UpdateInfo info) {
        Intent intent = new Intent(this, UpdateInfoActivity.class);
        intent.putExtra("KEY_UPDATE_INFO_VERSION", info.version);
        intent.putExtra("KEY_UPDATE_INFO_DESC", info.desc);
        intent.putExtra("KEY_UPDATE_INFO_SIZE", info.size);
        intent.putExtra("KEY_UPDATE_INFO_FORCE", info.force);
        intent.putExtra("KEY_UPDATE_INFO_URL", info.url);
        startActivity(intent);
    }

    private void checkNewNotify() {
        final String url = URLManager.hasNewNotifyURL();
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.get(this, url, URLManager.addUserCookie(), null,
                new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                    }

                    @Override
                    public void onSuccess(int i, Header[] headers, String s) {
                        if (s != null && !s.equals("")) {
                            try {
                                JSONObject result = new JSONObject(s);
                                int code = result.optInt("code", -1);
                                if (code == 0) { // success
                                    mHasAtMe = result.optBoolean("hasNew");
                                    Intent intent = new Intent();
                                    if (mHasAtMe) {
                                        intent.setAction("com.xiliuji.ACTION_HAS_UNREAD_ATME");
                                    } else {
                                        intent.setAction("com.xiliuji.ACTION_NO_UNREAD_ATME");
                                    }
                                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
                                    showRedPoint();
                                }
                            } catch (JSONException e) {
                                Loger.e("");
                            }
                        }
                    }
                });
    }

    private void checkHasNewLetters() {
        if (UserInfo.getCurrentUserInfo() != null
                && UserInfo.getCurrentUserInfo().xlj_uid > 0) {
            final String url = URLManager.checkHasNewLettersUrl();
            AsyncHttpClient httpClient = new AsyncHttpClient();
            httpClient.get(this, url, URLManager.addUserCookie(), null,
                    new TextHttpResponseHandler() {
                        @Override
                        public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                        }

                        @Override
                        public void onSuccess(int i, Header[] headers, String s) {
                            if (s != null && !s.equals("")) {
                                try {
                                    JSONObject result = new JSONObject(s);
                                    int code = result.optInt("code", -1);
                                    if (code == 0) { // success
                                        mNewLetter = result.optBoolean("result");
                                        Intent intent = new Intent();
                                        if (mNewLetter) {
                                            intent.setAction("com.xiliuji.ACTION_HAS_UNREAD_LETTERS");
                                        } else {
                                            intent.setAction("com.xiliuji.ACTION_NO_UNREAD_LETTERS");
                                        }
                                        LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
                                        showRedPoint();
                                    }
                                } catch (JSONException e) {
                                    Loger.e("");
                                }
                            }
                        }
                    });
        }
    }

    private void showRedPoint() {
        if (!mHasAtMe && !mNewLetter) {
            mRedPoint.setVisibility(View.GONE);
        } else {
            mRedPoint.setVisibility(View.VISIBLE);
        }
    }

}

/*
 * Resolves a user ID, from the uid extra or else from the current UserInfo, and sets up a title
 * bar whose left button closes the screen. It then hosts a TimeLineFragment created with type 2
 * and that ID in R.id.container. mUserId must be set in onCreate before initViews runs, because
 * initViews passes it to the fragment.
 */
package com.zaldalix.xiliuji.ui.activities.timeline;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.zaltador.android.core.BaseFragmentActivity;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.ui.fragments.timeline.TimeLineFragment;

/**
 * 显示@我的动态
 */
public class TUserAtMeActivity extends BaseFragmentActivity {

    /**
     * 输入的用户ID
     */
    public static final String EXTRA_UID = "uid";

    //用户ID
    private String mUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_at_me);

        // Only a null extra falls back to the current user; an empty string is used as given.
        final String userId = getIntent().getStringExtra(EXTRA_UID);
        if (userId == null) {
            final UserInfo info = UserInfo.getCurrentUserInfo();
            // A zero xlj_uid shows an error toast but does not stop the screen, and the fragment
            // then receives "0".
            if (info.xlj_uid == 0) {
                Toast.makeText(this, R.string.error_no_name, Toast.LENGTH_SHORT).show();
            }
            mUserId = info.xlj_uid + "";
        } else {
            mUserId = userId;
        }
        initViews();
    }

    private void initViews() {
        SubTitleBar subTitleBar = (SubTitleBar) findViewById(R.id.sub_title_bar);

        String title = getString(R.string.label_atme);
        subTitleBar.setTitleText(title, "#484848", 18);
        subTitleBar.setLeftButtonImage(R.drawable.cancel_btn);

        subTitleBar.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        subTitleBar.getLeft_button().setVisibility(View.VISIBLE);

        // After recreation the fragment manager already holds the restored fragment, so this check
        // keeps a second copy from being added.
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            TimeLineFragment fragment = TimeLineFragment.newInstance(2, mUserId);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, fragment);
            transaction.commit();
        }
    }
}

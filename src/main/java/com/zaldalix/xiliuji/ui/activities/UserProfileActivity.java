/*
 * Shows the current user's high school, GPA, class rank, TOEFL, SAT and ACT as summary labels and
 * opens ModifyProfileActivity for each row. On create it shows a loading overlay and calls
 * UserProcessor.fetchUserMeta. onSuccess with tag 2 then formats every label from the shared
 * UserInfo meta. Tapping a row starts the editor with a row-specific request code, and the result
 * refreshes only that row. The confirm button calls updateMeta, and success with tag 3 opens
 * SchoolListActivity with the recommend flag set.
 */
package com.zaldalix.xiliuji.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltador.android.core.BaseActivity;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.processor.UserProcessor;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;

public class UserProfileActivity extends BaseActivity implements UserProcessor.Listener,
        View.OnClickListener {

    /**
     * One code per profile row. Each is both the request code for ModifyProfileActivity and the
     * value of its UserProfile_RESULT_CODE extra, and onActivityResult switches on it to refresh
     * that row's label.
     */
    public static final int RESULT_CODE_CHANGE_HIGH_SCHOOL = 1049089;
    public static final int RESULT_CODE_CHANGE_HIGH_GPA = 1049090;
    public static final int RESULT_CODE_CHANGE_HIGH_CLASS_RANK = 1049091;
    public static final int RESULT_CODE_CHANGE_HIGH_TOEFL = 1049092;
    public static final int RESULT_CODE_CHANGE_HIGH_SAT = 1049093;
    public static final int RESULT_CODE_CHANGE_HIGH_ACT = 1049094;

    private SubTitleBar mTitleBar;
    private View mLoadingView;

    private View mConditionHighSchool;
    private TextView mTextHighSchool;

    private View mConditionGPA;
    private TextView mTextGPA;

    private View mConditionClassRank;
    private TextView mTextClassRank;

    private View mConditionTOEFL;
    private TextView mTextTOEFL;

    private View mConditionSAT;
    private TextView mTextSAT;

    private View mConditionACT;
    private TextView mTextACT;

    private View mConfirmBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        initView();
        initData();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initView() {
        mTitleBar = (SubTitleBar) findViewById(R.id.user_profile_title);
        String title = "申请背景";
        mTitleBar.setTitleText(title, "#484848", 18);

        mLoadingView = findViewById(R.id.loading_content);

        mConditionHighSchool = findViewById(R.id.condition_high_school);
        mConditionGPA = findViewById(R.id.condition_gpa);
        mConditionClassRank = findViewById(R.id.condition_class_rank);
        mConditionTOEFL = findViewById(R.id.condition_toefl);
        mConditionSAT = findViewById(R.id.condition_sat);
        mConditionACT = findViewById(R.id.condition_act);

        mTextHighSchool = (TextView) findViewById(R.id.high_school_label);
        mTextGPA = (TextView) findViewById(R.id.gpa_label);
        mTextClassRank = (TextView) findViewById(R.id.class_rank_label);
        mTextTOEFL = (TextView) findViewById(R.id.toefl_label);
        mTextSAT = (TextView) findViewById(R.id.sat_label);
        mTextACT = (TextView) findViewById(R.id.act_label);

        mConfirmBtn = findViewById(R.id.profile_confirm_btn);
    }

    private void initData() {
        // The overlay stays visible until onSuccess with tag 2 or onFail hides it.
        mLoadingView.setVisibility(View.VISIBLE);

        UserProcessor up = UserProcessor.getInstance();
        up.fetchUserMeta(this);
    }

    private void initListener() {
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserProcessor up = UserProcessor.getInstance();
                // Sends the meta update with this as the listener. onSuccess with tag 3 then opens
                // the school list, and onFail with 3 shows error_update_meta_fail.
                up.updateMeta(UserProfileActivity.this, null);
            }
        });

        mConditionHighSchool.setOnClickListener(this);
        mConditionGPA.setOnClickListener(this);
        mConditionClassRank.setOnClickListener(this);
        mConditionTOEFL.setOnClickListener(this);
        mConditionSAT.setOnClickListener(this);
        mConditionACT.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        Intent intent = new Intent(this, ModifyProfileActivity.class);
        // Stays 0 only for a view that matches none of the branches below. Only the six rows are
        // registered with this listener, so one of the six codes is always chosen.
        int requestCode = 0;

        if (v == mConditionHighSchool) {
            requestCode = RESULT_CODE_CHANGE_HIGH_SCHOOL;
        } else if (v == mConditionGPA) {
            requestCode = RESULT_CODE_CHANGE_HIGH_GPA;
        } else if (v == mConditionClassRank) {
            requestCode = RESULT_CODE_CHANGE_HIGH_CLASS_RANK;
        } else if (v == mConditionTOEFL) {
            requestCode = RESULT_CODE_CHANGE_HIGH_TOEFL;
        } else if (v == mConditionSAT) {
            requestCode = RESULT_CODE_CHANGE_HIGH_SAT;
        } else if (v == mConditionACT) {
            requestCode = RESULT_CODE_CHANGE_HIGH_ACT;
        }

        // The same code travels as an extra and as the request code, so the opened screen and
        // onActivityResult see one value.
        intent.putExtra("UserProfile_RESULT_CODE", requestCode);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The label is refreshed from the shared UserInfo whatever the resultCode, so a cancelled
        // edit just redraws the current value. A request code outside the six does nothing.
        UserInfo current = UserInfo.getCurrentUserInfo();

        switch (requestCode) {
            case RESULT_CODE_CHANGE_HIGH_SCHOOL:
                if (current.mMeta.hs != null) {
                    mTextHighSchool.setText(current.mMeta.hs);
                } else {
                    mTextHighSchool.setText("未填写");
                }
                break;
            case RESULT_CODE_CHANGE_HIGH_GPA:
                // A GPA of zero or less counts as not filled in and shows the placeholder.
                if (current.mMeta.hs_gpa > 0) {
                    mTextGPA.setText(String.valueOf(current.mMeta.hs_gpa));
                } else {
                    mTextGPA.setText("未填写");
                }
                break;
            case RESULT_CODE_CHANGE_HIGH_CLASS_RANK:
                if (current.mMeta.hs_rank > 0) {
                    // Rank is shown as a percentage, so hs_rank 5 becomes "TOP 5 %".
                    mTextClassRank.setText("TOP " + current.mMeta.hs_rank + " %");
                } else {
                    mTextClassRank.setText("未填写");
                }

                break;
            case RESULT_CODE_CHANGE_HIGH_TOEFL:
                // All four section scores must be positive or the placeholder is shown; for
                // example 25, 28, 22 and 26 show 101.
                if (current.mMeta.tf_l > 0 && current.mMeta.tf_r > 0 && current.mMeta.tf_s > 0
                        && current.mMeta.tf_w > 0) {
                    int total = current.mMeta.tf_l + current.mMeta.tf_r + current.mMeta.tf_s + current.mMeta.tf_w;
                    mTextTOEFL.setText(String.valueOf(total));
                } else {
                    mTextTOEFL.setText("未填写");
                }
                break;
            case RESULT_CODE_CHANGE_HIGH_SAT:

                // All three parts must be positive before they are summed; 600, 650 and 700 show
                // 1950.
                if (current.mMeta.sat_m > 0 && current.mMeta.sat_r > 0 && current.mMeta.sat_w > 0) {
                    int total = current.mMeta.sat_m + current.mMeta.sat_r + current.mMeta.sat_w;
                    mTextSAT.setText(String.valueOf(total));
                } else {
                    mTextSAT.setText("未填写");
                }

                break;
            case RESULT_CODE_CHANGE_HIGH_ACT:

                if (current.mMeta.act_e > 0 && current.mMeta.act_m > 0 && current.mMeta.act_r > 0
                        && current.mMeta.act_sr > 0) {
                    // Averages the four parts and rounds half up: 30+31+29+32 = 122, and 122/4 =
                    // 30.5, shown as 31. An average of 30.25 shows 30.
                    float f_total = current.mMeta.act_e + current.mMeta.act_m +
                            current.mMeta.act_r + current.mMeta.act_sr;
                    f_total /= 4;
                    int i_total = (new BigDecimal(f_total)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

                    mTextACT.setText(String.valueOf(i_total));
                } else {
                    mTextACT.setText("未填写");
                }

                break;
        }
    }

    @Override
    public void onSuccess(int tag) {
        // Tag 2 fills all six labels from the shared current UserInfo, using the same rules as
        // onActivityResult.
        if(tag == 2) { // meta fetched
            mLoadingView.setVisibility(View.GONE);
            UserInfo current = UserInfo.getCurrentUserInfo();

            if (current.mMeta.hs != null) {
                mTextHighSchool.setText(current.mMeta.hs);
            } else {
                mTextHighSchool.setText("未填写");
            }

            if (current.mMeta.hs_gpa > 0) {
                mTextGPA.setText(String.valueOf(current.mMeta.hs_gpa));
            } else {
                mTextGPA.setText("未填写");
            }

            if (current.mMeta.hs_rank > 0) {
                mTextClassRank.setText("TOP " + current.mMeta.hs_rank + " %");
            } else {
                mTextClassRank.setText("未填写");
            }

            if (current.mMeta.tf_l > 0 && current.mMeta.tf_r > 0 && current.mMeta.tf_s > 0
                    && current.mMeta.tf_w > 0) {
                int total = current.mMeta.tf_l + current.mMeta.tf_r + current.mMeta.tf_s + current.mMeta.tf_w;
                mTextTOEFL.setText(String.valueOf(total));
            } else {
                mTextTOEFL.setText("未填写");
            }


            if (current.mMeta.sat_m > 0 && current.mMeta.sat_r > 0 && current.mMeta.sat_w > 0) {
                int total = current.mMeta.sat_m + current.mMeta.sat_r + current.mMeta.sat_w;
                mTextSAT.setText(String.valueOf(total));
            } else {
                mTextSAT.setText("未填写");
            }

            if (current.mMeta.act_e > 0 && current.mMeta.act_m > 0 && current.mMeta.act_r > 0
                    && current.mMeta.act_sr > 0) {
                float f_total = current.mMeta.act_e + current.mMeta.act_m +
                        current.mMeta.act_r + current.mMeta.act_sr;
                f_total /= 4;
                int i_total = (new BigDecimal(f_total)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                mTextACT.setText(String.valueOf(i_total));
            } else {
                mTextACT.setText("未填写");
            }

        } else if(tag == 3) { // meta updated
            // Tag 3 shows a success toast and then opens the school list with KEY_startRecommend
            // set. finish() is not called, so this screen stays on the back stack.
            showToast(getString(R.string.msg_success_common), Toast.LENGTH_SHORT);

            //start recommend activity
            Intent intent = new Intent(UserProfileActivity.this, SchoolListActivity.class);
            intent.putExtra("KEY_startRecommend", true);
            startActivity(intent);
        }
    }

    @Override
    public void onFail(int errCode, int cmdId) {
        // The second argument is matched against the tag numbers onSuccess uses: 2 for the fetch
        // and 3 for the update. Any other value shows no toast.
        if(cmdId == 2) {
            showToast(getString(R.string.error_common), Toast.LENGTH_SHORT);
        } else if(cmdId == 3) {
            showToast(getString(R.string.error_update_meta_fail), Toast.LENGTH_SHORT);
        }
        // The overlay is hidden on every failure, so a failed fetch leaves the labels untouched by
        // this class.
        mLoadingView.setVisibility(View.GONE);
    }
}

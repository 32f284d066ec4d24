/*
 * Lets the user edit one group of the current user's academic profile: the high-school name, GPA,
 * class-rank percentage, TOEFL, SAT or ACT section scores. An integer extra on the launching
 * intent chooses the group. onCreate runs initView, initData and initListener in that order.
 * initView reads the code and reveals the matching section, initData copies existing values from
 * UserInfo.getCurrentUserInfo().mMeta into that section's fields, and initListener wires the clear
 * button and the title-bar buttons. Confirming validates the fields of the chosen group and writes
 * them into that shared Meta object before finishing; cancelling finishes without writing.
 */
package com.zaldalix.xiliuji.ui.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zaltador.android.core.BaseActivity;
import com.zaltador.android.tools.Loger;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.umeng.analytics.MobclickAgent;

public class ModifyProfileActivity extends BaseActivity {

    /**
     * Section containers, one per editable group; initView sets the one matching mRequestCode to
     * VISIBLE and leaves the others as the layout declares them.
     */
    private View mHighSchool, mGPA, mClassRank, mTOEFL, mSAT, mACT;

    /**
     * Input fields for every group are looked up, but for a given request code only the fields of
     * the chosen section are prefilled or read on confirm.
     */
    private EditText high_school_edit, gpa_edit, class_rank_edit,
            toefl_l_edit, toefl_r_edit, toefl_s_edit, toefl_w_edit,
            sat_m_edit, sat_r_edit, sat_w_edit,
            act_e_edit, act_m_edit, act_r_edit, act_sr_edit;
    /**
     * Clear button for the high-school field; the text watcher in initListener ties its visibility
     * to whether that field holds any text.
     */
    private View high_school_cancel_btn;

    private SubTitleBar mTitleBar;

    /**
     * Read once in initView from the "UserProfile_RESULT_CODE" extra and reused by initData and
     * the confirm handler to pick the same group. It is 0 when the extra is absent, which matches
     * no case, so nothing is shown, prefilled or validated.
     */
    private int mRequestCode;

    /**
     * The three init steps depend on this order: initData fills views that initView looks up and
     * branches on the code initView reads, and initListener attaches the text watcher only after
     * prefilling.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_profile);
        initView();
        initData();
        initListener();
    }
    /**
     * Reports the page as resumed to Umeng analytics; paired with the onPause call below so each
     * visible session is opened and closed.
     */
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

    /**
     * Binds every view, then reveals the section for the chosen request code and sets its title
     * text in dark grey at size 18.
     */
    private void initView() {
        mRequestCode = getIntent().getIntExtra("UserProfile_RESULT_CODE", 0);

        mTitleBar = (SubTitleBar) findViewById(R.id.user_profile_title);

        mHighSchool = findViewById(R.id.high_school_content);
        high_school_edit = (EditText) findViewById(R.id.high_school_edit);
        high_school_cancel_btn = findViewById(R.id.high_school_cancel_btn);

        mGPA = findViewById(R.id.gpa_content);
        gpa_edit = (EditText) findViewById(R.id.gpa_edit);

        mClassRank = findViewById(R.id.class_rank_content);
        class_rank_edit = (EditText) findViewById(R.id.class_rank_edit);

        mTOEFL = findViewById(R.id.toefl_content);
        toefl_l_edit = (EditText) findViewById(R.id.toefl_l_edit);
        toefl_r_edit = (EditText) findViewById(R.id.toefl_r_edit);
        toefl_s_edit = (EditText) findViewById(R.id.toefl_s_edit);
        toefl_w_edit = (EditText) findViewById(R.id.toefl_w_edit);

        mSAT = findViewById(R.id.sat_content);
        sat_m_edit = (EditText) findViewById(R.id.sat_m_edit);
        sat_r_edit = (EditText) findViewById(R.id.sat_r_edit);
        sat_w_edit = (EditText) findViewById(R.id.sat_w_edit);

        mACT = findViewById(R.id.act_content);
        act_e_edit = (EditText) findViewById(R.id.act_e_edit);
        act_m_edit = (EditText) findViewById(R.id.act_m_edit);
        act_r_edit = (EditText) findViewById(R.id.act_r_edit);
        act_sr_edit = (EditText) findViewById(R.id.act_sr_edit);

        // the request code selects which profile field is being edited
        switch (mRequestCode) {
            // The six codes are consecutive. 1049089 selects the high school, and each following
            // value selects the next group in the order GPA, class rank, TOEFL, SAT, ACT. Any
            // other value leaves the title and all sections as the layout set them.
            case 1049089 :
                mTitleBar.setTitleText("修改就读高中", "#484848" ,18);
                mHighSchool.setVisibility(View.VISIBLE);
                break;
            case 1049090 :
                mTitleBar.setTitleText("修改GAP", "#484848" ,18);
                mGPA.setVisibility(View.VISIBLE);
                break;
            case 1049091 :
                mTitleBar.setTitleText("修改班级排名", "#484848" ,18);
                mClassRank.setVisibility(View.VISIBLE);
                break;
            case 1049092 :
                mTitleBar.setTitleText("修改TOFEL", "#484848" ,18);
                mTOEFL.setVisibility(View.VISIBLE);
                break;
            case 1049093 :
                mTitleBar.setTitleText("修改SAT", "#484848" ,18);
                mSAT.setVisibility(View.VISIBLE);
                break;
            case 1049094 :
                mTitleBar.setTitleText("修改ACT", "#484848" ,18);
                mACT.setVisibility(View.VISIBLE);
                break;
        }

    }

    /**
     * Prefills the chosen section from the current user's Meta. When there is no current user or
     * no Meta yet it does nothing, leaving every field empty.
     */
    private void initData() {
        if (UserInfo.getCurrentUserInfo() != null
                && UserInfo.getCurrentUserInfo().mMeta != null) {
            UserInfo.Meta meta = UserInfo.getCurrentUserInfo().mMeta;
            // Numeric fields are prefilled only when the stored value is positive; saving accepts
            // only values above 0, so a stored 0 shows an empty field instead of "0".
            switch (mRequestCode) {
                case 1049089 :
                    if (meta.hs != null) {
                        high_school_edit.setText(meta.hs);
                        // Moves the cursor to the end of the prefilled text so typing appends; for
                        // "3.5" the caret lands at index 3.
                        high_school_edit.setSelection(high_school_edit.getText().length());
                    }
                    break;
                case 1049090 :
                    if (meta.hs_gpa > 0) {
                        // String.valueOf on a float keeps a decimal point, so a stored GPA of 4
                        // appears as "4.0".
                        gpa_edit.setText(String.valueOf(meta.hs_gpa));
                        gpa_edit.setSelection(gpa_edit.getText().length());
                    }
                    break;
                case 1049091 :
                    if (meta.hs_rank > 0) {
                        class_rank_edit.setText(String.valueOf(meta.hs_rank));
                        class_rank_edit.setSelection(class_rank_edit.getText().length());
                    }
                    break;
                case 1049092 :
                    // Each TOEFL section is prefilled on its own, so a stored set where some
                    // scores are still 0 shows only the positive ones.
                    if (meta.tf_l > 0) {
                        toefl_l_edit.setText(String.valueOf(meta.tf_l));
                        toefl_l_edit.setSelection(toefl_l_edit.getText().length());
                    }
                    if (meta.tf_r > 0) {
                        toefl_r_edit.setText(String.valueOf(meta.tf_r));
                        toefl_r_edit.setSelection(toefl_r_edit.getText().length());
                    }
                    if (meta.tf_s > 0) {
                        toefl_s_edit.setText(String.valueOf(meta.tf_s));
                        toefl_s_edit.setSelection(toefl_s_edit.getText().length());
                    }
                    if (meta.tf_w > 0) {
                        toefl_w_edit.setText(String.valueOf(meta.tf_w));
                        toefl_w_edit.setSelection(toefl_w_edit.getText().length());
                    }
                    break;
                case 1049093 :
                    if (meta.sat_m > 0) {
                        sat_m_edit.setText(String.valueOf(meta.sat_m));
                        sat_m_edit.setSelection(sat_m_edit.getText().length());
                    }
                    if (meta.sat_r > 0) {
                        sat_r_edit.setText(String.valueOf(meta.sat_r));
                        sat_r_edit.setSelection(sat_r_edit.getText().length());
                    }
                    if (meta.sat_w > 0) {
                        sat_w_edit.setText(String.valueOf(meta.sat_w));
                        sat_w_edit.setSelection(sat_w_edit.getText().length());
                    }
                    break;
                case 1049094 :
                    if (meta.act_e > 0) {
                        act_e_edit.setText(String.valueOf(meta.act_e));
                        act_e_edit.setSelection(act_e_edit.getText().length());
                    }
                    if (meta.act_m > 0) {
                        act_m_edit.setText(String.valueOf(meta.act_m));
                        act_m_edit.setSelection(act_m_edit.getText().length());
                    }
                    if (meta.act_r > 0) {
                        act_r_edit.setText(String.valueOf(meta.act_r));
                        act_r_edit.setSelection(act_r_edit.getText().length());
                    }
                    if (meta.act_sr > 0) {
                        act_sr_edit.setText(String.valueOf(meta.act_sr));
                        act_sr_edit.setSelection(act_sr_edit.getText().length());
                    }
                    break;
            }
        }
    }

    /**
     * Wires the high-school clear button and its visibility watcher, then the title bar's cancel
     * (left) and confirm (right) buttons.
     */
    private void initListener() {
        high_school_cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                high_school_edit.setText("");
            }
        });
        // Attached after initData has already set the text, so the prefill does not trigger
        // afterTextChanged; the clear button's visibility first changes when the user edits the
        // field.
        high_school_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any character, even a space, shows the clear button; an empty field hides it
                // with GONE so it takes no layout space.
                if (s.length() > 0) {
                    high_school_cancel_btn.setVisibility(View.VISIBLE);
                } else {
                    high_school_cancel_btn.setVisibility(View.GONE);
                }
            }
        });

        mTitleBar.showLeftButton();
        mTitleBar.setLeftButtonImage(R.drawable.cancel_btn);
        // Cancel closes the screen without touching Meta, so anything typed is discarded.
        mTitleBar.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTitleBar.showRightButton();
        mTitleBar.setRightButtonImage(R.drawable.confirm_btn);
        // Confirm validates only the group chosen by mRequestCode. A failing check shows a short
        // toast and returns early, so the screen stays open for correction. Only a full pass
        // reaches finish().
        mTitleBar.setRightButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creates an empty Meta on first save so there is an object to store into. nowMeta
                // refers to the same object held by the current UserInfo, so every assignment
                // below changes that shared instance directly.
                if (UserInfo.getCurrentUserInfo().mMeta == null) {
                    UserInfo.getCurrentUserInfo().mMeta = new UserInfo.Meta();
                }
                UserInfo.Meta nowMeta = UserInfo.getCurrentUserInfo().mMeta;
                switch (mRequestCode) {
                    case 1049089 :
                        String highSchoolName = high_school_edit.getText().toString();
                        // A name made only of whitespace is rejected, but an accepted name is
                        // stored untrimmed, so "  Central  " keeps its surrounding spaces.
                        if (!highSchoolName.trim().equals("")) {
                            nowMeta.hs = highSchoolName;
                        } else {
                            showToast("请输入高中校名", Toast.LENGTH_SHORT);
                            return;
                        }
                        break;
                    case 1049090 :
                        float gpaValue;
                        try {
                            // Float.valueOf accepts decimals such as "3.85". Text that is not a
                            // number throws NumberFormatException, which is logged and answered
                            // with a "please enter a number" toast.
                            gpaValue = Float.valueOf(gpa_edit.getText().toString());
                        } catch (NumberFormatException e) {
                            Loger.e("NumberFormatException", e);
                            showToast("请输入数字!", Toast.LENGTH_SHORT);
                            return;
                        }
                        // The accepted GPA range is greater than 0 and at most 4, so 4 passes and
                        // 4.1 is rejected.
                        if (gpaValue > 4) {
                            showToast("GPA最高为4", Toast.LENGTH_SHORT);
                            return;
                        } else if (gpaValue <= 0) {
                            showToast("GPA分数必须大于0", Toast.LENGTH_SHORT);
                            return;
                        } else {
                            nowMeta.hs_gpa = gpaValue;
                        }
                        break;
                    case 1049091 :
                        int rankValue;
                        try {
                            // Integer.valueOf rejects decimals, so "12.5" fails here instead of
                            // being truncated to 12.
                            rankValue = Integer.valueOf(class_rank_edit.getText().toString());
                        } catch (NumberFormatException e) {
                            Loger.e("NumberFormatException", e);
                            showToast("请输入数字!", Toast.LENGTH_SHORT);
                            return;
                        }
                        // The rank is a percentage stored as an integer from 1 to 100 inclusive;
                        // 100 passes and 0 is rejected.
                        if (rankValue > 100) {
                            showToast("排名为百分比，需要小于100",Toast.LENGTH_SHORT);
                            return;
                        } else if (rankValue <= 0) {
                            showToast("排名百分比必须大于0",Toast.LENGTH_SHORT);
                            return;
                        } else {
                            nowMeta.hs_rank = rankValue;
                        }
                        break;
                    // Each TOEFL section must be an integer from 1 to 30 inclusive. The sections
                    // are checked in the order listening, reading, speaking, writing, and each is
                    // written into nowMeta as soon as it passes. If reading then fails, the new
                    // listening score has already been stored even though the screen stays open.
                    case 1049092 :
                        int tfListening;
                        try {
                            tfListening = Integer.valueOf(toefl_l_edit.getText().toString());
                        } catch (NumberFormatException e) {
                            Loger.e("NumberFormatException", e);
                            showToast("TOFEL听力请输入数字!", Toast.LENGTH_SHORT);
                            return;
                        }
                        if (tfListening > 30) {
                            showToast("TOFEL听力分数需要小于30", Toast.LENGTH_SHORT);
                            return;
                        } else if (tfListening <= 0) {
                            showToast("TOFEL听力分数需要大于0",Toast.LENGTH_SHORT);
                            return;
                        } else {
                            nowMeta.tf_l = tfListening;
                        }
                        int tfReading;
                        try {
                            tfReading = Integer.valueOf(toefl_r_edit.getText().toString());
                        } catch (NumberFormatException e) {
                            Loger.e("NumberFormatException", e);
                            showToast("TOFEL阅读请输入数字!", Toast.LENGTH_SHORT);
                            return;
                        }
                        if (tfReading > 30) {
                            showToast("TOFEL阅读分数需要小于30", Toast.LENGTH_SHORT);
                            return;
                        } else if (tfReading <= 0) {
                            showToast("TOFEL阅读分数需要大于0",Toast.LENGTH_SHORT);
                            return;
                        } else {
                            nowMeta.tf_r = tfReading;
                        }
                        int tfSpeaking;
                        try {
                            tfSpeaking = Integer.valueOf(toefl_s_edit.getText().toString());
                        } catch (NumberFormatException e) {
                            Loger.e("NumberFormatException", e);
                            showToast("TOFEL口语请输入数字!", Toast.LENGTH_SHORT);
                            return;
                        }
                        if (tfSpeaking > 30) {
                            showToast("TOFEL口语分数需要小于30", Toast.LENGTH_SHORT);
                            return;
                        } else if (tfSpeaking <= 0) {
                            showToast("TOFEL口语分数需要大于0",Toast.LENGTH_SHORT);
                            return;
                        } else {
                            nowMeta.tf_s = tfSpeaking;
                        }
                        int tfWriting;
                        try {
                            tfWriting = Integer.valueOf(toefl_w_edit.getText().toString());
                        } catch (NumberFormatException e) {
                            Loger.e("NumberFormatException", e);
                            showToast("TOFEL写作请输入数字!", Toast.LENGTH_SHORT);
                            return;
                        }
                        if (tfWriting > 30) {
                            showToast("TOFEL写作分数需要小于30", Toast.LENGTH_SHORT);
                            return;
                        } else if (tfWriting <= 0) {
                            showToast("TOFEL写作分数需要大于0",Toast.LENGTH_SHORT);
                            return;
                        } else {
                            nowMeta.tf_w = tfWriting;
                        }
                        break;
                    case 1049093 :
                        // SAT section scores are stored rounded down to a multiple of 10
                        int satMath;
                        try {
                            satMath = Integer.valueOf(sat_m_edit.getText().toString());
                        } catch (NumberFormatException e) {
                            Loger.e("NumberFormatException", e);
                            showToast("SAT数学请输入数字!", Toast.LENGTH_SHORT);
                            return;
                        }
                        if (satMath > 800) {
                            showToast("SAT数学分数需要小于800",Toast.LENGTH_SHORT);
                            return;
                        } else if (satMath <= 0) {
                            showToast("SAT数学分数需要大于0",Toast.LENGTH_SHORT);
                            return;
                        } else {
                            // Integer division truncates, so 745 is stored as 740 and 800 stays
                            // 800. Input must be 1 to 800 before rounding, which means 5 passes
                            // the check but is stored as 0 and would later show as an empty field.
                            nowMeta.sat_m = (satMath / 10) * 10;
                        }
                        // As with TOEFL, the new math score is already stored if reading or
                        // writing fails below.
                        int satReading;
                        try {
                            satReading = Integer.valueOf(sat_r_edit.getText().toString());
                        } catch (NumberFormatException e) {
                            Loger.e("NumberFormatException", e);
                            showToast("SAT阅读请输入数字!", Toast.LENGTH_SHORT);
                            return;
                        }
                        if (satReading > 800) {
                            showToast("SAT阅读分数需要小于800",Toast.LENGTH_SHORT);
                            return;
                        } else if (satReading <= 0) {
                            showToast("SAT阅读分数需要大于0",Toast.LENGTH_SHORT);
                            return;
                        } else {
                            nowMeta.sat_r = (satReading / 10) * 10;
                        }
                        int satWriting;
                        try {
                            satWriting = Integer.valueOf(sat_w_edit.getText().toString());
                        } catch (NumberFormatException e) {
                            Loger.e("NumberFormatException", e);
                            showToast("SAT写作请输入数字!", Toast.LENGTH_SHORT);
                            return;
                        }
                        if (satWriting > 800) {
                            showToast("SAT写作分数需要小于800",Toast.LENGTH_SHORT);
                            return;
                        } else if (satWriting <= 0) {
                            showToast("SAT写作分数需要大于0",Toast.LENGTH_SHORT);
                            return;
                        } else {
                            nowMeta.sat_w = (satWriting / 10) * 10;
                        }
                        break;
                    // The four ACT sections must each be an integer from 1 to 36 inclusive. As
                    // with TOEFL, each one is stored as soon as it passes, so a later failure
                    // leaves the earlier scores already written.
                    case 1049094 :
                        int actEnglish;
                        try {
                            actEnglish = Integer.valueOf(act_e_edit.getText().toString());
                        } catch (NumberFormatException e) {
                            Loger.e("NumberFormatException", e);
                            showToast("ACT英语请输入数字!", Toast.LENGTH_SHORT);
                            return;
                        }
                        if (actEnglish > 36) {
                            showToast("ACT英语分数需要小于36",Toast.LENGTH_SHORT);
                            return;
                        } else if (actEnglish <= 0) {
                            showToast("ACT英语分数需要大于0",Toast.LENGTH_SHORT);
                            return;
                        } else {
                            nowMeta.act_e = actEnglish;
                        }
                        int actMath;
                        try {
                            actMath = Integer.valueOf(act_m_edit.getText().toString());
                        } catch (NumberFormatException e) {
                            Loger.e("NumberFormatException", e);
                            showToast("ACT数学请输入数字!", Toast.LENGTH_SHORT);
                            return;
                        }
                        if (actMath > 36) {
                            showToast("ACT数学分数需要小于36",Toast.LENGTH_SHORT);
                            return;
                        } else if (actMath <= 0) {
                            showToast("ACT数学分数需要大于0",Toast.LENGTH_SHORT);
                            return;
                        } else {
                            nowMeta.act_m = actMath;
                        }
                        int actReading;
                        try {
                            actReading = Integer.valueOf(act_r_edit.getText().toString());
                        } catch (NumberFormatException e) {
                            Loger.e("NumberFormatException", e);
                            showToast("ACT阅读请输入数字!", Toast.LENGTH_SHORT);
                            return;
                        }
                        if (actReading > 36) {
                            showToast("ACT阅读分数需要小于36",Toast.LENGTH_SHORT);
                            return;
                        } else if (actReading <= 0) {
                            showToast("ACT阅读分数需要大于0",Toast.LENGTH_SHORT);
                            return;
                        } else {
                            nowMeta.act_r = actReading;
                        }
                        int actScience;
                        try {
                            actScience = Integer.valueOf(act_sr_edit.getText().toString());
                        } catch (NumberFormatException e) {
                            Loger.e("NumberFormatException", e);
                            showToast("ACT推理请输入数字!", Toast.LENGTH_SHORT);
                            return;
                        }
                        if (actScience > 36) {
                            showToast("ACT推理分数需要小于36",Toast.LENGTH_SHORT);
                            return;
                        } else if (actScience <= 0) {
                            showToast("ACT推理分数需要大于0",Toast.LENGTH_SHORT);
                            return;
                        } else {
                            nowMeta.act_sr = actScience;
                        }
                        break;
                }

                // Reached when every check for the chosen group passed. It is also reached when
                // mRequestCode matched no case; then nothing is written except a Meta that may
                // have just been created empty.
                finish();
            }
        });
    }
}

/*
 * Shows the search filters chosen in the hosting LookupActivity as rows of label text plus an
 * icon, reading and writing all filter state directly on that activity instead of keeping its own.
 * Clicking a row stores a condition code from 1 to 7 in the activity's currentCondition, resets
 * the matching picked value and asks the activity to open a filter page. When this fragment starts
 * again, onStart copies the picked keys into mLookupMeta, turns them into display text using the
 * lists cached in mTemps, and resets the code to 0. Clicking a row's icon clears that filter, and
 * the title bar buttons finish the activity or call returnData.
 */
package com.zaldalix.xiliuji.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltador.android.core.BaseFragment;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.LookupGroupCondition;
import com.zaldalix.xiliuji.data.model.LookupGroupMeta;
import com.zaldalix.xiliuji.data.model.LookupListMeta;
import com.zaldalix.xiliuji.ui.activities.LookupActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * LookupFragment
 * 查询条件的主页面Fragment
 */
public class LookupFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Each filter row has three views: the clickable row, a TextView that shows the chosen label
     * and is empty when nothing is chosen, and an icon that shows clear_btn while a value is set
     * and enter_arrow after it is cleared.
     */
    private View mConditionSchoolType;
    private TextView mSchoolTypeContent;
    private ImageView mSchoolTypeIcon;

    private View mConditionRank;
    private TextView mRankContent;
    private ImageView mRankIcon;

    private View mConditionFee;
    private TextView mFeeContent;
    private ImageView mFeeIcon;

    private View mConditionState;
    private TextView mStateContent;
    private ImageView mStateIcon;

    private View mConditionToefl;
    private TextView mToeflContent;
    private ImageView mToeflIcon;

    private View mConditionSat;
    private TextView mSatContent;
    private ImageView mSatIcon;

    private View mConditionSat2;
    private TextView mSat2Content;
    private ImageView mSat2Icon;

    private View mConditionAct;
    private TextView mActContent;
    private ImageView mActIcon;

    /**
     * new instance of LookupFragment
     */
    public static LookupFragment newInstance() {
        // The bundle carries no arguments; every method casts getActivity() to LookupActivity and
        // keeps its state there, so the fragment only works when attached to that activity.
        LookupFragment fragment = new LookupFragment();

        // setup bundle args
        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.fragment_lookup, container, false);

        // initView must run before initListener, because the listeners are attached to the views
        // it looks up; initData only touches the activity's title bar.
        initView(convertView);

        initData();

        initListener();

        return convertView;
    }

    @Override
    public void onStart() {
        // Runs each time the fragment becomes visible, including after a filter page closes. A
        // currentCondition above 0 means a row was clicked, so the values picked there are copied
        // into mLookupMeta first. The code is then reset to 0 so a later start does not apply them
        // again, and finally every stored value is redrawn as row text.
        super.onStart();

        // apply the conditions selected in the filter pages

        // return value is multiple
        if (((LookupActivity)getActivity()).currentCondition > 0) {

            // The picked keys replace the stored list of the clicked condition (codes 1 to 4) only
            // when the shared map holds at least one key; with an empty map the earlier list and
            // its label stay as they were.
            if (((LookupActivity)getActivity()).mMultipleSelectedKeys != null &&
                    ((LookupActivity)getActivity()).mMultipleSelectedKeys.size() > 0) {
                switch (((LookupActivity)getActivity()).currentCondition) {
                    case 1:

                        // The list is reused and cleared rather than appended to, so it ends up
                        // holding exactly the map's keys in the map's iteration order, and the
                        // first of them later picks the row text. Example: map keys "a" and "b"
                        // give mSchoolTypes = [a, b].
                        if (((LookupActivity)getActivity()).mLookupMeta.mSchoolTypes == null) {
                            ((LookupActivity)getActivity()).mLookupMeta.mSchoolTypes = new ArrayList<>();
                        } else {
                            ((LookupActivity)getActivity()).mLookupMeta.mSchoolTypes.clear();
                        }
                        for (String key : ((LookupActivity)getActivity()).mMultipleSelectedKeys.keySet()) {
                            ((LookupActivity)getActivity()).mLookupMeta.mSchoolTypes.add(key);
                        }
                        break;
                    case 2:

                        if (((LookupActivity)getActivity()).mLookupMeta.mRanks == null) {
                            ((LookupActivity)getActivity()).mLookupMeta.mRanks = new ArrayList<>();
                        } else {
                            ((LookupActivity)getActivity()).mLookupMeta.mRanks.clear();
                        }
                        for (String key : ((LookupActivity)getActivity()).mMultipleSelectedKeys.keySet()) {
                            ((LookupActivity)getActivity()).mLookupMeta.mRanks.add(key);
                        }
                        break;
                    case 3:

                        if (((LookupActivity)getActivity()).mLookupMeta.mFees == null) {
                            ((LookupActivity)getActivity()).mLookupMeta.mFees = new ArrayList<>();
                        } else {
                            ((LookupActivity)getActivity()).mLookupMeta.mFees.clear();
                        }
                        for (String key : ((LookupActivity)getActivity()).mMultipleSelectedKeys.keySet()) {
                            ((LookupActivity)getActivity()).mLookupMeta.mFees.add(key);
                        }
                        break;
                    case 4:

                        if (((LookupActivity)getActivity()).mLookupMeta.mStates == null) {
                            ((LookupActivity)getActivity()).mLookupMeta.mStates = new ArrayList<>();
                        } else {
                            ((LookupActivity)getActivity()).mLookupMeta.mStates.clear();
                        }
                        for (String key : ((LookupActivity)getActivity()).mMultipleSelectedKeys.keySet()) {
                            ((LookupActivity)getActivity()).mLookupMeta.mStates.add(key);
                        }
                        break;
                    // Codes 5 to 7 copy nothing here; the single-key checks below run for any code
                    // above 0 and depend only on which single keys are non-empty.
                    default:
                        break;
                }
            }

            // return value is single
            if (((LookupActivity)getActivity()).mSingleSelectedKey1 != null &&
                    !((LookupActivity)getActivity()).mSingleSelectedKey1.equals("")) {
                // 1. set toefl min code
                ((LookupActivity)getActivity()).mLookupMeta.mTOFELMin = ((LookupActivity)getActivity()).mSingleSelectedKey1;

                // The cached TOEFL list maps each option key to its display text. Both the key and
                // its text are kept in mLookupMeta, and the text lets later starts redraw the row
                // without the list.
                LookupListMeta lookupListMeta1 = (LookupListMeta) ((LookupActivity)getActivity()).mTemps.get("lookup_filter/lookup_filter_toefl");
                String toeflContent = lookupListMeta1.mConditions.get(((LookupActivity)getActivity()).mLookupMeta.mTOFELMin);

                if(! ((LookupActivity) getActivity()).mLookupMeta.mTOFELMin.equals("")) {
                    mToeflContent.setText(toeflContent);
                    mToeflIcon.setImageResource(R.drawable.clear_btn);

                    ((LookupActivity) getActivity()).mLookupMeta.mTOFELMinLabel = toeflContent;
                }
            }
            // SAT and SAT II follow the same steps with mSingleSelectedKey2 and
            // mSingleSelectedKey3, their own cached lists, and their own value and label fields.
            if (((LookupActivity)getActivity()).mSingleSelectedKey2 != null
                    && !((LookupActivity)getActivity()).mSingleSelectedKey2.equals("")) {
                ((LookupActivity)getActivity()).mLookupMeta.mSATAvg = ((LookupActivity)getActivity()).mSingleSelectedKey2;

                LookupListMeta lookupListMeta2 = (LookupListMeta) ((LookupActivity)getActivity()).mTemps.get("lookup_filter/lookup_filter_sat");
                String satContent = lookupListMeta2.mConditions.get(((LookupActivity)getActivity()).mLookupMeta.mSATAvg);

                if (! ((LookupActivity) getActivity()).mLookupMeta.mSATAvg.equals("")) {
                    mSatContent.setText(satContent);
                    mSatIcon.setImageResource(R.drawable.clear_btn);

                    ((LookupActivity) getActivity()).mLookupMeta.mSATAvgLabel = satContent;
                }
            }
            if (((LookupActivity)getActivity()).mSingleSelectedKey3 != null
                    && !((LookupActivity)getActivity()).mSingleSelectedKey3.equals("")) {
                ((LookupActivity)getActivity()).mLookupMeta.mSAT2 = ((LookupActivity)getActivity()).mSingleSelectedKey3;

                LookupListMeta lookupListMeta2 = (LookupListMeta) ((LookupActivity)getActivity()).mTemps.get("lookup_filter/lookup_filter_sat2");
                String sat2Content = lookupListMeta2.mConditions.get(((LookupActivity)getActivity()).mLookupMeta.mSAT2);

                if (! ((LookupActivity) getActivity()).mLookupMeta.mSAT2.equals("")) {
                    mSat2Content.setText(sat2Content);
                    mSat2Icon.setImageResource(R.drawable.clear_btn);

                    ((LookupActivity) getActivity()).mLookupMeta.mSAT2Label = sat2Content;
                }
            }

            ((LookupActivity)getActivity()).currentCondition = 0;
        }

        // Single-choice rows are redrawn from the stored labels, so a value picked on an earlier
        // visit shows again after the view is recreated. The test passes whenever the code is 0,
        // which includes right after the reset above.
        if (((LookupActivity)getActivity()).currentCondition == 0) {
            if(((LookupActivity)getActivity()).mLookupMeta.mTOFELMinLabel != null
                    && !((LookupActivity)getActivity()).mLookupMeta.mTOFELMinLabel.equals("")) {
                // 2. set toefl min label
                mToeflContent.setText(((LookupActivity) getActivity()).mLookupMeta.mTOFELMinLabel);
                mToeflIcon.setImageResource(R.drawable.clear_btn);
            }

            if(((LookupActivity)getActivity()).mLookupMeta.mSATAvgLabel != null
                    && !((LookupActivity)getActivity()).mLookupMeta.mSATAvgLabel.equals("")) {
                // 3. set sat label
                mSatContent.setText(((LookupActivity)getActivity()).mLookupMeta.mSATAvgLabel);
                mSatIcon.setImageResource(R.drawable.clear_btn);
            }

            if(((LookupActivity)getActivity()).mLookupMeta.mSAT2Label != null
                    && !((LookupActivity)getActivity()).mLookupMeta.mSAT2Label.equals("")) {
                // 4. set sat2 label
                mSat2Content.setText(((LookupActivity)getActivity()).mLookupMeta.mSAT2Label);
                mSat2Icon.setImageResource(R.drawable.clear_btn);
            }
        }

        // content is shared by the four multi-choice blocks below, and each block assigns it
        // before reading it.
        String content;

        // Each multi-choice block takes the row text from the first stored key and marks more than
        // one key with a trailing " ...", storing the same text back as the label.
        if (((LookupActivity)getActivity()).mLookupMeta.mSchoolTypes != null) {
            LookupListMeta lookupListMeta1 = (LookupListMeta) ((LookupActivity)getActivity()).mTemps.get("lookup_filter/lookup_filter_school_type");
            // When the cached list is missing or the stored list is empty, the label saved earlier
            // is used instead. With an empty list neither size branch below runs, so the row text
            // and icon are left as they are.
            if (lookupListMeta1 != null && ((LookupActivity)getActivity()).mLookupMeta.mSchoolTypes != null && ((LookupActivity)getActivity()).mLookupMeta.mSchoolTypes.size() > 0)
                content = lookupListMeta1.mConditions.get(((LookupActivity)getActivity()).mLookupMeta.mSchoolTypes.get(0));
            else
                content = ((LookupActivity)getActivity()).mLookupMeta.mSchoolTypesLabel;

            if (((LookupActivity)getActivity()).mLookupMeta.mSchoolTypes.size() == 1) {
                // single content
                mSchoolTypeContent.setText(content);
                ((LookupActivity)getActivity()).mLookupMeta.mSchoolTypesLabel = content;
                mSchoolTypeIcon.setImageResource(R.drawable.clear_btn);

            } else if (((LookupActivity)getActivity()).mLookupMeta.mSchoolTypes.size() > 1) {
                // plurality content
                if (content.endsWith(" ...")) {
                    // A label taken from the fallback above may already end in " ...", and this
                    // check keeps the suffix from being added a second time, both on screen and in
                    // the saved label.
                    mSchoolTypeContent.setText(content);

                } else {
                    mSchoolTypeContent.setText(content + " ...");
                }
                ((LookupActivity)getActivity()).mLookupMeta.mSchoolTypesLabel = content.endsWith(" ...") ? content : content + " ...";
                mSchoolTypeIcon.setImageResource(R.drawable.clear_btn);
            }
        }

        if (((LookupActivity)getActivity()).mLookupMeta.mRanks != null) {
            LookupListMeta lookupListMeta2 = (LookupListMeta) ((LookupActivity)getActivity()).mTemps.get("lookup_filter/lookup_filter_rank");
            if (lookupListMeta2 != null && ((LookupActivity)getActivity()).mLookupMeta.mRanks != null && ((LookupActivity)getActivity()).mLookupMeta.mRanks.size() > 0)
                content = lookupListMeta2.mConditions.get(((LookupActivity)getActivity()).mLookupMeta.mRanks.get(0));
            else
                content = ((LookupActivity)getActivity()).mLookupMeta.mRanksLabel;

            // Example: the rank list maps key a to "Top 50". mRanks = [a] gives the text and
            // mRanksLabel "Top 50", while mRanks = [a, b] gives "Top 50 ...".
            if (((LookupActivity)getActivity()).mLookupMeta.mRanks.size() == 1) {
                // single content
                mRankContent.setText(content);
                ((LookupActivity)getActivity()).mLookupMeta.mRanksLabel = content;
                mRankIcon.setImageResource(R.drawable.clear_btn);

            } else if (((LookupActivity)getActivity()).mLookupMeta.mRanks.size() > 1) {
                // plurality content
                if (content.endsWith(" ...")) {
                    mRankContent.setText(content);

                } else {
                    mRankContent.setText(content + " ...");
                }
                ((LookupActivity)getActivity()).mLookupMeta.mRanksLabel = content.endsWith(" ...") ? content : content + " ...";
                mRankIcon.setImageResource(R.drawable.clear_btn);
            }
        }

        // Fees follow the same rules, using the fee list and mFeesLabel.
        if (((LookupActivity)getActivity()).mLookupMeta.mFees != null) {
            LookupListMeta lookupListMeta3 = (LookupListMeta) ((LookupActivity)getActivity()).mTemps.get("lookup_filter/lookup_filter_fee");
            if (lookupListMeta3 != null && ((LookupActivity)getActivity()).mLookupMeta.mFees != null && ((LookupActivity)getActivity()).mLookupMeta.mFees.size() > 0)
                content = lookupListMeta3.mConditions.get(((LookupActivity)getActivity()).mLookupMeta.mFees.get(0));
            else
                content = ((LookupActivity)getActivity()).mLookupMeta.mFeesLabel;

            if (((LookupActivity)getActivity()).mLookupMeta.mFees.size() == 1) {
                // single content
                mFeeContent.setText(content);
                ((LookupActivity)getActivity()).mLookupMeta.mFeesLabel = content;
                mFeeIcon.setImageResource(R.drawable.clear_btn);

            } else if (((LookupActivity)getActivity()).mLookupMeta.mFees.size() > 1) {
                // plurality content
                if (content.endsWith(" ...")) {
                    mFeeContent.setText(content);

                } else {
                    mFeeContent.setText(content + " ...");
                }
                ((LookupActivity)getActivity()).mLookupMeta.mFeesLabel = content.endsWith(" ...") ? content : content + " ...";
                mFeeIcon.setImageResource(R.drawable.clear_btn);
            }
        }

        // States are cached as groups rather than one flat list: a LookupGroupCondition whose
        // groups each map keys to labels. The first group that contains the first stored key
        // supplies the text.
        if (((LookupActivity)getActivity()).mLookupMeta.mStates != null) {
            LookupGroupCondition lookupListMeta4 = (LookupGroupCondition) ((LookupActivity)getActivity()).mTemps.get("lookup_filter/lookup_filter_state");
            // content starts as "", so a key found in no group gives empty text. With one state
            // the row stays blank while the icon still switches to clear_btn, and with two or more
            // the row shows just " ...".
            content = "";
            if (lookupListMeta4 != null && ((LookupActivity)getActivity()).mLookupMeta.mStates != null && ((LookupActivity)getActivity()).mLookupMeta.mStates.size() > 0) {
                String key = ((LookupActivity)getActivity()).mLookupMeta.mStates.get(0);
                // states are grouped; take the label from the first group holding the key
                for (LookupGroupMeta lookupGroupMeta : lookupListMeta4.mConditions) {
                    if (lookupGroupMeta.mConditions.containsKey(key)) {
                        content = lookupGroupMeta.mConditions.get(key);
                        break;
                    }
                }
            } else
                content = ((LookupActivity)getActivity()).mLookupMeta.mStatesLabel;

            if (((LookupActivity)getActivity()).mLookupMeta.mStates.size() == 1) {
                // single content
                mStateContent.setText(content);
                ((LookupActivity)getActivity()).mLookupMeta.mStatesLabel = content;
                mStateIcon.setImageResource(R.drawable.clear_btn);

            } else if (((LookupActivity)getActivity()).mLookupMeta.mStates.size() > 1) {
                // plurality content
                if (content.endsWith(" ...")) {
                    mStateContent.setText(content);

                } else {
                    mStateContent.setText(content + " ...");
                }
                ((LookupActivity)getActivity()).mLookupMeta.mStatesLabel = content.endsWith(" ...") ? content : content + " ...";
                mStateIcon.setImageResource(R.drawable.clear_btn);
            }
        }

    }

    /**
     * init the UI views
     */
    private void initView(View convertView) {
        // Each id must be present in fragment_lookup, since initListener and onStart call methods
        // on these fields without null checks.
        mConditionSchoolType = (View)convertView.findViewById(R.id.condition_school_type);
        mSchoolTypeContent = (TextView)convertView.findViewById(R.id.condition_content_school_type);
        mSchoolTypeIcon = (ImageView)convertView.findViewById(R.id.school_type_icon);

        mConditionRank = (View)convertView.findViewById(R.id.condition_rank);
        mRankContent = (TextView)convertView.findViewById(R.id.condition_content_rank);
        mRankIcon = (ImageView)convertView.findViewById(R.id.rank_icon);

        mConditionFee = (View)convertView.findViewById(R.id.condition_fee);
        mFeeContent = (TextView)convertView.findViewById(R.id.condition_content_fee);
        mFeeIcon = (ImageView)convertView.findViewById(R.id.fee_icon);

        mConditionState = (View)convertView.findViewById(R.id.condition_state);
        mStateContent = (TextView)convertView.findViewById(R.id.condition_content_state);
        mStateIcon = (ImageView)convertView.findViewById(R.id.state_icon);

        mConditionToefl = (View)convertView.findViewById(R.id.condition_toefl);
        mToeflContent = (TextView)convertView.findViewById(R.id.condition_content_toefl);
        mToeflIcon = (ImageView)convertView.findViewById(R.id.toefl_icon);

        mConditionSat = (View)convertView.findViewById(R.id.condition_sat);
        mSatContent = (TextView)convertView.findViewById(R.id.condition_content_sat);
        mSatIcon = (ImageView)convertView.findViewById(R.id.sat_icon);

        mConditionSat2 = (View)convertView.findViewById(R.id.condition_sat2);
        mSat2Content = (TextView)convertView.findViewById(R.id.condition_content_sat2);
        mSat2Icon = (ImageView)convertView.findViewById(R.id.sat2_icon);

        mConditionAct = (View)convertView.findViewById(R.id.condition_act);
        mActContent = (TextView)convertView.findViewById(R.id.condition_content_act);
        mActIcon = (ImageView)convertView.findViewById(R.id.act_icon);
    }

    /**
     * init some data
     */
    private void initData() {
        // The title bar belongs to the activity, so these buttons act on the whole lookup screen:
        // the left one finishes the activity and the right one passes the current filters on
        // through returnData.
        SubTitleBar subTitleBar = ((LookupActivity)getActivity()).mSubTitleBar;
        subTitleBar.showLeftButton();

        subTitleBar.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        subTitleBar.setRightButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // return result back
                ((LookupActivity) getActivity()).returnData();
            }
        });
    }

    /**
     * init the listener of buttons
     */
    private void initListener() {
        // Each filter's row and icon share this fragment as their listener, and onClick tells them
        // apart by view id.
        mConditionSchoolType.setOnClickListener(this);
        mSchoolTypeIcon.setOnClickListener(this);

        mConditionRank.setOnClickListener(this);
        mRankIcon.setOnClickListener(this);

        mConditionFee.setOnClickListener(this);
        mFeeIcon.setOnClickListener(this);

        mConditionState.setOnClickListener(this);
        mStateIcon.setOnClickListener(this);

        mConditionToefl.setOnClickListener(this);
        mToeflIcon.setOnClickListener(this);

        mConditionSat.setOnClickListener(this);
        mSatIcon.setOnClickListener(this);

        mConditionSat2.setOnClickListener(this);
        mSat2Icon.setOnClickListener(this);

        mConditionAct.setOnClickListener(this);
        mActIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Codes 1 to 4 are the multi-choice filters (school type, rank, fee, state) and 5 to 7 the
        // single-choice ones (TOEFL, SAT, SAT II), and onStart uses the same numbers. Clearing the
        // shared map drops keys left from an earlier pick, so another row's stale keys are not
        // copied into this condition's list.
        if (v.getId() == R.id.condition_school_type) {
            ((LookupActivity)getActivity()).currentCondition = 1;
            ((LookupActivity)getActivity()).openFilterFragment(((LookupActivity)getActivity()).currentCondition);
            // clear this filter value
            ((LookupActivity)getActivity()).mMultipleSelectedKeys.clear();

            // 友盟
            MobclickAgent.onEvent(getActivity(), "filterSchoolType");

        } else if (v.getId() == R.id.school_type_icon) {
            // An icon click does nothing while the row text is empty. Otherwise both the stored
            // keys and the saved label are reset, so neither keeps the cleared value.
            if (! mSchoolTypeContent.getText().equals("")) {
                // 清空数据
                // clear content
                ((LookupActivity) getActivity()).mLookupMeta.mSchoolTypesLabel = "";
                mSchoolTypeContent.setText("");
                ((LookupActivity)getActivity()).mLookupMeta.mSchoolTypes.clear();
                mSchoolTypeIcon.setImageResource(R.drawable.enter_arrow);
            }
        }

        // Rank uses code 2 with the same open, reset and clear steps as school type.
        if (v.getId() == R.id.condition_rank) {
            ((LookupActivity)getActivity()).currentCondition = 2;
            ((LookupActivity)getActivity()).openFilterFragment(((LookupActivity)getActivity()).currentCondition);
            // clear this filter value
            ((LookupActivity)getActivity()).mMultipleSelectedKeys.clear();

            // 友盟
            MobclickAgent.onEvent(getActivity(), "filterRank");

        } else if (v.getId() == R.id.rank_icon) {
            if (! mRankContent.getText().equals("")) {
                // 清空数据
                // clear content
                ((LookupActivity) getActivity()).mLookupMeta.mRanksLabel = "";
                mRankContent.setText("");
                ((LookupActivity)getActivity()).mLookupMeta.mRanks.clear();
                mRankIcon.setImageResource(R.drawable.enter_arrow);

            }
        }

        // Fee uses code 3 with the same steps, and its clear empties mFees and mFeesLabel.
        if (v.getId() == R.id.condition_fee) {
            ((LookupActivity)getActivity()).currentCondition = 3;
            ((LookupActivity)getActivity()).openFilterFragment(((LookupActivity)getActivity()).currentCondition);
            // clear this filter value
            ((LookupActivity)getActivity()).mMultipleSelectedKeys.clear();

            // 友盟
            MobclickAgent.onEvent(getActivity(), "filterTuition");

        } else if (v.getId() == R.id.fee_icon) {
            if (! mFeeContent.getText().equals("")) {
                // 清空数据
                // clear content
                ((LookupActivity) getActivity()).mLookupMeta.mFeesLabel = "";
                mFeeContent.setText("");
                ((LookupActivity)getActivity()).mLookupMeta.mFees.clear();
                mFeeIcon.setImageResource(R.drawable.enter_arrow);

            }
        }

        // State uses code 4; after a clear, mStates is empty, so onStart leaves this row blank
        // until new states are picked.
        if (v.getId() == R.id.condition_state) {
            ((LookupActivity)getActivity()).currentCondition = 4;
            ((LookupActivity)getActivity()).openFilterFragment(((LookupActivity)getActivity()).currentCondition);
            // clear this filter value
            ((LookupActivity)getActivity()).mMultipleSelectedKeys.clear();

            // 友盟
            MobclickAgent.onEvent(getActivity(), "filterState");

        } else if (v.getId() == R.id.state_icon) {
            if (! mStateContent.getText().equals("")) {
                // 清空数据
                // clear content
                ((LookupActivity) getActivity()).mLookupMeta.mStatesLabel = "";
                mStateContent.setText("");
                ((LookupActivity)getActivity()).mLookupMeta.mStates.clear();
                mStateIcon.setImageResource(R.drawable.enter_arrow);

            }
        }

        // Single-choice rows reset their own single key to "" instead of the map. onStart skips ""
        // keys, so if no new value is picked, the stored mTOFELMin and its label stay unchanged.
        if (v.getId() == R.id.condition_toefl) {
            ((LookupActivity)getActivity()).currentCondition = 5;
            ((LookupActivity)getActivity()).openFilterFragment(((LookupActivity)getActivity()).currentCondition);
            // clear this filter value
            ((LookupActivity)getActivity()).mSingleSelectedKey1 = "";

            // 友盟
            MobclickAgent.onEvent(getActivity(), "filterTOFEL");

        } else if (v.getId() == R.id.toefl_icon) {
            // Clearing a single-choice filter resets three values: the pending key, the stored
            // value and the stored label. If the label stayed, the code-0 branch of onStart would
            // draw it again on the next start.
            if (! mToeflContent.getText().equals("")) {
                // 清空数据
                // clear content
                mToeflContent.setText("");
                // clear data
                ((LookupActivity)getActivity()).mSingleSelectedKey1 = "";
                ((LookupActivity)getActivity()).mLookupMeta.mTOFELMin = "";
                ((LookupActivity)getActivity()).mLookupMeta.mTOFELMinLabel = "";
                mToeflIcon.setImageResource(R.drawable.enter_arrow);

            }
        }

        if (v.getId() == R.id.condition_sat) {
            ((LookupActivity)getActivity()).currentCondition = 6;
            ((LookupActivity)getActivity()).openFilterFragment(((LookupActivity)getActivity()).currentCondition);
            // clear this filter value
            ((LookupActivity)getActivity()).mSingleSelectedKey2 = "";

            // 友盟
            MobclickAgent.onEvent(getActivity(), "filterSAT");

        } else if (v.getId() == R.id.sat_icon) {
            // SAT is cleared the same way, through mSingleSelectedKey2, mSATAvg and mSATAvgLabel.
            if (! mSatContent.getText().equals("")) {
                // 清空数据
                // clear content
                mSatContent.setText("");
                // clear data
                ((LookupActivity)getActivity()).mSingleSelectedKey2 = "";
                ((LookupActivity)getActivity()).mLookupMeta.mSATAvg = "";
                ((LookupActivity)getActivity()).mLookupMeta.mSATAvgLabel = "";
                mSatIcon.setImageResource(R.drawable.enter_arrow);

            }
        }

        if (v.getId() == R.id.condition_sat2) {
            ((LookupActivity)getActivity()).currentCondition = 7;
            ((LookupActivity)getActivity()).openFilterFragment(((LookupActivity)getActivity()).currentCondition);
            // clear this filter value
            ((LookupActivity)getActivity()).mSingleSelectedKey3 = "";

            // 友盟
            MobclickAgent.onEvent(getActivity(), "filterSAT2");

        } else if (v.getId() == R.id.sat2_icon) {
            // SAT II is cleared the same way, through mSingleSelectedKey3, mSAT2 and mSAT2Label.
            if (! mSat2Content.getText().equals("")) {
                // 清空数据
                // clear content
                mSat2Content.setText("");
                // clear data
                ((LookupActivity)getActivity()).mSingleSelectedKey3 = "";
                ((LookupActivity)getActivity()).mLookupMeta.mSAT2 = "";
                ((LookupActivity)getActivity()).mLookupMeta.mSAT2Label = "";
                mSat2Icon.setImageResource(R.drawable.enter_arrow);

            }
        }
    }
}

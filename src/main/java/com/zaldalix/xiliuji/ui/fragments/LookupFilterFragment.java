/*
 * Builds a filter picker shown inside LookupActivity: it loads a condition definition by path,
 * renders it as single- or multiple-choice rows, and writes each choice straight into fields of
 * the host activity. onCreate reads the arguments. onCreateView then wires the activity's
 * title-bar buttons, fetches and parses the condition JSON (caching it in the activity's mTemps),
 * builds the rows with any pre-selection from an optional LookupMeta, and finally snapshots the
 * activity's selection. The activity's currentCondition chooses the target: values up to 4 use the
 * shared mMultipleSelectedKeys map, while 5, 6 and 7 use mSingleSelectedKey1, 2 and 3. The left
 * title-bar button writes the snapshot back and pops the screen; the right one pops and keeps the
 * edits.
 */
package com.zaldalix.xiliuji.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltador.android.core.BaseFragment;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.LookupGroupCondition;
import com.zaldalix.xiliuji.data.model.LookupGroupMeta;
import com.zaldalix.xiliuji.data.model.LookupListMeta;
import com.zaldalix.xiliuji.data.model.LookupMeta;
import com.zaldalix.xiliuji.processor.LookupProcessor;
import com.zaldalix.xiliuji.ui.activities.LookupActivity;

import java.util.LinkedHashMap;
import java.util.Map;

public class LookupFilterFragment extends BaseFragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Together with ARG_PARAM1 above, these keys carry the data type, the condition path and an
     * optional LookupMeta, in that order. newInstance writes them and onCreate reads them.
     */
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";

    /**
     * These are the values of mDataType. initData compares against the literals 0 and 1 and
     * initListener against these constants, so the two must stay equal.
     */
    public static final int DATA_TYPE_LIST = 0;
    public static final int DATA_TYPE_GROUP = 1;

    /**
     * Chooses whether the fetched JSON is parsed as one flat list or as titled groups.
     */
    private int mDataType;
    /**
     * The path passed to LookupProcessor to fetch the condition JSON. The parsed result is also
     * cached under this key in the activity's mTemps.
     */
    private String mDataPath;

    /**
     * The optional prior selection. When it is null, no row starts selected and the activity's
     * selection fields are not pre-filled.
     */
    public LookupMeta mMeta;

    /**
     * Group titles and condition rows are appended here in iteration order, which is their
     * on-screen order.
     */
    private LinearLayout mConditionContent;
    private TextView mConditionLabel;
    private LayoutInflater mLayoutInflater;

    private LookupProcessor mProcessor;

    private LookupListMeta mLookupListMeta;
    private LookupGroupCondition mLookupGroupCondition;

    /**
     * Holds the snapshot taken at the end of onCreateView; the left title-bar button writes it
     * back. Only one of this field and the map below is filled, chosen by currentCondition.
     */
    private String mTempCondition;
    private LinkedHashMap<String, String> mTempConditions;

    /**
     * Maps each single-choice key to its row icon so clearSelectedIcon can unmark the previously
     * chosen row. Multiple-choice rows are not stored here. A key that appears in more than one
     * group keeps only the icon of its last row.
     */
    private LinkedHashMap<String, ImageView> mConditionIcons = new LinkedHashMap<>();

    /**
     * These are matched case-insensitively against the parsed mType. An mType that matches neither
     * builds no condition rows, although group titles are still added.
     */
    public static final String SELECT_TYPE_SINGLE = "single";
    public static final String SELECT_TYPE_MULTIPLE = "multiple";

    public LookupFilterFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the fragment without a LookupMeta, so mMeta stays null and nothing is pre-selected.
     */
    public static LookupFilterFragment newInstance(int dataType, String dataPath) {
        LookupFilterFragment fragment = new LookupFilterFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, dataType);
        args.putString(ARG_PARAM2, dataPath);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the variant above, but also serializes meta into the arguments so matching rows
     * start selected.
     */
    public static LookupFilterFragment newInstance(int dataType, String dataPath, LookupMeta meta) {
        LookupFilterFragment fragment = new LookupFilterFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, dataType);
        args.putString(ARG_PARAM2, dataPath);
        args.putSerializable(ARG_PARAM3, meta);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // If ARG_PARAM1 is missing, Bundle.getInt returns 0, which equals DATA_TYPE_LIST.
            mDataType = getArguments().getInt(ARG_PARAM1);
            mDataPath = getArguments().getString(ARG_PARAM2);

            // Checking first means a missing ARG_PARAM3 leaves mMeta as it was.
            if (getArguments().getSerializable(ARG_PARAM3) != null) {
                mMeta = (LookupMeta) getArguments().getSerializable(ARG_PARAM3);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View convertView = inflater.inflate(R.layout.fragment_lookup_filter, container, false);

        // Order matters: initData must parse before initListener builds rows. The title-bar
        // listeners set in initView read the snapshot fields only when clicked, which is after the
        // snapshot below has been taken.
        initView(convertView);
        initData();
        initListener();

        // The snapshot is taken after initListener, so it already holds any keys pre-selected from
        // mMeta. Restoring it therefore keeps those pre-selections and drops only the taps made on
        // this screen. LinkedHashMap.clone gives a shallow copy, so later put and remove calls on
        // the activity's map do not change it.
        if (((LookupActivity) getActivity()).currentCondition <= 4) {
            mTempConditions = (LinkedHashMap<String, String>) ((LookupActivity) getActivity()).mMultipleSelectedKeys
                    .clone();
        } else if (((LookupActivity) getActivity()).currentCondition == 5) {
            // new String makes a separate copy of the current key. For conditions 5, 6 and 7 the
            // source is mSingleSelectedKey1, 2 and 3 respectively.
            mTempCondition = new String(((LookupActivity) getActivity()).mSingleSelectedKey1);
        } else if (((LookupActivity) getActivity()).currentCondition == 6) {
            mTempCondition = new String(((LookupActivity) getActivity()).mSingleSelectedKey2);
        } else if (((LookupActivity) getActivity()).currentCondition == 7) {
            mTempCondition = new String(((LookupActivity) getActivity()).mSingleSelectedKey3);
        }

        return convertView;
    }

    private void initView(View convertView) {
        mConditionLabel = (TextView) convertView.findViewById(R.id.lookup_filter_label);
        mConditionContent = (LinearLayout) convertView.findViewById(R.id.lookup_filter_content);

        // The title bar belongs to the activity, so these listeners replace any listeners set
        // earlier on it.
        SubTitleBar subTitleBar = ((LookupActivity) getActivity()).mSubTitleBar;
        // Writes back the snapshot that matches currentCondition, then leaves the screen. In the
        // multiple case the activity's field is repointed to the snapshot map rather than copied
        // into.
        subTitleBar.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((LookupActivity) getActivity()).currentCondition <= 4) {
                    // 多选重置筛选条件
                    ((LookupActivity) getActivity()).mMultipleSelectedKeys = mTempConditions;
                } else if (((LookupActivity) getActivity()).currentCondition == 5) {
                    // 单选重置筛选条件
                    ((LookupActivity) getActivity()).mSingleSelectedKey1 = mTempCondition;
                } else if (((LookupActivity) getActivity()).currentCondition == 6) {
                    // 单选重置筛选条件
                    ((LookupActivity) getActivity()).mSingleSelectedKey2 = mTempCondition;
                } else if (((LookupActivity) getActivity()).currentCondition == 7) {
                    // 单选重置筛选条件
                    ((LookupActivity) getActivity()).mSingleSelectedKey3 = mTempCondition;
                }
                // Popping the back stack returns to whatever was shown before this fragment was
                // added.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Leaves without restoring, so changes already written to the activity's fields stay in
        // effect.
        subTitleBar.setRightButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    private void initData() {
        // This inflater builds every row layout in initListener.
        mLayoutInflater = LayoutInflater.from(getActivity());
        mProcessor = LookupProcessor.getInstance();
        // Fetches the JSON by path and parses it as a list or a group condition according to
        // mDataType; either result is also cached in mTemps under mDataPath. A data type other
        // than 0 or 1 parses nothing, and initListener then builds no rows.
        String json = mProcessor.getLookupFilterCondition(getActivity(), mDataPath);
        if (mDataType == 0) {
            mLookupListMeta = mProcessor.parseLookupListCondition(json);
            ((LookupActivity) getActivity()).mTemps.put(mDataPath, mLookupListMeta);
        } else if (mDataType == 1) {
            mLookupGroupCondition = mProcessor.parseLookupGroupCondition(json);
            ((LookupActivity) getActivity()).mTemps.put(mDataPath, mLookupGroupCondition);
        }
    }

    /**
     * Builds one row per condition entry and sets its click handler. It also applies the initial
     * pre-selection from mMeta, writing matches into the activity.
     */
    private void initListener() {
        if (mDataType == DATA_TYPE_LIST && mLookupListMeta != null) {
            mConditionLabel.setText(mLookupListMeta.mTitle);

            int i = 0;
            // Rows follow the map's iteration order.
            for (final Map.Entry<String, String> entry : mLookupListMeta.mConditions.entrySet()) {
                final String key = entry.getKey();
                final String value = entry.getValue();

                // Each single-choice row's icon is registered in mConditionIcons so that a later
                // tap can unmark it.
                if (mLookupListMeta.mType.equalsIgnoreCase(SELECT_TYPE_SINGLE)) {

                    final LinearLayout conditionLayout = (LinearLayout) mLayoutInflater.inflate(
                            R.layout.view_lookup_single_choice, null);
                    TextView text = (TextView) conditionLayout
                            .findViewById(R.id.lookup_single_choice_text);
                    final ImageView icon = (ImageView) conditionLayout
                            .findViewById(R.id.lookup_single_choice_icon);

                    mConditionIcons.put(key, icon);

                    text.setText(value);

                    // Pre-selection compares only the field that matches currentCondition:
                    // mTOFELMin for 5, mSATAvg for 6 and mSAT2 for 7. A match also writes the key
                    // into the activity. Example: with keys a and b, condition 5 and mTOFELMin
                    // equal to b, b's icon starts selected and mSingleSelectedKey1 becomes b.
                    if (((LookupActivity) getActivity()).currentCondition == 5 && mMeta != null) {
                        if (mMeta.mTOFELMin != null && mMeta.mTOFELMin.equals(key)) {
                            icon.setImageResource(R.drawable.single_choice_selected);
                            ((LookupActivity) getActivity()).mSingleSelectedKey1 = key;
                        }
                    } else if (((LookupActivity) getActivity()).currentCondition == 6 && mMeta != null) {
                        if (mMeta.mSATAvg != null && mMeta.mSATAvg.equals(key)) {
                            icon.setImageResource(R.drawable.single_choice_selected);
                            ((LookupActivity) getActivity()).mSingleSelectedKey2 = key;
                        }
                    } else if (((LookupActivity) getActivity()).currentCondition == 7 && mMeta != null) {
                        if (mMeta.mSAT2 != null && mMeta.mSAT2.equals(key)) {
                            icon.setImageResource(R.drawable.single_choice_selected);
                            ((LookupActivity) getActivity()).mSingleSelectedKey3 = key;
                        }
                    }

                    // clearSelectedIcon first unmarks the row for the key still stored in the
                    // activity, and only then is the new key written, so these steps cannot be
                    // swapped. Continuing the example, tapping a unmarks b, marks a and sets
                    // mSingleSelectedKey1 to a. A currentCondition outside 5 to 7 marks the icon
                    // but stores nothing.
                    conditionLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearSelectedIcon();

                            icon.setImageResource(R.drawable.single_choice_selected);
                            switch (((LookupActivity) getActivity()).currentCondition) {
                                case 5:
                                    ((LookupActivity) getActivity()).mSingleSelectedKey1 = key;
                                    break;
                                case 6:
                                    ((LookupActivity) getActivity()).mSingleSelectedKey2 = key;
                                    break;
                                case 7:
                                    ((LookupActivity) getActivity()).mSingleSelectedKey3 = key;
                                    break;
                            }
                        }
                    });

                    mConditionContent.addView(conditionLayout);
                } else if (mLookupListMeta.mType.equalsIgnoreCase(SELECT_TYPE_MULTIPLE)) {
                    // Multiple-choice rows are not registered in mConditionIcons; each row's state
                    // is read from the shared map on every tap.
                    LinearLayout conditionLayout = (LinearLayout) mLayoutInflater.inflate(
                            R.layout.view_lookup_multiple_choice, null);
                    TextView text = (TextView) conditionLayout
                            .findViewById(R.id.lookup_multiple_choice_text);
                    final ImageView icon = (ImageView) conditionLayout
                            .findViewById(R.id.lookup_multiple_choice_icon);

                    text.setText(value);

                    // Pre-selection for conditions 1 to 4 checks mSchoolTypes, mRanks, mFees or
                    // mStates. Each contained key is put into mMultipleSelectedKeys with its
                    // label, and its icon is marked. Putting a key that is already present only
                    // overwrites its value.
                    if (((LookupActivity) getActivity()).currentCondition == 1 && mMeta != null) {
                        if (mMeta.mSchoolTypes != null && mMeta.mSchoolTypes.contains(key)) {
                            ((LookupActivity) getActivity()).mMultipleSelectedKeys.put(key, value);
                            icon.setImageResource(R.drawable.multiple_choice_selected);
                        }
                    } else if (((LookupActivity) getActivity()).currentCondition == 2 && mMeta != null) {
                        if (mMeta.mRanks != null && mMeta.mRanks.contains(key)) {
                            ((LookupActivity) getActivity()).mMultipleSelectedKeys.put(key, value);
                            icon.setImageResource(R.drawable.multiple_choice_selected);
                        }
                    } else if (((LookupActivity) getActivity()).currentCondition == 3 && mMeta != null) {
                        if (mMeta.mFees != null && mMeta.mFees.contains(key)) {
                            ((LookupActivity) getActivity()).mMultipleSelectedKeys.put(key, value);
                            icon.setImageResource(R.drawable.multiple_choice_selected);
                        }
                    } else if (((LookupActivity) getActivity()).currentCondition == 4 && mMeta != null) {
                        if (mMeta.mStates != null && mMeta.mStates.contains(key)) {
                            ((LookupActivity) getActivity()).mMultipleSelectedKeys.put(key, value);
                            icon.setImageResource(R.drawable.multiple_choice_selected);
                        }
                    }

                    // The tap toggles by membership in the activity's map, not by icon state, so
                    // the icon always follows the map. Example: a present key k is removed and
                    // shown unselected; a second tap puts (k, label) back and marks it. A re-added
                    // key moves to the end of the LinkedHashMap's order.
                    conditionLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (((LookupActivity) getActivity()).mMultipleSelectedKeys
                                    .containsKey(key)) {
                                ((LookupActivity) getActivity()).mMultipleSelectedKeys.remove(key);
                                icon.setImageResource(R.drawable.multiple_choice_unselected);
                            } else {
                                ((LookupActivity) getActivity()).mMultipleSelectedKeys.put(key,
                                        value);
                                icon.setImageResource(R.drawable.multiple_choice_selected);
                            }
                        }
                    });

                    mConditionContent.addView(conditionLayout);
                }
                i++;
            }
        } else if (mDataType == DATA_TYPE_GROUP && mLookupGroupCondition != null) {
            // In group mode, each non-null group first adds a title row, then its entries. The
            // entries use the same single- or multiple-choice logic as the list branch, but their
            // labels are indented.
            mConditionLabel.setText(mLookupGroupCondition.mTitle);

            for (int i = 0; i < mLookupGroupCondition.mConditions.size(); i++) {
                LookupGroupMeta meta = mLookupGroupCondition.mConditions.get(i);
                // A null group adds nothing, not even a title.
                if (meta != null) {
                    View view = mLayoutInflater.inflate(R.layout.view_lookup_group_title, null);
                    TextView label = (TextView) view.findViewById(R.id.lookup_group_title);
                    label.setText(meta.mGroupName);
                    mConditionContent.addView(view);

                    // A group with a null or empty entry map still shows its title but has no
                    // rows.
                    if (meta.mConditions == null || meta.mConditions.size() <= 0) {
                        continue;
                    }

                    for (final Map.Entry<String, String> entry : meta.mConditions.entrySet()) {
                        final String key = entry.getKey();
                        final String value = entry.getValue();

                        // mType belongs to the whole condition set, so every group on the screen
                        // uses the same selection style.
                        if (mLookupGroupCondition.mType.equalsIgnoreCase(SELECT_TYPE_SINGLE)) {
                            final LinearLayout conditionLayout = (LinearLayout) mLayoutInflater
                                    .inflate(
                                            R.layout.view_lookup_single_choice, null);
                            TextView text = (TextView) conditionLayout
                                    .findViewById(R.id.lookup_single_choice_text);
                            final ImageView icon = (ImageView) conditionLayout
                                    .findViewById(R.id.lookup_single_choice_icon);

                            // Because all groups share this map, clearSelectedIcon can unmark a
                            // row in any group, which keeps at most one marked row across the
                            // whole screen.
                            mConditionIcons.put(key, icon);

                            // The two leading spaces indent each entry under its group title.
                            text.setText("  " + value);

                            if (((LookupActivity) getActivity()).currentCondition == 5 && mMeta != null) {
                                if (mMeta.mTOFELMin != null && mMeta.mTOFELMin.equals(key)) {
                                    icon.setImageResource(R.drawable.single_choice_selected);
                                    ((LookupActivity) getActivity()).mSingleSelectedKey1 = key;
                                }
                            } else if (((LookupActivity) getActivity()).currentCondition == 6 && mMeta != null) {
                                if (mMeta.mSATAvg != null && mMeta.mSATAvg.equals(key)) {
                                    icon.setImageResource(R.drawable.single_choice_selected);
                                    ((LookupActivity) getActivity()).mSingleSelectedKey2 = key;
                                }
                            } else if (((LookupActivity) getActivity()).currentCondition == 7 && mMeta != null) {
                                if (mMeta.mSAT2 != null && mMeta.mSAT2.equals(key)) {
                                    icon.setImageResource(R.drawable.single_choice_selected);
                                    ((LookupActivity) getActivity()).mSingleSelectedKey3 = key;
                                }
                            }

                            conditionLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // As in the list branch, the old row is unmarked before the
                                    // new key replaces it in the activity.
                                    clearSelectedIcon();

                                    icon.setImageResource(R.drawable.single_choice_selected);
                                    switch (((LookupActivity) getActivity()).currentCondition) {
                                        case 5:
                                            ((LookupActivity) getActivity()).mSingleSelectedKey1 = key;
                                            break;
                                        case 6:
                                            ((LookupActivity) getActivity()).mSingleSelectedKey2 = key;
                                            break;
                                        case 7:
                                            ((LookupActivity) getActivity()).mSingleSelectedKey3 = key;
                                            break;
                                    }
                                }
                            });

                            mConditionContent.addView(conditionLayout);
                        } else if (mLookupGroupCondition.mType
                                .equalsIgnoreCase(SELECT_TYPE_MULTIPLE)) {
                            final LinearLayout conditionLayout = (LinearLayout) mLayoutInflater
                                    .inflate(
                                            R.layout.view_lookup_multiple_choice, null);
                            TextView text = (TextView) conditionLayout
                                    .findViewById(R.id.lookup_multiple_choice_text);
                            final ImageView icon = (ImageView) conditionLayout
                                    .findViewById(R.id.lookup_multiple_choice_icon);

                            text.setText("  " + value);

                            // Uses the same per-condition pre-selection as the list branch, with
                            // keys drawn from the same four mMeta collections.
                            if (((LookupActivity) getActivity()).currentCondition == 1 && mMeta != null) {
                                if (mMeta.mSchoolTypes != null && mMeta.mSchoolTypes.contains(key)) {
                                    ((LookupActivity) getActivity()).mMultipleSelectedKeys.put(key,
                                            value);
                                    icon.setImageResource(R.drawable.multiple_choice_selected);
                                }
                            } else if (((LookupActivity) getActivity()).currentCondition == 2 && mMeta != null) {
                                if (mMeta.mRanks != null && mMeta.mRanks.contains(key)) {
                                    ((LookupActivity) getActivity()).mMultipleSelectedKeys.put(key,
                                            value);
                                    icon.setImageResource(R.drawable.multiple_choice_selected);
                                }
                            } else if (((LookupActivity) getActivity()).currentCondition == 3 && mMeta != null) {
                                if (mMeta.mFees != null && mMeta.mFees.contains(key)) {
                                    ((LookupActivity) getActivity()).mMultipleSelectedKeys.put(key,
                                            value);
                                    icon.setImageResource(R.drawable.multiple_choice_selected);
                                }
                            } else if (((LookupActivity) getActivity()).currentCondition == 4 && mMeta != null) {
                                if (mMeta.mStates != null && mMeta.mStates.contains(key)) {
                                    ((LookupActivity) getActivity()).mMultipleSelectedKeys.put(key,
                                            value);
                                    icon.setImageResource(R.drawable.multiple_choice_selected);
                                }
                            }

                            // Uses the same map-driven toggle as the list branch; only the
                            // indentation of the label differs.
                            conditionLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (((LookupActivity) getActivity()).mMultipleSelectedKeys
                                            .containsKey(key)) {
                                        ((LookupActivity) getActivity()).mMultipleSelectedKeys
                                                .remove(key);
                                        icon.setImageResource(R.drawable.multiple_choice_unselected);
                                    } else {
                                        ((LookupActivity) getActivity()).mMultipleSelectedKeys.put(
                                                key, value);
                                        icon.setImageResource(R.drawable.multiple_choice_selected);
                                    }
                                }
                            });

                            mConditionContent.addView(conditionLayout);
                        }
                    }
                }
            }

        }
    }

    /**
     * 当单选时，需要清空其他选中条件
     */
    private void clearSelectedIcon() {
        // Looks up the icon of the key currently stored for this condition and shows it
        // unselected. A key with no row on this screen, or a null key, yields no icon, and nothing
        // changes. Callers must run this before they overwrite the stored key.
        switch (((LookupActivity) getActivity()).currentCondition) {
            case 5:
                ImageView icon1 = mConditionIcons
                        .get(((LookupActivity) getActivity()).mSingleSelectedKey1);
                if (icon1 != null) {
                    icon1.setImageResource(R.drawable.single_choice_unselected);
                }
                break;
            case 6:
                ImageView icon2 = mConditionIcons
                        .get(((LookupActivity) getActivity()).mSingleSelectedKey2);
                if (icon2 != null) {
                    icon2.setImageResource(R.drawable.single_choice_unselected);
                }
                break;
            case 7:
                ImageView icon3 = mConditionIcons
                        .get(((LookupActivity) getActivity()).mSingleSelectedKey3);
                if (icon3 != null) {
                    icon3.setImageResource(R.drawable.single_choice_unselected);
                }
                break;
        }
    }
}

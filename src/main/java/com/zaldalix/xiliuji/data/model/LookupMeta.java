/*
 * Serializable set of filter option lists, each with a display label defaulting to empty, plus
 * single score values with their labels; mACTAvg alone starts out null.
 */
package com.zaldalix.xiliuji.data.model;

import java.io.Serializable;
import java.util.List;

public class LookupMeta implements Serializable {
    public List<String> mSchoolTypes;
    public String mSchoolTypesLabel = "";
    public List<String> mRanks;
    public String mRanksLabel = "";
    public List<String> mFees;
    public String mFeesLabel = "";
    public List<String> mStates;
    public String mStatesLabel = "";

    public String mTOFELMin = "";
    public String mSATAvg = "";
    public String mSAT2 = "";

    public String mTOFELMinLabel = "";
    public String mSATAvgLabel = "";
    public String mSAT2Label = "";

    public String mACTAvg;
}

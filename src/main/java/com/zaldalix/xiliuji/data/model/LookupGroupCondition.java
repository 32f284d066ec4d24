/*
 * Serializable holder of a typed, titled list of named groups of string conditions.
 */
package com.zaldalix.xiliuji.data.model;

import java.io.Serializable;
import java.util.List;

public class LookupGroupCondition implements Serializable {
    public String mType;
    public String mTitle;
    public List<LookupGroupMeta> mConditions;
}

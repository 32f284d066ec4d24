/*
 * Serializable group that pairs a group name with its condition map.
 */
package com.zaldalix.xiliuji.data.model;

import java.io.Serializable;
import java.util.Map;

public class LookupGroupMeta implements Serializable {
    public String mGroupName;
    public Map<String, String> mConditions;
}

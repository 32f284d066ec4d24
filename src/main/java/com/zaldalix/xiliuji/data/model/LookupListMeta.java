/*
 * Serializable typed, titled condition map that keeps entries in insertion order.
 */
package com.zaldalix.xiliuji.data.model;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class LookupListMeta implements Serializable {
    public String mType;
    public String mTitle;
    public LinkedHashMap<String, String> mConditions;
}

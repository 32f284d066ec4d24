/*
 * Serializable summary of one school, carrying tuition and acceptance ratio both as numbers and as
 * preformatted strings.
 */
package com.zaldalix.xiliuji.data.model;

import java.io.Serializable;

public class SchoolMeta implements Serializable {
    public int id;
    public String nameZh;
    public String nameEn;
    public String uri;
    public String[] attrs;
    public int rank;
    public String rd;
    public String logo;
    public int tuition;
    public String tuitionString;
    public double accept_ratio;
    public String accept_ratioString;
}

/*
 * Holds one history entry as public nullable wrapper and Date fields, with no methods or logic.
 * Every field is null until assigned, so readers must check each one before unboxing it.
 */
package com.torsatia.android.findsterduo.data.remote;

import java.util.Date;

public class RemoteHistoryLocation {
    public Double lt;
    public Double ln;
    public Double flt;
    public Double fln;
    public Double glt;
    public Double gln;
    public Integer a;
    public Integer ha;
    public Integer gha;
    public Boolean vb;
    public Boolean i;
    public String u;
    public String walk;
    public Integer gb;
    public Integer fb;
    public Integer pw;
    public Date tu;
    public Integer l;
    public Integer p;
    public Integer r;
    public Boolean fo;
    public Integer s;
    public Date tuser;
}

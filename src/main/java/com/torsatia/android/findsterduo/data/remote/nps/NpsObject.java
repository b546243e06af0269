/*
 * Holds a link, email, score, comment and delay word for one record, with a helper that turns the
 * delay word into a number.
 */
package com.torsatia.android.findsterduo.data.remote.nps;

import java.util.Date;

public class NpsObject {
    public String link;
    public String email;
    public Integer response_id;
    public String platform;
    public String delay;
    public Integer score;
    public String comment;
    public Date created_at;

    //Delay as int
    public int getDelayAsInt() {
        // Exact, case-sensitive matches only: "thirty" gives 30, while null, "Thirty" or anything
        // else gives 0.
        if ("seven".equals(delay)) {
            return 7;
        }
        if ("thirty".equals(delay)) {
            return 30;
        }
        if ("sixty".equals(delay)) {
            return 60;
        }
        return 0;
    }
}

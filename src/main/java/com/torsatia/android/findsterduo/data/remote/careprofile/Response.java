/*
 * One question's answer, keyed by question identifier; hasResponse needs non-null details and is
 * true once any detail exists.
 */
package com.torsatia.android.findsterduo.data.remote.careprofile;

import java.io.Serializable;
import java.util.List;

public class Response implements Serializable {
    public String identifier; //question identifier
    public List<ResponseDetails> details;

    public boolean hasResponse() {
        return !details.isEmpty();
    }
}

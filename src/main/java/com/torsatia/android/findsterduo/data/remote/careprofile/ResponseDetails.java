package com.torsatia.android.findsterduo.data.remote.careprofile;

import java.io.Serializable;

/**
 * One chosen option, with the user's free text when the option allows it.
 */
public class ResponseDetails implements Serializable {
    public String identifier; //response_option_identifier
    public String extra_comment_text; //the entered text by the user . This will be required if extra_comment will be required from the side  of the app .
}

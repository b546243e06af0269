/*
 * Reply body pairing a form id with the user's Response for each question.
 */
package com.torsatia.android.findsterduo.data.remote.careprofile;

import java.util.List;

public class QuestionReply {
    public Long findster_id;
    public List<Response> questions;
}

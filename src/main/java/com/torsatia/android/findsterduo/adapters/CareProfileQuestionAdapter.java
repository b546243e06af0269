/*
 * Shows care-profile questions in a RecyclerView and collects the user's answers as Response
 * objects. Each row has a title and either a text box or a radio group. Binding a question records
 * two things: which view now holds its answer, in questionViewMap, and which option identifier
 * each input view stands for, in viewIdentifierMap. Before a holder is reused, keepAnswer reads
 * the answer out of its views into question.response and moves the question to keptQuestions, so
 * rebinding restores the answer and getResults can still report it. getResults merges answers read
 * live from mapped views with those kept answers.
 */
package com.torsatia.android.findsterduo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.remote.careprofile.Question;
import com.torsatia.android.findsterduo.data.remote.careprofile.Response;
import com.torsatia.android.findsterduo.data.remote.careprofile.ResponseDetails;
import com.torsatia.android.findsterduo.data.remote.careprofile.ResponseOption;
import com.torsatia.android.findsterduo.ui.widget.CustomRadioButton;
import com.torsatia.android.findsterduo.ui.widget.CustomRadioGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CareProfileQuestionAdapter extends RecyclerView.Adapter<CareProfileQuestionAdapter.CareProfileQuestionHolder> {

    private Context context;
    private List<Question> questions;
    /**
     * Maps each question currently shown to the EditText or CustomRadioGroup holding its answer;
     * an entry is removed by keepAnswer once that view is bound to another question.
     */
    private HashMap<Question, View> questionViewMap;
    /**
     * Maps each input view (EditText or CustomRadioButton) to the ResponseOption identifier it
     * answers; the EditText entry is overwritten on each text bind because the same view object is
     * reused.
     */
    private HashMap<View, String> viewIdentifierMap;
    /**
     * Questions whose views moved on, with their answer stored in question.response; it is a list,
     * so the contains() check in keepAnswer keeps each question only once, by equals.
     */
    private List<Question> keptQuestions = new ArrayList<>();

    public CareProfileQuestionAdapter(List<Question> questions, Context context) {
        this.context = context;
        // Sorts the caller's list and every option list in place, so row order and option order
        // follow the Question and ResponseOption ordering; both types must be Comparable.
        Collections.sort(questions);
        for (Question question : questions) {
            Collections.sort(question.response_options);
        }
        this.questions = questions;

        questionViewMap = new HashMap<>();
        viewIdentifierMap = new HashMap<>();
    }

    @Override
    public CareProfileQuestionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.care_profile_question_adapter, parent, false);
        return new CareProfileQuestionHolder(view);
    }

    @Override
    public void onBindViewHolder(CareProfileQuestionHolder holder, int position) {
        Question question = questions.get(position);
        // A recycled holder still shows an earlier question; that answer is kept before the views
        // are reused.
        keepAnswer(holder);

        // set title for current question
        holder.title.setText(question.title);

        if (question.getType() == Question.Type.TEXT) {
            this.setupTextView(holder, question);
        } else if (question.getType() == Question.Type.SINGLE_CHOICE || question.getType() == Question.Type.MULTIPLE_CHOICE) {
            this.setupRadioGroup(holder, question);
        } else {
            holder.editText.setVisibility(View.GONE);
            holder.radioGroup.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Distinct per question type, though onCreateViewHolder inflates the same layout for every
        // type and the setup methods switch the visible views instead.
        return questions.get(position).getType().ordinal();
    }

    /**
     * Only questions that have been bound at least once are reported, and in HashMap key order
     * rather than display order; a question whose holder moved on gives the answer kept then.
     */
    public List<Response> getResults() {
        List<Response> list = new ArrayList<>();
        for (Question question : questionViewMap.keySet()) {
            list.add(readResponse(question, questionViewMap.get(question)));
        }
        // Kept entries are skipped when the question has been bound again, so each question is
        // reported once. For example, if A's holder is rebound to C, A is kept with its answer;
        // getResults returns C live and A from keptQuestions until A is bound again.
        for (Question question : keptQuestions) {
            if (!questionViewMap.containsKey(question)) {
                list.add(question.response);
            }
        }
        return list;
    }

    private void keepAnswer(CareProfileQuestionHolder holder) {
        // Iterates over a copy of the keys because matching entries are removed inside the loop,
        // which would otherwise throw ConcurrentModificationException. Views are compared by
        // identity, so only the question last bound to this holder's EditText or radio group
        // matches.
        for (Question kept : new ArrayList<>(questionViewMap.keySet())) {
            View view = questionViewMap.get(kept);
            if (view == holder.radioGroup || view == holder.editText) {
                kept.response = readResponse(kept, view);
                questionViewMap.remove(kept);
                if (!keptQuestions.contains(kept)) {
                    keptQuestions.add(kept);
                }
            }
        }
    }

    /**
     * Builds a Response keyed by the question identifier. A TEXT question yields one detail with
     * the typed text, a choice question yields one detail per checked button, and any other type
     * yields an empty detail list. The view must be the one setupTextView or setupRadioGroup
     * stored for this question, since it is cast by type.
     */
    private Response readResponse(Question question, View view) {
        Response response = new Response();
        response.identifier = question.identifier;
        response.details = new ArrayList<>();

        if (question.getType() == Question.Type.TEXT) {
            EditText text = (EditText) view;
            ResponseDetails details = new ResponseDetails();
            details.identifier = viewIdentifierMap.get(text);
            details.extra_comment_text = text.getText().toString();
            response.details.add(details);
        } else if (question.getType() == Question.Type.SINGLE_CHOICE || question.getType() == Question.Type.MULTIPLE_CHOICE) {
            CustomRadioGroup radioGroup = (CustomRadioGroup) view;
            List<Integer> checkedId = radioGroup.getCheckedIdList();
            for (Integer id : checkedId) {
                CustomRadioButton radioButton = radioGroup.getRadioButton(id);
                ResponseDetails details = new ResponseDetails();

                details.identifier = viewIdentifierMap.get(radioButton);
                // Only buttons whose option allows an extra comment report their comment text.
                if (radioButton.isCommentVisibleWhenEnable()) {
                    details.extra_comment_text = radioButton.getComment();
                }
                response.details.add(details);
            }
        }

        return response;
    }

    private void setupRadioGroup(CareProfileQuestionHolder holder, Question question) {
        holder.editText.setVisibility(View.GONE);
        holder.radioGroup.setVisibility(View.VISIBLE);

        // set if multiple choice or not
        holder.radioGroup.allowMultipleChoice(question.getType() == Question.Type.MULTIPLE_CHOICE);

        // Earlier buttons are removed on every bind, and each new button is
        // also added to viewIdentifierMap.
        holder.radioGroup.removeAllViews();
        // Clears the checked ids as well, or ids from the previous question's buttons would still
        // be read by readResponse.
        holder.radioGroup.getCheckedIdList().clear();
        for (ResponseOption option : question.response_options) {
            CustomRadioButton radioButton = new CustomRadioButton(context);

            // set if has comment input
            radioButton.setCommentVisibleWhenEnable(option.hasExtraComment());

            // set placeholder hint for comment input
            radioButton.setText(option.option_text, option.extra_comment_placeholder);
            // Starts unchecked so that only options found in the saved response end up checked.
            radioButton.setChecked(false);

            // restore previous answer
            if (question.response != null && question.response.details != null) {
                for (ResponseDetails details : question.response.details) {
                    // Every saved detail whose identifier matches this option checks it, so a
                    // multiple-choice answer restores several buttons.
                    if (details.identifier.equals(option.identifier)) {
                        // set radio button as checked
                        radioButton.setChecked(true);

                        if (option.hasExtraComment()) {
                            // set comment
                            radioButton.setComment(details.extra_comment_text);
                        }
                    }
                }
            }

            // store view -> ResponseOption identifier to later update result
            viewIdentifierMap.put(radioButton, option.identifier);
            // add radio button
            holder.radioGroup.addView(radioButton);
        }

        // store question -> radio group to later update result
        questionViewMap.put(question, holder.radioGroup);
    }

    private void setupTextView(CareProfileQuestionHolder holder, Question question) {
        holder.editText.setVisibility(View.VISIBLE);
        holder.radioGroup.setVisibility(View.GONE);

        // get text input option
        ResponseOption option = question.response_options.get(0);

        // set placeholder hint
        holder.editText.setHint(option.extra_comment_placeholder);

        // restore previous answer
        String savedText = "";
        // savedText starts empty so a recycled EditText never keeps the previous question's text;
        // if several details match, the last one wins.
        if (question.response != null && question.response.details != null) {
            for (ResponseDetails details : question.response.details) {
                if (option.identifier != null && option.identifier.equals(details.identifier)
                        && details.extra_comment_text != null) {
                    savedText = details.extra_comment_text;
                }
            }
        }
        holder.editText.setText(savedText);

        // store view -> ResponseOption identifier to later update result
        viewIdentifierMap.put(holder.editText, option.identifier);

        // store question -> EditText to later update result
        questionViewMap.put(question, holder.editText);
    }

    /**
     * Holds the three views of one row; which of the EditText and radio group is visible is set on
     * each bind.
     */
    class CareProfileQuestionHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private CustomRadioGroup radioGroup;
        private EditText editText;

        private CareProfileQuestionHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.care_profile_adapter_title_text_view);
            radioGroup = itemView.findViewById(R.id.care_profile_adapter_radio_button);
            editText = itemView.findViewById(R.id.care_profile_adapter_edit_text);
        }
    }
}

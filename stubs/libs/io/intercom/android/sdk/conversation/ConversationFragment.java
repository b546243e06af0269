// Stand-in for Intercom's conversation screen: the chat lives on Intercom's servers, not served here; a plain view with the ids the host hides.
package io.intercom.android.sdk.conversation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.intercom.android.sdk.models.LastParticipatingAdmin;

import java.util.List;

public class ConversationFragment extends Fragment {
    private static final String[] IDS = {"app_bar_layout", "intercom_toolbar", "intercom_team_profile",
            "intercom_link", "intercom_teammate_profile_container_view"};
    private String conversationId;
    /** Read by the host through reflection. */
    private View rootView;

    public static ConversationFragment newInstance(String conversationId, LastParticipatingAdmin admin,
            boolean b1, boolean b2, String s, List<?> list) {
        ConversationFragment f = new ConversationFragment();
        f.conversationId = conversationId;
        return f;
    }

    public String getConversationId() { return conversationId; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        for (String name : IDS) root.addView(view(new View(getContext()), name));
        TextView list = new TextView(getContext());
        list.setText("Chat is not available here");
        root.addView(view(list, "conversation_list"), new LinearLayout.LayoutParams(-1, -1));
        return rootView = root;
    }

    private View view(View v, String idName) {
        v.setId(getResources().getIdentifier(idName, "id", requireContext().getPackageName()));
        return v;
    }
}

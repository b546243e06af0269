/*
 * Hosts the Intercom conversation screen inside this fragment and hides the SDK's own header views
 * so the app's layout frames it. newInstance stores the conversation id in the arguments.
 * onCreateView reads the id back, swaps a new ConversationFragment into the content container and
 * clears the Intercom push notification. onResume then finds that child's private root view by
 * reflection and hides its toolbar and profile views. Between onStart and onStop the fragment
 * listens for unread-count changes and asks the Intercom API to load the open conversation when
 * any arrive.
 */
package com.torsatia.android.findsterduo.fragment.care;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.push.PushGroupType;

import io.intercom.android.sdk.Injector;
import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UnreadConversationCountListener;
import io.intercom.android.sdk.conversation.ConversationFragment;
import io.intercom.android.sdk.models.LastParticipatingAdmin;

import java.lang.reflect.Field;
import java.util.Collections;

public class ChatFragment extends BaseFragment implements UnreadConversationCountListener {

    /**
     * Arguments key shared by newInstance and onCreateView; the id it carries may be null.
     */
    private static final String EXTRA_CONVERSATION_ID = "EXTRA_CONVERSATION_ID";

    private ConversationFragment conversationFragment;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = super.onCreateView(layoutInflater, container, savedInstanceState);

        // A null id is passed straight on to ConversationFragment.newInstance.
        String conversationId = getArguments().getString(EXTRA_CONVERSATION_ID, null);

        replaceFragment(conversationId);

        // Dismisses the notification posted under the Intercom push group's id, since the user is
        // now looking at the chat.
        NotificationManager notificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(PushGroupType.INTERCOM.getNotificationId());

        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered here and removed in onStop, so onCountUpdate only fires while the fragment is
        // started.
        Intercom.client().addUnreadConversationCountListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The Intercom fragment keeps its root view private; reach it by reflection to hide its chrome.
        for (Field field : conversationFragment.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            Class clazz = field.getType();
            // Matches only a field declared directly on the child's runtime class whose type is
            // exactly View and whose name is rootView. On a match the loop stops, and an
            // IllegalAccessException leaves the view untouched.
            if (View.class == clazz && field.getName().equals("rootView")) {
                try {
                    View rootView = (View) field.get(conversationFragment);
                    initView(rootView);
                    break;
                } catch (IllegalAccessException ignore) {
                }
            }
        }
    }

    @Override
    public void onStop() {
        Intercom.client().removeUnreadConversationCountListener(this);

        super.onStop();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.intercom_chat;
    }

    @Override
    public String screenName() {
        return getString(R.string.care_chat);
    }

    @Override
    public void onCountUpdate(int unreadConversationCount) {
        // Reads the id from the child fragment rather than the arguments, so it follows whatever
        // conversation the child currently holds.
        String conversationId = conversationFragment.getConversationId();
        // The conversation is re-fetched only when something is unread and an id exists; a count
        // of zero does nothing.
        if (unreadConversationCount > 0 && conversationId != null) {
            Injector.get().getApi().getConversation(conversationId);
        }
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }

    private void replaceFragment(String conversationId) {
        // Kept in a field because onResume and onCountUpdate both read the child.
        conversationFragment =
                ConversationFragment.newInstance(conversationId, LastParticipatingAdmin.NULL, false, false,
                        "", Collections.emptyList());
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // Tagged with the child's class name; replace removes whatever fragment was already in the
        // container.
        fragmentTransaction.replace(R.id.intercom_chat_contentview,
                conversationFragment, conversationFragment.getClass().getName()).commit();
    }

    private void initView(View rootView) {
        // A null root means there is nothing to adjust, which is what onResume passes when the
        // reflected field holds no view.
        if (rootView == null) {
            return;
        }

        rootView.findViewById(R.id.app_bar_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.intercom_toolbar).setVisibility(View.GONE);

        rootView.findViewById(R.id.intercom_team_profile).setVisibility(View.GONE);
        rootView.findViewById(R.id.intercom_link).setVisibility(View.GONE);
        rootView.findViewById(R.id.intercom_teammate_profile_container_view).setVisibility(View.GONE);

        View listView = rootView.findViewById(R.id.conversation_list);

        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
        // Zeroes all four margins of the message list so it fills the space the hidden views left.
        layoutParams.setMargins(0, 0, 0, 0);
        listView.setLayoutParams(layoutParams);

        rootView.invalidate();
    }

    public static BaseFragment newInstance(String conversationId) {
        BaseFragment fragment = new ChatFragment();

        Bundle bundle = new Bundle();
        bundle.putString(ChatFragment.EXTRA_CONVERSATION_ID, conversationId);
        fragment.setArguments(bundle);
        return fragment;
    }
}

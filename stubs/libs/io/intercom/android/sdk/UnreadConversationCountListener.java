// Stand-in for Intercom's unread count callback: counts come from Intercom's servers, not served here.
package io.intercom.android.sdk;

public interface UnreadConversationCountListener {
    void onCountUpdate(int unreadConversationCount);
}

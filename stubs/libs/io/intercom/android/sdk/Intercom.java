// Stand-in for the Intercom client: conversations live on Intercom's servers, not served here; it keeps the count listeners and the logouts.
package io.intercom.android.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Intercom {
    private static final Intercom CLIENT = new Intercom();
    public final List<UnreadConversationCountListener> listeners = new CopyOnWriteArrayList<>();
    public int logouts;

    public static Intercom client() { return CLIENT; }

    public void addUnreadConversationCountListener(UnreadConversationCountListener l) { listeners.add(l); }

    public void removeUnreadConversationCountListener(UnreadConversationCountListener l) { listeners.remove(l); }

    public void logout() { logouts++; }
}

// Stand-in for Intercom's internal API access: the API is Intercom's servers, not served here; it keeps the conversation ids asked for.
package io.intercom.android.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Injector {
    private static final Injector INSTANCE = new Injector();
    private final Api api = new Api();

    public static Injector get() { return INSTANCE; }

    public Api getApi() { return api; }

    public static class Api {
        public final List<String> conversationsAsked = Collections.synchronizedList(new ArrayList<>());

        public void getConversation(String conversationId) { conversationsAsked.add(conversationId); }
    }
}

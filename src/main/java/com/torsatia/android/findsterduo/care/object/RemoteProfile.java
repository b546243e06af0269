/*
 * Plain data holder with public fields for a profile response (user id, conversation, message,
 * success flag); toString joins all four into one line.
 */
package com.torsatia.android.findsterduo.care.object;

public class RemoteProfile {
    public String user_uuid;
    public String conversation;
    public String message;
    public Boolean success;

    @Override
    public String toString() {
        return "RemoteProfile - User: " + user_uuid +
                ", Conversation: " + conversation +
                ", Message: " + message +
                ", Success: " + success;
    }
}

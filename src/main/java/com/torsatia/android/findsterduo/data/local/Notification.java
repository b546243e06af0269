/*
 * Stores a user-facing notification in the notification table, with a title, message, type,
 * creation time and read flag. Every constructor stamps the current time and marks the
 * notification unread. The getters turn a missing title or message into an empty string and strip
 * bold tags from the message.
 */
package com.torsatia.android.findsterduo.data.local;

import android.text.TextUtils;

import com.torsatia.android.findsterduo.utils.NotificationType;

import java.util.Date;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

@Table(name = "notification")
public class Notification extends Entity {

    @Column(name = "title")
    private String mTitle;

    @Column(name = "message")
    private String mMessage;

    @Column(name = "type")
    private NotificationType mType;

    @Column(name = "timestamp")
    private Date mTime;

    @Column(name = "read")
    private boolean mIsRead;

    public Notification(){
        mTime = new Date();
        mIsRead = false;
    }

    public Notification(String title, String message, NotificationType type){
        mTime = new Date();
        mTitle = title;
        mMessage = message;
        mType = type;
        mIsRead = false;
    }

    public Notification(NotificationType type) {

        mTime = new Date();
        // The title and message come from the type, so type must not be null here.
        mTitle = type.notificationTitle();
        mMessage = type.notificationDescription();
        mType = type;
        mIsRead = false;
    }

    public String getTitle(){
        // Null, empty and the literal text null all read as an empty title.
        return mTitle != null && !TextUtils.isEmpty(mTitle) && !mTitle.equals("null") ? mTitle : "";
    }

    public String getMessage(){
        if (TextUtils.isEmpty(mMessage)) {
            return "";
        }

        return getClearedMessage();
    }

    public Date getTime(){
        return mTime;
    }

    public NotificationType getType(){
        return mType;
    }

    public boolean isRead(){
        return mIsRead;
    }

    public void setRead(boolean read){
        mIsRead = read;
    }

    private String getClearedMessage(){
        // Removes only the exact tags <b> and </b>; any other markup stays.
        return mMessage.replace("<b>", "").replace("</b>", "");
    }

    public String toString(){
        String msg = getMessage();
        if (msg != null){
            msg = msg.replace("<b>", "").replace("</b>", "");
        }
        return "Notification - " + (msg != null ? msg : "");
    }
}

package com.torsatia.android.findsterduo.helper.intentshare;

import android.net.Uri;

/**
 * What is shared: title as subject, message (and url, when set) as text, image as stream.
 */
public class IntentShare {

    private String title;
    private String message;
    private String url;
    private Uri imageUri;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }
}

// Stand-in for Facebook's login callback: sign-in is Facebook's service, not served here.
package com.facebook;

public interface FacebookCallback<R> {
    void onSuccess(R result);

    void onCancel();

    void onError(FacebookException error);
}

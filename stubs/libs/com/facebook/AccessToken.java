// Stand-in for a Facebook access token: tokens are issued by Facebook's service, not served here.
package com.facebook;

public class AccessToken {
    private final String token;

    public AccessToken(String token) { this.token = token; }

    public String getToken() { return token; }
}

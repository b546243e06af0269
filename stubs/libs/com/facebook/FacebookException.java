// Stand-in for Facebook's SDK error: sign-in is Facebook's service, not served here.
package com.facebook;

public class FacebookException extends RuntimeException {}

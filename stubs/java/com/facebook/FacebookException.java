/*
 * Stand-in for the Facebook SDK (sign-in and sharing), written for this project from the calls the
 * app makes; the real sign-in service is not rebuilt. No account is signed in unless a test sets one
 * with AccessToken.setCurrentAccessToken.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Stand-in for the Facebook SDK (sign-in and sharing), written for this project from the calls the
 * app makes; the real sign-in service is not rebuilt. No account is signed in unless a test sets one
 * with AccessToken.setCurrentAccessToken.
 */
package com.facebook.share.widget;

/**
 * LoginActivity only declares a field of this type; nothing is called on it.
 */
public class ShareDialog {
}

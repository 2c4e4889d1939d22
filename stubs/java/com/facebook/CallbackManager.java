/*
 * Stand-in for the Facebook SDK (sign-in and sharing), written for this project from the calls the
 * app makes; the real sign-in service is not rebuilt. No account is signed in unless a test sets one
 * with AccessToken.setCurrentAccessToken.
 */
package com.facebook;

import android.content.Intent;

/**
 * The stand-in delivers sign-in results straight to the registered callback, with no activity in
 * between, so no activity result is ever its own.
 */
public class CallbackManager {

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}

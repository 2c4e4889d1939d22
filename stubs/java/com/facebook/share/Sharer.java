/*
 * Stand-in for the Facebook SDK (sign-in and sharing), written for this project from the calls the
 * app makes; the real sign-in service is not rebuilt. No account is signed in unless a test sets one
 * with AccessToken.setCurrentAccessToken.
 */
package com.facebook.share;

public interface Sharer {

    class Result {

        /**
         * There is no getPostId here, unlike the SDK; only toString shows the id.
         */
        private final String postId;

        Result(String postId) {
            this.postId = postId;
        }

        @Override
        public String toString() {
            return "Result{postId=" + postId + "}";
        }
    }
}

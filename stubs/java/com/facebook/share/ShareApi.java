/*
 * Stand-in for the Facebook SDK (sign-in and sharing), written for this project from the calls the
 * app makes; the real sign-in service is not rebuilt. No account is signed in unless a test sets one
 * with AccessToken.setCurrentAccessToken.
 */
package com.facebook.share;

import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.SharePhotoContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares as the signed-in account, which must hold publish_actions. What was shared is kept in
 * SHARED, in order; the answer comes on the main thread.
 */
public class ShareApi {

    public static final List<SharePhotoContent> SHARED = new ArrayList<>();

    public static void share(final SharePhotoContent content, final FacebookCallback<Sharer.Result> callback) {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (accessToken == null || accessToken.isExpired() || !accessToken.getPermissions().contains("publish_actions")) {
                    callback.onError(new FacebookException("Sem permissão para publicar", new IllegalStateException("publish_actions")));
                } else {
                    SHARED.add(content);
                    // The post id is the count of shares so far, e.g. "1" for the first, rather
                    // than an id given by the server.
                    callback.onSuccess(new Sharer.Result(String.valueOf(SHARED.size())));
                }
            }
        });
    }
}

/*
 * Stand-in for the Facebook SDK (sign-in and sharing), written for this project from the calls the
 * app makes; the real sign-in service is not rebuilt. No account is signed in unless a test sets one
 * with AccessToken.setCurrentAccessToken.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the "me" request from the signed-in account's profile, with only the asked fields, on
 * the main thread. A token that is no longer current or has expired gets an error.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The token must be the very same object as the current one, whereas the SDK sends
                // any token it is given to the server.
                if (accessToken != AccessToken.getCurrentAccessToken() || accessToken.isExpired()) {
                    callback.onCompleted(null, new GraphResponse(new FacebookException("Sessão do Facebook inválida", null)));
                    return;
                }
                JSONObject me = new JSONObject();
                try {
                    for (String field : parameters.getString("fields", "id,name").split(",")) {
                        if (accessToken.getProfile().has(field)) {
                            me.put(field, accessToken.getProfile().get(field));
                        }
                    }
                } catch (JSONException e) {
                    callback.onCompleted(null, new GraphResponse(new FacebookException(e.getMessage(), e)));
                    return;
                }
                callback.onCompleted(me, new GraphResponse(null));
            }
        });
    }
}

/*
 * Stand-in for the Facebook SDK (sign-in and sharing), written for this project from the calls the
 * app makes; the real sign-in service is not rebuilt. No account is signed in unless a test sets one
 * with AccessToken.setCurrentAccessToken.
 */
package com.facebook;

import org.json.JSONObject;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The signed-in account: its granted permissions, its expiry and the profile that a "me" graph
 * request answers with.
 */
public class AccessToken {

    private static AccessToken currentAccessToken;

    private final JSONObject profile;
    private final Set<String> permissions;
    private final Date expires;

    public AccessToken(JSONObject profile, Collection<String> permissions, Date expires) {
        this.profile = profile;
        this.permissions = new HashSet<>(permissions);
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    /**
     * A mutable set that LoginManager adds to, whereas the SDK's token gives a set that cannot be
     * changed.
     */
    public Set<String> getPermissions() {
        return permissions;
    }

    public boolean isExpired() {
        return !new Date().before(expires);
    }

    JSONObject getProfile() {
        return profile;
    }
}

/*
 * Keeps the login session by writing the auth token and its expiry time to a private
 * SharedPreferences file, while the current User is held only in memory. hasAuth combines the
 * stored token with hasExpired to tell callers whether an authenticated request can be made.
 */
package br.com.lanratra;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.lanratra.Model.User.User;

import java.util.Date;

public class SessionManager {

    private static final String SESSION_KEY = "SESSION_KEY";
    private static final String AUTH_KEY = "AUTH_KEY";
    private static final String EXPIRE_KEY = "EXPIRE_KEY";

    private static SessionManager instance;

    private User currentUser;
    private Context context;

    private SessionManager(Context context){

        this.context = context;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }

    public void setAuthToken(String auth){

        SharedPreferences sharedPref = this.context.getSharedPreferences(SESSION_KEY,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(AUTH_KEY,auth);
        editor.commit();
    }

    public String getAuthToken(){
        return this.context.getSharedPreferences(SESSION_KEY,Context.MODE_PRIVATE).getString(AUTH_KEY,null);
    }

    public boolean hasAuth(){

        return this.context.getSharedPreferences(SESSION_KEY,Context.MODE_PRIVATE).contains(AUTH_KEY) && this.getAuthToken() != null && !this.hasExpired();
    }



    public void setExpireIn(long expireIn){

        long now = new Date().getTime();

        // expireIn is in seconds and is stored as an absolute time in milliseconds, so an expireIn
        // of 3600 is stored as now plus 3,600,000.
        long total =now + (expireIn * 1000);

        SharedPreferences sharedPref = this.context.getSharedPreferences(SESSION_KEY,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(EXPIRE_KEY,total);
        editor.commit();
    }

    public boolean hasExpired(){

        // When no expiry was ever stored, the default -1 is read. Any current time is at or past
        // it, so the session counts as expired.
        long expriresIn = this.context.getSharedPreferences(SESSION_KEY,Context.MODE_PRIVATE).getLong(EXPIRE_KEY,-1);

        long now = new Date().getTime();

        return now >= expriresIn;
    }

    public void clearSession(){

        SharedPreferences sharedPref = this.context.getSharedPreferences(SESSION_KEY,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Removes the token and the expiry together, after which hasAuth returns false.
        // currentUser is not reset here.
        editor.clear();
        editor.commit();
    }

    /**
     * The instance is created on the first call with that call's context. Later calls return it
     * and ignore their argument, and only setContext changes the stored context.
     */
    public static SessionManager getInstance(Context context){

        if(instance == null)  instance = new SessionManager(context);

        return instance;
    }

    public void setContext(Context context){

        this.context = context;
    }

    public Context getContext(){
        return  this.context;
    }
}

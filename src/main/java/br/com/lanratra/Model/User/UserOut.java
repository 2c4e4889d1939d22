/*
 * Request body that nests the profile under User and the password under Login.
 */
package br.com.lanratra.Model.User;

public class UserOut {
    private UserData User;
    private UserPassword Login;

    public void setUser(UserData user) {
        User = user;
    }

    public void setLogin(UserPassword login) {
        Login = login;
    }
}

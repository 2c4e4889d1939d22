/*
 * Wraps a single User under the field User, null until set.
 */
package br.com.lanratra.Model.User;

public class ResponseGetUser {
    private User User;

    public User getUser() {
        return User;
    }

    public void setUser(User user) {
        User = user;
    }
}

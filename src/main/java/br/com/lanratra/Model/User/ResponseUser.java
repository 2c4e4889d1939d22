/*
 * Wrapper for a response that carries the user object under the key User.
 */
package br.com.lanratra.Model.User;

public class ResponseUser {
    private User User;

    public User getUser() {
        return User;
    }
}

/*
 * Holds only the password, which UserOut sends under Login.
 */
package br.com.lanratra.Model.User;

public class UserPassword {
    private String Password;

    public void setPassword(String password) {
        Password = password;
    }
}

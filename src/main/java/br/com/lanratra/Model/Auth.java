/*
 * Token response holding the access token, its type and the lifetime the server gives in
 * expires_in.
 */
package br.com.lanratra.Model;

public class Auth {
    private String access_token;
    private String token_type;
    private long expires_in;

    public String getAccess_token() {
        return access_token;
    }

    public String getToken_type() {
        return token_type;
    }

    public long getExpires_in() {
        return expires_in;
    }
}

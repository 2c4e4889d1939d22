/*
 * Profile of a user: public id, name, e-mail and Facebook id. Only the e-mail and the Facebook id
 * can be changed after the object is built. getIdPublic is the value the timeline request sends as
 * the user's id.
 */
package br.com.lanratra.Model.User;

import java.io.Serializable;

public class User implements Serializable {
    private String IdPublic;
    private String Name;
    private String Email;
    /**
     * A primitive long, so it is 0 when not set.
     */
    private long IdFacebook;

    public String getIdPublic() {
        return IdPublic;
    }

    public String getName() {
        return Name;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public long getIdFacebook() {
        return IdFacebook;
    }

    public void setIdFacebook(long idFacebook) {
        IdFacebook = idFacebook;
    }
}

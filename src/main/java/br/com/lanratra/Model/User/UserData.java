/*
 * Profile part of the UserOut body, made of the Facebook id, name, birthday, city, state, e-mail
 * and gender. Most fields are write-only, and only the Facebook id and the e-mail can be read
 * back. Birthday is a plain string and Gender an int code, and both are passed on without any
 * check.
 */
package br.com.lanratra.Model.User;

public class UserData {
    private long IdFacebook;
    private String Name;
    private String Birthday;
    private String City;
    private String State;
    private String Email;
    private int Gender;

    public long getIdFacebook() {
        return IdFacebook;
    }

    public void setIdFacebook(long idFacebook) {
        IdFacebook = idFacebook;
    }

    public void setName(String name) {
        Name = name;
    }

    public void setBirthday(String birthday) {
        Birthday = birthday;
    }

    public void setCity(String city) {
        City = city;
    }

    public void setState(String state) {
        State = state;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public void setGender(int gender) {
        Gender = gender;
    }
}

/*
 * Holds one publication entry: user id, public id, image URL, text, favorite count and favorited
 * flag, plus a User field. It implements Serializable, so an instance can go through Java object
 * serialization, which also needs any referenced User to be serializable.
 */
package br.com.lanratra.Model;

import br.com.lanratra.Model.User.User;

import java.io.Serializable;

public class PublicationItem implements Serializable{
    /**
     * Defaults to 0 when never set, which cannot be told apart from a real id of 0.
     */
    private int IdUser;
    private String IdPublic;
    private String UrlImage;
    private String Text;
    private int CountFavorites;
    private boolean Favorited;
    private User User;

    public int getIdUser() {
        return IdUser;
    }

    public void setIdUser(int idUser) {
        this.IdUser = idUser;
    }

    public String getIdPublic() {
        return IdPublic;
    }

    public void setIdPublic(String idPublic) {
        IdPublic = idPublic;
    }

    public String getUrlImage() {
        return UrlImage;
    }

    public void setUrlImage(String urlImage) {
        UrlImage = urlImage;
    }

    public String getText() {
        return Text;
    }

    public void setText(String text) {
        Text = text;
    }

    public int getCountFavorites() {
        return CountFavorites;
    }

    public void setCountFavorites(int countFavorites) {
        CountFavorites = countFavorites;
    }

    public boolean isFavorited() {
        return Favorited;
    }

    public void setFavorited(boolean favorited) {
        Favorited = favorited;
    }
}

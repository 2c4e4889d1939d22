/*
 * Describes one post: its author as a User, a public id, image URL, text, creation time as text, a
 * favorite count with a favorited flag, a promotion flag and the linked Establishment. Each
 * accessor reads or writes its field directly with no checks.
 */
package br.com.lanratra.Model.Post;

import br.com.lanratra.Model.Establishment.Establishment;
import br.com.lanratra.Model.User.User;

public class PostData {
    private User User;
    private String IdPublic;
    private String UrlImage;
    private String Text;
    /**
     * Stored as text exactly as set; no date parsing or time zone handling happens here.
     */
    private String CreatedAt;
    /**
     * Starts at 0 when never set, and the setter accepts any int, including negatives.
     */
    private int CountFavorites;
    /**
     * Both this flag and Promotion default to false when never set.
     */
    private boolean Favorited;
    private boolean Promotion;
    private Establishment Emporium;

    public User getUser() {
        return User;
    }

    public void setUser(User user) {
        User = user;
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

    public String getCreatedAt() {
        return CreatedAt;
    }

    public void setCreatedAt(String createdAt) {
        CreatedAt = createdAt;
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

    public boolean isPromotion() {
        return Promotion;
    }

    public void setPromotion(boolean promotion) {
        Promotion = promotion;
    }

    public Establishment getEmporium() {
        return Emporium;
    }

    public void setEmporium(Establishment emporium) {
        Emporium = emporium;
    }
}

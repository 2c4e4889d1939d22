/*
 * Read-only model of an establishment as returned by the server. It holds its ids, name, contact
 * details and social links, a position as latitude and longitude strings, an average rating and
 * two flags. It also holds lists of images, types, opening hours, services and products. There are
 * no setters; the capitalized field names follow the response keys, since a name-based JSON mapper
 * fills them, and renaming a field would leave it unset.
 */
package br.com.lanratra.Model.Establishment;

import java.util.ArrayList;

public class Establishment {
    private long Id;
    private String IdPublic;
    private String Name;
    private String Phone;
    private String Description;
    private String Address;
    /**
     * Latitude and Longitude are strings, so they have to be parsed before any arithmetic or map
     * use.
     */
    private String Latitude;
    private String Longitude;
    /**
     * A primitive float, so it reads 0 when the response leaves it out.
     */
    private float Average;
    /**
     * Indicated and Ratinged are primitive booleans and are false when not set.
     */
    private boolean Indicated;
    private boolean Ratinged;
    private String Site;
    private String EmailPublic;
    private String Facebook;
    private String Instagram;
    private String Twitter;
    private String Youtube;
    /**
     * None of the lists is initialized here, so any list the response omits stays null and must be
     * checked before iterating.
     */
    private ArrayList<EstablishmentImage> Images;
    private ArrayList<EstablishmentType> Types;
    private ArrayList<EstablishmentOperations> Operations;
    private ArrayList<EstablishmentServices> Services;
    private ArrayList<EstablishmentProduct> Products;

    public long getId() {
        return Id;
    }

    public String getIdPublic() {
        return IdPublic;
    }

    public String getName() {
        return Name;
    }

    public String getPhone() {
        return Phone;
    }

    public String getDescription() {
        return Description;
    }

    public String getAddress() {
        return Address;
    }

    public String getLatitude() {
        return Latitude;
    }

    public String getLongitude() {
        return Longitude;
    }

    public float getAverage() {
        return Average;
    }

    public boolean isIndicated() {
        return Indicated;
    }

    public boolean isRatinged() {
        return Ratinged;
    }

    public String getSite() {
        return Site;
    }

    public String getEmailPublic() {
        return EmailPublic;
    }

    public String getFacebook() {
        return Facebook;
    }

    public String getInstagram() {
        return Instagram;
    }

    public String getTwitter() {
        return Twitter;
    }

    public String getYoutube() {
        return Youtube;
    }

    public ArrayList<EstablishmentImage> getImages() {
        return Images;
    }

    public ArrayList<EstablishmentType> getTypes() {
        return Types;
    }

    public ArrayList<EstablishmentOperations> getOperations() {
        return Operations;
    }

    public ArrayList<EstablishmentServices> getServices() {
        return Services;
    }

    public ArrayList<EstablishmentProduct> getProducts() {
        return Products;
    }
}

/*
 * Search filter for establishments: a name, a position as latitude and longitude strings, and
 * lists of type, service and product ids.
 */
package br.com.lanratra.Model;

import java.io.Serializable;
import java.util.ArrayList;

public class PostSearchEstablishment implements Serializable {
    private String Name;
    private String Latitude;
    private String Longitude;
    /**
     * The id lists start empty and have no setters; callers fill them through the getters, which
     * return these same lists.
     */
    private ArrayList<Long> Types = new ArrayList<>();
    private ArrayList<Long> Services = new ArrayList<>();
    private ArrayList<Long> Products = new ArrayList<>();

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public void setLatitude(String latitude) {
        Latitude = latitude;
    }

    public void setLongitude(String longitude) {
        Longitude = longitude;
    }

    public ArrayList<Long> getTypes() {
        return Types;
    }

    public ArrayList<Long> getServices() {
        return Services;
    }

    public ArrayList<Long> getProducts() {
        return Products;
    }
}

/*
 * Wraps a list of Establishment objects in the field Location, exposed through accessors named
 * getLocations and setLocations.
 */
package br.com.lanratra.Model;

import br.com.lanratra.Model.Establishment.Establishment;

import java.util.ArrayList;

public class ResponseLocations {

    private ArrayList<Establishment> Location;

    public ArrayList<Establishment> getLocations() {
        return Location;
    }

    public void setLocations(ArrayList<Establishment> locations) {
        this.Location = locations;
    }
}

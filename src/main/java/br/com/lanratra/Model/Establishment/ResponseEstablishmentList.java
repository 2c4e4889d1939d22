/*
 * Wraps a list of Establishment objects; the getter hands back the stored list itself, not a copy.
 */
package br.com.lanratra.Model.Establishment;

import java.util.ArrayList;

public class ResponseEstablishmentList {
    private ArrayList<Establishment> Emporiums;

    public ArrayList<Establishment> getEmporiums() {
        return Emporiums;
    }

    public void setEmporiums(ArrayList<Establishment> emporiums) {
        Emporiums = emporiums;
    }
}

/*
 * Holds the name of one establishment type as text.
 */
package br.com.lanratra.Model.Establishment;

public class EstablishmentType {
    private String Name;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }
}

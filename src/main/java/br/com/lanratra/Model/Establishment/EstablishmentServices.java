/*
 * Holds the name of one service as a single text field.
 */
package br.com.lanratra.Model.Establishment;

public class EstablishmentServices {
    private String Name;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }
}

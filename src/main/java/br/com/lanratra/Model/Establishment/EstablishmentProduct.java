/*
 * Carries the descriptive fields of one product offered at an establishment: name, description,
 * brewery, strength, IBU and a style given as a Product object. Every value passes through its
 * setter unchanged, with no validation or conversion.
 */
package br.com.lanratra.Model.Establishment;

import br.com.lanratra.Model.Products.Product;

public class EstablishmentProduct {
    private String Name;
    private String Description;
    private String Brewery;
    /**
     * Kept as text, so any unit or symbol in the value stays as given and nothing here does
     * arithmetic on it.
     */
    private String AlcoholicStrenght;
    private String IBU;
    private Product Style;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getBrewery() {
        return Brewery;
    }

    public void setBrewery(String brewery) {
        Brewery = brewery;
    }

    public String getAlcoholicStrenght() {
        return AlcoholicStrenght;
    }

    public void setAlcoholicStrenght(String alcoholicStrenght) {
        AlcoholicStrenght = alcoholicStrenght;
    }

    public String getIBU() {
        return IBU;
    }

    public void setIBU(String IBU) {
        this.IBU = IBU;
    }

    public Product getStyle() {
        return Style;
    }

    public void setStyle(Product style) {
        Style = style;
    }
}

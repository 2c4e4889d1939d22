/*
 * A product, made of an id and a name.
 */
package br.com.lanratra.Model.Products;

public class Product {
    private long Id;
    private String Name;

    public long getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }
}

/*
 * Wraps a list of Product objects; the getter returns the same list reference that was set.
 */
package br.com.lanratra.Model.Products;

import java.util.ArrayList;

public class ResponseProducts {
    private ArrayList<Product> Products;

    public ArrayList<Product> getProducts() {
        return Products;
    }

    public void setProducts(ArrayList<Product> products) {
        Products = products;
    }
}

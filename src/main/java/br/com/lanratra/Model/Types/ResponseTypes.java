/*
 * Wraps a list of Type objects; the getter returns the stored reference, or null before setting.
 */
package br.com.lanratra.Model.Types;

import java.util.ArrayList;

public class ResponseTypes {
    private ArrayList<Type> Types;

    public ArrayList<Type> getTypes() {
        return Types;
    }

    public void setTypes(ArrayList<Type> types) {
        Types = types;
    }
}

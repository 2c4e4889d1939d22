/*
 * An establishment type, made of an id and a name.
 */
package br.com.lanratra.Model.Types;

public class Type {
    private long Id;
    private String Name;

    public long getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }
}

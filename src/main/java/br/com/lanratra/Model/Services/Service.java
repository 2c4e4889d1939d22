/*
 * A service, made of an id and a name.
 */
package br.com.lanratra.Model.Services;

public class Service {
    private long Id;
    private String Name;

    public long getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }
}

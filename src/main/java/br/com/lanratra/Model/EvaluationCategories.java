/*
 * A rating category, made of an id and a display name.
 */
package br.com.lanratra.Model;

public class EvaluationCategories {
    private long Id;
    private String Name;

    public long getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }
}

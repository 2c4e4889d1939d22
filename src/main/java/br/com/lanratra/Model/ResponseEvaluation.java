/*
 * Wraps a list of EvaluationCategories under Categories; the getter returns the stored list
 * reference, null until set.
 */
package br.com.lanratra.Model;

import java.util.ArrayList;

public class ResponseEvaluation {
    private ArrayList<EvaluationCategories> Categories;

    public ArrayList<EvaluationCategories> getCategories() {
        return Categories;
    }

    public void setCategories(ArrayList<EvaluationCategories> categories) {
        Categories = categories;
    }
}

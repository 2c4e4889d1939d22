/*
 * Write-only rating entry: one int value for one rating category of the establishment given by
 * IdEmporium, with a free text.
 */
package br.com.lanratra.Model;

public class RatedItem {
    private long IdRatingCategory;
    private int Value;
    private long IdEmporium;
    private String Text;

    public void setIdRatingCategory(long idRatingCategory) {
        IdRatingCategory = idRatingCategory;
    }

    public void setValue(int value) {
        Value = value;
    }

    public void setIdEmporium(long idEmporium) {
        IdEmporium = idEmporium;
    }

    public void setText(String text) {
        Text = text;
    }
}

/*
 * Holds one image URL as plain text, with no checks on its format.
 */
package br.com.lanratra.Model.Establishment;

public class EstablishmentImage {
    private String UrlImage;

    public String getUrlImage() {
        return UrlImage;
    }

    public void setUrlImage(String urlImage) {
        UrlImage = urlImage;
    }
}

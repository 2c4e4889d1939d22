/*
 * Wraps a single Establishment under the field Emporium; the getter returns null until the setter
 * is called.
 */
package br.com.lanratra.Model.Establishment;

public class ResponseEstablishment {
    private Establishment Emporium;

    public Establishment getEmporium() {
        return Emporium;
    }

    public void setEmporium(Establishment emporium) {
        Emporium = emporium;
    }
}

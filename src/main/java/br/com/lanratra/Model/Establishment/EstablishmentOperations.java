/*
 * One opening-hours entry: a day of the week as an int, with the opening and closing times kept as
 * plain strings.
 */
package br.com.lanratra.Model.Establishment;

public class EstablishmentOperations {
    private int DayOfWeek;
    private String OpenAt;
    private String CloseAt;

    public int getDayOfWeek() {
        return DayOfWeek;
    }

    public String getOpenAt() {
        return OpenAt;
    }

    public String getCloseAt() {
        return CloseAt;
    }
}

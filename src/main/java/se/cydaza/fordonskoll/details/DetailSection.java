/*
 * Holds one titled group of name/value rows. SavedVehicleLoader keeps a list of these as the
 * parsed vehicle details, and each row list starts empty and is filled through its mutable list.
 */
package se.cydaza.fordonskoll.details;

import java.util.ArrayList;
import java.util.List;

public class DetailSection {
    public final String title;
    public final List<DetailRow> rows = new ArrayList<>();

    public DetailSection(String title) {
        this.title = title;
    }

    public static class DetailRow {
        public final String name;
        public final String value;

        public DetailRow(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}

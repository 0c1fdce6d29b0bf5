package se.cydaza.fordonskoll.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Text formatting and translation helpers for vehicle data.
 */
public final class VehicleText {

    /**
     * Matches only exactly three uppercase ASCII letters followed by three digits; Å, Ä, Ö and
     * lowercase plates never match.
     */
    private static final Pattern PLATE_PATTERN = Pattern.compile("[A-Z]{3}[0-9]{3}");

    /**
     * Format a license plate number with proper spacing.
     * Converts ABC123 to ABC 123.
     *
     * @param plateNumber The plate number to format
     * @return Formatted plate number with space, or null if input is null
     */
    public static String formatPlate(String plateNumber) {
        if (plateNumber == null) {
            return null;
        }
        // matches() needs the whole string to fit, so "ABC123" becomes "ABC 123" while "ABC 123"
        // or "AB1234" come back unchanged.
        if (PLATE_PATTERN.matcher(plateNumber).matches()) {
            return plateNumber.substring(0, 3) + " " + plateNumber.substring(3);
        }
        return plateNumber;
    }

    /**
     * Translate a Swedish vehicle color code to its lowercase Swedish equivalent.
     *
     * @param colorCode The color code to translate (Swedish uppercase)
     * @return Translated color string, or original if no match is found
     */
    public static String translateColor(String colorCode) {
        if (colorCode == null) return null;
        // Exact, case-sensitive match: "gul" or " GUL" falls to the default and is returned as
        // given. The null check above is needed because switching on a null String throws.
        return switch (colorCode) {
            case "GUL" -> "gul";
            case "LGUL" -> "ljusgul";
            case "BRUN" -> "brun";
            case "LBRUN" -> "ljusbrun";
            case "MBRUN" -> "mörkbrun";
            case "RÖD" -> "röd";
            case "LRÖD" -> "ljusröd";
            case "MRÖD" -> "mörkröd";
            case "BLÅ" -> "blå";
            case "LBLÅ" -> "ljusblå";
            case "MBLÅ" -> "mörkblå";
            case "GRÖN" -> "grön";
            case "LGRÖN" -> "ljusgrön";
            case "MGRÖN" -> "mörkgrön";
            case "GRÅ" -> "grå";
            case "LGRÅ" -> "ljusgrå";
            case "MGRÅ" -> "mörkgrå";
            case "VIT" -> "vit";
            case "SVART" -> "svart";
            case "SILVER" -> "silver";
            case "LILA" -> "lila";
            case "ORANGE" -> "orange";
            case "FLERF" -> "flerfärgad";
            default -> colorCode;
        };
    }

    /**
     * Translate a Swedish vehicle type code into a lowercase Swedish description.
     *
     * @param typeCode The vehicle type code (Swedish uppercase)
     * @return Translated type string, or original if no match is found
     */
    public static String translateVehicleType(String typeCode) {
        if (typeCode == null) return null;
        // Same exact match as translateColor; the codes here are the ones VehicleTypeMapper and
        // iconForVehicleType produce and test.
        return switch (typeCode) {
            case "PB" -> "personbil";
            case "LB" -> "lastbil";
            case "SLÄP" -> "släp";
            case "MC" -> "motorcykel";
            case "MOPED" -> "moped";
            case "TR" -> "traktor";
            case "MRED" -> "motorredskap";
            case "TGV" -> "terrängvagn";
            case "TGSK" -> "terrängskoter";
            case "TGSL" -> "terrängsläp";
            case "BUSS" -> "buss";
            case "TGHJUL" -> "terränghjuling";
            case "TGSNÖ" -> "snöskoter";
            default -> typeCode;
        };
    }

    /**
     * Translate common status codes to lowercase Swedish text.
     *
     * @param statusCode The status code to translate
     * @return Translated status string, or original if no match is found
     */
    public static String translateStatus(String statusCode) {
        if (statusCode == null) {
            return null;
        }
        return switch (statusCode) {
            case "ITRAFIK" -> "i trafik";
            case "AVST" -> "avställd";
            case "AVREG" -> "avregistrerad";
            default -> statusCode;
        };
    }

    /**
     * Capitalize only the first character of the string.
     *
     * @param s String to capitalize
     * @return String with first character uppercase and rest unchanged
     */
    public static String capitalizeFirst(String s) {
        // Empty input has to return early, since substring(0, 1) would throw. toUpperCase uses the
        // default locale.
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Apply simple title case to words in the string.
     * Words longer than 2 characters get the first letter uppercase
     * and the rest lowercase (shorter words are left as-is).
     *
     * @param input String to capitalize
     * @return The input string with title case applied or null if input was null
     */
    public static String capitalizeWords(String input) {
        if (input == null) {
            return null;
        }

        // Runs of whitespace collapse to one space and trailing whitespace is dropped. A leading
        // run gives an empty first part that leaves sb empty, so no leading space is written
        // either. For example, "  VOLVO AB v70 " becomes "Volvo AB V70".
        String[] parts = input.split("\\s+");
        StringBuilder sb = new StringBuilder();

        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Parts of up to two characters keep their case, so "AB" stays uppercase.
            if (part.length() <= 2) {
                sb.append(part);
            } else {
                sb.append(part.substring(0, 1).toUpperCase());
                sb.append(part.substring(1).toLowerCase());
            }
        }

        return sb.toString();
    }

    /**
     * Capitalize words but skip codes/abbreviations containing digits.
     * Words with length 3 or less are left as-is, as are words containing any digit.
     *
     * @param input String to capitalize
     * @return The input string with title case applied or null if input was null
     */
    public static String capitalizeWordsSkipCodes(String input) {
        if (input == null) {
            return null;
        }

        // Same splitting as capitalizeWords, but the threshold is three characters, so "BMW" stays
        // "BMW" here while capitalizeWords makes it "Bmw". For example, "SAAB 9-3 AERO" becomes
        // "Saab 9-3 Aero".
        String[] parts = input.split("\\s+");
        StringBuilder sb = new StringBuilder();

        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Skip capitalization for:
            // - Short words (3 or less characters)
            // - Words containing digits (codes/abbreviations)
            if (part.length() <= 3 || containsDigit(part)) {
                sb.append(part);
            } else {
                sb.append(part.substring(0, 1).toUpperCase());
                sb.append(part.substring(1).toLowerCase());
            }
        }

        return sb.toString();
    }

    /**
     * Check if a string contains any digit character.
     *
     * @param s String to check
     * @return true if the string contains at least one digit
     */
    private static boolean containsDigit(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Counts only the ASCII digits 0-9, not other Unicode digits.
            if (c >= '0' && c <= '9') {
                return true;
            }
        }
        return false;
    }
}

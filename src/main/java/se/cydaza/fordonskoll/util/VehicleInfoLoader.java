/*
 * Reads vehicle fields out of a Vehicle's JSON data, whose top level holds category objects such
 * as fordonsIdentifikation, agare and brukare, and maps plates and type codes to a validity check
 * and an icon. populateVehicle and the getters all go through getJsonString, which yields null
 * when the data, the category or the key is missing.
 */
package se.cydaza.fordonskoll.util;

import java.util.regex.Pattern;

import org.json.JSONObject;

import se.cydaza.fordonskoll.R;
import se.cydaza.fordonskoll.Vehicle;

public final class VehicleInfoLoader {

    private static String getJsonString(Vehicle vehicle, String category, String key) {
        if (vehicle.data == null) {
            return null;
        }
        JSONObject categoryObj = vehicle.data.optJSONObject(category);
        // isNull is true for both an absent key and a JSON null, so neither comes back as
        // optString's empty default or as the text "null".
        return (categoryObj != null && !categoryObj.isNull(key)) ? categoryObj.optString(key) : null;
    }

    public static void populateVehicle(Vehicle vehicle) {
        vehicle.licenseNumber = getRegNumber(vehicle);
        vehicle.model     = getJsonString(vehicle, "fordonsIdentifikation", "fabrikatTyp");
        vehicle.type      = getJsonString(vehicle, "fordonsIdentifikation", "fordonsSlagKod");
        vehicle.year      = getJsonString(vehicle, "fordonsIdentifikation", "fordonsAr");

        // Check "agare" first, fall back to "brukare" for owner information
        vehicle.owner = getJsonString(vehicle, "agare", "namn");
        // The brukare name is used only when agare has no name, or no agare object exists.
        if (vehicle.owner == null) vehicle.owner = getJsonString(vehicle, "brukare", "namn");
    }

    public static boolean isValidPlate(String plate) {
        // Trims first, then needs 2 to 7 characters from uppercase letters, digits, Å, Ä, Ö and
        // spaces; " ABC 123 " becomes "ABC 123" (7 characters) and matches, while "abc123" fails.
        return Pattern.matches("[A-Z0-9ÅÄÖ ]{2,7}", plate.trim());
    }

    public static int iconForVehicleType(String vehicleType) {
        // A switch on a null String would throw, so null becomes "", which falls to the car icon.
        if (vehicleType == null) vehicleType = "";
        return switch (vehicleType) {
            case "MC", "MOPED" -> R.drawable.ic_vehicle_motorcycle_24dp;
            case "LB"          -> R.drawable.ic_vehicle_truck_24dp;
            case "BUSS"        -> R.drawable.ic_vehicle_bus_24dp;
            default            -> R.drawable.ic_vehicle_car_24dp;
        };
    }

    public static String getColor(Vehicle vehicle) {
        return getJsonString(vehicle, "fordonsIdentifikation", "fargKod");
    }

    public static String getModel(Vehicle vehicle) {
        return getJsonString(vehicle, "fordonsIdentifikation", "handelsbeteckning");
    }

    public static String getRegNumber(Vehicle vehicle) {
        return getJsonString(vehicle, "fordonsIdentifikation", "regNr");
    }

    public static boolean hasNoOwnerOrUser(Vehicle vehicle) {
        // True when data is missing or both agare and brukare are absent or JSON null.
        return vehicle.data == null || (vehicle.data.isNull("agare") && vehicle.data.isNull("brukare"));
    }

}

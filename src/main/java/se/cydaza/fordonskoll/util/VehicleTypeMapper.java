package se.cydaza.fordonskoll.util;

/**
 * Maps vehicle type IDs to their string codes.
 */
public final class VehicleTypeMapper {

    /**
     * Convert a vehicle type ID to its string code.
     *
     * @param typeId The vehicle type ID
     * @return The corresponding vehicle type string code
     */
    public static String toVehicleCode(int typeId) {
        // Every unlisted ID, including zero and negatives, maps to "PB".
        return switch (typeId) {
            case 2 -> "LB"; // Lastbil
            case 4 -> "MC"; // Motorcykel
            case 5 -> "MOPED"; // Moped
            case 11 -> "BUSS"; // Buss
            default -> "PB"; // Default to car
        };
    }
}

/*
 * Checks the rules behind the screens without an activity: how VehicleDetailsParser builds
 * sections with Swedish number and date formats, VehicleText's plate and code formatting,
 * VehicleInfoLoader's field extraction, plate validation and icons, and how VehicleLookup turns
 * service answers into ApiException. Parser tests read JSON records from stubs/vehicles and
 * flatten them with sections into "name: value" strings, so expectations compare as plain text.
 * Lookup tests point fetchVehicle at a local HTTP server from the base class's answering and catch
 * the exception it must throw.
 */
package se.cydaza.fordonskoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import se.cydaza.fordonskoll.details.DetailSection;
import se.cydaza.fordonskoll.details.VehicleDetailsParser;
import se.cydaza.fordonskoll.util.VehicleInfoLoader;
import se.cydaza.fordonskoll.util.VehicleText;

public class RulesTest extends AppTestBase {

    private static JSONObject record(String regNr) throws Exception {
        // Resolved against the working directory, so tests must run from the folder that holds
        // stubs.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/vehicles", regNr + ".json")),
                StandardCharsets.UTF_8));
    }

    /** Each section's rows as "name: value", by section title. */
    private static Map<String, List<String>> sections(JSONObject vehicle) {
        // Insertion order keeps the parser's section order, which the key list assertion relies
        // on; a repeated title would replace the earlier rows.
        Map<String, List<String>> sections = new LinkedHashMap<>();
        for (DetailSection section : new VehicleDetailsParser().parse(vehicle)) {
            List<String> rows = new ArrayList<>();
            for (DetailSection.DetailRow row : section.rows) {
                rows.add(row.name + ": " + row.value);
            }
            sections.put(section.title, rows);
        }
        return sections;
    }

    @Test
    public void parserBuildsSectionsWithSwedishFormats() throws Exception {
        Map<String, List<String>> sections = sections(record("ABC123"));
        // Section titles in the order the parser returns them.
        assertEquals("[Översikt, Identifikation, Ägare, Status, Försäkring, Besiktning, Skatt, Släp, Drivlina,"
                + " Dimensioner, Teknik]", sections.keySet().toString());
        assertEquals("[Fabrikat: Volvo, 2015, Ägare: Exempelbolaget I Norr AB, Typ: Personbil, svart,"
                + " Drivlina: 181 hk, 2,0 L, diesel, automat, Mätarställning: 123 456 km,"
                + " Fordonsstatus: I trafik, 2015-01-01]", sections.get("Översikt").toString());
        assertTrue(sections.get("Identifikation").contains("Registreringsnummer: ABC 123"));
        assertTrue(sections.get("Besiktning").contains("Besiktningsperiod: 2026-06-01 - 2026-09-01"));
        assertTrue(sections.get("Skatt").contains("Årsskatt: 1 808 kr"));
        assertTrue(sections.get("Status").contains("Yrkesmässig trafik: Nej"));
        assertTrue(sections.get("Dimensioner").contains("Max lastvikt: 536 kg"));
        assertTrue(sections.get("Drivlina").contains("Blandad körning: 4,9 l/100 km"));
        // Rows can carry a null value, which string concatenation renders as "null".
        assertTrue(sections.get("Teknik").containsAll(List.of("Axel 1: null", "Axel 2: null", "Spårvidd: 1 585 mm")));
    }

    @Test
    public void parserShowsAPrivateOwnerAndDropsEmptyHeadings() throws Exception {
        Map<String, List<String>> sections = sections(record("KLM456"));
        assertTrue(sections.get("Översikt").contains("Ägare: Privatperson"));
        assertEquals("[Ägare: Privatperson, Förvärvsdatum: 2019-07-01, Antal brukare: 1]",
                sections.get("Ägare").toString());
        // No Brukare section is present for this record.
        assertFalse(sections.containsKey("Brukare"));

        JSONObject fuels = new JSONObject("{\"tekniskaData\": {\"drivmedelLista\": {\"drivmedel\": ["
                + "{\"drivmedelsKod\": \"EL\"}, {}, {\"drivmedelsKod\": \"BENSIN\"}]}}}");
        // Three fuel entries yield four rows here, and the entry without a code gives a numbered
        // row with a null value.
        assertEquals("[Drivmedel 1: null, Drivmedel: El, Drivmedel 3: null, Drivmedel: Bensin]",
                sections(fuels).get("Drivlina").toString());
        // The overview's drive line shows only El from this list.
        assertEquals("[Ägare: Privatperson, Drivlina: El]", sections(fuels).get("Översikt").toString());
    }

    @Test
    public void vehicleTextFormatsPlatesCodesAndNames() {
        assertEquals("ABC 123", VehicleText.formatPlate("ABC123"));
        // Lowercase input is left unspaced.
        assertEquals("abc123", VehicleText.formatPlate("abc123"));
        // This plate is returned unchanged, without a space.
        assertEquals("RESAN1", VehicleText.formatPlate("RESAN1"));
        assertEquals("ljusblå", VehicleText.translateColor("LBLÅ"));
        // An unknown colour comes back unchanged, trailing space included.
        assertEquals("gul ", VehicleText.translateColor("gul "));
        assertEquals("terränghjuling", VehicleText.translateVehicleType("TGHJUL"));
        assertEquals("avregistrerad", VehicleText.translateStatus("AVREG"));
        assertNull(VehicleText.translateStatus(null));
        assertEquals("", VehicleText.capitalizeFirst(""));
        assertEquals("Volvo AB V70", VehicleText.capitalizeWords("  VOLVO AB v70 "));
        assertEquals("Saab 9-3 Aero BMW", VehicleText.capitalizeWordsSkipCodes("SAAB 9-3 AERO BMW"));
    }

    @Test
    public void vehicleInfoReadsOwnerPlateAndType() throws Exception {
        Vehicle vehicle = new Vehicle();
        vehicle.data = new JSONObject("{\"fordonsIdentifikation\": {\"regNr\": \"ABC123\", \"fordonsAr\": 2015},"
                + " \"agare\": {\"namn\": null}, \"brukare\": {\"namn\": \"ACME AB\"}}");
        VehicleInfoLoader.populateVehicle(vehicle);
        assertEquals("ABC123", vehicle.licenseNumber);
        assertEquals("2015", vehicle.year);
        assertNull(vehicle.model);
        // The owner name under agare is null, so the name under brukare is used.
        assertEquals("ACME AB", vehicle.owner);
        assertFalse(VehicleInfoLoader.hasNoOwnerOrUser(vehicle));
        vehicle.data.put("agare", new JSONObject().put("namn", ""));
        VehicleInfoLoader.populateVehicle(vehicle);
        // An empty owner name is kept as an empty string rather than replaced by the name under
        // brukare.
        assertEquals("", vehicle.owner);

        // Surrounding and inner spaces are accepted, while lowercase, one character and eight
        // characters are not.
        assertTrue(VehicleInfoLoader.isValidPlate(" ABC 123 "));
        assertTrue(VehicleInfoLoader.isValidPlate("ÅÄÖ1"));
        assertFalse(VehicleInfoLoader.isValidPlate("abc123"));
        assertFalse(VehicleInfoLoader.isValidPlate("A"));
        assertFalse(VehicleInfoLoader.isValidPlate("ABCD1234"));
        assertEquals(R.drawable.ic_vehicle_motorcycle_24dp, VehicleInfoLoader.iconForVehicleType("MOPED"));
        assertEquals(R.drawable.ic_vehicle_truck_24dp, VehicleInfoLoader.iconForVehicleType("LB"));
        assertEquals(R.drawable.ic_vehicle_car_24dp, VehicleInfoLoader.iconForVehicleType(null));
    }

    private VehicleLookup.ApiException lookupError(int code, String body) throws Exception {
        HttpServer server = answering(code, body);
        try {
            VehicleLookup.fetchVehicle(app, "ABC123");
            fail("no error");
            // Unreachable, since fail throws, but needed because the method must return a value.
            return null;
        } catch (VehicleLookup.ApiException e) {
            return e;
        } finally {
            // Runs even when the assertion fails, so the server does not outlive the test.
            server.stop(0);
        }
    }

    @Test
    public void lookupTurnsTheServiceAnswersIntoErrors() throws Exception {
        VehicleLookup.ApiException error = lookupError(200, "{\"error\": {\"message\":"
                + " \"Uppgifter kan inte lämnas. Fordonet är spärrat. Ring kundtjänst. Mer finns på webben.\"}}");
        // Of the four sentences in the message, the hint keeps the second and fourth, joined,
        // without the final full stop.
        assertEquals("Fordonet är spärrat. Mer finns på webben", error.getHint());
        // Reported as temporary although the body has no temporary field.
        assertTrue(error.isTemporary());
        // An answer with neither error nor response still throws, with no hint.
        assertNull(lookupError(200, "{\"svar\": {}}").getHint());
        assertEquals("Could not extract license number from response",
                lookupError(200, "{\"response\": {\"fordonsIdentifikation\": {\"regNr\": null}}}").getMessage());
    }
}

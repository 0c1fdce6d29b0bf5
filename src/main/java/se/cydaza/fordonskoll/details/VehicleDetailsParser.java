/*
 * Turns a vehicle-register JSON object into titled sections of label and value rows, with Swedish
 * labels, numbers grouped by spaces and dates as year-month-day text. parse pushes the root object
 * and then calls each section method in a fixed order. Each section method starts a section and
 * moves the current object with enter, leave and nextArrayItem. It reads values relative to that
 * object through the get methods and adds rows only when their text is non-empty. finishSection
 * keeps only sections that received rows. The object stack, the current object and the single
 * array cursor are shared by all these methods, so every successful enter needs a matching leave,
 * and every array loop must run until nextArrayItem returns false.
 */
package se.cydaza.fordonskoll.details;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

import se.cydaza.fordonskoll.util.VehicleText;

/**
 * Parser for vehicle data, returning a list of {@link DetailSection}:s.
 */
public class VehicleDetailsParser {

    /**
     * Shared by every getDate call; Locale.US keeps the digits of the year-month-day pattern in
     * ASCII.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Holds every object made current by enter. The root pushed by parse sits at the bottom, and
     * leave pops back to the object beneath, so the top is always the innermost entered object.
     */
    private Stack<JSONObject> objectStack = new Stack<>();
    /**
     * Collects rows from addRow and addSubheading until finishSection decides whether to keep it;
     * startSection replaces it.
     */
    private DetailSection currentSection;
    /**
     * Recreated on each parse call; sections appear in the order the section methods run.
     */
    private List<DetailSection> sections;
    /**
     * Base of every relative lookup made by the get methods, enter and nextArrayItem; only enter,
     * leave and nextArrayItem move it.
     */
    private JSONObject currentObject;
    /**
     * Array stepped through by nextArrayItem, or null outside a loop. There is a single cursor, so
     * only one loop can be active at a time, and leave reads it to return to the current item.
     */
    private JSONArray currentArray;
    /**
     * After each step this holds the 1-based position of the current item, so it serves directly
     * as the item number in labels, and arrayIndex - 1 finds the item again.
     */
    private int arrayIndex = 0;

    private final DecimalFormat integerFormat;
    private final DecimalFormat oneDecimalFormat;
    private final DecimalFormat twoDecimalFormat;
    private final DecimalFormat fourDecimalFormat;

    public VehicleDetailsParser() {
        // Space as the grouping mark and comma as the decimal mark: for example 1234567.891 with
        // two decimals becomes "1 234 567,89", and 12345 with integerFormat becomes "12 345".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        symbols.setDecimalSeparator(',');
        integerFormat = new DecimalFormat("#,###", symbols);
        oneDecimalFormat = new DecimalFormat("#,##0.0", symbols);
        twoDecimalFormat = new DecimalFormat("#,##0.00", symbols);
        fourDecimalFormat = new DecimalFormat("#,##0.0000", symbols);
    }

    public List<DetailSection> parse(JSONObject object) {
        // Starts a fresh result list. The root is pushed so that leave and the end of an array
        // loop can fall back to it by peeking at the stack.
        sections = new ArrayList<>();
        currentObject = objectStack.push(object);
        // The call order fixes the order of sections in the result. Every enter in these methods
        // is matched by a leave, so each method starts from the root.
        addOverviewSection();
        addIdentificationSection();
        addOwnerSection();
        addStatusSection();
        addInsuranceSection();
        addCreditSection();
        addLeasingSection();
        addInspectionSection();
        addTaxSection();
        addTowingSection();
        addDrivetrainSection();
        addDimensionsSection();
        addTechnicalSection();
        addAdditionsSection();
        return sections;
    }

    private String formatDate(long time) {
        // The value is taken as milliseconds since the epoch and formatted in the time zone of
        // dateFormat, which is the device default.
        return dateFormat.format(new Date(time));
    }

    private static String formatValue(Number number, DecimalFormat format, String unit) {
        // Unscaled shorthand that keeps zero values: Integer 12345 with integerFormat and "km"
        // gives "12 345 km". A null number gives null, which addRow then skips.
        return formatScaledValue(number, format, unit, 1.0, true);
    }

    private static String formatScaledValue(Number number, DecimalFormat format, String unit, double factor,
                                            boolean includeZero) {
        // Multiplies by factor before formatting and appends the unit after a space when the unit
        // is non-null. It returns null for a null number, and also when includeZero is false and
        // intValue is zero. Example: 150 kW times 1.359621617 is 203.94..., which integerFormat
        // shows as "204 hk".
        return number != null && (includeZero || number.intValue() != 0)
                ? new StringBuilder().append(format.format(number.doubleValue() * factor))
                .append(unit != null ? " " + unit : "").toString() : null;
    }

    /**
     * Walks the first {@code depth} keys of {@code path} from the current object. Arrays met on the way are
     * entered through their first element.
     */
    private JSONObject resolveObject(int depth, String... path) {
        // Starts from the current object, so every path is relative to whatever enter or
        // nextArrayItem made current.
        Object node = currentObject;
        int level = 0;
        while (level < depth) {
            if (node instanceof JSONObject) {
                node = ((JSONObject) node).opt(path[level]);
                level++;
                continue;
            }
            // Anything other than an object or array, such as a missing key, JSON null, a string
            // or a number, ends the walk with null.
            if (!(node instanceof JSONArray)) {
                return null;
            }
            // Entering an array uses no path key: the next pass applies the same key to its first
            // element. An empty array gives null here, and the walk stops on the next pass.
            node = ((JSONArray) node).opt(0);
        }
        // With depth 0 this simply returns the current object, which is how single-key getters
        // read straight from it. A final array or non-object gives null.
        return node instanceof JSONObject ? (JSONObject) node : null;
    }

    private void addOverviewSection() {
        // Set only inside the tekniskaData block; it stays null when motorOchDrivlina is missing,
        // and join then leaves it out.
        String gearbox = null;
        // Summary section built from fields the later sections show in full. Each addRow here
        // joins several values into one line, so a row appears when any of its values is
        // non-empty.
        startSection("\u00d6versikt");
        if (enter("fordonsIdentifikation")) {
            addRow("Personlig skyltbeteckning", getString("personligtSkyltNr"));
            // Make and model year share one row joined by ", "; if the make is missing, only the
            // year is shown.
            addRow("Fabrikat", VehicleText.capitalizeWordsSkipCodes(getString("fabrikatTyp")), getString("fordonsAr"));
            leave();
        }
        // Both rows are added; a private owner is shown only when neither has a name
        if (!(addRow("\u00c4gare", VehicleText.capitalizeWords(getString("agare", "namn")))
                | addRow("Brukare", VehicleText.capitalizeWords(getString("brukare", "namn"))))) {
            addRow("\u00c4gare", "Privatperson");
        }
        // fordonsIdentifikation is entered a second time so the type row follows the owner rows,
        // whose paths are read from the root.
        if (enter("fordonsIdentifikation")) {
            addRow("Typ", VehicleText.translateVehicleType(getString("fordonsSlagKod")),
                    VehicleText.translateColor(getString("fargKod")));
            leave();
        }
        if (enter("tekniskaData")) {
            String fuel = null;
            String power = null;
            // Runs over every fuel entry even after the values are taken. The loop has to reach
            // its end, because only then does nextArrayItem clear the array cursor and restore the
            // current object, which later leave calls and loops rely on.
            while (nextArrayItem("drivmedelLista", "drivmedel")) {
                // Takes power and fuel from the first entry; a later entry is used only while both
                // are still null.
                if (power == null && fuel == null) {
                    // kW to horsepower
                    power = formatScaledValue(getDouble("maxEffekt", "value"), integerFormat, "hk", 1.359621617,
                            true);
                    fuel = lowerCase(getString("drivmedelsKod"));
                }
            }
            String displacement;
            if (enter("motorOchDrivlina")) {
                // cm³ to litres
                displacement = formatScaledValue(getInteger("slagvolym"), oneDecimalFormat, "L", 0.001, true);
                gearbox = lowerCase(getString("vaxelladaKod"));
                leave();
            } else {
                displacement = null;
            }
            // Joined in this order as power, displacement, fuel code and gearbox code, for example
            // "204 hk, 2,0 L, ..."; join capitalizes the first non-empty value.
            addRow("Drivlina", power, displacement, fuel, gearbox);
            leave();
        }
        // Two-key path read from the root, the same value the inspection section shows.
        addRow("M\u00e4tarst\u00e4llning",
                formatValue(getInteger("besiktningsuppgifter", "vagmatarstallning"), integerFormat, "km"));
        if (enter("fordonetsStatus")) {
            addRow("Fordonsstatus", VehicleText.translateStatus(getString("fordonsstatusKod")),
                    getDate("fordonsstatusDatum"));
            leave();
        }
        // Read from the root with a two-key path, after fordonetsStatus has been left.
        addRow("Upplysningar", getString("fordonetsStatus", "upplysningar"));
        finishSection();
    }

    private void startSection(String title) {
        // Replaces the section being built without storing the old one, so the previous section
        // must already have gone through finishSection or its rows are lost.
        currentSection = new DetailSection(title);
    }

    private void addEmissions(String key, String heading, String unit) {
        // Does nothing when the named object is missing. Otherwise it adds one row per pollutant
        // present, each with four decimals and the same unit.
        if (enter(key)) {
            // A null heading puts the rows under whatever subheading the caller has already
            // placed.
            if (heading != null) {
                addSubheading(heading);
            }
            addRow("Kv\u00e4veoxider, NO\u2093", formatValue(getDouble("nox"), fourDecimalFormat, unit));
            addRow("Partiklar", formatValue(getDouble("partiklar"), fourDecimalFormat, unit));
            addRow("Ickemetankolv\u00e4ten, NMHC", formatValue(getDouble("nmhc"), fourDecimalFormat, unit));
            addRow("Totala kolv\u00e4ten, THC", formatValue(getDouble("thc"), fourDecimalFormat, unit));
            addRow("Kolmonoxid, CO", formatValue(getDouble("co"), fourDecimalFormat, unit));
            addRow("Kolv\u00e4ten och totala kolv\u00e4ten, HC/THC",
                    formatValue(getDouble("hc"), fourDecimalFormat, unit));
            addRow("Kolv\u00e4ten och kv\u00e4veoxider, HC/THC + NO\u2093",
                    formatValue(getDouble("hcnox"), fourDecimalFormat, unit));
            // Drops the heading again when none of the pollutants was present.
            if (heading != null) {
                removeEmptySubheading();
            }
            leave();
        }
    }

    private boolean addIntegerRow(String title, Integer value) {
        // Uses plain toString without grouping, which suits counts, so 5 becomes "5". Returns
        // false for a null value.
        return value != null && addRow(title, value.toString());
    }

    private boolean addRow(String title, String... values) {
        // All values go into one text. Null and empty values are skipped, so a row with no usable
        // value is not added and the method returns false; callers use that result to add fallback
        // rows.
        String text = join(", ", values);
        boolean added;
        if (!text.isEmpty()) {
            currentSection.rows.add(new DetailSection.DetailRow(title, text));
            added = true;
        } else {
            added = false;
        }
        return added;
    }

    private static String[] lowerCaseAll(String[] values) {
        // Lower-cases the elements in place and returns the same array; a null array is returned
        // as is.
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                values[i] = values[i].toLowerCase();
            }
        }
        return values;
    }

    /**
     * The first non-empty value is capitalized, and the separator goes only between non-empty
     * values. For example, {null, "a", "", "b"} with ", " gives capitalizeFirst("a") + ", b".
     */
    private String join(String separator, String... values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            // TextUtils.isEmpty treats null and "" alike, so both are skipped.
            if (!TextUtils.isEmpty(value)) {
                if (builder.length() > 0) {
                    builder.append(separator).append(value);
                } else {
                    builder.append(VehicleText.capitalizeFirst(value));
                }
            }
        }
        return builder.toString();
    }

    private String getString(String... path) {
        // Walks all keys but the last, then reads the last key from the object reached; for
        // example ("agare", "namn") enters agare and reads namn. A missing key or JSON null gives
        // null. Other values are stringified and trimmed, so whitespace-only text becomes empty
        // and addRow skips it.
        JSONObject object = resolveObject(path.length - 1, path);
        String key = path[path.length - 1];
        return object != null && !object.isNull(key) ? object.optString(key).trim() : null;
    }

    private void addIdentificationSection() {
        // fordonsIdentifikation is read in two visits around the tekniskaData identification
        // block, so variant and version appear between the type row and the category rows.
        startSection("Identifikation");
        if (enter("fordonsIdentifikation")) {
            addRow("Registreringsnummer", VehicleText.formatPlate(getString("regNr")));
            addRow("Fabrikat", VehicleText.capitalizeWordsSkipCodes(getString("fabrikatTyp")));
            addRow("Handelsbeteckning", VehicleText.capitalizeWordsSkipCodes(getString("handelsbeteckning")));
            addRow("F\u00e4rg", VehicleText.translateColor(getString("fargKod")));
            addRow("Fordonsslag", VehicleText.translateVehicleType(getString("fordonsSlagKod")));
            addRow("Fordons\u00e5r", getString("fordonsAr"));
            addRow("Typ", getString("typ"));
            leave();
        }
        // Enters two levels with a single push, so one leave returns to the root.
        if (enter("tekniskaData", "identifikation")) {
            addRow("Variant", getString("variant"));
            addRow("Version", getString("version"));
            leave();
        }
        if (enter("fordonsIdentifikation")) {
            addRow("Fordonskategori", getString("fordonsKategori"));
            addRow("Bussklass", getString("bussklass"));
            addRow("Identifieringsnummer", getString("chassiNr"));
            addRow("Typgodk\u00e4nnandenummer", getString("typgodkannandeNr"));
            addRow("Typgodk\u00e4nnandedatum", getDate("typgodkannandeDatum"));
            leave();
        }
        // Dates of the EU registration certificate parts, each shown only when present.
        if (enter("ovrigaUpplysningar")) {
            addRow("Senaste EU-regbevis del 1", getDate("euregbevis1"));
            addRow("Senaste EU-regbevis del 2", getDate("euregbevis2"));
            leave();
        }
        finishSection();
    }

    /**
     * Adds a heading row without value; it is removed again by {@link #removeEmptySubheading()} if nothing
     * was added below it.
     */
    private void addSubheading(String title) {
        // The null value marks the row as a subheading; removeEmptySubheading recognizes it by
        // that null.
        currentSection.rows.add(new DetailSection.DetailRow(title, null));
    }

    private Double getDouble(String... path) {
        // Same path rule as getString. The number is boxed so that null can stand for an absent
        // value.
        JSONObject object = resolveObject(path.length - 1, path);
        String key = path[path.length - 1];
        return object != null && !object.isNull(key) ? Double.valueOf(object.optDouble(key)) : null;
    }

    private static String lowerCase(String value) {
        // Lower-cases register codes that are shown as text; null passes through.
        return value == null ? null : value.toLowerCase();
    }

    private void addOwnerSection() {
        // Acquisition dates are read from the root before entering agare or brukare, because
        // inside those objects this two-key path would not resolve.
        String ownerFrom = getDate("fordonetsForvarsuppgifter", "agareFrom");
        boolean showPrivateOwner;
        if (enter("agare")) {
            startSection("\u00c4gare");
            addRow("Namn", VehicleText.capitalizeWords(getString("namn")));
            addRow("Adress", VehicleText.capitalizeWords(getString("adress")));
            addRow("Postnummer", getString("postNr"));
            addRow("Ort", VehicleText.capitalizeWords(getString("ort")));
            addRow("F\u00f6rv\u00e4rvsdatum", ownerFrom);
            // The private-owner fallback is only considered when the owner section ended up empty.
            showPrivateOwner = !finishSection();
            leave();
        } else {
            showPrivateOwner = true;
        }
        String userFrom = getDate("fordonetsForvarsuppgifter", "brukareFrom");
        if (enter("brukare")) {
            startSection("Brukare");
            addRow("Namn", VehicleText.capitalizeWords(getString("namn")));
            addRow("Adress", VehicleText.capitalizeWords(getString("adress")));
            addRow("Postnummer", getString("postNr"));
            addRow("Ort", VehicleText.capitalizeWords(getString("ort")));
            addRow("F\u00f6rv\u00e4rvsdatum", userFrom);
            // A user section with rows also turns off the private-owner fallback.
            if (finishSection()) {
                showPrivateOwner = false;
            }
            leave();
        }
        // Runs when neither a named owner section nor a user section was added. Short-circuit
        // evaluation means enter is only attempted in that case, so the matching leave is reached
        // only then.
        if (showPrivateOwner && enter("fordonetsForvarsuppgifter")) {
            startSection("\u00c4gare");
            addRow("\u00c4gare", "Privatperson");
            String acquired = getDate("agareFrom");
            // Falls back to the user's acquisition date when the owner's date is absent.
            addRow("F\u00f6rv\u00e4rvsdatum", acquired == null ? getDate("brukareFrom") : acquired);
            addIntegerRow("Antal brukare", getInteger("antalBrukare"));
            finishSection();
            leave();
        }
    }

    private Integer getInteger(String... path) {
        // Same path rule as getString; optInt converts the stored value to an int.
        JSONObject object = resolveObject(path.length - 1, path);
        String key = path[path.length - 1];
        return object != null && !object.isNull(key) ? Integer.valueOf(object.optInt(key)) : null;
    }

    private static String trim(String value) {
        // Trims the split text lines; null passes through.
        return value == null ? null : value.trim();
    }

    private void addInsuranceSection() {
        // The section exists only when forsakringsuppgifter does, and it is still dropped if both
        // rows are empty.
        if (enter("forsakringsuppgifter")) {
            startSection("F\u00f6rs\u00e4kring");
            addRow("F\u00f6rs\u00e4kringsbolag", VehicleText.capitalizeWords(getString("forsakringsbolag")));
            addRow("F\u00f6rs\u00e4kringsdatum", getDate("forsakringsdatum"));
            finishSection();
            leave();
        }
    }

    private String getYesNo(String... path) {
        JSONObject object = resolveObject(path.length - 1, path);
        String key = path[path.length - 1];
        // Maps a present boolean to "Ja" or "Nej" and an absent or null key to null, so the row is
        // left out rather than shown as "Nej".
        return object != null && !object.isNull(key) ? object.optBoolean(key) ? "Ja" : "Nej" : null;
    }

    private void addCreditSection() {
        // Started only inside the lender object, so a vehicle without a lender gets no credit
        // section.
        if (enter("kreditgivare")) {
            startSection("Kredit");
            addRow("Kreditgivare", VehicleText.capitalizeWords(getString("namn")));
            addRow("Organisationsnummer", getString("orgNr"));
            addRow("Slutdatum", getDate("kreditSlutdatum"));
            finishSection();
            leave();
        }
    }

    private String getDate(String... path) {
        // Reads the key as a long and formats it with formatDate as year-month-day text; an absent
        // key gives null.
        JSONObject object = resolveObject(path.length - 1, path);
        String key = path[path.length - 1];
        return object != null && !object.isNull(key) ? formatDate(object.optLong(key)) : null;
    }

    private void addLeasingSection() {
        // Same pattern as the credit section, without a date row.
        if (enter("leasinggivare")) {
            startSection("Leasing");
            addRow("Leasinggivare", VehicleText.capitalizeWords(getString("namn")));
            addRow("Organisationsnummer", getString("orgNr"));
            finishSection();
            leave();
        }
    }

    private void addStatusSection() {
        // Status rows are read in three visits, to fordonetsStatus, ovrigaUpplysningar and
        // fordonetsStatus again, so that the rows appear in the listed order.
        startSection("Status");
        if (enter("fordonetsStatus")) {
            addRow("Fordonsstatus", VehicleText.translateStatus(getString("fordonsstatusKod")),
                    getDate("fordonsstatusDatum"));
            addRow("Tillf\u00e4llig registrering", getYesNo("tillfalligReg"));
            leave();
        }
        // getStringArray gives an empty array when the list is missing, so addRow returns false
        // and the row shows "Nej" instead. Several entries are joined with ", ".
        if (!addRow("Yrkesm\u00e4ssig trafik",
                getStringArray("ovrigaUpplysningar", "yrkesmassigTrafikLista", "yrkesmassigTrafik"))) {
            addRow("Yrkesm\u00e4ssig trafik", "Nej");
        }
        // Two-key path read from the root, between the visits to fordonetsStatus.
        addRow("Fordonet tillverkat", getString("fordonsIdentifikation", "fordonetTillverkat"));
        if (enter("ovrigaUpplysningar")) {
            addRow("Producentansvarig", getString("producentansvarig"));
            addRow("\u00c4garbunden dispens", getYesNo("agarbundenDispens"));
            addRow("\u00c4garbunden dispens upph\u00f6r", getYesNo("agarbundenDispensUpphor"));
            leave();
        }
        if (enter("fordonetsStatus")) {
            addRow("P\u00e5st\u00e4lld f\u00f6rsta g\u00e5ngen i Sverige", getDate("forstaIbruktagandeDatum"));
            addRow("P\u00e5st\u00e4lld f\u00f6rsta g\u00e5ngen (vanligen i utlandet)",
                    getDate("forstaIbruktagandeDatumUtl"));
            addRow("Import/inf\u00f6rsel", getYesNo("privatimport"));
            addRow("Registreringsnummer tidigare anv\u00e4nt", getYesNo("regNrTidigaraAnvant"));
            leave();
        }
        finishSection();
    }

    private String[] getStringArray(String... path) {
        // Unlike the other getters this never returns null. A missing object, a missing key or a
        // non-array value gives an empty array, so callers can loop over the result or pass it
        // straight to addRow.
        JSONObject object = resolveObject(path.length - 1, path);
        String[] values;
        if (object == null) {
            values = new String[0];
        } else {
            JSONArray array = object.optJSONArray(path[path.length - 1]);
            if (array == null) {
                values = new String[0];
            } else {
                values = new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    values[i] = array.optString(i, null);
                }
            }
        }
        return values;
    }

    private void addInspectionSection() {
        if (enter("besiktningsuppgifter")) {
            startSection("Besiktning");
            // Start and end of the period joined with " - ". If only one exists it is shown alone;
            // if neither exists, join gives empty text and the row is skipped.
            addRow("Besiktningsperiod",
                    join(" - ", getDate("besiktningsTerminStart"), getDate("besiktigasSenast")));
            addRow("Senast godk\u00e4nda besiktning", getDate("senastGodkandaBesiktning"));
            addRow("M\u00e4tarst\u00e4llning", formatValue(getInteger("vagmatarstallning"), integerFormat, "km"));
            addRow("K\u00f6rf\u00f6rbud", getDate("meddelatKorforbudDatum"));
            addRow("Orsak k\u00f6rf\u00f6rbud", getString("korforbudOrsak"));
            addRow("Inrapport\u00f6r senaste besiktning", getString("inrapportor"));
            addRow("F\u00f6rel\u00e4ggandedatum", getDate("forelaggandeDatum"));
            finishSection();
            leave();
        }
    }

    /**
     * Makes the object at {@code path} the current one. Must be paired with {@link #leave()} when it
     * returns true.
     */
    private boolean enter(String... path) {
        // Walks the full path, unlike the getters, which stop one key early.
        JSONObject object = resolveObject(path.length, path);
        boolean entered;
        // JSONObject.NULL.equals is true for a null argument, so a missing or non-object target
        // leaves the stack and current object unchanged and needs no leave.
        if (JSONObject.NULL.equals(object)) {
            entered = false;
        } else {
            currentObject = objectStack.push(object);
            entered = true;
        }
        return entered;
    }

    private void addTaxSection() {
        if (enter("skatterOchAvgifter")) {
            // Money values are formatted as whole kronor with space grouping, such as "1 234 kr";
            // yes/no fields use getYesNo.
            startSection("Skatt");
            addRow("Skattepliktigt", getYesNo("fordonskattepliktigt"));
            addRow("Befriad fr\u00e5n skatteuttag tom", getDate("befriadFranSkatteuttagTom"));
            addRow("Anv\u00e4ndningsf\u00f6rbud", getYesNo("anvandningsforbud"));
            addRow("\u00c5rsskatt", formatValue(getInteger("arsskatt"), integerFormat, "kr"));
            addRow("Debitering vid p\u00e5st\u00e4llning",
                    formatValue(getInteger("debitieringVidPastallning"), integerFormat, "kr"));
            addRow("\u00c5terbetalning vid avst\u00e4llning",
                    formatValue(getInteger("aterbetalningVidAvstallning"), integerFormat, "kr"));
            addRow("Debiterad fordonsskatt", formatValue(getInteger("debiteradFordonsskatt"), integerFormat, "kr"));
            addRow("Debiterad avgift", formatValue(getInteger("debiteradAvgift"), integerFormat, "kr"));
            // Payment months come from a list and are joined with ", ".
            addRow("Betalningsm\u00e5nad/er", getStringArray("betalningsmanaderLista", "betalningsmanad"));
            addRow("F\u00f6rfallen fordonsskatt/avgift",
                    formatValue(getInteger("forfallenFordonsskattEllerAvgift"), integerFormat, "kr"));
            addRow("V\u00e4gavgift", formatValue(getInteger("vagavgift"), integerFormat, "kr"));
            addRow("V\u00e4gtrafikregisteravgift",
                    formatValue(getInteger("vagtrafikregisteravgift"), integerFormat, "kr"));
            addRow("Tr\u00e4ngselskattepliktigt", getYesNo("trangselskattepliktigt"));
            finishSection();
            leave();
        }
    }

    /**
     * Steps the current object through the array at {@code path}. Returns false once the array is exhausted,
     * restoring the object that was current before.
     */
    private boolean nextArrayItem(String... path) {
        // The array is looked up only on the first call of a loop. Later calls reuse currentArray,
        // so the path arguments are ignored until the loop ends.
        if (currentArray == null) {
            JSONObject object = resolveObject(path.length - 1, path);
            // A missing parent or list ends the loop before it starts and leaves the cursor state
            // untouched.
            if (object == null) {
                return false;
            }
            currentArray = object.optJSONArray(path[path.length - 1]);
            if (currentArray == null) {
                return false;
            }
        }
        boolean hasNext;
        if (arrayIndex >= currentArray.length()) {
            currentArray = null;
            arrayIndex = 0;
            // Resets the cursor for the next loop and goes back to the object that was current
            // when the loop began, which is the top of the stack.
            currentObject = objectStack.peek();
            hasNext = false;
        } else {
            // An item that is not an object gives a null current object, on which every getter
            // returns null and enter returns false.
            currentObject = currentArray.optJSONObject(arrayIndex);
            // Incremented after the read, so inside the loop body arrayIndex is the 1-based number
            // of the current item.
            arrayIndex++;
            hasNext = true;
        }
        return hasNext;
    }

    private void addTowingSection() {
        startSection("Sl\u00e4p");
        if (enter("tekniskaData")) {
            while (nextArrayItem("kopplingLista", "koppling")) {
                // Items are numbered only when there is more than one coupling; arrayIndex is 1
                // for the first.
                if (arrayLength() > 1) {
                    addSubheading("Kopplingsanordning " + arrayIndex);
                }
                addRow("Kopplingsanordning", lowerCase(getString("kopplingsKod")));
                addRow("St\u00f6rsta belastning koppling",
                        formatValue(getInteger("belastningPaKoppling"), integerFormat, "kg"));
                addRow("Kopplingsavst\u00e5nd EU", formatValue(getInteger("kopplingsavstandEU"), integerFormat, "mm"));
                if (arrayLength() > 1) {
                    removeEmptySubheading();
                }
            }
            // After the loop, tekniskaData is current again. With includeZero false, a zero load
            // per vehicle is hidden.
            addRow("St\u00f6rsta belastning koppling fordon",
                    formatScaledValue(getInteger("kopplingsuppgifterPerFordon", "belastningPaKopplingFordon"),
                            integerFormat, "kg", 1.0, false));
            if (enter("mattOchVikt")) {
                addRow("Maxvikt sl\u00e4pvagn", formatValue(getInteger("maxViktSlapvagn"), integerFormat, "kg"));
                addRow("Maxvikt sl\u00e4pk\u00e4rra", formatValue(getInteger("maxViktSlapkarra"), integerFormat, "kg"));
                addRow("Maxvikt obromsad sl\u00e4pvagn",
                        formatValue(getInteger("maxViktObromsadSlapvagn"), integerFormat, "kg"));
                addRow("Maxvikt p\u00e5h\u00e4ngsvagn",
                        formatValue(getInteger("maxViktPahangsvagn"), integerFormat, "kg"));
                addRow("Max sammanlagd bruttovikt (t\u00e5gvikt)",
                        formatValue(getInteger("maxSammanlagdBruttovikt"), integerFormat, "kg"));
                leave();
            }
            leave();
        }
        if (enter("ovrigaUpplysningar")) {
            // Trailer weights for the B licence, also hidden when zero.
            addRow("Sl\u00e4pvagnsvikt vid B-beh\u00f6righet",
                    formatScaledValue(getInteger("slapvagnsviktVidBbehorighet"), integerFormat, "kg", 1.0, false));
            addRow("Sl\u00e4pvagnsvikt vid ut\u00f6kad B-beh\u00f6righet",
                    formatScaledValue(getInteger("slapvagnsviktVidUtokadBbehorighet"), integerFormat, "kg", 1.0,
                            false));
            leave();
        }
        finishSection();
    }

    private void addDrivetrainSection() {
        startSection("Drivlina");
        if (enter("tekniskaData")) {
            if (enter("motorOchDrivlina")) {
                addRow("Slagvolym", formatValue(getInteger("slagvolym"), integerFormat, "cm\u00b3"));
                addRow("V\u00e4xell\u00e5da", lowerCase(getString("vaxelladaKod")));
                addRow("Milj\u00f6klass", getString("miljoklass"));
                addRow("Motornummer", getString("motorNr"));
                addIntegerRow("Antal drivande axlar fram", getInteger("antalDrivandeAxlarFram"));
                addIntegerRow("Antal drivande axlar bak", getInteger("antalDrivandeAxlarBak"));
                addRow("Utsl\u00e4ppsklass", lowerCase(getString("utslappsklass")));
                leave();
            }
            // Read from tekniskaData through a two-key path before the fuel loop starts.
            addRow("Euro milj\u00f6klassning", getString("identifikation", "euroMiljoklassning"));
            while (nextArrayItem("drivmedelLista", "drivmedel")) {
                // Adds a heading such as "Drivmedel 2" for the second item, only when there are
                // several fuels.
                if (arrayLength() > 1) {
                    addSubheading("Drivmedel " + arrayIndex);
                }
                addRow("Drivmedel", lowerCase(getString("drivmedelsKod")));
                addRow("Tankvolym", formatValue(getInteger("tankvolym"), integerFormat, "L"));
                addRow("Motoreffekt", formatValue(getDouble("maxEffekt", "value"), oneDecimalFormat, "kW"));
                addRow("Effektnorm", getString("effektnorm"));
                addRow("Max hastighet", formatValue(getDouble("maxHastighet", "value"), oneDecimalFormat, "km/h"));
                addRow("Ljudniv\u00e5 vid k\u00f6rning", formatValue(getInteger("ljudnivaKorning"), integerFormat, "dB"));
                addRow("Ljudniv\u00e5 vid stillast\u00e5ende",
                        formatValue(getInteger("ljudnivaStillastaende"), integerFormat, "dB"));
                addRow("Varvtal stillast\u00e5ende",
                        formatValue(getInteger("varvtalVidLjudniva"), integerFormat, "r/min"));
                addRow("Varvtal vid maxeffekt",
                        formatValue(getInteger("varvtalVidMaxeffekt"), integerFormat, "r/min"));
                addRow("Avgasdirektiv/reglemente", getString("avgasdirektivNr"));
                addRow("Avgaskontrollspecifikation", getString("avgasKontrollSpecifikation"));
                // Read from the fuel item itself before entering its sub-objects, where the key
                // would be looked up in the child object instead. The same unit serves the CO₂ and
                // exhaust rows.
                String emissionUnit = getString("enhetEmissioner");
                // Each enter inside the loop ends with a leave, which returns to the current fuel
                // item rather than to the stack top.
                if (enter("forbrukning")) {
                    addSubheading("Br\u00e4nslef\u00f6rbrukning");
                    String consumptionUnit = getString("enhetBransleforbrukning");
                    addRow("Blandad k\u00f6rning",
                            formatValue(getDouble("bransleForbrukningBlandad", "value"), oneDecimalFormat,
                                    consumptionUnit));
                    addRow("Stadsk\u00f6rning",
                            formatValue(getDouble("bransleForbrukningStad", "value"), oneDecimalFormat,
                                    consumptionUnit));
                    addRow("Landsv\u00e4gsk\u00f6rning",
                            formatValue(getDouble("bransleForbrukningLandsvag", "value"), oneDecimalFormat,
                                    consumptionUnit));
                    addRow("Elenergif\u00f6rbrukning blandad",
                            formatValue(getInteger("energikonsumtionBlandad"), integerFormat, "Wh/km"));
                    addRow("Elenergif\u00f6rbrukning viktad",
                            formatValue(getInteger("energikonsumtionViktad"), integerFormat, "Wh/km"));
                    removeEmptySubheading();
                    leave();
                }
                if (enter("co2Utslapp")) {
                    addSubheading("Koldioxidutsl\u00e4pp, CO\u2082");
                    // CO₂ values use integerFormat, so a figure such as 123.6 is shown as 124
                    // followed by the unit.
                    addRow("Blandad k\u00f6rning", formatValue(getDouble("co2Blandad", "value"), integerFormat,
                            emissionUnit));
                    addRow("Stadsk\u00f6rning", formatValue(getDouble("co2Stad", "value"), integerFormat,
                            emissionUnit));
                    addRow("Landsv\u00e4gsk\u00f6rning", formatValue(getDouble("co2Landsvag", "value"), integerFormat,
                            emissionUnit));
                    removeEmptySubheading();
                    leave();
                }
                if (enter("emissioner")) {
                    addSubheading("Avgasutsl\u00e4pp");
                    addRow("Absorptionskoefficient",
                            formatValue(getDouble("absorptionskoefficient", "value"), fourDecimalFormat, null));
                    addRow("R\u00f6kt\u00e4thet", formatValue(getDouble("rok"), twoDecimalFormat, "m\u00b9"));
                    // The esc block has no heading of its own, so its rows fall under
                    // "Avgasutsläpp", which is removed afterwards if still empty.
                    addEmissions("esc", null, emissionUnit);
                    removeEmptySubheading();
                    addEmissions("euro5O6", "Avgasutsl\u00e4pp, typ 1 (euro 5/6) eller WHSC", emissionUnit);
                    addEmissions("whtc", "Avgasutsl\u00e4pp, WHTC", emissionUnit);
                    addEmissions("etc", "Avgasutsl\u00e4pp, ETC eller Typ II", emissionUnit);
                    leave();
                }
                // Drops the fuel's numbered heading when the item gave no rows.
                if (arrayLength() > 1) {
                    removeEmptySubheading();
                }
            }
            leave();
        }
        finishSection();
    }

    private void addDimensionsSection() {
        startSection("Dimensioner");
        if (enter("tekniskaData")) {
            if (enter("mattOchVikt")) {
                // Each group has its own subheading, which is dropped if none of its rows was
                // added.
                addSubheading("M\u00e5tt");
                addRow("L\u00e4ngd", formatValue(getInteger("langd"), integerFormat, "mm"));
                addRow("Bredd", formatValue(getInteger("bredd"), integerFormat, "mm"));
                addRow("H\u00f6jd", formatValue(getInteger("hojd"), integerFormat, "mm"));
                addRow("Lastutrymmets l\u00e4ngd", formatValue(getInteger("lastutrymmetsLangd"), integerFormat, "mm"));
                addRow("Fr\u00e4mre \u00f6verh\u00e4ng", formatValue(getInteger("overhangFram"), integerFormat, "mm"));
                addRow("Bakre \u00f6verh\u00e4ng", formatValue(getInteger("overhangBak"), integerFormat, "mm"));
                removeEmptySubheading();
                addSubheading("Vikt");
                addRow("Skattevikt", formatValue(getInteger("skattevikt"), integerFormat, "kg"));
                addRow("Tj\u00e4nstevikt", formatValue(getInteger("tjanstevikt"), integerFormat, "kg"));
                addRow("Totalvikt", formatValue(getInteger("totalvikt"), integerFormat, "kg"));
                addRow("Ursprunglig totalvikt", formatValue(getInteger("ursprungligTotalvikt"), integerFormat, "kg"));
                // For example a total weight of 2000 and a curb weight of 1500 give a "Max
                // lastvikt" of "500 kg". The row needs both values.
                Integer totalWeight = getInteger("totalvikt");
                Integer curbWeight = getInteger("tjanstevikt");
                if (totalWeight != null && curbWeight != null) {
                    addRow("Max lastvikt",
                            formatValue(Integer.valueOf(totalWeight.intValue() - curbWeight.intValue()),
                                    integerFormat, "kg"));
                }
                removeEmptySubheading();
                leave();
            }
            if (enter("karosseri")) {
                // Passenger counts use addIntegerRow, so they appear without grouping or unit.
                addSubheading("Passagerare");
                addIntegerRow("Antal passagerare", getInteger("antalPassagerare"));
                addIntegerRow("Antal sittande passagerare", getInteger("antalSittandePassagerare"));
                addIntegerRow("Antal b\u00e4ltade passagerare", getInteger("antalBaltadePassagerare"));
                addIntegerRow("Antal st\u00e5ende passagerare", getInteger("antalStaendePassagerare"));
                addIntegerRow("Antal tillg\u00e4ngliga rullstolsplatser",
                        getInteger("antalTillgangligaRullstolsplatser"));
                addIntegerRow("Antal passagerare, underv\u00e5ning", getInteger("antalPassagerareUndervaning"));
                addIntegerRow("Antal passagerare, \u00f6verv\u00e5ning", getInteger("antalPassagerareOvervaning"));
                addIntegerRow("Antal s\u00e4ten f\u00f6r stillast\u00e5ende fordon",
                        getInteger("antalSatenForStillastaendeFordon"));
                removeEmptySubheading();
                leave();
            }
            leave();
        }
        finishSection();
    }

    private void addTechnicalSection() {
        startSection("Teknik");
        if (enter("tekniskaData")) {
            if (enter("karosseri")) {
                addRow("Kaross", lowerCase(getString("karosseriKod")));
                addRow("Kaross till\u00e4gg", lowerCase(getString("karosseriKodTillagg")));
                addRow("Kaross s\u00e4rskilda \u00e4ndam\u00e5l", lowerCase(getString("karosseriKodSarskildaAndamal")));
                leave();
            }
            // Equipment codes are lower-cased and joined with ", ", and join then capitalizes the
            // first.
            addRow("Utrustning", lowerCaseAll(getStringArray("utrustningLista", "utrustningsKod")));
            leave();
        }
        if (enter("ovrigaUpplysningar")) {
            addRow("Krockkudde", getString("krockkudde"));
            addRow("Skyltformat fram", getString("skyltformatFram"));
            addRow("Skyltformat bak", getString("skyltformatBak"));
            leave();
        }
        // tekniskaData is entered again after ovrigaUpplysningar so that the wheel and axle rows
        // follow the plate rows.
        if (enter("tekniskaData")) {
            if (enter("motorOchDrivlina")) {
                addIntegerRow("Antal hjul", getInteger("antalHjul"));
                addIntegerRow("Antal axlar", getInteger("antalAxlar"));
                leave();
            }
            while (nextArrayItem("axelLista", "axel")) {
                // Every axle gets a heading. The second item, for example, gives "Axel 2" and
                // distance labels "2-3", meaning the distance to the following axle.
                addSubheading("Axel " + arrayIndex);
                addRow("Sp\u00e5rvidd", formatValue(getInteger("sparvidd"), integerFormat, "mm"));
                addRow("Max axelavst\u00e5nd axel " + arrayIndex + "-" + (arrayIndex + 1),
                        formatValue(getInteger("maxAxelavstand"), integerFormat, "mm"));
                addRow("Min axelavst\u00e5nd axel " + arrayIndex + "-" + (arrayIndex + 1),
                        formatValue(getInteger("minAxelavstand"), integerFormat, "mm"));
                addRow("D\u00e4ckdimension", getString("dackdimension"));
                addRow("F\u00e4lgdimension", getString("falgdimension"));
                addRow("Garanterat axel/boggitryck",
                        formatValue(getInteger("garanteratAxeltryck"), integerFormat, "kg"));
                addRow("Teknisk till\u00e5ten vikt, axel",
                        formatValue(getInteger("tekniskViktAxel"), integerFormat, "kg"));
                addRow("Teknisk till\u00e5ten vikt, axelgrupp",
                        formatValue(getInteger("tekniskViktAxelgrupp"), integerFormat, "kg"));
                addRow("Totalviktsf\u00f6rdelning",
                        formatValue(getInteger("totalviktsfordelning"), integerFormat, "kg"));
                // Removes the axle heading if none of its rows was added.
                removeEmptySubheading();
            }
            leave();
        }
        finishSection();
    }

    private void addAdditionsSection() {
        startSection("Till\u00e4gg");
        if (enter("tekniskaData")) {
            String text = getString("text");
            if (text != null) {
                // Free text is split on newlines into one untitled row per line; lines that are
                // empty after trimming are skipped by addRow.
                String[] lines = text.split("\n");
                int length = lines.length;
                for (int i = 0; i < length; i++) {
                    addRow(null, trim(lines[i]));
                }
            }
            // getStringArray returns an empty array rather than null, so a missing list skips the
            // loop; null entries are skipped by the check below.
            for (String codeText : getStringArray("textkodKlartextLista", "textkodKlartext")) {
                if (codeText != null) {
                    String[] lines = codeText.split("\n");
                    int length = lines.length;
                    for (int i = 0; i < length; i++) {
                        addRow(null, trim(lines[i]));
                    }
                }
            }
            leave();
        }
        finishSection();
    }

    /**
     * Adds the current section to the result if it has any entries.
     */
    private boolean finishSection() {
        // Returns whether the section was kept; the owner section uses this to decide on the
        // private-owner fallback.
        boolean added;
        if (!currentSection.rows.isEmpty()) {
            sections.add(currentSection);
            added = true;
        } else {
            added = false;
        }
        return added;
    }

    private void removeEmptySubheading() {
        // Removes only the last row, and only when it is a subheading with a null value, meaning
        // nothing was added after it. Each caller adds a subheading to the current section
        // beforehand, so the list is not empty here.
        int last = currentSection.rows.size() - 1;
        if (currentSection.rows.get(last).value == null) {
            currentSection.rows.remove(last);
        }
    }

    /**
     * Undoes the latest {@link #enter(String...)}; inside an array loop the current array item becomes the
     * current object again.
     */
    private void leave() {
        // Pops first and then peeks, so when no loop is active the object beneath the old top
        // becomes the base again.
        objectStack.pop();
        // arrayIndex - 1 is the item that nextArrayItem last made current.
        currentObject = currentArray != null ? currentArray.optJSONObject(arrayIndex - 1) : objectStack.peek();
    }

    private int arrayLength() {
        // Only meaningful inside a nextArrayItem loop, while currentArray is set.
        return currentArray.length();
    }
}

/*
 * Tests the vehicles database in two ways. It upgrades hand-built files of versions 1 and 2, and
 * it checks that user fields survive when a plate is stored again. Each old file is written
 * straight through SQLiteDatabase and stamped with its version. The first row() call then opens it
 * through the app's helper.
 */
package se.cydaza.fordonskoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;

import se.cydaza.fordonskoll.db.VehicleDao;
import se.cydaza.fordonskoll.db.VehicleDbHelper;

public class DatabaseTest extends AppTestBase {

    /** Writes a database of an older version, with rows of (license_number, date in seconds, type id, owner, source, notes). */
    private void oldDatabase(int version, Object[]... rows) {
        File file = app.getDatabasePath("vehicles");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Version 2 adds the source and notes columns, and both versions keep type as an integer.
        db.execSQL("CREATE TABLE vehicles (_id INTEGER PRIMARY KEY, license_number TEXT UNIQUE, is_favorite BOOLEAN,"
                + " is_history BOOLEAN, date INTEGER, model TEXT, type INTEGER, owner TEXT"
                + (version == 2 ? ", source INTEGER, notes TEXT)" : ")"));
        for (Object[] row : rows) {
            // Every row is a favourite and a history entry with model V70, and the array fills the
            // remaining placeholders in order.
            db.execSQL(version == 2
                    ? "INSERT INTO vehicles (license_number, is_favorite, is_history, date, model, type, owner, source, notes) VALUES (?, 1, 1, ?, 'V70', ?, ?, ?, ?)"
                    : "INSERT INTO vehicles (license_number, is_favorite, is_history, date, model, type, owner) VALUES (?, 1, 1, ?, 'V70', ?, ?)",
                    row);
        }
        // Sets the version number that the app's helper finds when it next opens the file.
        db.setVersion(version);
        db.close();
    }

    @Test
    public void upgradeFromVersion1KeepsEveryRowInMillisecondsWithTypeCodes() {
        oldDatabase(1, new Object[] { "ABC123", 1420113600, 2, "PRIVATPERSON" },
                new Object[] { "KLM456", 1561982400, 4, "ACME AB" });
        ContentValues abc = row("ABC123");
        // Dates stored in seconds must come back in milliseconds: 1420113600 is expected as
        // 1420113600000.
        assertEquals(1420113600000L, (long) abc.getAsLong("date"));
        // Integer types are expected as codes: 2 as LB and 4 as MC, and in the next test 11 as
        // BUSS.
        assertEquals("LB", abc.getAsString("type"));
        // The owner PRIVATPERSON is expected as null, while ACME AB is kept as it was.
        assertNull(abc.getAsString("owner"));
        assertEquals(1, (int) abc.getAsInteger("is_favorite"));
        assertEquals(0, (int) abc.getAsInteger("has_photo"));
        assertEquals("MC", row("KLM456").getAsString("type"));
        assertEquals("ACME AB", row("KLM456").getAsString("owner"));
    }

    @Test
    public void upgradeFromVersion2KeepsSourceOneRowsWithTheirNotes() {
        oldDatabase(2, new Object[] { "ABC123", 1420113600, 11, "ACME AB", 1, "Min bil" },
                new Object[] { "KLM456", 1561982400, 4, "ACME AB", 2, null });
        assertEquals("Min bil", row("ABC123").getAsString("notes"));
        assertEquals("BUSS", row("ABC123").getAsString("type"));
        // The row with source 2 is expected to be gone after the upgrade, while the source 1 row
        // keeps its notes.
        assertNull(row("KLM456"));
    }

    @Test
    public void lookingUpAgainKeepsFavouriteNotesAndId() throws Exception {
        Vehicle first = store("ABC123", true, false, 1);
        VehicleDao.setFavorite(app, first.id, true);
        ContentValues notes = new ContentValues();
        notes.put("notes", "Min bil");
        // Notes are written straight into the row, so the second store must keep a value it never
        // set.
        VehicleDbHelper.getInstance(app).getWritableDatabase().update("vehicles", notes, "_id=?",
                new String[] { String.valueOf(first.id) });

        // Storing the plate again with date 2 must reuse the id, keep the favourite flag and
        // notes, and take the new date.
        Vehicle again = store("ABC123", true, false, 2);
        assertEquals(first.id, again.id);
        Vehicle stored = VehicleDao.getVehicle(app, first.id);
        assertEquals(true, stored.isFavorite);
        assertEquals("Min bil", stored.notes);
        assertEquals(2, stored.date);
        assertEquals("ABC123", stored.data.getJSONObject("fordonsIdentifikation").getString("regNr"));

        // A Vehicle with no fields set must be refused with -1.
        assertEquals(-1, VehicleDao.saveVehicle(app, new Vehicle()));
    }
}

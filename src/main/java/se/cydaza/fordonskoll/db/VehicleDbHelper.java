/*
 * Opens the "vehicles" SQLite database at schema version 3 through one process-wide helper.
 * onCreate builds the table and two indexes that pair the history or favorite flag with date.
 * onUpgrade moves older databases forward in steps. Version 1 gains the source and notes columns
 * and marks every row source 1. Any database older than 3 is then rebuilt with the current schema,
 * keeping and converting only source 1 rows.
 */
package se.cydaza.fordonskoll.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import se.cydaza.fordonskoll.util.VehicleTypeMapper;

public class VehicleDbHelper extends SQLiteOpenHelper {
	public static final String TABLE_VEHICLES = "vehicles";
	public static final String KEY_ID = "_id";

	/**
	 * volatile makes the double-checked locking in getInstance publish a fully built helper to
	 * other threads.
	 */
	private static volatile VehicleDbHelper instance;

	private VehicleDbHelper(Context context) {
		super(context, "vehicles", null, 3);
	}

	/**
	 * Wraps the application context so the singleton does not hold on to an Activity; the context
	 * given on later calls is ignored.
	 */
	public static VehicleDbHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (VehicleDbHelper.class) {
				if (instance == null) {
					instance = new VehicleDbHelper(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		// onConfigure runs on every open, before onCreate or onUpgrade, so the foreign key setting
		// applies to those steps as well.
		db.setForeignKeyConstraintsEnabled(true);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// license_number is UNIQUE, so a second insert with the same number fails; VehicleDao
		// deletes by license number before inserting for this reason.
		db.execSQL("CREATE TABLE " + TABLE_VEHICLES + " ("
				+ KEY_ID + " INTEGER PRIMARY KEY,"
				+ "license_number TEXT UNIQUE,"
				+ "is_favorite BOOLEAN,"
				+ "is_history BOOLEAN,"
				+ "date INTEGER,"
				+ "notes TEXT,"
				+ "has_photo BOOLEAN,"
				+ "model TEXT,"
				+ "type TEXT,"
				+ "owner TEXT,"
				+ "year TEXT,"
				+ "data BLOB"
				+ ")");
		db.execSQL("CREATE INDEX ix_vehicles_is_history_date ON " + TABLE_VEHICLES + "(is_history,date)");
		db.execSQL("CREATE INDEX ix_vehicles_is_favorite_date ON " + TABLE_VEHICLES + "(is_favorite,date)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version 1 database gets source set to 1 on every row, so the version 3 step below
		// keeps all of them.
		if (oldVersion < 2) {
			db.execSQL("ALTER TABLE " + TABLE_VEHICLES + " ADD COLUMN source INTEGER");
			db.execSQL("ALTER TABLE " + TABLE_VEHICLES + " ADD COLUMN notes TEXT");
			ContentValues fields = new ContentValues();
			fields.put("source", 1);
			db.update(TABLE_VEHICLES, fields, null, null);
		}

		// The step renames, creates, copies and drops. The old indexes follow the renamed table
		// and are dropped with it, which frees their names for the CREATE INDEX statements at the
		// end.
		if (oldVersion < 3) {
			// Recreate the table and copy over only rows with source 1
			db.execSQL("ALTER TABLE vehicles RENAME TO vehicles_temp");
			db.execSQL("CREATE TABLE " + TABLE_VEHICLES + " ("
					+ KEY_ID + " INTEGER PRIMARY KEY,"
					+ "license_number TEXT UNIQUE,"
					+ "is_favorite BOOLEAN,"
					+ "is_history BOOLEAN,"
					+ "date INTEGER,"
					+ "notes TEXT,"
					+ "has_photo BOOLEAN,"
					+ "model TEXT,"
					+ "type TEXT,"
					+ "owner TEXT,"
					+ "year TEXT,"
					+ "data BLOB"
					+ ")");
			Cursor cursor = db.query("vehicles_temp", null, null, null, null, null, null);
			if (cursor != null) {
				try {
					int columnLicense = cursor.getColumnIndexOrThrow("license_number");
					int columnModel = cursor.getColumnIndexOrThrow("model");
					int columnOwner = cursor.getColumnIndexOrThrow("owner");
					int columnType = cursor.getColumnIndexOrThrow("type");
					int columnHistory = cursor.getColumnIndexOrThrow("is_history");
					int columnFavorite = cursor.getColumnIndexOrThrow("is_favorite");
					int columnNotes = cursor.getColumnIndexOrThrow("notes");
					int columnDate = cursor.getColumnIndexOrThrow("date");
					int columnSource = cursor.getColumnIndexOrThrow("source");

					// Rows with any other source are skipped. _id and data are not copied, so kept
					// rows get new ids, no JSON blob and has_photo false.
					while (cursor.moveToNext()) {
						int source = cursor.getInt(columnSource);
						if (source == 1) {
							ContentValues values = new ContentValues();
							values.put("license_number", cursor.getString(columnLicense));
							values.put("is_favorite", cursor.getInt(columnFavorite) == 1);
							values.put("is_history", cursor.getInt(columnHistory) == 1);
							// Example: a stored 90 becomes 90000.
							values.put("date", cursor.getLong(columnDate) * 1000); // Seconds to milliseconds
							values.put("notes", cursor.getString(columnNotes));
							values.put("has_photo", false);
							values.put("model", cursor.getString(columnModel));
							// The old integer type is stored as the text code that
							// VehicleTypeMapper returns.
							values.put("type", VehicleTypeMapper.toVehicleCode(cursor.getInt(columnType)));
							String owner = cursor.getString(columnOwner);
							// An owner of "PRIVATPERSON" becomes NULL, and any other value is
							// copied as is.
							if ("PRIVATPERSON".equals(owner)) {
								values.putNull("owner");
							} else {
								values.put("owner", owner);
							}
							db.insert(TABLE_VEHICLES, null, values);
						}
					}
				} finally {
					cursor.close();
				}
			}
			db.execSQL("DROP TABLE vehicles_temp");

			db.execSQL("CREATE INDEX ix_vehicles_is_history_date ON " + TABLE_VEHICLES + "(is_history,date)");
			db.execSQL("CREATE INDEX ix_vehicles_is_favorite_date ON " + TABLE_VEHICLES + "(is_favorite,date)");
		}
	}
}

/*
 * Reads and writes rows of the vehicles table owned by VehicleDbHelper, storing each vehicle's
 * full JSON gzip-compressed in the data column. saveVehicle goes through upsertVehicle, which
 * replaces a row while keeping the existing id, favorite flag and notes. getVehicle maps a row
 * back into a Vehicle. The bulk flag methods share updateVehicles, which matches ids with an IN
 * clause. Most writes send a local "VEHICLE_CHANGE" broadcast, sometimes with a "vehicle_id"
 * extra, so listeners can reload.
 */
package se.cydaza.fordonskoll.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import se.cydaza.fordonskoll.ImageUrls;
import se.cydaza.fordonskoll.Vehicle;
import se.cydaza.fordonskoll.util.GzipUtil;

public class VehicleDao {

	/**
	 * No broadcast when the result is -1, which upsertVehicle returns for null data, failed
	 * compression or a failed insert.
	 */
	public static long saveVehicle(Context context, Vehicle vehicle) {
		VehicleDbHelper dbHelper = VehicleDbHelper.getInstance(context);

		long vehicleId = upsertVehicle(dbHelper.getReadableDatabase(), vehicle);
		if (vehicleId >= 0) {
			Intent intent = new Intent("VEHICLE_CHANGE");
			intent.putExtra("vehicle_id", vehicleId);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
		return vehicleId;
	}

	/**
	 * Inside one transaction, finds the existing row, copies its _id, favorite flag and notes onto
	 * the caller's Vehicle, deletes it, and inserts a fresh row. Example: vehicle id -1 with plate
	 * "ABC123" and a stored row _id 7 marked favorite gives vehicle.id 7 and isFavorite true, then
	 * re-inserts the row as _id 7. The extra delete by license number clears any other row with
	 * that number, which the UNIQUE column would otherwise reject.
	 */
	public static long upsertVehicle(SQLiteDatabase db, final Vehicle vehicle) {
		long vehicleId = -1;
		if (vehicle.data != null) {
			byte[] compressedData = GzipUtil.compress(vehicle.data.toString());
			if (compressedData != null) {
				db.beginTransaction();
				try {
					String[] columns = new String[] {
							"_id",
							"is_favorite",
							"notes",
					};

					String selection = "license_number=?";
					String[] selectionArgs = new String[] { vehicle.licenseNumber };

					// A known id takes precedence over the license number for the lookup.
					if (vehicle.id >= 0) {
						selection = "_id=?";
						selectionArgs = new String[] { String.valueOf(vehicle.id) };
					}
					Cursor cursor = db.query(VehicleDbHelper.TABLE_VEHICLES, columns, selection, selectionArgs, null, null, null);

					if (cursor != null) {
						try {
							if (cursor.moveToFirst()) {
								// Preserve notes and favorite state if previously set
								vehicle.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
								// Only these three fields come from the stored row. Everything
								// else, such as isHistory and date, comes from the caller's
								// object.
								vehicle.isFavorite = cursor.getInt(cursor.getColumnIndexOrThrow("is_favorite")) == 1;
								vehicle.notes = cursor.getString(cursor.getColumnIndexOrThrow("notes"));
							}
						} finally  {
							cursor.close();
						}
					}

					if (vehicle.id >= 0) {
						db.delete(VehicleDbHelper.TABLE_VEHICLES, "_id=?", new String[] { String.valueOf(vehicle.id) });
					}
					db.delete(VehicleDbHelper.TABLE_VEHICLES, "license_number=?", new String[] { vehicle.licenseNumber });

					ContentValues values = new ContentValues();
					if (vehicle.id >= 0) {
						values.put("_id", vehicle.id);
					}
					values.put("license_number", vehicle.licenseNumber);
					values.put("is_favorite", vehicle.isFavorite);
					values.put("is_history", vehicle.isHistory);
					values.put("date", vehicle.date);
					values.put("notes", vehicle.notes);
					values.put("has_photo", vehicle.hasPhoto);
					values.put("model", vehicle.model);
					values.put("type", vehicle.type);
					values.put("owner", vehicle.owner);
					values.put("year", vehicle.year);
					values.put("data", compressedData);
					vehicleId = db.insert(VehicleDbHelper.TABLE_VEHICLES, null, values);
					// If any step above throws, endTransaction runs without this mark and both
					// deletes are rolled back.
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		}
		return vehicleId;
	}

	/**
	 * Returns null when no row has this id. When the blob is null, does not decompress or is not
	 * valid JSON, data stays null while the other fields are still filled. The type lookup uses
	 * getColumnIndex, which gives -1 rather than throwing when the column is absent.
	 */
	public static Vehicle getVehicle(Context context, long vehicleId) {
		VehicleDbHelper dbHelper = VehicleDbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(VehicleDbHelper.TABLE_VEHICLES, null, "_id=?", new String[] { String.valueOf(vehicleId) }, null, null, null);

		Vehicle vehicle = null;

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					vehicle = new Vehicle();
					vehicle.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					vehicle.licenseNumber = cursor.getString(cursor.getColumnIndexOrThrow("license_number"));
					vehicle.isFavorite = cursor.getInt(cursor.getColumnIndexOrThrow("is_favorite")) != 0;
					vehicle.isHistory = cursor.getInt(cursor.getColumnIndexOrThrow("is_history")) != 0;
					vehicle.date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
					vehicle.notes = cursor.getString(cursor.getColumnIndexOrThrow("notes"));
					vehicle.hasPhoto = cursor.getInt(cursor.getColumnIndexOrThrow("has_photo")) != 0;
					vehicle.model = cursor.getString(cursor.getColumnIndexOrThrow("model"));
					vehicle.type = cursor.getString(cursor.getColumnIndex("type"));
					vehicle.owner = cursor.getString(cursor.getColumnIndexOrThrow("owner"));
					vehicle.year = cursor.getString(cursor.getColumnIndexOrThrow("year"));

					byte[] bytes = cursor.getBlob(cursor.getColumnIndexOrThrow("data"));
					if (bytes != null) {
						String json = GzipUtil.decompress(bytes);
						if (json != null) {
							try {
								vehicle.data = new JSONObject(json);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} finally {
				cursor.close();
			}
		}

		return vehicle;
	}

	/**
	 * Clears the history flag on every row, and broadcasts without an id only if at least one row
	 * changed.
	 */
	public static void clearHistory(Context context) {
		SQLiteDatabase db = VehicleDbHelper.getInstance(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("is_history", false);
		int count = db.update(VehicleDbHelper.TABLE_VEHICLES, values, "is_history=1", null);
		if (count > 0) {
			Intent intent = new Intent("VEHICLE_CHANGE");
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	/**
	 * Broadcasts even when no row matched the id.
	 */
	public static void setHasPhoto(Context context, long vehicleId, boolean hasPhoto) {
		ContentValues values = new ContentValues();
		values.put("has_photo", hasPhoto);
		VehicleDbHelper.getInstance(context).getWritableDatabase().update(VehicleDbHelper.TABLE_VEHICLES, values, "_id=?", new String[] { String.valueOf(vehicleId) });
		Intent intent = new Intent("VEHICLE_CHANGE");
		intent.putExtra("vehicle_id", vehicleId);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Sets is_history to false for each listed id.
	 */
	public static void markAsHistory(Context context, long[] identifiers) {
		ContentValues values = new ContentValues(1);
		values.put("is_history", false);
		updateVehicles(context, identifiers, values);
	}

	/**
	 * The ids are longs appended directly into the SQL, so no selection arguments are needed; for
	 * example, [3, 8] gives "_id IN (3,8)". The broadcast carries no id and is sent only when a
	 * row changed.
	 */
	private static void updateVehicles(Context context, long[] identifiers, ContentValues values) {
		VehicleDbHelper dbHelper = VehicleDbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		StringBuilder where = new StringBuilder();
		where.append(VehicleDbHelper.KEY_ID).append(" IN (");
		for (int i = 0; i < identifiers.length; i++) {
			if (i > 0) {
				where.append(",");
			}
			where.append(identifiers[i]);
		}
		where.append(")");

		int changed = db.update(VehicleDbHelper.TABLE_VEHICLES, values, where.toString(), null);
		if (changed > 0) {
			Intent intent = new Intent("VEHICLE_CHANGE");
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	/**
	 * Photos are deleted first, for rows that are neither favorite nor history and have has_photo
	 * set, because the row delete removes the ids needed to find them. No broadcast is sent.
	 */
	public static void deleteNonFavorites(Context context) {
		VehicleDbHelper dbHelper = VehicleDbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		Cursor cursor = db.query(VehicleDbHelper.TABLE_VEHICLES,
				new String[] { VehicleDbHelper.KEY_ID },
				"is_favorite=0 AND is_history=0 AND has_photo=1",
				null, null, null, null);

		if (cursor != null) {
			try {
				int iKeyId = cursor.getColumnIndexOrThrow(VehicleDbHelper.KEY_ID);
				while (cursor.moveToNext()) {
					long id = cursor.getLong(iKeyId);
					ImageUrls.deletePhoto(context, id);
				}
			} finally {
				cursor.close();
			}
		}
		db.delete(VehicleDbHelper.TABLE_VEHICLES, "is_favorite=0 AND is_history=0", null);
	}

	/**
	 * Like setHasPhoto, this broadcasts with the id even when no row matched.
	 */
	public static void setFavorite(Context context, long identifier, boolean isFavorite) {
		ContentValues values = new ContentValues();
		values.put("is_favorite", isFavorite);
		VehicleDbHelper.getInstance(context).getWritableDatabase().update(VehicleDbHelper.TABLE_VEHICLES, values, "_id=?", new String[] { String.valueOf(identifier) });
		Intent intent = new Intent("VEHICLE_CHANGE");
		intent.putExtra("vehicle_id", identifier);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Shares updateVehicles, so the broadcast fires only if at least one listed row changed.
	 */
	public static void unfavorite(Context context, long[] identifiers) {
		ContentValues values = new ContentValues(1);
		values.put("is_favorite", false);
		updateVehicles(context, identifiers, values);
	}
}

/*
 * Downloads a vehicle's photo into a file named by the vehicle's id in the app's files directory,
 * and gives that file's Uri or deletes it. The address comes from NativeReader for index 2, and
 * NativeReader's header goes with the request.
 */
package se.cydaza.fordonskoll;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import se.cydaza.fordonskoll.util.GzipUtil;
import se.cydaza.fordonskoll.util.NativeReader;

/**
 * Each vehicle's photo is kept in a file of its own, named by the vehicle's id.
 */
public class ImageUrls {

	private static File photoFile(Context context, long vehicleId) {
		// For id 42 the file is photo_42, and forVehicle, fetchImage and deletePhoto all go
		// through this name.
		return new File(context.getFilesDir(), "photo_" + vehicleId);
	}

	public static Uri forVehicle(Context context, long vehicleId) {
		return Uri.fromFile(photoFile(context, vehicleId));
	}

	/**
	 * Downloads the vehicle's photo into its file; true only when a photo was stored.
	 */
	public static boolean fetchImage(Context context, Vehicle vehicle) {
		File file = photoFile(context, vehicle.id);
		InputStream is = null;
		OutputStream os = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(NativeReader.getUrl(context, vehicle.licenseNumber, 2)).openConnection();
			connection.setRequestProperty(NativeReader.getHeaderName(context), NativeReader.getHeaderValue(context));
			// Integer division keeps the status class: 200 and 204 give 2 and go on, while 404
			// gives 4 and returns false without touching the file.
			if ((connection.getResponseCode() / 100) != 2) {
				return false;
			}
			is = connection.getInputStream();
			os = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int read;
			// read returns -1 only at the end of the body, and each chunk is written as soon as it
			// is read.
			while ((read = is.read(buffer)) >= 0) {
				os.write(buffer, 0, read);
			}
			return true;
		} catch (IOException e) {
			// Removes a partly written file, so a failed download leaves no truncated photo
			// behind.
			file.delete();
			return false;
		} finally {
			GzipUtil.closeQuietly(is);
			GzipUtil.closeQuietly(os);
		}
	}

	public static void deletePhoto(Context context, long vehicleId) {
		photoFile(context, vehicleId).delete();
	}
}

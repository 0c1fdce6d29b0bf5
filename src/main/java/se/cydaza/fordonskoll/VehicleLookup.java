/*
 * Fetches a vehicle record as JSON from a remote service and merges its technical data into it.
 * fetchVehicle picks a path by the input's shape. A three-letter, three-digit plate fetches the
 * main record and the technical record in parallel. Any other input fetches the main record first,
 * then uses the registration number it reports to fetch the technical record. Every request goes
 * through requestJson, which sends the header pair from NativeReader, checks the status and
 * unwraps "response", or turns an "error" object into an ApiException. The merged result is also
 * passed to VehicleUploader on a background thread.
 */
package se.cydaza.fordonskoll;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

import se.cydaza.fordonskoll.util.GzipUtil;
import se.cydaza.fordonskoll.util.NativeReader;

public class VehicleLookup {

	/**
	 * Example: "ABC123" matches the pattern and goes to fetchByPlate, while "AB1234" goes to
	 * fetchByNumber. Any failed request or parse throws before the upload thread starts, so only a
	 * fully merged result is ever uploaded.
	 */
	public static JSONObject fetchVehicle(Context context, String licenseNumber) throws IOException, JSONException {
		final JSONObject result;
		if (licenseNumber.matches("[a-zA-Z]{3}[0-9]{3}")) {
			result = fetchByPlate(context, licenseNumber);
		} else {
			result = fetchByNumber(context, licenseNumber);
		}

		// The thread is never joined, so the upload neither delays the caller nor affects what it
		// gets back. It reads the same JSONObject instance that is returned.
		new Thread(new Runnable() {
			@Override
			public void run() {
				VehicleUploader.upload(result);
			}
		}).start();

		return result;
	}

	/**
	 * URL index 0 selects the main record and index 1 the technical record, and both are built
	 * from the plate as typed.
	 */
	private static JSONObject fetchByPlate(Context context, String licenseNumber) throws IOException, JSONException {
		String vehicleURL = NativeReader.getUrl(context, licenseNumber, 0);
		final String tekniskaURL = NativeReader.getUrl(context, licenseNumber, 1);
		String headerName = NativeReader.getHeaderName(context);
		String headerValue = NativeReader.getHeaderValue(context);

		// The technical request runs on the executor while the main request runs on this thread,
		// and future.get() below blocks until the executor's request is done.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<JSONObject> future = executor.submit(new Callable<JSONObject>() {
			@Override
			public JSONObject call() throws IOException, JSONException {
				return requestJson(tekniskaURL, headerName, headerValue);
			}
		});

		JSONObject vehicle = requestJson(vehicleURL, headerName, headerValue);

		JSONObject identification = vehicle.getJSONObject("fordonsIdentifikation");
		// The main record must carry a non-null regNr before the technical result is waited for;
		// otherwise the technical result is never read.
		if (identification.isNull("regNr")) {
			throw new ApiException("Could not extract license number from response");
		}

		try {
			JSONObject tekniskaData = future.get();
			vehicle.put("tekniskaData", tekniskaData.getJSONObject("tekniskaData"));
		} catch (InterruptedException | ExecutionException e) {
			throw new ApiException("Future was interrupted");
		}

		return vehicle;
	}

	/**
	 * Returns the "response" member of the body. The status check divides by 100, so 200 and 204
	 * pass, while 304 (3) and 404 (4) throw before the body is read.
	 */
	private static JSONObject requestJson(String url, String headerName, String headerValue) throws IOException, JSONException {
		URL u = new URL(url);
		HttpURLConnection connection = (HttpURLConnection)u.openConnection();
		connection.setRequestProperty(headerName, headerValue);
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setRequestProperty("Accept", "application/json");
		connection.setUseCaches(false);
		int code = connection.getResponseCode();
		if ((code / 100) != 2) {
			throw new ApiException("Server responded with response code " + code);
		}
		Reader reader = new InputStreamReader(connection.getInputStream());
		JSONObject json;
		try {
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[4096];
			int read;
			// The whole body is buffered until read returns -1, then parsed once.
			while ((read = reader.read(buffer)) >= 0) {
				sb.append(buffer, 0, read);
			}

			json = new JSONObject(sb.toString());

			// JSONObject.NULL.equals is true for a Java null, so a missing or non-object "error"
			// skips this branch.
			JSONObject error = json.optJSONObject("error");
			if (!JSONObject.NULL.equals(error)) {
				String hint = error.optString("message");
				hint = formatMessage(hint);
				// The exception carries the cleaned message as its hint, and temporary defaults to
				// true when the flag is absent.
				boolean temporary = error.optBoolean("temporary", true); // Assume temporary if omitted
				throw new ApiException("Response contained error: " + error.toString(), hint, temporary);
			}
			json = json.optJSONObject("response");
			if (JSONObject.NULL.equals(json)) {
				throw new ApiException("Vehicle was empty in response");
			}
		} finally {
			GzipUtil.closeQuietly(reader);
		}
		return json;
	}

	/**
	 * Splits on periods, drops the sentence equal to "Uppgifter kan inte lämnas" and any
	 * containing "kundtjänst", and rejoins the rest with ". ". Example: "A. Uppgifter kan inte
	 * lämnas. B." gives "A. B", because split drops the trailing empty part. A null or empty
	 * message is returned unchanged.
	 */
	private static String formatMessage(String message) {
		if (!TextUtils.isEmpty(message)) {
			String[] sentences = message.split("\\.");
			StringBuilder sb = new StringBuilder();

			for (String part : sentences) {
				part = part.trim();
				if (part.equals("Uppgifter kan inte lämnas")) {
					continue;
				} else if (part.contains("kundtjänst")) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append(". ");
				}
				sb.append(part);
			}
			message = sb.toString();
		}
		return message;
	}

	/**
	 * The two requests run one after the other, since the technical URL is built from the regNr in
	 * the first response rather than from the input. getString throws a JSONException if regNr is
	 * absent, and an empty value throws an ApiException.
	 */
	private static JSONObject fetchByNumber(Context context, String licenseNumber) throws IOException, JSONException {
		JSONObject result;
		String headerName = NativeReader.getHeaderName(context);
		String headerValue = NativeReader.getHeaderValue(context);
		String infoUrl = NativeReader.getUrl(context, licenseNumber, 0);
		result = requestJson(infoUrl, headerName, headerValue);
		JSONObject identification = result.getJSONObject("fordonsIdentifikation");
		String regNr = identification.getString("regNr");
		if (TextUtils.isEmpty(regNr)) {
			throw new ApiException("Could not extract license number from response");
		}

		String tekUrl = NativeReader.getUrl(context, regNr, 1);
		JSONObject tekniskaObj = requestJson(tekUrl, headerName, headerValue);
		result.put("tekniskaData", tekniskaObj.getJSONObject("tekniskaData"));

		return result;
	}

	/**
	 * Extends IOException, so callers that catch IOException also receive it. The one-argument
	 * form has a null hint and is not temporary.
	 */
	public static class ApiException extends IOException {
		private final String hint;
		private final boolean temporary;

		public ApiException(String message) {
			super(message);
			hint = null;
			temporary = false;
		}

		public ApiException(String message, String hint, boolean temporary) {
			super(message);
			this.hint = hint;
			this.temporary = temporary;
		}

		public String getHint() {
			return hint;
		}

		public boolean isTemporary() {
			return temporary;
		}
	}
}

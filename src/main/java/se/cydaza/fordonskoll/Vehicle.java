package se.cydaza.fordonskoll;

import org.json.JSONObject;

/**
 * A vehicle as stored in the vehicles table; data is the service's JSON for it.
 */
public class Vehicle {
	public long id = -1;
	public String licenseNumber;
	public boolean isFavorite;
	public boolean isHistory;
	public long date;
	public String notes;
	public boolean hasPhoto;
	public String model;
	public String type;
	public String owner;
	public String year;
	public JSONObject data;
}

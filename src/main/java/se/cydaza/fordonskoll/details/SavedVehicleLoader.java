package se.cydaza.fordonskoll.details;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

import se.cydaza.fordonskoll.Vehicle;
import se.cydaza.fordonskoll.db.VehicleDao;

/**
 * A loader that reads a single {@link se.cydaza.fordonskoll.Vehicle} from the database and
 * parses its details into {@link DetailSection}s with {@link VehicleDetailsParser}.
 */
public class SavedVehicleLoader extends AsyncTaskLoader {
    /**
     * The last delivered result, cached so it can be delivered again without reloading.
     */
    private VehicleResult result;
    private final long vehicleId;

    public SavedVehicleLoader(Context context, long vehicleId) {
        super(context);
        this.vehicleId = vehicleId;
    }

    public void setResult(VehicleResult result) {
        this.result = result;
        super.deliverResult(result);
    }

    /**
     * Every delivery goes through setResult so the cache stays current.
     */
    @Override
    public void deliverResult(Object data) {
        setResult((VehicleResult) data);
    }

    @Override
    public Object loadInBackground() {
        return loadVehicle();
    }

    /**
     * A cached result is delivered at once; a reload follows when nothing is cached or takeContentChanged() reports
     * true.
     */
    @Override
    protected void onStartLoading() {
        // deliver result where we still hold the old dataset.
        if (result != null) {
            setResult(result);
        }

        // forceLoad if any changes
        if (result == null || takeContentChanged()) {
            forceLoad();
        }
    }

    /**
     * Load vehicle from the database.
     *
     * @return a {@link se.cydaza.fordonskoll.details.SavedVehicleLoader.VehicleResult} containing the vehicle
     * and the pre-parsed {@link se.cydaza.fordonskoll.details.DetailSection}s
     */
    public VehicleResult loadVehicle() {
        Vehicle vehicle = VehicleDao.getVehicle(getContext(), vehicleId);
        if (vehicle == null) {
            // Both fields stay null when no vehicle matches the id, so callers must check vehicle
            // before reading groups.
            return new VehicleResult();
        } else {
            VehicleResult vehicleResult = new VehicleResult();
            vehicleResult.vehicle = vehicle;
            // Details are parsed here once, so callers receive ready-made sections.
            vehicleResult.groups = new VehicleDetailsParser().parse(vehicle.data);
            return vehicleResult;
        }
    }

    public static class VehicleResult {
        /**
         * Vehicle found or null if a vehicle wasn't found.
         */
        Vehicle vehicle;

        /**
         * Grouped vehicle information.
         */
        List<DetailSection> groups;
    }
}

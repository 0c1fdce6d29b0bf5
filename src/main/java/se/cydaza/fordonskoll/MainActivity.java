/*
 * On creation it queues a cleanup of stored vehicles on a background pool, then wires the plate
 * field so a valid plate opens the details screen. A vehicle picked in the list opens the same
 * screen with both its stored id and its plate.
 */
package se.cydaza.fordonskoll;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import se.cydaza.fordonskoll.db.VehicleDao;
import se.cydaza.fordonskoll.details.VehicleDetailsActivity;
import se.cydaza.fordonskoll.list.VehicleListFragment;
import se.cydaza.fordonskoll.util.VehicleInfoLoader;

/**
 * The start: the search history and favourites, and a field to look up a plate.
 */
public class MainActivity extends BaseActivity implements VehicleListFragment.OnVehicleSelectedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Vehicles that have left both lists lose their rows and photos.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread on AsyncTask's shared pool, so the screen appears
				// without waiting for it.
				VehicleDao.deleteNonFavorites(getApplicationContext());
			}
		});

		final EditText plateEdit = (EditText) findViewById(R.id.plate_edit);
		plateEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String plate = plateEdit.getText().toString().trim();
				// Any editor action, not only search, lands here. Invalid text puts an error on
				// the field and opens nothing.
				if (VehicleInfoLoader.isValidPlate(plate)) {
					Intent intent = new Intent(MainActivity.this, VehicleDetailsActivity.class);
					// Only the plate is passed here, unlike onVehicleSelected, which also passes
					// the stored id.
					intent.putExtra("LICENSE_NUMBER", plate);
					startActivity(intent);
				} else {
					plateEdit.setError(getString(R.string.invalid_plate));
				}
				// Returning true consumes the action whether or not the plate was valid.
				return true;
			}
		});
	}

	@Override
	public void onVehicleSelected(long vehicle, String licenseNumber) {
		Intent intent = new Intent(this, VehicleDetailsActivity.class);
		intent.putExtra("ID", vehicle);
		intent.putExtra("LICENSE_NUMBER", licenseNumber);
		startActivity(intent);
	}
}

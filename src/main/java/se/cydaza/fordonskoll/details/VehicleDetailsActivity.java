/*
 * Hosts the vehicle details fragment, built from the intent extras. With an ID extra the fragment
 * gets both the ID and the license number; otherwise it gets only the license number. Toolbar home
 * navigation finishes the activity.
 */
package se.cydaza.fordonskoll.details;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import se.cydaza.fordonskoll.BaseActivity;
import se.cydaza.fordonskoll.R;

public class VehicleDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_vehicle_details);
        // The extras are assumed to be present, since args is used without a null check.
        final Bundle args = getIntent().getExtras();
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing one, and adding another would stack a duplicate.
        if (bundle == null) {
            final VehicleDetailsFragment fragment;
            if (args.containsKey("ID")) {
                fragment = VehicleDetailsFragment.newInstance(args.getLong("ID"),
                        args.getString("LICENSE_NUMBER"));
            } else {
                fragment = VehicleDetailsFragment.newInstanceForLicense(args.getString("LICENSE_NUMBER"));
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.details_container, fragment, "detailFragment");
            transaction.commit();
        }
        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Home simply finishes, returning to whatever screen launched this activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }
}

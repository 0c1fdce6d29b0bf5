package se.cydaza.fordonskoll;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * The screens' base activity.
 */
public class BaseActivity extends AppCompatActivity {

	/**
	 * Makes the layout's toolbar, where it has one, the action bar with an up button.
	 */
	protected void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
}

/*
 * Runs MainActivity under Robolectric against the stub service for a fixed stretch of looper time,
 * then walks the decor view recursively and prints each visible widget as a line of text. The
 * service stops in the finally block even if start-up throws.
 */
package se.cydaza.fordonskoll;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.cydaza.fordonskoll.stubs.VehicleService;

/**
 * The start: opens the launcher activity under Robolectric, the Android host here, with the stub
 * vehicle service of stubs/ running, and prints what the main screen shows. README names the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        VehicleService service = new VehicleService(new File("stubs/vehicles"), 0);
        System.setProperty("fordonskoll.service", service.getAddress());
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Each of the twenty rounds sleeps 10 ms of real time for background threads and
            // advances the main looper by 100 ms, which comes to 2 s of looper time.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            show(main.getWindow().getDecorView());
        } finally {
            service.stop();
        }
    }

    private static void show(View view) {
        // An invisible view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The order of checks matters: EditText is a TextView, and Spinner and ListView are
        // ViewGroups, so the narrower types are tested first.
        if (view instanceof Spinner) {
            System.out.println("[" + ((Spinner) view).getSelectedItem() + " v]");
        } else if (view instanceof EditText) {
            System.out.println("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                // Rows are built fresh from the adapter instead of read from the list's children,
                // and each row is followed by a -- line.
                show(list.getAdapter().getView(i, null, list));
                System.out.println("--");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

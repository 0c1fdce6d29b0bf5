/*
 * End-to-end tests of plate look-ups from the main screen, run against the stub service or
 * one-answer servers. They cover the stored row, the details tabs, error dialogs and retry, the
 * favourite toggle, pull-to-refresh, the owner SMS, and the photo in the list and on the details
 * screen. The helpers wait for tabs or the newest alert dialog through waitUntil. They click
 * dialog buttons and then idle the main looper so the click's handler runs.
 */
package se.cydaza.fordonskoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.cydaza.fordonskoll.db.VehicleDao;
import se.cydaza.fordonskoll.details.VehicleDetailsActivity;
import se.cydaza.fordonskoll.list.CircleBackgroundDrawable;
import se.cydaza.fordonskoll.util.GzipUtil;

public class LookupTest extends AppTestBase {

    private static TabLayout tabs(VehicleDetailsActivity details) throws InterruptedException {
        TabLayout tabs = details.findViewById(R.id.tab_layout);
        waitUntil(() -> tabs.getTabCount() > 0);
        return tabs;
    }

    private static AlertDialog errorDialog() throws InterruptedException {
        // Waits for any alert dialog, not a particular one, so a test that expects a second dialog
        // must reset ShadowAlertDialog or compare against the first.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks a dialog button; the dialog hands the click on through the main looper. */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lookUpPlateStoresAndShowsTheVehicle() throws Exception {
        VehicleDetailsActivity details = search("ABC123");
        TabLayout tabs = tabs(details);
        // The plate is shown with a space after the letters, ABC123 as ABC 123.
        assertEquals("ABC 123", ((Toolbar) details.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Översikt", tabs.getTabAt(0).getText());
        assertEquals("Drivlina", tabs.getTabAt(8).getText());
        RecyclerView rows = ((ViewPager) details.findViewById(R.id.view_pager)).findViewById(R.id.recycler_view);
        assertTrue(rows.getAdapter().getItemCount() > 5);

        ContentValues row = row("ABC123");
        assertEquals("VOLVO", row.getAsString("model"));
        assertEquals("PB", row.getAsString("type"));
        assertEquals("EXEMPELBOLAGET I NORR AB", row.getAsString("owner"));
        assertEquals("2015", row.getAsString("year"));
        assertEquals(1, (int) row.getAsInteger("is_history"));
        assertTrue(row.getAsLong("date") > 0);
        // The data column holds the JSON compressed, so it is decompressed before parsing.
        JSONObject data = new JSONObject(GzipUtil.decompress(row.getAsByteArray("data")));
        assertEquals(1969, data.getJSONObject("tekniskaData").getJSONObject("motorOchDrivlina").getInt("slagvolym"));
        assertEquals(View.GONE, details.findViewById(R.id.owner_button).getVisibility());
    }

    @Test
    public void lookUpPersonalPlateFindsTheVehicleByNumber() throws Exception {
        VehicleDetailsActivity details = search("RESAN1");
        tabs(details);
        assertEquals("DEF 789", ((Toolbar) details.findViewById(R.id.toolbar)).getTitle());
        // Searching the personal plate must store a history row under the number DEF789, with
        // technical data included.
        assertEquals(1, (int) row("DEF789").getAsInteger("is_history"));
        assertTrue(new JSONObject(GzipUtil.decompress(row("DEF789").getAsByteArray("data"))).has("tekniskaData"));
    }

    @Test
    public void unknownPlateShowsTheServiceHintAndOkCloses() throws Exception {
        VehicleDetailsActivity details = search("XYZ999");
        AlertDialog dialog = errorDialog();
        assertEquals("Det finns inget fordon med beteckningen XYZ999", shadowOf(dialog).getMessage());
        // For an unknown plate only the positive button shows, and pressing it finishes the
        // details screen without storing a row.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(details.isFinishing());
        assertNull(row("XYZ999"));
    }

    @Test
    public void serviceErrorsOfferRetry() throws Exception {
        // Each entry holds a status code, a body and the expected message. The service's own
        // message appears without its final full stop, while an empty error and a 401 both get the
        // same general text.
        String[][] answers = {
                { "200", "{\"error\": {\"message\": \"Tjänsten är tillfälligt stängd.\", \"temporary\": true}}", "Tjänsten är tillfälligt stängd" },
                { "200", "{\"error\": {}}", "Tjänsten kunde inte svara just nu." },
                { "401", "", "Tjänsten kunde inte svara just nu." },
        };
        for (String[] answer : answers) {
            HttpServer server = answering(Integer.parseInt(answer[0]), answer[1]);
            try {
                search("ABC123");
                AlertDialog dialog = errorDialog();
                assertEquals(answer[2], shadowOf(dialog).getMessage());
                assertEquals("Försök igen", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
                dialog.dismiss();
                // Clears the recorded dialog so the next round's errorDialog waits for a new one
                // instead of returning this one.
                ShadowAlertDialog.reset();
            } finally {
                // The next round's answering points the property at its own server.
                server.stop(0);
            }
        }
    }

    @Test
    public void connectionErrorRetryLoadsOnceTheServiceIsBack() throws Exception {
        int closedPort;
        // Binds a free port and closes it at once, so nothing should be listening there when the
        // search connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("fordonskoll.service", "http://127.0.0.1:" + closedPort);
        VehicleDetailsActivity details = search("ABC123");
        AlertDialog dialog = errorDialog();
        assertEquals("Kunde inte ansluta. Kontrollera din internetanslutning.", shadowOf(dialog).getMessage());

        // Restoring the stub before retry lets the same activity load and show its tabs.
        System.setProperty("fordonskoll.service", service.getAddress());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        tabs(details);
        assertFalse(details.isFinishing());
    }

    @Test
    public void favouriteToggleIsStoredAndSwitchesTheIcon() throws Exception {
        VehicleDetailsActivity details = search("ABC123");
        tabs(details);
        Toolbar toolbar = details.findViewById(R.id.toolbar);
        MenuItem favorite = toolbar.getMenu().findItem(R.id.action_favorite);
        assertTrue(favorite.isVisible());
        assertEquals("Lägg till som favorit", favorite.getTitle());
        // The outline star shows while the vehicle is not yet a favourite.
        assertEquals(R.drawable.ic_star_outline_white_24dp, shadowOf(favorite.getIcon()).getCreatedFromResId());

        toolbar.getMenu().performIdentifierAction(R.id.action_favorite, 0);
        // The new title marks the toggle as done, and only then are the filled star and the stored
        // flag checked.
        waitUntil(() -> "Ta bort från favoriter".contentEquals(favorite.getTitle()));
        assertEquals(R.drawable.ic_star_white_24dp, shadowOf(favorite.getIcon()).getCreatedFromResId());
        assertEquals(1, (int) row("ABC123").getAsInteger("is_favorite"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Spinner) main.findViewById(R.id.filter_spinner)).setSelection(1);
        ListView list = main.findViewById(android.R.id.list);
        waitUntil(() -> list.getCount() == 1);
        assertEquals((long) row("ABC123").getAsLong("_id"), list.getItemIdAtPosition(0));
    }

    @Test
    public void pullToRefreshFetchesAgainAndKeepsTheFavourite() throws Exception {
        VehicleDetailsActivity details = search("ABC123");
        tabs(details);
        ContentValues before = row("ABC123");
        VehicleDao.setFavorite(app, before.getAsLong("_id"), true);
        // The short sleep makes the refreshed date, in milliseconds, strictly later than the
        // first.
        Thread.sleep(5);

        SwipeRefreshLayout swipe = details.findViewById(R.id.swipe_refresh_layout);
        // The refresh listener is read from SwipeRefreshLayout's private field and called directly
        // in place of a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertTrue(swipe.isRefreshing());
        // Refreshing must end and the stored date must grow, while the _id and the favourite flag
        // stay the same.
        waitUntil(() -> !swipe.isRefreshing() && row("ABC123").getAsLong("date") > before.getAsLong("date"));
        ContentValues after = row("ABC123");
        assertEquals(before.getAsLong("_id"), after.getAsLong("_id"));
        assertEquals(1, (int) after.getAsInteger("is_favorite"));
    }

    @Test
    public void ownerSmsGoesTo72503WithThePlate() throws Exception {
        // The owner button is shown for KLM456, unlike ABC123 in the first test.
        VehicleDetailsActivity details = search("KLM456");
        tabs(details);
        View ownerButton = details.findViewById(R.id.owner_button);
        assertEquals(View.VISIBLE, ownerButton.getVisibility());

        ownerButton.performClick();
        // errorDialog waits for any dialog, here the one the owner button opens.
        AlertDialog dialog = errorDialog();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent sms = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:72503", sms.getDataString());
        // The SMS goes to the fixed address 72503 and carries the plate as its body.
        assertEquals("KLM456", sms.getStringExtra("sms_body"));

        // From here the shadow throws on startActivity when no activity handles the intent, so a
        // toast is expected instead of an SMS.
        shadowOf(app).checkActivities(true);
        ownerButton.performClick();
        // Waits for a dialog other than the one already clicked.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        click((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Det finns ingen app som kan skicka SMS", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoShowsWithTheScrimAndAsAnAvatar() throws Exception {
        search("ABC123");
        // Waits for the download without running the main looper: the look-up's own screen may
        // show the vehicle before the photo is stored, and registers for changes only after that.
        for (int i = 0; i < 1000 && (row("ABC123") == null || row("ABC123").getAsInteger("has_photo") != 1); i++) {
            Thread.sleep(10);
        }
        // Stored directly with no photo download, so the two avatar kinds can be compared.
        store("KLM456", true, false, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(android.R.id.list);
        waitUntil(() -> list.getCount() == 2);
        // Row 0 must show the downloaded photo as a bitmap, and row 1, without a photo, a
        // CircleBackgroundDrawable.
        ImageView photo = list.getAdapter().getView(0, null, list).findViewById(R.id.avatar_image);
        waitUntil(() -> photo.getDrawable() instanceof BitmapDrawable);
        Bitmap avatar = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // The avatar is expected to be 90 by 90 pixels, square as the crop makes it.
        assertEquals(90, avatar.getWidth());
        assertEquals(90, avatar.getHeight());
        ImageView icon = list.getAdapter().getView(1, null, list).findViewById(R.id.avatar_image);
        assertTrue(icon.getDrawable() instanceof CircleBackgroundDrawable);

        // Clicking row 0 records a details intent, which is then built into an activity here.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
        VehicleDetailsActivity details = Robolectric.buildActivity(VehicleDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ImageView image = details.findViewById(R.id.vehicle_image);
        waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap header = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The centre pixel must equal rgb(0, 121, 107), while the top-centre pixel must differ
        // from it.
        int middle = header.getPixel(header.getWidth() / 2, header.getHeight() / 2);
        assertEquals(Color.rgb(0, 121, 107), middle);
        assertNotEquals(middle, header.getPixel(header.getWidth() / 2, 0));
    }
}

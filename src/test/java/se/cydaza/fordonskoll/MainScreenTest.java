/*
 * Drives MainActivity under Robolectric to check the vehicle list screen: the history/favourites
 * spinner, plate validation, row contents and order, opening a stored vehicle, clearing history,
 * multi-select deletion, empty states and pruning at start. Each test seeds the database through
 * the base class's store, then start builds the activity and waits until the list holds the
 * expected row count, and showCategory switches the spinner and waits again. Assertions read rows
 * by rendering adapter views and read database state through row. The waits come before any
 * reading because the list fills after the activity is set up.
 */
package se.cydaza.fordonskoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import se.cydaza.fordonskoll.db.VehicleDao;
import se.cydaza.fordonskoll.details.VehicleDetailsActivity;

public class MainScreenTest extends AppTestBase {

    /**
     * Replaced by each start call, so after a second start these refer to the new activity and its
     * list.
     */
    private MainActivity main;
    private ListView list;

    /**
     * With zero rows a count of 0 alone would also hold before loading finishes, so the wait also
     * requires the empty view to be visible.
     */
    private void start(int rows) throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(android.R.id.list);
        waitUntil(() -> list.getAdapter() != null && list.getCount() == rows
                && (rows > 0 || main.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE));
    }

    private String text(int position, int id) {
        // Renders a fresh row view with no view to recycle, so the text reflects the adapter's
        // current data at that position.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private void showCategory(int position, int rows) throws InterruptedException {
        ((Spinner) main.findViewById(R.id.filter_spinner)).setSelection(position);
        // Waiting on the count is what tells the filter change has taken effect.
        waitUntil(() -> list.getCount() == rows);
    }

    @Test
    public void mainScreenShowsHistorySpinnerAndPlateField() throws Exception {
        // Judging by the assertions, store takes the plate, whether it is in history, whether it
        // is a favourite, and a value that orders history.
        store("ABC123", true, false, 1);
        start(1);
        Spinner spinner = main.findViewById(R.id.filter_spinner);
        assertEquals(2, spinner.getCount());
        assertEquals("Sökhistorik", spinner.getSelectedItem());
        assertEquals("Favoriter", spinner.getItemAtPosition(1));
        assertEquals(View.GONE, main.findViewById(R.id.empty_view).getVisibility());
        assertEquals("Registreringsnummer", ((EditText) main.findViewById(R.id.plate_edit)).getHint());
    }

    @Test
    public void invalidPlateShowsTheFieldErrorAndOpensNothing() throws Exception {
        start(0);
        assertNull(search(main, "ab!"));
        assertEquals("Ogiltigt registreringsnummer", ((EditText) main.findViewById(R.id.plate_edit)).getError());
    }

    @Test
    public void historyListsNewestFirstWithModelYearAndOwner() throws Exception {
        store("KLM456", true, false, 1000);
        store("ABC123", true, false, 2000);
        store("DEF789", false, true, 3000);
        // Only two rows, because DEF789 is stored as a favourite only and stays out of history.
        start(2);
        // ABC123 has the larger ordering value (2000 against 1000), so newest first puts it at
        // position 0, shown spaced as a plate.
        assertEquals("ABC 123", text(0, R.id.license_number_text));
        assertEquals("Volvo, 2015", text(0, R.id.model_text));
        assertEquals("Exempelbolaget I Norr AB", text(0, R.id.owner_text));
        assertEquals("KLM 456", text(1, R.id.license_number_text));
        assertEquals("Privatperson", text(1, R.id.owner_text));
    }

    @Test
    public void favouritesAreSortedByPlateAndRememberedAtTheNextStart() throws Exception {
        store("KLM456", false, true, 1);
        store("DEF789", false, true, 2);
        store("ABC123", true, false, 3);
        start(1);
        // Favourites holds KLM456 and DEF789; sorting by plate puts DEF 789 first even though it
        // was stored later.
        showCategory(1, 2);
        assertEquals("DEF 789", text(0, R.id.license_number_text));
        assertEquals("KLM 456", text(1, R.id.license_number_text));

        // A fresh activity opening on Favoriter with two rows shows the chosen category is kept
        // across starts.
        start(2);
        assertEquals("Favoriter", ((Spinner) main.findViewById(R.id.filter_spinner)).getSelectedItem());
        assertEquals("DEF 789", text(0, R.id.license_number_text));
    }

    @Test
    public void tappingARowOpensTheStoredVehicle() throws Exception {
        Vehicle stored = store("KLM456", true, false, 1);
        start(1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(stored.id, intent.getLongExtra("ID", -1));
        // The extra carries the plate as stored, unformatted, while the details toolbar shows it
        // spaced.
        assertEquals("KLM456", intent.getStringExtra("LICENSE_NUMBER"));

        // Points the service address at port 1 on the loopback address before the details screen
        // is built.
        System.setProperty("fordonskoll.service", "http://127.0.0.1:1");
        VehicleDetailsActivity details = Robolectric.buildActivity(VehicleDetailsActivity.class, intent).setup().get();
        TabLayout tabs = details.findViewById(R.id.tab_layout);
        waitUntil(() -> tabs.getTabCount() > 0);
        assertEquals("KLM 456", ((Toolbar) details.findViewById(R.id.toolbar)).getTitle());
        // No alert dialog may be showing once the tabs exist.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void clearHistoryAfterConfirming() throws Exception {
        store("ABC123", true, true, 1);
        store("KLM456", true, false, 2);
        start(2);
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_clear_history, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Vill du rensa sökhistoriken?", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> list.getCount() == 0);
        // ABC123 was also a favourite, so clearing history leaves its favourite flag set.
        assertEquals(1, (int) row("ABC123").getAsInteger("is_favorite"));
    }

    @Test
    public void longPressSelectsSeveralAndDeletesThem() throws Exception {
        store("ABC123", true, true, 1);
        store("KLM456", true, true, 2);
        store("DEF789", true, false, 3);
        start(3);
        // The long press starts the list's choice mode with row 0 checked; the next line checks a
        // second row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
        list.setItemChecked(1, true);
        // ListView exposes no public getter for its contextual action mode, so the test reads
        // AbsListView's private field.
        Field field = android.widget.AbsListView.class.getDeclaredField("mChoiceActionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(list);
        assertEquals("2 fordon markerade", mode.getTitle());
        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        waitUntil(() -> list.getCount() == 1);
        // Rows 0 and 1 were DEF789 (value 3) and KLM456 (value 2), so only ABC 123 is left in
        // history.
        assertEquals("ABC 123", text(0, R.id.license_number_text));
        // DEF789 was history-only; after deletion its row still exists with the history flag
        // cleared.
        assertEquals(0, (int) row("DEF789").getAsInteger("is_history"));

        // ABC123 and KLM456 are both favourites; plate order puts ABC123 at position 0.
        showCategory(1, 2);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
        mode = (ActionMode) field.get(list);
        // A single selection uses the singular title form.
        assertEquals("1 fordon markerat", mode.getTitle());
        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        waitUntil(() -> list.getCount() == 1);
        assertEquals(0, (int) row("ABC123").getAsInteger("is_favorite"));
        // Deleting from favourites clears only the favourite flag and keeps the vehicle in
        // history.
        assertEquals(1, (int) row("ABC123").getAsInteger("is_history"));
    }

    @Test
    public void emptyListsShowTheirOwnTextAndImage() throws Exception {
        start(0);
        TextView text = main.findViewById(R.id.empty_text);
        ImageView image = main.findViewById(R.id.empty_image);
        assertEquals("Du har inte sökt på något fordon än", text.getText());
        assertEquals(R.drawable.ic_empty_history, shadowOf(image.getDrawable()).getCreatedFromResId());
        showCategory(1, 0);
        assertEquals("Du har inga favoriter än", text.getText());
        assertEquals(R.drawable.ic_empty_favorites, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void startRemovesVehiclesInNeitherListWithTheirPhotos() throws Exception {
        // Stored in neither history nor favourites.
        Vehicle gone = store("ABC123", false, false, 1);
        store("KLM456", false, true, 2);
        File photo = new File(ImageUrls.forVehicle(app, gone.id).getPath());
        // Creates an empty file at the vehicle's photo path so its removal can be observed.
        new FileOutputStream(photo).close();
        VehicleDao.setHasPhoto(app, gone.id, true);
        start(0);
        // The row and the photo file are removed after the activity starts, so the test polls for
        // both.
        waitUntil(() -> row("ABC123") == null && !photo.exists());
        assertNotNull(row("KLM456"));
    }
}

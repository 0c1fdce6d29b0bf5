/*
 * Base for Robolectric tests that drive the app against either the stub vehicle service or a
 * server with one fixed answer. The fordonskoll.service system property picks which one. Before
 * each test the property points back at the shared stub. After each test, the database helper and
 * LocalBroadcastManager singletons are closed and cleared by reflection. Helpers search a plate
 * from the main screen, run the main looper until a condition holds, store stub records and read
 * raw rows.
 */
package se.cydaza.fordonskoll;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.cydaza.fordonskoll.db.VehicleDao;
import se.cydaza.fordonskoll.db.VehicleDbHelper;
import se.cydaza.fordonskoll.details.VehicleDetailsActivity;
import se.cydaza.fordonskoll.stubs.VehicleService;
import se.cydaza.fordonskoll.util.VehicleInfoLoader;

/**
 * Runs each test against the stub vehicle service of stubs/, with the app's singletons fresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Created on the first test that finds it null and reused after that; nothing here stops it.
     */
    protected static VehicleService service;
    protected Application app;

    @Before
    public void startService() throws Exception {
        if (service == null) {
            service = new VehicleService(new File("stubs/vehicles"), 0);
        }
        // Set again before every test, because answering and some tests point the property
        // elsewhere.
        System.setProperty("fordonskoll.service", service.getAddress());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void resetSingletons() throws Exception {
        // Closes the open database before the singleton is dropped, so the next getInstance opens
        // a new helper.
        VehicleDbHelper.getInstance(app).close();
        clearStatic(VehicleDbHelper.class, "instance");
        // The field names must match the classes' private statics, or getDeclaredField throws and
        // the test fails in teardown.
        clearStatic(LocalBroadcastManager.class, "mInstance");
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper, while the app's threads work, until done holds. */
    protected static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds, about 10 s of sleep and 100 s of looper time, before the closing
        // assertion fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Serves one fixed answer on every address, for the service's answers the stub records don't give. */
    protected static HttpServer answering(int code, String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the property.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The header carries the body's byte length after UTF-8 encoding, not its character
            // count.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // This replaces the stub's address until the next startService, and the caller must stop
        // the returned server.
        System.setProperty("fordonskoll.service", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** Types the plate into the main screen's field and searches; the details it opens, if any. */
    protected static VehicleDetailsActivity search(MainActivity main, String plate) {
        EditText field = main.findViewById(R.id.plate_edit);
        field.setText(plate);
        // Fires the field's editor action listener, so a valid plate records a started details
        // activity on the shadow.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Null when nothing was started, as for an invalid plate.
        return intent == null ? null : Robolectric.buildActivity(VehicleDetailsActivity.class, intent).setup().get();
    }

    protected static VehicleDetailsActivity search(String plate) {
        VehicleDetailsActivity details = search(Robolectric.buildActivity(MainActivity.class).setup().get(), plate);
        assertNotNull(details);
        return details;
    }

    /** Stores a stub record as the look-up would, with the given list state. */
    protected Vehicle store(String regNr, boolean history, boolean favorite, long date) throws Exception {
        Vehicle vehicle = new Vehicle();
        // Reads stubs/vehicles/<regNr>.json, so regNr must name an existing stub file.
        vehicle.data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/vehicles", regNr + ".json")),
                StandardCharsets.UTF_8));
        VehicleInfoLoader.populateVehicle(vehicle);
        vehicle.isHistory = history;
        vehicle.isFavorite = favorite;
        vehicle.date = date;
        // Keeps the id that saveVehicle returns, so later calls can address the row.
        vehicle.id = VehicleDao.saveVehicle(app, vehicle);
        return vehicle;
    }

    /** The stored row of a plate, or null. */
    protected ContentValues row(String licenseNumber) {
        try (Cursor cursor = VehicleDbHelper.getInstance(app).getReadableDatabase().query("vehicles", null,
                "license_number=?", new String[] { licenseNumber }, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            // Copies every column of the first matching row; the cursor is closed by the try
            // block.
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            return values;
        }
    }
}

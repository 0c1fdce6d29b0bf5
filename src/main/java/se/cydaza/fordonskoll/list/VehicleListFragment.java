/*
 * Shows either the search-history vehicles or the favorite vehicles, chosen through a toolbar
 * spinner, with the choice saved in preferences. `setCategory` restarts loader 1 with the category
 * in a bundle. `onCreateLoader` then builds a `VehicleCursorLoader` that queries SQLite off the
 * main thread, and `onLoadFinished` hands the cursor to `VehicleAdapter` and toggles the empty
 * view. A local "VEHICLE_CHANGE" broadcast restarts the same loader so the list follows database
 * changes. A long click starts a multi-select action mode whose delete runs on a background
 * thread, and the options menu clears history after a confirmation dialog. The host activity must
 * implement `OnVehicleSelectedListener`.
 */
package se.cydaza.fordonskoll.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import se.cydaza.fordonskoll.R;
import se.cydaza.fordonskoll.db.VehicleDao;
import se.cydaza.fordonskoll.db.VehicleDbHelper;
import se.cydaza.fordonskoll.util.PrefUtils;

/**
 * Fragment for displaying list of vehicles.
 */
public class VehicleListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Created in `onViewCreated` with no cursor; the loader callbacks feed it cursors afterwards.
     */
    private VehicleAdapter adapter;
    private OnVehicleSelectedListener listener;
    /**
     * Since -1 is neither 0 nor 1, the first `setCategory` call always passes its inequality check
     * and starts the loader.
     */
    private int category = -1; // unknown until setCategory() is called

    // UI references.
    private ListView listView;
    /**
     * The empty-state views are looked up in `onViewCreated`, and `setCategory` writes to them, so
     * it must not run before they are set.
     */
    private View emptyView;
    private TextView emptyText;
    private ImageView emptyImage;

    /**
     * Registered in `onViewCreated` and unregistered in `onDestroyView`.
     */
    private final BroadcastReceiver vehicleChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Id 1 and the "CATEGORY" key must match setCategory() and what onCreateLoader reads
            // back.
            Bundle bundle = new Bundle(1);
            bundle.putInt("CATEGORY", category);
            // `restartLoader` drops the existing loader, so a fresh query runs even though the
            // category has not changed.
            getLoaderManager().restartLoader(1, bundle, VehicleListFragment.this);
        }
    };

    /**
     * The category is fixed per instance, so showing another category needs a new loader, built by
     * onCreateLoader from the bundle.
     */
    private static class VehicleCursorLoader extends AsyncTaskLoader {
        private final int category;
        /**
         * The most recent delivered cursor, reused by `onStartLoading`.
         */
        private Cursor cursor;

        public VehicleCursorLoader(Context context, int category) {
            super(context);
            this.category = category;
        }

        /**
         * Keeps the last cursor so that onStartLoading() can hand it out again without querying.
         */
        public void deliverCursor(Cursor cursor) {
            this.cursor = cursor;
            // The superclass passes the result on through the `LoaderManager` to `onLoadFinished`.
            super.deliverResult(cursor);
        }

        // Delivers the loaded result.
        @Override
        public void deliverResult(Object cursor) {
            // The loader is a raw type, so results arrive as `Object` and are cast back to
            // `Cursor` here.
            deliverCursor((Cursor) cursor);
        }

        // Loads the cursor in the background.
        @Override
        public Object loadInBackground() {
            // `AsyncTaskLoader` calls this on a worker thread, so the database query stays off the
            // main thread.
            return queryVehicles();
        }

        // Called when the loader is started.
        @Override
        protected void onStartLoading() {
            // Do we have old data?
            if (cursor != null) {
                // Redelivering the cached cursor shows content at once when the loader starts
                // again, before any new query completes.
                deliverCursor(cursor);
            }

            // Do we need to load new data?
            if (cursor == null || takeContentChanged()) {
                // Queries again only when nothing is cached or takeContentChanged() returns true.
                forceLoad();
            }
        }

        /**
         * Category 1 selects favorites sorted by license number. Any other value selects history,
         * newest date first. The projection includes every column `VehicleAdapter` looks up, so
         * its `getColumnIndexOrThrow` calls succeed.
         */
        public Cursor queryVehicles() {
            SQLiteDatabase db = VehicleDbHelper.getInstance(getContext())
                    .getReadableDatabase();
            String[] projection = { "_id", "license_number", "has_photo",
                    "model", "year", "type", "owner" };
            if (category == 1) {
                return db.query("vehicles", projection,
                        "is_favorite=1", null, null, null,
                        "license_number");
            } else {
                return db.query("vehicles", projection,
                        "is_history=1", null, null, null,
                        "date DESC");
            }
        }
    }

    public interface OnVehicleSelectedListener {
        /**
         * Receives the row `_id` and the raw license number of the clicked vehicle.
         */
        public void onVehicleSelected(long vehicle, String licenseNumber);
    }

    /**
     * Shows a dialog asking for confirmation to clear history, and then clears
     * it.
     */
    private void showClearHistoryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.clear_history_confirmation)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The database write runs on the shared `AsyncTask` pool so the
                                // dialog click does not block the main thread.
                                AsyncTask.THREAD_POOL_EXECUTOR
                                        .execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                VehicleDao.clearHistory(getActivity());
                                            }
                                        });
                            }
                        })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // do nothing
                            }
                        });
        builder.create().show();
    }

    // Creates the loader for the category passed in the arguments.
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Both callers put this key in the bundle. `Bundle.getInt` returns 0 (history) if the key
        // is absent.
        int category = args.getInt("CATEGORY");
        return new VehicleCursorLoader(getActivity(), category);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vehicle_list, container,
                false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement the callback; otherwise attaching fails immediately.
        if (activity instanceof OnVehicleSelectedListener) {
            listener = (OnVehicleSelectedListener) activity;
        } else {
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's cursor when the loader's data is reset.
        adapter.changeCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.changeCursor(cursor);
        // The empty view is toggled by hand after each load, based on whether the new cursor has
        // rows.
        emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_vehicle_list, menu);
        MenuItem item = menu.findItem(R.id.action_clear_history);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showClearHistoryDialog();
                return true;
            }
        });

        // The clear-history item gets its own click listener, so the confirmation dialog opens
        // directly from the menu.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // `getListView()` needs the inflated layout to contain the `ListFragment`'s list view, so
        // this must run after `super.onViewCreated`.
        listView = getListView();
        emptyView = view.findViewById(R.id.empty_view);
        emptyImage = (ImageView) view.findViewById(R.id.empty_image);
        emptyText = (TextView) view.findViewById(R.id.empty_text);

        // Toolbar with spinner instead of title.
        android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
        // The cast requires the host to be an `AppCompatActivity`; any other activity throws
        // `ClassCastException` here.
        activity.setSupportActionBar((Toolbar) view.findViewById(R.id.toolbar));
        android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Spinner with list categories.
        String[] filterItems = new String[2];
        filterItems[0] = getString(R.string.search_history);
        filterItems[1] = getString(R.string.favorites);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getContext(),
                R.layout.item_filter, filterItems);
        spinnerAdapter.setDropDownViewResource(R.layout.item_filter_dropdown);
        Spinner spinner = (Spinner) view.findViewById(R.id.filter_spinner);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(this);

        setHasOptionsMenu(true); // has menu

        adapter = new VehicleAdapter(getActivity(), null);
        setListAdapter(adapter);

        listView.setOnItemLongClickListener(this);
        // Restores the saved category, defaulting to 0. The following `setSelection` may fire
        // `onItemSelected` with the same value, which `setCategory` ignores because nothing
        // changed.
        setCategory(PrefUtils.getInt(getActivity(), "category", 0));
        spinner.setSelection(category);

        // Registered only after the initial load has been started.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(vehicleChangeReceiver,
                new IntentFilter("VEHICLE_CHANGE"));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The listener is null after onDetach(), so clicks arriving after that are ignored.
        if (listener != null) {
            // Moves the adapter's cursor to the clicked row to read its plate. The `id` argument
            // is the row's `_id` value, supplied through the adapter.
            Cursor cursor = adapter.getCursor();
            cursor.moveToPosition(position);
            String licenseNumber = cursor.getString(cursor
                    .getColumnIndexOrThrow("license_number"));
            listener.onVehicleSelected(id, licenseNumber);
        }
    }

    /**
     * Does nothing when the category is unchanged. Otherwise it reloads, persists the choice, and
     * swaps the empty-state image and text. It uses `emptyImage` and `emptyText`, so it needs
     * `onViewCreated` to have run.
     */
    public void setCategory(int category) {
        if (category != this.category) {
            this.category = category;

            Bundle bundle = new Bundle(1);
            bundle.putInt("CATEGORY", category);
            // Uses the same loader id and bundle key as the broadcast receiver, so both restart
            // the same loader.
            getLoaderManager().restartLoader(1, bundle, this);

            PrefUtils.putInt(getActivity(), "category", category);

            if (category == 1) {
                emptyImage.setImageResource(R.drawable.ic_empty_favorites);
                emptyText.setText(R.string.no_favorites);
            } else {
                emptyImage.setImageResource(R.drawable.ic_empty_history);
                emptyText.setText(R.string.no_history);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the registration in `onViewCreated`, so no broadcast restarts the loader once
        // the view is gone.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                vehicleChangeReceiver);
    }

    /**
     * Drives the contextual action mode for multi-selection: it inflates the delete menu, titles
     * the mode with the number of checked rows, and runs the delete.
     */
    private class ActionModeCallback implements AbsListView.MultiChoiceModeListener {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;
            if (item.getItemId() == R.id.action_delete) {
                // These are the `_id` values of the checked rows, supplied by the adapter.
                final long[] checkedIds = listView.getCheckedItemIds();
                // The category is copied on the main thread, so the background work acts on the
                // list that was showing when delete was pressed.
                final int category = VehicleListFragment.this.category;
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Category 0 calls `VehicleDao.markAsHistory` and category 1 calls
                        // `VehicleDao.unfavorite`; any other value does nothing.
                        if (category == 0) {
                            // Remove the checked items from history.
                            VehicleDao.markAsHistory(getContext(),
                                    checkedIds);
                        } else if (category == 1) {
                            // Remove the checked items from favorites.
                            VehicleDao.unfavorite(
                                    getContext(), checkedIds);
                        }
                    }
                });
                // The action mode ends right away without waiting for the database work.
                mode.finish();
                result = true;
            }
            return result;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.fragment_vehicle_list_context, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                long id, boolean checked) {
            int checkedCount = listView.getCheckedItemCount();
            // The title is updated only while at least one row is checked.
            if (checkedCount > 0) {
                mode.setTitle(getResources().getQuantityString(
                        R.plurals.vehicle_count, checkedCount,
                        checkedCount));
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the action mode's menu was not changed.
            return false;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        // Start the modal action (CAB) on long click.
        AbsListView.MultiChoiceModeListener listener = new ActionModeCallback();
        listView.setMultiChoiceModeListener(listener);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setItemChecked(position, true);
        // Returning true consumes the long click, so it does not also count as a normal item
        // click.
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        int category;
        switch (position) {
        // `default` falls through to case 0, so any position other than 1 maps to history.
        default:
        case 0:
            category = 0;
            break;
        case 1:
            category = 1;
            break;
        }
        setCategory(category);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}

/*
 * Shows the stored details of one vehicle and fetches them online when they are missing or when
 * the user refreshes. onViewCreated restores the id, plate and any pending error from saved state,
 * or else from the arguments. With a known id it starts loader 0, which reads the stored row.
 * Without one it starts loader 1, which fetches, saves and then restarts loader 0 with the saved
 * id, so the screen is always filled from storage. Once a vehicle is shown, a local broadcast
 * receiver restarts loader 0 on changes. Failures go through showError, which records the message
 * so it survives recreation.
 */
package se.cydaza.fordonskoll.details;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

import se.cydaza.fordonskoll.ImageUrls;
import se.cydaza.fordonskoll.R;
import se.cydaza.fordonskoll.Vehicle;
import se.cydaza.fordonskoll.VehicleLookup;
import se.cydaza.fordonskoll.db.VehicleDao;
import se.cydaza.fordonskoll.util.VehicleInfoLoader;
import se.cydaza.fordonskoll.util.VehicleText;

public class VehicleDetailsFragment extends Fragment implements Toolbar.OnMenuItemClickListener {

    /**
     * These keys are shared by the arguments, the saved instance state and the loader argument
     * bundles, so each value is read under the same name wherever it travels.
     */
    private static final String KEY_ID = "ID";
    private static final String KEY_LICENSE_NUMBER = "LICENSE_NUMBER";
    private static final String KEY_ERROR_MESSAGE = "ERROR_MESSAGE";
    private static final String KEY_IS_ERROR_RETRYABLE = "IS_ERROR_RETRYABLE";

    private Toolbar loadingToolbar;
    private ProgressBar progressBar;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private SwipeRefreshLayout swipeRefresh;
    private ViewPager viewPager;
    private FloatingActionButton ownerButton;
    
    private String licenseNumber;
    /**
     * A value of -1 means no stored row is known yet. onViewCreated tests for a value of 0 or more
     * to choose between reading storage and fetching online.
     */
    private long vehicleId = -1L;

    private ImageView iconImage;
    private ImageView vehicleImage;
    private MenuItem favoriteItem;
    
    private View scrimView;
    
    /**
     * Stays null until vehicleCallbacks delivers a vehicle that has details. Several places test
     * it to choose between first-load and refresh behaviour, and to decide whether closing an
     * error leaves the screen.
     */
    private Vehicle vehicle;

    private CategoryAdapter categoryAdapter;
    
    private Dialog errorDialog;
    /**
     * Non-null from the moment a dialog is shown until it is dismissed. It is saved with
     * errorRetryable, so a recreated fragment shows the same dialog again instead of loading.
     */
    private String errorMessage;
    private boolean errorRetryable;

    /**
     * Because an id is given, a non-negative one makes onViewCreated read the stored row first
     * rather than fetch.
     */
    public static VehicleDetailsFragment newInstance(long id, String licenseNumber) {
        Bundle args = new Bundle();
        args.putLong(KEY_ID, id);
        args.putString(KEY_LICENSE_NUMBER, licenseNumber);
        VehicleDetailsFragment f = new VehicleDetailsFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * No id is stored, so getLong falls back to -1 and the fragment fetches the vehicle online.
     */
    public static VehicleDetailsFragment newInstanceForLicense(String licenseNumber) {
        Bundle args = new Bundle();
        args.putString(KEY_LICENSE_NUMBER, licenseNumber);
        VehicleDetailsFragment f = new VehicleDetailsFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vehicle_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingToolbar = (Toolbar) view.findViewById(R.id.loading_toolbar);
        progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
        appBarLayout = (AppBarLayout) view.findViewById(R.id.app_bar_layout);
        iconImage = (ImageView) view.findViewById(R.id.icon_image);
        vehicleImage = (ImageView) view.findViewById(R.id.vehicle_image);
        scrimView = view.findViewById(R.id.scrim_view);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        ownerButton = (FloatingActionButton) view.findViewById(R.id.owner_button);

        ownerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The vehicle field must be non-null here. vehicleCallbacks only makes this button
                // visible after it has assigned vehicle.
                SmsDialogFragment.newInstance(vehicle.licenseNumber)
                        .show(getActivity().getSupportFragmentManager(), getString(R.string.owner));
            }
        });
        
        categoryAdapter = new CategoryAdapter();
        viewPager.setAdapter(categoryAdapter);
        tabLayout.setupWithViewPager(viewPager);
        appBarLayout.addOnOffsetChangedListener(new OffsetListener());
        licenseNumber = getArguments().getString(KEY_LICENSE_NUMBER);

        // Both toolbars get an up arrow that finishes the activity only when the host is
        // VehicleDetailsActivity. In any other host no navigation icon is set.
        if (getActivity() instanceof VehicleDetailsActivity) {
            // Resolves the theme's up indicator drawable id. The default of 0 is used if the
            // attribute is not set.
            TypedArray a = getContext().getTheme().obtainStyledAttributes(new int[] {R.attr.homeAsUpIndicator});
            final int indicatorRes = a.getResourceId(0, 0);
            a.recycle();

            final View.OnClickListener backListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            };

            loadingToolbar.setNavigationIcon(indicatorRes);
            loadingToolbar.setNavigationOnClickListener(backListener);
            toolbar.setNavigationIcon(indicatorRes);
            toolbar.setNavigationOnClickListener(backListener);
        }

        toolbar.setOnMenuItemClickListener(this);
        toolbar.inflateMenu(R.menu.fragment_vehicle_details);

        MenuItem findItem = toolbar.getMenu().findItem(R.id.action_favorite);
        // Kept so that vehicleCallbacks can later show the item and switch its icon and title.
        favoriteItem = findItem;
        
        // The toolbar is made tall enough to hold the tab bar below the action bar.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(new int[] { R.attr.actionBarSize });
        // getDimension returns a float in pixels, and the cast truncates it. For example, an
        // action bar of 112 px and a tab bar of 96 px make the toolbar 208 px tall.
        final int actionBarSize = (int) a.getDimension(0, 0);
        a.recycle();
        final int barHeight = getResources().getDimensionPixelSize(R.dimen.tab_bar_height);
        
        ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
        lp.height = actionBarSize + barHeight;
        toolbar.setLayoutParams(lp);
        // Bottom padding equal to the tab bar height keeps the toolbar's own content in the top
        // actionBarSize pixels. In the example above that leaves 112 px for the title row.
        toolbar.setPadding(toolbar.getPaddingLeft(), toolbar.getPaddingTop(), 
                toolbar.getPaddingRight(), barHeight);

        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.accent));
        // The distance is in pixels, so the user must pull down 360 px before a refresh starts.
        swipeRefresh.setDistanceToTriggerSync(360);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull always restarts loader 1. This discards any cached result and fetches
                // online again.
                loadVehicle(true);
            }
        });

        // Saved state takes precedence over the arguments. That way an id learned after the first
        // fetch, and an error still on screen, both survive recreation.
        if (savedInstanceState != null) {
            vehicleId = savedInstanceState.getLong(KEY_ID);
            licenseNumber = savedInstanceState.getString(KEY_LICENSE_NUMBER);
            errorMessage = savedInstanceState.getString(KEY_ERROR_MESSAGE);
            errorRetryable = savedInstanceState.getBoolean(KEY_IS_ERROR_RETRYABLE);
        } else {
            vehicleId = getArguments().getLong(KEY_ID, -1L);
            licenseNumber = getArguments().getString(KEY_LICENSE_NUMBER);
        }

        loadingToolbar.setTitle(VehicleText.formatPlate(licenseNumber));

        // There are three cases. A pending error is shown again without loading anything. A known
        // id reads the stored row through loader 0 and hides the loading toolbar. Otherwise loader
        // 1 is started with initLoader, so a result already fetched before recreation is reused.
        if (errorMessage != null) {
            showError(errorMessage, errorRetryable);
        } else if (vehicleId >= 0L) {
            loadingToolbar.setVisibility(View.GONE);
            Bundle args = new Bundle();
            args.putLong(KEY_ID, vehicleId);
            getLoaderManager().initLoader(0, args, vehicleCallbacks);
        } else {
            loadVehicle(false);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_favorite) {
            // The icon is not changed here; it only changes when loader 0 delivers again. The
            // vehicle must be non-null, which holds because favoriteItem is made visible only
            // after vehicle is assigned.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    // The new favorite value is the negation of vehicle.isFavorite as read when this
                    // runnable runs.
                    VehicleDao.setFavorite(getActivity(), vehicle.id, !vehicle.isFavorite);
                }
            });
        }
        // Returns false for every item, so no click is reported as consumed.
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id may have been filled in by a fetch after creation. Saving it makes the restored
        // fragment read storage instead of fetching again.
        outState.putLong(KEY_ID, vehicleId);
        outState.putString(KEY_LICENSE_NUMBER, licenseNumber);
        outState.putString(KEY_ERROR_MESSAGE, errorMessage);
        outState.putBoolean(KEY_IS_ERROR_RETRYABLE, errorRetryable);
    }

    @Override
    public void onDestroyView() {
        // The receiver is unregistered before super.onDestroyView() is called.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(vehicleChangeReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onSaveInstanceState has already run by this point. So although dismissing clears
        // errorMessage through the dismiss listener, the saved bundle still holds the message.
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
    }

    private void showErrorResource(int errorRes, boolean retryable) {
        // Resolves the string resource and hands it to showError with the same retry flag.
        showError(getString(errorRes), retryable);
    }

    /**
     * A retryable error gets Retry and Cancel buttons; any other error gets only OK. Both Cancel
     * and OK use closeListener, which finishes the activity when no vehicle has been shown yet.
     */
    private void showError(String message, boolean retryable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setMessage(message);

        // Without a loaded vehicle there is nothing to show, so closing the error leaves the screen.
        final DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (vehicle == null) {
                    getActivity().finish();
                }
            }
        };
        
        if (retryable) {
            builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // restartLoader is needed here. initLoader would hand back the cached failed
                    // result from loader 1 instead of fetching again.
                    loadVehicle(true);
                }
            });
            builder.setNegativeButton(R.string.cancel, closeListener);
        } else {
            builder.setPositiveButton(R.string.ok, closeListener);
        }
        
        errorDialog = builder.create();
        // Clearing the message on dismissal keeps a later rotation from showing the dialog again.
        errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                errorMessage = null;
            }
        });

        // The message is recorded before show, so state saved while the dialog is up includes it.
        errorMessage = message;
        errorRetryable = retryable;
        errorDialog.show();
    }

    private void loadVehicle(boolean reload) {
        // The full-screen spinner is used while nothing is displayed; once a vehicle is shown, the
        // swipe refresh indicator is used instead.
        if (vehicle == null) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            swipeRefresh.setRefreshing(true);
        }

        Bundle args = new Bundle();
        args.putString(KEY_LICENSE_NUMBER, licenseNumber);
        // The id is passed through so the fetched record carries the known id, or -1 when there is
        // none.
        args.putLong(KEY_ID, vehicleId);

        // With reload true, restartLoader discards the previous result. With reload false,
        // initLoader reuses a loader that is running or has finished, and its cached result is
        // delivered again.
        if (reload) {
            getLoaderManager().restartLoader(1, args, loaderCallbacks);
        } else {
            getLoaderManager().initLoader(1, args, loaderCallbacks);
        }
    }
    
    /**
     * These are the callbacks for loader 1, the online fetch. When it succeeds they hand over to
     * loader 0, so the display always comes from the stored row.
     */
    private final LoaderManager.LoaderCallbacks<VehicleLoader.LoadResult> loaderCallbacks = new LoaderManager.LoaderCallbacks<VehicleLoader.LoadResult>() {
        @Override
        public Loader<VehicleLoader.LoadResult> onCreateLoader(
                int id, Bundle args) {
            return new VehicleLoader(getActivity(), 
                    args.getString(KEY_LICENSE_NUMBER),
                    args.getLong(KEY_ID));
        }

        @Override
        public void onLoaderReset(Loader<VehicleLoader.LoadResult> loader) {
            
        }

        @Override
        public void onLoadFinished(Loader<VehicleLoader.LoadResult> loader, 
                VehicleLoader.LoadResult data) {
            // The refresh indicator is stopped whatever the outcome.
            swipeRefresh.setRefreshing(false);
            if (data.error != null) {
                // Errors map to messages as follows. An ApiException with a hint shows the hint
                // and is retryable only if isTemporary. An ApiException with an empty hint, or any
                // other exception, shows the service error. An IOException shows the connection
                // error. Those last cases are all retryable. For example, an ApiException whose
                // hint is "" falls back to error_service_error with Retry.
                if (data.error instanceof VehicleLookup.ApiException) {
                    VehicleLookup.ApiException error = (VehicleLookup.ApiException) data.error;
                    if (TextUtils.isEmpty(error.getHint())) {
                        showErrorResource(R.string.error_service_error, true);
                    } else {
                        showError(error.getHint(), error.isTemporary());
                    }
                } else if (data.error instanceof IOException) {
                    showErrorResource(R.string.error_connection_error, true);
                } else {
                    showErrorResource(R.string.error_service_error, true);
                }
            } else {
                Bundle args = new Bundle(1);
                args.putLong(KEY_ID, data.vehicle.id);
                // restartLoader makes loader 0 read the freshly saved row even if it was started
                // earlier in this fragment.
                getLoaderManager().restartLoader(0, args, vehicleCallbacks);
            }
        }
    };

    /**
     * These are the callbacks for loader 0, which reads a stored vehicle by id. A stored row
     * without details sends control back to the online fetch. A row with details fills the whole
     * screen.
     */
    private final LoaderManager.LoaderCallbacks<SavedVehicleLoader.VehicleResult> vehicleCallbacks = new LoaderManager.LoaderCallbacks<SavedVehicleLoader.VehicleResult>() {
        @Override
        public Loader<SavedVehicleLoader.VehicleResult> onCreateLoader(
                int id, Bundle args) {
            return new SavedVehicleLoader(getActivity(), args.getLong(KEY_ID));
        }

        @Override
        public void onLoaderReset(Loader<SavedVehicleLoader.VehicleResult> loader) {
            
        }

        @Override
        public void onLoadFinished(Loader<SavedVehicleLoader.VehicleResult> loader, 
                SavedVehicleLoader.VehicleResult data) {
            // A null vehicle leaves the screen exactly as it is.
            if (data.vehicle != null) {
                // The stored id and plate are adopted so that saved state and later fetches use
                // them.
                vehicleId = data.vehicle.id;
                licenseNumber = data.vehicle.licenseNumber;
                if (data.vehicle.data == null) {
                    // The stored vehicle has no details yet, so fetch them.
                    loadingToolbar.setTitle(VehicleText.formatPlate(licenseNumber));
                    loadingToolbar.setVisibility(View.VISIBLE);
                    loadVehicle(false);
                } else {
                    // Registration happens only while vehicle is still null, which means the first
                    // time a vehicle with details arrives in this fragment instance. onDestroyView
                    // unregisters it.
                    if (vehicle == null) {
                        LocalBroadcastManager.getInstance(getActivity())
                                .registerReceiver(vehicleChangeReceiver, new IntentFilter("VEHICLE_CHANGE"));
                    }

                    vehicle = data.vehicle;
                    iconImage
                            .setImageResource(VehicleInfoLoader.iconForVehicleType(vehicle.type));
                    
                    // A vehicle with a photo loads it through ScrimTransformation. Without a
                    // photo, any pending request is cancelled first so a late load cannot fill the
                    // cleared view.
                    if (vehicle.hasPhoto) {
                        Picasso.with(getActivity())
                                .load(ImageUrls.forVehicle(getActivity(), vehicle.id))
                                .transform(new ScrimTransformation())
                                .into(vehicleImage);
                    } else {
                        Picasso.with(getActivity())
                                .cancelRequest(vehicleImage);
                        vehicleImage.setImageDrawable(null);
                    }
                    
                    toolbar.setTitle(VehicleText.formatPlate(vehicle.licenseNumber));
                    // Each group becomes one tab page in the pager.
                    categoryAdapter.setCategories(data.groups);
                    // The owner button is shown only when VehicleInfoLoader.hasNoOwnerOrUser
                    // returns true.
                    if (VehicleInfoLoader.hasNoOwnerOrUser(vehicle)) {
                        ownerButton.setVisibility(View.VISIBLE);
                    } else {
                        ownerButton.setVisibility(View.GONE);
                    }
                    // Switches from the loading layout to the detail layout.
                    progressBar.setVisibility(View.GONE);
                    loadingToolbar.setVisibility(View.GONE);
                    appBarLayout.setVisibility(View.VISIBLE);
                    swipeRefresh.setVisibility(View.VISIBLE);
                    // On API 21 and later, system window fitting moves from the loading toolbar to
                    // the app bar. requestApplyInsets then dispatches the insets again so the app
                    // bar receives them.
                    if (Build.VERSION.SDK_INT >= 21) {
                        loadingToolbar.setFitsSystemWindows(false);
                        appBarLayout.setFitsSystemWindows(true);
                        appBarLayout.requestApplyInsets();
                    }
                    // The favorite icon and title are updated only here, from vehicle.isFavorite.
                    favoriteItem.setVisible(true);
                    // A filled star means the vehicle is a favorite, and the title then offers
                    // removal.
                    favoriteItem.setIcon(vehicle.isFavorite ? R.drawable.ic_star_white_24dp
                            : R.drawable.ic_star_outline_white_24dp);
                    favoriteItem.setTitle(vehicle.isFavorite ? R.string.remove_favorite
                            : R.string.add_favorite);
                }
            }
        }
    };

    // Reloads the shown vehicle when it, or any vehicle if no id is given, has changed.
    private final BroadcastReceiver vehicleChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Some examples: an intent without vehicle_id reloads; vehicle_id 7 while vehicle 7 is
            // shown reloads; vehicle_id 8 is ignored. Every intent is ignored while no vehicle is
            // shown.
            if (vehicle != null && (!intent.hasExtra("vehicle_id")
                    || intent.getLongExtra("vehicle_id", -1L) == vehicle.id)) {
                Bundle args = new Bundle();
                args.putLong(KEY_ID, vehicle.id);
                // Only the stored row is read again; nothing is fetched online.
                getLoaderManager().restartLoader(0, args, vehicleCallbacks);
            }
        }
    };

    /**
     * Links the collapse of the app bar to three things: whether refresh is enabled, the tab
     * padding and the scrim colour. The constructor reads the colour and padding once, so it must
     * run while the fragment is attached. onViewCreated meets this.
     */
    private class OffsetListener implements AppBarLayout.OnOffsetChangedListener {
        private final int primaryColor;
        private final int paddingPx;

        public OffsetListener() {
            primaryColor = ContextCompat.getColor(getActivity(), R.color.primary);
            paddingPx = getResources().getDimensionPixelSize(R.dimen.detail_tab_padding);
        }

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // Pull-to-refresh is possible only while the app bar is fully expanded, at offset 0.
            swipeRefresh.setEnabled(verticalOffset == 0);
            // verticalOffset runs from 0 down to -totalScrollRange, so normalized runs from 0 to
            // 1. For example, a range of 300 and an offset of -150 give 0.5. If the range is 0,
            // the float division gives NaN, and the casts below turn that into 0.
            final float normalized = -(float) verticalOffset 
                    / appBarLayout.getTotalScrollRange();
            // Padding shrinks linearly as the bar collapses. For example, paddingPx 16 at
            // normalized 0.5 gives 8.
            final int padding = (int) (paddingPx * (1.0f - normalized));
            tabLayout.setPadding(padding, padding, padding, padding);
            
            // Fade the scrim in with the primary color as the app bar collapses.
            final int alpha = (int)(normalized * 0xFF);
            // The alpha goes in the top byte, and the low 24 bits keep the primary colour's RGB.
            // For example, normalized 0.5 gives alpha 127 (0x7F), so a primary of 0xFF3F51B5
            // becomes 0x7F3F51B5.
            scrimView.setBackgroundColor((alpha << 24) | (0xffffff & primaryColor));
        }
    }

    /**
     * Background loader that fetches a vehicle online. pendingResult caches the last delivered
     * result, errors included. After recreation, onStartLoading redelivers that result without
     * fetching again, unless the content has changed.
     */
    private static class VehicleLoader extends AsyncTaskLoader<VehicleLoader.LoadResult> {

        private final String licenseNumber;
        private final long vehicleId;
        
        private LoadResult pendingResult;

        VehicleLoader(Context context, String licenseNumber, long vehicleId) {
            super(context);
            this.licenseNumber = licenseNumber;
            this.vehicleId = vehicleId;
        }

        /**
         * Every delivery passes through here, so the cache always holds the latest result handed
         * to the callbacks.
         */
        public void setResult(LoadResult result) {
            pendingResult = result;
            super.deliverResult(result);
        }

        @Override
        public void deliverResult(LoadResult result) {
            setResult(result);
        }

        @Override
        public LoadResult loadInBackground() {
            // This runs on the loader's background thread.
            return loadVehicleInBackground();
        }
        
        @Override
        protected void onStartLoading() {
            // A cached result is redelivered first. A new load is forced only when there is no
            // cached result or takeContentChanged reports a change.
            if (pendingResult != null) {
                setResult(pendingResult);
            }

            if (pendingResult == null || takeContentChanged()) {
                forceLoad();
            }
        }

        // Fetches the vehicle, stores it and downloads its photo in the background.
        public LoadResult loadVehicleInBackground() {
            LoadResult result = new LoadResult();
            try {
                JSONObject json = VehicleLookup.fetchVehicle(getContext(), licenseNumber);
                final Vehicle vehicle = new Vehicle();
                // The id comes from the caller and may be -1. date is the fetch time in
                // milliseconds. populateVehicle fills the remaining fields from the raw JSON.
                vehicle.id = vehicleId;
                vehicle.date = System.currentTimeMillis();
                vehicle.data = json;
                VehicleInfoLoader.populateVehicle(vehicle);
                vehicle.isHistory = true;

                // The vehicle is saved and its photo fetched only when isLoadInBackgroundCanceled() returns false.
                // Otherwise result.vehicle stays null.
                if (!isLoadInBackgroundCanceled()) {
                    // The id returned by saveVehicle replaces the one passed in. Loader 0 is later
                    // restarted with this id.
                    vehicle.id = VehicleDao.saveVehicle(getContext(), vehicle);
                    result.vehicle = vehicle;

                    // The photo download runs separately, so delivering the result does not wait
                    // for it. On success, Picasso's cached entry for the URL is invalidated so the
                    // next load fetches the new image, and the row is marked as having a photo.
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (ImageUrls.fetchImage(getContext(), vehicle)) {
                                Picasso.with(getContext()).invalidate(
                                        ImageUrls.forVehicle(getContext(), vehicle.id));
                                VehicleDao.setHasPhoto(getContext(), vehicle.id, true);
                            }
                        }
                    });
                }

            } catch (Exception e) {
                // Every exception, whether from network, parsing or storage, is caught and stored
                // in the result. loaderCallbacks then maps its type to a message.
                Log.d("VehicleDetailsFragment", "Could not load vehicle", e);
                result.error = e;
            }
            return result;
        }

        /**
         * Its fields are package-private, and the outer callbacks read them directly.
         */
        public static class LoadResult {
            Exception error;
            Vehicle vehicle;
        }
        
    }

    /**
     * One pager page for each DetailSection. The tab title is the section title, and each page is
     * a list of its rows. While categories is null the count is 0, so the pager stays empty until
     * the first load.
     */
    private static class CategoryAdapter extends PagerAdapter {

        private List<DetailSection> categories;

        @Override
        public int getCount() {
            return categories == null ? 0 : categories.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return categories.get(position).title;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            // Each page is a fresh inflated view with its own RecyclerView and DetailAdapter over
            // that section's rows.
            View view = inflater.inflate(R.layout.view_details_category, container, false);

            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(container.getContext()));
            recyclerView.setAdapter(new DetailAdapter(categories.get(position).rows));
            container.addView(view, 0);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view returned by instantiateItem, which is also why
            // isViewFromObject compares by identity.
            container.removeView((View) object);
        }

        public void setCategories(List<DetailSection> categories) {
            this.categories = categories;
            // notifyDataSetChanged makes the pager and the linked TabLayout read the new count and
            // titles.
            notifyDataSetChanged();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Lists one section's rows. A row whose value is null gets the header view type, and the
         * view type ids are resource ids.
         */
        private static class DetailAdapter extends RecyclerView.Adapter 
        <DetailAdapter.DetailViewHolder> {

            private final List<DetailSection.DetailRow> items;

            public DetailAdapter(List<DetailSection.DetailRow> items) {
                this.items = items;
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            // Rows without a value are section headers.
            @Override
            public int getItemViewType(int position) {
                return items.get(position).value == null ? R.id.view_type_detail_header 
                        : R.id.view_type_detail;
            }

            @Override
            public DetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createDetailViewHolder(parent, viewType);
            }

            @Override
            public void onBindViewHolder(DetailViewHolder holder, int position) {
                bindItem(holder, position);
            }

            /**
             * The title is always set. Detail rows also get their value, and their title is hidden
             * when the name is empty. Header rows show only the title.
             */
            public void bindItem(DetailViewHolder holder, int position) {
                DetailSection.DetailRow row = items.get(position);
                holder.titleView.setText(row.name);
                if (holder.getItemViewType() == R.id.view_type_detail) {
                    holder.valueView.setText(row.value);
                    holder.titleView.setVisibility(TextUtils.isEmpty(row.name) 
                            ? View.GONE : View.VISIBLE);
                }
            }

            public DetailViewHolder createDetailViewHolder(ViewGroup parent, int viewType) {
                // The layout is chosen from the view type, so header rows and detail rows inflate
                // different layouts.
                final int layout = viewType == R.id.view_type_detail_header
                        ? R.layout.item_vehicle_detail_header : R.layout.item_vehicle_detail;
                final View inflate = LayoutInflater.from(parent.getContext())
                        .inflate(layout, parent, false);
                return new DetailViewHolder(inflate);
            }

            public static class DetailViewHolder extends RecyclerView.ViewHolder {
                public final TextView titleView;
                public final TextView valueView;

                /**
                 * Both text views are looked up by id in whichever layout was inflated for this
                 * row.
                 */
                public DetailViewHolder(View view) {
                    super(view);
                    titleView = (TextView) view.findViewById(R.id.title_text);
                    valueView = (TextView) view.findViewById(R.id.value_text);
                }
            }
        }
    }

}

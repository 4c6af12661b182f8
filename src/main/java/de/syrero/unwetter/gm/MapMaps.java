/*
 * Lets the user pick a location on a Google map and returns it to the caller as the activity
 * result. The user can tap the map, type a place name for a forward geocoder search, or reset to
 * the starting point. Coordinates are kept as {longitude, latitude} in coords, and a single marker
 * mirrors them. Every change goes through gotLocation, which copies the values, rewrites the
 * result intent and recenters the camera. A tap or reset also starts a reverse lookup, which fills
 * the search field with a place name. The zoom level and location survive recreation through the
 * saved instance state and a retained map fragment.
 */
package de.syrero.unwetter.gm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapColorScheme;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import unnamed.AppUtils;
import unnamed.Analytics;
import unnamed.BaseAsyncTask;
import unnamed.AppConstants;
import unnamed.LocationUtils;
import unnamed.NotificationHelper;

public class MapMaps extends AppCompatActivity implements
		AppConstants {

	Toolbar topBar;

	SharedPreferences preferences;
	EditText topbarEdit;
	/**
	 * True when this onCreate added a new map fragment, whose options carry the zoom. It stays
	 * false when a retained fragment was found, so onMapReady applies the zoom once and then sets
	 * it.
	 */
	boolean created = false;

	/**
	 * Taken from the intent extra. It picks the per-location preferences and the current-location
	 * query; null means the global preferences.
	 */
	String locationId = null;

	MaterialProgressBar indeterminateProgress = null;

	SharedPreferences globalPreferences;

	/**
	 * Serializes init's focus check and centering.
	 */
	private Object centeredLock = new Object();

	/**
	 * Stored as {longitude, latitude}. gotLocation overwrites it in place, so getCurrentLocation
	 * hands out this same live array.
	 */
	double[] coords = new double[2];
	String coordsName = null;
	/**
	 * Snapshot of the starting coordinates, which the reset button returns to.
	 */
	double[] coords_original = new double[2];

	/**
	 * The only marker on the map, created in onMapReady. Tap and search handlers null-check it
	 * because a search can finish before the map is ready.
	 */
	Marker marker;

	/**
	 * Stays -1 until onCreate reads the saved state or preferences. Afterwards every camera change
	 * stores the rounded zoom here.
	 */
	private float zoom = -1;

	/**
	 * One intent reused for every updateResult call, so its extras always hold the latest
	 * selection.
	 */
	private Intent result = new Intent();

	SupportMapFragment mapFragment;
	GoogleMap map;

	DisplayMetrics metrics;

	private final static int MENU_ID_SEARCH = Menu.FIRST + 32;

	/**
	 * coord is {longitude, latitude}, while LatLng takes latitude first, so index 1 comes before
	 * index 0. The icon follows the dark or light theme.
	 */
	private MarkerOptions createMarker(double[] coord) {
		MarkerOptions options = new MarkerOptions();
		options.icon(BitmapDescriptorFactory
				.fromResource(AppUtils.isDarkTheme(MapMaps.this, "2") ? R.drawable.marker_dark
						: R.drawable.marker_light));

		options.position(new LatLng(coord[1], coord[0])).visible(true);
		return options;
	}

	/**
	 * The argument is ignored; this only delegates to init.
	 */
	private void guard(boolean windowChanged) {
		init();
	}

	/**
	 * Moves the camera to the current location.
	 */
	private void init() {
		synchronized (centeredLock) {
			// Centers only while the window has focus; onWindowFocusChanged covers the moment
			// focus arrives later.
			if (hasWindowFocus() && getWindow() != null) {
				center();
			}
		}
	}

	/**
	 * Does nothing until the map is ready. It prefers the marker's position. Before the marker
	 * exists, it queries the current location and falls back to the country location when that is
	 * invalid. animateCamera leaves the zoom unchanged.
	 */
	public void center() {
		if (map != null) {
			LatLng latLng;

			if (marker == null) {
				double[] loc = LocationUtils.queryCurrentLocation(this,
						locationId);

				if (!LocationUtils.isValidLocation(loc)) {
					loc = LocationUtils.getCountryLocation(this);
				}

				latLng = new LatLng(loc[1], loc[0]);
			} else {
				latLng = marker.getPosition();
			}

			CameraUpdate update = CameraUpdateFactory.newLatLng(latLng);
			map.animateCamera(update);
		}
	}

	/**
	 * Returns the x and y coordinates of the center of the map view.
	 * This is not the currently selected position, but the geometric center of
	 * the view.
	 *
	 * @return int [] {x, y}.
	 */
	public int[] getCurrentCenter() {
		// Uses integer halves, so a 1081x1920 view gives {540, 960}. This needs the fragment's
		// view to exist already.
		int[] ret = new int[2];
		View v = mapFragment.getView();

		int width = v.getWidth();
		int height = v.getHeight();

		ret[0] = width / 2;
		ret[1] = height / 2;
		return ret;
	}

	/**
	 * Gets the current location set
	 *
	 * @return double[] {longitude, latitude}
	 */
	public double[] getCurrentLocation() {
		return coords;
	}

	/**
	 * Gets the current zoom level set
	 *
	 * @return float z
	 */
	public float getZoom() {
		return zoom;
	}

	/**
	 * Sets a new position and name and centers the map.
	 */
	public void gotLocation(double[] coords, String name) {
		// Null input is ignored. The values are copied, so the caller's array is never kept. The
		// result is updated before centering.
		if (coords != null) {
			this.coords[0] = coords[0];
			this.coords[1] = coords[1];

			this.coordsName = name;
			updateResult();
			center();
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		// The second call gets the same bundle; if it fails again, the exception propagates.
		try {
			super.onCreate(icicle);
		} catch (NullPointerException |
				 BadParcelableException e) {
			super.onCreate(icicle);
		}

		setTitle("");

		globalPreferences = LocationUtils.getPreferences(this, null);

		setContentView(R.layout.maps);

		View root = findViewById(android.R.id.content);
		AppUtils.applyWindowInsets(
				root, true, false, true, true);

		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		topBar = findViewById(R.id.top_bar);
		setSupportActionBar(topBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

		// Sets the toolbar's top margin to the top inset of the system bars and display cutout,
		// then consumes the insets so they go no further.
		ViewCompat.setOnApplyWindowInsetsListener(topBar, (v, insets) -> {
			Insets innerPadding = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			mlp.topMargin = innerPadding.top;
			v.setLayoutParams(mlp);
			return WindowInsetsCompat.CONSUMED;
		});

		final Intent intent = getIntent();

		locationId = intent.getStringExtra("locationId");

		preferences = locationId == null ? globalPreferences
				: LocationUtils.getPreferences(this, locationId);

		// -360 marks both values as invalid. The sources are tried in order: saved state (stored
		// as strings), then intent extras (stored as doubles), then the current location, then the
		// country location.
		double[] coords = { -360, -360 };

		if (icicle != null && icicle.containsKey("longitude_new")
				&& icicle.containsKey("latitude_new")) {
			coords[0] = Double.parseDouble(icicle.getString("longitude_new"));
			coords[1] = Double.parseDouble(icicle.getString("latitude_new"));

			if (icicle.containsKey("name"))
				coordsName = icicle.getString("name");
		} else if (intent.hasExtra("longitude_new")
				&& intent.hasExtra("latitude_new")) {
			coords[0] = intent.getDoubleExtra("longitude_new", -360);
			coords[1] = intent.getDoubleExtra("latitude_new", -360);
		}

		if (!LocationUtils.isValidLocation(coords)) {
			coords = LocationUtils.queryCurrentLocation(this,
					locationId);
		}

		if (!LocationUtils.isValidLocation(coords)) {
			// Replaces the array instead of copying into it, unlike the valid branch.
			this.coords = LocationUtils.getCountryLocation(this);
		} else {
			this.coords[0] = coords[0];
			this.coords[1] = coords[1];
		}

		this.coords_original[0] = this.coords[0];
		this.coords_original[1] = this.coords[1];

		// Setting the result right away means finishing without any change still returns the
		// starting location.
		updateResult();

		ImageButton buttonReset = findViewById(R.id.buttonReset);
		buttonReset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A fresh copy, because SearchNameTask keeps the array it is given.
				double[] coords = {MapMaps.this.coords_original[0], MapMaps.this.coords_original[1]};

				if (marker != null) {
					LatLng latlng = new LatLng(coords[1], coords[0]);
					marker.setPosition(latlng);
				}

				gotLocation(coords, null);
				searchName(coords);
			}
		});

		ImageButton buttonBack = findViewById(R.id.imageButtonBack);
		buttonBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Text that was typed but not yet resolved is searched instead of closing the
				// screen. After a successful search sets coordsName, the next press finishes.
				if (coordsName == null && topbarEdit.getText() != null
						&& topbarEdit.getText().length() > 0) {
					searchLocation();
				} else
					finish();
			}
		});

		indeterminateProgress = findViewById(R.id.indeterminate_progress);

		topbarEdit = findViewById(R.id.textViewTitle);
		// A name the user types replaces the one found, so Enter and back search for it.
		topbarEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!s.toString().equals(coordsName)) {
					coordsName = null;
				}
			}
		});
		topbarEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Enter behaves like the back button. Returning true consumes the action.
				if (coordsName == null && topbarEdit.getText() != null
						&& topbarEdit.getText().length() > 0) {
					searchLocation();
				} else
					finish();

				return true;
			}
		});

		// Without a geocoder, name search is impossible, so typing is turned off.
		if (!Geocoder.isPresent()) {
			topbarEdit.setEnabled(false);
			topbarEdit.setHint(R.string.text_geocoder_not_present);
		}

		float zoomF;

		// The saved state wins over preferences, and both default to 8. A NaN value is replaced by
		// 8 below.
		if (icicle != null && icicle.containsKey("zoomF")) {

			zoomF = icicle.getFloat("zoomF", 8);
			this.zoom = zoomF;
		} else {
			zoomF = preferences.getFloat("zoomF", 8);
			this.zoom = zoomF;
		}

		if (Float.isNaN(zoomF))
			this.zoom = 8;

		FragmentManager fm = getSupportFragmentManager();
		// The tag finds the fragment that was retained across recreation, so no second map is
		// added.
		mapFragment = (SupportMapFragment) fm.findFragmentByTag("mapmapmap");

		if (mapFragment == null) {
			created = true;

			double[] cur = getCurrentLocation();

			GoogleMapOptions options = new GoogleMapOptions();
			options.zoomControlsEnabled(false).compassEnabled(false)
					.rotateGesturesEnabled(false).tiltGesturesEnabled(false)
					.useViewLifecycleInFragment(true)
					.mapType(GoogleMap.MAP_TYPE_NORMAL)
					.mapColorScheme(AppUtils.isDarkTheme(this, "2")
							? MapColorScheme.DARK : MapColorScheme.LIGHT);

			mapFragment = SupportMapFragment.newInstance(options);
			mapFragment.setRetainInstance(true);

			LatLng latLng;

			if (cur == null || !LocationUtils.isValidLocation(cur)) {
				cur = LocationUtils.getCountryLocation(this);
			}

			latLng = new LatLng(cur[1], cur[0]);

			options.camera(CameraPosition.fromLatLngZoom(latLng, getZoom()));

			final FragmentTransaction ft = fm.beginTransaction();
			// commit runs asynchronously; getMapAsync below still works on the fragment object.
			ft.add(R.id.mapView, mapFragment, "mapmapmap");
			ft.commit();
		}

		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				map.setMapColorScheme(AppUtils.isDarkTheme(MapMaps.this, "2")
						? MapColorScheme.DARK : MapColorScheme.LIGHT);

				// Only a reused fragment lacks the initial camera, so the saved zoom is applied
				// here once.
				if (!created) {
					map.moveCamera(CameraUpdateFactory
							.zoomTo(getZoom()));
					created = true;
				}

				map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

					@Override
					public void onCameraChange(CameraPosition position) {
						// Rounds the zoom, so 8.6 is stored as 9.
						int current = Math.round(position.zoom);

						setZoom(current);
					}
				});

				map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

					@Override
					public void onMapClick(LatLng latLng) {
						// A tap moves the marker, updates the coordinates and result, recenters,
						// and then looks up a name for the point.
						double[] coords = {latLng.longitude, latLng.latitude};

						if (marker != null) {
							marker.setPosition(latLng);
						}

						gotLocation(coords, null);
						searchName(coords);
					}
				});

				// Create a single marker
				if (marker == null) {
					MarkerOptions markerOptions = createMarker(getCurrentLocation());
					marker = map.addMarker(markerOptions);
				}

				// Recenters now that map and marker exist; earlier calls did nothing while map was
				// null.
				center();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The search item is shown only when a geocoder exists, matching the disabled field.
		if (Geocoder.isPresent()) {
			menu.add(
					Menu.NONE,
					MENU_ID_SEARCH,
					Menu.NONE,
					R.string.menu_search)
					.setIcon(NotificationHelper.getColoredDrawable(
							this,
							R.drawable.ic_action_search))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Bundle bundle = new Bundle();
			bundle.putString("item_id", "home");

			// Logs a "menu" event with item_id "home" before closing.
			Analytics.getInstance(this).logEvent("menu", bundle);

			finish();

			return true;
		} else if (item.getItemId() == MENU_ID_SEARCH) {
			searchLocation();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops running lookups so their callbacks don't run after the screen is left.
		if (searchingName != null && !searchingName.isCancelled()
				&& searchingName.getStatus() != AsyncTask.Status.FINISHED) {
			searchingName.cancel(true);
		}

		if (searching != null && !searching.isCancelled()
				&& searching.getStatus() != AsyncTask.Status.FINISHED) {
			searching.cancel(true);
		}

		// A cancelled search skips onPostExecute, which would hide the progress.
		indeterminateProgress.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Recenters if the window already has focus.
		guard(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved as strings, which onCreate parses back with Double.parseDouble.
		outState.putString("longitude_new", Double.toString(coords[0]));
		outState.putString("latitude_new", Double.toString(coords[1]));

		if (this.coordsName != null)
			outState.putString("name", this.coordsName);

		if (Float.isNaN(zoom))
			zoom = 8;

		outState.putFloat("zoomF", zoom);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus)
			center();
	}

	SearchLocationTask searching = null;

	public void searchLocation() {
		// A new request is ignored while a search is still running.
		if (searching != null && !searching.isCancelled()
				&& searching.getStatus() != AsyncTask.Status.FINISHED) {
			return;
		}

		searching = new SearchLocationTask();
		searching.start();
	}

	SearchNameTask searchingName = null;

	public void searchName(double[] coords) {
		// The previous lookup is cancelled, so only the newest tap's name is applied.
		if (searchingName != null && !searchingName.isCancelled()
				&& searchingName.getStatus() != AsyncTask.Status.FINISHED) {
			searchingName.cancel(true);
		}

		searchingName = new SearchNameTask();
		searchingName.start(coords);
	}

	/**
	 * Fills the result intent and sets the activity result.
	 */
	public void updateResult() {
		// With invalid coordinates the caller gets RESULT_CANCELED. Otherwise the extras are
		// strings, and "name" may be null.
		if (!LocationUtils.isValidLocation(coords)) {
			setResult(RESULT_CANCELED);
		} else {
			result.putExtra("latitude_new",
					Double.toString(this.coords[1]));
			result.putExtra("longitude_new",
					Double.toString(this.coords[0]));
			result.putExtra("name", coordsName);
			setResult(RESULT_OK, result);
		}
	}

	public void setZoom(int z) {
		this.zoom = z;
	}

	/**
	 * Forward geocodes the search field's text and moves the selection to the first match.
	 */
	public class SearchLocationTask
			extends BaseAsyncTask<Void, Void, Void> {

		public double[][] coordinates;
		public String name;
		public String error;
		// Read from the search field on the main thread, before the search starts.
		String locationName;

		@Override
		public Void doInBackground(Void... params) {
			// With no geocoder, coordinates and error both stay null, so onPostExecute calls
			// setError(null).
			if (Geocoder.isPresent()) {
				Geocoder geocoder = new Geocoder(MapMaps.this);

				try {
					List<Address> addresses = geocoder.getFromLocationName(
							locationName, 1);

					// Only the first match is requested and used.
					if (addresses != null && addresses.size() > 0) {
						Address address = addresses.get(0);
						coordinates = new double[][]{
								{
										address.getLongitude(),
										address.getLatitude()
								}
						};

						name = address.getFeatureName();

						// The name comes from the feature name; if that is empty or fails
						// isSubValid, it comes from the locality; failing both, it is the trimmed
						// typed text.
						if (name == null || name.length() == 0 || !LocationUtils.isSubValid(name)) {
							name = address.getLocality();
						}

						if (name == null || name.length() == 0) {
							name = locationName.trim();
						}
					} else {
						error = String.format(getString(R.string.error_format),
								getString(R.string.error_location_not_found));
					}
				} catch (IOException e) {
					// An I/O failure is shown to the user as the exception message inside the
					// error format.
					error = String.format(getString(R.string.error_format),
							e.getMessage());
				}
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (coordinates != null) {
				if (marker != null) {
					LatLng latlng = new LatLng(coordinates[0][1],
							coordinates[0][0]);
					marker.setPosition(latlng);
				}

				gotLocation(coordinates[0], name);
			} else {
				topbarEdit.setError(error);
			}

			indeterminateProgress.setVisibility(View.GONE);
		}

		@Override
		public void onPreExecute() {
			indeterminateProgress.setVisibility(View.VISIBLE);
			locationName = topbarEdit.getText().toString();
		}

	}

	/**
	 * Reverse geocodes one coordinate pair and then applies it with the name it found.
	 */
	public class SearchNameTask extends
			BaseAsyncTask<double[], Void, Void> {

		public double[][] coordinates;
		public String name = "";

		@Override
		public Void doInBackground(double[]... params) {
			// params holds the single array passed to start, so coordinates[0] is that pair.
			coordinates = params;

			Geocoder geocoder = new Geocoder(MapMaps.this);

			try {
				List<Address> addresses = geocoder.getFromLocation(
						params[0][1], params[0][0], 1);

				if (addresses != null && addresses.size() > 0) {
					Address address = addresses.get(0);

					name = address.getFeatureName();

					// Unlike the forward search there is no typed-text fallback. A null locality
					// ends up as "".
					if (name == null || name.length() == 0 || !LocationUtils.isSubValid(name)) {
						name = address.getLocality();
					}
				}
			} catch (IOException e) {
			}

			if (name == null)
				name = "";

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (marker != null) {
				LatLng latlng = new LatLng(coordinates[0][1],
						coordinates[0][0]);
				marker.setPosition(latlng);
			}

			gotLocation(coordinates[0], name);
			// gotLocation must run first. Then setText sees text equal to coordsName, and the text
			// watcher keeps the name instead of clearing it.
			topbarEdit.setText(name);
			indeterminateProgress.setVisibility(View.GONE);
		}

		@Override
		public void onPreExecute() {
			indeterminateProgress.setVisibility(View.VISIBLE);
		}

	}

}

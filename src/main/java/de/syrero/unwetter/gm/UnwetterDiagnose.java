/*
 * Runs eight diagnostic checks for location, region coverage, alarms, push registration, server
 * reach, widget storage, clock and app updates, and shows each result in its own row of this
 * screen. Each check is an IconTextUpdateTask bound to a row's icon and description, and all tasks
 * share one RowResultHandler, the handler and the checkDone runnable, which counts finished tasks
 * to fill the progress bar and then reveals the contact bar. Tapping a finished row posts the
 * first fix action in its CheckResult, or shows the first detail text in a dialog. Settings
 * screens, the map picker and the permission dialog report back through onActivityResult and
 * onRequestPermissionsResult, which queue the restartChecks runnable so the whole run repeats. The
 * contact dialog mails the user's text wrapped in a report that getFeedback builds from task
 * results, device data and stored preferences.
 */
package de.syrero.unwetter.gm;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import de.syrero.android.core.widget.ProgressBarDeterminate;
import de.syrero.unwetter.gm.config.WarningFilterActivity;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CheckResult;
import unnamed.BackgroundCheckScheduler;
import unnamed.Analytics;
import unnamed.AppUtils;
import unnamed.BaseService;
import unnamed.AppConstants;
import unnamed.DrawableUtils;
import unnamed.FeatureGate;
import unnamed.HttpClient;
import unnamed.IconTextUpdateTask;
import unnamed.ImageTextRenderer;
import unnamed.LocationPermissionDialog;
import unnamed.LocationPermissions;
import unnamed.LocationUtils;
import unnamed.NotificationHelper;
import unnamed.PermissionUtils;
import unnamed.RegionLoader;
import unnamed.RegistrarBase;
import unnamed.ServerPingUtils;
import unnamed.SoundPreferenceDialog;
import unnamed.DiagnoseProblem;
import unnamed.TextEntry;
import unnamed.WeatherAlertRegistrar;
import unnamed.WeatherPrefs;
import unnamed.WidgetUtils;

@SuppressWarnings("deprecation")
public class UnwetterDiagnose extends AppCompatActivity implements AppConstants, ActivityCompat.OnRequestPermissionsResultCallback, LocationPermissionDialog.PermissionCallback
{
	/**
	 * Shared by the connectivity row's ping and the time row's clock comparison, so both rows
	 * query the same endpoint.
	 */
	private static final String PING_URL_SSL = "https://api.server.example/RainProxy/swm?a=ping";

	/**
	 * Managed dialog id for the resolve dialog; RowClickListener stores the problem's detail text
	 * and tag under the two keys below, and onCreateDialog reads them back from the args bundle.
	 */
	private final static int DIALOG_RESOLVE = 136;
	private final static String DIALOG_RESOLVE_TEXT = "text";
	private final static String DIALOG_RESOLVE_ID = "id";

	private final static String CONTACT_MAIL = "support@app.example";
	/**
	 * Managed dialog id for the contact dialog. The two request codes must stay distinct from the
	 * literal codes 0, 1, 2 and 1122 that onActivityResult also handles.
	 */
	private final static int DIALOG_MESSAGE = 137;
	/**
	 * A return with this code restarts all checks. A return with REQUEST_CODE_EMAIL closes the
	 * screen instead.
	 */
	private static final int REQUEST_CODE_TIME = 7;
	private static final int REQUEST_CODE_EMAIL = 9;

	/**
	 * Must equal the number of check tasks (eight rows), because checkDone compares its
	 * count of finished tasks with this value.
	 */
	private final static int PROGRESS_MAX = 8;
	
	/**
	 * Created when the activity object is constructed, so it posts to the main thread. Fix
	 * actions, restarts, the delayed keyboard request and the hiding of the contact bar all go
	 * through it, and every task is handed it as well.
	 */
	Handler handler = new Handler();
	ProgressBarDeterminate progressBar = null;
	View progressBarHolder = null;
    View contactBar;
    View contact;

    /**
     * Location id whose point is being picked on the map; null means the main location. It is set
     * by manualLocation and read when request code 2 returns.
     */
    String manualLocationId = null;

    Analytics appTracker;
    /**
     * Preferences of the main location (null id), which also hold the app-wide keys read
     * throughout this class.
     */
    SharedPreferences global;

    private String defaultWarningFilter;
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.unwetter_diagnose);
		AppUtils.applyWindowInsets(findViewById(android.R.id.content), true, true, true, true);
		appTracker = Analytics.getInstance(this);
        
    	global = LocationUtils.getPreferences(this, null);

        contactBar = findViewById(R.id.contactBar);
        contact = findViewById(R.id.contact);

        // The tap logs a "dialog" event and then opens the contact dialog through the managed
        // dialog API; onCreateDialog builds it.
        contact.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
                Bundle params = new Bundle();
                params.putString("item_id", "contact");
                appTracker.logEvent("dialog", params);
				showDialog(DIALOG_MESSAGE);
			}
        });

        progressBar = findViewById(R.id.progress);
    	// With a maximum of PROGRESS_MAX, each finished task moves the bar exactly one step.
    	progressBar.setMax(PROGRESS_MAX);
    	progressBarHolder = findViewById(R.id.progressBar);
    	
    	location = findViewById(R.id.location);
    	locationText = findViewById(R.id.locationText);
    	locationIcon = findViewById(R.id.locationIcon);
    	locationDescription = findViewById(R.id.locationDescription);
    	coverage = findViewById(R.id.coverage);
    	coverageText = findViewById(R.id.coverageText);
    	coverageIcon = findViewById(R.id.coverageIcon);
    	coverageDescription = findViewById(R.id.coverageDescription);
    	alarm = findViewById(R.id.alarm);
    	alarmText = findViewById(R.id.alarmText);
    	alarmIcon = findViewById(R.id.alarmIcon);
    	alarmDescription = findViewById(R.id.alarmDescription);
    	gcm = findViewById(R.id.gcm);
    	gcmText = findViewById(R.id.gcmText);
    	gcmIcon = findViewById(R.id.gcmIcon);
    	gcmDescription = findViewById(R.id.gcmDescription);
    	connectivity = findViewById(R.id.connectivity);
    	connectivityText = findViewById(R.id.connectivityText);
    	connectivityIcon = findViewById(R.id.connectivityIcon);
    	connectivityDescription = findViewById(R.id.connectivityDescription);
    	widget = findViewById(R.id.widget);
    	widgetText = findViewById(R.id.widgetText);
    	widgetIcon = findViewById(R.id.widgetIcon);
    	widgetDescription = findViewById(R.id.widgetDescription);
    	time = findViewById(R.id.time);
    	timeText = findViewById(R.id.timeText);
    	timeIcon = findViewById(R.id.timeIcon);
    	timeDescription = findViewById(R.id.timeDescription);
    	update = findViewById(R.id.update);
    	updateText = findViewById(R.id.updateText);
    	updateIcon = findViewById(R.id.updateIcon);
    	updateDescription = findViewById(R.id.updateDescription);

		// Before any check runs, each row becomes a single accessibility stop labelled with its
		// title and the loading state.
		configureDiagnoseRow(location, locationText, locationDescription, locationIcon);
		configureDiagnoseRow(coverage, coverageText, coverageDescription, coverageIcon);
		configureDiagnoseRow(alarm, alarmText, alarmDescription, alarmIcon);
		configureDiagnoseRow(gcm, gcmText, gcmDescription, gcmIcon);
		configureDiagnoseRow(connectivity, connectivityText, connectivityDescription, connectivityIcon);
		configureDiagnoseRow(widget, widgetText, widgetDescription, widgetIcon);
		configureDiagnoseRow(time, timeText, timeDescription, timeIcon);
		configureDiagnoseRow(update, updateText, updateDescription, updateIcon);

    	// Read once here. The location, coverage and registration checks loop over this array, so
    	// a location added while the screen stays alive is not checked until the activity is
    	// recreated. getFeedback reads the ids afresh.
    	locationIds = LocationUtils.getLocationIds(this);
    	
    	// One renderer serves all eight tasks; it finds the matching row by comparing the icon it
    	// receives.
    	successAndFailureHandler = new RowResultHandler();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
	    // No items are inflated; only the home button exists, and onOptionsItemSelected handles
	    // it.
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onResume()
	{
        super.onResume();
		// Any tasks still running from an earlier visit are cancelled first, and the progress bar
		// is reset to zero before startChecks creates new task objects for every row.
		stopChecks();
		startChecks();
	}
	
	@Override
	public void onStart()
	{
        super.onStart();
	}
	
	@Override
	public void onPause()
	{
        super.onPause();
		// Cancels each unfinished check. Rows keep whatever result they last showed until onResume
		// starts a full new run.
		stopChecks();
	}
	
	@Override
	@Nullable
	public Dialog onCreateDialog(int id, Bundle args)
	{
		switch(id)
		{
		case DIALOG_MESSAGE:
			{
				LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
				// Reuses the feedback layout; its penalty view shows the privacy text that
				// getFeedback also places in the mail body.
				View view = inflater.inflate(R.layout.settings_feedback, null);
				TextView penalty = view.findViewById(R.id.penalty);
				penalty.setText(getString(R.string.diagnose_privacy));
				final EditText input = view.findViewById(R.id.text);
				input.setHint(R.string.diagnose_contact_hint);
				input.setGravity(Gravity.TOP | Gravity.START);

				// The dialog is built first and its listeners are attached afterwards, because the
				// show and text listeners need the created dialog to reach its positive button.
				final AlertDialog dialog = new MaterialAlertDialogBuilder(this)
	    			.setTitle(R.string.diagnose_contact_title)
                    .setIcon(NotificationHelper.getColoredDrawable(this, R.drawable.ic_forum_24dp))
	    			.setView(view)
	    			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
	    				@Override
	    				public void onClick(DialogInterface dialog, int which)
	    				{
							// Dropping the managed dialog makes the next showDialog build a fresh
							// one with an empty input instead of reusing this instance.
							removeDialog(DIALOG_MESSAGE);
							
	    	                Bundle params = new Bundle();
	    	                params.putString("item_id", "contact");
	    	                appTracker.logEvent("click", params);

	    	                // Stays "unknown" when the package lookup throws, so the subject line
	    	                // is still complete.
	    	                String versionName = "unknown";
	    	        		try
	    	        		{
	    	        			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	    	        		}
	    	        		catch(PackageManager.NameNotFoundException e)
	    	        		{
	    	        			//ignore
	    	        		}
	    	                
	    	        		Intent emailIntent;
	    	                // Below API 26 the address travels in the mailto uri of a SENDTO
	    	                // intent. From 26 on, a SEND intent carries it in EXTRA_EMAIL and the
	    	                // mailto SENDTO selector limits the chooser to apps that handle mail,
	    	                // while the subject and body extras are kept.
	    	                if(AppUtils.getSdkInt() < 26)
	    	                {
		    	        	    emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
		    	        	        "mailto", CONTACT_MAIL, null));
	    	                }
	    	                else
	    	                {
		    	        	    emailIntent = new Intent(Intent.ACTION_SEND);
		    	        	    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { CONTACT_MAIL });
		    	        	    emailIntent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
	    	                }
	    	        	    // The subject reads as the contact title, the version name and the
	    	        	    // device model in parentheses, for example "Contact 3.2 (ModelX)".
	    	        	    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.iab_contact) + ' ' + versionName + " (" + Build.MODEL + ')');
	    	        	    // The body is the typed text wrapped in the full diagnostic report
	    	        	    // from getFeedback.
	    	        	    emailIntent.putExtra(Intent.EXTRA_TEXT, getFeedback(input.getText().toString()));
	    	        	    try
	    	        	    {
	    	        		    // Started for result with REQUEST_CODE_EMAIL, so returning from
	    	        		    // the mail app closes this screen. Any failure to start shows the
	    	        		    // not-available snackbar instead.
	    	        		    startActivityForResult(Intent.createChooser(emailIntent, getText(R.string.settings_contact_email)), REQUEST_CODE_EMAIL);
	    	        	    }
	    	        	    catch(Exception e)
	    	        	    {
	    	        		    showSnackBar(134);
	    	        	    }
	    			}}
	    			)
	    			.setNegativeButton (android.R.string.cancel, new DialogInterface.OnClickListener()
					{
	    					public void onClick(DialogInterface dialog, int whichButton)
	    					{
	    						removeDialog(DIALOG_MESSAGE);
	    					}
					})
	    			.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            removeDialog(DIALOG_MESSAGE);
                        }
                    })
					.create();
				// The TextWatcher only fires on edits, so the initial enabled state of OK is set
				// here, once the dialog is shown and its buttons exist. The keyboard request is
				// posted 500 ms after the input gets focus.
				dialog.setOnShowListener(new DialogInterface.OnShowListener()
				{	
					@Override
					public void onShow(DialogInterface dialogInterface)
					{
						AlertDialog alertDialog = (AlertDialog)dialogInterface;
						Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
						if(button != null)
						{
							// Trimming keeps OK disabled for whitespace-only input: "  " trims to
							// "", length 0, so the button stays off.
							String txt = (input.getText() == null) ? null : input.getText().toString().trim();
							button.setEnabled(txt != null && txt.length() > 0);
						}
        
						input.requestFocus();
						
						handler.postDelayed(new Runnable()
						{
							public void run()
							{
								InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
							}}, 500);
					}
				});
				
				// Applies the same non-blank rule after every edit, so OK turns on with the first
				// visible character and off again when the text is cleared.
				input.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
					}
					
					@Override
					public void afterTextChanged(Editable s)
					{
						Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
						if(button != null)
						{
							String txt = (s == null) ? null : s.toString().trim();
							button.setEnabled(txt != null && txt.length() > 0);
						}
					}
				});

				return dialog;
			}
		case DIALOG_RESOLVE:
		{
			// args must carry both keys. This dialog is only opened through showDialog with the
			// bundle that RowClickListener builds.
			final String msg = args.getString(DIALOG_RESOLVE_TEXT);
			final String dialogId = args.getString(DIALOG_RESOLVE_ID);
			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
			builder
			.setMessage(msg)
			.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					removeDialog(DIALOG_RESOLVE);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					removeDialog(DIALOG_RESOLVE);
				}
			})
			.setTitle(R.string.resolveTitle);

            // The analytics item is "resolve " plus the problem tag, for example "resolve
            // not_supported_region null".
            Bundle params = new Bundle();
            params.putString("item_id", "resolve " + dialogId);
            appTracker.logEvent("dialog", params);

			return builder.create();
		}
		}
		
		return super.onCreateDialog(id, args);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Home logs a "menu" event and closes the screen, returning true; every other item goes to
		// the superclass.
		switch(item.getItemId())
		{
		case android.R.id.home:
			{
                Bundle params = new Bundle();
                params.putString("item_id", "home");
                appTracker.logEvent("menu", params);

				finish();
				break;
			}
		default:
			return super.onOptionsItemSelected(item);
	    }
		
		return true;
	}
	
	/**
	 * Opens this app's notification settings. Both the plain "app_package" and "app_uid" extras
	 * and Settings.EXTRA_APP_PACKAGE are set. If no activity handles the intent, the not-available
	 * snackbar is shown.
	 */
	public void showAppNotificationSettings()
	{
    	try
    	{
	        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.putExtra("app_package", getPackageName());
			intent.putExtra("app_uid", getApplicationInfo().uid);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
	        startActivity(intent);
    	}
    	catch(ActivityNotFoundException e)
    	{
    		showSnackBar(134);
    	}
	}
	
	/**
	 * Opens this app's details page through a "package:" uri; if no activity handles it, the
	 * not-available snackbar is shown.
	 */
	public void showAppSettings()
	{
		try
		{
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.setData(Uri.parse("package:" + getPackageName()));
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(intent);
		}
		catch(ActivityNotFoundException e)
		{
			showSnackBar(134);
		}
	}

	/**
	 * Request code 0 makes onActivityResult recheck the location service (when automatic location
	 * is on) and then restart the checks.
	 */
	public void startLocationSettings()
	{
		try
		{
			startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
		}
		catch(ActivityNotFoundException e)
		{
			showSnackBar(134);
		}
	}
	
	/**
	 * Resets every row to a neutral icon, the loading label and a hidden, empty description, then
	 * creates and starts one task per row. Each task gets its row's icon and description, the
	 * handler, the shared renderer and the checkDone runnable. A new RowClickListener is set on
	 * each row so that taps reach the current task, not one from an earlier run.
	 */
	public void startChecks()
	{
		// A single drawable instance is shared by all eight icons for the neutral state.
		Drawable iconNeutral = NotificationHelper.getColoredDrawable(this, R.drawable.ic_remove_24dp);
		locationIcon.setImageDrawable(iconNeutral);
		coverageIcon.setImageDrawable(iconNeutral);
		alarmIcon.setImageDrawable(iconNeutral);
		gcmIcon.setImageDrawable(iconNeutral);
		connectivityIcon.setImageDrawable(iconNeutral);
		widgetIcon.setImageDrawable(iconNeutral);
		timeIcon.setImageDrawable(iconNeutral);
		updateIcon.setImageDrawable(iconNeutral);

		String message = getString(R.string.diagnose_loading);
		locationIcon.setContentDescription(message);
		coverageIcon.setContentDescription(message);
		alarmIcon.setContentDescription(message);
		gcmIcon.setContentDescription(message);
		connectivityIcon.setContentDescription(message);
		widgetIcon.setContentDescription(message);
		timeIcon.setContentDescription(message);
		updateIcon.setContentDescription(message);

		locationDescription.setText(null);
		coverageDescription.setText(null);
		alarmDescription.setText(null);
		gcmDescription.setText(null);
		connectivityDescription.setText(null);
		widgetDescription.setText(null);
		timeDescription.setText(null);
		updateDescription.setText(null);

		locationDescription.setVisibility(View.GONE);
		coverageDescription.setVisibility(View.GONE);
		alarmDescription.setVisibility(View.GONE);
		gcmDescription.setVisibility(View.GONE);
		connectivityDescription.setVisibility(View.GONE);
		widgetDescription.setVisibility(View.GONE);
		timeDescription.setVisibility(View.GONE);
		updateDescription.setVisibility(View.GONE);

		// Runs after the descriptions are cleared and hidden, so each row label is just its title
		// and the loading state.
		updateDiagnoseRowContentDescription(location, locationText, locationDescription, message);
		updateDiagnoseRowContentDescription(coverage, coverageText, coverageDescription, message);
		updateDiagnoseRowContentDescription(alarm, alarmText, alarmDescription, message);
		updateDiagnoseRowContentDescription(gcm, gcmText, gcmDescription, message);
		updateDiagnoseRowContentDescription(connectivity, connectivityText, connectivityDescription, message);
		updateDiagnoseRowContentDescription(widget, widgetText, widgetDescription, message);
		updateDiagnoseRowContentDescription(time, timeText, timeDescription, message);
		updateDiagnoseRowContentDescription(update, updateText, updateDescription, message);

    	// Collects every location problem into one list; the row fails if any one of the
    	// conditions combined at the end fails.
    	locationTask = new IconTextUpdateTask(locationIcon, locationDescription, handler, successAndFailureHandler, checkDone)
        {
			@Override
			public CheckResult doInBackground(Void... params)
			{
    			List<TextEntry> list = new LinkedList<>();
    			
				LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				
				// Foreground permission is only required while the main location is automatic;
				// with a manual main location, permissions counts as true.
				boolean permissions = global.getBoolean("location_main_automatic", true) ? LocationPermissions.hasForegroundPermission(UnwetterDiagnose.this) : true;
				if(!permissions)
				{
					// The fix opens the app details page once onRequestPermissionsResult has set
					// locationPermissionDenied, and shows the permission dialog otherwise.
					list.add(new DiagnoseProblem("permission", getString(R.string.diagnose_location_permission), new Runnable()
					{
						@Override
						public void run()
						{
							if(locationPermissionDenied)
							{
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								intent.setData(Uri.fromParts("package", getPackageName(), null));
								startActivity(intent);
							}
							else
								locationPermissionDialog();
						}
					}));
				}

				// A manual main location counts as a problem in itself. Its fix turns automatic
				// location back on and drops the cached locality.
				boolean automaticLocation = global.getBoolean("location_main_automatic", true);
				
				if(!automaticLocation)
				{
					list.add(new DiagnoseProblem("automatic", getString(R.string.diagnose_local), new Runnable()
					{
						@Override
						public void run()
						{
							SharedPreferences.Editor editor = global.edit();
							editor.putBoolean("location_main_automatic", true);
							editor.remove("locality");
							editor.apply();
						}
					}));
				}

				// The providers are only checked in automatic mode; in manual mode gps and network
				// count as true. In automatic mode with GPS off, gps is false, a problem is added
				// and the row fails.
				boolean gps = !automaticLocation || LocationUtils.isProviderEnabled(lm, LocationManager.GPS_PROVIDER);
				
				if(!gps)
				{
					list.add(new DiagnoseProblem("gps", getString(R.string.diagnose_gps), new Runnable()
					{
						@Override
						public void run()
						{
							startLocationSettings();
						}
					}));
				}

				boolean network = !automaticLocation || LocationUtils.isProviderEnabled(lm, LocationManager.NETWORK_PROVIDER);
				
				if(!network)
				{
					list.add(new DiagnoseProblem("network", getString(R.string.diagnose_network), new Runnable()
					{
						@Override
						public void run()
						{
							startLocationSettings();
						}
					}));
				}

				boolean mainLocationValid = true;
				boolean allLocationsValid = true;

				// A null id is the main location, the same convention that
				// LocationUtils.getPreferences(this, null) uses for global.
				for(String id : locationIds)
				{
					double[] xy = LocationUtils.queryCurrentLocation(UnwetterDiagnose.this, id);

					boolean current = LocationUtils.isValidLocation(xy);
					
					// allLocationsValid covers every location. mainLocationValid only follows the main location
					// (null id), and only it gates the freshness check below.
					allLocationsValid = allLocationsValid && current;
					if(id == null)
						mainLocationValid = current;
					
					// A secondary location, or a manual main location, gets a manual-pick fix when
					// its point is invalid. An invalid automatic main location only restarts the
					// location service, so it adds no entry, yet allLocationsValid is still false
					// and the row fails.
					if(!current && (id != null || !automaticLocation))
					{
						// If several locations are invalid, the last one checked comes first. Its
						// fix, manualLocation, notes the id for which result code 2 in
						// onActivityResult stores the picked point.
						final String lid = id;
						// Being placed at index 0, these fixes come before the permission, mode
						// and provider entries, so a tap on the row fixes a location first.
						list.add(0, new DiagnoseProblem("valid " + id, String.format(getString(R.string.diagnose_valid), LocationUtils.getName(UnwetterDiagnose.this, id)), new Runnable()
						{
							@Override
							public void run()
							{
								manualLocation(lid);
							}
						}));
					}
					else if(!current && id == null && automaticLocation)
					{
						LocationUtils.checkLocationService(UnwetterDiagnose.this, true, "UnwetterDiagnose.notValid");
					}
				}

				boolean fresh = true;

				// A missing "xytime_actual" reads as -1, so the age equals the current time and
				// far exceeds 86400000 ms, making the location count as stale.
				if(automaticLocation && mainLocationValid)
				{
					// the automatic location must be younger than one day
					if(System.currentTimeMillis() - global.getLong("xytime_actual", -1) >= 86400000L)
					{
						fresh = false;
						list.add(new DiagnoseProblem("fresh", getString(R.string.diagnose_refresh), new Runnable()
						{
							@Override
							public void run()
							{
								LocationUtils.checkLocationService(UnwetterDiagnose.this, true, "HelpDiagnose.refresh");
							}
						}));
					}
				}

				// True only when all six flags hold; any single false flag fails the row, even
				// when no entry was added for it.
				boolean success = !(permissions == false || gps == false || network == false || automaticLocation == false || allLocationsValid == false || fresh == false);

				return new CheckResult(success, list);
			}
        };
        locationTask.start();
    	location.setOnClickListener(new RowClickListener("locationTask", locationTask));
    	
    	// Fails for each location whose current point lies in no known region.
    	coverageTask = new IconTextUpdateTask(coverageIcon, coverageDescription, handler, successAndFailureHandler, checkDone)
        {
			@Override
			public CheckResult doInBackground(Void... params)
			{
    			List<TextEntry> list = new LinkedList<>();
				boolean success = true;
				
				for(String id : locationIds)
				{
					double[] xy = LocationUtils.queryCurrentLocation(UnwetterDiagnose.this, id);

					Set<String> regions = RegionLoader.collectNamesAt(UnwetterDiagnose.this, xy);
					
					if(regions.size() == 0)
					{
						// The entry has a detail text and no action, so a tap shows the resolve
						// dialog. The tag ends with the id, and for the main location this gives
						// "not_supported_region null".
						list.add(new DiagnoseProblem("not_supported_region " + id, LocationUtils.getName(UnwetterDiagnose.this, id) + ": " + getString(R.string.diagnose_region_missing), getString(R.string.diagnose_region_missing_long)));
						success = false;
					}
				}
				
				return new CheckResult(success, list);
			}
        };
        coverageTask.start();
    	coverage.setOnClickListener(new RowClickListener("coverageTask", coverageTask));
    	
    	// AlarmTask is a separate task type; it gets the same row wiring as the inline tasks and
    	// also receives this activity.
    	alarmTask = new AlarmTask(this, alarmIcon, alarmDescription, handler, successAndFailureHandler, checkDone);
        alarmTask.start();
    	alarm.setOnClickListener(new RowClickListener("alarmTask", alarmTask));

    	// Checks notification permission, the registration id, whether any message was ever
    	// received, and each location's registration status; each failure adds an entry and fails
    	// the row.
    	gcmTask = new IconTextUpdateTask(gcmIcon, gcmDescription, handler, successAndFailureHandler, checkDone)
        {
			@Override
			public CheckResult doInBackground(Void... params)
			{
    			List<TextEntry> list = new LinkedList<>();
    			boolean success = true;

    			// notifications not allowed
				if(!ServerPingUtils.notificationsEnabled(UnwetterDiagnose.this))
				{
					list.add(new DiagnoseProblem("allowed", getString(R.string.diagnose_notifications), new Runnable()
					{
						@Override
						public void run()
						{
							showAppNotificationSettings();
						}
					}));

					success = false;
				}

				// registration id not received
    			String regId;
				{
					// An empty or missing registration id is shown with the stored "clientMessage"
					// as detail, or with the formatted not-available text when that message is
					// empty.
					regId = WeatherAlertRegistrar.getInstance(UnwetterDiagnose.this).getRegistrationId();
					if(regId == null || regId.length() == 0)
					{
						String message = global.getString("clientMessage", null);
						if(message == null || message.length() == 0)
							message = String.format(getString(R.string.diagnose_registration_empty_text), getString(R.string.snack_notAvailable));
						list.add(new DiagnoseProblem("regId", getString(R.string.diagnose_registration), message));

	    				success = false;
					}
				}

				// Fails when neither a first nor a last receive time has ever been stored, meaning
				// no message has arrived yet.
				if(!(global.contains("gcm_firstReceived") || global.contains("gcm_lastReceived")))
				{
					list.add(new DiagnoseProblem("received", getString(R.string.diagnose_receipt), getString(R.string.diagnose_receipt_note)));
				
					success = false;
				}

				for(String id : locationIds)
				{
					SharedPreferences preferences = LocationUtils.getPreferences(UnwetterDiagnose.this, id);

					// registration failed
					int status = preferences.getInt("gcm_registration_status", -1);
					// A missing status reads as -1 and is judged by RegistrarBase.isFailedStatus.
					// An automatic disable, a pending recheck or a failed status each flag the
					// location.
					boolean retry = preferences.getBoolean("gcm_registration_recheck_pending", false);
					if(preferences.getBoolean("gcm_registration_auto_disabled", false) || retry || RegistrarBase.isFailedStatus(status))
					{
						list.add(new DiagnoseProblem("registrationStatus " + id, LocationUtils.getName(UnwetterDiagnose.this, id) + ": " + getString(R.string.diagnose_registration), getString(R.string.diagnose_registration_failure)));

	    				success = false;
					}
				}

    			return new CheckResult(success, list);
			}
        };
        gcmTask.start();
    	gcm.setOnClickListener(new RowClickListener("gcmTask", gcmTask));
    	
    	// The row result is the ping result. If an IOException occurs, its message and the
    	// exception itself go into the entry. If the ping simply returns false, the list stays
    	// empty, and a tap on the failed row does nothing.
    	connectivityTask = new IconTextUpdateTask(connectivityIcon, connectivityDescription, handler, successAndFailureHandler, checkDone)
        {
			@Override
			public CheckResult doInBackground(Void... params)
			{
    			List<TextEntry> list = new LinkedList<>();
    			boolean success;
    			
    			try
                {
	    			success = ServerPingUtils.pingServerSsl(PING_URL_SSL);
                }
                catch(IOException e)
                {
                	success = false;
					list.add(new DiagnoseProblem("server", String.format(getString(R.string.diagnose_server), e.getMessage()), getString(R.string.diagnose_server_text), e));
                }

    			return new CheckResult(success, list);
			}
        };
        connectivityTask.start();
    	connectivity.setOnClickListener(new RowClickListener("connectivityTask", connectivityTask));

    	// Fails when AppUtils.isExternalStorageEnabled reports true; the fix opens the app details
    	// page.
    	widgetTask = new IconTextUpdateTask(widgetIcon, widgetDescription, handler, successAndFailureHandler, checkDone)
        {
			@Override
			public CheckResult doInBackground(Void... params)
			{
    			List<TextEntry> list = new LinkedList<>();
    			boolean success = true;
				
				if(AppUtils.isExternalStorageEnabled(UnwetterDiagnose.this))
				{
					list.add(new DiagnoseProblem("external", getString(R.string.diagnose_widget_storage), new Runnable()
					{
						@Override
						public void run()
						{
							showAppSettings();
						}
					}));

					success = false;
				}

    			return new CheckResult(success, list);
			}
        };
        widgetTask.start();
    	widget.setOnClickListener(new RowClickListener("widgetTask", widgetTask));

    	{
        	timeTask = new IconTextUpdateTask(timeIcon, timeDescription, handler, successAndFailureHandler, checkDone)
    		{
    			@Override
    			public CheckResult doInBackground(Void... params)
    	    	{
    	    		List<TextEntry> list = new LinkedList<>();
    	    		// Compares the device clock with the server through the same endpoint as the
    	    		// ping. The fix opens date settings with REQUEST_CODE_TIME, and returning from
    	    		// them restarts the checks.
    	    		boolean inSync = ServerPingUtils.isServerClockInSync(PING_URL_SSL);
    	    		
    	    		if(!inSync)
    	    		{
    					list.add(new DiagnoseProblem("time", getString(R.string.diagnose_time), new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
		        	                startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), REQUEST_CODE_TIME);
		        	            }
		        	            catch(ActivityNotFoundException e)
		        	            {
		        	            	showSnackBar(134);
		        	            }
							}
						}));
    	    		}

    	    		return new CheckResult(inSync, list);
    	    	}
    		};
    		timeTask.start();
        	time.setOnClickListener(new RowClickListener("timeTask", timeTask));
    	}
    	
    	updateTask = new IconTextUpdateTask(updateIcon, updateDescription, handler, successAndFailureHandler, checkDone)
		{
			@Override
			public CheckResult doInBackground(Void... params)
			{
    			List<TextEntry> list = new LinkedList<>();
    			// The fix opens a view intent on the uri held in R.string.paid, or shows the
    			// not-available snackbar if no app can open it.
    			boolean upToDate = HttpClient.isUpToDate(UnwetterDiagnose.this, "Unwetter");
    			
    			if(!upToDate)
    			{
					list.add(new DiagnoseProblem("update", getString(R.string.diagnose_update), new Runnable()
					{
						@Override
						public void run()
						{
							try
                            {
	                            Intent i = new Intent(Intent.ACTION_VIEW);
	                            i.setData(Uri.parse(getString(R.string.paid)));
	                            startActivity(i);
                            }
                            catch(ActivityNotFoundException e)
                            {
                            	showSnackBar(134);
                            }
						}
					}));
    			}

    			return new CheckResult(upToDate, list);
			}
		};
		updateTask.start();
    	update.setOnClickListener(new RowClickListener("updateTask", updateTask));
	}
	
	/**
	 * Only type 134 is handled: it shows the not-available snackbar on the coordinator view and
	 * logs the event. Any other value does nothing.
	 */
	private void showSnackBar(int type)
	{
		switch (type)
		{
			// feature not available
			case 134:
		    	Snackbar.make(findViewById(R.id.coordinator), R.string.snack_notAvailable, Snackbar.LENGTH_LONG).show();
                Bundle params = new Bundle();
                params.putString("item_id", "diagnose_notAvailable");
                appTracker.logEvent("snackbar", params);

				break;
		}
	}

	/**
	 * Builds the mail body in this order: the user text, the privacy note, a start marker, the
	 * report, an end marker, the privacy note again and the user text again. The feedback
	 * therefore appears both at the top and at the bottom.
	 */
	private String getFeedback(String feedback)
	{
        StringBuilder sb = new StringBuilder(feedback);
        sb.append("\n\n");
        
        String str;
        String end;
        
        {
            str = getText(R.string.diagnose_privacy).toString();
            end = getText(R.string.diagnose_contact_end).toString();
            sb.append(str + "\n\n---------- " + end + " ---\n");
            
            // Only tasks in the FINISHED state are reported; one still running at send time is
            // left out of the report.
            if(locationTask != null && locationTask.getStatus() == AsyncTask.Status.FINISHED)
            	sb.append("\ndiag.locationTask=").append(ServerPingUtils.buildAlertText(locationTask));
            if(coverageTask != null && coverageTask.getStatus() == AsyncTask.Status.FINISHED)
            	sb.append("\ndiag.coverageTask=").append(ServerPingUtils.buildAlertText(coverageTask));
            if(alarmTask != null && alarmTask.getStatus() == AsyncTask.Status.FINISHED)
            	sb.append("\ndiag.alarmTask=").append(ServerPingUtils.buildAlertText(alarmTask));
            if(gcmTask != null && gcmTask.getStatus() == AsyncTask.Status.FINISHED)
            	sb.append("\ndiag.gcmTask=").append(ServerPingUtils.buildAlertText(gcmTask));
            if(connectivityTask != null && connectivityTask.getStatus() == AsyncTask.Status.FINISHED)
            	sb.append("\ndiag.connectivityTask=").append(ServerPingUtils.buildAlertText(connectivityTask));
            if(widgetTask != null && widgetTask.getStatus() == AsyncTask.Status.FINISHED)
            	sb.append("\ndiag.widgetTask=").append(ServerPingUtils.buildAlertText(widgetTask));
            if(timeTask != null && timeTask.getStatus() == AsyncTask.Status.FINISHED)
            	sb.append("\ndiag.timeTask=").append(ServerPingUtils.buildAlertText(timeTask));
            if(updateTask != null && updateTask.getStatus() == AsyncTask.Status.FINISHED)
            	sb.append("\ndiag.updateTask=").append(ServerPingUtils.buildAlertText(updateTask));

            Locale l = Locale.getDefault();
            
            sb.append("\n\ndevice.lang=").append(l.getLanguage()).append('_').append(l.getCountry());
            sb.append("\ndevice.langs=").append(AppUtils.getLanguages());
            sb.append("\ndevice.android=").append(Build.VERSION.RELEASE);
            sb.append("\ndevice.android.level=").append(AppUtils.getSdkInt());
            sb.append("\ndevice.model=").append(Build.MODEL);
            sb.append("\ndevice.manufacturer=").append(Build.MANUFACTURER);
            sb.append("\ndevice.brand=").append(Build.BRAND);

            // Added only when a channel id exists, so the key is missing rather than "null"
            // otherwise.
            String channelId = NotificationHelper.getChannelId(this);
            if (channelId != null)
            	sb.append("\ndevice.seed=").append(channelId);

            // The catch-all keeps a failing location manager from aborting the rest of the report.
            try
            {
	    		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				for(String provider : locationManager.getProviders(false))
					sb.append("\ndevice.location.").append(provider).append('=').append(locationManager.isProviderEnabled(provider));
            }
            catch(Exception e) { /* ignore */ }
		    sb.append("\ndevice.location.coarse.permission=").append(PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION));
            sb.append("\ndevice.location.fine.permission=").append(PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION));
            sb.append("\ndevice.location.background.permission=").append(PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION));
            sb.append("\ndevice.notification.permission=").append(PermissionUtils.hasPermission(this, Manifest.permission.POST_NOTIFICATIONS));

            sb.append("\ndevice.timezone=").append(TimeZone.getDefault().getID());
            sb.append("\ndevice.time=").append(System.currentTimeMillis());
            String launcher = AppUtils.getLauncherPackage(this);
            sb.append("\ndevice.launcher=").append(launcher);
            sb.append("\ndevice.cores=").append(AppUtils.getCoreCount());
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // With no active network this prints "null2"; otherwise it prints type and subtype
            // numbers, for example "1-0".
            sb.append("\ndevice.connectivity=").append(networkInfo == null ? "null2"
            		: networkInfo.getType() + "-" + networkInfo.getSubtype());
            
            float density = getResources().getDisplayMetrics().density;
            sb.append("\ndevice.density=").append(density);
            sb.append("\ndevice.googleplayservices=").append(AppUtils.getGooglePlayServicesStatus(this));
            // Appends "-clientVersion,servicesVersion" to the status. If the services package is
            // missing or anything throws, only the status remains.
            try
            {
            	int clientVersion = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
                PackageManager pm = getPackageManager();
                PackageInfo info = pm.getPackageInfo("com.google.android.gms", 0);
                int servicesVersion = info.versionCode;
                sb.append('-').append(clientVersion).append(',').append(servicesVersion);
            }
            catch (Throwable e)
            {
            }

            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            // The network value is null without a telephony service; the SIM value falls back to
            // it.
            String numericNetwork = telephonyManager != null ? telephonyManager.getNetworkOperator() : null;
            sb.append("\ndevice.mncmcc_network=").append(numericNetwork);
            // without telephony the SIM value falls back to the network value
            String numericSim = telephonyManager != null ? telephonyManager.getSimOperator() : numericNetwork;
            sb.append("\ndevice.mncmcc_sim=").append(numericSim);
            sb.append("\ndevice.geocoder=").append(Geocoder.isPresent()+"");
            sb.append("\ndevice.powerSave=").append(BaseService.isPowerSaveMode(this)+"");
            sb.append("\ndevice.standbyBucket=").append(BaseService.getStandbyBucket(this)+"");

            String packageName = getPackageName();
            sb.append("\n\napp.package=").append(packageName);
            String versionName = "unknown";
    		int versionCode = -1;
    		try
    		{
	            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
	            versionName = packageInfo.versionName;
	            versionCode = packageInfo.versionCode;
    		}
    		catch(PackageManager.NameNotFoundException e)
    		{
    			//ignore
    		}
            sb.append("\napp.version=").append(versionName);
            sb.append(" (").append(versionCode).append(')');
            sb.append("\napp.beta=").append("false");
            sb.append("\napp.externalStorage=").append(AppUtils.isExternalStorageEnabled(this));
            String registrationId = global.getString("registration_id", null);
            if(registrationId != null)
           		sb.append("\napp.seed2=").append(registrationId);
            String previousRegistrationId = global.getString("regId_previous", null);
           	if(previousRegistrationId != null)
           		sb.append("\napp.seed2old=").append(previousRegistrationId);
           	
            sb.append("\napp.allow_analytics=").append(global.getBoolean("googleAnalytics", false));
            sb.append("\napp.allow_ads_personalized=").append(global.getBoolean("privacyPolicy_ads_personalized", false));
            sb.append("\napp.allow_crash=").append(global.getBoolean("privacyPolicy_crash", false));
            sb.append("\napp.allow_config=").append(global.getBoolean("privacyPolicy_config", false));

            sb.append("\n\nxytime_actual=").append(global.getLong("xytime_actual", -1));
            sb.append("\nxytime_actual_before=").append(global.getLong("xytime_actual_before", -1));
            // Used for the two location flags: hasRealLocation only tests that neither coordinate
            // is unset, while hasGoodLocation applies the full validity check.
            double[] xy = LocationUtils.queryCurrentLocation(UnwetterDiagnose.this, null);
            // -360 marks a coordinate that is not set
            sb.append("\nhasRealLocation=").append(xy[0] != -360.0 && xy[1] != -360.0);
            sb.append("\nhasGoodLocation=").append(LocationUtils.isValidLocation(xy));
            sb.append("\ngeofenceInterval=").append(global.getInt("geofenceInterval", -1));
            sb.append("\ngeofenceIntervalMin=").append(global.getInt("geofenceIntervalMin", -1));
            sb.append("\ngeofencePriority=").append(global.getInt("geofencePriority", -1));
            sb.append("\ngeofenceRadius=").append(global.getFloat("geofenceRadius", -1));
            sb.append("\ngeofenceStatus=").append(global.getInt("geofenceStatus", -1));
            sb.append("\ngeofenceStatusString=").append(global.getString("geofenceStatusString", null));
            sb.append("\ngeofenceRemoveStatus=").append(global.getInt("geofenceRemoveStatus", -1));
            sb.append("\ngeofenceRemoveStatusString=").append(global.getString("geofenceRemoveStatusString", null));
            sb.append("\nlocation_main_automatic=").append(global.getBoolean("location_main_automatic", true));
            sb.append("\nlocationServiceState=").append(global.getInt("locationServiceState", -1));
            sb.append("\n\nunitsTemperature=").append(global.getString("unitsTemperature", WeatherPrefs.isImperialTemperatureRegion(this)+""));
            sb.append("\nunitsWind=").append(global.getString("unitsWind",  WeatherPrefs.isImperialWindDefault(this)+""));
            sb.append("\nmap_type=").append(global.getString("map_type", "3"));
            sb.append("\ntheme=").append(global.getString("theme", "2"));
            sb.append("\n\nextra.gcm_firstSent=").append(global.getLong("gcm_firstSent", -1));
            sb.append("\nextra.gcm_firstReceived=").append(global.getLong("gcm_firstReceived", -1));
            sb.append("\nextra.gcm_lastSent=").append(global.getLong("gcm_lastSent", -1));
            sb.append("\nextra.gcm_lastSending=").append(global.getLong("gcm_lastSending", -1));
            sb.append("\nextra.gcm_lastReceived=").append(global.getLong("gcm_lastReceived", -1));
            sb.append("\nextra.gcm_lastRegistered=").append(global.getLong("gcm_lastRegistered", -1));
            sb.append("\nextra.error.gcm=").append(global.getString("gcm_error_last", "none"));
            sb.append("\nextra.error.gcmMore=").append(global.getString("gcm_error_lastMore", "none"));
            sb.append("\nextra.error.gcmParams=").append(global.getString("gcm_parameters", "none"));
            long schedulingLast = global.getLong("schedulingLast", -1);
            long schedulingWhen = global.getLong("schedulingWhen", -1);
            // Scheduling is healthy (as BackgroundCheckScheduler judges it) when both times exist and
            // the last run was within 24 h, or the scheduled time lies within 30 min of it; the
            // error flag is its negation. Example: when - last = 600000 ms (10 min) < 1800000 gives
            // false.
            boolean scheduling = schedulingLast != -1 && schedulingWhen != -1 && (System.currentTimeMillis() - schedulingLast < 86400000 || Math.abs(schedulingWhen - schedulingLast) < 1800000);
            sb.append("\nextra.error.scheduling=").append(!scheduling);
            sb.append("\nextra.error.schedulingWhen=").append(schedulingWhen);
            sb.append("\nextra.error.schedulingLast=").append(schedulingLast);
            sb.append('\n');
            
            // widgets
            int widgetIds[] = WidgetUtils.getWidgetIds(this);
            // Each widget reports its id and background theme; a widget without that key prints
            // the default 2.
            for(int widgetId : widgetIds)
            {
            	SharedPreferences preferences = WidgetUtils.getPrefs(this, widgetId);
            	
            	sb.append("\nwidgetid=").append(widgetId);

            	sb.append("\nwidgetTheme_bg=").append(preferences.getInt("widgetTheme_bg", 2));
            }
            
            sb.append('\n');
            
            // locations
            for(String id : LocationUtils.getLocationIds(this))
            {
            	SharedPreferences preferences = LocationUtils.getPreferences(this, id);
            	
            	sb.append("\nlocationid=").append(id);

            	sb.append("\nname=").append(LocationUtils.getName(this, id));

            	// Region names are joined with ", " and the trailing separator is cut, so {A, B}
            	// gives "A, B". The widget list below keeps its trailing comma, giving "3,7," for
            	// example.
            	Set<String> names = RegionLoader.collectNamesAt(this, LocationUtils.queryCurrentLocation(this, id));
            	StringBuilder joined = new StringBuilder();
            	for(String name : names)
            		joined.append(name).append(", ");
            	if(joined.length() > 0)
            		joined.delete(joined.length() - 2, joined.length());
            	sb.append("\nregions=").append(joined);
            	
            	joined = new StringBuilder();
            	for(String widget : preferences.getStringSet("widgets", Collections.<String> emptySet()))
            		joined.append(widget).append(",");
            	sb.append("\nwidgets=").append(joined);
            	
            	sb.append("\nregIdMode=").append(preferences.getInt("regIdMode", -1));
            	sb.append("\nregIdMode2=").append(BackgroundCheckScheduler.isBackgroundCheckEnabled(this, id));
            	sb.append("\ngcm_registration_status=").append(preferences.getInt("gcm_registration_status", -1));
            	sb.append("\ngcm_registration_health_attempt=").append(preferences.getLong("gcm_registration_health_attempt", -1));
            	sb.append("\ngcm_registration_recheck_pending=").append(preferences.getBoolean("gcm_registration_recheck_pending", false));
            	sb.append("\ngcm_registration_auto_disabled=").append(preferences.getBoolean("gcm_registration_auto_disabled", false));
            	sb.append("\ngcm_registration_user_notified=").append(preferences.getBoolean("gcm_registration_user_notified", false));
            	sb.append("\nuseGcm=").append(BaseService.isGcmEnabled(this, id, registrationId));
            	sb.append("\nalarm=").append(preferences.getBoolean("enable_cb", true));
            	sb.append("\nalarmTime=").append(preferences.getBoolean("time_cb", true));
            	sb.append("\nalarmTimeFrom=").append(preferences.getInt("time_pref_from", 0));
            	sb.append("\nalarmTimeUntil=").append(preferences.getInt("time_pref_till", 0));
            	sb.append("\ntypes=").append(preferences.getString("filter_cb", WarningFilterActivity.getDefaultWarningFilter(this)));
	    		sb.append("\nweekdays=").append(preferences.getInt("weekdays", 127));
	    		sb.append("\nseverity=").append(preferences.getString("severity_setting", "2"));
	    		sb.append("\ncertainty=").append(preferences.getString("certainty_setting", "4"));
	    		sb.append("\nnotification=").append(preferences.getString("notification_setting", DEFAULT_NOTIFICATION_SETTING));
	    		sb.append("\nvibration=").append(preferences.getString("vibration_setting", DEFAULT_VIBRATION_SETTING));
	    		sb.append("\nsound=").append(SoundPreferenceDialog.getSoundSetting(this, preferences));
            	sb.append("\nnotificationColor=").append(preferences.getString("notificationColor", "0xFFFF0000"));
            	sb.append('\n').append(AppUtils.describeExtra(this, AppUtils.describeLocation(this, null, id)));
            	sb.append("\nextra.lastPotentialAlarm=").append(preferences.getString("lastPotentialAlarm", "null"));
            	sb.append("\nextra.lastPotentialAlarmBefore=").append(preferences.getString("lastPotentialAlarmBefore", "null"));
            	sb.append("\nextra.lastAlarm=").append(preferences.getString("lastAlarm", "null"));
            	sb.append("\nextra.lastAlarmBefore=").append(preferences.getString("lastAlarmBefore", "null"));
            	if(preferences.contains("log_homeregion"))
            		sb.append("\nextra.log_homeregion=").append(preferences.getString("log_homeregion", "null"));
            	sb.append("\nzoomF=").append(preferences.getFloat("zoomF", 8));
            	sb.append("\naudioFocusProblems=").append(preferences.getString("audioFocusProblems", ""));
            	// Cached weather JSON is reduced to its "a" field and "t" time, joined as "a; t".
            	// Bad JSON or a missing key gives "JSONException", and a missing cache appends the
            	// text "null".
            	String current = preferences.getString("weatherCurrent", null);
            	String currentText;
            	if(current != null)
            	{
            		try
            		{
            			JSONObject json = new JSONObject(current);
            			long time = json.getLong("t");
            			currentText = json.getString("a") + "; " + time;
            		}
            		catch(JSONException e)
            		{
            			currentText = "JSONException";
            		}
            	}
            	else
            	{
            		currentText = null;
            	}
            	sb.append("\nweather.current=").append(currentText);
            	String forecast = preferences.getString("weatherForecast", null);
            	String forecastText;
            	if(forecast != null)
            	{
            		try
            		{
            			JSONObject json = new JSONObject(forecast);
            			long time = json.getLong("t");
            			forecastText = json.getString("a") + "; " + time;
            		}
            		catch(JSONException e)
            		{
            			forecastText = "JSONException";
            		}
            	}
            	else
            	{
            		forecastText = null;
            	}
            	sb.append("\nweather.forecast=").append(forecastText);

            	sb.append('\n');
            }
            
            // shop
            for(String product : ALL_SKUS)
            {
	    		sb.append("\nshop.").append(product).append('=').append(global.getBoolean("iap_" + product, false));
		    	sb.append("\nshop.check.").append(product).append('=').append(FeatureGate.isPurchased(this, product));
    			sb.append("\nshop.purchaseTime.").append(product).append('=').append(global.getLong("iap_purchase_time_" + product, -1));
	    		sb.append("\nshop.error.").append(product).append("=").append(global.getString("iap_error_" + product, "null"));
	    		sb.append("\nshop.errorv.").append(product).append("=").append(global.getString("iap_errorv_" + product, "null"));
            }
            sb.append("\ninventory.details.error=").append(global.getString("iap_error_inventory", "null"));
			sb.append("\ninventory.ps.error=").append(global.getString("iap_error_inventory2", "null"));
			sb.append("\ninventory.init.error=").append(global.getString("iap_error_inventory3", "null"));

            sb.append('\n');
        }

        // Closes the report with the same end text as the opening marker, then repeats the privacy
        // note and the user's feedback.
        sb.append("\n---------- ").append(end).append(" ---\n\n");
        sb.append(str).append("\n\n");
        sb.append(feedback);
        sb.append("\n\n");
        
		return sb.toString();
	}

	/**
	 * Passes the motivation text, its color, the emphasis color as hex, an image and an icon to
	 * the fragment. Its buttons return through onManual and onAbort.
	 */
	public void locationPermissionDialog()
	{
		LocationPermissionDialog dialog = new LocationPermissionDialog();
        Bundle args = new Bundle(1);
        args.putInt("resMotivation", R.string.loc_diagnose_text);
        args.putInt("colorMotivation", getResources().getColor(R.color.bad));
        args.putString("colorSmall", AppUtils.getColorHex(this, R.color.emphasis));
        args.putInt("resImage", R.drawable.diagnose_location_permission);
        args.putInt("resIcon", R.drawable.diagnose_map_24dp);
        dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), "locationPermission");
	}

	/**
	 * Triggered by the {@link LocationPermissionDialog} "manual" button.
	 */
	@Override
	public void onManual()
	{
		manualLocation(null);
	}

	/**
	 * Triggered by the {@link LocationPermissionDialog} "abort" button; handled like an empty
	 * location permission result.
	 */
	@Override
	public void onAbort(boolean alternateMaps)
	{
		onRequestPermissionsResult(1122, new String[0], new int[0]);
	}

	/**
	 * Stores the id for the result handler and opens the map picker with request code 2. For a
	 * secondary location, the map starts at the main location's point, with xy[0] as longitude and
	 * xy[1] as latitude.
	 */
	public void manualLocation(String locationId)
	{
		manualLocationId = locationId;
		Intent i = new Intent(this, MapMaps.class);
		i.setAction("none");
		i.putExtra("locationId", locationId);
		if(locationId != null)
		{
			double[] xy = LocationUtils.queryCurrentLocation(this, null);
	    	i.putExtra("longitude_new", xy[0]);
	    	i.putExtra("latitude_new", xy[1]);
		}
		startActivityForResult(i, 2);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch(requestCode)
		{
			// location permission
			case 1122:
			{
				// The stored permission state is refreshed before the grant is read, so the check
				// below sees the user's answer.
				LocationPermissions.updatePermissionState(this);
				boolean granted = LocationPermissions.hasForegroundPermission(this);
				if(granted)
				{
					// Location is now available; enable work based on it.
					LocationUtils.checkLocationService(this, "UnwetterDiagnose.permission");
					// After a grant, the location service is checked and background checks are
					// scheduled for the main location (null id).
					BackgroundCheckScheduler.schedule(this, null, "UnwetterDiagnose.permission");
				}
				// While a rationale may still be shown, an answer asks again through the dialog;
				// the empty result of the dialog's abort does not, so abort closes it. Otherwise a
				// denial, or a missing background permission, sets the flag so the fix at the
				// permission entry opens the app details page.
				if(LocationPermissions.shouldShowRationale(this))
				{
					// The abort path passes empty arrays, so grantResults.length is 0 and the
					// dialog is not shown again.
					if(grantResults.length > 0)
						locationPermissionDialog();
				}
				else if(!granted || !PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION))
				{
					// Flag it so the permission fix opens the app settings page instead.
					locationPermissionDenied = true;
				}
				// Removing a pending restart before posting keeps at most one queued, so several
				// results arriving together restart the checks once.
				handler.removeCallbacks(restartChecks);
				handler.post(restartChecks);
				break;
			}
			default:
				// ignore
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
        super.onActivityResult(requestCode, resultCode, intent);
		
		switch(requestCode)
		{
			// Case 0 has no break and falls into case 1, so a return from location settings also
			// restarts the checks.
			case 0:
				if(global.getBoolean("location_main_automatic", true))
					LocationUtils.checkLocationService(this, "UnwetterDiagnose.locationSource");
			case 1:
				handler.removeCallbacks(restartChecks);
				handler.post(restartChecks);
				break;
			case 2:
			{
				// For the main location, a picked point (RESULT_OK) sets automatic to false, and a
				// cancel sets it back to true. A secondary location's mode is never touched here.
				boolean ok = resultCode == RESULT_OK;

				SharedPreferences.Editor editor = LocationUtils.getPreferences(this, manualLocationId).edit();
				
				if(manualLocationId == null)
				{
					editor.putBoolean("location_main_automatic", !ok);
	    			editor.remove("locality");
				}

				if(ok && intent != null)
				{
		    		// Coordinates are stored as the strings the map returned, and the attribution
		    		// and locality are cleared because they belonged to the old point.
		    		editor.putString("latitude_new", intent.getStringExtra("latitude_new"));
		    		editor.putString("longitude_new", intent.getStringExtra("longitude_new"));
					editor.putString("attribution", null);

					LocationUtils.updateManualLocationTime(editor);
	    			editor.remove("locality");

		    		editor.apply();

					// The change is reported only after apply, so listeners read the new
					// coordinates; then the checks restart.
					LocationUtils.getInstance(this).locationChanged(this, manualLocationId);
					
					handler.removeCallbacks(restartChecks);
					handler.post(restartChecks);
				}
				else
				{
					// Applied even on cancel, so the main location's switch back to automatic is
					// saved.
					editor.apply();
				}
				break;
			}
			case REQUEST_CODE_TIME:
			{
				handler.removeCallbacks(restartChecks);
				handler.post(restartChecks);
				break;
			}
			// Closes the screen whatever the mail app returned.
			case REQUEST_CODE_EMAIL:
				finish();
				break;
			// A permission flow that returns through activity results is handled like the dialog's
			// abort: an empty permission result.
			case 1122:
			{
				onRequestPermissionsResult(1122, new String[0], new int[0]);
			}
		}
	}

	/**
	 * Cancels each unfinished task, slides out the contact bar if it is visible, and resets the
	 * progress bar. A task that already finished is not cancelled.
	 */
	public void stopChecks()
	{
		if(locationTask != null && locationTask.getStatus() != AsyncTask.Status.FINISHED)
			locationTask.cancel(true);
		if(coverageTask != null && coverageTask.getStatus() != AsyncTask.Status.FINISHED)
			coverageTask.cancel(true);
		if(alarmTask != null && alarmTask.getStatus() != AsyncTask.Status.FINISHED)
			alarmTask.cancel(true);
		if(gcmTask != null && gcmTask.getStatus() != AsyncTask.Status.FINISHED)
			gcmTask.cancel(true);
		if(connectivityTask != null && connectivityTask.getStatus() != AsyncTask.Status.FINISHED)
			connectivityTask.cancel(true);
		if(widgetTask != null && widgetTask.getStatus() != AsyncTask.Status.FINISHED)
			widgetTask.cancel(true);
		if(timeTask != null && timeTask.getStatus() != AsyncTask.Status.FINISHED)
			timeTask.cancel(true);
		if(updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED)
			updateTask.cancel(true);
        
		if(contactBar.getVisibility() == View.VISIBLE)
		{
	        if(slideOut == null)
	        	slideOut = AnimationUtils.loadAnimation(this, R.anim.reduce_out);
	        
	        contactBar.startAnimation(slideOut);
	        
			// The bar is only hidden after the slide-out has run for its full duration.
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// Unless all checks of the new run finished meanwhile and want the bar shown.
					if(progressBarHolder.getVisibility() == View.VISIBLE)
						contactBar.setVisibility(View.GONE);
				}
			}, slideOut.getDuration());
		}

		// Each run starts from an empty progress bar, and checkDone advances it again.
		progressBarHolder.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);
	}
	
	/**
	 * Counts FINISHED tasks instead of adding one per call, so a repeated call for the same task
	 * cannot overcount. For example, five finished tasks put the bar at 5 of 8. At 8 the contact
	 * bar slides in, if it is gone, and the progress holder hides.
	 */
	public void checkDone()
	{
		int progress = 0;
		
		if(locationTask != null && locationTask.getStatus() == AsyncTask.Status.FINISHED)
			progress++;
		if(coverageTask != null && coverageTask.getStatus() == AsyncTask.Status.FINISHED)
			progress++;
		if(alarmTask != null && alarmTask.getStatus() == AsyncTask.Status.FINISHED)
			progress++;
		if(gcmTask != null && gcmTask.getStatus() == AsyncTask.Status.FINISHED)
			progress++;
		if(connectivityTask != null && connectivityTask.getStatus() == AsyncTask.Status.FINISHED)
			progress++;
		if(widgetTask != null && widgetTask.getStatus() == AsyncTask.Status.FINISHED)
			progress++;
		if(timeTask != null && timeTask.getStatus() == AsyncTask.Status.FINISHED)
			progress++;
		if(updateTask != null && updateTask.getStatus() == AsyncTask.Status.FINISHED)
			progress++;
		
		progressBar.setProgress(progress);

		if(progress == PROGRESS_MAX)
		{
			if(contactBar.getVisibility() == View.GONE)
			{
				if(slideIn == null)
					slideIn = AnimationUtils.loadAnimation(this, R.anim.reduce_in);

				contactBar.setVisibility(View.VISIBLE);
		        contactBar.startAnimation(slideIn);
			}
			
			progressBarHolder.setVisibility(View.GONE);
		}
	}
	
	View location;
	TextView locationText;
	IconTextUpdateTask locationTask;
	ImageView locationIcon;
	TextView locationDescription;
	View coverage;
	TextView coverageText;
	IconTextUpdateTask coverageTask;
	ImageView coverageIcon;
	TextView coverageDescription;
	View alarm;
	TextView alarmText;
	IconTextUpdateTask alarmTask;
	ImageView alarmIcon;
	TextView alarmDescription;
	View gcm;
	TextView gcmText;
	IconTextUpdateTask gcmTask;
	ImageView gcmIcon;
	TextView gcmDescription;
	View connectivity;
	TextView connectivityText;
	IconTextUpdateTask connectivityTask;
	ImageView connectivityIcon;
	TextView connectivityDescription;
	/**
	 * Only ever set to true, in onRequestPermissionsResult. Once set, the permission fix opens the
	 * app details page instead of the dialog.
	 */
	boolean locationPermissionDenied = false;
	View widget;
	TextView widgetText;
	IconTextUpdateTask widgetTask;
	ImageView widgetIcon;
	TextView widgetDescription;
	View time;
	TextView timeText;
	IconTextUpdateTask timeTask;
	ImageView timeIcon;
	TextView timeDescription;
	View update;
	TextView updateText;
	IconTextUpdateTask updateTask;
	ImageView updateIcon;
	TextView updateDescription;
	
	/**
	 * Holds the location ids, with null for the main location; it is set once in onCreate.
	 */
	String[] locationIds;
	
	/**
	 * One shared instance passed to all eight tasks.
	 */
	RowResultHandler successAndFailureHandler;

    Animation slideIn;
    Animation slideOut;

	/**
	 * A single instance handed to every task, so all of them report progress through the same
	 * checkDone.
	 */
	Runnable checkDone = new Runnable()
	{
		@Override
		public void run()
		{
			checkDone();
		}
	};
	
	/**
	 * Kept as one instance so handler.removeCallbacks can drop an already queued restart before a
	 * new one is posted.
	 */
	Runnable restartChecks = new Runnable()
	{
		@Override
		public void run()
		{
			stopChecks();
			startChecks();
		}
	};
	
	/**
	 * render paints the error state: the error icon tinted yellow with alpha 0x8F and the resolve
	 * title as its label. clear paints the done state: the done icon tinted green with alpha 0x7F
	 * and the OK label. Both show the description only when it is non-empty, then rebuild the
	 * row's accessibility label.
	 */
	public class RowResultHandler implements ImageTextRenderer
	{
		@Override
		public void render(ImageView imageView, TextView textView, String description)
		{
			Resources res = getResources();
			imageView.setImageDrawable(DrawableUtils.tint(res.getDrawable(R.drawable.ic_error_black_24dp), 0x8FFFFF00));
			String message = getString(R.string.resolveTitle);
			imageView.setContentDescription(message);
			// An empty or null description hides the text view, so the row label then holds only
			// the title and state.
			if(description != null && description.length() > 0)
			{
				textView.setVisibility(View.VISIBLE);
				textView.setText(description);
			}
			else
			{
				textView.setVisibility(View.GONE);
			}
			updateDiagnoseRowContentDescription(imageView, textView, message);
		}

		@Override
		public void clear(ImageView imageView, TextView textView, String description)
		{
			Resources res = getResources();
			imageView.setImageDrawable(DrawableUtils.tint(res.getDrawable(R.drawable.ic_done_black_24dp), 0x7F00FF00));
			String message = getString(android.R.string.ok);
			imageView.setContentDescription(message);
			if(description != null && description.length() > 0)
			{
				textView.setVisibility(View.VISIBLE);
				textView.setText(description);
			}
			else
			{
				textView.setVisibility(View.GONE);
			}
			updateDiagnoseRowContentDescription(imageView, textView, message);
		}
	}
	
	/**
	 * Acts only on a finished task with at least one entry. It scans the entries in order, posts
	 * the first fix action it finds and stops. If no entry has an action, it keeps the first
	 * detail text and its tag for the resolve dialog. For example, entries [detail A, action B]
	 * post B, show no dialog and queue a restart.
	 */
	public class RowClickListener implements View.OnClickListener
	{
		public String taskName;
		public IconTextUpdateTask task;

		public RowClickListener(String taskName, IconTextUpdateTask task)
		{
			this.taskName = taskName;
			this.task = task;
		}
		
		@Override
		public void onClick(View v)
		{
			// Taps during a run are ignored, so a stale or half-built result is never acted on.
			if(task == null || task.getStatus() != AsyncTask.Status.FINISHED)
				return;
			
            Bundle params = new Bundle();
            params.putString("item_id", taskName);
            appTracker.logEvent("click", params);

			CheckResult result = task.result;
			if(result == null || result.entries == null || result.entries.size() <= 0)
				return;
			
			String message = null;
			String id = null;
			
			boolean executed = false;
			
			// run the first fix action; otherwise remember the first detail text
			for(int a = 0, e = result.entries.size(); a < e && executed == false; a++)
			{
				TextEntry entry = result.entries.get(a);

				if(entry instanceof DiagnoseProblem)
				{
					DiagnoseProblem problem = (DiagnoseProblem)entry;
					
					if(problem.action != null)
					{
						// The fix and the restart below both go through the same handler, so the
						// fix runs before the checks restart.
						handler.post(problem.action);
						executed = true;
					}
					else if(problem.detail != null && message == null)
					{
						id = problem.tag;
						message = problem.detail;
					}
				}
			}

			if(!executed && message != null)
			{
				final Bundle bundle = new Bundle();
				bundle.putString(DIALOG_RESOLVE_TEXT, message);
				bundle.putString(DIALOG_RESOLVE_ID, id);
				showDialog(DIALOG_RESOLVE, bundle);
			}
			
			if(executed)
			{
				handler.removeCallbacks(restartChecks);
				handler.post(restartChecks);
			}
		}
	}
	
	public abstract class NamedRunnable implements Runnable
	{
		public String name;
		
		public NamedRunnable(String name)
		{
			this.name = name;
		}
	}
	
	/**
	 * Update the accessibility label of a complete diagnose row from its title, state and visible
	 * description.
	 *
	 * @param row  row view receiving accessibility focus
	 * @param title  row title
	 * @param description  row state text
	 * @param state  generic row accessibility state
	 */
	public void updateDiagnoseRowContentDescription(View row, TextView title, TextView description, CharSequence state)
	{
		// Builds "title. state" and adds ". description" when the description is visible and
		// non-empty, for example "Location. OK. Turn on GPS".
		StringBuilder announcement = new StringBuilder();
		announcement.append(title.getText()).append(". ");
		announcement.append(state);
		CharSequence descriptionText = description.getText();
		if(description.getVisibility() == View.VISIBLE && descriptionText != null && descriptionText.length() > 0)
			announcement.append(". ").append(descriptionText);
		row.setContentDescription(announcement);
	}

	/**
	 * Resolve the containing row for a row-specific icon and update the row's accessibility label.
	 *
	 * @param imageView  row state icon
	 * @param descriptionText  row state text
	 * @param stateDescription  generic row accessibility state
	 */
	public void updateDiagnoseRowContentDescription(ImageView imageView, TextView descriptionText, CharSequence stateDescription)
	{
		// Finds the row by the identity of its icon; an icon that belongs to no row changes
		// nothing.
		if(imageView == locationIcon)
			updateDiagnoseRowContentDescription(location, locationText, descriptionText, stateDescription);
		else if(imageView == coverageIcon)
			updateDiagnoseRowContentDescription(coverage, coverageText, descriptionText, stateDescription);
		else if(imageView == alarmIcon)
			updateDiagnoseRowContentDescription(alarm, alarmText, descriptionText, stateDescription);
		else if(imageView == gcmIcon)
			updateDiagnoseRowContentDescription(gcm, gcmText, descriptionText, stateDescription);
		else if(imageView == connectivityIcon)
			updateDiagnoseRowContentDescription(connectivity, connectivityText, descriptionText, stateDescription);
		else if(imageView == widgetIcon)
			updateDiagnoseRowContentDescription(widget, widgetText, descriptionText, stateDescription);
		else if(imageView == timeIcon)
			updateDiagnoseRowContentDescription(time, timeText, descriptionText, stateDescription);
		else if(imageView == updateIcon)
			updateDiagnoseRowContentDescription(update, updateText, descriptionText, stateDescription);
	}

	/**
	 * Make one diagnose row a single accessibility focus stop; title, description and icon are
	 * hidden behind the row label.
	 *
	 * @param row  row view receiving accessibility focus
	 * @param title  row title
	 * @param description  row state text
	 * @param icon  state icon hidden behind the row label
	 */
	public void configureDiagnoseRow(View row, TextView title, TextView description, ImageView icon)
	{
		row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
		title.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		description.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		// The first label uses the loading state, because no result exists yet.
		updateDiagnoseRowContentDescription(row, title, description, getString(R.string.diagnose_loading));
	}
}

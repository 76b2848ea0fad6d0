package gr.quaribex.app.utaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import analytics.AnalyticsTracker;
import tutorial.DemoDialogFragment;
import tutorial.DemoItem;

/**
 * Each cached fragment field below can outlive the fragment it points at. The callbacks re-resolve
 * a field with findFragmentByTag when it is null or isAdded() is false, so the tag strings must
 * stay identical across navigateTo, onFragmentChanged, onBackPressed and the loaded callbacks.
 */
public class MainActivity extends AppCompatActivity implements SwipeGestureDetector.SwipeListener,
		FragmentManager.OnBackStackChangedListener, SearchListFragment.ListCallbacks,
		OverviewFragment.OnOverviewFragmentListener,
		LiveStatusFragment.OnLiveStatusFragmentListener,
		TotalIncomeFragment.OnTotalIncomeFragmentListener,
		FragmentShowMap.OnShowMapFragmentListener, ShiftListFragment.OnShiftSelectedListener,
		ShiftDetailsFragment.OnTripButtonListener,
		TripListFragment.TripSelectionListener,
		ShiftListFragment2.ShiftPageListener,
		DriversFragment.DriversFragmentListener, MyApplication.IntCallback,
		MyApplication.StringCallback, MonitorFragment.OnMonitorFragmentLoadedListener,
		BestDriverFragment2.OnBestDriverLoadedListener, HelpFragment.OnHelpFragmentLoadedListener,
		StatisticsFragment.OnStatisticsLoadedListener, SettingsFragment.SettingsFragmentListener,
		MessagesFragment.OnMessagesFragmentLoadedListener, MyApplication.TwoStringCallback,
		IncomesFragment.IncomeListener {

	/**
	 * Threshold that the rating prompt in onFragmentChanged compares ranking against. onCreate
	 * reloads it from MAX_RANKING for non-demo accounts, and the prompt's No and Later buttons
	 * raise and save it. Being static, it survives activity recreation within the same process.
	 */
	private static int maxRanking = 3;
	/**
	 * Mirrors the drawer toggle's open and close callbacks; onSwipe ignores swipes while it is
	 * true. Static, so every instance in the process shares it.
	 */
	private static boolean drawerOpened;
	/**
	 * Drawer position last recorded by navigateTo or onFragmentChanged; resetState sets -1, and
	 * the overview case of navigateTo also stores -1.
	 */
	private static int selectedItem;
	/**
	 * Title override read by setTitle: while it is non-empty it replaces whatever title is passed.
	 * Shift and trip screens fill it when first built, and most navigateTo cases clear it to an
	 * empty string.
	 */
	private static String pendingTitle;
	/**
	 * new Handler() binds to the looper of the thread that initializes this class. navigateTo
	 * posts its highlight, pop and refresh steps here so they run after the current message
	 * completes.
	 */
	private static Handler uiHandler = new Handler();
	/**
	 * Runs posted MainActivityEvent runnables on the looper of the HandlerThread started in
	 * onCreate, one after another in post order. It stays null when onCreate leaves early for a
	 * notification launch.
	 */
	private UiEventHandler uiEventHandler;

	/**
	 * Value from getRegistrationId in onCreate; the empty string means no stored id, or one saved
	 * under a different app version code.
	 */
	String registrationId;

	GoogleCloudMessaging gcm;

	/**
	 * Uri returned by the image picker in onActivityResult for request code 3, where it is
	 * resolved to a file path.
	 */
	private Uri pickedImageUri;

	/**
	 * A Handler bound to the looper passed in; every use in this activity posts MainActivityEvent
	 * runnables to it rather than sending messages.
	 */
	public static final class UiEventHandler extends Handler {

		public UiEventHandler(final Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(final Message msg) {
			final int what = msg.what;
		}

	}

	/**
	 * Receives touch events from dispatchTouchEvent and calls back onSwipe on this activity.
	 */
	private SwipeGestureDetector swipeTracker;
	private ActionBarDrawerToggle drawerToggle;

	/**
	 * Eleven rows built in onCreate. Row index i is the position navigateTo receives from a drawer
	 * click, so the order of this list fixes which screen each row opens.
	 */
	private List<DriverItem> drawerItems;
	private TextView userInfoView;

	private ImageView userIconView;

	private ActionBar actionBar;

	private CharSequence currentTitle;
	/**
	 * Count of fresh non-demo launches. onCreate reads RANKING, adds one and writes it back;
	 * instance state carries it across recreation, and the rating prompt compares it with
	 * maxRanking.
	 */
	private int ranking = 0;
	/**
	 * Activity title captured in onCreate and shown while the drawer is open; currentTitle is put
	 * back when the drawer closes.
	 */
	private CharSequence navTitle;
	private String[] drawerTitles;
	private TypedArray drawerIcons;

	/**
	 * Assigned in onCreate only after checkPlayServices succeeds; navigateTo, showOverview,
	 * showHomeFragment, onShowRoute, onShiftAction and onShowTrip use this cached manager.
	 */
	FragmentManager fragmentManager;

	TaxisTabFragment taxisFragment = null;
	DriversFragment driversFragment = null;
	OverviewFragment overviewFragment = null;
	MessagesFragment messagesFragment = null;
	MonitorFragment monitoringFragment = null;
	MonitoringConfFragment spareFragment = null;
	BestDriverFragment2 bestDriverFragment = null;
	StatisticsFragment statisticsFragment = null;
	SettingsFragment settingsFragment = null;
	HelpFragment helpFragment = null;
	ShiftListFragment2 shiftPageFragment = null;
	ShiftListFragment2 shiftDriverFragment = null;
	FragmentShowMap mapFragment = null;
	LiveStatusFragment fleetStatusFragment = null;
	TotalIncomeFragment incomeFragment = null;
	TripPagerFragment tripPageFragment = null;

	private DrawerLayout drawerLayout = null;
	private LinearLayout drawerPanel = null;

	private ListView drawerList;
	/**
	 * Set by onBackPressed when the pop lands on a settings screen whose hasGoogleApiChanged() is
	 * true; cleared by navigateTo's overview case and by onBackStackChanged when it calls
	 * showHome.
	 */
	private boolean returnToOverview;
	/**
	 * Reusable 1024-byte chunk for copying the decoded profile photo to its file in loadUserPhoto.
	 */
	private byte[] buffer = new byte[1024];


	/**
	 * Loaded from the opennavdrawer preference, whose default is true. loadPreferences writes
	 * false back right away, so a later launch reads false; onCreate clears the field again after
	 * showing the overview.
	 */
	private boolean openNavDrawerOnStart = false;
	/**
	 * Drawer state restored from the DRAWER_OPEN key; resetState opens the drawer once when it is
	 * true and clears it.
	 */
	private boolean drawerOpenState = false;

	/**
	 * Sets up the activity in a fixed order: window feature and super.onCreate, notification
	 * redirect, preferences and locale, the event thread, then the layout. Only when Play Services
	 * pass does it build the drawer, photo, name, toggle and fragment manager and pick the first
	 * screen. Otherwise those fields stay null and an alert is shown.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		// One try covers both calls, so an exception from the window feature request or from
		// super.onCreate is printed and creation carries on.
		try {
			supportRequestWindowFeature(5);
			super.onCreate(savedInstanceState);
		} catch (final Exception e) {
			e.printStackTrace();
		}

		final Intent intent = getIntent();
		final Bundle b = intent.getExtras();
		// A launch with the NOTIFICATION extra set to true cancels notification id 1, starts
		// SplashFlipperActivity and finishes before any field is set, so nothing below runs for
		// that launch.
		if (b != null && b.getBoolean(NOTIFICATION) == true) {

			final Intent splashIntent = new Intent(this, SplashFlipperActivity.class);

			final NotificationManager notificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(1);

			startActivity(splashIntent);
			finish();
			return;
		}

		// Runs before setContentView so the locale chosen by setLanguage is already in the base
		// resources when the layout and the drawer string arrays are read.
		loadPreferences();

		MyApplication.setAppContext(this);

		// The thread's looper backs uiEventHandler, so navigation events posted to it run in the
		// order they were posted.
		final HandlerThread uiThread = new HandlerThread("UIHandler");
		uiThread.start();

		uiEventHandler = new UiEventHandler(uiThread.getLooper());

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = preferences.edit();

		// Stores this launch's caller_activity extra as caller_class; onNewIntent falls back to
		// this value when the current intent names no known caller. A launch without the extra
		// stores null.
		editor.putString("caller_class", getIntent().getStringExtra("caller_activity"));
		editor.apply();

		setContentView(R.layout.activity_main);
		this.setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);


		final AlertHelper alert = new AlertHelper();

		// Check device for Play Services APK before setting up the UI.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
			registrationId = getRegistrationId(getApplicationContext());

			// Only whether an id exists is logged, never its value.
			Log.i("Stored RegistrationID: ", registrationId.isEmpty() ? "none" : "present");

			registrationId.isEmpty();

			swipeTracker = new SwipeGestureDetector(this, this);

			// Both titles start as the activity title; the drawer toggle later switches the action
			// bar between navTitle while open and currentTitle while closed.
			currentTitle = navTitle = getTitle();
			drawerTitles = getResources().getStringArray(R.array.drawer_options_array_titles);
			drawerIcons = getResources().obtainTypedArray(R.array.drawer_options_array_images);

			drawerItems = new ArrayList<DriverItem>();

			// Rows are built from index 0 to 10, so both resource arrays need at least eleven
			// entries; getResourceId returns -1 for a missing icon. Row 5 alone uses the
			// constructor with the two extra arguments.
			drawerItems.add(new DriverItem(drawerTitles[0], drawerIcons.getResourceId(0, -1)));
			drawerItems.add(new DriverItem(drawerTitles[1], drawerIcons.getResourceId(1, -1)));
			drawerItems.add(new DriverItem(drawerTitles[2], drawerIcons.getResourceId(2, -1)));
			drawerItems.add(new DriverItem(drawerTitles[3], drawerIcons.getResourceId(3, -1)));
			drawerItems.add(new DriverItem(drawerTitles[4], drawerIcons.getResourceId(4, -1)));
			drawerItems.add(new DriverItem(drawerTitles[5], drawerIcons.getResourceId(5, -1),
					true, "50"));
			drawerItems.add(new DriverItem(drawerTitles[6], drawerIcons.getResourceId(6, -1)));
			drawerItems.add(new DriverItem(drawerTitles[7], drawerIcons.getResourceId(7, -1)));
			drawerItems.add(new DriverItem(drawerTitles[8], drawerIcons.getResourceId(8, -1)));
			drawerItems.add(new DriverItem(drawerTitles[9], drawerIcons.getResourceId(9, -1)));
			drawerItems.add(new DriverItem(drawerTitles[10], drawerIcons.getResourceId(10, -1)));

			// Released after the last getResourceId call; drawerIcons must not be read after this
			// point.
			drawerIcons.recycle();
			userIconView = (ImageView) findViewById(R.id.userIcon);

			// Any failure while writing or decoding the photo is logged, and the icon keeps the
			// image from the layout.
			try {
				loadUserPhoto();
			} catch (final Exception e) {
				Log.w("ImageFromServer",
						"Error loading image from server");
			}

			userInfoView = (TextView) findViewById(R.id.textuserinfo);

			// statsResponse can be null or lack the name keys; both cases are caught and the text
			// view keeps its layout text.
			try {
				final String fullName = MyApplication.statsResponse.getString("firstname") + " "
						+ MyApplication.statsResponse.getString("lastname");
				userInfoView.setText(fullName);
			} catch (final JSONException e) {
				e.printStackTrace();
			} catch (final NullPointerException e) {
				e.printStackTrace();
			}

			drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			drawerPanel = (LinearLayout) findViewById(R.id.left_drawer);
			drawerList = (ListView) findViewById(R.id.left_drawer_child);

			drawerLayout.setDrawerShadow(2131230872, Gravity.START);

			// Clicks go through DrawerItemClickListener, which queues the row index as an event
			// instead of navigating inline.
			drawerList.setAdapter(new DrawerListAdapter(this, drawerItems,
					R.layout.drawer_list_item));
			drawerList.setOnItemClickListener(new DrawerItemClickListener());
			setupActionBar();

			// Both callbacks invalidate the options menu so onPrepareOptionsMenu hides or shows
			// the action items for the new drawer state.
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
					R.string.drawer_open, R.string.drawer_close) {

				@Override
				public void onDrawerOpened(final View view) {
					actionBar.setTitle(navTitle);

					drawerOpened = true;
					supportInvalidateOptionsMenu();
				}

				@Override
				public void onDrawerClosed(final View drawerView) {

					actionBar.setTitle(currentTitle);

					drawerOpened = false;
					supportInvalidateOptionsMenu();
				}
			};

			drawerLayout.setDrawerListener(drawerToggle);

			fragmentManager = getSupportFragmentManager();
			fragmentManager.addOnBackStackChangedListener(this);

			// The preference defaults to true, so launches count toward the rating prompt only
			// after demo_account has been written as false.
			boolean isDemo = preferences.getBoolean("demo_account", true);

			if (savedInstanceState == null) {

				// Example: a stored RANKING of 2 becomes 3 here, both in the field and in
				// preferences; a demo account leaves both untouched.
				if (isDemo == false) {
					ranking = preferences.getInt("RANKING", 0);
					maxRanking = preferences.getInt("MAX_RANKING", 3);

					editor.putInt("RANKING", ++ranking);
					editor.apply();
				}

				pendingTitle = "";
				AnalyticsTracker.register(this, "demo-main-fragment");
				// The Runnable is called directly with run(), not posted, so showOverview executes
				// now on this thread; only the tips wait 500 ms on a Handler of this thread's
				// looper.
				new Runnable() {
					public void run() {
						showOverview();

						new Handler().postDelayed(
								new Runnable() {
									public void run() {
										showDemoTips();
									}
								},
								500); // delayed by 1/2 sec

						if (openNavDrawerOnStart) {
							openNavDrawerOnStart = false;
						}
					}
				}.run();
			} else {
				// On recreation the fragment manager restores the screens, so no overview is
				// built; ranking comes from onRestoreInstanceState and only the threshold is
				// reloaded here.
				if (isDemo == false) {
					maxRanking = preferences.getInt("MAX_RANKING", 3);
				}
				try {

					final Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);

					if (fragment != null) {

						// Tips are shown again only when the restored top screen is the overview.
						if (fragment.getTag().matches("FRAGMENT_OVERVIEW")) {

							new Handler().postDelayed(
									new Runnable() {
										public void run() {
											showDemoTips();
										}
									},
									500);
						}
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}

			}
		} else {
			// checkPlayServices has already shown its error dialog or finished the activity before
			// this alert is built; the drawer and fragment fields stay null.
			alert.showAlert(this, "Invalid Play Services APK",
					"Please get a valid Play Services apk", false);
		}

	}


	/**
	 * Called from onCreate, resetState and refreshOverview; it fetches the support action bar
	 * again and reapplies the icon and up arrow each time. When getSupportActionBar returns null,
	 * actionBar is stored as null and neither is applied.
	 */
	public void setupActionBar() {
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setIcon(2131230899);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

	}

	/**
	 * Returns the bar cached by the last setupActionBar call, not a fresh lookup.
	 */
	public ActionBar getMainActionBar() {
		return actionBar;
	}

	/**
	 * After every back-stack change, this sets setDisplayHomeAsUpEnabled from the depth, syncs the drawer through
	 * onFragmentChanged, and consumes returnToOverview. Errors are only logged.
	 */
	@Override
	public void onBackStackChanged() {
		// Detect when last Back Stack fragment was popped from the stack
		// so that we can synch our UI
		try {
			// The work is posted to uiHandler, so it runs after the current message finishes and
			// reads content_frame at that later moment.
			uiHandler.post(new Runnable() {
				public void run() {
					try {

						final int iCount = getSupportFragmentManager().getBackStackEntryCount();
						// Depth 1 is the overview alone, because showOverview also adds itself to
						// the back stack. Only deeper stacks get setDisplayHomeAsUpEnabled(true).
						if (iCount > 1) {
							getSupportActionBar().setDisplayHomeAsUpEnabled(true);
						} else {
							getSupportActionBar().setDisplayHomeAsUpEnabled(false);
						}

						// onFragmentChanged sets the checked drawer row, action bar icon and menu
						// for whichever screen is now on top.
						final Fragment frag = getSupportFragmentManager()
								.findFragmentById(R.id.content_frame);
						if (frag != null) {
							onFragmentChanged(frag);
						}

						if (frag.getTag().matches(
								"FRAGMENT_OVERVIEW")) {
							if (returnToOverview == true) {
								returnToOverview = false;
								showHome();
							}
						}
					} catch (final Exception e) {
						e.printStackTrace();
					}

				}
			});
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * syncState runs after onRestoreInstanceState so the indicator matches the restored drawer;
	 * when Play Services failed, drawerToggle is null and the exception is printed.
	 */
	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		try {
			drawerToggle.syncState();
		} catch (final NullPointerException npe) {
			npe.printStackTrace();
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Forwarding the new configuration lets the toggle update its indicator.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * The drawer toggle gets the first chance at every item, handling the home button.
	 * action_search only shows a toast and is consumed, and other ids go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		try {
			if (drawerToggle.onOptionsItemSelected(item)) {
				return true;
			}
		} catch (final NullPointerException npe) {
			npe.printStackTrace();
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		if (item.getItemId() != R.id.action_search) {
			return super.onOptionsItemSelected(item);
		}
		showSearchToast("test");
		return true;
	}

	/* The click listener for ListView in the navigation drawer */
	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {

		/**
		 * The clicked row index becomes the event id, so row 4 reaches navigateTo as position 4
		 * with arg -1 and empty strings.
		 */
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view,
								final int position, final long id) {
			uiEventHandler.post(new MainActivityEvent(MainActivity.this, position,
					-1, "", ""));
		}
	}

	/**
	 * When the cached pager is missing or isAdded() is false, only the reference is refreshed, and this
	 * page request is not applied.
	 */
	@Override
	public void selectDriverPage(final int position) {
		if (shiftDriverFragment != null
				&& shiftDriverFragment.isAdded()) {
			shiftDriverFragment.selectPage(position);
		} else {
			shiftDriverFragment = (ShiftListFragment2) getSupportFragmentManager()
					.findFragmentByTag("FRAGM_SHIFT_DRIVER_PAGE_VIEWER_TAG");
		}
	}

	/**
	 * Same rule as selectDriverPage for the taxi shift pager tagged FRAGM_SHIFT_PAGE_VIEWER: a
	 * call that only refreshes the reference moves no page.
	 */
	@Override
	public void selectTaxiPage(final int position) {
		if (shiftPageFragment != null
				&& shiftPageFragment.isAdded()) {
			shiftPageFragment.selectPage(position);
		} else {
			shiftPageFragment = (ShiftListFragment2) getSupportFragmentManager()
					.findFragmentByTag("FRAGM_SHIFT_PAGE_VIEWER");
		}
	}

	/**
	 * Direction 3 selects tab 1 and direction 4 selects tab 0; any other value is ignored. A
	 * non-null cached taxis screen takes the swipe ahead of the best-driver screen, and both are
	 * skipped while the drawer is open.
	 */
	@Override
	public void onSwipe(final int direction) {
		final int tabIndex;
		if (direction == 3) {
			tabIndex = 1;
		} else if (direction == 4) {
			tabIndex = 0;
		} else {
			return;
		}
		if (taxisFragment != null && !drawerOpened) {
			taxisFragment.scrollTab(tabIndex);
			return;
		}
		if (bestDriverFragment == null || drawerOpened) {
			return;
		}
		bestDriverFragment.changeTab(tabIndex);
	}

	@Override
	public void onDoubleTapped() {
	}

	/**
	 * driverIndex becomes the arg of event 6, which opens the monitoring screen; a newly built
	 * MonitorFragment receives it as driver_spinner_sel.
	 */
	@Override
	public void onCall(final int driverIndex) {

		uiEventHandler.post(new MainActivityEvent(this, 6,
				driverIndex, "", ""));

	}

	/**
	 * Reloads the icon from the path saved in preferences.
	 */
	@Override
	public void onImageUpdated() {
		showSavedUserImage();
	}

	/**
	 * When the cached drivers screen is added, a pending taxi id is applied once as a filter and
	 * then cleared. Otherwise the screen is resolved by tag or built and put into content_frame
	 * without a back-stack entry, and the pending id waits for the next ready call.
	 */
	@Override
	public void onDriversFragmentReady() {
		if (driversFragment != null && driversFragment.isAdded()) {
			if (!pendingTaxiId.matches("")) {
				driversFragment.setDriverFilter(this.pendingTaxiId);
				pendingTaxiId = "";
			}
		} else {

			driversFragment = (DriversFragment) getSupportFragmentManager()
					.findFragmentByTag("FRAGMENT_DRIVERS");

			// handle the case in which the fragment is
			// instantiated for the first time.
			if (driversFragment == null) {
				driversFragment = new DriversFragment();
			}

			final FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();

			transaction
					.setCustomAnimations(R.anim.slide_in_right,
							R.anim.slide_out_left,
							R.anim.pop_enter,
							R.anim.pop_exit);

			transaction.replace(R.id.content_frame,
					driversFragment, "FRAGMENT_DRIVERS");
			transaction.commit();
		}
	}

	/**
	 * Shows the taxis screen without a back-stack entry when the cached one is missing or hidden.
	 * It then calls the three tab methods on it in order, passing pendingDriverId to the first.
	 */
	@Override
	public void onRefresh() {
		if (taxisFragment == null || !taxisFragment.isVisible()) {

			taxisFragment = (TaxisTabFragment) getSupportFragmentManager()
					.findFragmentByTag("FRAGMENT_TAXIS");

			// handle the case in which the fragment is
			// instantiated for the first time.
			if (taxisFragment == null) {
				taxisFragment = new TaxisTabFragment();
			}

			final FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction
					.setCustomAnimations(R.anim.slide_in_right,
							R.anim.slide_out_left,
							R.anim.pop_enter,
							R.anim.pop_exit);
			transaction.replace(R.id.content_frame, taxisFragment, "FRAGMENT_TAXIS");
			transaction.commit();
		}
		this.taxisFragment.checkCurrentTab(pendingDriverId);
		this.taxisFragment.selectTaxiTab();
		this.taxisFragment.applyPendingTab();
	}

	/**
	 * Brings the taxis screen into content_frame without a back-stack entry when it is not
	 * visible; when it already is, the call changes nothing.
	 */
	@Override
	public void onItemClicked(final int taxiId, final int sortType,
			final int sortOrder) {

		if (taxisFragment == null || !taxisFragment.isVisible()) {

			taxisFragment = (TaxisTabFragment) getSupportFragmentManager()
					.findFragmentByTag("FRAGMENT_TAXIS");

			if (taxisFragment == null) {
				taxisFragment = new TaxisTabFragment();
			}

			final FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction
					.setCustomAnimations(R.anim.slide_in_right,
							R.anim.slide_out_left,
							R.anim.pop_enter,
							R.anim.pop_exit);
			transaction.replace(R.id.content_frame, taxisFragment, "FRAGMENT_TAXIS");
			transaction.commit();

		}
	}

	/**
	 * Like the other forwardTaxis methods, this re-resolves or rebuilds FRAGMENT_TAXIS when the
	 * cached one is missing or isVisible() is false. It does so without a back-stack entry, then forwards
	 * the touch.
	 */
	public void forwardTaxisClick(final View view, final int position, final int count) {
		if (taxisFragment == null || !taxisFragment.isVisible()) {

			taxisFragment = (TaxisTabFragment) getSupportFragmentManager()
					.findFragmentByTag("FRAGMENT_TAXIS");

			if (taxisFragment == null) {
				taxisFragment = new TaxisTabFragment();
			}

			final FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction
					.setCustomAnimations(R.anim.slide_in_right,
							R.anim.slide_out_left,
							R.anim.pop_enter,
							R.anim.pop_exit);
			transaction.replace(R.id.content_frame, taxisFragment, "FRAGMENT_TAXIS");
			transaction.commit();

		}

		this.taxisFragment.forwardTouchStart(view, position, count);
	}

	/**
	 * Same resolution as forwardTaxisClick, then forwards to forwardTouchMove.
	 */
	public void forwardTaxisLongClick(final View view,final int position,final int count) {
		if (taxisFragment == null || !taxisFragment.isVisible()) {

			taxisFragment = (TaxisTabFragment) getSupportFragmentManager()
					.findFragmentByTag("FRAGMENT_TAXIS");

			if (taxisFragment == null) {
				taxisFragment = new TaxisTabFragment();
			}

			final FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction
					.setCustomAnimations(R.anim.slide_in_right,
							R.anim.slide_out_left,
							R.anim.pop_enter,
							R.anim.pop_exit);
			transaction.replace(R.id.content_frame, taxisFragment, "FRAGMENT_TAXIS");
			transaction.commit();

		}

		this.taxisFragment.forwardTouchMove(view, position, count);
	}


	/**
	 * Same resolution as the taxis forwarders but for FRAGMENT_DRIVERS, ending in
	 * clickShowCarButton.
	 */
	public void forwardDriversClick(final View view, final int position, final int count) {
		if (driversFragment == null || !driversFragment.isVisible()) {

			driversFragment = (DriversFragment) getSupportFragmentManager()
					.findFragmentByTag("FRAGMENT_DRIVERS");

			if (driversFragment == null) {
				driversFragment = new DriversFragment();
			}

			final FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction
					.setCustomAnimations(R.anim.slide_in_right,
							R.anim.slide_out_left,
							R.anim.pop_enter,
							R.anim.pop_exit);
			transaction.replace(R.id.content_frame, driversFragment, "FRAGMENT_DRIVERS");
			transaction.commit();
		}

		driversFragment.clickShowCarButton(view, position, count);
	}


	/**
	 * Same resolution as forwardTaxisClick, then passes the coordinates to forwardTouchEnd.
	 */
	public void forwardTaxisAction(final View view, final int xPos, final int yPos) {
		if (taxisFragment == null || !taxisFragment.isVisible()) {

			taxisFragment = (TaxisTabFragment) getSupportFragmentManager()
					.findFragmentByTag("FRAGMENT_TAXIS");

			if (taxisFragment == null) {
				taxisFragment = new TaxisTabFragment();
			}

			final FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction
					.setCustomAnimations(R.anim.slide_in_right,
							R.anim.slide_out_left,
							R.anim.pop_enter,
							R.anim.pop_exit);
			transaction.replace(R.id.content_frame, taxisFragment, "FRAGMENT_TAXIS");
			transaction.commit();

		}

		this.taxisFragment.forwardTouchEnd(view, xPos, yPos);
	}

	/**
	 * driverId is kept in pendingDriverId, which onRefresh later hands to checkCurrentTab and
	 * onBackPressed clears on the taxis or drivers screen. loadCount and taxiId matter only when a
	 * new driver pager is built.
	 */
	@Override
	public void onShowRoute(final int loadCount, final String driverId,
			final String taxiId) {

		this.pendingDriverId = driverId;

		if (shiftDriverFragment == null
				|| !shiftDriverFragment.isAdded()) {

			shiftDriverFragment = (ShiftListFragment2) getSupportFragmentManager()
					.findFragmentByTag("FRAGM_SHIFT_DRIVER_PAGE_VIEWER_TAG");
		}
		// A pager is built only when neither the cached field nor the tag lookup finds one, and
		// only then is the pending title set to the expanded driver shifts text.
		if (shiftDriverFragment == null) {
			shiftDriverFragment = ShiftListFragment2.newInstance(loadCount,
					taxiId, true, false);


			pendingTitle = MyApplication
					.getInstance()
					.getResources()
					.getString(
							R.string.driver_list_exp_shifts);


		}
		// The replace and back-stack push happen on every call, even when the pager was reused, so
		// each call adds another FRAGM_SHIFT_DRIVER_PAGE_VIEWER_TAG entry.
		final FragmentTransaction transaction = fragmentManager.beginTransaction();

		transaction
				.setCustomAnimations(R.anim.slide_in_right,
						R.anim.slide_out_left,
						R.anim.pop_enter,
						R.anim.pop_exit);

		transaction
				.replace(R.id.content_frame,
						(Fragment) shiftDriverFragment,
						"FRAGM_SHIFT_DRIVER_PAGE_VIEWER_TAG");
		transaction
				.addToBackStack("FRAGM_SHIFT_DRIVER_PAGE_VIEWER_TAG");
		transaction.commit();
	}

	/**
	 * Event 4 opens the taxis screen; driverId arrives in navigateTo as itemId and taxiId as
	 * taxiStatus.
	 */
	@Override
	public void showDriverDetails(final String driverId, final String taxiId) {
		uiEventHandler.post(new MainActivityEvent(this, 4,
				-1, driverId, taxiId));
	}

	/**
	 * Dropped unless the drivers screen exists and isVisible() is true.
	 */
	public void forwardDriversEvent(final View view, final int xPos, final int yPos) {

		if (driversFragment != null
				&& driversFragment.isVisible()) {

			driversFragment.clickCallButton(view, xPos, yPos);
		}

	}

	/**
	 * Same visibility gate as forwardDriversEvent, forwarding to clickDetailsButton instead.
	 */
	public void forwardDriversPress(final View view, final int xPos, final int yPos) {
		if (driversFragment != null
				&& driversFragment.isVisible()) {

			driversFragment.clickDetailsButton(view, xPos, yPos);
		}
	}

	/**
	 * Points the application context at this activity again and rechecks Play Services on each
	 * resume, which can show the error dialog or finish the activity.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		MyApplication.setAppContext(MainActivity.this);

		checkPlayServices();

		final Intent intent = getIntent();
		try {
			final Bundle bundle = intent.getExtras();
			// The flag is written back as false and the intent set again, so a later resume with
			// the same intent does not repeat the navigation.
			if (bundle != null && bundle.getBoolean(NOTIFICATION)) {
				bundle.putBoolean("intent", false);
				intent.putExtra(NOTIFICATION, false);
				setIntent(intent);

				// Event 77 opens the messages screen; arg 1 makes an already shown messages screen
				// call refreshAfterUpload.
				uiEventHandler.post(new MainActivityEvent(this, 77,
						1, "", ""));
			}
		} catch (final Exception e) {
			Log.e(MainActivity.class.getSimpleName(),
					"Problem consuming action from intent", e);
		}


	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * Every action item, including item 7777, is hidden while drawerLayout.isDrawerOpen(drawerPanel) is true
	 * and shown otherwise. Each is looked up first because a menu may hold only some of them.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		try {
			final boolean toggleMenu = drawerLayout.isDrawerOpen(drawerPanel);

			if (menu.findItem(R.id.action_search) != null) {
				menu.findItem(R.id.action_search).setVisible(
						!toggleMenu);
			}

			if (menu.findItem(R.id.action_menuRefresh) != null) {
				menu.findItem(R.id.action_menuRefresh).setVisible(
						!toggleMenu);
			}

			if (menu.findItem(R.id.action_sort_by_name) != null) {
				menu.findItem(R.id.action_sort_by_name).setVisible(
						!toggleMenu);
			}
			if (menu.findItem(R.id.action_sort_by_id) != null) {
				menu.findItem(R.id.action_sort_by_id).setVisible(
						!toggleMenu);
			}

			if (menu.findItem(R.id.action_menuNewMessage) != null) {
				menu.findItem(R.id.action_menuNewMessage).setVisible(
						!toggleMenu);
			}

			if (menu.findItem(R.id.action_menuEditMessage) != null) {
				menu.findItem(R.id.action_menuEditMessage).setVisible(
						!toggleMenu);
			}

			if (menu.findItem(7777) != null) {
				menu.findItem(7777).setVisible(
						toggleMenu? false : true);
			}

		} catch (final Exception e) {
			e.printStackTrace();
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saves the stats response as a JSON string, the drawer flag and ranking; if the stats
	 * response is null the exception is printed and that key is left out.
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		try {
			outState.putSerializable("LoginJsonObject",
					MyApplication.getStatsResponse().toString());
		} catch (final Exception e) {
			e.printStackTrace();
		}

		// drawerOpenState is assigned only by onRestoreInstanceState and resetState, so this
		// carries the restored value forward until resetState consumes it.
		outState.putBoolean("DRAWER_OPEN", drawerOpenState);
		outState.putInt("RANKING", ranking);
	}

	/**
	 * Restores the fields written in onSaveInstanceState; a JSONException or NullPointerException
	 * while rebuilding the stats response is printed, and the application keeps its current one.
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		drawerOpenState = savedInstanceState
				.getBoolean("DRAWER_OPEN");
		ranking = savedInstanceState.getInt("RANKING");

		try {
			MyApplication
					.setStatsResponse(new JSONObject(
							savedInstanceState
									.getString("LoginJsonObject")));
		} catch (final JSONException | NullPointerException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Used by onBackStackChanged and by navigateTo's overview case to show or refresh the
	 * overview.
	 */
	public void showHome() {
		showHomeFragment();
	}

	/**
	 * Adds no items itself and returns true so the menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		return true;
	}

	/**
	 * Posted by showOverview and called by onFragmentChanged for the overview. It is the only
	 * place the cached screen references are set to null, so later callbacks re-resolve them by
	 * tag.
	 */
	public void resetState() {

		setupActionBar();

		selectedItem = -1;

		// Every cached screen except overviewFragment is dropped; showHomeFragment and
		// showOverview rely on keeping that one.
		taxisFragment = null;
		driversFragment = null;
		messagesFragment = null;
		monitoringFragment = null;
		spareFragment = null;
		bestDriverFragment = null;
		statisticsFragment = null;
		settingsFragment = null;
		helpFragment = null;
		shiftPageFragment = null;
		shiftDriverFragment = null;
		tripPageFragment = null;
		mapFragment = null;
		fleetStatusFragment = null;
		incomeFragment = null;

		// Unchecks whichever row the list reports as checked, then re-enables the drawer
		// indicator.
		final int checkedPosition = drawerList.getCheckedItemPosition();
		drawerList.setItemChecked(checkedPosition, false);

		drawerToggle.setDrawerIndicatorEnabled(true);

		// drawerOpenState is cleared before openDrawer(drawerPanel), so this runs once per true state.
		if (drawerOpenState) {
			drawerOpenState = false;
			drawerLayout.openDrawer(drawerPanel);
		}

		supportInvalidateOptionsMenu();

		// MyApplication keeps no selected taxi, driver, shift, message, trip or pair to clear here.
	}

	/**
	 * Posted by navigateTo after each navigation. Example: position 4 checks row 4 and passes
	 * drawerTitles[4] to setTitle, which a non-empty pendingTitle overrides; the drawer closes for
	 * every position, including 9 and 77.
	 */
	private void highlightDrawerItem(final int selectedItem) {

		// Row 9 is neither checked nor retitled, nor is the messages screen (77), which is no row.
		// Row 0 is set unchecked, so the overview never shows a checked row.
		if (selectedItem != 9 && selectedItem < drawerTitles.length) {

			drawerList.setItemChecked(selectedItem, selectedItem != 0);
			setTitle(drawerTitles[selectedItem]);
		}
		drawerLayout.closeDrawer(drawerPanel);
	}

	/**
	 * Builds the overview only when none is cached; otherwise the cached one is passed through detach()
	 * and attach().
	 */
	private void showHomeFragment() {
		if (overviewFragment == null)
			showOverview();
		else
			fragmentManager.beginTransaction()
					.detach(overviewFragment)
					.attach(overviewFragment).commit();
	}

	/**
	 * Builds the overview only once per activity and puts it in content_frame with a
	 * FRAGMENT_OVERVIEW back-stack entry whenever it is not added; an added overview gets no
	 * transaction. resetState is posted in both cases.
	 */
	private void showOverview() {
		final Bundle args = new Bundle();
		Log.d(getClass().getSimpleName(),
				"adding MainFragment to backstack");

		if (overviewFragment == null || !overviewFragment.isAdded()) {
			if (overviewFragment == null) {
				overviewFragment = new OverviewFragment();
				overviewFragment.setArguments(args);
			}

			final FragmentTransaction transaction = fragmentManager
					.beginTransaction();

			transaction.replace(R.id.content_frame,
					overviewFragment, "FRAGMENT_OVERVIEW");
			transaction.addToBackStack("FRAGMENT_OVERVIEW");
			transaction.commit();
		}

		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				resetState();
			}
		});

	}

	// Intentionally does nothing.
	private void removeFromBackStack(final int count, final Fragment fragment) {
	}

	/**
	 * With an empty back stack this returns null without looking the tag up.
	 */
	private Fragment findBackStackFragment(final String tag) {
		return getBackStackCount() > 0 ? getSupportFragmentManager().findFragmentByTag(tag) : null;
	}

	/**
	 * position picks the screen: 0 to 10 match the drawer rows and 77 opens messages. arg, itemId
	 * and taxiStatus are read per case, for example arg as incomes_tab for 1, TaxiToShow for 2,
	 * tab_selection for 3 and 4, driver_spinner_sel for 6, and arg 1 as a refresh request for 77.
	 * Early returns set selectedItem themselves; a break reaches the assignment after the switch.
	 */
	public void navigateTo(final int position, final int arg, final String itemId,
			final String taxiStatus) {
		final Bundle args = new Bundle();
		// current and count are read once, before any change. The "&& current != null" guards keep
		// a null cached field from matching an empty content_frame.
		final Fragment current = fragmentManager.findFragmentById(R.id.content_frame);
		final int count = fragmentManager.getBackStackEntryCount();

		// Most screen cases follow three steps. If the target is already in content_frame, it is
		// only highlighted. If its tag is found while the back stack is non-empty, the stack pops
		// back to it with popBackStack(tag, 0). Otherwise the fragment is re-resolved or built and added
		// under its tag with addToBackStack, so Back returns to the previous screen.
		switch (position) {
			// The overview case stores selectedItem -1. On the pop path the assignment after the
			// switch stores 0 first, and the posted runnable then sets -1 again.
			case 0: {
				pendingTitle = "";
				if (current == overviewFragment && current != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							highlightDrawerItem(position);
						}
					});
					selectedItem = -1;
					return;
				}
				// popBackStack is queued rather than run at once, so the lookup after it still
				// sees the screen being left. When that is the settings screen and
				// hasGoogleApiChanged is true, showHome refreshes the overview.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						fragmentManager.popBackStack("FRAGMENT_OVERVIEW", 0);
						highlightDrawerItem(position);
						selectedItem = -1;
						final Fragment shown = getSupportFragmentManager()
								.findFragmentById(R.id.content_frame);
						if (shown.getTag().matches("FRAGMENT_SETTINGS")
								&& ((SettingsFragment) shown).hasGoogleApiChanged()) {
							returnToOverview = false;
							showHome();
						}
					}
				});
				break;
			}
			case 1: {
				pendingTitle = "";
				if (current == incomeFragment && current != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							highlightDrawerItem(position);
						}
					});
					selectedItem = position;
					return;
				}
				// toRemove is only logged; for example a back stack of 4 entries logs removing 3
				// fragment(s).
				final int toRemove = count - 1;
				if (toRemove > 1) {
					Log.d(getClass().getSimpleName(), "removing " + toRemove + " fragment(s) from backstack");
				}
				removeFromBackStack(toRemove, incomeFragment);
				// A FRAGM_TOTAL_INCOME fragment known to the manager while the stack is non-empty
				// means an entry to return to, so the stack pops back to it and leaves it on top.
				if (findBackStackFragment("FRAGM_TOTAL_INCOME") != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							fragmentManager.popBackStack("FRAGM_TOTAL_INCOME", 0);
							highlightDrawerItem(position);
						}
					});
					return;
				}
				final Fragment shown = fragmentManager.findFragmentById(R.id.content_frame);
				if (shown == incomeFragment && shown != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							highlightDrawerItem(position);
						}
					});
					selectedItem = position;
					return;
				}
				if (incomeFragment == null || !incomeFragment.isAdded()) {
					final FragmentTransaction transaction;
					// A cached fragment whose isAdded() is false is replaced by whatever is registered
					// under FRAGM_TOTAL_INCOME. If that lookup finds one, it goes back in without
					// animations and keeps its old arguments.
					if (incomeFragment != null) {
						incomeFragment = (TotalIncomeFragment) fragmentManager
								.findFragmentByTag("FRAGM_TOTAL_INCOME");
					}
					// Example: onItemClicked(Integer 2) posts event 1 with arg 2, so a newly built
					// income screen receives incomes_tab 2.
					if (incomeFragment == null) {
						incomeFragment = new TotalIncomeFragment();
						args.putInt("options_number", position);
						args.putInt("incomes_tab", arg);
						incomeFragment.setArguments(args);
						transaction = fragmentManager.beginTransaction();
						transaction.setCustomAnimations(R.anim.slide_in_right,
								R.anim.slide_out_left,
								R.anim.pop_enter,
								R.anim.pop_exit);
					} else {
						// an existing fragment is shown again without animations
						transaction = fragmentManager.beginTransaction();
					}
					transaction.replace(R.id.content_frame, incomeFragment, "FRAGM_TOTAL_INCOME");
					transaction.addToBackStack("FRAGM_TOTAL_INCOME");
					transaction.commit();
				}
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						highlightDrawerItem(position);
					}
				});
				break;
			}
			case 2: {
				pendingTitle = "";
				if (current == mapFragment && current != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							highlightDrawerItem(position);
						}
					});
					selectedItem = position;
					return;
				}
				final int toRemove = count - 1;
				if (toRemove > 1) {
					Log.d(getClass().getSimpleName(), "removing " + toRemove + " fragment(s) from backstack");
				}
				final Fragment previousMap = mapFragment;
				if (current == previousMap && current != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							highlightDrawerItem(position);
						}
					});
					selectedItem = position;
					args.putInt("options_number", position);
					args.putInt("TaxiToShow", arg);
					current.setArguments(args);
					return;
				}
				// The map case has no pop-back path: when the map is not on top and the cached one
				// is missing or not added, a new FragmentShowMap is pushed under FRAGMENT_MAP.
				// Example: onIndex(7) posts event 2 with arg 7, so the new map gets TaxiToShow 7.
				if (mapFragment == null || !mapFragment.isAdded()) {
					if (mapFragment != null) {
						mapFragment = (FragmentShowMap) fragmentManager.findFragmentByTag("FRAGMENT_MAP");
					}
					mapFragment = new FragmentShowMap();
					args.putInt("options_number", position);
					args.putInt("TaxiToShow", arg);
					mapFragment.setArguments(args);
					final FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.setCustomAnimations(R.anim.slide_in_right,
							R.anim.slide_out_left,
							R.anim.pop_enter,
							R.anim.pop_exit);
					transaction.replace(R.id.content_frame, mapFragment, "FRAGMENT_MAP");
					transaction.addToBackStack("FRAGMENT_MAP");
					transaction.commit();
				}
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						highlightDrawerItem(position);
					}
				});
				break;
			}
			case 3: {
				pendingTitle = "";
				if (current == bestDriverFragment && current != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							highlightDrawerItem(position);
						}
					});
					selectedItem = position;
					return;
				}
				final int toRemove = count - 1;
				if (toRemove > 1) {
					Log.d(getClass().getSimpleName(), "removing " + toRemove + " fragment(s) from backstack");
				}
				removeFromBackStack(toRemove, bestDriverFragment);
				if (findBackStackFragment("FRAGMENT_BEST_DRIVER") != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							fragmentManager.popBackStack("FRAGMENT_BEST_DRIVER", 0);
							highlightDrawerItem(position);
						}
					});
					return;
				}
				final Fragment shown = fragmentManager.findFragmentById(R.id.content_frame);
				if (shown == bestDriverFragment && shown != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							highlightDrawerItem(position);
						}
					});
					selectedItem = position;
					return;
				}
				if (bestDriverFragment == null || !bestDriverFragment.isAdded()) {
					if (bestDriverFragment != null) {
						bestDriverFragment = (BestDriverFragment2) fragmentManager
								.findFragmentByTag("FRAGMENT_BEST_DRIVER");
					}
					// arg becomes tab_selection only for a newly built best-driver screen; one
					// found by tag keeps its earlier arguments.
					if (bestDriverFragment == null) {
						bestDriverFragment = new BestDriverFragment2();
						args.putInt("options_number", position);
						args.putInt("tab_selection", arg);
						bestDriverFragment.setArguments(args);
					}
					final FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.setCustomAnimations(R.anim.slide_in_right,
							R.anim.slide_out_left,
							R.anim.pop_enter,
							R.anim.pop_exit);
					transaction.replace(R.id.content_frame, bestDriverFragment, "FRAGMENT_BEST_DRIVER");
					transaction.addToBackStack("FRAGMENT_BEST_DRIVER");
					transaction.commit();
				}
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						highlightDrawerItem(position);
					}
				});
				break;
			}
			// The taxis case has no pop-back path; a taxis screen that is missing or not added is
			// built or re-resolved and pushed under FRAGMENT_TAXIS.
			case 4: {
				pendingTitle = "";
				if (current == taxisFragment && current != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							highlightDrawerItem(position);
						}
					});
					selectedItem = position;
					return;
				}
				final int toRemove = count - 1;
				if (toRemove > 1) {
					Log.d(getClass().getSimpleName(), "removing " + toRemove + " fragment(s) from backstack");
				}
				if (fragmentManager.findFragmentById(R.id.content_frame) == mapFragment
						&& !itemId.matches("")) {
					removeFromBackStack(toRemove, taxisFragment);
				}
				// Leaving the drivers screen for the taxis screen clears the drivers search first.
				final Fragment shown = fragmentManager.findFragmentById(R.id.content_frame);
				if (shown == driversFragment && shown != null) {
					driversFragment.clearSearch();
				}
				// A first visit gets all four arguments unconditionally, even an empty itemId and
				// arg -1.
				if (taxisFragment == null || !taxisFragment.isAdded()) {
					if (taxisFragment == null) {
						taxisFragment = new TaxisTabFragment();
						args.putInt("options_number", position);
						args.putString("taxi_ID", itemId);
						args.putString("status_of_taxi_to_expand", taxiStatus);
						args.putInt("tab_selection", arg);
						taxisFragment.setArguments(args);
					} else {
						final TaxisTabFragment existing = (TaxisTabFragment) fragmentManager
								.findFragmentByTag("FRAGMENT_TAXIS");
						taxisFragment = existing;
						// The tagged fragment is reused only when the value its getArguments().getString
						// returns for status_of_taxi_to_expand matches itemId. matches reads
						// itemId as a regular expression, so an empty itemId matches only an empty
						// value.
						if (existing == null || !existing.getArguments()
								.getString("status_of_taxi_to_expand", "").matches(itemId)) {
							taxisFragment = new TaxisTabFragment();
							args.putInt("options_number", position);
							// Example: onSliceSelected(2) posts event 4 with an empty itemId and
							// arg 2. When this branch rebuilds the screen, arg != -1 holds, so it
							// gets tab_selection 2 and an empty taxi_ID; with arg -1 and an empty
							// itemId only options_number is set.
							if (!itemId.matches("") || arg != -1) {
								args.putString("taxi_ID", itemId);
								args.putString("status_of_taxi_to_expand", taxiStatus);
								args.putInt("tab_selection", arg);
							}
							taxisFragment.setArguments(args);
						}
					}
					final FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.setCustomAnimations(R.anim.slide_in_right,
							R.anim.slide_out_left,
							R.anim.pop_enter,
							R.anim.pop_exit);
					transaction.replace(R.id.content_frame, taxisFragment, "FRAGMENT_TAXIS");
					transaction.addToBackStack("FRAGMENT_TAXIS");
					transaction.commit();
				}
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						highlightDrawerItem(position);
					}
				});
				break;
			}
			case 5: {
				pendingTitle = "";
				// A non-empty itemId, such as the text from onResult, is kept in pendingTaxiId. It
				// is applied as a driver filter once onDriversFragmentReady reports the screen ready.
				if (!itemId.matches("")) {
					this.pendingTaxiId = itemId;
				}
				if (current == driversFragment && current != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							highlightDrawerItem(position);
						}
					});
					selectedItem = position;
					return;
				}
				final int toRemove = count - 1;
				if (toRemove > 1) {
					Log.d(getClass().getSimpleName(), "removing " + toRemove + " fragment(s) from backstack");
				}
				removeFromBackStack(toRemove, driversFragment);
				if (findBackStackFragment("FRAGMENT_DRIVERS") != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							fragmentManager.popBackStack("FRAGMENT_DRIVERS", 0);
							highlightDrawerItem(position);
						}
					});
					return;
				}
				// Leaving the taxis screen for the drivers screen refreshes the current taxis tab
				// first.
				final Fragment shown = fragmentManager.findFragmentById(R.id.content_frame);
				if (shown == taxisFragment && shown != null) {
					taxisFragment.refreshCurrentTab();
				}
				if (shown == driversFragment && shown != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							highlightDrawerItem(position);
						}
					});
					selectedItem = position;
					return;
				}
				if (driversFragment == null || !driversFragment.isAdded()) {
					if (driversFragment != null) {
						driversFragment = (DriversFragment) fragmentManager
								.findFragmentByTag("FRAGMENT_DRIVERS");
					}
					// itemId is passed as driver_ID only to a newly built drivers screen;
					// pendingTaxiId carries it to an existing one.
					if (driversFragment == null) {
						driversFragment = new DriversFragment();
						args.putInt("options_number", position);
						args.putString("driver_ID", itemId);
						driversFragment.setArguments(args);
					}
					final FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.setCustomAnimations(R.anim.slide_in_right,
							R.anim.slide_out_left,
							R.anim.pop_enter,
							R.anim.pop_exit);
					transaction.replace(R.id.content_frame, driversFragment, "FRAGMENT_DRIVERS");
					transaction.addToBackStack("FRAGMENT_DRIVERS");
					transaction.commit();
				}
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						highlightDrawerItem(position);
					}
				});
				break;
			}
			case 6: {
				pendingTitle = "";
				if (current == monitoringFragment && current != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							highlightDrawerItem(position);
						}
					});
					selectedItem = position;
					return;
				}
				final int toRemove = count - 1;
				if (toRemove > 1) {
					Log.d(getClass().getSimpleName(), "removing " + toRemove + " fragment(s) from backstack");
				}
				removeFromBackStack(toRemove, monitoringFragment);
				if (findBackStackFragment("FRAGMENT_MONITORING") != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							fragmentManager.popBackStack("FRAGMENT_MONITORING", 0);
							highlightDrawerItem(position);
						}
					});
					return;
				}
				final Fragment shown = fragmentManager.findFragmentById(R.id.content_frame);
				if (shown == monitoringFragment && shown != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							highlightDrawerItem(position);
						}
					});
					selectedItem = position;
					return;
				}
				if (monitoringFragment == null || !monitoringFragment.isAdded()) {
					if (monitoringFragment != null) {
						monitoringFragment = (MonitorFragment) fragmentManager
								.findFragmentByTag("FRAGMENT_MONITORING");
					}
					// Example: onCall(3) posts event 6 with arg 3, so a newly built monitoring
					// screen gets driver_spinner_sel 3.
					if (monitoringFragment == null) {
						monitoringFragment = new MonitorFragment();
						args.putInt("options_number", position);
						args.putInt("driver_spinner_sel", arg);
						monitoringFragment.setArguments(args);
					}
					final FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.setCustomAnimations(R.anim.slide_in_right,
							R.anim.slide_out_left,
							R.anim.pop_enter,
							R.anim.pop_exit);
					transaction.replace(R.id.content_frame, monitoringFragment, "FRAGMENT_MONITORING");
					transaction.addToBackStack("FRAGMENT_MONITORING");
					transaction.commit();
				}
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						highlightDrawerItem(position);
					}
				});
				break;
			}
			case 7: {
				pendingTitle = "";
				if (current == statisticsFragment && current != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							highlightDrawerItem(position);
						}
					});
					selectedItem = position;
					return;
				}
				removeFromBackStack(count - 1, statisticsFragment);
				if (findBackStackFragment("FRAGMENT_STATISTICS") != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							fragmentManager.popBackStack("FRAGMENT_STATISTICS", 0);
							highlightDrawerItem(position);
						}
					});
					return;
				}
				final Fragment shown = fragmentManager.findFragmentById(R.id.content_frame);
				if (shown == statisticsFragment && shown != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							highlightDrawerItem(position);
						}
					});
					selectedItem = position;
					return;
				}
				if (statisticsFragment == null || !statisticsFragment.isAdded()) {
					if (statisticsFragment != null) {
						statisticsFragment = (StatisticsFragment) fragmentManager
								.findFragmentByTag("FRAGMENT_STATISTICS");
					}
					// setArguments then installs a bundle holding only options_number on the
					// instance from newInstance.
					if (statisticsFragment == null) {
						statisticsFragment = StatisticsFragment.newInstance(0, "");
						args.putInt("options_number", position);
						statisticsFragment.setArguments(args);
					}
					final FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.setCustomAnimations(R.anim.slide_in_right,
							R.anim.slide_out_left,
							R.anim.pop_enter,
							R.anim.pop_exit);
					transaction.replace(R.id.content_frame, statisticsFragment, "FRAGMENT_STATISTICS");
					transaction.addToBackStack("FRAGMENT_STATISTICS");
					transaction.commit();
				}
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						highlightDrawerItem(position);
					}
				});
				break;
			}
			case 8: {
				pendingTitle = "";
				if (current == settingsFragment && current != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							highlightDrawerItem(position);
						}
					});
					selectedItem = position;
					return;
				}
				removeFromBackStack(count - 1, settingsFragment);
				if (findBackStackFragment("FRAGMENT_SETTINGS") != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							fragmentManager.popBackStack("FRAGMENT_SETTINGS", 0);
							highlightDrawerItem(position);
						}
					});
					return;
				}
				final Fragment shown = fragmentManager.findFragmentById(R.id.content_frame);
				if (shown == settingsFragment && shown != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							highlightDrawerItem(position);
						}
					});
					selectedItem = position;
					return;
				}
				// Settings follows the same pop, reuse or build steps; a new SettingsFragment
				// receives only options_number.
				if (settingsFragment == null || !settingsFragment.isAdded()) {
					if (settingsFragment != null) {
						settingsFragment = (SettingsFragment) fragmentManager
								.findFragmentByTag("FRAGMENT_SETTINGS");
					}
					if (settingsFragment == null) {
						settingsFragment = new SettingsFragment();
						args.putInt("options_number", position);
						settingsFragment.setArguments(args);
					}
					final FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.setCustomAnimations(R.anim.slide_in_right,
							R.anim.slide_out_left,
							R.anim.pop_enter,
							R.anim.pop_exit);
					transaction.replace(R.id.content_frame, settingsFragment, "FRAGMENT_SETTINGS");
					transaction.addToBackStack("FRAGMENT_SETTINGS");
					transaction.commit();
				}
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						highlightDrawerItem(position);
					}
				});
				break;
			}
			// Feedback row: the screen stays as it is, the drawer closes and an email chooser
			// opens.
			case 9: {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						highlightDrawerItem(position);
					}
				});
				emailFeedback();
				break;
			}
			// Sign-out row: clears keep_me_signed_in and the stored password in default
			// preferences, then finishes the activity without touching fragments.
			case 10: {
				final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
						getBaseContext()).edit();

				editor.putBoolean("keep_me_signed_in", false);
				editor.putString("password", "");

				editor.apply();

				finish();
				break;
			}
			// Messages case. Notification id 1 is cancelled only when the messages screen is
			// neither on top nor found on the back stack, just before it is shown; with arg 1 an
			// already shown screen calls refreshAfterUpload.
			case 77: {
				pendingTitle = "";
				if (current == messagesFragment && current != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							highlightDrawerItem(position);
							if (arg == 1) {
								messagesFragment.refreshAfterUpload();
							}
						}
					});
					selectedItem = position;
					return;
				}
				final int toRemove = count - 1;
				if (toRemove > 1) {
					Log.d(getClass().getSimpleName(), "removing " + toRemove + " fragment(s) from backstack");
				}
				removeFromBackStack(toRemove, messagesFragment);
				if (findBackStackFragment("FRAGMENT_MESSAGES") != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							fragmentManager.popBackStack("FRAGMENT_MESSAGES", 0);
							highlightDrawerItem(position);
						}
					});
					return;
				}
				final Fragment shown = fragmentManager.findFragmentById(R.id.content_frame);
				if (shown == messagesFragment && shown != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							highlightDrawerItem(position);
						}
					});
					selectedItem = position;
					if (arg == 1) {
						messagesFragment.refreshAfterUpload();
					}
					return;
				}
				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
				if (messagesFragment == null || !messagesFragment.isAdded()) {
					if (messagesFragment != null) {
						messagesFragment = (MessagesFragment) fragmentManager
								.findFragmentByTag("FRAGMENT_MESSAGES");
					}
					if (messagesFragment == null) {
						messagesFragment = new MessagesFragment();
						args.putInt("options_number", position);
						messagesFragment.setArguments(args);
					}
					final FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.setCustomAnimations(R.anim.slide_in_right,
							R.anim.slide_out_left,
							R.anim.pop_enter,
							R.anim.pop_exit);
					transaction.replace(R.id.content_frame, messagesFragment, "FRAGMENT_MESSAGES");
					transaction.addToBackStack("FRAGMENT_MESSAGES");
					transaction.commit();
				}
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						highlightDrawerItem(position);
					}
				});
				break;
			}
			// Unknown positions, such as an id from onValueAction that matches no case, only clear
			// pendingTitle and are still stored in selectedItem.
			default:
				pendingTitle = "";
				break;
		}
		selectedItem = position;
	}

	/**
	 * Called by onBackStackChanged with the new top screen, and the keep-screen-on flag is cleared
	 * for any screen. The overview resets state and may show the rating prompt. Each other known
	 * tag checks a fixed drawer row, records it in selectedItem and sets its action bar icon.
	 */
	public void onFragmentChanged(final Fragment currentFragment) {

		// let the screen turn off again
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// matches with these tags, which hold no regex metacharacters, behaves as whole-string
		// equality.
		if (currentFragment.getTag().matches(
				"FRAGMENT_OVERVIEW")) {
			resetState();

			// One editor serves both the No and Later handlers below, which capture it.
			final SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());

			final SharedPreferences.Editor editor = preferences.edit();
			final boolean isDemo = preferences.getBoolean("demo_account", true);

			// The prompt needs ranking to equal maxRanking exactly. With the default MAX_RANKING
			// of 3, the third fresh non-demo start brings ranking to 3 and the prompt appears. No
			// moves the threshold to 53. Later moves it to 5, so it shows again two starts later.
			// OK moves ranking past it, so neither this session nor later starts (ranking 4 and up)
			// match again.
			if (isDemo == false && ranking == maxRanking) {

				final AlertDialog.Builder ratingsAlert = new AlertDialog.Builder(this);
				ratingsAlert.setTitle(getResources().getString(
						R.string.rate_app_title));
				ratingsAlert.setMessage(getResources().getString(
						R.string.rate_app_msg));
				ratingsAlert.setPositiveButton(getResources().getString(
						R.string.OK),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
												final int which) {
								// ranking is raised before startActivity, so even when opening the
								// link fails, which is only printed, ranking still moves past the
								// threshold; the raised value is not written to preferences here.
								final Intent intent = new Intent(Intent.ACTION_VIEW, Uri
										.parse(getResources().getString(
												R.string.insika_url)));
								ranking++;
								try {
									startActivity(intent);
									overridePendingTransition(
											R.anim.slide_in_right,
											R.anim.stable);
								} catch (final Exception e) {
									e.printStackTrace();
								}

							}
						});
				// No and Later change only maxRanking and its MAX_RANKING preference. Dismissing
				// the dialog without a button leaves ranking equal to maxRanking, so the prompt
				// returns the next time the overview comes back to the top in this session.
				ratingsAlert.setNegativeButton(getResources().getString(
						R.string.No),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
												final int which) {
								maxRanking += 50;
								editor.putInt("MAX_RANKING", maxRanking);
								editor.apply();

							}
						});
				ratingsAlert.setNeutralButton(getResources().getString(
						R.string.later),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
												final int which) {
								maxRanking += 2;
								editor.putInt("MAX_RANKING", maxRanking);
								editor.apply();
							}
						});
				ratingsAlert.setIcon(2131230951);

				ratingsAlert.show();
			}
		} else {
			// Row numbers here follow the drawer order built in onCreate, so a change to the title
			// arrays must be matched in these branches.
			if (currentFragment.getTag().matches(
					"FRAGM_FLEET_STATUS")) {
				drawerList.setItemChecked(0, true);
				selectedItem = 0;
			} else if (currentFragment.getTag().matches(
					"FRAGM_TOTAL_INCOME")) {
				drawerList.setItemChecked(1, true);
				selectedItem = 1;

				if (actionBar != null) {
					actionBar
							.setIcon(getResources()
									.getDrawable(
											2131230938));
				}

			} else if (currentFragment.getTag().matches("FRAGMENT_MAP")) {

				try {

					// The map is re-resolved by tag, and event 2 with arg -1 is posted; since the
					// map is already current, navigateTo's map case only highlights row 2.
					mapFragment = (FragmentShowMap) getSupportFragmentManager()
							.findFragmentByTag(
									"FRAGMENT_MAP");

					mapFragment.isDetached();

					if (actionBar != null) {
						actionBar
								.setIcon(getResources()
										.getDrawable(
												2131230935));
					}

					uiEventHandler.post(new MainActivityEvent(this, 2,
							-1, "", ""));
				} catch (final Exception e) {
					e.printStackTrace();
				}

				drawerList.setItemChecked(2, true);
				selectedItem = 2;
			} else if (currentFragment.getTag().matches(
					"FRAGMENT_BEST_DRIVER")) {

				drawerList.setItemChecked(3, true);
				selectedItem = 3;

				if (actionBar != null) {
					actionBar.setIcon(getResources().getDrawable(
							2131230910));
				}
			} else if (currentFragment.getTag().matches("FRAGMENT_TAXIS")) {
				drawerList.setItemChecked(4, true);
				selectedItem = 4;

				if (actionBar != null) {
					actionBar
							.setIcon(getResources()
									.getDrawable(
											2131230963));
				}
			} else if (currentFragment.getTag().matches("FRAGMENT_DRIVERS")) {
				drawerList.setItemChecked(5, true);
				selectedItem = 5;

				if (actionBar != null) {
					actionBar.setIcon(getResources().getDrawable(
							2131230918));
				}
			} else if (currentFragment.getTag().matches(
					"FRAGMENT_MONITORING")) {

				drawerList.setItemChecked(6, true);
				selectedItem = 6;

				if (actionBar != null) {
					actionBar
							.setIcon(getResources()
									.getDrawable(
											2131230941));
				}
				// Monitoring returns before supportInvalidateOptionsMenu(), as do unknown tags in the
				// final branch.
				return;

			} else if (currentFragment.getTag().matches("FRAGMENT_MESSAGES")) {

				drawerList.setItemChecked(7, true);
				selectedItem = 7;

				if (actionBar != null) {
					actionBar
							.setIcon(getResources()
									.getDrawable(
											2131230943));
				}

			} else if (currentFragment.getTag().matches(
					"FRAGMENT_STATISTICS")) {

				drawerList.setItemChecked(7, true);
				selectedItem = 7;

				if (actionBar != null) {
					actionBar
							.setIcon(getResources()
									.getDrawable(
											2131230959));
				}
			} else if (currentFragment.getTag().matches("FRAGMENT_SETTINGS")) {

				drawerList.setItemChecked(8, true);
				selectedItem = 8;

				if (actionBar != null) {
					actionBar.setIcon(getResources().getDrawable(
							2131230955));
				}
			} else if (currentFragment.getTag().matches("FRAGMENT_HELP")) {

				drawerList.setItemChecked(9, true);
				selectedItem = 9;

				if (actionBar != null) {
					actionBar.setIcon(getResources().getDrawable(
							2131230925));
				}
			} else {
				return;
			}

			// Invalidating makes onPrepareOptionsMenu run again for the new screen.
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Called back by the overview screen; it reapplies the action bar setup and re-resolves the
	 * overview by tag when the cached one is stale.
	 */
	@Override
	public void refreshOverview() {
		setupActionBar();

		if (overviewFragment == null
				|| !overviewFragment.isAdded()) {
			overviewFragment = (OverviewFragment) getSupportFragmentManager()
					.findFragmentByTag("FRAGMENT_OVERVIEW");
		}
	}

	/**
	 * Both values must be Integer; a null or another type throws here, before anything is posted.
	 * viewId becomes the navigateTo position and value its arg.
	 */
	@Override
	public void onValueAction(final Object viewId, final Object value) {
		uiEventHandler.post(new MainActivityEvent(this, (Integer) viewId,
				(Integer) value, "", ""));
	}

	/**
	 * index becomes the arg of event 2; a newly built map receives it as TaxiToShow.
	 */
	@Override
	public void onIndex(final int index) {

		uiEventHandler.post(new MainActivityEvent(this,  2,
				index, "", ""));
	}

	/**
	 * isIndividual true selects the taxi pager tagged FRAGM_SHIFT_PAGE_VIEWER, false the driver
	 * pager tagged FRAGM_SHIFT_DRIVER_PAGE_VIEWER_TAG. Example: onShiftSelected(3, 10, true) with
	 * no taxi pager builds newInstance(10, "", false, true), pushes it under its tag and then
	 * selects page 3.
	 */
	@Override
	public void onShiftSelected(final int position, final int count,
			final boolean isIndividual) {

		ShiftListFragment2 fragment;

		final String TAG;

		if (isIndividual) {

			if (shiftPageFragment == null
					|| !shiftPageFragment.isAdded()) {

				shiftPageFragment = (ShiftListFragment2) getSupportFragmentManager()
						.findFragmentByTag("FRAGM_SHIFT_PAGE_VIEWER");
			}

			fragment = shiftPageFragment;

			TAG = "FRAGM_SHIFT_PAGE_VIEWER";
		} else {
			if (shiftDriverFragment == null
					|| !shiftDriverFragment.isAdded()) {

				shiftDriverFragment = (ShiftListFragment2) getSupportFragmentManager()
						.findFragmentByTag("FRAGM_SHIFT_DRIVER_PAGE_VIEWER_TAG");
			}
			fragment = shiftDriverFragment;
			TAG = "FRAGM_SHIFT_DRIVER_PAGE_VIEWER_TAG";
		}

		// Only a pager that neither the field nor the tag lookup finds is built and pushed; an
		// existing one is just paged, with no transaction.
		if (fragment == null) {

			fragment = ShiftListFragment2.newInstance(count, "", false,
					isIndividual);

			if (isIndividual) {
				shiftPageFragment = fragment;

				pendingTitle = MyApplication
						.getInstance()
						.getResources()
						.getString(
								R.string.taxi_list_exp_shifts);

			} else {
				shiftDriverFragment = fragment;
				pendingTitle = MyApplication
						.getInstance()
						.getResources()
						.getString(
								R.string.driver_list_exp_shifts);
			}

			final FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();

			transaction.setCustomAnimations(R.anim.slide_in_right,
					R.anim.slide_out_left,
					R.anim.pop_enter,
					R.anim.pop_exit);

			transaction.replace(R.id.content_frame,
					fragment, TAG);
			transaction.addToBackStack(TAG);

			transaction.commit();

		}

		fragment.selectPage(position);
	}

	@Override
	public void onTripSelected(final int position) {

		if (tripPageFragment == null
				|| !tripPageFragment.isAdded()) {

			tripPageFragment = (TripPagerFragment) getSupportFragmentManager()
					.findFragmentByTag("FRAGM_TRIP_PAGE_VIEWER");

		}

		tripPageFragment.setPage(position);
	}

	/**
	 * Event 4 opens the taxis screen with driverName as itemId and taxiReg as taxiStatus.
	 */
	@Override
	public void onPair(final String driverName, final String taxiReg) {
		uiEventHandler.post(new MainActivityEvent(this, 4,
				-1, driverName, taxiReg));
	}

	/**
	 * Trip pager counterpart of onShowRoute: reuse by field or tag, build only when both fail, and
	 * push under FRAGM_TRIP_PAGE_VIEWER on every call.
	 */
	@Override
	public void onShowTrip(final int count, final String driver,
			final String taxiInfo) {

		if (tripPageFragment == null
				|| !tripPageFragment.isAdded()) {

			tripPageFragment = (TripPagerFragment) getSupportFragmentManager()
					.findFragmentByTag("FRAGM_TRIP_PAGE_VIEWER");
		}

		// Only a newly built pager sets pendingTitle to the shift footer details text.
		if (tripPageFragment == null) {
			tripPageFragment = TripPagerFragment.newInstance(count,
					driver, taxiInfo);


			pendingTitle = MyApplication
					.getInstance()
					.getResources()
					.getString(
							R.string.shift_footer_details);

		}

		final FragmentTransaction transaction = fragmentManager
				.beginTransaction();
		transaction
				.setCustomAnimations(R.anim.slide_in_right,
						R.anim.slide_out_left,
						R.anim.pop_enter,
						R.anim.pop_exit);
		transaction.replace(R.id.content_frame,
				(Fragment) tripPageFragment,
				"FRAGM_TRIP_PAGE_VIEWER");
		transaction.addToBackStack("FRAGM_TRIP_PAGE_VIEWER");
		transaction.commit();
	}

	/**
	 * Counterpart of onShowRoute for the taxi shift pager.
	 */
	@Override
	public void onShiftAction(final int index, final String driverName,
			final String taxiId) {

		this.pendingDriverId = driverName;

		if (shiftPageFragment == null
				|| !shiftPageFragment.isAdded()) {

			shiftPageFragment = (ShiftListFragment2) getSupportFragmentManager()
					.findFragmentByTag("FRAGM_SHIFT_PAGE_VIEWER");
		}
		// Unlike onShowRoute, the new pager is built with the last flag true and titled with the
		// taxi shifts text.
		if (shiftPageFragment == null) {
			shiftPageFragment = ShiftListFragment2.newInstance(index,
					taxiId, true, true);


			pendingTitle = MyApplication
					.getInstance()
					.getResources()
					.getString(
							R.string.taxi_list_exp_shifts);

		}
		final FragmentTransaction transaction = fragmentManager.beginTransaction();

		transaction
				.setCustomAnimations(R.anim.slide_in_right,
						R.anim.slide_out_left,
						R.anim.pop_enter,
						R.anim.pop_exit);

		transaction
				.replace(R.id.content_frame,
						(Fragment) shiftPageFragment,
						"FRAGM_SHIFT_PAGE_VIEWER");
		transaction
				.addToBackStack("FRAGM_SHIFT_PAGE_VIEWER");
		transaction.commit();
	}

	/**
	 * This and the loaded callbacks below only refresh a cached reference by tag when it is null
	 * or isAdded() is false.
	 */
	@Override
	public void onBestDriverLoaded() {
		if (bestDriverFragment == null
				|| !bestDriverFragment.isAdded()) {
			bestDriverFragment = (BestDriverFragment2) getSupportFragmentManager()
					.findFragmentByTag("FRAGMENT_BEST_DRIVER");
		}

	}

	/**
	 * onFirstAction and onSecondAction unpack their Integer pair the same way as onValueAction.
	 */
	@Override
	public void onFirstAction(final Object obj1, final Object obj2) {

		uiEventHandler.post(new MainActivityEvent(this, (Integer) obj1,
				(Integer) obj2, "", ""));
	}

	@Override
	public void onSecondAction(final Object v, final Object b) {

		uiEventHandler.post(new MainActivityEvent(this, (Integer) v,
				(Integer) b, "", ""));
	}

	@Override
	public void onTotalsChanged() {
		if (incomeFragment == null
				|| !incomeFragment.isAdded()) {
			incomeFragment = (TotalIncomeFragment) getSupportFragmentManager()
					.findFragmentByTag("FRAGM_TOTAL_INCOME");
		}

	}

	@Override
	public void onHelpFragmentLoaded() {
		if (this.helpFragment == null
				|| !this.helpFragment.isAdded()) {
			helpFragment = (HelpFragment) getSupportFragmentManager()
					.findFragmentByTag("FRAGMENT_HELP");
		}
	}

	/**
	 * A slice of the fleet status pie (LiveStatusFragment, FleetFragment through
	 * IncomesFragment.IncomeListener) opens the taxis screen on the tab of that status.
	 */
	@Override
	public void onSliceSelected(final int index) {
		if (fleetStatusFragment == null
				|| !fleetStatusFragment.isAdded()) {
			fleetStatusFragment = (LiveStatusFragment) getSupportFragmentManager()
					.findFragmentByTag("FRAGM_FLEET_STATUS");
		}
		// Example: slice 2 posts event 4 with arg 2, which navigateTo passes as tab_selection to a
		// newly built taxis screen.
		uiEventHandler.post(new MainActivityEvent(this, 4,
				index, "", ""));
	}

	@Override
	public void onStatusReady() {
		if (fleetStatusFragment == null
				|| !fleetStatusFragment.isAdded()) {
			fleetStatusFragment = (LiveStatusFragment) getSupportFragmentManager()
					.findFragmentByTag("FRAGM_FLEET_STATUS");
		}

	}

	@Override
	public void onStatisticsLoaded() {
		if (statisticsFragment == null
				|| !statisticsFragment.isAdded()) {
			statisticsFragment = (StatisticsFragment) getSupportFragmentManager()
					.findFragmentByTag("FRAGMENT_STATISTICS");
		}

	}

	@Override
	public void onMonitorReady() {

		if (monitoringFragment == null
				|| !monitoringFragment.isAdded()) {
			monitoringFragment = (MonitorFragment) getSupportFragmentManager()
					.findFragmentByTag("FRAGMENT_MONITORING");
		}
	}

	@Override
	public void onSettingsReady() {
		if (settingsFragment == null
				|| !settingsFragment.isAdded()) {
			settingsFragment = (SettingsFragment) getSupportFragmentManager()
					.findFragmentByTag("FRAGMENT_SETTINGS");
		}

	}

	@Override
	public void onMessagesLoaded() {
		if (messagesFragment == null
				|| !messagesFragment.isAdded()) {
			messagesFragment = (MessagesFragment) getSupportFragmentManager()
					.findFragmentByTag("FRAGMENT_MESSAGES");
		}

	}

	/**
	 * Refreshes the map only when the cached reference was stale and the tag lookup finds one;
	 * with an added cached map nothing happens. A null lookup result is caught with the other
	 * exceptions and printed.
	 */
	@Override
	public void onMapDataReady() {
		if (mapFragment == null
				|| !mapFragment.isAdded()) {

			try {
				mapFragment = (FragmentShowMap) getSupportFragmentManager()
						.findFragmentByTag(
								"FRAGMENT_MAP");

				mapFragment.refreshMap();
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps the action bar's getSelectedNavigationIndex() value to a 1-based statistics period, so 0 becomes 1. itemPosition
	 * is not used, and returning false leaves the event unconsumed.
	 */
	public ActionBar.OnNavigationListener createNavigationListener(
            final ActionBar actionBar) {
		return new ActionBar.OnNavigationListener() {

			@Override
			public boolean onNavigationItemSelected(final int itemPosition, final long itemId) {

				final int level  = actionBar.getSelectedNavigationIndex();

				if (statisticsFragment == null
						|| !statisticsFragment.isAdded()) {
					statisticsFragment = (StatisticsFragment) getSupportFragmentManager()
							.findFragmentByTag("FRAGMENT_STATISTICS");
				}
				// A missing statistics screen makes the call throw, which is caught and printed.
				try {
					statisticsFragment.selectRadioOnUi(level + 1);
				} catch (final Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		};
	}


	/**
	 * Returns the DATA column of the first row. Returns null when the query gives no cursor, no
	 * row or no DATA column.
	 */
	public String getRealPathFromUri(final Uri contentUri) {
		final String[] proj = { MediaStore.Images.Media.DATA };
		// managedQuery leaves closing the cursor to the activity, so it is not closed here.
		final Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		if (cursor == null)
			return null;
		final int column_index = cursor
				.getColumnIndex(MediaStore.Images.Media.DATA);
		if (column_index < 0 || !cursor.moveToFirst())
			return null;
		return cursor.getString(column_index);
	}

	/**
	 * Stores the path under UserImage_ followed by the myId value from the stats response. A
	 * missing myId stores nothing, and a null stats response is caught.
	 */
	private void saveUserImagePath(final String userImagePath) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = prefs.edit();

		try {
			try {
				final String user_id = MyApplication
						.getStatsResponse().getString("myId");
				editor.putString("UserImage_" + user_id,
						userImagePath);
			} catch (final JSONException e) {
				e.printStackTrace();
			}

			editor.apply();
		} catch (final NullPointerException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Reads the stored path for the current user and, when it names an existing file, shows it
	 * decoded at a 70 by 70 request. An empty path or a missing file leaves the icon as it is.
	 */
	private void showSavedUserImage() {

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		String userImagePath = "";

		try {
			userImagePath = prefs.getString("UserImage_"
							+ MyApplication.getStatsResponse().getString("myId"), "");
		} catch (final JSONException e) {
			e.printStackTrace();
			return;
		}

		if (userImagePath.matches("")) {
			return;
		}

		try {
			final File newUserImage = new File(userImagePath);
			if (newUserImage.exists()) {
				final Bitmap bitmap = BitmapUtils.decodeSampledBitmap(
						newUserImage.getAbsolutePath(), 70,
						70);
				if (userIconView != null && bitmap != null) {
					userIconView.setImageBitmap(bitmap);
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * EnableLanguageServer, default true, chooses whether the Language or the LanguageDefault key
	 * supplies the locale code. The keep_me_signed_in flag read here decides later, in the exit
	 * dialog, whether the home screen is launched.
	 */
	private void loadPreferences() {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		final boolean enableLanguageServer = prefs.getBoolean(
				"EnableLanguageServer", true);

		openNavDrawerOnStart = prefs.getBoolean("opennavdrawer", true);

		keepSignedIn = prefs.getBoolean("keep_me_signed_in", false);

		if (openNavDrawerOnStart == true) {
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("opennavdrawer", false);
			editor.apply();
		}


		setLanguage(prefs.getString(enableLanguageServer ? "Language"
				: "LanguageDefault", ""));

	}

	/**
	 * Only the part before the first '-' is used, so "en-US" sets new Locale("en"); the empty
	 * string changes nothing. The new locale becomes the JVM default and updates the base
	 * context's resources.
	 */
	public void setLanguage(final String language) {

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		prefs.getString("LanguageDefault", "");

		if (language.equalsIgnoreCase("")) {
			return;
		} else {
			final String[] lang = language.split("-");
			final Locale locale = new Locale(lang[0]);
			Locale.setDefault(locale);
			final Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
		}
	}

	/**
	 * Only the action bar title is set; the Activity implementation of setTitle is not called.
	 * Example: after onShowTrip builds a new trip pager, every setTitle shows the shift details
	 * text until a navigateTo case clears pendingTitle.
	 */
	@Override
	public void setTitle(final CharSequence newTitle) {
		if(pendingTitle != null && !pendingTitle.matches("")) {

			currentTitle = pendingTitle;
		} else {

			currentTitle = newTitle;
			pendingTitle = "";
		}
		actionBar.setTitle(currentTitle);
	}


	/**
	 * Depth of the activity's back stack, read by findBackStackFragment.
	 */
	protected int getBackStackCount() {

		return this.getSupportFragmentManager().getBackStackEntryCount();
	}

	/**
	 * Any nonzero code from GooglePlayServicesUtil.isGooglePlayServicesAvailable counts as failure.
	 * If GooglePlayServicesUtil.isUserRecoverableError accepts the code, the object from
	 * getErrorDialog(code, this, 9000) is shown; otherwise the activity finishes. Both outcomes
	 * return false.
	 * onResume calls this again on every resume.
	 */
	private boolean checkPlayServices() {
		final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != 0) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
			} else {
				Log.i(getLocalClassName(), "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * A private preferences file named after this class, separate from the default preferences
	 * used elsewhere.
	 */
	private SharedPreferences getGcmPreferences(final Context context) {
		return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * A boolean in default preferences, default true, picks which of two key names holds the id.
	 * Either way, an empty id or an appVersion different from the current version code yields the
	 * empty string, so after an app update the caller sees no registration.
	 */
	private String getRegistrationId(final Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String regId;
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Insika_2", true)) {
			regId = prefs.getString("registration_id_insika", "");
			if (regId.isEmpty()) {
				Log.i(MainActivity.class.getSimpleName(), "Registration not found.");
				return "";
			}
			// A missing appVersion reads as Integer.MIN_VALUE, which no valid positive version
			// code equals.
			if (prefs.getInt("appVersion", Integer.MIN_VALUE) != AppVersion.getVersionCode(context)) {
				Log.i(MainActivity.class.getSimpleName(), "App version changed.");
				return "";
			}
		} else {
			regId = prefs.getString("registration_id", "");
			if (regId.isEmpty()) {
				Log.i(MainActivity.class.getSimpleName(), "Registration not found.");
				return "";
			}
			if (prefs.getInt("appVersion", Integer.MIN_VALUE) != AppVersion.getVersionCode(context)) {
				Log.i(MainActivity.class.getSimpleName(), "App version changed.");
				return "";
			}
		}
		return regId;
	}


	/**
	 * Carries one navigation request: eventId is the navigateTo position, arg1 its arg, and text1
	 * and text2 its itemId and taxiStatus. It runs on uiEventHandler's looper and prints any
	 * exception thrown by navigateTo.
	 */
	private static class MainActivityEvent implements Runnable {

		private int eventId = -1;

		private AppCompatActivity activity;
		private int arg1 = -1;
		private String text1;
		private String text2;

		public MainActivityEvent(final AppCompatActivity activity, final int eventId,
				final int arg1, final String text1, final String text2) {
			this.activity = activity;

			this.eventId = eventId;
			this.arg1 = arg1;
			this.text1 = text1;
			this.text2 = text2;
		}

		@Override
		public void run() {
			try {

				((MainActivity) this.activity).navigateTo(eventId, arg1, text1,
						text2);

				if (eventId != 9) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
			}
			catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a plain report with the user's name when the stats response has it, the app version
	 * and device build fields, and offers it through an ACTION_SEND chooser. A missing name is
	 * skipped and the rest is still sent.
	 */
	private void emailFeedback() {

		String contentString = "My Environment:" + "\n\n";

		try {
			final String fullName = MyApplication.statsResponse.getString("firstname") + " "
					+ MyApplication.statsResponse.getString("lastname");

			contentString += "Username: ";
			contentString += fullName;
			contentString += "\n";

		} catch (final JSONException e) {
			e.printStackTrace();
		} catch (final NullPointerException e) {
			e.printStackTrace();
		}

		contentString += "App Version: ";
		contentString += AppVersion.getVersionName(this);
		contentString += "\n";

		contentString += "Build.DISPLAY: ";
		contentString += Build.DISPLAY;
		contentString += "\n";

		contentString += "Build.MODEL: ";
		contentString += Build.MODEL;
		contentString += "\n";

		contentString += "Build.MANUFACTURER: ";
		contentString += Build.MANUFACTURER;
		contentString += "\n";

		contentString += "Build.PRODUCT: ";
		contentString += Build.PRODUCT;
		contentString += "\n";

		contentString += "Build.DEVICE: ";
		contentString += Build.DEVICE;
		contentString += "\n";

		contentString += "Build.BRAND: ";
		contentString += Build.BRAND;
		contentString += "\n";

		contentString += "Build.BOARD: ";
		contentString += Build.BOARD;
		contentString += "\n";

		contentString += "Build.VERSION.RELEASE: ";
		contentString += Build.VERSION.RELEASE;
		contentString += "\n";

		contentString += "Build.VERSION.SDK_INT: ";
		contentString += String.valueOf(Build.VERSION.SDK_INT);

		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT,
				"Question about U Taxi for Android");
		emailIntent.putExtra(Intent.EXTRA_EMAIL,
				new String[] { "support@mail.example" });
		emailIntent.putExtra(
				Intent.EXTRA_TEXT,
						contentString + "\n\n" +
								" Hello. I have some feedback about U Taxi for Android...");

		startActivity(Intent.createChooser(emailIntent, "Email:"));
	}

	/**
	 * Read in loadPreferences; when false, Yes in the exit dialog launches the home screen before
	 * finishing.
	 */
	private boolean keepSignedIn = false;

	/**
	 * Writes the base64 photo from the stats response to a file and shows it. Example: a photo
	 * "data:image/png;base64,AAAA" yields type png from between the first '/' and first ';', and
	 * data AAAA after the first ','. An empty photo writes nothing; a missing photo or myId key
	 * ends the method silently.
	 */
	private void loadUserPhoto() {

		final InputStream userImageInputStream;

		String userImageData;
		String user_id;

		try {
			String userImageType = "jpg";

			final String photo = MyApplication.getStatsResponse().getString("photo");

			if (photo.matches("")) {
				userImageData = "";
				userImageInputStream = null;
			} else {
				userImageData = photo.substring(photo
						.indexOf(",") + 1);
				userImageType = photo.substring(
						photo.indexOf("/") + 1,
						photo.indexOf(";"));

				userImageInputStream = new ByteArrayInputStream(
						Base64.decode(userImageData.getBytes(),
								Base64.DEFAULT));
			}

			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this.getApplicationContext());
			String userImagePath = "";

			userImagePath = prefs
					.getString(
							"UserImage_"
									+ MyApplication.getStatsResponse().getString(
									"myId"), "");

			// A stored path is reused unless it is empty or contains "driver"; in those cases the
			// file becomes <myId>_owner_image.<type> in external storage and that path is saved.
			if (userImagePath.matches("")
					|| userImagePath.contains("driver")) {
				user_id = MyApplication.getStatsResponse().getString(
						"myId");
				userImagePath = new File(Environment
						.getExternalStorageDirectory(), user_id
						+ "_owner_image" + "." + userImageType)
						.getAbsolutePath();

				final SharedPreferences.Editor editor = prefs.edit();

				try {
					editor.putString("UserImage_"
							+ MyApplication.getStatsResponse().getString(
									"myId"), userImagePath);
					editor.apply();
					editor.commit();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}

			// The decoded bytes are copied in 1024-byte chunks, then the file is decoded at a 70
			// by 70 request for the icon; both streams are closed in finally.
			if (!(userImageData.matches("")) && userImageInputStream != null) {
				OutputStream userImageOutputStream = null;
				try {
					final File newUserImage = new File(userImagePath);
					userImageOutputStream = new FileOutputStream(
							newUserImage);

					int read = 0;

					while ((read = userImageInputStream.read(buffer)) != -1) {
						userImageOutputStream.write(buffer, 0, read);
					}

					System.out.println("Done!");

					try {
						if (newUserImage.exists()) {
							final Bitmap bitmap = BitmapUtils.decodeSampledBitmap(
									newUserImage.getAbsolutePath(), 70,
									70);
							if (userIconView != null && bitmap != null) {
								userIconView.setImageBitmap(bitmap);
							}
						}

					} catch (final Exception e) {
						e.printStackTrace();
					}
				} catch (final IOException e) {
					e.printStackTrace();
				} finally {
					try {
						userImageInputStream.close();
					} catch (final IOException e) {
						e.printStackTrace();
					}
					if (userImageOutputStream != null) {

						try {
							userImageOutputStream.close();
						} catch (final IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (final JSONException e1) {
			// ignored
		}
	}

	/**
	 * Shows the three tips only when AnalyticsTracker reports the key as not yet shown and allowed
	 * to show. The orientation is pinned to the current one's sensor variant while show() is
	 * called and then set back to SCREEN_ORIENTATION_SENSOR. The dialog uses the platform fragment
	 * manager, not the support one.
	 */
	private void showDemoTips() {
		try {
			if (AnalyticsTracker.wasShown(this,
					"demo-main-fragment") == false && AnalyticsTracker.shouldShow(this,
							"demo-main-fragment") == true) {
				final ArrayList<DemoItem> demoItems = new ArrayList<>();

				DemoItem item = new DemoItem(this, 0.03f, 0.01f,

						(getString(R.string.info_carret)));
				demoItems.add(item);
				item = new DemoItem(this, 0.005f, 0.6f,

						(getString(R.string.info_scroll_navi)));
				demoItems.add(item);
				item = new DemoItem(this, 0.97f, 0.01f,

						(getString(R.string.info_refresh)));
				demoItems.add(item);

				final DemoDialogFragment fragment = DemoDialogFragment.newInstance(demoItems, 0);

				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				} else {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}

				fragment.show(this.getFragmentManager(), "DemoFragment");
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

			}
		} catch (final Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows the same long toast text on every call.
	 */
	private void showSearchToast(final String str) {

		Toast.makeText(this, "searching data...", Toast.LENGTH_LONG).show();

	}

	/**
	 * The swipe detector sees events only while drawerLayout.isDrawerOpen(drawerPanel) is false and the taxis
	 * or best-driver screen reports isVisible(). The event is dispatched normally either way.
	 */
	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {

		if (!drawerLayout.isDrawerOpen(drawerPanel)
				&& ((taxisFragment != null && taxisFragment.isVisible())
				|| bestDriverFragment != null && bestDriverFragment.isVisible())) {

			swipeTracker.handleTouch(ev);

			return super.dispatchTouchEvent(ev);

		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	/**
	 * Extra key of a boolean that onCreate and onResume check for a notification launch.
	 */
	private final static String NOTIFICATION = "NOTIFICATION";

	/**
	 * The string travels as text1 of event 5, becoming navigateTo's itemId for the drivers case.
	 */
	@Override
	public void onResult(final String jsonContest) {
		uiEventHandler.post(new MainActivityEvent(this, 5,
				-1, jsonContest, ""));
	}

	/**
	 * Empty means no pending filter; onDriversFragmentReady applies a non-empty value once and
	 * resets it.
	 */
	private String pendingTaxiId = "";
	/**
	 * Set by onShowRoute and onShiftAction, read by onRefresh, and reset by Back on the taxis or
	 * drivers screen.
	 */
	private String pendingDriverId = "";

	/**
	 * The order of checks matters. A pager beyond page 0 first goes back to page 0. Then f.getChildFragmentManager()
	 * pops if it has entries. Then the activity pops while more than the overview is stacked. Only
	 * with the overview alone does Back offer to leave.
	 */
	@Override
	public void onBackPressed() {
		Log.d(getClass().getSimpleName(), "Back button pressed");
		try {

			final FragmentManager fragManager = this.getSupportFragmentManager();
			final Fragment f = fragManager
					.findFragmentById(R.id.content_frame);

			// On the taxis and drivers screens, Back first drops pendingDriverId and then
			// continues to the stack steps below.
			if (f.getTag().matches(
					"FRAGMENT_TAXIS")
					|| f.getTag().matches(
							"FRAGMENT_DRIVERS")) {
				this.pendingDriverId = "";
			} else if (f.getTag().matches(
					"FRAGM_SHIFT_PAGE_VIEWER")
					|| f.getTag().matches(
							"FRAGM_SHIFT_DRIVER_PAGE_VIEWER_TAG")) {
				pendingTitle = "";

				// The pager is reached through ShiftListFragment2's static getInstance, not
				// through f.
				if (ShiftListFragment2.getInstance() != null
						&& ShiftListFragment2.getInstance().getSelectedPage() > 0) {

					ShiftListFragment2.getInstance().selectPage(0);
					return;
				}


			} else if (f.getTag().matches(
					"FRAGM_TRIP_PAGE_VIEWER")) {

				// pendingTitle is set to the shift screen title so the next setTitle after leaving
				// the trips shows it.
				pendingTitle = MyApplication
						.getInstance()
						.getResources()
						.getString(
								R.string.shift_fragment_title);

				if (TripPagerFragment.getInstance() != null
						&& TripPagerFragment.getInstance().getSelectedPage() > 0) {

					TripPagerFragment.getInstance().setPage(0);
					return;
				}

			}
			final int count = fragManager.getBackStackEntryCount();

			if (f.getChildFragmentManager().getBackStackEntryCount() > 0) {
				f.getChildFragmentManager().popBackStack();
			} else if (count > 1) {
				fragManager.popBackStack();
				final Fragment newFragment = fragManager
						.findFragmentById(R.id.content_frame);
				if (newFragment.getTag().matches("FRAGMENT_SETTINGS")
						&& ((SettingsFragment) newFragment).hasGoogleApiChanged() == true) {
					returnToOverview = true;
				}
			} else if (f.getTag().matches(
					"FRAGMENT_OVERVIEW")
					&& (f.getActivity().getIntent().
							getStringExtra("caller_activity").matches(LoginActivity.class.toString()) ||
							f.getActivity().getIntent().
									getStringExtra("caller_activity").matches(IntermediateActivity.class.toString()))) {
				// The exit dialog appears only with the overview alone on top and a
				// caller_activity equal to the Class.toString() value of LoginActivity or
				// IntermediateActivity. A missing extra throws while it is read, and the outer
				// catch leaves Back doing nothing.
				final AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setIcon(2131230926);
				alert.setTitle(getResources().getString(
						R.string.closeApplicationTitle));
				alert.setPositiveButton(getString(R.string.Yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int button) {

								if (!keepSignedIn) {
									final Intent i = new Intent(Intent.ACTION_MAIN);
									i.addCategory(Intent.CATEGORY_HOME);
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(i);
								}

								finish();

							}
						});
				alert.setNegativeButton(getString(R.string.No),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int button) {
							}
						});

				alert.show();
			} else if (f.getTag().matches(
					"FRAGMENT_OVERVIEW")
					&& (f.getActivity().getIntent().
							getStringExtra("caller_activity").matches(SplashFlipperActivity.class.toString()))) {
				// When started from SplashFlipperActivity, Back on the overview writes
				// demo_account false and finishes without asking.
				final SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this.getBaseContext());
				final SharedPreferences.Editor editor = prefs.edit();

				editor.putBoolean("demo_account", false);
				editor.apply();

				this.finish();
			} else {

				// Remaining cases, a lone screen other than the overview or an overview opened by
				// another caller, show the overview again.
				showOverview();
			}

		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps caller_activity consistent across new intents: a known caller in the current intent is
	 * copied onto the new one; otherwise the caller_class preference is used, with
	 * IntermediateActivity's Class.toString() value as default. The new intent then replaces the
	 * current one.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {

		final String caller_activity = getIntent().getStringExtra("caller_activity");

		if (caller_activity.matches(LoginActivity.class.toString()) ||
				caller_activity.matches(SplashFlipperActivity.class.toString()) ||
				caller_activity.matches(IntermediateActivity.class.toString())) {

			intent.putExtra("caller_activity", caller_activity);

		} else {

			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

			intent.putExtra("caller_activity", preferences.getString("caller_class",
					IntermediateActivity.class.toString()));
		}

		super.onNewIntent(intent);
		setIntent(intent);
	}

	/**
	 * Orientation is first released to SCREEN_ORIENTATION_SENSOR, then the request code picks the
	 * branch; unknown codes do nothing more.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        Bitmap userImageBitmap = null;

		File newUserImage = null;

		String user_id;

		// Picker result: the Uri is turned into a file path, first through the MediaStore DATA
		// column, then through the Uri's own path. A 120 by 120 decode that works is shown and its
		// path saved; otherwise the saved image returns with a failure toast. A null data intent
		// ends in the NullPointerException catch, which also restores the saved image.
		if (requestCode == 3) {
			try {

				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 3;

				pickedImageUri = data.getData();

				String filePath = getRealPathFromUri(pickedImageUri); // from Gallery

				if (filePath == null) {
					// from File Manager
					filePath = pickedImageUri.getPath();
				}

				if (filePath != null) {
					userImageBitmap = BitmapUtils.decodeSampledBitmap(filePath, 120, 120);
				}

				if (userIconView != null && userImageBitmap != null) {
					userIconView.setImageBitmap(userImageBitmap);

					saveUserImagePath(filePath);

				} else {

					showSavedUserImage();

					Toast.makeText(
							MainActivity.this.getApplicationContext(),
							getResources().getString(
									R.string.msg_failed_load_image),
							Toast.LENGTH_LONG).show();
				}
				return;

			} catch (final NullPointerException npe) {
				npe.printStackTrace();
			}
			showSavedUserImage();
		} else if (requestCode == 2) {
			// With data present and RESULT_CANCELED the saved image is restored; with data present
			// and any other result nothing happens.
			if (data != null && resultCode == RESULT_CANCELED) {
				try {
				    showSavedUserImage();
				} catch (final NullPointerException npe) {
					showSavedUserImage();
				}

			} else if (data != null) {
				return;
			} else {

				// With no data intent the image is read from <myId>owner_image in external
				// storage, shown if it decodes, and its path saved. A missing myId leaves
				// newUserImage null, and the NullPointerException catch restores the saved image.
				try {
					try {
						user_id = MyApplication.getStatsResponse().getString(
								"myId");

						newUserImage = new File(
								Environment.getExternalStorageDirectory(),
								user_id + "owner_image");

					} catch (final JSONException e) {
						e.printStackTrace();
					}

					userImageBitmap = BitmapUtils.decodeSampledBitmap(
							newUserImage.getAbsolutePath(), 120, 120);
					if (userIconView != null && userImageBitmap != null) {
						userIconView.setImageBitmap(userImageBitmap);
					}

					saveUserImagePath(newUserImage.getAbsolutePath());

				} catch (final NullPointerException npe) {
					showSavedUserImage();
				}
			}

		} else if(requestCode == 1001) {

            // Results for codes 1001, 2001 and 2002 reach the trip pager only with RESULT_OK and
            // only if FRAGM_TRIP_PAGE_VIEWER exists.
            if(resultCode == RESULT_OK) {

                final Fragment currentFragment = getSupportFragmentManager()
                        .findFragmentByTag("FRAGM_TRIP_PAGE_VIEWER");

                if (currentFragment == null) {

                    return;
                }

                currentFragment.onActivityResult(requestCode,
                        resultCode,data);
            }

        } else if(requestCode == 2001
                || requestCode == 2002) {

            if(resultCode == RESULT_OK) {

                final Fragment currentFragment = getSupportFragmentManager()
                        .findFragmentByTag("FRAGM_TRIP_PAGE_VIEWER");

                if (currentFragment == null) {

                    return;
                }

                currentFragment.onActivityResult(requestCode,
                        resultCode,data);
            }
        } else if(requestCode == 23 && resultCode == RESULT_OK && driversFragment != null) {
            // The drivers list is loaded again after an edit.
            driversFragment.setLoadingIndicator(true);
        }
	}

	@Override
	public void onShowDetails(final int position, final String driverName,
			final int driverId) {

		// Ignored for position -1 or an index outside MyApplication.getDrivers2(). Otherwise starts
		// EditDriverActivity with request code 23.
		if (position == -1 || MyApplication.getDrivers2().size() == 0
				|| MyApplication.getDrivers2().size() <= position) {
			return;
		}
		try {
			final ShiftInfo shiftInfoObject = (ShiftInfo) MyApplication
					.getDrivers2().get(position);

			Log.i(this.getLocalClassName(),
					shiftInfoObject.getDriverName());

			Log.i(this.getLocalClassName(),
					shiftInfoObject.getStartTime());


			Log.i(this.getLocalClassName(),
					shiftInfoObject.getEndTime());


			Log.i(this.getLocalClassName(),
					shiftInfoObject.getStartAddress());

			Log.i(this.getLocalClassName(),
					shiftInfoObject.getStartDate());

			Log.i(this.getLocalClassName(),
					shiftInfoObject.getEndDate());

			// The editor's result comes back through onActivityResult with code 23, where
			// RESULT_OK turns on the drivers loading indicator.
			final Intent i = new Intent(this, EditDriverActivity.class);

			i.putExtra("firstname", shiftInfoObject.getEndTime());
			i.putExtra("lastname", shiftInfoObject.getStartAddress());
			i.putExtra("username", shiftInfoObject.getEndAddress());
			i.putExtra("address", shiftInfoObject.getId());
			i.putExtra("email", shiftInfoObject.getStartDate());
			i.putExtra("mobile", shiftInfoObject.getEndDate());
            // Only the status conversion has its own try, so a failure there drops the decimals
            // extra while the rest are still sent.
            try {
				i.putExtra("decimals", String.valueOf(shiftInfoObject.getStatus()));
			} catch(final Exception e) {
            	e.printStackTrace();
			}
			i.putExtra("utc", shiftInfoObject.getDistance());
			i.putExtra("currency", shiftInfoObject.getDescription());
			i.putExtra("ownerKey",shiftInfoObject.getDuration());
			i.putExtra("ignoreOwnerCode",shiftInfoObject.getWaitTime());
			i.putExtra("language", shiftInfoObject.getNote());

			i.putExtra("driverMyId", driverId);
			i.putExtra("driverId", driverName);

            startActivityForResult(i, 23);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * id must be an Integer; it becomes the arg of event 1, the income screen, where a newly built
	 * screen receives it as incomes_tab.
	 */
	@Override
	public void onItemClicked(final Object id) {
		uiEventHandler.post(new MainActivityEvent(this, 1,
				(Integer) id, "", ""));
	}
}

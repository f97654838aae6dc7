package com.ixsatec.android.pok;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.ixsatec.android.pok.activity.SettingsActivity;
import com.ixsatec.android.pok.activity.SubredditEditorActivity;
import com.ixsatec.android.pok.activity.ZoomActivity;
import com.ixsatec.android.pok.adapter.DepthPageTransformer;
import com.ixsatec.android.pok.adapter.GroupAdapter;
import com.ixsatec.android.pok.adapter.POKGridAdapter;
import com.ixsatec.android.pok.adapter.POKPagerAdapter;
import com.ixsatec.android.pok.database.SettingsWorker;
import com.ixsatec.android.pok.model.ContentData;
import com.ixsatec.android.pok.model.GalleryItemTag;
import com.ixsatec.android.pok.model.PagingDataLoader;
import com.ixsatec.android.pok.model.SubredditChoice;
import com.ixsatec.android.pok.model.SubredditGroup;
import com.ixsatec.android.pok.network.DownloadImageTask;
import com.ixsatec.android.pok.network.RequestSink;
import com.ixsatec.android.pok.network.requests.RedditContentRequest;
import com.ixsatec.android.pok.network.requests.SettingsDataRequest;
import com.ixsatec.android.pok.util.Utils;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * One screen showing the same PagingDataLoader contents as a grid or a paged gallery. The intent
 * picks the mode: normal with the group drawer, an album (EXTRA_STATIC extra) or a disk file
 * (intent data). The last two are fixed feeds with the drawer locked.
 */
public class POKActivity extends ActionBarActivity implements View.OnClickListener, Animation.AnimationListener,
	AdapterView.OnItemClickListener, DialogInterface.OnClickListener, PagingDataLoader.DataLoaderListener,
	ViewPager.OnPageChangeListener, GestureDetector.OnGestureListener {
	/** Intent for static content */
	private static final String EXTRA_STATIC = "static_content";
	/** Intent key for last index */
	private static final String KEY_CURRENT_INDEX = "current_index";
	/** Intent key for if we have loaded or not */
	private static final String KEY_LOADED = "loaded";
	/** Intent key for our last error string */
	private static final String KEY_LAST_ERROR = "last_error";
	
	/**
	* Launches this POKActivity with a single piece of content
	* which is likely a preview, or the expanded album view
	*/
	public static void Start(Activity source, ContentData cd) {
		// The presence of this extra alone puts the new activity into album mode.
		Intent poker = new Intent(source, POKActivity.class);
		poker.putExtra(EXTRA_STATIC, (Parcelable) cd);
		source.startActivity(poker);
	}
	
	/**
	* Handler for managing the hiding/showing of the action bar
	*/
	private class HideHandler extends Handler {
		
		/**
		 * Every message hides the action bar; only what 0 is ever sent.
		 */
		public void handleMessage(Message msg) {
			getSupportActionBar().hide();
		}
	}
	
	/** Worker for managing database transactions */
	private SettingsWorker worker;
	
	/** Listener for when requests are completed */
	private MyRequestSink sink;
	
	/** Current title state that the top should show */
	private Constants.TitleState currentTitleState;
	
	/** Animation for when the loading/error screen opens */
	private Animation left;
	
	/** Animation for when the loading animation closes */
	private Animation right;
	
	/** Animation when the error screen closes */
	private Animation right2;
	
	/** Pages managing various sets of data */
	private PagingDataLoader dataLoader;
	
	/** Flag to check to load data or not */
	private boolean loaded;
	
	/** Special value to override any instance state values */
	private int position_override = -1;
	
	private HideHandler hideHandler;
	
	private Animation in;
	private Animation out;
	
	private View uiLayer;
	private View loadingLayer;
	private View errorLayer;
	
	private String lastError;
	
	private GridView gridView;
	private ViewPager viewPager;
	private DrawerLayout drawerLayout;
	private ListView drawerMenu;
	
	private ActionBarDrawerToggle toggle;
	
	private POKGridAdapter gridAdapter;
	private POKPagerAdapter pagerAdapter;
	
	/** Sets up the main activity from a savedInstance bundle */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Build up the basics
		worker = new SettingsWorker(this);
		sink = new MyRequestSink();
		hideHandler = new HideHandler();
		
		// Lets go full-screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Set up our view
		setContentView(R.layout.activity_pok);
		
		// Reference the layers
		uiLayer = findViewById(R.id.ui_layer);
		loadingLayer = findViewById(R.id.loading_layer);
		errorLayer = findViewById(R.id.error_layer);
		errorLayer.findViewById(R.id.try_again).setOnClickListener(this);
		// Find the lists
		viewPager = (ViewPager) findViewById(R.id.pager);
		gridView = (GridView) findViewById(R.id.grid);
		// Grab the drawer layout information
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerMenu = (ListView) findViewById(R.id.left_drawer);
		// Set the actionbar stuff for the toggle
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Set up the toggler
		toggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string.open);
		drawerLayout.setDrawerListener(toggle);
		// Page transitions on API 11 and above
		if(Build.VERSION.SDK_INT >= 11)
			viewPager.setPageTransformer(true, new DepthPageTransformer());
			
		// Set up the various loaders
		dataLoader = new PagingDataLoader(this, this);
		gridAdapter = new POKGridAdapter(this, dataLoader, this);
		pagerAdapter = new POKPagerAdapter(this, dataLoader, this);
		// valueOf throws IllegalArgumentException unless the stored string names a TitleState
		// constant exactly.
		currentTitleState = Constants.TitleState.valueOf(Utils.getStringPreference(this, "TitleState", Constants.TitleState.Normal.toString()));
		gridAdapter.setTitleState(currentTitleState);
		
		loaded = false;
		
		// Unpack our intents
		if(savedInstanceState != null) {
			// Missing keys read back as 0, false and null.
			dataLoader.onRestoreInstanceState(savedInstanceState);
			// Prefetch the position here if we can
			position_override = savedInstanceState.getInt(KEY_CURRENT_INDEX);
			// Get the last error
			lastError = savedInstanceState.getString(KEY_LAST_ERROR);
			loaded = savedInstanceState.getBoolean(KEY_LOADED);
		}
		
		// Drawer/Buttons stuff
		if(!isFromDisk() && !isViewAlbum()) {
			// Set the new click listener
			drawerMenu.setOnItemClickListener(this);
			// Unlock it
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		} else {
			// Lock it
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
		
		// set on touch
		final GestureDetectorCompat tapGestureDetector = new GestureDetectorCompat(this, this);
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				tapGestureDetector.onTouchEvent(event);
				// Returning false lets the pager still handle swipes. The detector only watches
				// for taps.
				return false;
			}
		});
		
		// Set a page listener
		viewPager.setOnPageChangeListener(this);
		gridView.setOnItemClickListener(this);
		
		// Set the listeners on the buttons
		findViewById(R.id.open_in_browser).setOnClickListener(this);
		findViewById(R.id.save_to_sd).setOnClickListener(this);
		findViewById(R.id.view_comments).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		
		if(isFromDisk()) {
			findViewById(R.id.save_to_sd).setVisibility(View.GONE);
			findViewById(R.id.view_comments).setVisibility(View.GONE);
		}
		
		// Load the animations
		in = AnimationUtils.loadAnimation(this, R.anim.in);
		in.setAnimationListener(this);
		out = AnimationUtils.loadAnimation(this, R.anim.out);
		out.setAnimationListener(this);
		left = AnimationUtils.loadAnimation(this, R.anim.slide_left);
		left.setAnimationListener(this);
		right = AnimationUtils.loadAnimation(this, R.anim.slide_right);
		right.setAnimationListener(this);
		// Loaded as a second instance on purpose: onAnimationEnd matches by identity, and sharing
		// right would hide both layers.
		right2 = AnimationUtils.loadAnimation(this, R.anim.slide_right);
		right2.setAnimationListener(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_activity_pok, menu);
		
		// Remove sort from viewing the album
		if(isViewAlbum())
			menu.removeItem(R.id.choose_sort);
		
		// So hacky, but it gets the job done
		if(isViewAlbum() || isFromDisk()) {
			// Album and disk feeds are fixed, so refresh is removed for them.
			menu.removeItem(R.id.refresh);
		}
		
		return true;
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set the title of the gridgal
		MenuItem gridgal = menu.findItem(R.id.gridgal);
		// The title names the mode the item switches to.
		gridgal.setTitle(viewPager.getVisibility() == View.VISIBLE ? R.string.grid : R.string.gallery);
		return true;
	}
	
	@SuppressWarnings("deprecation")
	public boolean onOptionsItemSelected(MenuItem item) {
		// Let the toggler go first
		if(toggle.onOptionsItemSelected(item))
			return true;
			
		switch (item.getItemId()) {
			// Disk mode sorts files (DIALOG_CHOOSE_FILE_SORT). Other feeds use the server sort
			// (DIALOG_CHOOSE_REDDIT_SORT).
			case R.id.choose_sort:
				if(isFromDisk())
					showDialog(Constants.DIALOG_CHOOSE_FILE_SORT);
				else
					showDialog(Constants.DIALOG_CHOOSE_REDDIT_SORT);
				break;
				
			case R.id.refresh:
				clearAndQueryAdapter();
				break;
				
			case R.id.settings:
				SubredditEditorActivity.Start(this, Constants.SubredditEditor);
				break;
				
			case R.id.more_settings:
				SettingsActivity.Start(this, Constants.SettingsActivity);
				break;
				
			case R.id.gridgal:
				// The mode comes from the WasOnGrid preference, not from view visibility, so it
				// carries across launches.
				if(!isGrid()) {
					// We were on the gallery, thus set the grid
					goGrid(viewPager.getCurrentItem());
				} else {
					// We were on the grid, thus set the gallery
					goGallery(gridView.getFirstVisiblePosition());
				}
				break;
				
			default:
				return false;
		}
		
		return true;
	}
	
	/**
	* When the configuration changes we call onto to the toggle
	* to configure itself more correctly for the new layout.
	*/
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Time to sync the state
		toggle.onConfigurationChanged(newConfig);
	}
	
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Finish syncing the toggle
		toggle.syncState();
	}
	
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case Constants.DIALOG_LOADING:
				ProgressDialog loading = new ProgressDialog(this);
				loading.setIndeterminate(true);
				loading.setMessage(getString(R.string.loading_content));
				dialog = loading;
				break;
				
			case Constants.DIALOG_IMPORTING:
				ProgressDialog importing = new ProgressDialog(this);
				importing.setIndeterminate(true);
				importing.setMessage(getString(R.string.importing_settings));
				dialog = importing;
				break;
				
			case Constants.DIALOG_CHOOSE_REDDIT_SORT:
				AlertDialog.Builder sortBuilder = new AlertDialog.Builder(this);
				sortBuilder.setTitle(R.string.change_sort);
				// Fetch the last used, use that as the index so we all less clicks
				String sort = Utils.getStringPreference(this, "LastSortMethod", "");
				int index = 0;
				// Preselects the last used sort. With no match, such as the empty default, index
				// ends at sortValues.length.
				while(index < Constants.sortValues.length && !Constants.sortValues[index].equals(sort)) {
					index++;
				}
				sortBuilder.setSingleChoiceItems(Constants.sortNames, index, new SortListener());
				dialog = sortBuilder.create();
				break;
				
			case Constants.DIALOG_CHOOSE_FILE_SORT:
				AlertDialog.Builder fileSortBuilder = new AlertDialog.Builder(this);
				fileSortBuilder.setTitle(R.string.change_sort);
				fileSortBuilder.setSingleChoiceItems(R.array.file_sorts, -1, new FileSortListener());
				dialog = fileSortBuilder.create();
				break;
				
			case Constants.DIALOG_CHOOSE_SECONDARY:
				AlertDialog.Builder secondaryBuilder = new AlertDialog.Builder(this);
				secondaryBuilder.setTitle(R.string.change_sort);
				// Look up the secondary options for the last used sort
				String s = Utils.getStringPreference(this, "LastSortMethod", "");
				// The secondary names are keyed by the primary sort value.
				secondaryBuilder.setSingleChoiceItems(Constants.secondarySortNames.get(s), 0, new SecondarySortListener());
				dialog = secondaryBuilder.create();
				break;
				
			case Constants.DIALOG_IMPORT_PROMPT:
				AlertDialog.Builder importBuilder = new AlertDialog.Builder(this);
				importBuilder.setTitle(R.string.no_groups);
				importBuilder.setMessage(R.string.firstload);
				importBuilder.setPositiveButton(R.string.yes, this);
				importBuilder.setNegativeButton(R.string.no, this);
				dialog = importBuilder.create();
				break;
			case Constants.DIALOG_EXTERNAL_STORAGE:
				AlertDialog.Builder storageBuilder = new AlertDialog.Builder(this);
				storageBuilder.setTitle(R.string.no_sd_card);
				storageBuilder.setMessage(R.string.needs_sd_card);
				storageBuilder.setNeutralButton(R.string.ok, this);
				dialog = storageBuilder.create();
				break;
				
			case Constants.DIALOG_ERROR:
				AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
				errorBuilder.setTitle(R.string.error);
				errorBuilder.setNeutralButton(R.string.ok, null);
				errorBuilder.setMessage("");
				dialog = errorBuilder.create();
				break;
		}
		return dialog;
	}
	
	/**
	 * onCreateDialog runs once per id, so DIALOG_ERROR is refreshed on each show, with the
	 * latest lastError. DIALOG_CHOOSE_SECONDARY is removed before each show instead.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
			case Constants.DIALOG_ERROR:
				((AlertDialog) dialog).setMessage(lastError);
				break;
		}
	}
	
	/**
    * Catch the back button to bring it back to the grid view
    */
    public void onBackPressed() {
		// Back in the gallery returns to the grid at the current page. Only back on the grid
		// leaves.
		if(!isGrid()) {
			goGrid(viewPager.getCurrentItem());
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	* Returns if we were fired from a VIEW
	*/
	private boolean isFromDisk() {
		return getIntent().getData() != null;
	}
	
	/**
	* Returns if we are looking at an expanded album
	* Not to be confused with isFromDisk()
	*/
	private boolean isViewAlbum() {
		return getIntent().hasExtra(EXTRA_STATIC);
	}
	
	/**
	* Fired when we begin our background loading
	*/
	private void triggerDataLoad() {
		// Make sure to have SD first
		if(!checkExternalStorage()) {
			// loaded stays false here, so the next onResume tries the load again.
			showDialog(Constants.DIALOG_EXTERNAL_STORAGE);
		} else {
			// Set the loaded flag
			loaded = true;
			// Album mode is checked before disk mode. The normal mode is the one with neither the
			// extra nor intent data.
			if(isViewAlbum()) {
				// Lets go to the expanded album then
				dataLoader.setupFeed((ContentData) getIntent().getExtras().getParcelable(EXTRA_STATIC));
			} else if (isFromDisk()) {
				// Lets preview a thing from disk then
				dataLoader.setupFeed(getIntent().getData());
			} else {
				// Query fresh data
				clearAndQueryAdapter();
			}
		}
	}
	
	/**
	* Clears and requeries adapter
	*/
	private void clearAndQueryAdapter() {
		dataLoader.clear();
		// Reset the adapter
		gridAdapter.notifyDataSetChanged();
		// Detaching before reattaching makes the pager drop the pages it built from the cleared
		// data.
		viewPager.setAdapter(null);
		viewPager.setAdapter(pagerAdapter);
		// Query up some fresh data
		ArrayList<String> l = new ArrayList<String>(1);
		l.add(Utils.getStringPreference(this, "LastSecondarySortMethod", ""));
		// The defaults are group "0" and an empty sort.
		dataLoader.setupFeed(Utils.getStringPreference(this, "LastGroupId", "0"),
			Utils.getStringPreference(this, "LastSortMethod", ""), l);
	}
	
	private void insertChoices(String gid, ArrayList<SubredditChoice> data) {
		for(SubredditChoice sc : data) {
			if(sc.checked) {
				worker.createChoice(sc.getSubreddit(), gid);
			}
		}
	}
	
	/**
	* Set to Gallery
	*/
	private void goGallery(int pos) {
		// In gallery mode
		gridView.setVisibility(View.GONE);
		viewPager.setVisibility(View.VISIBLE);
		// Fetch the list of child views
		LinkedList<View> views = new LinkedList<View>();
		gridView.reclaimViews(views);
		// Search all the views, looking for video items
		for(View v : views) {
			GalleryItemTag tag = (GalleryItemTag) v.getTag();
			if(tag != null && tag.video != null) {
				Log.d("POKActivity", "releasing video");
				tag.video.stopPlayback();
			}
		}
		// Initiate UI hiding timer
		if(!isUIShowing()) {
			delayedHide();
		}
		// Just in case, clear out the adapter
		gridView.setAdapter(null);
		// A pending override of -1 clamps to the first item.
		if(pos < 0) {
			pos = 0;
		}
		// Post it into the handler
		viewPager.post(new GalleryViewUpdater(pos));
		// Update the setting
		Utils.setPreference(this, "WasOnGrid", false);
		// Set the titles
		loadTitlesFromItem(pos);
	}
	
	/**
	* Set to Grid
	*/
	private void goGrid(int pos) {
		getSupportActionBar().show();
		// The grid shows the action bar but never the button layer.
		findViewById(R.id.ui_layer).setVisibility(View.GONE);
		// Set the grid view to be visible
		viewPager.setVisibility(View.GONE);
		gridView.setVisibility(View.VISIBLE);
		// Just in case, clear out the adapter
		viewPager.setAdapter(null);
		// Get the last position so we can come back to the same point
		int index = pos < 0 ? 0 : pos;
		// Post it into the handler
		gridView.post(new GridViewUpdater(index));
		// Save the preference
		Utils.setPreference(this, "WasOnGrid", true);
		// Clear the titles
		getSupportActionBar().setSubtitle("");
		getSupportActionBar().setTitle("POK");
	}
	
	private boolean isGrid() {
		return Utils.getBooleanPreference(this, "WasOnGrid", false);
	}
	
	/**
	* Ensure the UI is hidden after a tiny delay
	*/
	private void delayedHide() {
		// Message what 0 hides the action bar after 2000 ms. showUI and hideUI remove pending
		// what-0 messages so a manual toggle is not undone by an old timer.
		hideHandler.sendEmptyMessageDelayed(0, 2000L);
	}
	
	/**
	* Set the grid adapter and set the selection,
	* running inside of a post might be unpleasant
	*/
	private void setupGrid(int position) {
		gridView.setAdapter(gridAdapter);
		gridView.setSelection(position);
	}
	
	/**
	* Shows the action bar
	*/
	private void showUI() {
		// Show the UI layer
		uiLayer.setVisibility(View.VISIBLE);
		uiLayer.startAnimation(in);
		// Show the action bar
		getSupportActionBar().show();
		hideHandler.removeMessages(0);
	}
	
	/**
	* Hides the action bar
	*/
	private void hideUI() {
		uiLayer.startAnimation(out);
		getSupportActionBar().hide();
		hideHandler.removeMessages(0);
	}
	
	/**
	* Flips on the loading layer
	*/
	private void showLoading() {
		loadingLayer.setVisibility(View.VISIBLE);
		loadingLayer.startAnimation(left);
	}
	
	/**
	* Flips off the loading layer
	*/
	private void doneLoading() {
		loadingLayer.startAnimation(right);
	}
	
	/**
	* Shows the error layer
	*/
	private void showError() {
		errorLayer.setVisibility(View.VISIBLE);
		errorLayer.startAnimation(left);
	}
	
	/**
	* Dismisses the error layer
	*/
	private void hideError() {
		errorLayer.startAnimation(right2);
	}
	
	/**
	* Toggles the UI layer. Calling this will
	* either show or hide the UI layer.
	*/
	private void toggleUI() {
		if(isUIShowing()) {
			hideUI();
		} else {
			showUI();
		}
	}
	
	/**
	* Shortcut to check if the UI layer is showing
	*/
	private boolean isUIShowing() {
		// Visibility of the button layer is what counts as the UI showing, not the action bar.
		return findViewById(R.id.ui_layer).getVisibility() == View.VISIBLE;
	}
	
	/**
	* Load the titles from the item from the given index
	*/
	private void loadTitlesFromItem(int i) {
		// With an empty loader the titles are left as they are. Otherwise i must be a valid index.
		if(dataLoader.size() > 0) {
			ContentData cd = dataLoader.get(i);
			getSupportActionBar().setTitle(Html.fromHtml(cd.title));
			getSupportActionBar().setSubtitle(cd.subreddit);
		}
	}
	
	/**
	* Cheaty systemwide check to see if SD card is there!
	*/
	private boolean checkExternalStorage() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/**
	 * This is the index at which the user was looking at before they
	 * went into the ZoomActivity. At onResume() we return to exactly
	 * that position.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// save the paged contents
		dataLoader.onSaveInstanceState(outState);
		// Save the current position
		if(position_override < 0)
			position_override = viewPager.getVisibility() == View.VISIBLE ?
				viewPager.getCurrentItem() : gridView.getFirstVisiblePosition();
		outState.putInt(KEY_CURRENT_INDEX, position_override);
		// Save the error
		outState.putString(KEY_LAST_ERROR, lastError);
		// Save the loaded status
		outState.putBoolean(KEY_LOADED, loaded);
	}
	
	protected void onResume() {
		super.onResume();
		// Register the event broadcasting to watch for data completion
		sink.register();
		// The single | still evaluates both checks. Either mode counts as a fixed feed.
		dataLoader.register(isFromDisk() | isViewAlbum());
		// Check if we are from the server, but didn't import settings
		if(!Utils.getBooleanPreference(this, "ImportComplete", false)) {
			// A stored cookie means the import runs straight away. Without one the user is asked
			// first.
			if(!Utils.getStringPreference(this, "cookie", "").equals(""))
				performImport();
			else
				showDialog(Constants.DIALOG_IMPORT_PROMPT);
		} 
		// Only set the drawer options if we're linked to the server (e.g. a NORMAL activity)
		if(!isFromDisk() && !isViewAlbum()) {
			// The list from the last resume is replaced, so its cursor is closed
			if(drawerMenu.getAdapter() != null)
				((CursorAdapter) drawerMenu.getAdapter()).getCursor().close();
			drawerMenu.setAdapter(new GroupAdapter(this, worker.getGroupsCursor(), true));
		}
		
		// Expand our layer
		if(isGrid()) {
			goGrid(position_override);
		} else {
			goGallery(position_override);
		}
		// Load the data if we haven't yet
		if(!loaded)
			triggerDataLoad();
		// Clearing the override after it is consumed makes onSaveInstanceState take the live
		// position again. A value set later by a click (share, album expand, play) is saved
		// instead, so the user comes back to that item.
		position_override = -1;
	}
	
	protected void onPause() {
		sink.unregister();
		dataLoader.unregister(isFinishing());
		super.onPause();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case Constants.SettingsActivity:
				// Just reset the size
				gridAdapter.resetSize();
				break;
				
			case Constants.SubredditEditor:
				// Reload when the editor returns RESULT_DIRTY
				if(resultCode == Constants.RESULT_DIRTY) {
					triggerDataLoad();
				}
				break;
		}
	}
	
	/** Click Handler */
	public void onClick(View v) {
		// The item comes from the pager's current page even on the grid. Grid buttons below use
		// the position in their tag instead.
		ContentData cd = null;
		if(dataLoader.size() > 0)
			cd = dataLoader.get(viewPager.getCurrentItem());
		switch(v.getId()) {
			case R.id.open_in_browser:
				if(cd != null) {
					ZoomActivity.Start(this, Constants.ZoomActivity, cd);
				}
				break;
				
			case R.id.save_to_sd:
			case R.id.save:
				if(cd != null) {
					String gid = Utils.getStringPreference(this, "LastGroupId", "");
					if(!gid.equals("")) {
						SubredditGroup group = worker.getGroup(gid);
						// The file goes to the directory of the last selected group, or to
						// "download" when no group is stored.
						new DownloadImageTask(this, group.saveTo).execute(cd);
					} else {
						new DownloadImageTask(this, "download").execute(cd);
					}
				}
				break;
				
			case R.id.view_comments:
				// Build away the intent and launch it
				if(cd != null) {
					Intent viewComments = new Intent(Intent.ACTION_VIEW);
					viewComments.setData(Uri.parse(cd.comments_url));
					startActivity(viewComments);
				}
				break;
				
			case R.id.share:
				if(cd != null) {
					// Kept so that coming back from the chooser resumes on this item.
					position_override = viewPager.getCurrentItem();
					// Build away up our intent
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					if(cd.isLocal()) {
						shareIntent.setType("image/*");
						shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(cd.getDataFile()));
					} else {
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, cd.getUrl());
					}
					startActivity(Intent.createChooser(shareIntent, getString(R.string.share_with)));
				}
				break;
				
			case R.id.try_again:
				dataLoader.tryAgain();
				hideError();
				break;
				
			case R.id.gallery_item_pic:
				// They tapped the preview image, lets hide/show the UI
				toggleUI();
				break;
				
			case R.id.gallery_album_expand:
				// Expand the view
				position_override = (Integer) v.getTag();
				POKActivity.Start(POKActivity.this, (ContentData) gridAdapter.getItem(position_override));
				break;
				
			case R.id.gallery_play:
				position_override = (Integer) v.getTag();
				ZoomActivity.Start(POKActivity.this, Constants.ZoomActivity, (ContentData) gridAdapter.getItem(position_override));
				break;
		}
	}
	
	/** Dialog callback */
	public void onClick(DialogInterface dialog, int which) {
		switch(which) {
			// Positive and negative come only from DIALOG_IMPORT_PROMPT, the first-load import
			// prompt.
			case Dialog.BUTTON_POSITIVE:
				performImport();
				break;
				
			// Only DIALOG_EXTERNAL_STORAGE (no SD card) has a neutral listener, so this leaves the
			// activity. DIALOG_ERROR's OK has no listener.
			case Dialog.BUTTON_NEUTRAL:
				finish();
				break;
				
			// Declining still marks the import done so onResume stops prompting, then loads with
			// whatever groups exist.
			case Dialog.BUTTON_NEGATIVE:
				// Set the modal so we don't prompt again
				Utils.setPreference(this, "ImportComplete", true);
				triggerDataLoad();
				break;
		}
	}
	
	private void performImport() {
		// Start the import and show the loading dialog
		showDialog(Constants.DIALOG_IMPORTING);
		sink.addRequest(new SettingsDataRequest(false));
	}
	
	/** For when the animation completes */
	public void onAnimationEnd(Animation animation) {
		// Determine which one we 'finished' ending to turn
		// off the layer to avoid waste of space
		if(animation.equals(out))
			uiLayer.setVisibility(View.GONE);
		if(animation.equals(right))
			loadingLayer.setVisibility(View.GONE);
		if(animation.equals(right2))
			errorLayer.setVisibility(View.GONE);
	}
	
	public void onAnimationRepeat(Animation animation) {
		// Do nothing
	}
	
	public void onAnimationStart(Animation animation) {
		// Do nothing
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(parent instanceof GridView) {
			// Expand the view
			goGallery(position);
		} else {
			// Picking the group already shown, once loaded, is ignored; before any pick no row is
			// taken as shown, as the feed's default group "0" is not row 0. The id is the drawer
			// cursor row id, kept as a string for LastGroupId.
			if(!loaded || position != Utils.getIntPreference(this, "LastGroupIdx", -1)) {
				// Store the preference
				Utils.setPreference(this, "LastGroupId", String.valueOf(id));
				Utils.setPreference(this, "LastGroupIdx", position);
				// Before the first load, triggerDataLoad runs instead so the storage check still
				// applies.
				if(loaded) {
					clearAndQueryAdapter();
				} else {
					triggerDataLoad();
				}
				// Close the left nav
				drawerLayout.closeDrawer(Gravity.LEFT);
			}
		}
	}
	
	/**
	* A radio box listener that encapsulate the sort method
	*/
	private class SortListener implements DialogInterface.OnClickListener {
		
		/**
		* Clicked on a newly selected item
		*/
		public void onClick(DialogInterface dialog, int which) {
			// Kill the dialog first thing
			dialog.dismiss();
			// Set the preference
			String sort = Constants.sortValues[which];
			Utils.setPreference(POKActivity.this, "LastSortMethod", sort);
			// A sort without secondary options clears the stored secondary and requeries at once.
			// Otherwise DIALOG_CHOOSE_SECONDARY picks it and requeries there.
			if(Constants.secondarySortValues.get(sort).length == 0) {
				Utils.setPreference(POKActivity.this, "LastSecondarySortMethod", "");
				clearAndQueryAdapter();
			} else {
				// Yield the view to the secondary, rebuilt with this sort's names
				removeDialog(Constants.DIALOG_CHOOSE_SECONDARY);
				showDialog(Constants.DIALOG_CHOOSE_SECONDARY);
			}
		}
		
	}
	
	/**
	* A radio box listener that encapsulate the secondary sort method
	*/
	private class SecondarySortListener implements DialogInterface.OnClickListener {
		
		/**
		* Clicked on a newly selected item
		*/
		public void onClick(DialogInterface dialog, int which) {
			// Kill the dialog first thing
			dialog.dismiss();
			// Set the preference
			String secondary = Constants.secondarySortValues
				.get(Utils.getStringPreference(POKActivity.this, "LastSortMethod", ""))[which];
			Utils.setPreference(POKActivity.this, "LastSecondarySortMethod", secondary);
			// Requery it
			clearAndQueryAdapter();
		}
		
	}
	
	/**
	* A radio box listener that encapsulate the file sort method
	*/
	private class FileSortListener implements DialogInterface.OnClickListener {
		
		/**
		* Clicked on a newly selected item
		*/
		public void onClick(DialogInterface dialog, int which) {
			// Kill the dialog first thing
			dialog.dismiss();
			// Show the progress dialog
			showDialog(Constants.DIALOG_LOADING);
			// Reset our current position
			viewPager.setCurrentItem(0);
			gridView.setSelection(0);
			// Set the preference
			dataLoader.setFileSort(which);
		}
		
	}
	
	/**
	 * The import is two chained requests: SFW first, which queues the NSFW one. Only the NSFW
	 * reply dismisses DIALOG_IMPORTING, sets ImportComplete and, in the normal mode, requeries, so
	 * a failed second request leaves the import incomplete.
	 */
	private class MyRequestSink extends RequestSink {
		
		/**
		* Called when a settings import request completes
		*/
		public void onRequestSuccess(SettingsDataRequest req) {
			if(worker == null) {
				worker = new SettingsWorker(POKActivity.this);
			}
			// Depending on what the request was for trigger the new one
			if(!req.nsfw) {
				String gid = worker.createGroup("SFW",
					Utils.getStringPreference(POKActivity.this, "DownloadDirectory", "download"));
				insertChoices(gid, req.getData());
				// Trigger the NSFW query
				sink.addRequest(new SettingsDataRequest(true));
				// Reload the cursor; disk and album modes have no drawer list
				if(!isFromDisk() && !isViewAlbum()) {
					Cursor old = ((CursorAdapter) drawerMenu.getAdapter()).swapCursor(worker.getGroupsCursor());
					old.close();
				}
			} else {
				String gid = worker.createGroup("NSFW",
					Utils.getStringPreference(POKActivity.this, "NSFWDownloadDirectory", "download"));
				insertChoices(gid, req.getData());
				// We're done when we get the last request
				dismissDialog(Constants.DIALOG_IMPORTING);
				Utils.setPreference(POKActivity.this, "ImportComplete", true);
				// Reload the cursor and the feed; disk and album modes keep their own items and
				// have no drawer list
				if(!isFromDisk() && !isViewAlbum()) {
					Cursor old = ((CursorAdapter) drawerMenu.getAdapter()).swapCursor(worker.getGroupsCursor());
					old.close();
					// trigger the reloading of the data
					clearAndQueryAdapter();
				}
			}
		}
		
		public void onRequestFailure(RedditContentRequest req) {
			// Stored before showing DIALOG_ERROR because onPrepareDialog reads it there, and it is
			// saved across recreation.
			lastError = req.getError();
			showDialog(Constants.DIALOG_ERROR);
		}
	}
	
	private class GalleryViewUpdater implements Runnable {
		
		private int position;
		
		public GalleryViewUpdater(int pos) {
			this.position = pos;
		}
		
		public void run() {
			viewPager.setAdapter(pagerAdapter);
			viewPager.setCurrentItem(position);
		}
	}
	
	private class GridViewUpdater implements Runnable {
		
		private int position;
		
		public GridViewUpdater(int pos) {
			this.position = pos;
		}
		
		public void run() {
			setupGrid(position);
		}
	}
	
	/** Page Change Listeners */
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Nothing
	}
	
	public void onPageSelected(int position) {
		loadTitlesFromItem(position);
	}
	
	public void onPageScrollStateChanged(int state) {
		// Nothing
	}
	

	/**
	* Tap actions for opening and hiding the action bar
	*/
	public boolean onDown(MotionEvent e) {
		// Ignore the motion
		return false;
	}
	
	public void onShowPress(MotionEvent e) {
		// Don't show the press for drawing
	}
	
	// This is the only listener we care about at the moment
	public boolean onSingleTapUp(MotionEvent e) {
		// Toggle the UI
		toggleUI();
		return true;
	}
	
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Ignore the motion
		return false;
	}
	
	public void onLongPress(MotionEvent e) {
		// Nothing for a long press
	}
	
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Ignore the fling
		return false;
	}

	@Override
	public void onLoaderStarted() {
		// Set our loading status up
		showLoading();
	}

	@Override
	public void onLoaderFinished() {
		// Takes down the loading dialog that a file sort shows
		removeDialog(Constants.DIALOG_LOADING);
		gridAdapter.notifyDataSetChanged();
		pagerAdapter.notifyDataSetChanged();
		// Done loading, flip on the animation
		doneLoading();
		// Titles follow items only in the gallery. The grid keeps the fixed title.
		if(!isGrid()) {
			// Titles
			loadTitlesFromItem(viewPager.getCurrentItem());
		}
	}

	@Override
	public void onLoaderError() {
		doneLoading();
		showError();
	}

	@Override
	public void onLoaderRequestsSeek(int index) {
		// Seeks go through goGrid/goGallery so the adapter is reattached before the position is
		// applied.
		if(isGrid()) {
			goGrid(index);
		} else {
			goGallery(index);
		}
	}
}

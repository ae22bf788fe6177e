package nl.lanreren.caffeine.preference.activity;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import nl.lanreren.caffeine.R;
import nl.lanreren.caffeine.service.CaffeineService;
import nl.lanreren.caffeine.service.CaffeineServiceState;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ActivateAppsActivity extends SherlockListActivity implements MenuItem.OnMenuItemClickListener, CaffeineServiceState.OnCaffeineStateChangeListener {

	/**
	 * Used to identify the delete option in the options menu
	 */
	private final static int MENU_DELETE = 0;

	/**
	 * The adapter that we use to display the apps for the user to choose from
	 */
	private AppsAdapter mAppsAdapter;

	/**
	 * The package manager used to load the icons and labels for the apps
	 */
	private PackageManager mPackageManager;

	/**
	 * Flag to tell this class it does not have to save the preferences.
	 */
	private boolean mSaved = true;

	/**
	 * The load started by the last onResume.
	 */
	private RefreshAppsAsyncTask mRefreshAppsTask;

	/**
	 * The adapter responsible for giving the layout for a single list item.
	 */
	private class AppsAdapter extends ArrayAdapter<ApplicationInfo> {
		/**
		 * The inflater used to inflate the layouts for a list item.
		 */
		private final LayoutInflater mInflater;

		/**
		 * @param context
		 *            The android context for this Activity
		 * @param textViewResourceId
		 *            The id of the view that holds the text to show
		 */
		public AppsAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * ArrayAdapter.addAll only exists from Honeycomb, so older platforms add items one at a
		 * time.
		 */
		public void addAll(Collection<? extends ApplicationInfo> collection) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				super.addAll(collection);
			} else {
				for (ApplicationInfo applicationInfo : collection) {
					super.add(applicationInfo);
				}
			}
		}

		@Override
		public long getItemId(int position) {
			// Ids are list positions, so hasStableIds holds only while the adapter contents stay
			// unchanged between refreshes; a reload renumbers every row.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ApplicationInfo info = getItem(position);

			// if we don't have a view that we can use to show the next item in
			// the list we will create one
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.activate_apps_list_item, parent, false);
			}

			final View item = convertView;

			ImageView icon = (ImageView) item.findViewById(R.id.icon);
			TextView title = (TextView) item.findViewById(R.id.title);
			icon.setImageDrawable(info.loadIcon(mPackageManager));
			title.setText(info.loadLabel(mPackageManager));
			// The tag carries the package name of the app currently bound to this recycled row.
			item.setTag(info.packageName);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row handles its own click instead of the list, so the checked state is
					// toggled by hand from the recycled view; position is the one captured for
					// this bind.
					getListView().setItemChecked(position, !((Checkable) item).isChecked());
					// Any toggle marks the selection dirty so the next onPause writes it.
					mSaved = false;
				}
			});
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}

	/**
	 * The task used to refresh the list of apps asynchronously from a background thread
	 */
	private final class RefreshAppsAsyncTask extends AsyncTask<Void, Void, Set<ApplicationInfo>> {
		/**
		 * the dialog shown while loading on devices without an action-bar progress indicator.
		 */
		private ProgressDialog progressDialog;

		@Override
		protected void onPostExecute(Set<ApplicationInfo> result) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				setProgressBarIndeterminateVisibility(false);
				setProgressBarIndeterminate(false);
			} else if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// clear and add all the apps to the adapter to show to the
			// user
			mAppsAdapter.clear();
			mAppsAdapter.addAll(result);
			// restore sets mSaved, so the freshly loaded selection is not written back unless the
			// user changes it.
			restore();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				setProgressBarIndeterminateVisibility(true);
				setProgressBarIndeterminate(true);
			} else {
				progressDialog = ProgressDialog.show(ActivateAppsActivity.this, getString(R.string.in_progress),
						getString(R.string.loading_applications));
			}
		}

		@Override
		protected Set<ApplicationInfo> doInBackground(Void... params) {
			// create a set in which we will store all the apps with an
			// activity
			// apps that share a label are told apart by package name
			final ApplicationInfo.DisplayNameComparator byLabel = new ApplicationInfo.DisplayNameComparator(mPackageManager);
			Set<ApplicationInfo> packagesWithActivities = new TreeSet<ApplicationInfo>(new Comparator<ApplicationInfo>() {
				@Override
				public int compare(ApplicationInfo a, ApplicationInfo b) {
					int result = byLabel.compare(a, b);
					return result != 0 ? result : a.packageName.compareTo(b.packageName);
				}
			});
			List<PackageInfo> packs = mPackageManager.getInstalledPackages(0);
			for (PackageInfo p : packs) {
				// we only want to show apps which the user can
				// interact with and thus the apps must have a version
				// name and a launch activity.
				if (p.versionName == null) {
					// Packages without a version name are skipped before any further lookup.
					continue;
				}
				try {
					ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(p.packageName, 0);
					Intent launchIntent = mPackageManager.getLaunchIntentForPackage(p.packageName);
					if (launchIntent != null) {
						packagesWithActivities.add(applicationInfo);
					}
				} catch (PackageManager.NameNotFoundException e) {
					// do nothing since the app did not exists
					// anymore when this point was reached
				}
			}
			// We can define a filter of packages by sending that filter
			// as a parameter when calling getInstalledPackages() but
			// this would mean that launcher apps will be filtered as
			// well. Since launcher apps must be able to keep the screen
			// on we explicitly show them in the list as well.
			final Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			final List<ResolveInfo> resolvedHomeInfos = mPackageManager.queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveActivity : resolvedHomeInfos) {
				// there should always be atleast one app with an
				// actual launch activity so even if the filter did not
				// work properly we should be able to do this think
				// without the chance of getting errors.
				packagesWithActivities.add(resolveActivity.activityInfo.applicationInfo);
			}
			return packagesWithActivities;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before super.onCreate and setContentView, otherwise
		// the platform throws when the feature is requested.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		setTitle(R.string.caffeine_activate_applications_title);

		setContentView(R.layout.activate_apps_list);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		mPackageManager = getPackageManager();
		mAppsAdapter = new AppsAdapter(ActivateAppsActivity.this, R.layout.activate_apps_list_item);
		mAppsAdapter.setNotifyOnChange(true);
		setListAdapter(mAppsAdapter);
	}

	@Override
	public void onPause() {
		super.onPause();

		CaffeineServiceState.removeChangeListener(this);
		// save the apps which were enabled before leaving the activity
		save();
		// a load still running is dropped, with its dialog, while the window exists; onResume
		// starts a new one
		mRefreshAppsTask.cancel(false);
		if (mRefreshAppsTask.progressDialog != null) {
			mRefreshAppsTask.progressDialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		CaffeineServiceState.addChangeListener(this);

		// we will update the action-bar icon to reflect the current state of
		// the caffeine service
		updateActivityIcon(CaffeineServiceState.IsWakeLockHeld());

		// refresh the list with installed applications
		refreshApps();
	}

	private void updateActivityIcon(boolean caffeineEnabled) {
		int drawableResourceId = caffeineEnabled ? R.drawable.ic_actionbar_caffeine_on : R.drawable.ic_actionbar_caffeine_off;
		getSupportActionBar().setIcon(drawableResourceId);
	}

	/**
	 * This function will take all the checked applications from the apps-adapter and write them to the preferences as a
	 * | separated string of application names.
	 */
	private void save() {
		// Skips the write when nothing changed since the last restore or save, which also avoids
		// overwriting the stored list with an empty one before the apps have loaded.
		if (!mSaved) {
			StringBuilder enabledPackages = new StringBuilder("");
			SparseBooleanArray checked = getListView().getCheckedItemPositions();
			// Only true entries are kept; the sparse array can also hold positions that were
			// unchecked.
			for (int i = 0; i < checked.size(); ++i) {
				if (checked.valueAt(i)) {
					ApplicationInfo app = (ApplicationInfo) getListView().getItemAtPosition(checked.keyAt(i));
					if (enabledPackages.length() > 0) {
						enabledPackages.append("|");
					}
					enabledPackages.append(app.packageName);
				}
			}
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			// Stored as names joined by "|", e.g. "a.b|c.d"; restore splits on the same separator.
			editor.putString("caffeine_enabled_applications", enabledPackages.toString());
			editor.commit();
			mSaved = true;
		}
	}

	/**
	 * This function will update the checked state of all the applications in the adapter and will base this checked
	 * state on the preferences which contain the name of all applications which were previously checked by the user.
	 */
	private void restore() {
		String[] packages = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("caffeine_enabled_applications", "").split("\\|");
		List<String> apps = Arrays.asList(packages);
		for (int i = 0; i < getListAdapter().getCount(); i++) {
			ApplicationInfo app = (ApplicationInfo) getListAdapter().getItem(i);
			if (apps.contains(app.packageName)) {
				getListView().setItemChecked(i, true);
			} else {
				getListView().setItemChecked(i, false);
			}
		}
		mSaved = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem itemDelete = menu.add(0, MENU_DELETE, 0, R.string.menu_activate_apps_delete);
		itemDelete.setOnMenuItemClickListener(this);
		itemDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case MENU_DELETE:
			delete();
			result = true;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * This function will un-check all checked list items in this activity's list of checked items.
	 */
	private void delete() {
		for (int i = 0; i < getListView().getCount(); i++) {
			// Unchecks every row but leaves saving to onPause.
			getListView().setItemChecked(i, false);
		}
		mSaved = false;
	}

	/**
	 * Starts an asynchronous task to refresh the apps-adapter
	 */
	private void refreshApps() {
		mRefreshAppsTask = new RefreshAppsAsyncTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// From Honeycomb tasks run serially by default, so the thread pool is requested to
			// keep the load from waiting behind other tasks.
			mRefreshAppsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		} else {
			mRefreshAppsTask.execute((Void[]) null);
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = super.onMenuItemSelected(featureId, item);

		// The up button closes this screen rather than navigating to a parent.
		if (item.getItemId() == android.R.id.home) {
			finish();
			result = true;
		}

		return result;
	}

	@Override
	public void onCaffeineEnabled(CaffeineService caffeineService) {
		// we don't have to do anything in this function
	}

	@Override
	public void onCaffeineDisable(CaffeineService caffeineService) {
		updateActivityIcon(false);
	}

	@Override
	public void onCaffeineActivated(CaffeineService caffeineService) {
		updateActivityIcon(true);
	}

	@Override
	public void onCaffeineDeactivated(CaffeineService caffeineService) {
		updateActivityIcon(false);
	}

}

/*
 * Lets the user share a mix through one of several upload services, showing one share fragment per
 * service in a content frame next to a selectable list of services. The mix data arrives as a
 * bundle extra in the launching intent; without it the activity restarts the app's launch activity
 * and finishes. The last used service, read from default shared preferences, is preselected and
 * shown first. Choosing another service swaps in the fragment tagged with that service's name. A
 * redirect intent carrying a "code" query parameter is passed on to the current fragment as an
 * authorization code.
 */
package com.evlevan.crossdj;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evlevan.crossdj.adapters.UploadServiceAdapter;
import com.evlevan.crossdj.utils.ImageCache;
import com.evlevan.crossdj.utils.ImageResizer;
import com.remixlive.crossdjvirtual.R;

public class ShareActivity extends FragmentActivity implements AdapterView.OnItemClickListener {
	public static final String MIX_INFOS_KEY = "mix_infos";
	public static final String UPLOAD_SERVICE_KEY = "upload_service";
	private UploadServiceAdapter mUploadAdapter;
	private ShareFragment mCurrentFragment = null;
	private Bundle mMixInfos;
	private ActionBarDrawerToggle mDrawerToggle;
	protected ImageResizer mImageResizer;

	/**
	 * Only called for the non-tablet layout, so mDrawerToggle is non-null only when a drawer is in
	 * use; the lifecycle and menu methods below null-check it for that reason.
	 */
	private void constructPhoneLayout() {
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.uploadServices);
		// set a custom shadow that overlays the main content when the drawer opens
		drawerLayout.setDrawerShadow(R.drawable.abc_text_cursor_material, GravityCompat.START);

		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
				drawerLayout, /* DrawerLayout object */
				R.drawable.abc_text_select_handle_right_mtrl_dark, /* nav drawer image to replace 'Up' caret */
				R.string.open_drawer, /* "open drawer" description for accessibility */
				R.string.close_drawer /* "close drawer" description for accessibility */);
		drawerLayout.setDrawerListener(mDrawerToggle);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Thumbnail edge size in pixels from the dimension resource, used by the resizer that
		// getImageResizer hands out.
		int mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.cover_small);
		mImageResizer = new ImageResizer(this, mImageThumbSize);

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "thumbs");
		cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory
		mImageResizer.addImageCache(getSupportFragmentManager(), cacheParams);

		setContentView(R.layout.share_activity);

		// When this boolean resource is false the drawer toggle is built; otherwise mDrawerToggle
		// stays null.
		boolean isLayoutTablet = getResources().getBoolean(R.bool.abc_action_bar_home_subtitle_description_format);
		if (!isLayoutTablet) {
			// phone-specific code here
			constructPhoneLayout();
		}

		ListView listUploadServices = (ListView) findViewById(R.id.listUploadServices);
		listUploadServices.setOnItemClickListener(this);
		mUploadAdapter = new UploadServiceAdapter(this);
		listUploadServices.setAdapter(mUploadAdapter);

		// The same bundle is passed as arguments to every fragment created here and in
		// onItemClick, with its UPLOAD_SERVICE_KEY overwritten each time.
		mMixInfos = getIntent().getBundleExtra(ShareActivity.MIX_INFOS_KEY);
		if (mMixInfos != null) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

			// Falls back to the MIXCLOUD name when nothing is saved. The saved name is matched
			// against each adapter item's enum name; if none matches, no row is selected.
			String serviceName = sharedPreferences.getString("last_upload_service", RemoteMediaServices.RemoteServices.MIXCLOUD.name());
			mMixInfos.putString(ShareActivity.UPLOAD_SERVICE_KEY, serviceName);
			for (int i = 0; i < mUploadAdapter.getCount(); i++) {
				if (serviceName.equals(mUploadAdapter.getItem(i).uploadService.name())) {
					mUploadAdapter.setSelected(i);
					break;
				}
			}

			// A fragment restored from saved state is kept; otherwise the first one is added.
			Fragment firstFragment = getSupportFragmentManager().findFragmentById(R.id.shareContentFrame);
			if (firstFragment == null) {
				firstFragment = ShareFragment.instantiate(this, ShareFragment.class.getName(), mMixInfos);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				// Tagging with the service name lets onItemClick find and reuse this fragment with
				// findFragmentByTag.
				ft.add(R.id.shareContentFrame, firstFragment, serviceName);
				ft.commit();
			}
			mCurrentFragment = (ShareFragment) firstFragment;
		} else {
			// Without mix infos there is nothing to share, so the app's launch activity is started
			// with FLAG_ACTIVITY_CLEAR_TASK and this activity ends.
			Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);

			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// The default back handling runs first, then the current fragment, if any, gets its exit
		// call.
		super.onBackPressed();
		if (mCurrentFragment != null)
			mCurrentFragment.exitShareFragment();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (mDrawerToggle != null)
			mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null)
			mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets the first chance to consume the item; with no toggle the item
		// goes straight to the default handling.
		return ((mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// For a redirect URI such as ...?code=abc, "abc" is passed to the current fragment; a URI
		// without a code parameter, or no current fragment, is ignored.
		Uri uri = intent.getData();
		if (mCurrentFragment != null && uri != null) {
			String authCode = uri.getQueryParameter("code");
			if (authCode != null) {
				// authCode received from the remote service
				mCurrentFragment.setAuthTokenToRemoteMediaAsync(authCode);
			}
		}
	}

	public ImageResizer getImageResizer() {
		return mImageResizer;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		RemoteMediaServices.RemoteServices service = mUploadAdapter.getItem(position).uploadService;
		FragmentManager fm = getSupportFragmentManager();
		// An existing fragment for the service is reused; only a new one gets the service name
		// written into the shared bundle before it is instantiated.
		Fragment fragmentToShow = fm.findFragmentByTag(service.name());
		if (fragmentToShow == null) {
			mMixInfos.putString(ShareActivity.UPLOAD_SERVICE_KEY, service.name());
			fragmentToShow = ShareFragment.instantiate(this, ShareFragment.class.getName(), mMixInfos);
		}

		FragmentTransaction ft = fm.beginTransaction();
		// Replace swaps whatever fragment is in the frame for this one under the service's tag.
		ft.replace(R.id.shareContentFrame, fragmentToShow, service.name());
		ft.commit();
		mCurrentFragment = (ShareFragment) fragmentToShow;

		mUploadAdapter.setSelected(position);

		// A non-null toggle means the phone layout with a drawer, which is closed after a choice.
		if (mDrawerToggle != null) {
			DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.uploadServices);
			drawerLayout.closeDrawers();
		}
	}
}

/*
 * Hosts an About screen: a four-page ViewPager (app info, permissions, changelog, third-party)
 * with a circle indicator and, when the layout provides a list frame, a side list that mirrors and
 * drives the current page. onCreate reads theming, icons and a server path from Intent extras into
 * static fields that other classes can read. The pager, the side list and onPageSelected share
 * mListSelectedIndex, so the list highlight follows whichever page is showing. The action-bar menu
 * opens store, policy and uninstall screens, and runs an update check on a background task whose
 * numeric result code picks the dialog or toast shown afterwards.
 */
package com.solsavia.aboutlib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class AboutFragmentActivity extends SherlockFragmentActivity  implements ViewPager.OnPageChangeListener {
	public static boolean DEBUG_LOGGING = false;
	private static final String TAG = AboutFragmentActivity.class.getSimpleName();
	
	/**
	 * Static so that code outside the activity can read the value; it holds -1 when the
	 * "menu_icon" extra is absent.
	 */
	public static int MENU_ICON;
	
	public static String SERVER_ANDROID_DATA_PATH = "https://brightmoor.example/mad/android/";
	/**
	 * Filled from Intent extras on every onCreate, so these statics hold the values from the most
	 * recently created instance.
	 */
	public static String SERVER_DATA_PATH;
	public static int APP_THEME_COLOR;
	public static String APP_NAME;
	public static int DOWNLOAD_ICON;
	public static int EMAIL_ICON;
	public static int WEB_ICON;
	
	public AboutFragmentList mFragmentList;
	
	private AboutFragmentAdapter mAdapter;
    private ViewPager mPager;
    private CirclePageIndicator mIndicator;
    
    private AboutListFragmentAdapter mListAdapter;
    
    /**
     * Page index shared by the pager callbacks and the list adapter; it is restored from the
     * "index" key in onCreate.
     */
    private int mListSelectedIndex = 0;
    
    /**
     * Set only in onCreateOptionsMenu; CheckForUpdate swaps its action view, so the menu must
     * exist before that task runs.
     */
    private MenuItem mCheckForUpdate;
    
    /**
     * Static, so the same fragment objects are shared across instances; each new
     * AboutFragmentAdapter replaces all of them.
     */
    private static AboutAppInfoFragment mAboutAppInfoFragment;
	private static AboutAppPermissionsFragment mAboutAppPermissionsFragment;
	private static AboutThirdPartyFragment mAboutThirdPartyFragment;
	private static AboutChangelogFragment mAboutChangelogFragment;
    
    /**
     * Returns false when there is no active network at all (getActiveNetworkInfo gives null) or
     * when the active one is not connected.
     */
    public static boolean isNetworkAvailable(Context pContext) {
		ConnectivityManager cm = (ConnectivityManager) pContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}
    
    /**
     * Joins every line with its line terminator dropped, so "a\nb" comes back as "ab". An empty
     * stream gives "". On an IOException it returns whatever was read before the failure. Closing
     * the BufferedReader also closes the wrapped stream.
     */
    public static String readStream(InputStream is) {
        String output = "";    
        BufferedReader reader = null;

         try {
                 reader = new BufferedReader(new InputStreamReader(is));
                 String line;

                 while ((line = reader.readLine()) != null) {
                         output += line;
                 }
         } catch (IOException e) {
                 e.printStackTrace();
         } finally {
                 if (reader != null) {
                         try {
                                 reader.close();
                         } catch (IOException e) {
                                 e.printStackTrace();
                         }
                 }
         }

         return output;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Every extra has a fallback: false, null, or -1 for the ints, so callers that omit an
		// extra get these defaults.
		DEBUG_LOGGING = getIntent().getBooleanExtra("debug", false);
		SERVER_DATA_PATH = getIntent().getStringExtra("server_data_path");
		APP_THEME_COLOR = getIntent().getIntExtra("theme_color", -1);
		APP_NAME = getIntent().getStringExtra("app_name");
		
		DOWNLOAD_ICON = getIntent().getIntExtra("download_icon", -1);
		EMAIL_ICON = getIntent().getIntExtra("email_icon", -1);
		WEB_ICON = getIntent().getIntExtra("web_icon", -1);
		
		MENU_ICON = getIntent().getIntExtra("menu_icon", -1);
		
		setContentView(R.layout.about_fragment_activity);
		
		// The subtitle shows the installed versionName; if the package lookup fails, the subtitle
		// is simply left unset.
		try {
			getSupportActionBar().setSubtitle(getString(R.string.about_version) + ": " 
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			if(DEBUG_LOGGING) { Log.e(TAG, "", e); }
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		if (mAdapter == null) { mAdapter = new AboutFragmentAdapter(getSupportFragmentManager()); }
        
		mPager = (ViewPager)findViewById(R.id.pager);
		// A limit of 5 exceeds the four pages, so every page stays attached once created.
		mPager.setOffscreenPageLimit(5);
        mPager.setAdapter(mAdapter);
        mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        mIndicator.setBackgroundColor(APP_THEME_COLOR);
        mPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.about_section_seperator));
        mPager.setPageMarginDrawable(R.drawable.about_view_pager_divider);
        
        // The indicator forwards page changes to this activity, which is how onPageSelected keeps
        // the list highlight in step.
        mIndicator.setOnPageChangeListener(this);
        
        //two-pane layout
        if(findViewById(R.id.about_fragments_list_frame) != null) {
			mListAdapter = new AboutListFragmentAdapter(this);
			
			mFragmentList = new AboutFragmentList();
			mFragmentList.setListAdapter(mListAdapter);
			
			FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
			mFragmentTransaction.replace(R.id.about_fragments_list_frame, mFragmentList);
			mFragmentTransaction.commit();
		} else {
			//Single pane
			mListAdapter = null;
			
			FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
			// In single-pane mode, a list fragment still referenced from an earlier two-pane
			// layout is removed and the reference cleared.
			if(mFragmentList != null) {
				mFragmentTransaction.remove(mFragmentList);
				mFragmentList = null;
			}
			mFragmentTransaction.commit();
		}
        
        if(mIndicator != null) {
	        //Restore saved index
	        if(savedInstanceState != null) {
	            // Restores the page saved by onSaveInstanceState; going through the indicator also
	            // fires onPageSelected, which updates the list highlight.
	            mListSelectedIndex = savedInstanceState.getInt("index");
	            mIndicator.setCurrentItem(mListSelectedIndex);
	        }
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.about_menu, menu);
		
		mCheckForUpdate = menu.findItem(R.id.action_check_for_update);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up in the action bar closes the activity instead of navigating to a parent.
		if(item.getItemId() == android.R.id.home) {
			finish();	
			return true;
		}
		
		if(item.getItemId() == R.id.action_market_link) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
			return true;
		}
		
		if(item.getItemId() == R.id.action_terms_of_service) {
			WebViewFragmentDialog webViewFragmentDialog = WebViewFragmentDialog.newInstance(SERVER_ANDROID_DATA_PATH + "/terms_of_service.html", getString(R.string.about_action_terms_of_service));
			webViewFragmentDialog.show(getSupportFragmentManager(), "dialog");
			return true;
		}
		
		if(item.getItemId() == R.id.action_privacy_policy) {
			WebViewFragmentDialog webViewFragmentDialog = WebViewFragmentDialog.newInstance(SERVER_ANDROID_DATA_PATH + "/privacy_policy.html", getString(R.string.about_action_privacy_policy));
			webViewFragmentDialog.show(getSupportFragmentManager(), "dialog");
			return true;
		}
		
		// The network check runs before the task starts, so an offline device gets a toast without
		// the refresh spinner ever appearing.
		if(item.getItemId() == R.id.action_check_for_update) {
			if(!isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.about_not_connected_to_network, Toast.LENGTH_SHORT).show();
				return true;
			}
			
	        CheckForUpdate mCheckForUpdateTask = new CheckForUpdate();
	        mCheckForUpdateTask.execute();
	        
	        return true;
		}
		
		if (item.getItemId() == R.id.action_uninstall) {
			Intent intent;
			Uri packageUri = Uri.parse("package:" + getPackageName());

			// ACTION_UNINSTALL_PACKAGE exists only from API 14, so older devices fall back to
			// ACTION_DELETE on the same package URI.
			if (Build.VERSION.SDK_INT >= 14) {
				intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
			} else {
				intent = new Intent(Intent.ACTION_DELETE, packageUri);
			}

			startActivity(intent);
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Moving the indicator also moves the pager, so a list click ends up in onPageSelected, which
	 * updates the selection and the highlights.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		mIndicator.setCurrentItem(position);
	}
	
	/**
	 * Hands out the four shared static fragments by index instead of creating one for each getItem
	 * call.
	 */
	public class AboutFragmentAdapter extends FragmentStatePagerAdapter {
		public AboutFragmentAdapter(FragmentManager pFm) {
			super(pFm);
			mAboutAppInfoFragment = new AboutAppInfoFragment();
			mAboutAppPermissionsFragment = AboutAppPermissionsFragment.newInstance();
			mAboutChangelogFragment = AboutChangelogFragment.newInstance();
			mAboutThirdPartyFragment = AboutThirdPartyFragment.newInstance();
		}
		
		@Override
		public Fragment getItem(int position) {
			switch(position) {
				case 0:
					return mAboutAppInfoFragment;
				case 1:
					return mAboutAppPermissionsFragment;
				case 2:
					return mAboutChangelogFragment;
				case 3:
					return mAboutThirdPartyFragment;
				default:
					// Out-of-range positions give null; getCount keeps the pager from asking for
					// them.
					return null;
			}
		}

		@Override
		public int getCount() {
			return 4; //Must match getItem count
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch(position) {
				case 0:
					return getString(R.string.about_app_info);
				case 1:
					return getString(R.string.about_permissions);
				case 2:
					return getString(R.string.about_changelog);
				case 3:
					return getString(R.string.about_third_party);
				default:
					return "";
			}
		}

		@Override
		public Parcelable saveState() {
			return null;
		}
	}
	
	/**
	 * Built with resource 0 and no items; the row count is fixed at 4 and each row's text is
	 * borrowed from the pager's page titles, so list and pager labels always match.
	 */
	public class AboutListFragmentAdapter extends ArrayAdapter<String> {
		public AboutListFragmentAdapter(Context pContext) {
			super(pContext, 0);		
		}
		
		@Override
		public int getCount() {
			return 4; //Must match getItem count
		}
		
		@Override
		public View getView(int pPosition, View pView, ViewGroup pRoot) {
			View mView = pView;
			if (mView == null) {
				// A recycled row view is reused as is; only a missing one is inflated.
				mView = LayoutInflater.from(AboutFragmentActivity.this).inflate(R.layout.about_fragment_list_row, null);
			}
			
			((TextView)mView.findViewById(R.id.row_title)).setText(mAdapter.getPageTitle(pPosition).toString());
			
			// Only the selected row's indicator gets the theme color; every other row is reset to
			// the divider drawable, because recycled rows may still carry an old highlight.
			if(pPosition != mListSelectedIndex) {
				mView.findViewById(R.id.view_selected_indicator).setBackgroundResource(R.drawable.about_view_pager_divider);
			} else {
				mView.findViewById(R.id.view_selected_indicator).setBackgroundColor(APP_THEME_COLOR);
			}
			
			return mView;
		}
	}
	
	/**
	 * Result codes: 0 newer version on the server, 1 no update list, 2 empty remote version, 3
	 * same version, 4 not newer, -1 any exception. onPostExecute maps 0 to the update dialog, 3
	 * and 4 to "no updates", and 1, 2 and -1 to the connection error.
	 */
	private class CheckForUpdate extends AsyncTask<String, Integer, Integer> {
		private AppUpdate update;
		
		@Override
		protected void onPreExecute() {
			// Swaps the menu item for a progress layout until onPostExecute sets it back to null.
			mCheckForUpdate.setActionView(R.layout.about_refresh_action_view);
		}
		
	    @Override
        protected Integer doInBackground(String... data) {
	    	ArrayList<AppUpdate> mAppUpdateList = AppUpdate.getAllAppUpdates(AboutFragmentActivity.this);
	    	if(mAppUpdateList == null) {
	    		return 1;
	    	} else {
	    		// Only the first entry is compared; an empty list throws here and ends up as -1 in
	    		// the catch.
	    		update = mAppUpdateList.get(0);
	    		try {
		    		if(update.getVersion().length() < 1) { return 2; }
		    		
		    		String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		    		if(update.getVersion().equals(version)) { return 3; }
		    		
		    		String newVersion = update.getVersion();
		    		// Compares three dot-separated numeric parts from left to right. For example,
		    		// remote "1.2.3" against installed "1.2.2": 1 equals 1, both strings are cut
		    		// to "2.3" and "2.2"; 2 equals 2, cut to "3" and "2"; then 3 is greater than
		    		// 2, so the result is 0. A remote "1.1.9" against "1.2.0" stops at the second
		    		// part and gives 4.
		    		for(int i = 0; i < 3; i++) {
		    			if(i < 2) {
		    				if(Integer.parseInt(newVersion.substring(0, newVersion.indexOf("."))) 
		    						> Integer.parseInt(version.substring(0, version.indexOf(".")))) 
		    				{ 
		    					return 0;
		    				} else if(Integer.parseInt(newVersion.substring(0, newVersion.indexOf("."))) 
		    						< Integer.parseInt(version.substring(0, version.indexOf(".")))) 
		    				{ 
		    					return 4;
		    				}
			    			//update = 0.0.3, version = 0.0.2
			    			newVersion = newVersion.substring(newVersion.indexOf(".") + 1); 
			    			version = version.substring(version.indexOf(".") + 1);
		    			} else {
		    				if(Integer.parseInt(newVersion) 
		    						> Integer.parseInt(version)) 
		    				{ 
		    					return 0;
		    				} else if(Integer.parseInt(newVersion) 
		    						< Integer.parseInt(version)) 
		    				{ 
		    					return 4;
		    				}
		    			}
		    		}

		    		// Reached when all three parts are equal even though the raw strings differed
		    		// (for example "1.02.3" against "1.2.3").
		    		return 4;
    			} catch(Exception e) {
    				if(DEBUG_LOGGING) { Log.e(TAG, "", e); }
    				return -1;
    			}
	    	}
	    	
        }

        @Override
        protected void onPostExecute(Integer result) {
        	// Result 0 guarantees that update was set in doInBackground, so the dialog always gets
        	// a real AppUpdate.
        	if(result == 0) {
				AppCurrentUpdateFragmentDialog mAppCurrentUpdateFragmentDialog = AppCurrentUpdateFragmentDialog.newInstance(update);
				mAppCurrentUpdateFragmentDialog.show(getSupportFragmentManager(), "update_dialog");
			} else if(result >= 3 ) {
				Toast.makeText(AboutFragmentActivity.this, R.string.about_prompt_no_new_updates_avaliable, Toast.LENGTH_SHORT).show();
			} else {
				if(DEBUG_LOGGING) { Log.d(TAG, "Unable to connect to Brightmoor error id: " + result); }
				Toast.makeText(AboutFragmentActivity.this, R.string.about_prompt_error_cannot_connect_to_skytrait, Toast.LENGTH_SHORT).show();
			}
        	mCheckForUpdate.setActionView(null);
        }
    }

	@Override
	public void onPageScrollStateChanged(int arg0) {}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}

	@Override
	public void onPageSelected(int position) {		
		// Recorded before the loop so that getView also uses the new index for rows rebuilt later.
		mListSelectedIndex = position;
		
		if(findViewById(R.id.about_fragments_list_frame) != null && mFragmentList != null) {
			for(int i = 0; i < 4; i++) {
				View child;
				try {
					// getChildAt indexes the list's currently created child views; if getting the
					// list view throws, the loop stops and nothing is restyled.
					child = mFragmentList.getListView().getChildAt(i);
				} catch(Exception e) {
					//List view is not available
					return;
				}
				if(child != null) {
					if(i != mListSelectedIndex) {
						child.findViewById(R.id.view_selected_indicator).setBackgroundResource(R.drawable.about_view_pager_divider);
					} else {
						child.findViewById(R.id.view_selected_indicator).setBackgroundColor(APP_THEME_COLOR);
					}
				}
			}
		}
	}
	
	@Override protected void onResume() { super.onResume(); }
	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the pager's own current item, not mListSelectedIndex; onCreate reads it back under
		// the same key.
		savedInstanceState.putInt("index", mPager.getCurrentItem());
		super.onSaveInstanceState(savedInstanceState);
	}
	@Override public void onStart() { super.onStart(); }
	@Override public void onStop() { super.onStop(); }
}

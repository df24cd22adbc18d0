/*
 * Hosts help pages in a ViewPager with a circle indicator, plus an FAQ fragment. When the layout
 * has content_frame, the FAQ sits in that frame; otherwise it is the pager's final page. onCreate
 * copies intent extras into static fields and the lists that the adapter reads. The menu handles
 * up (finish), contact (an email with device details) and FAQ (moves the pager).
 */
package com.solsavia.helplib;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;

public class HelpFragmentActivity extends SherlockFragmentActivity 
{
	private static final String TAG = HelpFragmentActivity.class.getSimpleName();
	
	//logcat debug logging
	public static boolean DEBUG_LOGGING;
	
	//server address for the application data
	public static String SERVER_DATA_PATH;
	public static String SERVER_ANDROID_DATA_PATH = "http://apps.example/mad/android/";
	
	//app name
	public static String APP_NAME;
	
	//app theme color
	public static String APP_THEME_COLOR;
	
	//help items in list
	private ArrayList<String> mTitleText;
	/**
	 * The size of mContentText decides the number of pages and marks the FAQ position.
	 */
	private ArrayList<String> mContentText;
	
	//help items id's
	private ArrayList<String> mContentIds;
	
	//view pager / adapter / indicator
	private HelpFragmentAdapter mAdapter;
	private ViewPager mPager;
	private PageIndicator mIndicator;
	private HelpAppFaqFragment mFaqFragment;

	
	/**
	 * Builds the email body: seven blank lines, a separator, then one "Label: value" line per
	 * device property. The Version line is left out if the package lookup fails. The last line has
	 * no trailing newline.
	 */
	public String getDeviceInfoForSupportEmail()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("\n");
		sb.append("\n");
		sb.append("\n");
		sb.append("\n");
		sb.append("\n");
		sb.append("\n");
		sb.append("\n");
		sb.append("======================");
		sb.append("\n");
		
		//get if device is tablet or phone
		sb.append("IsTablet: " + getResources().getBoolean(R.bool.isTablet) + "\n");
		
		//append application version
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			sb.append("Version: " + pInfo.versionName + "\n");
		}
		catch(PackageManager.NameNotFoundException e) {
			if(DEBUG_LOGGING)
				Log.e(TAG, "", e);
		}
		
		sb.append("OS Version: " + System.getProperty("os.version") + "\n");
	    sb.append("Device: " + android.os.Build.DEVICE + "\n");
	    sb.append("Model: " + android.os.Build.MODEL + "\n");
	    sb.append("Brand: " + android.os.Build.BRAND + "\n");
	    sb.append("Display: " + android.os.Build.DISPLAY + "\n");
	    sb.append("Hardware: " + android.os.Build.HARDWARE + "\n");
	    sb.append("Manufacturer: " + android.os.Build.MANUFACTURER + "\n");
	    sb.append("ID: " + android.os.Build.ID + "\n");
	    sb.append("Serial: " + android.os.Build.SERIAL + "\n");
	    sb.append("User: " + android.os.Build.USER + "\n");
	    sb.append("Host: " + android.os.Build.HOST + "\n");
	    sb.append("Product: " + android.os.Build.PRODUCT + "\n");
	    sb.append("Version Release: " + android.os.Build.VERSION.SDK_INT);
	
	    return sb.toString();
	}
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help_fragment_activity);
        
        DEBUG_LOGGING = getIntent().getBooleanExtra("debug", false);
        SERVER_DATA_PATH = getIntent().getStringExtra("server_data_path");
        APP_NAME = getIntent().getStringExtra("app_name");
        APP_THEME_COLOR = getIntent().getStringExtra("theme_color");
        // mContentText comes from the "titles_titles" extra and is handed to each page. mTitleText
        // comes from "content_titles" and supplies page titles.
        mContentText = getIntent().getStringArrayListExtra("titles_titles");
        mTitleText = getIntent().getStringArrayListExtra("content_titles");
        mContentIds = getIntent().getStringArrayListExtra("content_ids");
        
        //enable up
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // In a layout with content_frame, the FAQ lives in that frame. The "help_faq" tag lets a
        // recreated activity reuse the fragment the manager already holds instead of adding a
        // second one.
        if (findViewById(R.id.content_frame) != null)
        {            
            //check kept fragment
            mFaqFragment = (HelpAppFaqFragment)getSupportFragmentManager().findFragmentByTag("help_faq");
            
            if(mFaqFragment == null)
            {
            	mFaqFragment = HelpAppFaqFragment.newInstance();
            	
            	// Add the faq fragment to the fragment container
            	getSupportFragmentManager().beginTransaction()
            		.replace(R.id.content_frame, mFaqFragment, "help_faq").commit();
            }
        }
        
        // In a layout without content_frame, the adapter constructor replaces mFaqFragment with a
        // new instance for the final page.
        mAdapter = new HelpFragmentAdapter(getSupportFragmentManager());
        
        mPager = (ViewPager)findViewById(R.id.pager);
        // Keeps up to 10 pages on each side of the current one alive, so their fragments are not
        // destroyed while swiping.
        mPager.setOffscreenPageLimit(10);
        mPager.setAdapter(mAdapter);
        
        mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.help_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean result = true;
    	
    	if (item.getItemId() == android.R.id.home)
        {
    		finish();
        }
        else if(item.getItemId() == R.id.action_contact)
        {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, 
            		new String[]{"support@apps.example"});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, HelpFragmentActivity.APP_NAME + " " + getString(R.string.help_support));
            // The body is pre-filled with the device report so that support gets version and
            // hardware details.
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getDeviceInfoForSupportEmail());
            try 
            {
                // The chooser lets the user pick a mail app. If no app can take the intent, a
                // toast is shown instead.
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            } 
            catch (ActivityNotFoundException ex) 
            {
                Toast.makeText(HelpFragmentActivity.this, R.string.help_prompt_no_email_clients, 
                        Toast.LENGTH_SHORT).show();
            }
        }
        else if(item.getItemId() == R.id.action_faq)
        {
        	// The target index is the pager's current child view count minus one. That counts
        	// created page views, not getCount().
        	mPager.setCurrentItem(mPager.getChildCount() - 1);
        }
    	else
        {
        	result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }

    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    public class HelpFragmentAdapter extends FragmentPagerAdapter 
    {
        public HelpFragmentAdapter(FragmentManager fm) 
        {
            super(fm);
            
            // Runs during onCreate. In a single-pane layout it creates the FAQ fragment served as
            // the final page.
            if (findViewById(R.id.content_frame) == null) 
            {
                mFaqFragment = HelpAppFaqFragment.newInstance();
            }
        }

        @Override
        public int getCount() 
        {
            // Single-pane adds one page for the FAQ. For example, 3 content entries give 4 pages,
            // and position 3 is the FAQ.
            if((findViewById(R.id.content_frame) == null))
            {
            	return (mContentText.size() + 1);
            }
            else
            {
                return mContentText.size();
            }
        }

        @Override
        public Fragment getItem(int position) 
        {              
            // The FAQ is chosen only when position equals the content count and content_frame is
            // absent. All other positions build a HelpPageFragment from the matching content text
            // and id.
            if((position == mContentText.size())  && findViewById(R.id.content_frame) == null)
            {
                return mFaqFragment;
            }
            else
            {
                return HelpPageFragment.newInstance(mContentText.get(position), 
                		mContentIds.get(position));
            }
        }
        
        @Override
        public CharSequence getPageTitle(int position)
        {
        	// This does not check content_frame. In two-pane, getCount equals the content size, so
        	// this branch is never reached there.
        	if((position == mContentText.size()))
            {
        		return getString(R.string.help_faq);
            }
            else
            {
            	return mTitleText.get(position);
            }
        }
    }
}

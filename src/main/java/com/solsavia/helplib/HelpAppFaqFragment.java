/*
 * Shows question-and-answer pairs parsed from the asset faq.xml. onCreateView inflates the layout
 * and keeps the loading, error and scroll containers. onActivityCreated restores the list from
 * saved state or starts FetchFaqThread. That task parses the asset on a worker thread with
 * AppFaqParser, then publishes the list to mFaqs and calls finalizeFaqLayout. The three containers
 * are toggled so that the one matching the current state is visible.
 */
package com.solsavia.helplib;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.InputStream;
import java.util.ArrayList;

public class HelpAppFaqFragment extends SherlockFragment 
{
	private static final String TAG = HelpAppFaqFragment.class.getSimpleName();
	/**
	 * Null until a parse succeeds or saved state supplies it. Saving with putParcelableArrayList
	 * requires AppFaq to be Parcelable.
	 */
	private ArrayList<AppFaq> mFaqs;
	private LayoutInflater mInflater;
	private LinearLayout mLoadingContainer;
	private LinearLayout mErrorContainer;
	private ScrollView mScrollContainer;
	
	
	private void finalizeFaqLayout()
	{		
		// The scroll container is shown even when the list is empty; in that case no items are
		// added.
		mErrorContainer.setVisibility(View.GONE);
		mLoadingContainer.setVisibility(View.GONE);
		mScrollContainer.setVisibility(View.VISIBLE);
				
		for(int i = 0; i < mFaqs.size(); i++)
		{
			// Passing the parent with false gives the item layout params without attaching it. The
			// item is attached to permission_container below.
			LinearLayout view = (LinearLayout)mInflater.inflate(R.layout.help_faq_item, (ViewGroup)getView(), false);
			// Only the last item drops its final child view and gives the new final child 15dp of
			// bottom padding. For example, at a density of 2.0 that is 30 px.
			if(i == (mFaqs.size() - 1))
			{
				view.removeViewAt(view.getChildCount() - 1);
				View current = view.getChildAt(view.getChildCount() - 1);
				int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
				current.setPadding(0, 0, 0, dp);
			}
			
			TextView question = (TextView)view.findViewById(R.id.question);
			question.setText(mFaqs.get(i).getQuestion());
			TextView answer = (TextView)view.findViewById(R.id.answer);
			answer.setText(mFaqs.get(i).getAnswer());
			
			ViewGroup container = (ViewGroup)getView().findViewById(R.id.permission_container);
			container.addView(view);
		}
	}
	
	
	public static HelpAppFaqFragment newInstance()
	{
		return new HelpAppFaqFragment();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// A restored list skips parsing entirely.
		if(savedInstanceState != null && savedInstanceState.containsKey("faqs"))
			mFaqs = savedInstanceState.getParcelableArrayList("faqs");
		
		// Parsing runs only when nothing was restored and the view exists. Every other case goes
		// straight to layout.
		if(mFaqs == null && getView() != null)
			(new FetchFaqThread()).execute();
		else
			finalizeFaqLayout();
		
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		mInflater = inflater;
		View v = inflater.inflate(R.layout.help_faq_fragment, container, false);
		mErrorContainer = (LinearLayout)v.findViewById(R.id.error_container);
		mLoadingContainer = (LinearLayout)v.findViewById(R.id.loading_container);
		mScrollContainer = (ScrollView)v.findViewById(R.id.scroll_container);
		
		return v;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		// mFaqs may be null before the parse ends. The key is then stored with null, and the next
		// onActivityCreated parses again.
		outState.putParcelableArrayList("faqs", mFaqs);
		super.onSaveInstanceState(outState);
	}


	@Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        //nothing
    }
	

    //====================
	//= ASYNCTASK THREAD =
	//====================
	private class FetchFaqThread extends AsyncTask<String, Integer, Boolean> 
	{
		/**
		 * A list owned by the task, so a parse that stops partway never changes mFaqs.
		 */
		private ArrayList<AppFaq> faqs;
		
	    @Override
	    protected Boolean doInBackground(String... params) 
	    {
	    	try 
	        {
	        	InputStream inputStream = getActivity().getAssets().open("faq.xml");
	        	
	        	// The parser clears and fills the list created in onPreExecute. onPreExecute runs
	        	// before doInBackground, so that list is never null here. mFaqs gets it only once
	        	// parsed.
	        	try
	        	{
	        		AppFaqParser p = new AppFaqParser(getActivity(), faqs);
	
	        		Xml.parse(inputStream, Xml.Encoding.UTF_8, p);
	        	}
	        	finally
	        	{
	        		// The asset stream is closed even when parsing throws. That exception still
	        		// reaches the outer catch.
	        		inputStream.close();
	        	}
	        } 
	        catch (Exception e) 
	        {
	        	if(HelpFragmentActivity.DEBUG_LOGGING)
	        		Log.d(TAG, "", e);
	        	
	        	// Any failure, such as a missing asset or malformed XML, shows the error
	        	// container. mFaqs is left as it was.
	        	return false;
	        }
	    	
			return true;
	    }
	
	    @Override
	    protected void onPostExecute(Boolean result) 
	    {
	    	// After a rotation the task can end for a fragment that is no longer attached.
	    	if(!isAdded())
	    		return;
	    	
	    	if(result)
	    	{
	    		// mFaqs is assigned only on success, on the main thread, right before building the
	    		// views.
	    		mFaqs = faqs;
	    		finalizeFaqLayout();
	    	}
	    	else
	    	{
	    		mLoadingContainer.setVisibility(View.GONE);
	    		mScrollContainer.setVisibility(View.GONE);
	    		mErrorContainer.setVisibility(View.VISIBLE);
	    	}
	    }
	
	    @Override
	    protected void onPreExecute() 
	    {
	    	//create the initial list that parser will fill
	        faqs = new ArrayList<AppFaq>();

	    	// The loading container is shown while the worker parses.
	    	mErrorContainer.setVisibility(View.GONE);
	    	mLoadingContainer.setVisibility(View.VISIBLE);
	    	mScrollContainer.setVisibility(View.GONE);
	    }
	}
}

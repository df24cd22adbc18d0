/*
 * Shows HTML fetched from a URL in a WebView inside an AlertDialog, with a title, an OK button and
 * an optional website button. The newInstance arguments are read in onCreate, and onAttach records
 * whether a network is available. onStart either shows the cached mHtml, restored from saved
 * state, or runs FetchTextFromServer. The task stores its result in mHtml and then shows the page
 * or dismisses the dialog with a toast. The views found in onCreateDialog are shared by onStart
 * and the task.
 */
package com.solsavia.aboutlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.net.HttpURLConnection;
import java.net.URL;

public class WebViewFragmentDialog extends SherlockDialogFragment
{
	public static final String TAG = WebViewFragmentDialog.class.getSimpleName();
	private WebView mMessageDisplay;
	private LinearLayout mProgressBar;
	/**
	 * Null until a fetch returns content. It is saved in onSaveInstanceState, so a recreated
	 * dialog can show the page without fetching it again.
	 */
	public String mHtml;
	/**
	 * Set on the main thread in onAttach and read by doInBackground on a worker thread.
	 */
	private boolean mNoNetwork;
	private String mTitle;
	private String mLink;
	private String mUrl;
	
	/**
	 * No "link" key is stored, so onCreate sets mLink to "" and the dialog has no website button.
	 */
	public static WebViewFragmentDialog newInstance(String url, String title)
	{
		WebViewFragmentDialog frag = new WebViewFragmentDialog();
		Bundle args = new Bundle();

		args.putString("title", title);
		args.putString("url", url);

		frag.setArguments(args);
	    return frag;
	}
	
	public static WebViewFragmentDialog newInstance(String url, String title, String link)
	{
		WebViewFragmentDialog frag = new WebViewFragmentDialog();
		Bundle args = new Bundle();

		args.putString("title", title);
		args.putString("url", url);
		args.putString("link", link);

		frag.setArguments(args);
	    return frag;
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		
		// Availability is checked once, at attach time. A network change afterwards is not seen by
		// later fetches.
		if(!AboutFragmentActivity.isNetworkAvailable(activity))
			mNoNetwork = true;
		else
			mNoNetwork = false;
	}

    @Override
    public void onCancel(DialogInterface dialog) 
    {
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    
        mUrl = getArguments().getString("url");
        mTitle = getArguments().getString("title");
        // Defaulting to "" keeps the mLink.length() check in onCreateDialog from meeting an absent
        // argument.
        if(getArguments().containsKey("link"))
        	mLink = getArguments().getString("link");
        else
        	mLink = "";

        setCancelable(true);

        // containsKey is true even when null was saved. In that case mHtml stays null and onStart
        // fetches again.
        if (savedInstanceState != null && savedInstanceState.containsKey("html"))
            mHtml = savedInstanceState.getString("html");
    }

	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    { 
	    // DialogFragment builds the dialog before onStart, so these view fields are set by the
	    // time onStart and the task use them.
	    View view = (getSherlockActivity().getLayoutInflater()).inflate(R.layout.about_web_view_fragment_dialog, null);
	    mMessageDisplay = (WebView) view.findViewById(R.id.web_view);
	    mProgressBar = (LinearLayout) view.findViewById(R.id.loading_container);

	    AlertDialog.Builder dialog = new AlertDialog.Builder(getSherlockActivity());
	
	    dialog.setView(view);
	    dialog.setTitle(mTitle);
        dialog.setNeutralButton(getActivity().getString(R.string.about_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The positive button appears only when a non-empty link was passed to the three-argument
        // newInstance.
        if(mLink.length() > 0)
        {
            dialog.setPositiveButton(getActivity().getString(R.string.about_website), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // ACTION_VIEW hands the URL to whatever activity handles it, such as a
                    // browser, and then closes the dialog.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mLink));
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
        }
	    
	    return dialog.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
	    // mHtml may be null here, for example after a failed fetch. onCreate then restores null
	    // and the page is fetched again.
	    outState.putString("html", mHtml);
	    super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() 
    {
        super.onStart();

        // Cached HTML is shown at once. Without it, every onStart starts a new fetch, including
        // the one after a failed attempt.
        if (mHtml != null)
        {
            mMessageDisplay.loadDataWithBaseURL(null, mHtml, "text/html", "utf-8", null);
            mMessageDisplay.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        }
        else
        {
            new FetchTextFromServer().execute();
        }
    }
    
    private class FetchTextFromServer extends AsyncTask<String, Integer, String> 
    {
    	@Override
        protected String doInBackground(String... params) {
    		String entry = null;
    		HttpURLConnection conn = null;

    		// Skipping the request returns null. onPostExecute then shows the not-connected toast
    		// because mNoNetwork is true.
    		if (mNoNetwork) {
    			return null;
    		}
    		
    		try {
    			URL url = new URL(mUrl);

    			conn = (HttpURLConnection) url.openConnection();
    			// With caching off, each fetch goes to the server.
    			conn.setUseCaches(false);
    			// The finally block still disconnects after this return.
    			return AboutFragmentActivity.readStream(conn.getInputStream());
    		} catch (Exception e) {
    			if(AboutFragmentActivity.DEBUG_LOGGING)
    				Log.d(TAG, "", e);
    		} finally {
    			if (conn != null)
    				conn.disconnect();
    		}
    		return entry;
    	}

    	@Override
    	protected void onCancelled() 
    	{

    	}

    	@Override
    	protected void onPostExecute(String webContent) 
    	{
    		// Null is stored too, so the next onStart tries again rather than showing stale
    		// content.
    		mHtml = webContent;

    		if (webContent == null)
    		{
    			// A null result has two causes, and mNoNetwork tells them apart. No network gives
    			// the not-connected toast; a failed request gives the cannot-connect toast.
    			if(mNoNetwork)
    			{
    				Toast.makeText(getActivity(), R.string.about_not_connected_to_network, Toast.LENGTH_SHORT).show();
    				dismiss();
    			}
    			else
    			{
    				Toast.makeText(getActivity(), getString(R.string.about_prompt_error_cannot_connect_to_skytrait), Toast.LENGTH_SHORT).show();
    				getDialog().dismiss();
    			}
    		}
    		else
    		{
    			// A null base URL and "utf-8" encoding are passed, so the HTML is rendered from
    			// the string alone.
    			mMessageDisplay.loadDataWithBaseURL(null, webContent, "text/html", "utf-8", null);
    			mMessageDisplay.setVisibility(View.VISIBLE);
    			mProgressBar.setVisibility(View.GONE);
    		}
    	}

    	@Override
    	protected void onPreExecute() 
    	{
    		// Hides the WebView and shows the loading container until onPostExecute swaps them
    		// back.
    		mMessageDisplay.setVisibility(View.GONE);
    		mProgressBar.setVisibility(View.VISIBLE);
    	}
    }
}

/*
 * Shows two lists, third-party libraries and translators, read from the third_party.xml asset.
 * onCreateView finds the four state containers first. onActivityCreated then either reuses lists
 * restored from saved state or starts FetchThirdPartyThread, which parses the asset off the main
 * thread with ThirdPartyParser and hands both lists back in a TempHolder. onPostExecute stores the
 * lists and calls finalizeThirdPartyLayout to inflate one row per entry, or shows only the error
 * container on failure. onSaveInstanceState writes the same lists so a recreated fragment can skip
 * the parse.
 */
package com.solsavia.aboutlib;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.InputStream;
import java.util.ArrayList;

public class AboutThirdPartyFragment extends SherlockFragment {

    private static final String TAG = AboutThirdPartyFragment.class.getSimpleName();

    /**
     * Null until restored or loaded; both lists must be non-null before finalizeThirdPartyLayout
     * runs, and onSaveInstanceState stores them under "translators" and "libs".
     */
    private ArrayList<AppTranslator> mTranslators;
    private ArrayList<ThirdPartyLibrary> mThirdPartyLibs;
    private LinearLayout mErrorContainer;
    private LinearLayout mLoadingContainer;
    private LinearLayout mThirdPartyLibContainer;
    private LinearLayout mTranslatorContainer;
    /**
     * Kept from onCreateView so that finalizeThirdPartyLayout, which runs later, can inflate the
     * rows.
     */
    private LayoutInflater mInflater;

    /**
     * Factory with an empty argument bundle; the fragment reads no arguments.
     */
    public static AboutThirdPartyFragment newInstance() {
        AboutThirdPartyFragment f = new AboutThirdPartyFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the "translators" key is checked, because onSaveInstanceState writes "translators"
        // and "libs" together.
        if(savedInstanceState != null && savedInstanceState.containsKey("translators")){
            mTranslators = savedInstanceState.getParcelableArrayList("translators");
            mThirdPartyLibs = savedInstanceState.getParcelableArrayList("libs");
        }
        // If both lists are present, this is a restore and the rows are rebuilt without reading
        // the asset; otherwise the background load starts. A list saved as null also lands here
        // and triggers a fresh load.
        if (mTranslators != null && mThirdPartyLibs != null) {
            finalizeThirdPartyLayout();
        } else {
            FetchThirdPartyThread fetchThirdPartyThread = new FetchThirdPartyThread();
            fetchThirdPartyThread.execute();
        }
    }
    
    /**
     * onPreExecute shows the loading state on the main thread, doInBackground parses the asset on
     * a worker thread, and onPostExecute applies the result back on the main thread.
     */
    private class FetchThirdPartyThread extends AsyncTask<String, Integer, TempHolder> {
        @Override
        protected TempHolder doInBackground(String... params) {
            TempHolder holder = new TempHolder();
        	// Any failure, from opening the asset to parsing it, is caught and turned into a null
        	// holder, which onPostExecute treats as the error case.
        	try {
            ArrayList<AppTranslator> translators = new ArrayList<AppTranslator>();
            ArrayList<ThirdPartyLibrary> thirdPartyLibs = new ArrayList<ThirdPartyLibrary>();
            InputStream is = getActivity().getAssets().open("third_party.xml");
            try {
            // The parser appends into the two empty lists created here; they reach the holder only
            // if parsing finishes without throwing.
            ThirdPartyParser parser = new ThirdPartyParser(getActivity(), translators, thirdPartyLibs);
            
            Xml.parse(is, Xml.Encoding.UTF_8, parser);
            } finally {
                // Closed in the finally block so the stream is released even when parsing throws.
                is.close();
            }
            
            holder.thirdPartyLibs = thirdPartyLibs;
            holder.translators = translators;
        	} catch(Exception e){
        	    if(AboutFragmentActivity.DEBUG_LOGGING){Log.d(TAG, "", e);}
        	    holder = null;
        	}
            return holder;
        }
        
        @Override
        protected void onPostExecute(TempHolder result) {
            // Null means doInBackground failed; a non-null holder only exists after a full parse,
            // so both lists are set here.
            if(result != null){
                mTranslators = result.translators;
                mThirdPartyLibs = result.thirdPartyLibs;
                finalizeThirdPartyLayout();
            } else {
                // Error state: only the error container stays visible.
                mErrorContainer.setVisibility(View.VISIBLE);
                mLoadingContainer.setVisibility(View.GONE);
                mTranslatorContainer.setVisibility(View.GONE);
                mThirdPartyLibContainer.setVisibility(View.GONE);
            }
        }
        
        @Override
        protected void onPreExecute() {
            // While loading, only the loading container is shown.
            mErrorContainer.setVisibility(View.GONE);
            mLoadingContainer.setVisibility(View.VISIBLE);
            mTranslatorContainer.setVisibility(View.GONE);
            mThirdPartyLibContainer.setVisibility(View.GONE);
        }

    }
    
    /**
     * Carries both parsed lists from the background thread to onPostExecute in a single return
     * value.
     */
    public class TempHolder {
        public ArrayList<ThirdPartyLibrary> thirdPartyLibs;
        public ArrayList<AppTranslator> translators;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        // attachToRoot is false because the fragment manager adds the returned view itself.
        View rootView = inflater.inflate(R.layout.about_third_party_fragment, container, false);
        mErrorContainer = (LinearLayout) rootView.findViewById(R.id.error_container);
        mLoadingContainer = (LinearLayout) rootView.findViewById(R.id.loading_container);
        mThirdPartyLibContainer = (LinearLayout) rootView.findViewById(R.id.third_party_lib_container);
        mTranslatorContainer = (LinearLayout) rootView.findViewById(R.id.translator_container);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the keys onActivityCreated reads back.
        outState.putParcelableArrayList("translators", mTranslators);
        outState.putParcelableArrayList("libs", mThirdPartyLibs);
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds one row per library and then one per translator, in list order, and then switches to
     * the content state. Rows are appended without clearing the containers, so this expects them
     * to be empty, as they are after a fresh onCreateView.
     */
    private void finalizeThirdPartyLayout() {
        
        // Add third party libs
        for(int i = 0; i < mThirdPartyLibs.size(); i++){
            // Copied to a final local so each click listener reads its own row's index; with three
            // libraries, the rows capture 0, 1 and 2.
            final int libPosition = i;
            // Inflated against the fragment's root view for layout params but not attached;
            // addView at the end of the loop attaches it.
            RelativeLayout libraryContainerLayout = (RelativeLayout) mInflater.inflate(R.layout.about_third_party_lib_item, (ViewGroup)getView(), false);
            // With three entries, only index 2 loses its underline; a single entry loses it too.
            if(i == mThirdPartyLibs.size() - 1){
                // Last item. Remove underline
                libraryContainerLayout.removeView(libraryContainerLayout.findViewById(R.id.sub_title_underline));
            }
            ((TextView)libraryContainerLayout.findViewById(R.id.third_party_lib_name_display)).setText(mThirdPartyLibs.get(i).getName());
            ((TextView)libraryContainerLayout.findViewById(R.id.third_party_lib_author_display)).setText(mThirdPartyLibs.get(i).getAuthor());
            ((ImageView)libraryContainerLayout.findViewById(R.id.third_party_lib_link)).setImageResource(AboutFragmentActivity.WEB_ICON);
            ((ImageView)libraryContainerLayout.findViewById(R.id.third_party_lib_link)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hands the library's link to whatever app handles ACTION_VIEW for that URI.
                    Intent i = new Intent(Intent.ACTION_VIEW, 
                            Uri.parse(mThirdPartyLibs.get(libPosition).getLink()));
                    startActivity(i);
                }
            });
            ((ImageView)libraryContainerLayout.findViewById(R.id.third_party_lib_license_link)).setImageResource(AboutFragmentActivity.MENU_ICON);
            ((ImageView)libraryContainerLayout.findViewById(R.id.third_party_lib_license_link)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The license page opens in a dialog inside this app instead of being handed
                    // to another app.
                    WebViewFragmentDialog fragment = WebViewFragmentDialog.newInstance(mThirdPartyLibs.get(libPosition).getLicenseLink(), mThirdPartyLibs.get(libPosition).getName());
                    fragment.show(getActivity().getSupportFragmentManager(), "dialog");
                }
            });
            mThirdPartyLibContainer.addView(libraryContainerLayout);
        }
        
        // Add translators
        for(int i = 0; i < mTranslators.size(); i++){
            RelativeLayout translatorContainerLayout = (RelativeLayout) mInflater.inflate(R.layout.about_translator_item, (ViewGroup)getView(), false);
            if(i == mTranslators.size() - 1){
                // Last item. Remove underline
                translatorContainerLayout.removeView(translatorContainerLayout.findViewById(R.id.sub_title_underline));
            }
            ((TextView)translatorContainerLayout.findViewById(R.id.name_display)).setText(mTranslators.get(i).getName());
            ((TextView)translatorContainerLayout.findViewById(R.id.language_display)).setText(mTranslators.get(i).getLanguage());
            
            // An empty link, which is the AppTranslator default, hides the icon and gives the row
            // no click listener.
            if(mTranslators.get(i).getLink().length() < 1){
                // Hide link image view if no link is present
                ((ImageView)translatorContainerLayout.findViewById(R.id.translator_image_link)).setVisibility(View.GONE);
            } else {
                ((ImageView)translatorContainerLayout.findViewById(R.id.translator_image_link)).setImageResource(AboutFragmentActivity.WEB_ICON);
                ((ImageView)translatorContainerLayout.findViewById(R.id.translator_image_link)).setVisibility(View.VISIBLE);
                final int translatorPosition = i;
                // The whole translator row is clickable, unlike library rows, where only the two
                // icons respond.
                translatorContainerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mTranslators.get(translatorPosition).getLink()));
                        startActivity(i);
                    }
                });
            }
            mTranslatorContainer.addView(translatorContainerLayout);
        }
        
        // Content state: both lists are shown, and loading and error are hidden.
        mErrorContainer.setVisibility(View.GONE);
        mLoadingContainer.setVisibility(View.GONE);
        mTranslatorContainer.setVisibility(View.VISIBLE);
        mThirdPartyLibContainer.setVisibility(View.VISIBLE);
        
        
    }
}

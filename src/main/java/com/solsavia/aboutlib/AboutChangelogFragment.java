/*
 * Shows the app's changelog, parsed from a bundled XML asset into AppUpdate entries, with one row
 * per entry. onCreateView keeps the inflater and the loading, error and changelog containers.
 * onActivityCreated restores the list saved under the updates key or runs FetchChangelogThread.
 * That task parses off the UI thread with ChangelogParser and hands the list back in
 * onPostExecute. finalizeChangelogLayout then fills each row with version, version code, date, an
 * optional summary, a bulleted feature list and, when the entry has a link, a download button.
 */
package com.solsavia.aboutlib;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.InputStream;
import java.util.ArrayList;

public class AboutChangelogFragment extends SherlockFragment {

    private static final String     TAG = AboutChangelogFragment.class.getSimpleName();

    private LinearLayout            mLoadingContainer;
    private LinearLayout            mErrorContainer;
    private LinearLayout            mChangelogContainer;
    private LayoutInflater          mInflater;

    /**
     * Null until a parse succeeds or a saved list is restored; the rows and the download click
     * handlers both read from it.
     */
    private ArrayList<AppUpdate>    mUpdates;

    /**
     * Builds one row per entry in list order. It needs mInflater, the containers and mUpdates to
     * be set, so it runs on the UI thread after onCreateView.
     */
    private void finalizeChangelogLayout() {
        for (int i = 0; i < mUpdates.size(); i++) {
            LinearLayout updateLayout = (LinearLayout) mInflater.inflate(
                    R.layout.about_changelog_item, (ViewGroup) getView(), false);

            // Copied into a final local so the click listener, which runs long after this loop
            // iteration, looks up the entry its own row belongs to.
            final int position = i;
            // A non-empty link gets the download icon and a listener that opens the link with
            // ACTION_VIEW. An empty link hides the icon and the sep view beside it.
            if (!mUpdates.get(i).getLink().equals("")) {
                ((ImageView) updateLayout.findViewById(R.id.change_log_download_link))
                        .setImageResource(AboutFragmentActivity.DOWNLOAD_ICON);

                ((ImageView) updateLayout.findViewById(R.id.change_log_download_link))
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(mUpdates.get(position).getLink())));

                            }
                        });
            } else {
                ((ImageView) updateLayout.findViewById(R.id.change_log_download_link))
                        .setVisibility(View.GONE);
                ((ImageView) updateLayout.findViewById(R.id.sep)).setVisibility(View.GONE);
            }

            // Last item: drop its trailing child and pad the bottom instead
            if (i == mUpdates.size() - 1) {
                // For the final entry only, the row's last child is removed and the new last child
                // gets 15dp of bottom padding, converted to pixels for the current screen density.
                updateLayout.removeViewAt(updateLayout.getChildCount() - 1);
                updateLayout.getChildAt(updateLayout.getChildCount() - 1)
                        .setPadding(
                                0,
                                0,
                                0,
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                                        getResources().getDisplayMetrics()));
            }

            ((TextView) updateLayout.findViewById(R.id.update_version)).setText(mUpdates.get(i)
                    .getVersion()
                    + " - " + mUpdates.get(i).getVersionCode());

            // The heading above joins version and version code with a dash, so 1.2 and 12 give
            // "1.2 - 12". The summary view shows only for summaries longer than one character;
            // null, empty or one-character summaries hide it.
            if (mUpdates.get(i).getSummary() != null && mUpdates.get(i).getSummary().length() > 1) {
                ((TextView) updateLayout.findViewById(R.id.update_summary)).setText(mUpdates.get(i)
                        .getSummary());

            } else {
                ((TextView) updateLayout.findViewById(R.id.update_summary)).setVisibility(View.GONE);
            }
            ((TextView) updateLayout.findViewById(R.id.update_date)).setText(mUpdates.get(i)
                    .getDate());

            // Features become one bullet per line. Each is prefixed with a dash and a space, and a
            // line break goes between items but not after the last one. Features "a" and "b" give
            // "- a", a line break, then "- b", and no features leave the text empty.
            StringBuilder stringBuilder = new StringBuilder();
            for (int b = 0; b < mUpdates.get(i).getFeatures().size(); b++) {
                stringBuilder.append("- " + mUpdates.get(i).getFeatures().get(b));
                if (b != mUpdates.get(i).getFeatures().size() - 1)
                    stringBuilder.append("\n");
            }

            ((TextView) updateLayout.findViewById(R.id.update_features)).setText(stringBuilder
                    .toString());

            // Visibility switches only after a row has been added, so an empty list leaves the
            // containers as they were.
            mChangelogContainer.addView(updateLayout);
            mErrorContainer.setVisibility(View.GONE);
            mLoadingContainer.setVisibility(View.GONE);
            mChangelogContainer.setVisibility(View.VISIBLE);

        }
    }


    @SuppressWarnings("unused")
    public static AboutChangelogFragment newInstance() {
        return new AboutChangelogFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The key must match onSaveInstanceState. A list saved as null reads back as null and
        // counts as no list.
        if (savedInstanceState != null && savedInstanceState.containsKey("updates")) {
            mUpdates = savedInstanceState.getParcelableArrayList("updates");
        }

        // A fetch starts only when no list is held and the fragment already has its view;
        // otherwise the rows are built from the held list.
        if (mUpdates == null && getView() != null) {
            new FetchChangelogThread().execute();
        } else {
            finalizeChangelogLayout();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Kept because rows are inflated later, from onActivityCreated or onPostExecute.
        mInflater = inflater;
        View view = inflater.inflate(R.layout.about_changelog_fragment, container, false);
        mErrorContainer = (LinearLayout) view.findViewById(R.id.error_container);
        mLoadingContainer = (LinearLayout) view.findViewById(R.id.loading_container);
        mChangelogContainer = (LinearLayout) view.findViewById(R.id.changelog_container);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves null if the task has not finished yet, so the recreated fragment fetches again.
        outState.putParcelableArrayList("updates", mUpdates);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {}

    private class FetchChangelogThread extends AsyncTask<String, Integer, Boolean> {

        /**
         * Owned by the task until onPostExecute assigns it to mUpdates, so rows are never built
         * from a list still being filled.
         */
        private ArrayList<AppUpdate> updates;

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                final InputStream inputStream = getActivity().getAssets().open("changelog.xml");
                // The parser appends into the task's own list on the background thread, and
                // mUpdates gets it only once parsed. Any exception returns false and the error
                // view is shown.
                try {
                    final ChangelogParser parser = new ChangelogParser(getActivity(), updates);
                    Xml.parse(inputStream, Xml.Encoding.UTF_8, parser);
                } finally {
                    inputStream.close();
                }

            } catch (Exception e) {
                if (AboutFragmentActivity.DEBUG_LOGGING)
                    Log.d(TAG, "", e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // After a rotation the task can end for a fragment that is no longer attached.
            if (!isAdded()) {
                return;
            }
            if (result) {
                mUpdates = updates;
                finalizeChangelogLayout();
            } else {
                mLoadingContainer.setVisibility(View.GONE);
                mChangelogContainer.setVisibility(View.GONE);
                mErrorContainer.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the list is ready before the parser
            // receives it and the loading view shows during parsing.
            updates = new ArrayList<AppUpdate>();
            mLoadingContainer.setVisibility(View.VISIBLE);
            mErrorContainer.setVisibility(View.GONE);
            mChangelogContainer.setVisibility(View.GONE);
        }

    }

}

/*
 * Shows the app's declared permissions, read from a bundled XML asset. onCreateView keeps the
 * inflater and the error, loading and permission containers in fields. onActivityCreated then
 * either restores the list from saved state or starts FetchPermissionsThread. That task's
 * onPreExecute shows the loading view, doInBackground parses the asset with AppPermissionParser,
 * and onPostExecute either stores the list and builds the rows or shows the error view.
 * onSaveInstanceState writes the list back under the same key, so a rotation reuses it without
 * parsing again.
 */
package com.solsavia.aboutlib;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.InputStream;
import java.util.ArrayList;

public class AboutAppPermissionsFragment extends SherlockFragment {

    private static final String     TAG             = AboutAppPermissionsFragment.class.getSimpleName();

    /**
     * Null until parsing succeeds or a saved list is restored; once non-null, rows can be built
     * without reading the asset again.
     */
    private ArrayList<AppPermission> mPermissions;
    private LayoutInflater          mInflater;

    private LinearLayout            mPermissionContainer;
    private LinearLayout            mErrorContainer;
    private LinearLayout            mLoadingContainer;

    /**
     * Adds one inflated row per permission. It uses mInflater and the containers, so it must run
     * on the UI thread after onCreateView. On an empty list no rows are added and the container
     * visibilities are left unchanged.
     */
    private void finalizePermissionLayout() {
        for (int i = 0; i < mPermissions.size(); i++) {
            LinearLayout permissionLayout = (LinearLayout) mInflater.inflate(
                    R.layout.about_permission_item, (ViewGroup) getView(), false);

            // Last item: drop its trailing child and pad the bottom instead
            if (i == mPermissions.size() - 1) {
                // With three permissions, only the third row loses its last child. The new last
                // child gets 15dp of bottom padding converted to pixels, so on a screen with a
                // density of 2.0 that is 30px.
                permissionLayout.removeViewAt(permissionLayout.getChildCount() - 1);
                permissionLayout.getChildAt(permissionLayout.getChildCount() - 1)
                        .setPadding(
                                0,
                                0,
                                0,
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                                        getResources().getDisplayMetrics()));
            }

            ((TextView) permissionLayout.findViewById(R.id.permission_name))
                    .setText(mPermissions.get(i).getName());
            ((TextView) permissionLayout.findViewById(R.id.permission_description))
                    .setText(mPermissions.get(i).getDescription());

            mPermissionContainer.addView(permissionLayout);
            mErrorContainer.setVisibility(View.GONE);
            mLoadingContainer.setVisibility(View.GONE);
            mPermissionContainer.setVisibility(View.VISIBLE);
        }
    }

    @SuppressWarnings("unused")
    public static AboutAppPermissionsFragment newInstance() {
        return new AboutAppPermissionsFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The key must match the one written in onSaveInstanceState. A list saved as null is read
        // back as null and leads to a fresh parse.
        if (savedInstanceState != null && savedInstanceState.containsKey("permissions")) {
            mPermissions = savedInstanceState.getParcelableArrayList("permissions");
        }

        if (mPermissions == null) {
            // A new task starts whenever no list is held; its result only reaches mPermissions in
            // onPostExecute.
            new FetchPermissionsThread().execute();
        } else {
            finalizePermissionLayout();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Kept because rows are inflated later, from onActivityCreated or from onPostExecute,
        // after this method has returned.
        mInflater = inflater;
        View view = inflater.inflate(R.layout.about_permission_fragment, container, false);

        mErrorContainer = (LinearLayout) view.findViewById(R.id.error_container);
        mLoadingContainer = (LinearLayout) view.findViewById(R.id.loading_container);
        mPermissionContainer = (LinearLayout) view.findViewById(R.id.permission_container);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores null if parsing has not finished yet, and the restore path then parses again.
        outState.putParcelableArrayList("permissions", mPermissions);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {}

    private class FetchPermissionsThread extends AsyncTask<String, Integer, Boolean> {

        /**
         * Owned by the task until onPostExecute hands it to the fragment, so the fragment never
         * reads a list that is still being filled.
         */
        private ArrayList<AppPermission> permissions;

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                // The parser appends into the task's own list on the background thread, and
                // mPermissions gets it only once parsed. Any exception, such as a missing asset or
                // malformed XML, returns false and the error view is shown.
                final InputStream inputStream = getActivity().getAssets().open("permissions.xml");
                try {
                    final AppPermissionParser parser = new AppPermissionParser(getActivity(),
                            permissions);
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
                mPermissions = permissions;
                finalizePermissionLayout();
            } else {
                mLoadingContainer.setVisibility(View.GONE);
                mPermissionContainer.setVisibility(View.GONE);
                mErrorContainer.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so the list exists before
            // the parser receives it and the loading view shows while parsing runs.
            permissions = new ArrayList<AppPermission>();
            mErrorContainer.setVisibility(View.GONE);
            mLoadingContainer.setVisibility(View.VISIBLE);
            mPermissionContainer.setVisibility(View.GONE);
        }

    }

}

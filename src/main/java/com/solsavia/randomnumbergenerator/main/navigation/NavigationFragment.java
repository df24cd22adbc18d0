/*
 * Drawer fragment that lists the navigation items in a RecyclerView, optionally headed by a banner
 * row, above a separate settings button. The selected index comes from the ARGUMENT_INDEX
 * argument, or else from "pref_navigation_index" in the "config" preferences, and every selection
 * change is written back there. A click always closes the drawer through MainActivity, and
 * choosing a different item moves the highlight and reports the choice to MainActivity. The banner
 * occupies adapter position 0, so each conversion between position and index subtracts or adds one
 * while it is shown. The adapter is built in onCreate and attached in onViewCreated.
 */
package com.solsavia.randomnumbergenerator.main.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.main.MainActivity;
import com.solsavia.randomnumbergenerator.main.MainApplication;
import com.solsavia.randomnumbergenerator.settings.Settings;

import java.util.ArrayList;

public class NavigationFragment extends Fragment {

    public static final String TAG = NavigationFragment.class.getSimpleName();
    /**
     * Bundle key for the initially selected index. If it is absent or -1, the stored index is
     * used.
     */
    public static final String ARGUMENT_INDEX = "index";

    private Activity activity;
    private SharedPreferences configPrefs;
    private SharedPreferences prefs;
    private MainApplication application;

    private LinearLayout settingsContainer;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private NavigationAdapter adapter;

    /**
     * Example: newInstance(2) opens with the dice item highlighted, whatever index is stored.
     */
    public static NavigationFragment newInstance(int initialIndex) {
        NavigationFragment fragment = new NavigationFragment();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_INDEX, initialIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without arguments, onCreate falls back to the index stored in the config preferences.
     */
    public static NavigationFragment newInstance() {
        return new NavigationFragment();
    }

    /**
     * A new adapter re-reads the banner and night-mode settings, which the adapter reads only once
     * at construction. Its selection comes from the stored index. This needs onCreateView to have
     * run, because recyclerView is assigned there.
     */
    public void refreshFromSettings() {
        adapter = new NavigationAdapter(Navigation.createNavigationListItems(activity));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        configPrefs = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        application = (MainApplication) activity.getApplication();

        layoutManager = new LinearLayoutManager(activity);


        // -1 marks that no initial index was passed.
        int initialIndex = -1;
        Bundle args = this.getArguments();
        if (args != null)
            initialIndex = args.getInt(ARGUMENT_INDEX, args.getInt(ARGUMENT_INDEX, -1));

        if (initialIndex != -1)
            adapter = new NavigationAdapter(Navigation.createNavigationListItems(activity),
                    initialIndex);
        else
            adapter = new NavigationAdapter(Navigation.createNavigationListItems(activity));
    }

    /**
     * Delegates to the adapter, which also persists the index. It needs onCreate to have run,
     * because the adapter is created there.
     */
    public void setSelectedIndex(int selectedIndex) {
        adapter.selectIndex(selectedIndex);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.navigation_fragment, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.navigation_fragment_recycler);
        settingsContainer = (LinearLayout) view
                .findViewById(R.id.navigation_fragment_button_container_settings);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The host activity is cast to MainActivity, so this fragment only works inside it.
        // Settings is opened before the drawer is closed.
        settingsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) activity).openSettings();
                ((MainActivity) activity).closeDrawer();
            }
        });
    }

    /**
     * When bannerEnabled is true, adapter position 0 is the banner and positions 1..n hold items
     * 0..n-1. Otherwise position and item index are the same.
     */
    private class NavigationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<NavigationItem> items;
        /**
         * True when "pref_banner" is set (it defaults to true) and night mode is not forced on.
         */
        private boolean bannerEnabled;
        /**
         * An item index, not an adapter position.
         */
        private int selectedIndex;

        public NavigationAdapter(ArrayList<NavigationItem> items, int initialIndex) {
            this.items = items;

            bannerEnabled = prefs.getBoolean("pref_banner", true);
            if (Settings.getNightMode(prefs) == AppCompatDelegate.MODE_NIGHT_YES)
                bannerEnabled = false;

            this.selectedIndex = initialIndex;
        }

        public NavigationAdapter(ArrayList<NavigationItem> items) {
            this.items = items;

            bannerEnabled = prefs.getBoolean("pref_banner", true);
            if (Settings.getNightMode(prefs) == AppCompatDelegate.MODE_NIGHT_YES)
                bannerEnabled = false;

            this.selectedIndex = configPrefs.getInt("pref_navigation_index",
                    Navigation.ITEM_NUMBER);
        }

        @Override
        public int getItemViewType(int position) {
            // View type 1 is the banner row and 2 is a navigation item. onCreateViewHolder
            // inflates a different layout for each.
            if (position == 0 && bannerEnabled)
                return 1;
            else
                return 2;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 2) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.navigation_item, parent, false);
                return new NavigationItemViewHolder(view);
            } else if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.navigation_banner, parent, false);
                return new BannerViewHolder(view);
            } else {
                // getItemViewType only yields 1 or 2, so this branch is not reached.
                return null;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Example: with the banner on, position 3 binds items.get(2), the dice item.
            if (holder instanceof NavigationItemViewHolder) {
                // Account for banner
                int modifiedPosition = position;
                if (bannerEnabled)
                    modifiedPosition -= 1;

                ((NavigationItemViewHolder) holder).bind(getItem(modifiedPosition));
            } else {
                ((BannerViewHolder) holder).bind();
            }
        }

        public NavigationItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getItemCount() {
            int itemCount = items.size();
            // With the four items and the banner, the count is 5.
            if (bannerEnabled) itemCount += 1;

            return itemCount;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The drawer closes on every click. Clicking the already selected item returns without
         * notifying MainActivity.
         */
        public void handleItemClick(NavigationItem clickedItem, int clickedIndex) {
            ((MainActivity) activity).closeDrawer();
            if (clickedIndex == selectedIndex)
                return;

            selectIndex(clickedIndex);
            ((MainActivity) activity).onNavigationItemClicked(clickedItem, selectedIndex);
        }

        /**
         * Refreshing both the old and the new row moves the indicator. Example: with the banner
         * on, moving from index 0 to 3 refreshes positions 1 and 4. The index is saved so the
         * constructor without an index restores it later.
         */
        public void selectIndex(int index) {
            int oldSelectedIndex = selectedIndex;
            selectedIndex = index;

            if (bannerEnabled) {
                notifyItemChanged(oldSelectedIndex + 1);
                notifyItemChanged(selectedIndex + 1);
            } else {
                notifyItemChanged(oldSelectedIndex);
                notifyItemChanged(selectedIndex);
            }

            configPrefs.edit().putInt("pref_navigation_index", selectedIndex).apply();
        }

        /**
         * The banner layout shows static content, so bind has nothing to set.
         */
        private class BannerViewHolder extends RecyclerView.ViewHolder {

            private View view;

            public BannerViewHolder(View itemView) {
                super(itemView);
                this.view = itemView;
            }

            public void bind() {

            }
        }

        public class NavigationItemViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            public View self;
            public View indicator;
            public TextView title;
            public ImageView icon;
            public NavigationItem item;

            public NavigationItemViewHolder(View itemView) {
                super(itemView);
                self = itemView;

                title = (TextView) self.findViewById(R.id.navigation_item_text_title);
                icon = (ImageView) self.findViewById(R.id.icon);
                indicator = self.findViewById(R.id.navigation_item_indicator);

                self.setOnClickListener(this);
            }

            /**
             * getAdapterPosition gives the current position. With the banner on, position 1
             * becomes index 0.
             */
            @Override
            public void onClick(View v) {
                // Account for banner
                int itemPosition = getAdapterPosition();
                if (bannerEnabled)
                    itemPosition -= 1;

                handleItemClick(item, itemPosition);
            }

            /**
             * The indicator is shown only on the row whose derived index equals selectedIndex.
             * Every other row gets GONE, so recycled views do not keep a stale highlight.
             */
            public void bind(NavigationItem item) {
                this.item = item;

                title.setText(this.item.getTitle());
                icon.setImageResource(this.item.getIcon());

                // Account for banner
                int itemPosition = getAdapterPosition();
                if (bannerEnabled)
                    itemPosition -= 1;

                // Check if indicator is needed
                if (itemPosition == selectedIndex)
                    indicator.setVisibility(View.VISIBLE);
                else
                    indicator.setVisibility(View.GONE);

            }

        }

    }
}

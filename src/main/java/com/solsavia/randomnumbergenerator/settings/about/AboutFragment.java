/*
 * Shows a list of about entries as a grid in which header entries fill a whole row and other
 * entries take one column each. The entries are parsed from a raw XML resource that a subclass
 * names. Parsing runs in a separate TaskFragment added under a fixed tag, and mItemsTaskListener
 * carries the result back. doInBackground stores the parsed list in the task's data, and
 * onPostExecute builds an ItemAdapter from it and switches the TaskContainer to the content, or to
 * an error view whose button reruns the task. onCreate must run before onCreateView and
 * onViewCreated, since they use the task fragment, activity and adapter it sets up, and onStart
 * decides whether to start the task or deliver a finished result.
 */
package com.solsavia.randomnumbergenerator.settings.about;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.extras.TaskContainer;
import com.solsavia.randomnumbergenerator.extras.TaskFragment;
import com.solsavia.randomnumbergenerator.main.MainApplication;
import com.solsavia.randomnumbergenerator.main.MainLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class AboutFragment extends Fragment {

    public static final String TAG = AboutFragment.class.getSimpleName();
    /**
     * Bundle key that onCreate checks for a restored item list.
     */
    private final String itemsKey = "items";
    /**
     * Tag under which the task fragment is registered with the activity's FragmentManager, so a
     * recreated fragment finds the same task again instead of making a new one.
     */
    private final String taskTag = "task_items";
    /**
     * Two private preference files of the activity, named config and prefs, kept public so
     * subclasses can read them.
     */
    public SharedPreferences mConfig;
    public SharedPreferences mPrefs;
    public Activity mActivity;
    public MainApplication mApplication;
    public LocalBroadcastManager mBroadcastManager;
    private ItemAdapter adapter;
    /**
     * Starts as a LinearLayoutManager in onCreate and is replaced by a GridLayoutManager in
     * onViewCreated before the recycler is given a layout manager.
     */
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private TaskContainer taskContainer;
    /**
     * List from the last successful parse or from restored state; null means there is nothing to
     * show yet, which makes onStart run the task.
     */
    private ArrayList<AboutItem> items;
    private TaskFragment taskFragment;
    /**
     * Callbacks the TaskFragment invokes; only doInBackground and onPostExecute do work, and the
     * other hooks are left empty.
     */
    public TaskFragment.TaskListener mItemsTaskListener = new TaskFragment.TaskListener() {
        @Override
        public void onPreExecute() {
        }

        @Override
        public int doInBackground() {
            ArrayList<AboutItem> parsedItems = new ArrayList<>();

            try {
                // Opens the subclass's raw resource and parses it into parsedItems; any exception
                // while opening, parsing or closing is logged and reported as a failed task.
                InputStream input = AboutFragment.this.getResources().openRawResource(getAboutFragmentResource());

                new AboutParser(AboutFragment.this.mActivity).parse(input, parsedItems);
                input.close();
            } catch (Exception e) {
                MainLog.logException(AboutFragment.this.mActivity, AboutFragment.TAG, e);
                return TaskFragment.RESULT_FAILED;
            }

            // An empty result also counts as failure, so a file with no recognized entries leads
            // to the error view.
            if (!parsedItems.isEmpty()) {
                // Kept in the retained task, so a fragment recreated meanwhile gets the list too.
                HashMap<Integer, Object> data = new HashMap<>();
                // Key 0 is the only slot used, and onPostExecute reads the list back from the same
                // key.
                data.put(0, parsedItems);
                taskFragment.setData(data);
                return TaskFragment.RESULT_OK;
            }

            return TaskFragment.RESULT_FAILED;
        }

        @Override
        public void onProgressUpdate(String message) {
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onPostExecute() {
            // On failure both fields are cleared, so no stale list stays attached and the next
            // onStart runs the task again.
            if (!taskFragment.isSuccessful()) {
                AboutFragment.this.adapter = null;
                AboutFragment.this.items = null;

                taskContainer.switchToError();
            } else {
                // The unchecked cast relies on doInBackground having put an ArrayList of AboutItem
                // under key 0; the adapter gets its own copy of the list, separate from items.
                AboutFragment.this.items = (ArrayList<AboutItem>) taskFragment.getData().get(0);
                AboutFragment.this.adapter = new ItemAdapter(new ArrayList<>(AboutFragment.this.items));
                setAdapterToRecycler();
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity and the objects derived from it are captured once here and reused by the
        // task, the holders and subclasses.
        mActivity = getActivity();
        mConfig = mActivity.getSharedPreferences("config", Context.MODE_PRIVATE);
        mPrefs = mActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        mApplication = (MainApplication) mActivity.getApplication();
        mBroadcastManager = LocalBroadcastManager.getInstance(mActivity);

        FragmentManager fragmentManager = mActivity.getFragmentManager();

        // A fresh start removes any task fragment left under the same tag and adds a new one;
        // commit only schedules the transaction, but the taskFragment reference is usable at once.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            Fragment oldFragment = fragmentManager.findFragmentByTag(taskTag);
            if (oldFragment != null)
                fragmentTransaction.remove(oldFragment);

            taskFragment = TaskFragment.newInstance();

            fragmentTransaction.add(taskFragment, taskTag);
            fragmentTransaction.commit();
        } else {
            // After recreation the existing task fragment is looked up by tag so its running task
            // or stored result is reused; a list is restored only if the bundle holds one under
            // itemsKey.
            if (savedInstanceState.containsKey(itemsKey))
                items = savedInstanceState.getParcelableArrayList(itemsKey);

            taskFragment = (TaskFragment) fragmentManager.findFragmentByTag(taskTag);
        }

        // Binds this instance as the task's listener; onDestroy removes it again.
        taskFragment.setTaskListener(mItemsTaskListener);

        layoutManager = new LinearLayoutManager(mActivity);

        // With a restored list the adapter exists before the view does, and onViewCreated attaches
        // it.
        if (items != null)
            adapter = new ItemAdapter(new ArrayList<>(items));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_fragment, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.about_fragment_recycler);

        // The container is given the root view and its task child; setAdapterToRecycler and the
        // failure path of onPostExecute switch it between content and error.
        taskContainer = new TaskContainer(mActivity,
                inflater,
                (ViewGroup) view,
                (ViewGroup) view.findViewById(R.id.about_fragment_container_task));
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The error state's retry button runs the task again through the same TaskFragment and
        // listener.
        taskContainer.setErrorButtonText(getString(R.string.main_utils_retry));
        taskContainer.setErrorTitle(getString(R.string.about_item_task_error_title));
        taskContainer.setErrorSubtitle(getString(R.string.about_item_task_error_subtitle));
        taskContainer.setErrorImageResource(R.drawable.extra_task_fail);
        taskContainer.setErrorButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                taskFragment.doTask();
            }
        });

        // Column count comes from a resource, and the span lookup gives a header all span columns
        // and each other item one. Example with span 2: header, item, item, header lays out as a
        // full row, a row of two items, then another full row.
        final int span = getResources().getInteger(R.integer.about_fragment_recycler_column);
        layoutManager = new GridLayoutManager(getActivity(), span);

        ((GridLayoutManager) layoutManager).setSpanSizeLookup(
                new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {

                        if (adapter.getItem(position).getIsHeader())
                            return span;

                        return 1;
                    }
                }
        );

        recyclerView.setLayoutManager(layoutManager);

        // If onCreate already built the adapter it is attached now; otherwise onPostExecute
        // attaches it when the task finishes.
        if (adapter != null)
            setAdapterToRecycler();
    }

    /**
     * Adapter over a copy of the parsed list that maps header entries to view type 1 and all other
     * entries to view type 0.
     */
    public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public ArrayList<AboutItem> items;

        public ItemAdapter(ArrayList<AboutItem> items) {
            this.items = items;
        }

        public ArrayList<AboutItem> getItems() {
            return items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View types match getItemViewType: 0 inflates an item card and 1 a header row.
            if (viewType == 0) {
                View view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.about_item, parent, false);
                return new ItemViewHolder(view);
            } else if (viewType == 1) {
                View view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.about_header, parent, false);
                return new HeaderViewHolder(view);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Dispatches on the holder's class rather than on the view type; both bind methods
            // take the item at the same position.
            if (holder instanceof ItemViewHolder)
                ((ItemViewHolder) holder).bind(getItem(position));
            else if (holder instanceof HeaderViewHolder)
                ((HeaderViewHolder) holder).bind(getItem(position));
        }

        public AboutItem getItem(int i) {
            return items.get(i);
        }

        public int getItemViewType(int position) {
            if (items.get(position).getIsHeader())
                return 1;

            return 0;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id.
            return position;
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            public View self;
            public TextView title;
            public ImageView action;
            public AboutItem item;

            public HeaderViewHolder(View itemView) {
                super(itemView);

                self = itemView;

                title = (TextView) itemView.findViewById(R.id.about_header_text_title);
                action = (ImageView) itemView.findViewById(R.id.about_header_image_action);
            }

            public void bind(AboutItem item) {
                this.item = item;

                title.setText(this.item.getTitle());

                // The subclass returns -1 for no icon. The action shows only with an icon and a
                // non-empty intent; otherwise it is hidden, which also clears what a recycled
                // holder kept from an earlier header.
                int icon = AboutFragment.this.getImageResourceForAboutHeader(item);

                if ((icon != -1) && (this.item.getIntent() != null) && (!this.item.getIntent().isEmpty())) {
                    action.setImageResource(icon);
                    action.setVisibility(View.VISIBLE);
                    action.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the holder's item field at click time, so after rebinding the
                            // click reports the header currently shown.
                            AboutFragment.this.onAboutHeaderActionClicked(HeaderViewHolder.this.item);
                        }
                    });
                } else {
                    action.setVisibility(View.GONE);
                }
            }
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public View self;
            public AboutItem item;
            public TextView subTitle;
            public TextView title;
            public ImageView icon;
            private ColorStateList subTitleColors;

            public ItemViewHolder(View itemView) {
                super(itemView);

                self = itemView;

                subTitle = (TextView) itemView.findViewById(R.id.about_item_text_subtitle);
                // The layout's original subtitle colors, captured before any bind recolors the
                // view, so a recycled holder can go back to them.
                subTitleColors = subTitle.getTextColors();
                icon = (ImageView) itemView.findViewById(R.id.about_item_image_icon);
                title = (TextView) itemView.findViewById(R.id.about_item_text_title);

                // Only the card container is clickable. The click passes the bound item and its
                // current adapter position, which is RecyclerView.NO_POSITION (-1) if the holder
                // was removed in the meantime.
                this.self.findViewById(R.id.about_item_container_card).setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                AboutFragment.this.onAboutItemClicked(this.item, getAdapterPosition());
            }

            public void bind(AboutItem item) {
                this.item = item;

                title.setText(this.item.getTitle());
                subTitle.setText(this.item.getSubTitle());
                // Line count is known only after layout, so the check is posted. Subtitles longer
                // than one line switch to the content text color, others keep the layout's color.
                subTitle.post(new Runnable() {
                    @Override
                    public void run() {
                        if (subTitle.getLineCount() > 1)
                            subTitle.setTextColor(ContextCompat.getColor(mActivity, R.color.main_text_content));
                        else
                            subTitle.setTextColor(subTitleColors);
                    }
                });

                // A value of -1 from the subclass hides the icon. The method is called a second
                // time when it returns an icon, so it must give the same value for the same item.
                if (AboutFragment.this.getImageResourceForAboutItem(this.item) != -1) {
                    icon.setImageResource(AboutFragment.this.getImageResourceForAboutItem(item));
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.setVisibility(View.GONE);
                }

                // Called last, so subclass changes to the holder are not overwritten by the
                // default binding above.
                AboutFragment.this.prepViewHolder(this);
            }
        }
    }

    /**
     * Raw resource id of the XML that AboutParser reads in the background task.
     */
    public abstract int getAboutFragmentResource();

    /**
     * Icon for a header's action button, or -1 for none.
     */
    public abstract int getImageResourceForAboutHeader(AboutItem item);

    /**
     * Icon for an item card, or -1 to hide it.
     */
    public abstract int getImageResourceForAboutItem(AboutItem item);

    /**
     * Called from a header's action button, which is shown only for headers with an icon and a
     * non-empty intent.
     */
    public abstract void onAboutHeaderActionClicked(AboutItem item);

    /**
     * Called when an item card is tapped, with the item's current adapter position.
     */
    public abstract void onAboutItemClicked(AboutItem item, int position);

    /**
     * Hook for a subclass to adjust an item holder after each bind.
     */
    public abstract void prepViewHolder(ItemAdapter.ItemViewHolder holder);

    /**
     * Needs the view from onCreateView, since recyclerView and taskContainer are both set there.
     */
    public void setAdapterToRecycler() {
        this.recyclerView.setAdapter(this.adapter);
        taskContainer.switchToContent();
    }

    @Override
    public void onDestroy() {
        // Drops the listener, which refers to this fragment, so the task fragment, found again by
        // tag after recreation, no longer calls back into this instance.
        taskFragment.setTaskListener(null);

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Nothing is done while the task runs, because onPostExecute will arrive through the
        // listener. Otherwise a failed task or a missing list starts the task, and a result whose
        // onPostExecute has not yet been called is delivered now by calling it directly.
        if (!taskFragment.isRunning()) {
            if (!taskFragment.isSuccessful() || (items == null)) {
                taskFragment.doTask();
            } else if (!taskFragment.hasCalledPostExecute()) {
                taskFragment.onPostExecute();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}

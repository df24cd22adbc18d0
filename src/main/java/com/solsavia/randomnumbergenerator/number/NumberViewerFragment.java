/*
 * Draws random integers from the range and ignore list in a NumberParamItem, shows the newest
 * value large, and keeps every draw in a history list whose newest item sits at index 0. A draw
 * happens on a button tap, on first creation, or a chosen number of times after a long press opens
 * a count dialog whose answer comes back as a local broadcast; display setting changes also arrive
 * by broadcast and are re-read from preferences. History items can be swiped away, or selected
 * into a contextual action mode for delete, share and bulk selection. The selected flag lives on
 * each item, so saving the list also saves the selection, and generate uses the history size to
 * tell when no-repeat mode has run out of values.
 */
package com.solsavia.randomnumbergenerator.number;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.database.Database;
import com.solsavia.randomnumbergenerator.extras.AutoResizeTextView;
import com.solsavia.randomnumbergenerator.extras.EditDialog;
import com.solsavia.randomnumbergenerator.main.MainApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Fragment that also serves as the ActionMode.Callback for its own multi-select toolbar, so the
 * adapter and the action mode share this fragment's actionMode field.
 */
public class NumberViewerFragment extends Fragment implements ActionMode.Callback {
    public static final String ARGUMENT_PARAMS = "argument_params";
    public static final String TAG = "NumberViewerFragment";

    public static final String KEY_GENERATED_ITEMS = "items";
    public static final String KEY_ACTIONS = "actions";

    private RecyclerView recycler;
    private GeneratedAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private ItemTouchHelper itemTouchHelper;
    private NumberParamItem params;
    private AutoResizeTextView textValue;
    private ActionMode actionMode;
    private LocalBroadcastManager broadcastManager;
    private Random random;
    private Database database;
    private MainApplication application;
    private Activity activity;
    private CoordinatorLayout coordinatorLayout;
    private SharedPreferences preferences;
    private SharedPreferences configPreferences;
    private Button generateButton;
    private RelativeLayout paramsContainer;
    private RelativeLayout historyContainer;
    private TextView paramsText;

    public static final String TAG_GENERATE_MULTIPLE = "generate_multiple";

    public NumberViewerFragment() {}

    /**
     * Passes the parameters through the arguments Bundle, so they survive recreation; onCreate
     * reads them back under ARGUMENT_PARAMS.
     */
    public static NumberViewerFragment newInstance(NumberParamItem params) {
        final Bundle arguments = new Bundle();
        arguments.putParcelable(ARGUMENT_PARAMS, params);
        final NumberViewerFragment fragment = new NumberViewerFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        configPreferences = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        preferences = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        application = (MainApplication) activity.getApplication();

        setHasOptionsMenu(true);

        broadcastManager = LocalBroadcastManager.getInstance(activity);

        database = ((MainApplication) activity.getApplication()).getDatabase();
        random = new Random();

        // Without arguments the method stops here, before params, the adapter and both receivers
        // are set up.
        final Bundle arguments = getArguments();
        if (arguments == null) return;
        params = arguments.getParcelable(ARGUMENT_PARAMS);

        // On recreation the history comes back from onSaveInstanceState, including each item's
        // selected flag; otherwise the adapter starts with an empty list.
        final ArrayList<NumberGeneratedItem> items = savedInstanceState != null
                ? savedInstanceState.<NumberGeneratedItem>getParcelableArrayList(KEY_GENERATED_ITEMS) : null;

        adapter = new GeneratedAdapter(items == null ? new ArrayList<NumberGeneratedItem>() : items);

        // Both receivers use the local broadcast manager, so only broadcasts sent inside this app
        // reach them; onDestroy unregisters the same two.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.solsavia.randomnumbergenerator.number.NumberViewerDisplay.BROADCAST_EVENT_ACTION");
        broadcastManager.registerReceiver(displayReceiver, filter);
        final IntentFilter multipleFilter = new IntentFilter("com.solsavia.randomnumbergenerator.extras.EditDialog.BROADCAST_ACTION_ERROR");
        broadcastManager.registerReceiver(multipleReceiver, multipleFilter);
    }

    @Override
    public void onDestroy() {
        broadcastManager.unregisterReceiver(displayReceiver);
        broadcastManager.unregisterReceiver(multipleReceiver);
        super.onDestroy();
    }

    /**
     * Handles the count dialog opened by a long press on the generate button. The tag check drops
     * answers meant for other EditDialog users that share the same action.
     */
    private BroadcastReceiver multipleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Bundle bundle = intent.getExtras();
            if (bundle == null) return;
            if (!TAG_GENERATE_MULTIPLE.equals(bundle.getString("tag"))) return;
            if ("com.solsavia.randomnumbergenerator.extras.EditDialog.BROADCAST_ACTION_ERROR".equals(intent.getAction())) {
                final int event = bundle.getInt("event");
                switch (event) {
                    case EditDialog.BROADCAST_EVENT_VALUE_OK:
                        final String value = bundle.getString("value","");
                        // An empty answer shows a snackbar and generates nothing.
                        if (value.isEmpty()) {
                            Snackbar.make(coordinatorLayout, getString(R.string.number_snackbar_content_value_not_empty), Snackbar.LENGTH_SHORT).show();
                            return;
                        }
                        //noinspection ConstantConditions
                        final int numberToGenerate = Integer.parseInt(value);
                        // The count must lie between the two integer resources, inclusive;
                        // anything outside only shows a snackbar.
                        final int numberGenerateMultipleMax = getResources().getInteger(R.integer.number_generate_multiple_max);
                        final int generateMultipleMin = getResources().getInteger(R.integer.number_generate_multiple_min);

                        if (numberToGenerate > numberGenerateMultipleMax || numberToGenerate < generateMultipleMin) {
                            Snackbar.make(coordinatorLayout, getString(R.string.number_snackbar_content_value_not_range), Snackbar.LENGTH_SHORT).show();
                            return;
                        }
                        // Draws the requested count one at a time and stops at the first failed
                        // draw, so asking for 10 with only 4 values left adds 4 and leaves the
                        // no-more-values snackbar showing.
                        for (int i=0;i<numberToGenerate;i++) {
                            if (!generate()) return;
                        }
                        break;
                }
            }
        }
    };

    /**
     * Reacts to changes made in the display dialog by re-reading the matching preference, so the
     * defaults used here must match those in onViewCreated and setTextSize.
     */
    private BroadcastReceiver displayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Bundle bundle = intent.getExtras();
            if (bundle == null) return;
            if ("com.solsavia.randomnumbergenerator.number.NumberViewerDisplay.BROADCAST_EVENT_ACTION".equals(intent.getAction())) {
                switch(bundle.getInt("event")) {
                    case NumberViewerDisplay.BROADCAST_EVENT_VALUE_SHOW_PARAMS:
                        paramsContainer.setVisibility(preferences.getBoolean("pref_number_viewer_show_param", false) ? View.VISIBLE : View.GONE);
                        break;
                    case NumberViewerDisplay.BROADCAST_EVENT_VALUE_SHOW_HISTORY:
                        historyContainer.setVisibility(preferences.getBoolean("pref_number_viewer_show_history", true) ? View.VISIBLE : View.GONE);
                        break;
                    case NumberViewerDisplay.BROADCAST_EVENT_VALUE_TEXT_SIZE:
                        setTextSize();
                        break;
                }
            }
        }
    };

    /**
     * The preference holds the size index as a string, "0" to "5", each mapped to its own
     * dimension resource; any other number leaves the current size unchanged.
     */
    public void setTextSize() {
        final Resources res = getResources();
        switch (Integer.parseInt(preferences.getString("pref_number_viewer_text_size", "0"))) {
            case 0: textValue.setTextSize(res.getDimension(R.dimen.number_viewer_fragment_text_value_text_0)); break;
            case 1: textValue.setTextSize(res.getDimension(R.dimen.number_viewer_fragment_text_value_text_1)); break;
            case 2: textValue.setTextSize(res.getDimension(R.dimen.number_viewer_fragment_text_value_text_2)); break;
            case 3: textValue.setTextSize(res.getDimension(R.dimen.number_viewer_fragment_text_value_text_3)); break;
            case 4: textValue.setTextSize(res.getDimension(R.dimen.number_viewer_fragment_text_value_text_4)); break;
            case 5: textValue.setTextSize(res.getDimension(R.dimen.number_viewer_fragment_text_value_text_5)); break;
        }
    }

    /**
     * Only a fresh start draws a first number; after recreation the restored history already holds
     * the last value shown.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) return;
        generate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Looks up every view this fragment touches later, so the receivers and menu handlers
        // depend on this having run.
        final View v = inflater.inflate(R.layout.number_viewer_fragment, container, false);
        recycler = (RecyclerView) v.findViewById(R.id.number_viewer_fragment_recycler);
        generateButton = (Button) v.findViewById(R.id.number_viewer_fragment_button_generate);
        textValue = (AutoResizeTextView) v.findViewById(R.id.number_viewer_fragment_text_value);
        paramsContainer = (RelativeLayout) v.findViewById(R.id.number_viewer_fragment_container_params);
        historyContainer = (RelativeLayout) v.findViewById(R.id.number_viewer_fragment_container_history);
        paramsText = (TextView) v.findViewById(R.id.number_viewer_fragment_text_params);
        coordinatorLayout = (CoordinatorLayout) v.findViewById(R.id.number_viewer_fragment_coordinator_generate);

        // The linear manager made here is replaced by a grid manager in onViewCreated before
        // anything is attached to the recycler.
        final ItemTouchHelper.Callback callback = new GeneratedItemTouchHelperCallback();
        layoutManager = new LinearLayoutManager(activity);
        itemTouchHelper = new ItemTouchHelper(callback);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The grid's column count comes from an integer resource.
        layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.number_param_recycler_ignore_column));

        recycler.setLayoutManager(layoutManager);
        itemTouchHelper.attachToRecyclerView(recycler);

        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generate();
            }
        });

        // A long press opens the count dialog with "1" filled in; its answer reaches
        // multipleReceiver through the TAG_GENERATE_MULTIPLE tag.
        generateButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final EditDialog d = EditDialog.newInstance(getString(R.string.number_dialog_title_generate_muultiple)
                        , getString(R.string.number_dialog_summary_generate_muultiple), "1", TAG_GENERATE_MULTIPLE, null, true);
                d.show(getChildFragmentManager(), TAG_GENERATE_MULTIPLE);
                return true;
            }
        });

        recycler.setAdapter(adapter);

        // Restores the big value from the newest history item, which addItem always places at
        // index 0.
        if (adapter.getItems().size() > 0)
            textValue.setText(String.valueOf(adapter.getItems().get(0).getNumber()));

        setTextSize();

        // Reopens the action mode if it was open when state was saved, titled with the count of
        // items still flagged as selected.
        if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_ACTIONS, false))
            refreshActionMode(adapter.getSelectedCount());

        // Builds the ignored list as text, for example ignored 3 and 15 give "{3, 15}" and no
        // ignored numbers give "{}".
        final StringBuilder ignoredSb = new StringBuilder();
        ignoredSb.append("{");
        for (int i=0;i<params.getIgnored().size();i++) {
            ignoredSb.append(params.getIgnored().get(i).getNumber());
            ignoredSb.append(i == params.getIgnored().size() - 1 ? "" : ", ");
        }
        ignoredSb.append("}");

        // The history shows by default and the parameter panel is hidden by default, the same
        // defaults displayReceiver uses.
        historyContainer.setVisibility(preferences.getBoolean("pref_number_viewer_show_history", true) ? View.VISIBLE : View.GONE);
        paramsContainer.setVisibility(preferences.getBoolean("pref_number_viewer_show_param", false) ? View.VISIBLE : View.GONE);
        paramsText.setText(String.format(getString(R.string.number_viewer_text_params), String.valueOf(params.getMax()), String.valueOf(params.getMin()), String.valueOf(params.isRepeat()), ignoredSb.toString()));
    }

    /**
     * Single entry point for keeping the action mode in step with the selection. A count of zero
     * finishes the mode, and onDestroyActionMode then clears the field; a positive count starts
     * the mode through the activity when none is open and puts the count in the title.
     */
    public void refreshActionMode(int checked) {
        if (checked == 0) {
            if (actionMode != null)
                actionMode.finish();
            return;
        }

        if (actionMode == null)
            actionMode = ((NumberViewerActivity) activity).startToolbarActionMode(this);

        actionMode.setTitle(String.valueOf(checked));
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.number_generated_multi_item, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the menu set up in onCreateActionMode is left unchanged.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            // Deleting frees values, so the generate button, disabled once no value was left, is
            // enabled again.
            case R.id.number_menu_item_delete:
                final ArrayList<NumberGeneratedItem> selected = adapter.getSelectedItems();
                adapter.removeItems(selected);
                generateButton.setEnabled(true);
                return true;
            case R.id.number_menu_item_select_all:
                adapter.selectAll(true);
                return true;
            case R.id.number_menu_item_select_inverted:
                adapter.selectInverted();
                return true;
            case R.id.number_menu_item_share:
                final ArrayList<NumberGeneratedItem> selectedItems = adapter.getSelectedItems();

                NumberUtils.shareGeneratedItem(activity, preferences, selectedItems, params);

                return true;
        }
        return false;
    }

    /**
     * Runs whenever the mode ends, whether from refreshActionMode or the toolbar's close button;
     * it clears every selection and tells the activity the mode is gone.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        adapter.selectAll(false);
        actionMode = null;
        ((NumberViewerActivity) activity).setActionModeToNull();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.number_viewer_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Clearing empties the history through animateTo, which replaces the list wholesale,
            // blanks the shown value and re-enables the button.
            case R.id.number_menu_item_clear:
                adapter.animateTo(new ArrayList<NumberGeneratedItem>());
                textValue.setText("");
                generateButton.setEnabled(true);
                return true;
            case R.id.number_menu_item_display:
                final NumberViewerDisplay d = NumberViewerDisplay.newInstance();
                //noinspection ConstantConditions
                d.show(((NumberViewerActivity) activity).getSupportFragmentManager(), d.getTag());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the live adapter list itself, along with whether the action mode was open, for
     * onCreate and onViewCreated to restore.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putBoolean(KEY_ACTIONS, actionMode != null);
        outState.putParcelableArrayList(KEY_GENERATED_ITEMS,adapter.getItems());
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns a value from min to max inclusive. With min 1 and max 10, nextInt(10) yields 0 to 9,
     * and adding 1 gives 1 to 10. max below min makes the bound zero or negative, which makes
     * nextInt throw IllegalArgumentException.
     */
    public int getRandomNumber() {
        return (random.nextInt(params.getMax() - params.getMin() + 1) + params.getMin());
    }

    public boolean checkForAllNumsUsed() {
        // Counts the values still drawable: the size of the range minus each ignored number that
        // lies inside it. With min 1, max 10 and ignored {3, 15}, that is 10 - 1 = 9, so this
        // returns true once the history holds 9 items. In repeat mode the history does not count,
        // so this is true only when every value in the range is ignored.
        int remainingValueCount = params.getMax() - params.getMin() + 1;

        for (int i=0;i<params.getIgnored().size();i++) {
            final int ign = params.getIgnored().get(i).getNumber();
            if (ign >= params.getMin() && ign <= params.getMax())
                remainingValueCount -= 1;
        }

        return (remainingValueCount - (params.isRepeat() ? 0 : adapter.getItems().size())) <= 0;
    }

    /**
     * Adds one number to the front of the history and shows it. Returns false only when no allowed
     * value is left: every value in the range is ignored, or no-repeat mode has used up the rest; in
     * that case the button is disabled until items are cleared, swiped or deleted.
     */
    public boolean generate() {
        int r;
        boolean canAdd;
        NumberGeneratedItem item = null;
        // Repeat mode with at least one allowed value: draws until the value is not on the ignore
        // list. The check beforehand ensures an allowed value exists, so the loop ends.
        if (params.isRepeat() && !checkForAllNumsUsed()) {
            do {
                r = getRandomNumber();
                canAdd = true;
                for (int i = 0; i < params.getIgnored().size(); i++) {
                    if (params.getIgnored().get(i).getNumber() == r) {
                        canAdd = false;
                        break;
                    }
                }
                if (canAdd) {
                    item = new NumberGeneratedItem();
                    item.setId(UUID.randomUUID().toString());
                    item.setNumber(r);
                    adapter.addItem(item);
                    break;
                }
            } while(true);
        } else {
            // Reached in no-repeat mode, or in repeat mode when every value is ignored; with
            // nothing left it offers a Clear action and disables the button until space is freed.
            if (checkForAllNumsUsed()) {
                Snackbar.make(coordinatorLayout, R.string.number_snackbar_content_no_more_combinations, Snackbar.LENGTH_SHORT)
                        .setAction(getString(R.string.number_snackbar_action_clear), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                adapter.animateTo(new ArrayList<NumberGeneratedItem>());
                                textValue.setText("");
                                generateButton.setEnabled(true);
                            }
                        }).show();
                generateButton.setEnabled(false);
                return false;
            } else {
                // No-repeat mode: rejects values that are ignored or already in the history, so
                // draws take longer as the history nears the count of allowed values. With range 1
                // to 10 and 8 values used, each try has a 2 in 10 chance.
                do {
                    r = getRandomNumber();
                    canAdd = true;
                    for (int i = 0; i < params.getIgnored().size(); i++) {
                        if (params.getIgnored().get(i).getNumber() == r) {
                            canAdd = false;
                            break;
                        }
                    }
                    if (canAdd) {
                        for (int j = 0; j < adapter.getItems().size(); j++) {
                            if (adapter.getItems().get(j).getNumber() == r) {
                                canAdd = false;
                                break;
                            }
                        }
                        if (canAdd) {
                            item = new NumberGeneratedItem();
                            item.setId(UUID.randomUUID().toString());
                            item.setNumber(r);
                            adapter.addItem(item);
                            break;
                        }
                    }
                } while(true);
            }
        }
        // Both loops assign r before breaking, so the value shown is the one just added at the
        // front of the list.
        textValue.setText(String.valueOf(r));
        return true;
    }

    /**
     * Lets a history item be swiped off to either side; long-press dragging is off, and the long
     * press is left to the selection handler.
     */
    public class GeneratedItemTouchHelperCallback extends ItemTouchHelper.Callback {

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder,
                              final RecyclerView.ViewHolder target) {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        /**
         * Removing by swipe frees a value in no-repeat mode, so the button is enabled again.
         */
        @Override
        public void onSwiped(final RecyclerView.ViewHolder viewHolder, int swipeDir) {
            final NumberGeneratedItem item = adapter.getItem(viewHolder.getAdapterPosition());
            adapter.removeItem(item);
            generateButton.setEnabled(true);
        }
    }

    /**
     * Holds the history list and each item's selected flag; the fragment reads and saves this same
     * list, so changes here are what gets saved.
     */
    public class GeneratedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<NumberGeneratedItem> items;

        public GeneratedAdapter(final ArrayList<NumberGeneratedItem> srcItems) {
            items = srcItems;
        }

        /**
         * Returns the live list, not a copy; callers that change it bypass the adapter's change
         * notifications.
         */
        public ArrayList<NumberGeneratedItem> getItems() {
            return items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View v = inflater.inflate(R.layout.number_generated_item, parent, false);
            return new GeneratedItemViewHolder(v);
        }

        /**
         * Uses the position as the id, so ids shift whenever items are inserted or removed.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            ((GeneratedItemViewHolder) holder).bind(getItem(position));
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        public NumberGeneratedItem getItem(final int position) {
            return items.get(position);
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Starts a drag through the fragment's touch helper.
         */
        public void onStartDrag(final RecyclerView.ViewHolder holder) {
            itemTouchHelper.startDrag(holder);
        }

        /**
         * Flags or clears every item, notifying only those whose flag changes, then passes the
         * full count, or zero, to refreshActionMode.
         */
        public void selectAll(boolean select) {
            for (int i=0;i<items.size();i++) {
                if (items.get(i).isSelected() != select)
                    setSelected(i, select);
            }
            refreshActionMode(select ? getItemCount() : 0);
        }

        public ArrayList<NumberGeneratedItem> getSelectedItems() {
            final ArrayList<NumberGeneratedItem> selected = new ArrayList<>();
            for (NumberGeneratedItem i : items)
                if (i.isSelected()) selected.add(i);
            return selected;
        }

        /**
         * Flips every item's flag and counts how many end up selected, so inverting a full
         * selection reaches zero and finishes the action mode.
         */
        public void selectInverted() {
            int nowSelected = 0;
            for (int i=0;i<items.size();i++) {
                final NumberGeneratedItem item = items.get(i);
                final boolean selected = !item.isSelected();
                setSelected(i, selected);
                if (selected) nowSelected++;
            }
            refreshActionMode(nowSelected);
        }

        public int getSelectedCount() {
            int checked = 0;
            for (NumberGeneratedItem i : items) {
                if (i.isSelected()) checked++;
            }
            return checked;
        }

        /**
         * Changing an item's flag alone does not update its row; notifyItemChanged makes the
         * holder rebind and redraw its background colour.
         */
        public void setSelected(int position, boolean selected) {
            items.get(position).setSelected(selected);
            notifyItemChanged(position);
        }

        public class GeneratedItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            public NumberGeneratedItem item;
            public View foreground;
            public TextView number;
            public View self;

            public GeneratedItemViewHolder(final View v) {
                super(v);
                self = v;
                foreground = v.findViewById(R.id.number_generated_item_foreground);
                number = (TextView) v.findViewById(R.id.number_generated_item_text_num);
                self.setOnClickListener(this);
                self.setOnLongClickListener(this);
            }

            /**
             * The foreground overlay is transparent for unselected items and takes the selection
             * colour for selected ones.
             */
            public void bind(final NumberGeneratedItem item) {
                this.item = item;
                number.setText(String.valueOf(this.item.getNumber()));
                foreground.setBackgroundColor(ContextCompat.getColor(activity, !this.item.isSelected() ? R.color.main_transparent : R.color.number_generated_item_foreground_selected));
            }

            @Override
            public boolean onLongClick(final View v) {
                return onItemLongClick(item, getAdapterPosition());
            }

            @Override
            public void onClick(final View v) {
                onItemClicked(this, getAdapterPosition());
            }
        }

        /**
         * A plain tap only toggles selection while the action mode is open; outside it, taps do
         * nothing.
         */
        public void onItemClicked(final GeneratedItemViewHolder holder, final int position) {
            if (actionMode == null) return;
            setSelected(position, !holder.item.isSelected());
            refreshActionMode(getSelectedCount());
        }

        /**
         * A long press toggles the item, and when that selects it, also selects every item between
         * it and the nearest selected item on one side. top is the nearest selected index above
         * the position and bot the nearest below.
         */
        public boolean onItemLongClick(final NumberGeneratedItem item, int position) {
            setSelected(position, !item.isSelected());
            if (items.get(position).isSelected()) {
                int top = -1;
                for (int i=position+1;i<items.size();i++) {
                    if (items.get(i).isSelected()) {
                        top = i;
                        break;
                    }
                }

                int bot = -1;
                for (int i=position-1;i>=0;i--) {
                    if (items.get(i).isSelected()) {
                        bot = i;
                        break;
                    }
                }

                // With both neighbours found, the nearer side wins and a tie goes to bot. For
                // position 5 with bot 1 and top 7, distTop is -4 and distBot is -2, so top wins
                // and index 6 is filled. For bot 2 and top 8 both are -3, so indexes 4 and 3 are
                // filled. With neither found, the fill loops do nothing.
                boolean selTop = true;
                if (bot == -1 && top != -1)
                    selTop = true;
                else if (top == -1 && bot != -1)
                    selTop = false;
                else if (bot != -1 && top != -1) {
                    final int distTop = bot - position;
                    final int distBot = position - top;
                    selTop = distTop < distBot;
                }

                // fill the gap up to the nearest selected item in the chosen direction
                if (selTop) {
                    for (int i=position+1;i<top;i++) {
                        setSelected(i, true);
                    }
                } else {
                    for (int i=position-1;i>bot;i--) {
                        setSelected(i, true);
                    }
                }
            }
            refreshActionMode(getSelectedCount());
            return true;
        }

        /**
         * Each item is looked up by indexOf, removed and notified one at a time, so later indexes
         * are found after earlier removals. The action mode is refreshed only when it is open and
         * a selected item was removed.
         */
        public void removeItems(final ArrayList<NumberGeneratedItem> srcItems) {
            boolean checkAfter = false;
            for (int i=0;i<srcItems.size();i++) {
                final NumberGeneratedItem item = srcItems.get(i);
                final int itemPos = items.indexOf(item);
                if (itemPos != -1) {
                    items.remove(itemPos);
                    notifyItemRemoved(itemPos);
                    if (item.isSelected() && !checkAfter)
                        checkAfter = true;
                }
            }
            if (actionMode == null || !checkAfter) return;
            refreshActionMode(getSelectedCount());
        }

        public void removeItem(final NumberGeneratedItem item) {
            removeItems(NumberUtils.getGeneratedItemAsArrayList(item));
        }

        /**
         * Adopts the given list itself as the adapter's backing list and redraws everything.
         */
        public void setItems(final ArrayList<NumberGeneratedItem> newItems) {
            items = newItems;
            notifyDataSetChanged();
        }

        /**
         * Newest first: every draw goes to index 0, which generate and onViewCreated rely on.
         */
        public void addItem(final NumberGeneratedItem item) {
            items.add(0, item);
            notifyItemInserted(0);
        }

        /**
         * With either list empty the new list is adopted wholesale. Otherwise the current list is
         * changed in place in three steps: drop items not in the target, insert missing ones at
         * their target index, then move the rest, so the RecyclerView can animate each change.
         */
        public void animateTo(final ArrayList<NumberGeneratedItem> srcItems) {
            if (srcItems.isEmpty() || items.isEmpty())
                setItems(srcItems);
            else {
                removeAbsentItems(srcItems);
                insertMissingItems(srcItems);
                reorderItems(srcItems);
            }
        }

        /**
         * Walks from the end so each removal leaves the indexes still to be checked unchanged.
         */
        private void removeAbsentItems(final List<NumberGeneratedItem> newItems) {
            for (int i = items.size() - 1; i >= 0; i--) {
                final NumberGeneratedItem item = items.get(i);
                if (!newItems.contains(item)) {
                    items.remove(i);
                    notifyItemRemoved(i);
                }
            }
        }

        /**
         * Moves each target item to its target index, working from the last target position back
         * to the first.
         */
        private void reorderItems(final List<NumberGeneratedItem> newItems) {
            for (int toPos = newItems.size() - 1; toPos >= 0; toPos--) {
                final NumberGeneratedItem item = newItems.get(toPos);
                final int fromPos = items.indexOf(item);
                if (fromPos >= 0 && fromPos != toPos) {
                    final NumberGeneratedItem movedItem = items.remove(fromPos);
                    items.add(toPos, movedItem);
                    notifyItemMoved(fromPos, toPos);
                }
            }
        }

        /**
         * Inserting at index i assumes the items before i already match the target, which holds
         * once the absent items are gone.
         */
        private void insertMissingItems(final List<NumberGeneratedItem> newItems) {
            final int itemCount = newItems.size();
            for (int i = 0; i < itemCount; i++) {
                final NumberGeneratedItem item = newItems.get(i);
                if (!items.contains(item)) {
                    items.add(i, item);
                    notifyItemInserted(i);
                }
            }
        }

        /**
         * Inserts each item at the place Collections.binarySearch gives: a result of -3 means no
         * match and an insertion point of 2. The order is kept only if the list is already sorted
         * by the items' own comparison. The action mode is refreshed only if an added item arrives
         * already selected.
         */
        public void addItems(final ArrayList<NumberGeneratedItem> srcItems) {
            final boolean empty = items.isEmpty();
            boolean emptySelect = false;
            for (int i=0;i<srcItems.size();i++) {
                final NumberGeneratedItem item = srcItems.get(i);
                if (item.isSelected() && !emptySelect)
                    emptySelect = true;
                int pos = Collections.binarySearch(items, item);
                if (pos < 0) pos = -pos - 1;
                items.add(pos, item);
                notifyItemInserted(pos);
            }
            if (emptySelect)
                refreshActionMode(getSelectedCount());
        }
    }
}

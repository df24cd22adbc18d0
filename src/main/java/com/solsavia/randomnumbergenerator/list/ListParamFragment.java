/*
 * Edits saved lists of text entries: the user picks a saved list in a spinner, renames it, toggles
 * repeat, adds or removes entries, and opens a viewer with the current list. On a fresh create the
 * working list is rebuilt from the "prefs" store, and a TaskFragment loads all saved lists from
 * the Database; its onPostExecute fills the spinner and restores the index kept in the "config"
 * store. Each edit changes currentParam, is mirrored into the matching paramItems element by
 * updateItems, and is then saved by updateCurrentParam to prefs and/or sent to the ListTransaction
 * service as an add, update or delete event. The inner MasterAdapter shows currentParam's entries
 * and drives a multi-select action mode through refreshActionMode.
 */
package com.solsavia.randomnumbergenerator.list;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.database.Database;
import com.solsavia.randomnumbergenerator.extras.Spinner;
import com.solsavia.randomnumbergenerator.extras.TaskFragment;
import com.solsavia.randomnumbergenerator.main.MainActivity;
import com.solsavia.randomnumbergenerator.main.MainApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the ActionMode.Callback for the toolbar action mode that MainActivity starts on its
 * behalf when entries are selected.
 */
public class ListParamFragment extends Fragment implements ActionMode.Callback {
    public static final String TAG = ListParamFragment.class.getSimpleName();

    /**
     * Tag used to find the task fragment in the activity's FragmentManager, so a recreated
     * fragment reattaches to the same task.
     */
    public static final String TAG_TASK = "headphone_task_items";
    /**
     * Key in the task fragment's result map under which the sorted list of saved lists is stored.
     */
    public static final int COLUMN_ITEMS = 0;
    /**
     * Bundle keys written in onSaveInstanceState: the parcelled working list and whether an action
     * mode was active.
     */
    public static final String KEY_SELECTED = "selected";
    public static final String KEY_ACTIONS = "actions";

    /**
     * prefs holds the fields of the working list; configPrefs holds the spinner index of the
     * selected saved list.
     */
    private SharedPreferences prefs;
    private SharedPreferences configPrefs;
    private SwitchCompat repeatSwitch;

    private Database database;
    private Spinner savedSpinner;
    private MenuItem deleteMenuItem;
    private TaskFragment taskFragment;
    private RecyclerView masterRecycler;
    private ActionMode actionMode;
    private TextInputEditText nameInput;
    private Button addMasterButton;
    private TextInputEditText addMasterInput;
    private Button generateButton;
    private CoordinatorLayout coordinatorLayout;

    private TextInputLayout addMasterInputLayout;
    private TextInputLayout nameInputLayout;

    private MasterAdapter masterAdapter;
    /**
     * All saved lists, or null until a load succeeds. Index i matches spinner position i, and the
     * spinner has one extra trailing "Add" row at position size().
     */
    private ArrayList<ListParamItem> paramItems;
    private ItemTouchHelper itemTouchHelper;

    private LocalBroadcastManager localBroadcastManager;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Working list being edited. Selecting a saved list copies its fields into this object instead
     * of replacing it, so listeners holding it stay valid.
     */
    private ListParamItem currentParam;

    private Activity activity;
    private MainApplication mainApplication;

    public ListParamFragment() {
    }

    public static ListParamFragment newInstance() {
        ListParamFragment fragment = new ListParamFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        configPrefs = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        mainApplication = (MainApplication) activity.getApplication();
        setHasOptionsMenu(true);

        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        database = ((MainApplication) activity.getApplication()).getDatabase();

        FragmentManager fm = activity.getFragmentManager();

        // On a fresh create, any leftover task fragment under TAG_TASK is removed and a new one is
        // added, so a new load runs. On recreation the one found by tag is reused, keeping its
        // running state and data.
        if (savedInstanceState == null) {
            FragmentTransaction ft = fm.beginTransaction();

            Fragment oldTaskFrag = fm.findFragmentByTag(TAG_TASK);
            if (oldTaskFrag != null) {
                ft.remove(oldTaskFrag);
            }

            TaskFragment taskFrag = TaskFragment.newInstance();
            ft.add(taskFrag, TAG_TASK);
            ft.commit();

            taskFragment = taskFrag;
        } else {
            taskFragment = (TaskFragment) fm.findFragmentByTag(TAG_TASK);
        }

        // If an earlier load has already succeeded, its result is taken now so onViewCreated can
        // fill the spinner before onPostExecute runs.
        if (taskFragment.isSuccessful()) {
            HashMap<Integer, Object> data = taskFragment.getData();
            paramItems = (ArrayList<ListParamItem>) data.get(COLUMN_ITEMS);
        }

        // A fresh start rebuilds the working list from "prefs", using the given defaults for
        // missing keys, and parses the entries from their stored string. On recreation the copy
        // parcelled in onSaveInstanceState is used instead.
        if (savedInstanceState == null) {
            currentParam = new ListParamItem();
            currentParam.setName(prefs.getString("pref_list_param_name", "Default"));
            currentParam.setId(prefs.getString("pref_list_param_id", "987765"));
            currentParam.setRepeat(prefs.getBoolean("pref_list_param_repeat", true));
            currentParam.setEntries(ListUtils.getEntriesListFromString(prefs.getString("pref_list_param_ignore", "{}")));
        } else {
            currentParam = savedInstanceState.getParcelable(KEY_SELECTED);
        }

        masterAdapter = new MasterAdapter(currentParam.getEntries());
        // The listener is set only after taskFragment is assigned in either branch. onDestroy
        // clears it so the task cannot call back into a destroyed fragment.
        taskFragment.setTaskListener(mItemTaskListener);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solsavia.randomnumbergenerator.list.ListTransaction.BROADCAST_ACTION_ERROR");
        intentFilter.addAction("com.solsavia.randomnumbergenerator.list.ListTransaction.BROADCAST_ACTION_START");
        intentFilter.addAction("com.solsavia.randomnumbergenerator.list.ListTransaction.BROADCAST_ACTION_END");

        // Registered for the fragment's whole lifetime and unregistered in onDestroy, not tied to
        // visibility.
        localBroadcastManager.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A load is started only when none is running and there is no successful result with
        // loaded items. A result that succeeded but whose onPostExecute was never delivered is
        // delivered here. A result that succeeded and was already delivered leaves the fragment
        // unchanged.
        if (!taskFragment.isRunning()) {
            if (taskFragment.isSuccessful() && paramItems != null) {
                if (!taskFragment.hasCalledPostExecute()) {
                    taskFragment.onPostExecute();

                    return;
                }
            } else {
                taskFragment.doTask();
            }
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // An intent without extras is dropped, including an error broadcast.
            if (extras == null) {
                return;
            }

            String action = intent.getAction();

            // Any error from ListTransaction is shown as a short toast, and nothing else changes.
            if ("com.solsavia.randomnumbergenerator.list.ListTransaction.BROADCAST_ACTION_ERROR".equals(action)) {
                Toast.makeText(activity, R.string.list_toast_message_error_from_database,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            ArrayList<ListParamItem> items = extras.getParcelableArrayList("items");
            ArrayList<ListParamItem> failedItems = extras.getParcelableArrayList("failed_items");
            int event = extras.getInt("event");

            if ("com.solsavia.randomnumbergenerator.list.ListTransaction.BROADCAST_ACTION_START".equals(action)) {
                switch (event) {
                    default:
                        break;
                }
            }
        }
    };

    public void refreshFromSettings() {


    }

    /**
     * Zero selections finish the mode, and onDestroyActionMode then clears the state. Otherwise
     * the mode is started lazily through MainActivity, and the count becomes the title; for
     * example, three selected entries show "3".
     */
    public void refreshActionMode(int numSelected) {
        if (numSelected == 0) {
            if (actionMode != null) {
                actionMode.finish();
            }

            return;
        }

        if (actionMode == null) {
            MainActivity activity = (MainActivity) this.activity;
            actionMode = activity.startToolbarActionMode(this);
        }

        actionMode.setTitle(String.valueOf(numSelected));
    }

    /***** General methods *****/

    public void updateItems() {
        // Finds the saved list equal to currentParam and copies the working fields into it, so
        // spinner names and later selections see the edits. Does nothing before loading, or when
        // no match exists.
        if (paramItems == null) {
            return;
        }

        int index = paramItems.indexOf(currentParam);
        if (index != -1) {
            ListParamItem paramItem = paramItems.get(index);
            paramItem.copy(currentParam);
        }
    }

    public TaskFragment.TaskListener mItemTaskListener = new TaskFragment.TaskListener() {
        @Override
        public void onPreExecute() {

        }

        @Override
        public int doInBackground() {
            HashMap<Integer, Object> map = new HashMap<>();

            // Opens the database on demand, because the task may run before anything else has
            // opened it.
            if (!database.isOpen()) {
                database.open();
            }

            ArrayList<ListParamItem> items = database.getAllListParamItems();
            // When nothing is stored yet, a default list is created and persisted, so the spinner
            // has at least one real list besides "Add".
            if (items.isEmpty()) {
                ListParamItem paramItem = new ListParamItem();
                database.addListParamItem(paramItem);
                items.add(paramItem);
            }

            // Sorted by ListParamItem's natural order. The index saved in configPrefs refers to a
            // position in this order.
            Collections.sort(items);

            map.put(COLUMN_ITEMS, items);
            taskFragment.setData(map);

            // Always reports success once the items are stored in the task's data map.
            return TaskFragment.RESULT_OK;
        }

        @Override
        public void onProgressUpdate(String message) {

        }

        @Override
        public void onCancelled() {

        }

        @Override
        public void onPostExecute() {
            // Any selection refers to the entries shown before the reload, so an open action mode
            // is closed first.
            if (actionMode != null) {
                actionMode.finish();
            }

            // On failure the stale result is discarded and the spinner shows only the "Add" row.
            // Deleting is hidden because there is no list to delete.
            if (!taskFragment.isSuccessful()) {
                paramItems = null;
                taskFragment.resetData();
                savedSpinner.setAdapter(getItemsSaveAdapter());
                savedSpinner.programmaticallySetPosition(0, false);

                if (deleteMenuItem != null) {
                    deleteMenuItem.setVisible(false);
                }

                return;
            }

            HashMap<Integer, Object> resultData = taskFragment.getData();
            paramItems = (ArrayList<ListParamItem>) resultData.get(COLUMN_ITEMS);

            savedSpinner.setAdapter(getItemsSaveAdapter());

            // Restores the last selected position, defaulting to the first list when nothing is
            // saved.
            int index = configPrefs.getInt("pref_list_param_key_index", 0);
            savedSpinner.programmaticallySetPosition(index, false);

            if (deleteMenuItem != null) {
                // Delete is offered only when more than one list exists, so the menu can never
                // remove the last one.
                deleteMenuItem.setVisible(paramItems.size() > 1);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.list_param_fragment, container, false);

        // The swipe-to-remove callback is wrapped here and attached in onViewCreated, after the
        // recycler has its layout manager.
        final MasterItemTouchHelperCallback callback = new MasterItemTouchHelperCallback();

        masterRecycler = (RecyclerView) view.findViewById(R.id.list_param_fragment_master_recycler);
        generateButton = (Button) view.findViewById(R.id.list_param_fragment_button_generate);
        addMasterButton = (Button) view.findViewById(R.id.list_param_fragment_button_add_master);

        addMasterInput = (TextInputEditText) view.findViewById(R.id.list_param_fragment_text_input_edit_text_add_master);
        nameInput = (TextInputEditText) view.findViewById(R.id.list_param_fragment_text_input_edit_text_name);

        addMasterInputLayout = (TextInputLayout) view.findViewById(R.id.list_param_fragment_text_input_layout_add_master);
        nameInputLayout = (TextInputLayout) view.findViewById(R.id.list_param_fragment_text_input_layout_name);

        savedSpinner = (Spinner) view.findViewById(R.id.list_param_fragment_spinner_saved);
        repeatSwitch = (SwitchCompat) view.findViewById(R.id.list_param_fragment_switch_repeat);

        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.list_param_fragment_coordinator_generate);

        itemTouchHelper = new ItemTouchHelper(callback);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        addMasterInputLayout.setHint(getString(R.string.list_param_input_layout_add_master_hint));
        nameInputLayout.setHint(getString(R.string.list_param_input_layout_name_hint));

        // The last spinner row creates a new list. Any other row copies that saved list into the
        // working list, remembers the index, refreshes the views and writes prefs without a
        // service update, since the stored list is unchanged. Example: with 3 lists the adapter
        // count is 4, so position 3 calls addParam.
        savedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                if (paramItems == null) {
                    return;
                }

                // Position equal to size() is the "Add" row and is handled by the next check, so
                // only larger positions are rejected.
                if (position > paramItems.size()) {
                    return;
                }

                if (position == savedSpinner.getAdapter().getCount() - 1) {
                    addParam();
                } else {
                    currentParam.copy(paramItems.get(position));
                    configPrefs.edit().putInt("pref_list_param_key_index", position).apply();
                    updateUi();
                    updateCurrentParam(false, true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        addMasterInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The add button tracks whether the input holds text. The same rule is applied
                // once at 437 for the initial state.
                String input = addMasterInput.getText().toString();
                addMasterButton.setEnabled(!input.isEmpty());
            }
        });

        addMasterInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter adds an entry, so one press adds once. Other keys
                // return false and keep their normal handling.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }

                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    addMasterItem();
                    return true;
                }

                return false;
            }
        });

        nameInput.addTextChangedListener(mNameTextWatcher);

        // The column count comes from resources, so it can vary with the device configuration.
        layoutManager = new GridLayoutManager(getActivity(),
                getResources().getInteger(R.integer.list_param_recycler_master_column));
        masterRecycler.setLayoutManager(layoutManager);

        itemTouchHelper.attachToRecyclerView(masterRecycler);

        addMasterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addMasterItem();
            }
        });

        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generate();
            }
        });

        repeatSwitch.setOnCheckedChangeListener(mRepeatCheckListener);
        masterRecycler.setAdapter(masterAdapter);

        String input = addMasterInput.getText().toString();
        addMasterButton.setEnabled(!input.isEmpty());

        // this might be redundant as it's done on post execute
        if (paramItems != null) {
            savedSpinner.setAdapter(getItemsSaveAdapter());
        }
    }

    /**
     * Creates an empty list with a time-based id and inserts a separate copy at the front of
     * paramItems, so later edits reach the stored copy only through updateItems. The service is
     * asked to add it, the spinner is rebuilt and moved to position 0, and that index is saved.
     * The views are refreshed and prefs written without an update event, because the add event
     * already carries the new list.
     */
    public void addParam() {
        currentParam = new ListParamItem();
        currentParam.setId(String.valueOf(System.currentTimeMillis()));
        currentParam.setEntries(new ArrayList<ListEntryItem>());
        paramItems.add(0, new ListParamItem(currentParam));

        Intent intent = new Intent(activity, ListTransaction.class);
        intent.putExtra("items", ListUtils.getParamItemAsArrayList(currentParam));
        intent.putExtra("event", ListTransaction.BROADCAST_EVENT_VALUE_ADD);
        activity.startService(intent);

        savedSpinner.setAdapter(getItemsSaveAdapter());
        savedSpinner.programmaticallySetPosition(0, false);

        configPrefs.edit().putInt("pref_list_param_key_index", 0).apply();

        updateUi();
        updateCurrentParam(false, true);

        if (deleteMenuItem != null) {
            deleteMenuItem.setVisible(true);
        }
    }

    /**
     * Listeners are detached while values are set from code, so the name watcher and repeat
     * listener do not save and send an update for a change the user did not make.
     */
    public void updateUi() {
        nameInput.removeTextChangedListener(mNameTextWatcher);
        nameInput.setText(String.valueOf(currentParam.getName()));
        nameInput.addTextChangedListener(mNameTextWatcher);

        addMasterInput.setText("");

        repeatSwitch.setOnCheckedChangeListener(null);
        repeatSwitch.setChecked(currentParam.isRepeat());
        repeatSwitch.setOnCheckedChangeListener(mRepeatCheckListener);

        // Animates the recycler from its current entries to the working list's entries instead of
        // resetting the whole adapter.
        masterAdapter.animateTo(currentParam.getEntries());
    }

    public TextWatcher mNameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each keystroke renames the working list, syncs paramItems, writes prefs and sends an
            // update event to the service.
            currentParam.setName(s.toString());
            updateItems();
            updateCurrentParam(true, true);

            // keep the name shown by the spinner in sync without rebuilding its adapter
            TextView selectedView = (TextView) savedSpinner.getSelectedView();
            if (selectedView != null) {
                selectedView.setText(currentParam.getName());
            }
        }
    };

    /**
     * Builds an entry from the input with a time-based id. Any exception while setting it is
     * logged and the add is abandoned.
     */
    public void addMasterItem() {
        String input = addMasterInput.getText().toString();

        ListEntryItem entryItem = new ListEntryItem();

        try {
            entryItem.setEntry(input);
            entryItem.setId(String.valueOf(System.currentTimeMillis()));
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            return;
        }

        // Equality of ListEntryItem decides duplicates. A duplicate only shows a snackbar, and the
        // input is kept for editing.
        if (masterAdapter.getItems().contains(entryItem)) {
            final Snackbar snackbar = Snackbar.make(
                    coordinatorLayout,
                    R.string.number_snackbar_content_already_exist,
                    Snackbar.LENGTH_SHORT);

            snackbar.show();
            return;
        }

        masterAdapter.addItem(entryItem);
        addMasterInput.setText("");
        addMasterButton.setEnabled(false);
        // After the adapter changes, its list is written back to the working list, mirrored and
        // persisted with an update event.
        currentParam.setEntries(masterAdapter.getItems());
        updateItems();
        updateCurrentParam(true, true);
    }

    public CompoundButton.OnCheckedChangeListener mRepeatCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Toggling repeat follows the same save path as every other edit.
            currentParam.setRepeat(isChecked);
            updateItems();
            updateCurrentParam(true, true);
        }
    };

    /**
     * transaction sends the working list to ListTransaction as a single-item update. prefs writes
     * its fields so the next fresh start restores it. Entries are joined by each entry's toString
     * with "-" plus a trailing "-"; two entries "a" and "b" are stored as "a-b-" and parsed back
     * by ListUtils in onCreate.
     */
    public void updateCurrentParam(boolean transaction, boolean prefs) {
        if (prefs) {
            SharedPreferences.Editor prefsEditor = this.prefs.edit();

            prefsEditor.putString("pref_list_param_name", currentParam.getName());
            prefsEditor.putString("pref_list_param_id", currentParam.getId());

            prefsEditor.putBoolean("pref_list_param_repeat", currentParam.isRepeat());
            prefsEditor.putString("pref_list_param_ignore", TextUtils.join("-", currentParam.getEntries()) + "-");

            prefsEditor.apply();
        }

        if (transaction) {
            Intent intent = new Intent(activity, ListTransaction.class);
            intent.putExtra("items", ListUtils.getParamItemAsArrayList(currentParam));
            intent.putExtra("event", ListTransaction.BROADCAST_EVENT_VALUE_UPDATE);
            activity.startService(intent);
        }
    }

    /**
     * Names follow paramItems order, so spinner position i is paramItems index i. A trailing "Add"
     * row is appended even when nothing is loaded. Example: lists A and B give ["A", "B", "Add"],
     * so position 2 means add.
     */
    public ArrayAdapter<String> getItemsSaveAdapter() {
        List<String> items = new ArrayList<>();

        if (paramItems != null) {
            for (ListParamItem paramItem : paramItems) {
                items.add(paramItem.getName());
            }
        }

        // trailing entry that creates a new list when selected
        items.add("Add");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item,
                items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        return adapter;
    }

    /**
     * All selections are cleared before the mode reference is dropped, and MainActivity is told
     * the mode ended.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        masterAdapter.selectAll(false);

        actionMode = null;

        MainActivity activity = (MainActivity) this.activity;
        activity.setActionModeToNull();
    }

    @Override
    public void onDestroy() {
        // Detaches the task listener and broadcast receiver so neither calls into this fragment
        // after it is destroyed.
        taskFragment.setTaskListener(null);
        localBroadcastManager.unregisterReceiver(receiver);

        super.onDestroy();
    }

    /***** ActionMode.Callback *****/

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater menuInflater = mode.getMenuInflater();
        menuInflater.inflate(R.menu.list_master_multi_item, menu);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the menu needed no update.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        switch (item.getItemId()) {
            case R.id.list_menu_item_delete:
                // Removes every selected entry, then writes the list back and persists it.
                // removeItems recounts the selection, which finishes the mode once nothing
                // selected remains.
                ArrayList<ListEntryItem> items = masterAdapter.getSelectedItems();
                masterAdapter.removeItems(items);

                currentParam.setEntries(masterAdapter.getItems());
                updateItems();
                updateCurrentParam(true, true);

                return true;

            case R.id.list_menu_item_select_all:
                // Select-all and invert only change selection flags. Nothing is saved until a
                // delete.
                masterAdapter.selectAll(true);

                return true;

            case R.id.list_menu_item_select_inverted:
                masterAdapter.selectInverted();

                return true;

            default:
                return false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the working list so onCreate can restore unsaved in-memory state without
        // re-reading prefs.
        outState.putParcelable(KEY_SELECTED, currentParam);
        outState.putBoolean(KEY_ACTIONS, actionMode != null);

        super.onSaveInstanceState(outState);
    }

    /***** Menu methods *****/

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.list_param_fragment, menu);

        // deleteMenuItem stays null until the menu is created, which is why other methods check it
        // before use.
        deleteMenuItem = menu.findItem(R.id.list_menu_item_delete);

        if (paramItems != null) {
            deleteMenuItem.setVisible(paramItems.size() > 1);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Sends the delete for the working list, then removes the spinner's selected position
            // from paramItems. This relies on the selected row being a real list whose index
            // matches paramItems.
            case R.id.list_menu_item_delete:
                Intent intent = new Intent(activity, ListTransaction.class);
                intent.putExtra("items", ListUtils.getParamItemAsArrayList(currentParam));
                intent.putExtra("event", ListTransaction.BROADCAST_EVENT_VALUE_DELETE);
                activity.startService(intent);

                int position = savedSpinner.getSelectedItemPosition();
                paramItems.remove(position);

                savedSpinner.setAdapter(getItemsSaveAdapter());

                // If the last list was removed, selection moves to the new last one. Example: [A,
                // B, C] with C at 2 deleted leaves size 2, so position becomes 1 and B is
                // selected.
                if (position == paramItems.size()) {
                    position--;
                }
                savedSpinner.programmaticallySetPosition(position, true);

                currentParam.copy(paramItems.get(position));
                configPrefs.edit().putInt("pref_list_param_key_index", position).apply();

                updateUi();
                // Only prefs are written, because the newly selected list is already stored and
                // the delete has been sent.
                updateCurrentParam(false, true);

                deleteMenuItem.setVisible(paramItems.size() > 1);

                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Generation needs at least one entry, otherwise a snackbar is shown and nothing starts.
     */
    public boolean validateInput() {
        if (currentParam.getEntries().isEmpty()) {
            Snackbar.make(coordinatorLayout, R.string.list_snackbar_content_master_empty, Snackbar.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    public void generate() {
        if (!validateInput()) {
            return;
        }

        // The viewer gets the working list, with its name, repeat flag and entries, as the
        // "params" extra.
        Intent intent = new Intent(activity, ListViewerActivity.class);
        intent.putExtra("params", currentParam);
        startActivity(intent);
    }

    /**
     * Entries can be swiped off in either horizontal direction. Drag flags are zero and long-press
     * drag is off, so onMove is never reached.
     */
    public class MasterItemTouchHelperCallback extends ItemTouchHelper.Callback {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
            int dragFlags = 0;
            int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;

            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
            // Removes the swiped entry by value, so any open action mode is recounted, then
            // persists the change like other edits.
            ListEntryItem item = masterAdapter.getItem(holder.getAdapterPosition());
            masterAdapter.removeItem(item);

            currentParam.setEntries(masterAdapter.getItems());
            updateItems();
            updateCurrentParam(true, true);
        }
    }

    /**
     * Shows the working list's entries. Selection state lives on each ListEntryItem, and counts
     * are recomputed from it instead of being tracked separately.
     */
    public class MasterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<ListEntryItem> items;

        public MasterAdapter(ArrayList<ListEntryItem> items) {
            this.items = items;
        }

        public ArrayList<ListEntryItem> getItems() {
            return items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View entryView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_master_item, parent, false);

            return new MasterViewHolder(entryView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MasterViewHolder masterHolder = (MasterViewHolder) holder;
            ListEntryItem listEntryItem = getItem(position);

            masterHolder.bind(listEntryItem);
        }

        public ListEntryItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * A duplicate scrolls to the existing entry and shows a snackbar. A new entry goes to the
         * top at index 0.
         */
        public void addItem(ListEntryItem item) {
            int index = items.indexOf(item);

            if (index != -1) {
                masterRecycler.scrollToPosition(index);
                final Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.list_snackbar_content_already_exist, Snackbar.LENGTH_SHORT);
                snackbar.show();

                return;
            }

            items.add(0, item);
            notifyItemInserted(0);
        }

        /**
         * Toggles the pressed entry. When it becomes selected, the unselected gap towards the
         * nearest selected neighbour is filled, giving range selection.
         */
        public boolean onItemLongClick(ListEntryItem item, int index) {
            setSelected(index, !item.isSelected());

            if (items.get(index).isSelected()) {

                int nextIndex = -1;
                int previousIndex = -1;

                for (int i = index + 1; i < items.size(); i++) {
                    if (items.get(i).isSelected()) {
                        nextIndex = i;
                        break;
                    }
                }

                for (int i = index - 1; i >= 0; i--) {
                    if (items.get(i).isSelected()) {
                        previousIndex = i;
                        break;
                    }
                }

                boolean onlyPreviousSelected = previousIndex != -1 && nextIndex == -1;
                boolean onlyNextSelected = nextIndex != -1 && previousIndex == -1;
                // If only one side has a selection, that side is filled. Otherwise this compares
                // distances. Example: index 5, previous 3, next 8 gives -2 >= -3, so 4 is filled.
                // Ties go to the previous side, and with no neighbours the downward loop runs zero
                // times.
                boolean up = onlyPreviousSelected;

                // with selections on both sides (or none), fill towards the nearer one
                if (!onlyPreviousSelected && !onlyNextSelected) {
                    up = previousIndex - index >= index - nextIndex;
                }

                if (up) {
                    for (int i = index - 1; i > previousIndex; i--) {
                        setSelected(i, true);
                    }
                } else {
                    for (int i = index + 1; i < nextIndex; i++) {
                        setSelected(i, true);
                    }
                }

            }

            refreshActionMode(getSelectedCount());

            return true;
        }

        public void setSelected(int index, boolean selected) {
            ListEntryItem listEntryItem = items.get(index);
            listEntryItem.setSelected(selected);
            notifyItemChanged(index);
        }

        public void setItems(ArrayList<ListEntryItem> items) {
            this.items = items;

            notifyDataSetChanged();
        }

        /**
         * Removes each given entry by equality and notifies at its current index. A recount
         * happens only if an action mode is open and a removed entry was selected, so the mode
         * finishes when the last selected entry goes.
         */
        public void removeItems(ArrayList<ListEntryItem> items) {
            boolean containsSelected = false;

            for (int i = 0; i < items.size(); i++) {
                ListEntryItem entryItem = items.get(i);
                int index = this.items.indexOf(entryItem);

                if (index != -1) {
                    this.items.remove(index);
                    notifyItemRemoved(index);

                    if (entryItem.isSelected() && !containsSelected) {
                        containsSelected = true;
                    }
                }
            }

            if (actionMode != null && containsSelected) {
                refreshActionMode(getSelectedCount());
            }
        }

        /**
         * Index-based removal notifies the recycler only. It does not recount any action-mode
         * selection.
         */
        public void removeItem(int index) {
            items.remove(index);
            notifyItemRemoved(index);
        }

        public void removeItem(ListEntryItem item) {
            removeItems(ListUtils.getMasterItemAsArrayList(item));
        }

        /**
         * Outside an action mode a tap deletes the entry and persists. Inside one, the tap toggles
         * selection and updates the title count.
         */
        public void onItemClicked(MasterViewHolder holder, int position) {
            if (actionMode == null) {
                removeItem(position);
                currentParam.setEntries(items);
                updateItems();
                updateCurrentParam(true, true);

                return;
            }

            ListEntryItem item = holder.item;

            setSelected(position, !item.isSelected());
            refreshActionMode(getSelectedCount());
        }

        public ArrayList<ListEntryItem> getSelectedItems() {
            ArrayList<ListEntryItem> items = new ArrayList<>();

            for (ListEntryItem item : this.items) {
                if (item.isSelected()) {
                    items.add(item);
                }
            }

            return items;
        }

        public void selectInverted() {
            int selected = 0;

            // Each flag is flipped and each row redrawn, while the new selected count is tallied
            // for the action mode title.
            for (int i = 0; i < items.size(); i++) {
                ListEntryItem listEntryItem = items.get(i);
                listEntryItem.setSelected(!listEntryItem.isSelected());

                notifyItemChanged(i);

                if (listEntryItem.isSelected()) {
                    selected++;
                }
            }

            refreshActionMode(selected);
        }

        public int getSelectedCount() {
            int result = 0;
            for (ListEntryItem item : items) {
                if (item.isSelected()) {
                    result++;
                }
            }

            return result;
        }

        private void removeAbsentItems(List<ListEntryItem> newItems) {
            // Walks backwards so removing an item does not shift indexes that are still to be
            // visited.
            for (int i = items.size() - 1; i >= 0; i--) {
                final ListEntryItem item = items.get(i);
                if (!newItems.contains(item)) {
                    removeItem(i);
                }
            }
        }

        public void selectAll(boolean selected) {
            int selectedEntries = 0;

            // Only rows whose flag changes are redrawn. The count passed on is either every item
            // or zero, and zero finishes the mode.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isSelected() != selected) {
                    setSelected(i, selected);
                }
            }

            if (selected) {
                selectedEntries = getItemCount();
            }

            refreshActionMode(selectedEntries);
        }

        /**
         * Three passes turn the current list into newItems: drop absent entries, insert new ones
         * at their target index, then move the rest into order. Example: [a, b, c] to [c, d, a]
         * removes b, inserts d, and moves entries until the order matches.
         */
        public void animateTo(ArrayList<ListEntryItem> newItems) {
            removeAbsentItems(newItems);
            insertMissingItems(newItems);
            reorderItems(newItems);
        }

        private void reorderItems(List<ListEntryItem> newItems) {
            // Goes from the last target position down, moving each item from where it is to where
            // newItems wants it.
            for (int toPosition = newItems.size() - 1; toPosition >= 0; toPosition--) {
                final ListEntryItem item = newItems.get(toPosition);
                final int fromPosition = items.indexOf(item);

                if (fromPosition >= 0 && fromPosition != toPosition) {
                    final ListEntryItem movedItem = items.remove(fromPosition);
                    items.add(toPosition, movedItem);
                    notifyItemMoved(fromPosition, toPosition);
                }
            }
        }

        private void insertMissingItems(List<ListEntryItem> newItems) {
            final int count = newItems.size();

            for (int index = 0; index < count; index++) {
                final ListEntryItem item = newItems.get(index);

                // Inserting at the item's index in newItems, in ascending order, keeps the entries
                // before it in target order.
                if (!items.contains(item)) {
                    items.add(index, item);
                    notifyItemInserted(index);
                }
            }
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they identify a row's place rather than a particular entry.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Forwards taps and long presses to the adapter with its current adapter position. The
         * item set in bind is the one toggled on long press.
         */
        public class MasterViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnLongClickListener {

            public View self;
            public TextView entry;
            public ListEntryItem item;

            public MasterViewHolder(View itemView) {
                super(itemView);

                this.self = itemView;
                this.entry = (TextView) itemView.findViewById(R.id.list_master_item_text_entry);
                this.self.setOnClickListener(this);
                this.self.setOnLongClickListener(this);
            }

            @Override
            public void onClick(View v) {
                onItemClicked(this, getAdapterPosition());
            }

            @Override
            public boolean onLongClick(View v) {
                return onItemLongClick(item, getAdapterPosition());
            }

            public void bind(ListEntryItem item) {
                this.item = item;
                this.entry.setText(String.valueOf(item.getEntry()));
            }
        }
    }
}

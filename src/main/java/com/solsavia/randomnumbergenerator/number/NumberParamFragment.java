/*
 * Shows and edits one saved set of random-number parameters (name, min, max, a repeat switch and a
 * list of ignored numbers), lets the user switch between saved sets, add or delete them, and
 * starts the generator screen. On creation the last-used set is read back from the "prefs"
 * preferences or the saved state, and a retained TaskFragment loads all saved sets from the
 * Database so the spinner can list them. Each edit flows through the same path: it changes
 * currentItem, updateItems copies it into the matching entry of paramItems, and updateCurrentParam
 * writes it to preferences and/or sends it to the NumberTransaction service. The inner
 * IgnoreAdapter owns the ignored-number list shown in the grid and drives a contextual action mode
 * for multi-selection.
 */
package com.solsavia.randomnumbergenerator.number;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.InputType;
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

public class NumberParamFragment extends Fragment implements ActionMode.Callback
{
    public static final String TAG = "NumberParamFragment";

    /**
     * Tag under which the retained TaskFragment that loads the saved parameter sets is registered
     * in the activity's FragmentManager.
     */
    public static final String TAG_TASK = "headphone_task_items";
    /**
     * Bundle key for currentItem in the saved state; onCreate reads it back in place of the
     * preference values.
     */
    public static final String KEY_SELECTED = "selected";
    public static final String KEY_ACTIONS = "actions";

    /**
     * Key in the task's result map that holds the sorted list of saved parameter sets.
     */
    public static final int COLUMN_ITEMS = 0;

    private Button addIgnoreButton;
    private Button generateButton;
    private SwitchCompat repeatSwitch;
    private TextInputLayout minLayout;
    private TextInputLayout maxLayout;
    private TextInputLayout addIgnoreLayout;
    private TextInputLayout nameLayout;
    private TextInputEditText nameEditText;
    private TextInputEditText minEditText;
    private TextInputEditText maxEditText;
    private TextInputEditText addIgnoreEditText;
    private SharedPreferences paramPrefs, configPrefs;
    private Activity activity;

    private RecyclerView ignoreRecycler;
    private ItemTouchHelper itemTouchHelper;
    private RecyclerView.LayoutManager layoutManager;

    private Spinner savedSpinner;

    private LocalBroadcastManager broadcastManager;

    private IgnoreAdapter ignoreAdapter;
    private CoordinatorLayout coordinatorLayout;

    /**
     * The parameter set being edited; every UI change writes here first, and it is the object sent
     * to the service, the preferences and the viewer.
     */
    private NumberParamItem currentItem;

    /**
     * All saved parameter sets in spinner order; null until the load task delivers them, so each
     * user of it checks for null or runs only after loading.
     */
    private ArrayList<NumberParamItem> paramItems;

    private MainApplication application;
    private Database database;

    private MenuItem deleteMenuItem;
    private TaskFragment taskFragment;
    private ActionMode actionMode;

    public static NumberParamFragment newInstance()
    {
        Bundle args = new Bundle();
        NumberParamFragment fragment = new NumberParamFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        configPrefs = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        paramPrefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        application = (MainApplication) activity.getApplication();
        setHasOptionsMenu(true);

        broadcastManager = LocalBroadcastManager.getInstance(activity);
        database = ((MainApplication) activity.getApplication()).getDatabase();

        // A fresh start drops any task fragment left behind under the same tag and registers a new
        // one; after recreation the existing retained one is looked up and reused, so a load in
        // progress is not restarted.
        FragmentManager fm = activity.getFragmentManager();
        if (savedInstanceState == null)
        {
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = fm.findFragmentByTag(TAG_TASK);
            if (fragment != null)
            {
                ft.remove(fragment);
            }

            taskFragment = TaskFragment.newInstance();
            ft.add(taskFragment, TAG_TASK);
            ft.commit();
        }
        else
        {
            taskFragment = (TaskFragment) fm.findFragmentByTag(TAG_TASK);
        }

        // A retained task that already finished lets a recreated fragment take the loaded list at
        // once instead of reloading it.
        if (taskFragment.isSuccessful())
        {
            paramItems = (ArrayList<NumberParamItem>) taskFragment.getData().get(COLUMN_ITEMS);
        }

        // Without saved state the last-edited set is rebuilt from the "prefs" keys that
        // updateCurrentParam writes, falling back to the literal defaults shown (min 1, max 5,
        // repeat on); with saved state the parceled currentItem is used as it was.
        if (savedInstanceState == null)
        {
            currentItem = new NumberParamItem();
            currentItem.setName(paramPrefs.getString("pref_number_param_name", "Default"));
            currentItem.setId(paramPrefs.getString("pref_number_param_id", "643"));
            currentItem.setRepeat(paramPrefs.getBoolean("pref_number_param_repeat", true));
            currentItem.setMax(paramPrefs.getInt("pref_number_param_max", 5));
            currentItem.setMin(paramPrefs.getInt("pref_number_param_min", 1));
            currentItem.setIgnored(NumberUtils.getIgnoreListFromString(paramPrefs.getString("pref_number_param_ignore", "{}")));
        }
        else
        {
            currentItem = savedInstanceState.getParcelable(KEY_SELECTED);
        }

        // The adapter is built from the current item's ignore list here, before any view exists,
        // so onViewCreated can attach it straight away.
        ignoreAdapter = new IgnoreAdapter(currentItem.getIgnored());

        // The listener is set on every creation because the retained task outlives this fragment
        // instance; onDestroy clears it again.
        taskFragment.setTaskListener(mItemTaskListener);

        IntentFilter broadcastIntentFilter = new IntentFilter();
        broadcastIntentFilter.addAction("com.solsavia.randomnumbergenerator.app.AppTransaction.BROADCAST_ACTION_ERROR");
        broadcastIntentFilter.addAction("com.solsavia.randomnumbergenerator.app.AppTransaction.BROADCAST_ACTION_START");
        broadcastIntentFilter.addAction("com.solsavia.randomnumbergenerator.app.AppTransaction.BROADCAST_ACTION_END");
        // Registered in onCreate and unregistered in onDestroy, so the receiver stays active for
        // the fragment's whole life, not only while it is visible.
        broadcastManager.registerReceiver(broadcastReceiver, broadcastIntentFilter);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Nothing is started while a load is running. A load is started when the last one failed
        // or its list was never taken; if it succeeded but its result was not yet delivered,
        // onPostExecute is called by hand so the spinner still gets filled.
        if (!taskFragment.isRunning())
        {
            if (!taskFragment.isSuccessful() || paramItems == null)
                taskFragment.doTask();
            else if (!taskFragment.hasCalledPostExecute())
            {
                taskFragment.onPostExecute();
            }
        }
    }

    public void refreshFromSettings()
    {

    }

    /**
     * Keeps the contextual action mode in step with the selection count: zero closes it, any other
     * number opens it through MainActivity if needed and shows the count as the title, e.g. three
     * selected ignored numbers give the title "3".
     */
    public void refreshActionMode(int amount)
    {
        if (amount == 0)
        {
            if (actionMode != null)
                actionMode.finish();
            return;
        }

        if (actionMode == null)
            actionMode = ((MainActivity) activity).startToolbarActionMode(this);

        actionMode.setTitle(String.valueOf(amount));
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts without extras are dropped before the action is even checked, so an error
            // broadcast must carry a bundle to raise the toast.
            Bundle b = intent.getExtras();
            if (b == null)
                return;

            String action = intent.getAction();
            if ("com.solsavia.randomnumbergenerator.app.AppTransaction.BROADCAST_ACTION_ERROR".equals(action))
            {
                Toast.makeText(activity, R.string.number_toast_message_error_from_database, Toast.LENGTH_SHORT).show();
                return;
            }

            // The item lists are read from the extras but not kept; for start broadcasts the
            // switch has no case other than default, so only the error action has a visible
            // effect.
            b.getParcelableArrayList("items");
            b.getParcelableArrayList("failed_items");
            int event = b.getInt("event");

            if ("com.solsavia.randomnumbergenerator.app.AppTransaction.BROADCAST_ACTION_START".equals(action))
                switch (event)
                {
                    default:
                        break;
                }
        }
    };

    /**
     * The switch writes its state into currentItem, mirrors it into the saved list and both
     * persists and sends it; updateUi detaches this listener while it sets the switch so loading a
     * set does not trigger this path.
     */
    public CompoundButton.OnCheckedChangeListener mRepeatCheckListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            currentItem.setRepeat(isChecked);
            updateItems();
            updateCurrentParam(true, true);
        }
    };

    public TextWatcher mMinTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // Both fields are read, not just the edited one, because the min/max pair is stored
            // only when both parse and min is strictly below max; e.g. min 5 with max 5 shows the
            // error and stores neither value.
            String minString = minEditText.getText().toString();
            String maxString = maxEditText.getText().toString();
            if (!minString.isEmpty() && !maxString.isEmpty())
            {
                try
                {
                    int min = Integer.parseInt(minString);
                    int max = Integer.parseInt(maxString);
                    if (min >= max)
                    {
                        minEditText.setError("Min can not be greater than max");
                        return;
                    }
                    currentItem.setMin(min);
                    currentItem.setMax(max);
                }
                catch (Exception e)
                {
                    minEditText.setError(getString(R.string.number_edit_error_int_range));
                    return;
                }
            }

            // Reached when the pair was accepted or when either field is empty; in the empty case
            // nothing is written to currentItem, but the unchanged item is still persisted and
            // sent.
            minEditText.setError(null);
            maxEditText.setError(null);

            updateItems();
            updateCurrentParam(true, true);
        }
    };

    public TextWatcher mMaxTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            String minString = minEditText.getText().toString();
            String maxString = maxEditText.getText().toString();
            if (!minString.isEmpty() && !maxString.isEmpty())
            {
                try
                {
                    int min = Integer.parseInt(minString);
                    int max = Integer.parseInt(maxString);
                    // Same check as the min watcher seen from the max side: max must be strictly
                    // greater than min, so max 3 with min 3 is rejected and neither value is
                    // stored.
                    if (max <= min)
                    {
                        maxEditText.setError("Max can not be less than min");
                        return;
                    }
                    currentItem.setMin(min);
                    currentItem.setMax(max);

                    updateItems();
                }
                catch (Exception e)
                {
                    maxEditText.setError(getString(R.string.number_edit_error_int_range));
                    return;
                }
            }

            updateItems();
            updateCurrentParam(true, true);

            // Errors are cleared only after the item has been persisted and sent, so a failed save
            // call would leave the old error text shown.
            minEditText.setError(null);
            maxEditText.setError(null);
        }
    };

    public TextWatcher mNameTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // Every keystroke renames the set, persists it and sends it to the service.
            currentItem.setName(s.toString());
            updateItems();
            updateCurrentParam(true, true);

            // The spinner adapter is not rebuilt on each keystroke, so the shown name is updated
            // directly on the selected view; the adapter's own list still holds the old name until
            // getItemsSaveAdapter is called again.
            TextView spinnerView = (TextView) savedSpinner.getSelectedView();
            if (spinnerView != null)
                spinnerView.setText(currentItem.getName());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.number_param_fragment, container, false);
        // The swipe helper is created with the views but attached to the recycler only in
        // onViewCreated, after the layout manager is set.
        IgnoreItemTouchHelperCallback callback = new IgnoreItemTouchHelperCallback();

        ignoreRecycler = (RecyclerView) v.findViewById(R.id.number_param_fragment_ignore_recycler);

        generateButton = (Button) v.findViewById(R.id.number_param_fragment_button_generate);
        addIgnoreButton = (Button) v.findViewById(R.id.number_param_fragment_button_add_ignore);

        maxEditText = (TextInputEditText) v.findViewById(R.id.number_param_fragment_text_input_edit_text_max);
        minEditText = (TextInputEditText) v.findViewById(R.id.number_param_fragment_text_input_edit_text_min);
        addIgnoreEditText = (TextInputEditText) v.findViewById(R.id.number_param_fragment_text_input_edit_text_add_ignore);
        nameEditText = (TextInputEditText) v.findViewById(R.id.number_param_fragment_text_input_edit_text_name);

        maxLayout = (TextInputLayout) v.findViewById(R.id.number_param_fragment_text_input_layout_max);
        minLayout = (TextInputLayout) v.findViewById(R.id.number_param_fragment_text_input_layout_min);
        addIgnoreLayout = (TextInputLayout) v.findViewById(R.id.number_param_fragment_text_input_layout_add_ignore);
        nameLayout = (TextInputLayout) v.findViewById(R.id.number_param_fragment_text_input_layout_name);

        savedSpinner = (Spinner) v.findViewById(R.id.number_param_fragment_spinner_saved);

        repeatSwitch = (SwitchCompat) v.findViewById(R.id.number_param_fragment_switch_repeat);

        coordinatorLayout = (CoordinatorLayout) v.findViewById(R.id.number_param_fragment_coordinator_generate);

        itemTouchHelper = new ItemTouchHelper(callback);
        return v;
    }

    /**
     * Finds the entry in paramItems that equals currentItem (by NumberParamItem's equality) and
     * copies currentItem's values into it, so the spinner list and a later switch back to this set
     * see the edits; if no entry matches, nothing happens.
     */
    public void updateItems()
    {
        if (paramItems == null)
            return;

        int index = paramItems.indexOf(currentItem);
        if (index != -1)
            paramItems.get(index).copy(currentItem);
    }

    /**
     * Swipe-only touch handling for the ignore grid: no drag flags are given and long-press drag
     * is off, so onMove is not reached, and a swipe either way removes the number.
     */
    public class IgnoreItemTouchHelperCallback extends ItemTouchHelper.Callback
    {
        @Override
        public boolean isLongPressDragEnabled()
        {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled()
        {
            return true;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
        {
            final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
            return makeMovementFlags(0, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target)
        {
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
        {
            // The item is looked up by its adapter position and removed by identity, which also
            // refreshes the action-mode count when a selected item disappears.
            NumberIgnoreItem item = ignoreAdapter.getItem(viewHolder.getAdapterPosition());
            ignoreAdapter.removeItem(item);

            currentItem.setIgnored(ignoreAdapter.getItems());
            updateItems();
            updateCurrentParam(true, true);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        // Fields are filled before the text watchers are attached further down, so this first fill
        // does not persist or send anything.
        maxEditText.setText(String.valueOf(currentItem.getMax()));
        minEditText.setText(String.valueOf(currentItem.getMin()));
        nameEditText.setText(String.valueOf(currentItem.getName()));
        repeatSwitch.setChecked(currentItem.isRepeat());

        maxLayout.setHint(getString(R.string.number_param_input_layout_max_hint));
        minLayout.setHint(getString(R.string.number_param_input_layout_min_hint));
        addIgnoreLayout.setHint(getString(R.string.number_param_input_layout_add_ignore_hint));
        nameLayout.setHint(getString(R.string.number_param_input_layout_name_hint));

        savedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Selections made before the load finished are ignored; the spinner only gets an
                // adapter once paramItems exists.
                if (paramItems == null)
                    return;

                // The spinner has paramItems.size() + 1 entries, the extra one being "Add", so
                // position == size is the add entry and only larger positions are out of range.
                if (position > paramItems.size())
                    return;

                // The last entry is the "Add" item
                if (position == savedSpinner.getAdapter().getCount() - 1)
                    addParam();
                else
                {
                    // Loading a set copies the saved entry into the existing currentItem object
                    // rather than replacing it, because the watchers and listeners work on that
                    // object; the chosen index is stored so onPostExecute can restore it next
                    // time.
                    currentItem.copy(paramItems.get(position));
                    configPrefs.edit().putInt("pref_number_param_key_index", position).apply();

                    updateUi();
                    // The set is only persisted, not sent, because its content came from the saved
                    // list and did not change.
                    updateCurrentParam(false, true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        addIgnoreEditText.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only the key-down half of Enter is handled, so one press adds one number;
                // returning true consumes it so the field does not also act on Enter.
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;
                switch (event.getKeyCode())
                {
                    case KeyEvent.KEYCODE_ENTER:
                        addIgnoreNumber();
                        return true;
                    default:
                        return false;
                }
            }
        });

        addIgnoreEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // The add button is enabled only while the ignore field has text, so an empty
                // string never reaches addIgnoreNumber through the button.
                addIgnoreButton.setEnabled(
                        !addIgnoreEditText.getText().toString().isEmpty());
            }
        });

        minEditText.addTextChangedListener(mMinTextWatcher);
        maxEditText.addTextChangedListener(mMaxTextWatcher);
        nameEditText.addTextChangedListener(mNameTextWatcher);

        // The numeric input type limits the soft keyboard, but overlong values still need the
        // parse guards in the watchers and in validateInput.
        maxEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        minEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        addIgnoreEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.number_param_recycler_ignore_column));
        ignoreRecycler.setLayoutManager(layoutManager);
        itemTouchHelper.attachToRecyclerView(ignoreRecycler);

        addIgnoreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
               addIgnoreNumber();
            }
        });

        generateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                generate();
            }
        });

        repeatSwitch.setOnCheckedChangeListener(mRepeatCheckListener);

        ignoreRecycler.setAdapter(ignoreAdapter);

        addIgnoreButton.setEnabled(!addIgnoreEditText.getText().toString().isEmpty());

        // When the list is not yet loaded the spinner stays empty here and onPostExecute sets the
        // adapter later.
        if (paramItems != null)
            savedSpinner.setAdapter(getItemsSaveAdapter());
    }

    /**
     * Starts a new set with a timestamp id and an empty ignore list, puts a copy at the head of
     * paramItems, asks the service to add it, and selects it as spinner position 0.
     */
    public void addParam()
    {
        currentItem = new NumberParamItem(); // Init new current param
        currentItem.setId(String.valueOf(System.currentTimeMillis()));
        currentItem.setIgnored(new ArrayList<NumberIgnoreItem>());
        // Putting the new set at index 0 makes it match spinner position 0 after the adapter is
        // rebuilt below.
        paramItems.add(0, new NumberParamItem(currentItem)); // A copy, so later changes to currentItem do not touch the list entry

        Intent updateIntent = new Intent(activity, NumberTransaction.class);
        updateIntent.putExtra("items", NumberUtils.getParamItemAsArrayList(currentItem));
        updateIntent.putExtra("event", NumberTransaction.BROADCAST_EVENT_VALUE_ADD);
        activity.startService(updateIntent);

        savedSpinner.setAdapter(getItemsSaveAdapter());
        savedSpinner.programmaticallySetPosition(0, false);
        configPrefs.edit().putInt("pref_number_param_key_index", 0).apply();

        updateUi();
        // Sent but not written to preferences; the prefs keep the previous set until the next edit
        // triggers a save.
        updateCurrentParam(true, false);

        // With the new set added the list has more than one entry, which is the rule
        // onCreateOptionsMenu uses for showing delete.
        if (deleteMenuItem != null)
            deleteMenuItem.setVisible(true);
    }

    /**
     * Pushes currentItem into every control. Each watcher or listener is detached around its
     * setText or setChecked, otherwise filling the fields would run the edit paths and persist and
     * send the item once per field.
     */
    public void updateUi()
    {
        maxEditText.removeTextChangedListener(mMaxTextWatcher);
        maxEditText.setText(String.valueOf(currentItem.getMax()));
        maxEditText.addTextChangedListener(mMaxTextWatcher);

        minEditText.removeTextChangedListener(mMinTextWatcher);
        minEditText.setText(String.valueOf(currentItem.getMin()));
        minEditText.addTextChangedListener(mMinTextWatcher);

        nameEditText.removeTextChangedListener(mNameTextWatcher);
        nameEditText.setText(String.valueOf(currentItem.getName()));
        nameEditText.addTextChangedListener(mNameTextWatcher);

        addIgnoreEditText.setText("");

        repeatSwitch.setOnCheckedChangeListener(null);
        repeatSwitch.setChecked(currentItem.isRepeat());
        repeatSwitch.setOnCheckedChangeListener(mRepeatCheckListener);

        // animateTo turns the grid's list into the new ignore list in place, giving row animations
        // instead of a full reset.
        ignoreAdapter.animateTo(currentItem.getIgnored());
    }

    public void addIgnoreNumber()
    {
        String addIgnoreString = addIgnoreEditText.getText().toString();
        // The id is the current time in milliseconds, so two numbers added in the same millisecond
        // share an id.
        NumberIgnoreItem item = new NumberIgnoreItem();
        try
        {
            int add = Integer.parseInt(addIgnoreString);
            item.setNumber(add);
            item.setId(String.valueOf(System.currentTimeMillis()));
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getLocalizedMessage(), e);
            return;
        }

        // The duplicate check depends on NumberIgnoreItem's equality over the adapter's list; a
        // match shows a snackbar and nothing is added.
        if (ignoreAdapter.getItems().contains(item))
        {
            Snackbar.make(coordinatorLayout, R.string.number_snackbar_content_already_exist, Snackbar.LENGTH_SHORT).show();
            return;
        }

        // New numbers go to the top of the grid; the field is cleared and the button disabled to
        // match the empty field.
        ignoreAdapter.addItem(item);
        addIgnoreEditText.setText("");
        addIgnoreButton.setEnabled(false);
        currentItem.setIgnored(ignoreAdapter.getItems());
        updateItems();
        updateCurrentParam(true, true);
    }

    /**
     * Two separate outputs: shouldSave writes the set to the "prefs" keys that onCreate reads on
     * the next fresh start, and shouldPut sends it to NumberTransaction as an update event.
     * Callers choose: loading a set saves only, adding a set sends only, and most edits do both.
     */
    public void updateCurrentParam(boolean shouldPut, boolean shouldSave)
    {
        if (shouldSave)
        {
            SharedPreferences.Editor editor = paramPrefs.edit();
            editor.putString("pref_number_param_name", currentItem.getName());
            editor.putString("pref_number_param_id", currentItem.getId());
            editor.putBoolean("pref_number_param_repeat", currentItem.isRepeat());
            editor.putInt("pref_number_param_max", currentItem.getMax());
            editor.putInt("pref_number_param_min", currentItem.getMin());
            // Ignored items are joined with "-" using each item's string form and a trailing "-"
            // is added, so a non-empty list always ends with the separator.
            editor.putString("pref_number_param_ignore", TextUtils.join("-", currentItem.getIgnored()) + "-");
            editor.apply();
        }

        if (shouldPut)
        {
            Intent updateIntent = new Intent(activity, NumberTransaction.class);
            updateIntent.putExtra("items", NumberUtils.getParamItemAsArrayList(currentItem));
            updateIntent.putExtra("event", NumberTransaction.BROADCAST_EVENT_VALUE_UPDATE);
            activity.startService(updateIntent);
        }
    }

    /**
     * The viewer is only opened after validateInput passes; the whole currentItem is passed under
     * the "table" extra.
     */
    public void generate()
    {
        if (!validateInput())
            return;

        Intent intent = new Intent(activity, NumberViewerActivity.class);
        intent.putExtra("table", currentItem);
        startActivity(intent);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        // Leaving the action mode clears every selection before the references are dropped, so the
        // grid shows no highlighted numbers afterwards.
        ignoreAdapter.selectAll(false);

        actionMode = null;
        ((MainActivity) activity).setActionModeToNull();
    }

    @Override
    public void onDestroy()
    {
        // Detaching the listener stops the retained task from calling back into this destroyed
        // instance.
        taskFragment.setTaskListener(null);
        broadcastManager.unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        mode.getMenuInflater().inflate(R.menu.number_ignore_multi_item, menu);
        return true;
    }

    /**
     * Returning false tells the framework the menu was not changed on prepare.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.number_menu_item_delete:
                // Selected numbers are removed from the grid and then the remaining list becomes
                // the item's ignore list, which is persisted and sent.
                ArrayList<NumberIgnoreItem> items = ignoreAdapter.getSelectedItems();
                ignoreAdapter.removeItems(items);
                currentItem.setIgnored(ignoreAdapter.getItems());
                updateItems();
                updateCurrentParam(true, true);
                return true;

            case R.id.number_menu_item_select_all:
                ignoreAdapter.selectAll(true);
                return true;

            case R.id.number_menu_item_select_inverted:
                ignoreAdapter.selectInverted();
                return true;

            default:
                break;
        }

        return false;
    }

    /**
     * Builds the spinner entries from the set names in paramItems order plus a trailing "Add"
     * entry, so spinner index i matches paramItems index i and the last index means "add".
     */
    public ArrayAdapter<String> getItemsSaveAdapter()
    {
        List<String> itemStrings = new ArrayList<>();
        if (paramItems != null)
            for (NumberParamItem item: paramItems)
                itemStrings.add(item.getName());
        itemStrings.add("Add");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, itemStrings);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return dataAdapter;
    }

    /**
     * Backs the ignore grid. It keeps a reference to the list it is given, not a copy, and the
     * methods below change that list in place and send the matching notify calls so the
     * RecyclerView animates each change.
     */
    public class IgnoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private ArrayList<NumberIgnoreItem> items;

        public IgnoreAdapter(ArrayList<NumberIgnoreItem> items)
        {
            this.items = items;
        }

        public ArrayList<NumberIgnoreItem> getItems()
        {
            return items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.number_ignore_item, parent, false);
            return new IgnoreViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            final IgnoreViewHolder vh = (IgnoreViewHolder) holder;
            vh.bind(getItem(position));
        }

        public NumberIgnoreItem getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }

        /**
         * Item ids are the positions themselves, so an id does not follow an item after moves or
         * removals.
         */
        @Override
        public long getItemId(int pos)
        {
            return pos;
        }

        @Override
        public int getItemCount()
        {
            return this.items.size();
        }

        /**
         * Outside action mode a tap removes that number at once and syncs the item; inside action
         * mode a tap toggles its selection and updates the title count.
         */
        public void onItemClicked(IgnoreViewHolder vh, int pos)
        {
            if (actionMode == null)
            {
                removeItem(pos);
                currentItem.setIgnored(items);
                updateItems();
                updateCurrentParam(true, true);
            }
            else
            {
                setSelected(pos, !vh.item.isSelected());
                refreshActionMode(getSelectedCount());
            }
        }

        public void setItems(ArrayList<NumberIgnoreItem> items)
        {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Long-press toggles the pressed item; if it became selected, the items between it and the
         * nearer selected neighbour are selected too. Tracing pos 5: with selected neighbours at 2
         * and 8 the distances tie, so 4 and 3 are filled; with 2 and 7, position 6 is filled; with
         * only 8 selected, 6 and 7 are filled; with no neighbours, nothing extra.
         */
        public boolean onItemLongClick(NumberIgnoreItem item, int pos)
        {
            setSelected(pos, !item.isSelected());

            if (items.get(pos).isSelected()) //Add all items between
            {
                // Search for the nearest selected items on both sides
                int min = -1;
                int max = -1;
                for (int i = pos + 1; i < items.size(); i++)
                    if (items.get(i).isSelected())
                    {
                        max = i;
                        break;
                    }
                for (int i = pos - 1; i >= 0; i--)
                    if (items.get(i).isSelected())
                    {
                        min = i;
                        break;
                    }

                boolean upside;
                // upside false means fill downward towards min; it is chosen when only a lower
                // neighbour exists or when min - pos >= pos - max, i.e. the lower neighbour is no
                // farther than the upper one.
                if ((min != -1 && max == -1) ||
                        ((max == -1 || min != -1) && min - pos >= pos - max))
                    upside = false;
                else
                    upside = true;

                if (!upside)
                    for (int i = pos - 1; i > min; i--)
                        setSelected(i, true);
                else
                {
                    for (int i = pos + 1; i < max; i++)
                        setSelected(i, true);
                }
            }

            refreshActionMode(getSelectedCount());

            return true;
        }

        /**
         * Order matters: removing first keeps the indices stable for addMissingItems, which
         * inserts each new item at its target index, and moveItems then fixes the order of items
         * that were already there.
         */
        public void animateTo(ArrayList<NumberIgnoreItem> items)
        {
            removeMissingItems(items);
            addMissingItems(items);
            moveItems(items);
        }

        public void addItem(NumberIgnoreItem item)
        {
            items.add(0, item);
            notifyItemInserted(0);
        }

        public void removeItem(int position)
        {
            items.remove(position);
            notifyItemRemoved(position);
        }

        // Helpers
        private void removeMissingItems(List<NumberIgnoreItem> newItems)
        {
            // Walks backward so a removal does not shift items not yet visited.
            for (int i = items.size() - 1; i >= 0; i--)
            {
                final NumberIgnoreItem item = items.get(i);
                if (!newItems.contains(item))
                {
                    items.remove(i);
                    notifyItemRemoved(i);
                }
            }
        }

        /**
         * Each new item is placed at its index in the target list, working from the end; items not
         * found in the current list are skipped.
         */
        private void moveItems(List<NumberIgnoreItem> newItems)
        {
            for (int i = newItems.size() - 1; i >= 0; i--)
            {
                final NumberIgnoreItem item = newItems.get(i);
                int fromPosition = items.indexOf(item);
                if (fromPosition >= 0 && fromPosition != i)
                {
                    final NumberIgnoreItem model = items.remove(fromPosition);
                    items.add(i, model);
                    notifyItemMoved(fromPosition, i);
                }
            }
        }

        private void addMissingItems(List<NumberIgnoreItem> newItems)
        {
            // Each missing item is inserted at the index it has in the target list, which assumes
            // earlier removals already trimmed items absent from the target.
            for (int i = 0, count = newItems.size(); i < count; i++)
            {
                final NumberIgnoreItem item = newItems.get(i);
                if (!items.contains(item))
                {
                    items.add(i, item);
                    notifyItemInserted(i);
                }
            }
        }

        public ArrayList<NumberIgnoreItem> getSelectedItems()
        {
            ArrayList<NumberIgnoreItem> selected = new ArrayList<>();
            for (NumberIgnoreItem item: items)
            {
                if (item.isSelected())
                    selected.add(item);
            }
            return selected;
        }

        /**
         * Flips every item and notifies each row, counting the items now selected so the
         * action-mode title matches, e.g. two of five selected becomes three.
         */
        public void selectInverted()
        {
            int selectedAmount = 0;
            for (int i = 0; i < items.size(); i++)
            {
                NumberIgnoreItem item = items.get(i);
                item.setSelected(!item.isSelected());
                notifyItemChanged(i);

                if (item.isSelected())
                    selectedAmount++;
            }

            refreshActionMode(selectedAmount);
        }

        /**
         * Removes each given item by equality, wherever it sits; items not in the list are
         * skipped. The action-mode count is refreshed only if a selected item was removed while
         * the mode is open.
         */
        public void removeItems(ArrayList<NumberIgnoreItem> itemsToRemove)
        {
            boolean removed = false;
            for (int i = 0; i < itemsToRemove.size(); i++)
            {
                NumberIgnoreItem item = itemsToRemove.get(i);
                int removePos = items.indexOf(item);
                if (removePos != -1)
                {
                    items.remove(removePos);
                    notifyItemRemoved(removePos);
                    if (item.isSelected() && !removed)
                        removed = true;
                }
            }
            if (actionMode != null && removed)
                refreshActionMode(getSelectedCount());
        }

        public int getSelectedCount()
        {
            int amount = 0;
            for (NumberIgnoreItem item: items)
            {
                if (item.isSelected())
                    amount++;
            }
            return amount;
        }

        public void removeItem(NumberIgnoreItem itemToRemove)
        {
            removeItems(NumberUtils.getIgnoreItemAsArrayList(itemToRemove));
        }

        /**
         * selectedAmount becomes the list size when selecting and stays 0 when clearing, so
         * clearing always asks refreshActionMode to close the mode.
         */
        public void selectAll(boolean sel)
        {
            int selectedAmount = 0;
            for (int i = 0; i < items.size(); i++)
            {
                if (items.get(i).isSelected() != sel)
                    setSelected(i, sel);
                if (sel)
                    selectedAmount++;
            }

            refreshActionMode(selectedAmount);
        }

        public void setSelected(int pos, boolean isSelected)
        {
            items.get(pos).setSelected(isSelected);
            notifyItemChanged(pos);
        }

        public class IgnoreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
        {
            public NumberIgnoreItem item;
            public View self;
            public TextView num;
            public View foreground;

            public IgnoreViewHolder(View itemView)
            {
                super(itemView);
                self = itemView;
                num = (TextView) itemView.findViewById(R.id.number_ignore_item_text_num);
                foreground = itemView.findViewById(R.id.number_ignore_item_foreground);
                self.setOnClickListener(this);
                self.setOnLongClickListener(this);
            }

            /**
             * The foreground turns the selected colour for selected items and transparent
             * otherwise, so rebinding after notifyItemChanged updates the highlight.
             */
            public void bind(NumberIgnoreItem item)
            {
                this.item = item;

                num.setText(String.valueOf(this.item.getNumber()));

                foreground.setBackgroundColor(
                        ContextCompat.getColor(
                                activity,
                                !this.item.isSelected() ?
                                        R.color.main_transparent :
                                        R.color.coin_flip_item_foreground_selected));
            }

            @Override
            public boolean onLongClick(View v)
            {
                // Clicks pass the live adapter position, so removals before this row do not make
                // the handler act on the wrong index.
                return IgnoreAdapter.this.onItemLongClick(item, getAdapterPosition());
            }

            @Override
            public void onClick(View v)
            {
                IgnoreAdapter.this.onItemClicked(this, getAdapterPosition());
            }
        }
    }

    /**
     * Stores the edited set, so a recreated fragment restores unsaved edits, and a flag telling
     * whether the action mode was open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putParcelable(KEY_SELECTED, currentItem);
        outState.putBoolean(KEY_ACTIONS, actionMode != null);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.number_param_fragment, menu);
        deleteMenuItem = menu.findItem(R.id.number_menu_item_delete);
        // Delete is offered only when more than one set exists, so the last remaining set cannot
        // be deleted from this menu.
        if (paramItems != null)
            deleteMenuItem.setVisible(paramItems.size() > 1);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Checks the typed min and max (present, within int range, min strictly below max), then
     * counts how many values of currentItem's range are not ignored; ignored numbers outside the
     * range are skipped. For min 1, max 5 and ignored {2, 7} the count starts at 5, 7 is skipped,
     * 2 reduces it to 4, so generation may go ahead.
     */
    public boolean validateInput()
    {
        String minString = minEditText.getText().toString();
        String maxString = maxEditText.getText().toString();
        if (minString.isEmpty())
        {
            Snackbar.make(coordinatorLayout, R.string.number_snackbar_content_min_empty, Snackbar.LENGTH_SHORT).show();
            return false;
        }
        else if (maxString.isEmpty())
        {
            Snackbar.make(coordinatorLayout, R.string.number_snackbar_content_max_empty, Snackbar.LENGTH_SHORT).show();
            return false;
        }

        int min, max;
        try
        {
            min = Integer.parseInt(minString);
            max = Integer.parseInt(maxString);
        }
        catch (Exception e)
        {
            Snackbar.make(coordinatorLayout, R.string.number_edit_error_int_range, Snackbar.LENGTH_SHORT).show();
            return false;
        }

        if (min >= max)
        {
            Snackbar.make(coordinatorLayout, R.string.number_snackbar_content_min_greater_max, Snackbar.LENGTH_SHORT).show();
            return false;
        }

        int remainingValueCount = currentItem.getMax() - currentItem.getMin() + 1;
        ArrayList<NumberIgnoreItem> ignores = currentItem.getIgnored();
        for (int i = 0; i < ignores.size(); i++)
        {
            int ignore = ignores.get(i).getNumber();
            if (ignore < currentItem.getMin() || ignore > currentItem.getMax())
                continue;

            remainingValueCount--;
        }

        // Zero remaining values means every number in the range is ignored, so there is nothing
        // left to draw.
        if (remainingValueCount < 1)
        {
            Snackbar.make(coordinatorLayout, R.string.number_snackbar_content_no_combinations, Snackbar.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() != R.id.number_menu_item_delete)
            return super.onOptionsItemSelected(item);

        // The service is told to delete the selected set before it is removed from the local list.
        Intent deleteIntent = new Intent(activity, NumberTransaction.class);
        deleteIntent.putExtra("items", NumberUtils.getParamItemAsArrayList(currentItem));
        deleteIntent.putExtra("event", NumberTransaction.BROADCAST_EVENT_VALUE_DELETE);
        activity.startService(deleteIntent);

        int lastPosition = savedSpinner.getSelectedItemPosition();
        paramItems.remove(lastPosition);

        savedSpinner.setAdapter(getItemsSaveAdapter());

        // The spinner position equals the paramItems index; after removing the last set the index
        // would point at "Add", so it moves back one. With three sets and the third deleted,
        // position 2 becomes 1.
        if (lastPosition == paramItems.size())
            lastPosition = lastPosition - 1;
        savedSpinner.programmaticallySetPosition(lastPosition, true);

        // The set now shown is copied into currentItem and its index saved, then it is persisted
        // but not sent because its content did not change.
        currentItem.copy(paramItems.get(lastPosition));
        configPrefs.edit().putInt("pref_number_param_key_index", lastPosition).apply();

        updateUi();
        updateCurrentParam(false, true);

        deleteMenuItem.setVisible(paramItems.size() > 1);
        return true;
    }

    public TaskFragment.TaskListener mItemTaskListener = new TaskFragment.TaskListener()
    {
        @Override
        public void onPreExecute()
        {

        }

        @Override
        public int doInBackground()
        {
            // Loads every saved set, opening the database first if it is closed, and stores the
            // list in the task's data under COLUMN_ITEMS for onPostExecute and later fragment
            // instances.
            HashMap<Integer, Object> data = new HashMap<>();
            if (!database.isOpen())
                database.open();

            ArrayList<NumberParamItem> paramItems = database.getAllNumberParamItems();
            // An empty database gets one new set with a timestamp id, both stored and added to the
            // list, so the spinner always has at least one real entry before "Add".
            if (paramItems.isEmpty())
            {
                NumberParamItem item = new NumberParamItem();
                item.setId(String.valueOf(System.currentTimeMillis()));
                database.addNumberParamItem(item);
                paramItems.add(item);
            }

            // Sorting uses NumberParamItem's natural order, which then fixes the spinner order and
            // the meaning of the saved index.
            Collections.sort(paramItems);

            data.put(COLUMN_ITEMS, paramItems);
            taskFragment.setData(data);

            return TaskFragment.RESULT_OK;
        }

        @Override
        public void onProgressUpdate(String itemName)
        {

        }

        @Override
        public void onPostExecute()
        {
            // A running action mode is closed because the grid and selection may change below.
            if (actionMode != null)
                actionMode.finish();

            // On failure the task data is reset and delete is hidden; onStart will run the load
            // again next time since the task is not successful.
            if (!taskFragment.isSuccessful())
            {
                taskFragment.resetData();
                if (deleteMenuItem != null)
                    deleteMenuItem.setVisible(false);
            }
            else
            {
                paramItems = (ArrayList<NumberParamItem>) taskFragment.getData().get(COLUMN_ITEMS);
                savedSpinner.setAdapter(getItemsSaveAdapter());
                // The stored index restores the set picked last time; setting the spinner position
                // lets its selection handler copy that set into currentItem.
                int indexSaved = configPrefs.getInt("pref_number_param_key_index", 0);
                savedSpinner.programmaticallySetPosition(indexSaved, false);

                if (deleteMenuItem != null)
                    deleteMenuItem.setVisible(paramItems.size() > 1);
            }
        }

        @Override
        public void onCancelled()
        {

        }
    };
}

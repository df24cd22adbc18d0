/*
 * A dice-rolling screen: roll() reads the sides and count fields, draws one random value per die,
 * shows the dice in a grid and puts a summed RollItem at the top of a history list. The two
 * adapters are built in onCreate and kept across view recreation, and onSaveInstanceState saves
 * both lists. The history list supports swipe-to-delete and a multi-select contextual action mode,
 * and the actionMode field plus the selection flag on each RollItem is the state that several
 * methods share. Local broadcasts change section visibility or run roll() several times in a row.
 * The receivers are registered in onCreate and unregistered in onDestroy, and the typed values are
 * written to preferences in onStop.
 */
package com.solsavia.randomnumbergenerator.dice;

import android.app.Activity;
import android.app.Fragment;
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
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.extras.EditDialog;
import com.solsavia.randomnumbergenerator.main.MainActivity;
import com.solsavia.randomnumbergenerator.main.MainApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * The fragment itself is the ActionMode.Callback handed to MainActivity, so the contextual menu
 * for selected rolls is built and handled by the four callback methods further down.
 */
public class DiceFragment extends Fragment implements ActionMode.Callback
{
    public static final String TAG = "DiceFragment";
    public static final String KEY_DICE = "dice";
    public static final String KEY_ROLLS = "rolls";
    public static final String KEY_ACTIONS = "actions";
    public static final String TAG_TASK = "headphone_task_items";
    /**
     * Besides tagging the dialog fragment, this is the value editDialogReceiver requires in the
     * "tag" extra, and it is also passed to EditDialog.newInstance when the dialog is opened.
     */
    public static final String TAG_GENERATE_MULTIPLE = "generate_multiple";
    private Activity activity;
    private SharedPreferences prefs;
    private MainApplication application;
    private SharedPreferences configPrefs;
    private RecyclerView.LayoutManager diceLayoutManager;
    private RecyclerView.LayoutManager rollsLayoutManager;
    private RecyclerView rollsRecycler;
    private RecyclerView diceRecycler;
    private RollAdapter rollAdapter;
    private DiceAdapter diceAdapter;
    private Button rollButton;
    private TextInputEditText sidesEditText;
    private TextInputEditText countEditText;
    private TextInputLayout sidesLayout;
    private TextInputLayout countLayout;
    /**
     * Non-null only between refreshActionMode starting the mode and onDestroyActionMode clearing
     * it. Plain clicks on history rows and the refresh in removeItems test it to know whether
     * selection mode is active.
     */
    private ActionMode actionMode;
    private CoordinatorLayout coordinatorLayout;
    private ItemTouchHelper itemTouchHelper;
    private LinearLayout paramsContainer;
    private RelativeLayout historyContainer;
    private LocalBroadcastManager broadcastManager;

    /**
     * An empty arguments Bundle is set, so getArguments() does not return null for fragments made
     * here.
     */
    public static DiceFragment newInstance()
    {
        DiceFragment fragment = new DiceFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstance)
    {
        super.onCreate(savedInstance);

        // Kept for the whole fragment life and used by the adapters and receivers as the Context.
        // It is cast to MainActivity for the action-mode and dialog calls.
        activity = getActivity();

        configPrefs = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        application = ((MainApplication)activity.getApplication());

        setHasOptionsMenu(true);

        broadcastManager = LocalBroadcastManager.getInstance(activity);

        ArrayList<DiceItem> dice = null;
        ArrayList<RollItem> rolls = null;

        // On recreation the lists stored by onSaveInstanceState under KEY_DICE and KEY_ROLLS come
        // back. If there is no saved state, or a key is absent, the null checks below substitute
        // empty lists.
        if(savedInstance != null)
        {
            dice = savedInstance.getParcelableArrayList(KEY_DICE);
            rolls = savedInstance.getParcelableArrayList(KEY_ROLLS);
        }

        if(dice == null)
        {
            dice = new ArrayList<>();
        }

        if(rolls == null)
        {

            rolls = new ArrayList<>();
        }

        // The adapters are created here and not in onCreateView, so they and their lists outlive a
        // destroyed view. onViewCreated only attaches them to the newly inflated recyclers.
        diceAdapter = new DiceAdapter(dice);
        rollAdapter = new RollAdapter(rolls);

        // Registration here pairs with unregistration in onDestroy. Both go through
        // LocalBroadcastManager, so only broadcasts sent within this app's process arrive.
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.solsavia.randomnumbergenerator.app.select.CoinDisplay.BROADCAST_EVENT_ACTION");
        broadcastManager.registerReceiver(diceDisplayReceiver, intentFilter);

        // A fresh filter is built for the second receiver because the first one has already been
        // given to diceDisplayReceiver.
        intentFilter = new IntentFilter("com.solsavia.randomnumbergenerator.extras.EditDialog.BROADCAST_ACTION_ERROR");
        broadcastManager.registerReceiver(editDialogReceiver, intentFilter);
    }

    public void refreshFromSettings()
    {

    }

    @Override
    public void onDestroy()
    {

        // Both receivers are removed before super.onDestroy(), so neither can touch views or
        // adapters after the fragment is gone.
        broadcastManager.unregisterReceiver(diceDisplayReceiver);
        broadcastManager.unregisterReceiver(editDialogReceiver);

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {
        View view = inflater.inflate(R.layout.dice_fragment, container, false);

        // The helper is created with each new view and attached to the rolls recycler in
        // onViewCreated. Its callback class below enables only swiping.
        itemTouchHelper = new ItemTouchHelper(new RollItemTouchHelperCallback());

        diceRecycler = (RecyclerView)view.findViewById(R.id.dice_fragment_dice_recycler);
        rollsRecycler = (RecyclerView)view.findViewById(R.id.dice_fragment_rolls_recycler);
        rollButton = (Button)view.findViewById(R.id.dice_fragment_button_roll);
        coordinatorLayout = (CoordinatorLayout)view.findViewById(R.id.dice_fragment_coordinator_roll);
        sidesEditText = (TextInputEditText) view.findViewById(R.id.dice_fragment_text_input_edit_text_sides);
        countEditText = (TextInputEditText)view.findViewById(R.id.dice_fragment_text_input_edit_text_count);
        sidesLayout = (TextInputLayout)view.findViewById(R.id.dice_fragment_text_input_layout_sides);
        countLayout = (TextInputLayout)view.findViewById(R.id.dice_fragment_text_input_layout_count);
        paramsContainer = (LinearLayout) view.findViewById(R.id.dice_fragment_container_params);
        historyContainer = (RelativeLayout) view.findViewById(R.id.dice_fragment_container_history);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstance)
    {
        // Both preferences are stored as strings and shown as text, without parsing. Defaults are 8
        // sides and 3 dice.
        String sides = prefs.getString("pref_dice_sides", "8");
        String count = prefs.getString("pref_dice_count", "3");

        sidesLayout.setHint(getString(R.string.dice_input_layout_sides_hint));
        countLayout.setHint(getString(R.string.dice_input_layout_count_hint));

        sidesEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        countEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Both column counts come from integer resources, so they can differ per screen
        // configuration without code changes.
        diceLayoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.dice_recycler_dice_column));
        diceRecycler.setLayoutManager(diceLayoutManager);

        rollsLayoutManager = new StaggeredGridLayoutManager(getResources().getInteger(R.integer.dice_recycler_rolls_column), StaggeredGridLayoutManager.VERTICAL);
        rollsRecycler.setLayoutManager(rollsLayoutManager);
        // Only the history list gets swipe handling, so the dice grid of the current roll cannot
        // be swiped away.
        itemTouchHelper.attachToRecyclerView(rollsRecycler);

        rollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                roll();
            }
        });

        // Long press asks how many times to roll, with "1" prefilled. The answer is not returned
        // here but arrives as a local broadcast handled by editDialogReceiver, which calls roll()
        // that many times.
        rollButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                EditDialog dialog = EditDialog.newInstance(
                        getString(R.string.dice_dialog_title_generate_muultiple),
                        getString(R.string.dice_dialog_summary_generate_muultiple),
                        "1",
                        TAG_GENERATE_MULTIPLE,
                        null,
                        true
                );

                // The child fragment manager ties the dialog to this fragment's lifecycle.
                dialog.show(getChildFragmentManager(), TAG_GENERATE_MULTIPLE);

                return true;
            }
        });

        diceRecycler.setAdapter(diceAdapter);
        rollsRecycler.setAdapter(rollAdapter);

        // These preference keys are read again by diceDisplayReceiver when a display event
        // arrives, so both places must use the same keys and defaults.
        boolean showHistory = prefs.getBoolean("pref_dice_show_history", true);
        boolean showParams = prefs.getBoolean("pref_dice_show_params", true);

        historyContainer.setVisibility(showHistory ? View.VISIBLE : View.GONE);
        paramsContainer.setVisibility(showParams ? View.VISIBLE : View.GONE);

        countEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // The error text set here is what roll() checks before rolling. For example, "0"
                // or "1001" set the error, "1000" clears it, and an empty field also clears it,
                // leaving roll() to report missing input instead.
                String countString = countEditText.getText().toString();

                if(!countString.isEmpty()) {
                    // TYPE_CLASS_NUMBER without the signed or decimal flag keeps the keyboard to
                    // plain digits, which is what parseInt is given here.
                    int count = Integer.parseInt(countString);

                    if(count > 1000 || count < 1 ) {
                        countEditText.setError("Value must be between 1 and 1000");
                        return;
                    }
                }

                countEditText.setError(null);
            }
        });

        sidesEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Same 1..1000 rule as the count field. nextInt in roll() needs sides of at least
                // 1, and the error blocks 0.
                String sidesString = sidesEditText.getText().toString();

                if(!sidesString.isEmpty()) {
                    int sides = Integer.parseInt(sidesString);

                    if(sides > 1000 || sides < 1 ) {
                        sidesEditText.setError("Value must be between 1 and 1000");
                        return;
                    }
                }

                sidesEditText.setError(null);
            }
        });

        // Filled once the watchers are attached, so a stored value out of range is flagged as a
        // typed one is.
        sidesEditText.setText(sides);
        countEditText.setText(count);
    }

    /**
     * Keeps the contextual mode in step with the selection. A count of 0 finishes any running
     * mode, and any other count starts the mode if needed and shows the count as its title. For
     * example, selecting a third row makes the title "3".
     */
    public void refreshActionMode(int selectedCount)
    {
        if(selectedCount == 0)
        {
            if(actionMode != null) actionMode.finish();
            return;
        }

        if(actionMode == null)
        {
            // The returned mode is stored, so later calls only retitle it. onDestroyActionMode
            // sets the field back to null.
            actionMode = ((MainActivity)activity).startToolbarActionMode(this);
        }

        actionMode.setTitle(String.valueOf(selectedCount));
    }

    /**
     * Holds the dice of the most recent roll only. roll() replaces the whole list through
     * setItems, while clearAll empties it through the animated diff.
     */
    public class DiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private ArrayList<DiceItem> items;

        public DiceAdapter(ArrayList<DiceItem> items)
        {
            this.items = items;
        }

        public ArrayList<DiceItem> getItems()
        {
            return items;
        }

        public void clearAll()
        {
            animateTo(new ArrayList<DiceItem>());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View self = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.dice_item, parent, false);

            return new DiceItemViewHolder(self);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            ((DiceItemViewHolder)holder).bind(getItem(position));
        }

        public DiceItem getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }

        public void onItemClicked(DiceItemViewHolder holder, int position)
        {
            Toast.makeText(activity, "called from dice item", Toast.LENGTH_SHORT).show();
        }

        /**
         * Swaps in the new list reference and redraws every row with no per-item animation, unlike
         * animateTo.
         */
        public void setItems(ArrayList<DiceItem> dice)
        {
            items = dice;
            notifyDataSetChanged();
        }

        /**
         * Three passes turn the current list into the new one using equals() of DiceItem and send
         * fine-grained notifications. For example, with current [A,B,C] and new [C,A,D], removal
         * gives [A,C], insertion puts D at index 2 giving [A,C,D], and the move pass shifts A from
         * 0 to 1 giving [C,A,D]. Order matters: moves assume both lists already hold the same
         * items.
         */
        public void animateTo(ArrayList<DiceItem> items)
        {
            removeAbsentItems(items);
            insertMissingItems(items);
            moveItemsToMatch(items);
        }

        /**
         * Remove any items that aren't contained in the new data
         * @param items the new ArrayList
         */
        private void removeAbsentItems(List<DiceItem> items)
        {
            // Walking from the end means removing index i never shifts the indexes still to be
            // visited.
            for(int i = this.items.size() - 1 ; i >= 0; i--)
            {
                final DiceItem item = this.items.get(i);
                if(!items.contains(item))
                {
                    this.items.remove(i);
                    notifyItemRemoved(i);
                }
            }
        }

        /**
         * Move any of the items in the new data to the given position
         * @param items the new data
         */
        private void moveItemsToMatch(List<DiceItem> items)
        {
            // After the removal and insertion passes the two lists hold the same items. This pass
            // pulls the item meant for position to into place, and items not found (from of -1)
            // are skipped.
            for(int to = items.size() - 1 ; to >= 0; to--)
            {
                final DiceItem item = items.get(to);
                final int from = this.items.indexOf(item);
                if(from >= 0 && from != to)
                {
                    final DiceItem removed = this.items.remove(from);
                    this.items.add(to, removed);
                    notifyItemMoved(from, to);
                }
            }
        }

        /**
         *
         * Insert any items that exist in the newdata and don't exist in the current data
         * @param items the new data
         */
        private void insertMissingItems(List<DiceItem> items)
        {
            // Inserting at the item's target index in ascending order puts it near its final spot.
            // Items that stay misplaced because of earlier entries are corrected by the move pass.
            final int itemsSize = items.size();
            for(int index = 0; index < itemsSize; index++)
            {
                DiceItem item = items.get(index);
                if(!this.items.contains(item))
                {
                    this.items.add(index, item);
                    notifyItemInserted(index);
                }
            }
        }

        public class DiceItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            public View self;
            public ImageView icon;
            public TextView num;
            public DiceItem item;

            public DiceItemViewHolder(View view)
            {
                super(view);
                self = view;
                num = (TextView)self.findViewById(R.id.dice_item_text_num);

                self.setOnClickListener(this);
            }

            public void bind(DiceItem item)
            {
                this.item = item;
                num.setText(String.valueOf(this.item.getValue()));
            }

            @Override
            public void onClick(View view)
            {
                onItemClicked(this, getAdapterPosition());
            }
        }
    }

    /**
     * The roll history with the newest roll at index 0. Selection is kept as a flag on each
     * RollItem, so bind() can redraw it and getSelectedItems and getSelectedCount can recount it
     * from the list.
     */
    public class RollAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private ArrayList<RollItem> items;

        public RollAdapter(ArrayList<RollItem> items)
        {
            this.items = items;
        }

        public ArrayList<RollItem> getItems()
        {
            return items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View self = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.dice_roll_item, parent, false);

            return new RollItemViewHolder(self);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            ((RollItemViewHolder)holder).bind(getItem(position));
        }

        /**
         * Collects the selected rows in list order. The delete and share actions work from this
         * list.
         */
        public ArrayList<RollItem> getSelectedItems()
        {
            ArrayList<RollItem> selectedItems = new ArrayList<>();

            for(RollItem item: this.items)
            {
                if(item.isSelected())
                {
                    selectedItems.add(item);
                }
            }

            return selectedItems;
        }

        /**
         * Flips every row and counts the rows selected after flipping. For example, 4 rows with 1
         * selected become 3 selected, and the title is "3". Inverting a fully selected list gives
         * 0, which finishes the mode.
         */
        public void selectInverted()
        {
            int selectedCount = 0;

            for(int i = 0; i < items.size(); i++)
            {
                RollItem item = items.get(i);

                item.setSelected(!item.isSelected());
                notifyItemChanged(i);

                if(item.isSelected())
                {
                    selectedCount++;
                }
            }

            refreshActionMode(selectedCount);
        }

        /**
         * Only rows whose flag differs are changed and redrawn. The count passed on is either
         * every row or zero, and zero makes refreshActionMode finish the mode.
         */
        public void selectAll(boolean selected)
        {
            int selectedCount = 0;

            for(int i = 0; i < items.size(); i++)
            {
                if(items.get(i).isSelected() != selected)
                {
                    setSelected(i, selected);
                }
            }

            if(selected)
            {
                selectedCount = getItemCount();
            }

            refreshActionMode(selectedCount);
        }

        public void setSelected(int position, boolean selected)
        {
            items.get(position).setSelected(selected);
            notifyItemChanged(position);
        }

        public RollItem getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }

        /**
         * A plain click toggles a row only while the contextual mode is active, and outside it
         * does nothing. A long press is what starts a selection.
         */
        public void onItemClicked(RollItemViewHolder holder, int position)
        {
            if(actionMode == null) return;

            RollItem item = holder.item;

            setSelected(position, !item.isSelected());
            refreshActionMode(getSelectedCount());
        }

        /**
         * Toggles the pressed row. If it became selected, it also fills the gap to the nearest
         * other selected row on one side. For example, with rows 0..6 and only row 1 selected,
         * long-pressing row 4 selects 4 and then fills 3 and 2, giving 4 selected.
         */
        public boolean onItemLongClick(RollItem item, int position)
        {
            setSelected(position, !item.isSelected());

            if(items.get(position).isSelected())
            {
                // Stays -1 when no selected row exists after position.
                int nextSelected = -1;

                for(int i = position + 1; i < items.size(); i++)
                {
                    if(items.get(i).isSelected())
                    {
                        nextSelected = i;
                        break;
                    }
                }

                int previousSelected = -1;

                for(int i = position - 1; i >= 0; i--)
                {
                    if(items.get(i).isSelected())
                    {
                        previousSelected = i;
                        break;
                    }
                }

                // Both differences in the last test are negative, so a smaller value means a
                // larger gap. For example, with position 5, previous 3 and next 6, -2 < -1 picks
                // the next side, which is one row away. On a tie the previous side is chosen. With
                // no selected neighbour on either side, neither fill loop runs.
                boolean previous = false;

                if(previousSelected == -1 && nextSelected != -1) {
                    previous = false;
                } else if(nextSelected == -1 && previousSelected != -1) {
                    previous = true;
                } else if((previousSelected - position) < (position - nextSelected))
                {
                    previous = false;
                } else {
                    previous = true;
                }

                if(previous)
                {
                    // Selects only the rows strictly between the two selected ones, since both
                    // ends are already selected.
                    for(int i = position -1 ; i > previousSelected; i--)
                    {
                        setSelected(i, true);
                    }
                } else {
                    for(int i = position +1 ; i < nextSelected; i++)
                    {
                        setSelected(i, true);
                    }
                }
            }

            // Recounts the whole list because the fill may have selected several rows. This is
            // also the call that starts the mode on the first long press.
            refreshActionMode(getSelectedCount());

            return true;
        }

        public void setItems(ArrayList<RollItem> rolls)
        {
            items = rolls;
            notifyDataSetChanged();
        }

        /**
         * New rolls go to the front, so the history reads newest first. roll() then scrolls to
         * position 0 to show it.
         */
        public void addItem(RollItem item)
        {
            items.add(0, item);
            notifyItemInserted(0);
        }

        /**
         * With an empty target only the removal pass does any work, so every row is animated out
         * from the end.
         */
        public void clearAll()
        {
            animateTo(new ArrayList<RollItem>());
        }

        /**
         * Same three-pass diff as DiceAdapter.animateTo, applied to RollItem with its equals().
         */
        public void animateTo(ArrayList<RollItem> items)
        {
            removeAbsentItems(items);
            insertMissingItems(items);
            moveItemsToMatch(items);
        }

        /**
         * Remove any items that aren't contained in the new data
         * @param items the new ArrayList
         */
        private void removeAbsentItems(List<RollItem> items)
        {
            for(int i = this.items.size() - 1 ; i >= 0; i--)
            {
                final RollItem item = this.items.get(i);
                if(!items.contains(item))
                {
                    this.items.remove(i);
                    notifyItemRemoved(i);
                }
            }
        }

        /**
         * Move any of the items in the new data to the given position
         * @param items the new data
         */
        private void moveItemsToMatch(List<RollItem> items)
        {
            for(int to = items.size() - 1 ; to >= 0; to--)
            {
                final RollItem item = items.get(to);
                final int from = this.items.indexOf(item);
                if(from >= 0 && from != to)
                {
                    final RollItem removed = this.items.remove(from);
                    this.items.add(to, removed);
                    notifyItemMoved(from, to);
                }
            }
        }

        /**
         *
         * Insert any items that exist in the newdata and don't exist in the current data
         * @param items the new data
         */
        private void insertMissingItems(List<RollItem> items)
        {
            final int itemsSize = items.size();
            for(int index = 0; index < itemsSize; index++)
            {
                RollItem item = items.get(index);
                if(!this.items.contains(item))
                {
                    this.items.add(index, item);
                    notifyItemInserted(index);
                }
            }
        }

        /**
         * Removes each given item where it is currently found, so items no longer in the list are
         * skipped. Each removal is notified at the index where it happened.
         */
        public void removeItems(ArrayList<RollItem> items)
        {
            boolean notifyActionMode = false;

            for(int i = 0 ; i < items.size(); i++)
            {
                RollItem item = items.get(i);
                int currentIndex = this.items.indexOf(item);

                if(currentIndex != -1)
                {
                    this.items.remove(currentIndex);
                    notifyItemRemoved(currentIndex);

                    // Tracks whether any removed item was selected. Only then can the selection
                    // count have changed, so only then is the mode title refreshed. If it drops to
                    // 0, the mode finishes.
                    if(item.isSelected() && !notifyActionMode)
                    {
                        notifyActionMode = true;
                    }
                }
            }

            if(actionMode != null && notifyActionMode)
            {
                refreshActionMode(getSelectedCount());
            }
        }

        public int getSelectedCount()
        {
            int count = 0;

            for(RollItem item: items)
            {
                if(item.isSelected()) count++;
            }

            return count;
        }

        /**
         * Reuses removeItems by wrapping the single item in a list, so a swiped row that was
         * selected also updates the action mode.
         */
        public void removeItem(RollItem item)
        {
            removeItems(DiceUtils.getItemAsArrayList(item));
        }

        public class RollItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
        {
            public View self;
            public View foreground;
            public TextView num;
            public RollItem item;

            public RollItemViewHolder(View view)
            {
                super(view);
                self = view;
                num = (TextView)self.findViewById(R.id.roll_item_text_num);
                foreground = self.findViewById(R.id.dice_roll_item_foreground);

                self.setOnLongClickListener(this);
                self.setOnClickListener(this);

            }

            /**
             * Rows show the roll total. The foreground colour marks selection, and each
             * notifyItemChanged after a flag change re-runs this method to update the highlight.
             */
            public void bind(RollItem item)
            {
                this.item = item;
                num.setText(String.valueOf(this.item.getTotal()));

                if(!this.item.isSelected())
                {
                    foreground.setBackgroundColor(ContextCompat.getColor(activity, R.color.main_transparent));
                } else {
                    foreground.setBackgroundColor(ContextCompat.getColor(activity, R.color.dice_roll_item_foreground_selected));
                }
            }

            @Override
            public void onClick(View view)
            {
                onItemClicked(this, getAdapterPosition());
            }

            @Override
            public boolean onLongClick(View view)
            {
                // Passes the item bound to this holder together with its current adapter position,
                // and the result tells the view that the long press was consumed.
                return onItemLongClick(item, getAdapterPosition());
            }
        }
    }

    /**
     * Long-press drag is turned off and no drag flags are set. That leaves long press to the view
     * holders for selection, and swiping in either horizontal direction deletes a row.
     */
    public class RollItemTouchHelperCallback extends ItemTouchHelper.Callback
    {
        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
        {
            int dragFlags = 0;
            int swipeFlags = ItemTouchHelper.START|ItemTouchHelper.END;

            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
        {
            // Removing the item from the adapter both removes the swiped row and refreshes the
            // action mode when the item was selected.
            RollItem item = rollAdapter.getItem(viewHolder.getAdapterPosition());
            rollAdapter.removeItem(item);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Runs however the mode ends: through a zero count, the back key or the close button. It
     * clears every selection flag, forgets the mode and tells MainActivity to drop its own
     * reference.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        rollAdapter.selectAll(false);
        actionMode = null;

        ((MainActivity)activity).setActionModeToNull();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        // Returning true lets the mode start with the delete, share, select-all and invert
        // entries.
        mode.getMenuInflater().inflate(R.menu.dice_roll_item_multiple, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        // False tells the framework the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.dice_menu_item_delete:
            {
                // Removing the selected rows lowers the selected count, usually to 0, and then
                // removeItems finishes the mode.
                ArrayList<RollItem> deletedItems = rollAdapter.getSelectedItems();
                rollAdapter.removeItems(deletedItems);

                return true;
            }

            case R.id.dice_menu_item_share:
            {
                ArrayList<RollItem> sharedItems = rollAdapter.getSelectedItems();
                // Passes the selected rolls and the preferences to DiceUtils, while the selection
                // and the mode stay as they are.
                DiceUtils.shareRollItem(activity, prefs, sharedItems);

                return true;
            }

            case R.id.dice_menu_item_select_all:

                rollAdapter.selectAll(true);
                return true;

            case R.id.dice_menu_item_select_inverted:

                rollAdapter.selectInverted();
                return true;
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The adapters' live lists are stored, and onCreate reads them back under the same keys.
        // The Boolean records whether the contextual mode was open.
        outState.putParcelableArrayList(KEY_DICE, diceAdapter.getItems());
        outState.putParcelableArrayList(KEY_ROLLS, rollAdapter.getItems());
        outState.putBoolean(KEY_ACTIONS, actionMode != null);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop()
    {
        // Writes the count and sides in the fields back on every stop. The next onViewCreated
        // therefore shows the values last typed.
        prefs.edit()
                .putString("pref_dice_count", countEditText.getText().toString())
                .putString("pref_dice_sides", sidesEditText.getText().toString())
                .apply();

        super.onStop();
    }

    private BroadcastReceiver diceDisplayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Intents without extras are ignored because the event code travels as an extra.
            Bundle extras = intent.getExtras();
            if(extras == null) return;

            String action = intent.getAction();

            // The same action string is registered in onCreate. Comparing it again keeps the
            // branch tied to that action.
            if("com.solsavia.randomnumbergenerator.app.select.CoinDisplay.BROADCAST_EVENT_ACTION".equals(action))
            {
                // getInt gives 0 when "event" is missing, and the switch acts only on the two
                // DiceDisplay event constants.
                int event = extras.getInt("event");

                switch (event)
                {
                    // history visibility toggled
                    case DiceDisplay.BROADCAST_EVENT_VALUE_SHOW_HISTORY:

                        // The new value is read from preferences and not from the intent, so the
                        // sender must have saved it first.
                        boolean showHistory = prefs.getBoolean("pref_dice_show_history", true);
                        historyContainer.setVisibility(showHistory ? View.VISIBLE : View.GONE);

                        break;

                    // params visibility toggled
                    case DiceDisplay.BROADCAST_EVENT_VALUE_SHOW_PARAMS:

                        boolean showParams = prefs.getBoolean("pref_dice_show_params", true);
                        paramsContainer.setVisibility(showParams ? View.VISIBLE : View.GONE);

                        break;
                }
            }
        }
    };

    private BroadcastReceiver editDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();
            if(extras == null) return;

            // Only broadcasts whose "tag" extra is TAG_GENERATE_MULTIPLE are handled, so other
            // EditDialog results are ignored.
            String tag = extras.getString("tag");
            if(!TAG_GENERATE_MULTIPLE.equals(tag)) return;

            String mainAction = intent.getAction();

            if("com.solsavia.randomnumbergenerator.extras.EditDialog.BROADCAST_ACTION_ERROR".equals(mainAction))
            {
                int event = extras.getInt("event");

                switch (event)
                {
                    // value entered in the dialog
                    case EditDialog.BROADCAST_EVENT_VALUE_OK:

                        // An absent value defaults to the empty string, which is reported by the
                        // Snackbar below.
                        String value = extras.getString("value", "");

                        if(value.isEmpty())
                        {
                            Snackbar.make(
                                    coordinatorLayout,
                                    getString(R.string.dice_snackbar_content_value_not_empty),
                                    Snackbar.LENGTH_SHORT)
                            .show();

                            return;
                        }

                        int multiple = Integer.parseInt(value);

                        // The allowed number of rolls comes from integer resources. A value
                        // outside min..max only shows a Snackbar, and nothing is rolled.
                        int maxMultiple = getResources().getInteger(R.integer.dice_generate_multiple_max);
                        int minMultiple = getResources().getInteger(R.integer.dice_generate_multiple_min);

                        if(multiple > maxMultiple || multiple < minMultiple)
                        {
                            Snackbar.make(
                                    coordinatorLayout,
                                    getString(R.string.dice_snackbar_content_value_not_range),
                                    Snackbar.LENGTH_SHORT)
                            .show();

                            return;
                        }

                        // Each roll replaces the dice grid and prepends one history row. After 5
                        // rolls the grid shows the fifth roll and the history has gained 5 rows,
                        // newest first.
                        for(int i = 0; i < multiple; i++)
                        {
                            roll();
                        }

                        break;
                }
            }
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.dice_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.dice_menu_item_clear:

                // Both lists are emptied through the animated diff, so rows animate out instead of
                // vanishing at once.
                diceAdapter.clearAll();
                rollAdapter.clearAll();

                return true;

            case R.id.dice_menu_item_display:

                DiceDisplay dialog = DiceDisplay.newInstance();
                // The dialog is shown with the activity's support fragment manager. Events using
                // DiceDisplay's constants are what diceDisplayReceiver acts on.
                dialog.show(((MainActivity)getActivity()).getSupportFragmentManager(), dialog.getTag());

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Rolls countInt dice of sidesInt faces. Each value is in 1..sides. Example: 3 dice of 8 sides
     * rolling 2, 5, 8 give a total of 15. Nothing is rolled while a field shows its error (a value
     * outside 1..1000).
     */
    public void roll()
    {
        String sides = sidesEditText.getText().toString();
        String count = countEditText.getText().toString();

        // Empty fields are checked before the error state because the watchers clear the error on
        // empty text.
        if(sides.isEmpty() || count.isEmpty())
        {
            Snackbar.make(coordinatorLayout, R.string.dice_snackbar_content_input_needed, Snackbar.LENGTH_SHORT).show();
            return;
        }

        // The watchers set these errors for values outside 1..1000. While either is shown, the
        // roll is skipped without a message.
        if(sidesEditText.getError() != null || countEditText.getError() != null) return;

        int sidesInt = Integer.parseInt(sidesEditText.getText().toString());
        int countInt = Integer.parseInt(countEditText.getText().toString());

        RollItem rollItem = new RollItem();
        ArrayList<DiceItem> diceItems = new ArrayList<>();
        ArrayList<Integer> diceValues = new ArrayList<>();
        // A new Random is made for each call. The values are drawn from it one after another in
        // the loop.
        Random random = new Random();
        int value;
        int total = 0;

        for(int i = 0; i < countInt; i++) {
            DiceItem item = new DiceItem();
            // nextInt(sidesInt) returns 0..sidesInt-1, and adding 1 gives 1..sidesInt. With 1 side
            // every die shows 1.
            value = random.nextInt(sidesInt) + 1;

            // The loop index is stored as each die's sort position.
            item.setSort(i);
            item.setValue(value);

            total += value;
            diceValues.add(value);
            diceItems.add(item);
        }

        // Each roll gets a random UUID string as its id.
        rollItem.setId(UUID.randomUUID().toString());
        rollItem.setDice(diceValues);
        rollItem.setTotal(total);

        // The dice grid shows only this roll, while the history keeps every roll.
        diceAdapter.setItems(diceItems);
        rollAdapter.addItem(rollItem);

        rollsRecycler.scrollToPosition(0);
    }
}

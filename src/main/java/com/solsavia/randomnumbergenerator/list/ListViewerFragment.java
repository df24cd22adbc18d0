/*
 * Shows random picks from a list of entries that arrive as a fragment argument, and keeps a
 * newest-first history of the picks in a selectable list. Tapping the generate button draws one
 * entry. A long press opens an EditDialog for a count, and its reply comes back by local broadcast
 * to errorReceiver, which calls generate that many times. With repeats off, generate only draws
 * texts not yet in the history and disables the button once none are left; clearing, deleting and
 * swiping re-enable it. Long-pressing history items starts a toolbar action mode through
 * ListViewerActivity for sharing or deleting them, while broadcasts from ListViewerDisplay switch
 * panels and text size.
 */
package com.solsavia.randomnumbergenerator.list;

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
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class ListViewerFragment extends Fragment implements ActionMode.Callback {

	public static final String ARGUMENT_PARAMS = "argument_params";
	public static final String KEY_ACTIONS = "actions";
	public static final String KEY_GENERATED_ITEMS = "items";

	public static final String TAG_GENERATE_MULTIPLE = "generate_multiple";
	public static final String TAG = "ListViewerFragment";
	
	/**
	 * Non-null only while the contextual action mode is showing; refreshActionMode creates it and
	 * onDestroyActionMode clears it, and onItemClicked uses it to decide whether a tap toggles
	 * selection.
	 */
	private ActionMode actionMode;
	
	private Database database;
	
	private RecyclerView recyclerView;
	private Button generateButton;
	private RelativeLayout historyContainer;
	private RelativeLayout paramsContainer;
	private CoordinatorLayout coordinatorLayout;
	private AutoResizeTextView valueText;
	private TextView paramsText;
	private GeneratedAdapter adapter;
	private ItemTouchHelper itemTouchHelper;
	private RecyclerView.LayoutManager layoutManager;
	/**
	 * The list definition read from the fragment arguments in onCreate; generate, the params panel
	 * and sharing all read its entries and repeat flag.
	 */
	private ListParamItem params;
	private Random random;
	private Activity activity;
	
	private MainApplication application;
	
	/**
	 * Holds the display preferences that onViewCreated, both receivers and setTextSize read; the
	 * defaults used here (history shown, params hidden, size "0") must match in every place.
	 */
	private SharedPreferences prefs;
	private SharedPreferences configPrefs;
	
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = getActivity();
		configPrefs = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
		prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		application = ((MainApplication) activity.getApplication());

		setHasOptionsMenu(true);
		
		broadcastManager = LocalBroadcastManager.getInstance(activity);
		
		database = ((MainApplication) activity.getApplication()).getDatabase(); 
		
		random = new Random();	

		// Without arguments the rest of setup is skipped, so no params, no adapter and no
		// receivers exist for this instance.
		Bundle args = getArguments();
		
		if (args == null)
			return;

		params = args.getParcelable(ARGUMENT_PARAMS);

		ArrayList<ListGeneratedItem> items = null;
		
		// History saved by onSaveInstanceState is restored here, so a recreated fragment keeps its
		// earlier picks instead of starting over.
		if (savedInstanceState != null)
			items = savedInstanceState.getParcelableArrayList(KEY_GENERATED_ITEMS);
		
		if (items == null)
			items = new ArrayList<>();
		
		adapter = new GeneratedAdapter(items);
		
		// Both receivers are registered for the fragment's whole life and are paired with the
		// unregister calls in onDestroy.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.solsavia.randomnumbergenerator.list.ListViewerDisplay.BROADCAST_EVENT_ACTION");
		broadcastManager.registerReceiver(eventReceiver, intentFilter);
		
		IntentFilter errorIntentFilter = new IntentFilter("com.solsavia.randomnumbergenerator.extras.EditDialog.BROADCAST_ACTION_ERROR");
		broadcastManager.registerReceiver(errorReceiver, errorIntentFilter);
		
	}

	@Override
	public void onDestroy() {
		broadcastManager.unregisterReceiver(eventReceiver);
		broadcastManager.unregisterReceiver(errorReceiver);
		super.onDestroy(); 
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Only a fresh start draws a first value; a restored instance shows the saved history
		// instead.
		if (savedInstanceState == null)
			generate();
	}

	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			Bundle args = intent.getExtras();
			
			if (args == null)
				return;
			
			if ("com.solsavia.randomnumbergenerator.list.ListViewerDisplay.BROADCAST_EVENT_ACTION".equals(intent.getAction())) {
				int event = args.getInt("event");
				
				switch (event) {
					case ListViewerDisplay.BROADCAST_EVENT_SHOW_PARAMS:
						// Re-reads the same preference keys and defaults as onViewCreated, so a
						// change made in the display dialog is applied at once without rebuilding
						// the view.
						paramsContainer.setVisibility(prefs.getBoolean("pref_list_viewer_show_param", false) ? View.VISIBLE : View.GONE);
						break;
					case ListViewerDisplay.BROADCAST_EVENT_SHOW_HISTORY:
						historyContainer.setVisibility(prefs.getBoolean("pref_list_viewer_show_history", true) ? View.VISIBLE : View.GONE);
						break;
					case ListViewerDisplay.BROADCAST_EVENT_VALUE_TEXT_SIZE:
						setTextSize();
						break;
					default:
						break;
				}
				
			}
			
		}
	}; 
	
	
	private BroadcastReceiver errorReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			
			Bundle args = intent.getExtras();
			
			if (args == null)
				return;
			
			// The dialog's broadcast is shared, so the tag check keeps this receiver to the
			// generate-multiple dialog that the long press on the generate button opens.
			if (!TAG_GENERATE_MULTIPLE.equals(args.getString("tag")))
				return;
			
			if ("com.solsavia.randomnumbergenerator.extras.EditDialog.BROADCAST_ACTION_ERROR".equals(intent.getAction())) {
			
				int event = args.getInt("event");
				
				if (event != EditDialog.BROADCAST_EVENT_VALUE_OK)
					return;
				
				String stringValue = args.getString("value", "");
				
				if (stringValue.isEmpty()) {
					Snackbar.make(coordinatorLayout, getString(R.string.list_snackbar_content_value_not_empty), Snackbar.LENGTH_SHORT).show();
					return;
				}
				
				// The value is checked for emptiness first, so parsing only runs on text the
				// dialog returned.
				final int value = Integer.parseInt(stringValue);
				
				final int max = getResources().getInteger(R.integer.list_generate_multiple_max);
				final int min = getResources().getInteger(R.integer.list_generate_multiple_min);
				
				// The allowed count comes from integer resources; a value outside min to max only
				// shows a snackbar and generates nothing.
				if (value > max || value < min) {
					Snackbar.make(coordinatorLayout, getString(R.string.list_snackbar_content_value_not_range), Snackbar.LENGTH_SHORT).show();
					return;
				}
				
				// Stops early once generate returns false. For example, asking for 10 with repeats
				// off and 3 unused entries left adds 3 items, and the fourth call shows the
				// no-more-combinations snackbar and disables the button.
				for (int i = 0; i < value; i++)
					if (!generate())
						break;
				
			} 
			
		}
	};

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.list_viewer_fragment, container, false);

		recyclerView = (RecyclerView) v.findViewById(R.id.list_viewer_fragment_recycler);
		generateButton = (Button) v.findViewById(R.id.list_viewer_fragment_button_generate);
		coordinatorLayout = (CoordinatorLayout) v.findViewById(R.id.list_viewer_fragment_coordinator_generate);
		valueText = (AutoResizeTextView) v.findViewById(R.id.list_viewer_fragment_text_value);
		paramsContainer = (RelativeLayout) v.findViewById(R.id.list_viewer_fragment_container_params);
		historyContainer = (RelativeLayout) v.findViewById(R.id.list_viewer_fragment_container_history);
		paramsText = (TextView) v.findViewById(R.id.list_viewer_fragment_text_params);
		
		final GeneratedItemTouchHelperCallback callback = new GeneratedItemTouchHelperCallback();
		
		layoutManager = new LinearLayoutManager(activity);
		itemTouchHelper = new ItemTouchHelper(callback);
		
		return v;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		
		// The column count comes from a resource, and this manager replaces the one made in
		// onCreateView before it is attached.
		layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.list_param_recycler_master_column));
		recyclerView.setLayoutManager(layoutManager);

		// The touch helper gives swipe-to-remove on history rows, as set up by
		// GeneratedItemTouchHelperCallback.
		itemTouchHelper.attachToRecyclerView(recyclerView);
		
		generateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generate();
			}
		});

		generateButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				// Asks for a count with "1" as the starting text; the reply comes back as a
				// broadcast tagged TAG_GENERATE_MULTIPLE and is handled by errorReceiver.
				EditDialog
					.newInstance(
							getString(R.string.list_dialog_title_generate_muultiple), 
							getString(R.string.list_dialog_summary_generate_muultiple),
							"1",
							TAG_GENERATE_MULTIPLE,
							null,
							true)
					.show(getChildFragmentManager(), TAG_GENERATE_MULTIPLE);
				
				return true;
			}
		});
		
		setTextSize();
		
		recyclerView.setAdapter(adapter); 
		
		// Items are added at index 0, so the first item is the most recent pick, and it is shown
		// again after the view is rebuilt.
		if (!adapter.getItems().isEmpty())
			valueText.setText(adapter.getItems().get(0).getEntry());
		

		// If action mode was showing when state was saved, it is reopened with the restored items'
		// selection count.
		if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_ACTIONS, false))
			refreshActionMode(adapter.getSelectedCount());

		
		// Builds the entry texts as a set literal, for example entries a, b, c give "{a, b, c}":
		// each entry is followed by ", " except the last, which closes the brace.
		int size = params.getEntries().size();
		StringBuilder builder = new StringBuilder();
		
		builder.append("{");
		
		for (int i = 0; i < params.getEntries().size(); i++) {
			builder.append(params.getEntries().get(i).getEntry());
			builder.append(i == size - 1 ? "}" : ", ");
		}

		historyContainer.setVisibility(prefs.getBoolean("pref_list_viewer_show_history", true) ? View.VISIBLE : View.GONE);
		paramsContainer.setVisibility(prefs.getBoolean("pref_list_viewer_show_param", false) ? View.VISIBLE : View.GONE);
		
		paramsText.setText(String.format(getString(R.string.list_viewer_text_params), String.valueOf(params.isRepeat()), builder.toString()));
		
	}

	/**
	 * Keeps the action mode in step with the selection: a count of 0 finishes any open mode, and a
	 * positive count starts one through the host activity if needed and shows the count as its
	 * title, for example "3".
	 */
	public void refreshActionMode(final int selectedCount) {
		
		if (selectedCount == 0) {
			if (actionMode != null)
				actionMode.finish();
			
			return;
		}
		
		if (actionMode == null)
			actionMode = ((ListViewerActivity) activity).startToolbarActionMode(ListViewerFragment.this);
		
		actionMode.setTitle(String.valueOf(selectedCount));
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.list_generated_multi_item, menu);
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.list_viewer_fragment, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * The size preference is stored as a string and parsed here; the values 0 to 5 each select
	 * their own dimension resource, and any other value leaves the current size unchanged.
	 */
	public void setTextSize() {

		final Resources resources = getResources();
		
		int size = Integer.parseInt(prefs.getString("pref_list_viwer_text_size", "0"));
		
		switch (size) {
			case 0:
				valueText.setTextSize(resources.getDimension(R.dimen.list_viewer_fragment_text_value_text_0));
				break;
			case 1:
				valueText.setTextSize(resources.getDimension(R.dimen.list_viewer_fragment_text_value_text_1));
				break;
			case 2:
				valueText.setTextSize(resources.getDimension(R.dimen.list_viewer_fragment_text_value_text_2));
				break;
			case 3:
				valueText.setTextSize(resources.getDimension(R.dimen.list_viewer_fragment_text_value_text_3));
				break;
			case 4:
				valueText.setTextSize(resources.getDimension(R.dimen.list_viewer_fragment_text_value_text_4));
				break;
			case 5:
				valueText.setTextSize(resources.getDimension(R.dimen.list_viewer_fragment_text_value_text_5));
				break;
			default:
				break;
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only whether action mode was open is saved; onViewCreated reopens it from the restored
		// items' selection.
		outState.putBoolean(KEY_ACTIONS, actionMode != null);
		outState.putParcelableArrayList(KEY_GENERATED_ITEMS, adapter.getItems());
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			case R.id.list_menu_item_display:
				ListViewerDisplay listViewerDisplay = ListViewerDisplay.newInstance();
				listViewerDisplay.show(((ListViewerActivity) activity).getSupportFragmentManager(), listViewerDisplay.getTag());
				return true;
			case R.id.list_menu_item_clear:
				// Clearing turns the history into an empty list and re-enables generate, which may
				// have been disabled after all entries were used.
				adapter.animateTo(new ArrayList<ListGeneratedItem>());
				valueText.setText("");
				generateButton.setEnabled(true);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
		
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false tells the framework that the menu was not changed here.
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Deselects every item so that no highlighted rows stay behind, then drops the mode
		// reference here and in the host activity.
		adapter.selectAll(false);
		actionMode = null;
		((ListViewerActivity) activity).setActionModeToNull();
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		switch (item.getItemId()) {
			case R.id.list_menu_item_select_all:
				adapter.selectAll(true);
				return true;
			case R.id.list_menu_item_select_inverted:
				adapter.selectInverted();
				return true;
			case R.id.list_menu_item_share:
				ArrayList<ListGeneratedItem> sharedItems = adapter.getSelectedItems();
				ListUtils.shareGeneratedItem(activity, prefs, sharedItems, params);
				return true;
			case R.id.list_menu_item_delete:
				// Deleting re-enables generate because, with repeats off, removed texts can be
				// drawn again.
				ArrayList<ListGeneratedItem> deletedItems = adapter.getSelectedItems();
				adapter.removeItems(deletedItems);
				generateButton.setEnabled(true);
				return true;
			default:
		 		return false;
		}

	}

	/**
	 * Holds the history, with index 0 as the newest pick, plus each item's selection flag;
	 * selection changes go through setSelected so that the row is redrawn, and the selection
	 * methods report counts back to refreshActionMode.
	 */
	public class GeneratedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private ArrayList<ListGeneratedItem> items;

		public GeneratedAdapter(ArrayList<ListGeneratedItem> items) {
			this.items = items;
		}

		public ArrayList<ListGeneratedItem> getItems() {
			return items;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View v = inflater.inflate(R.layout.list_generated_item, parent, false);
			return new GeneratedItemViewHolder(v);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			((GeneratedItemViewHolder) holder).bind(getItem(position));
		}

		public ListGeneratedItem getItem(int index) {
			return items.get(index);
		}

		public boolean isEmpty() {
			return items.isEmpty();
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}
		
		public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
			itemTouchHelper.startDrag(viewHolder);
		}

		/**
		 * Only changes items whose flag differs. Selecting all passes the full item count to
		 * refreshActionMode, and deselecting passes 0, which finishes the action mode.
		 */
		public void selectAll(boolean select) {
			int c = 0;

			for (int i = 0; i < items.size(); i++)
				if (items.get(i).isSelected() != select)
					setSelected(i, select);

			refreshActionMode(select ? getItemCount() : c);
		}

		public ArrayList<ListGeneratedItem> getSelectedItems() {
			ArrayList<ListGeneratedItem> selected = new ArrayList<>();
			
			for (ListGeneratedItem item: items)
				if (item.isSelected())
					selected.add(item);

			return selected;
		}

		/**
		 * Flips every item and counts the ones selected after the flip, for example 2 of 5
		 * selected gives 3.
		 */
		public void selectInverted() {
			int c = 0;
			
			for (int i = 0; i < items.size(); i++) {
				ListGeneratedItem item = items.get(i);
				setSelected(i, !item.isSelected());
				if (item.isSelected())
					c++;
			}

			refreshActionMode(c);
		}

		public int getSelectedCount() {
			int c = 0;
			for (ListGeneratedItem item : items)
				if (item.isSelected())
					c++;

			return c;
		}
		
		/**
		 * Both sets the flag and asks for a rebind, which recolours the row's foreground in bind.
		 */
		public void setSelected(int position, boolean selected) {
			items.get(position).setSelected(selected);
			notifyItemChanged(position);
		}

		public class GeneratedItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

			public ListGeneratedItem item;
			public TextView entry;
			public View self;
			public View foreground;

			public GeneratedItemViewHolder(View v) {
				super(v);
				self = v;
				foreground = v.findViewById(R.id.list_generated_item_foreground);
				entry = (TextView) v.findViewById(R.id.list_generated_item_text_entry);
				
				self.setOnClickListener(this);
				self.setOnLongClickListener(this);
			}

			public void bind(ListGeneratedItem listItem) {
				this.item = listItem;
				
				entry.setText(String.valueOf(item.getEntry()));
				
				foreground.setBackgroundColor(ContextCompat.getColor(activity, !item.isSelected() ? R.color.main_transparent : R.color.list_generated_item_foreground_selected));
			}

			@Override
			public boolean onLongClick(View v) {
				// getAdapterPosition gives the row's current index, so the handlers work on the
				// right item after inserts or removals above it.
				return onItemLongClick(item, getAdapterPosition());
			}

			@Override
			public void onClick(View v) {
				onItemClicked(this, getAdapterPosition());
			}
		}

		/**
		 * Taps only toggle selection while action mode is open; otherwise they do nothing.
		 */
		public void onItemClicked(GeneratedItemViewHolder holder, int position) {
			
			if (actionMode == null)
				return;
			
			setSelected(position, !holder.item.isSelected());
			
			refreshActionMode(getSelectedCount());
		}

		/**
		 * Toggles the pressed item. If it becomes selected, the items between it and the nearest
		 * selected item on one side are selected too, which gives range selection by long press.
		 */
		public boolean onItemLongClick(ListGeneratedItem item, int position) {
			
			setSelected(position, !item.isSelected()); 
			
			if (items.get(position).isSelected()) {

				int nPosition = -1;
				int lPosition = -1;
				
				for (int i = position + 1; i < items.size(); i++) {
					if (items.get(i).isSelected()) {
						nPosition = i;
						break;
					}
				}
				
				for (int i = position - 1; i >= 0; i--)
					if (items.get(i).isSelected()) {
						lPosition = i;
						break;
					}
				
				// extend the selection toward the nearest already selected item
				boolean selectLeft = (lPosition != -1 && nPosition == -1) || (nPosition != -1 && lPosition != -1 && lPosition - position >= position - nPosition);

				// The left side wins when it is the only side with a selected item or is no
				// farther than the right. For example, pressing 5 with 2 and 9 selected fills 4
				// and 3. With nothing else selected, the right-hand loop runs from position+1 to
				// below -1 and so selects nothing.
				if (selectLeft) {
					for (int i = position - 1; i > lPosition; i--)
						setSelected(i, true);
				} else {
					for (int i = position + 1; i < nPosition; i++)
						setSelected(i, true);
				}
				
			}
			
			refreshActionMode(getSelectedCount());
			return true;
		}

		/**
		 * Each item is found by indexOf in the current list and skipped if absent. The action mode
		 * is only refreshed when open and when a removed item was selected, since only then can
		 * the count change.
		 */
		public void removeItems(ArrayList<ListGeneratedItem> selected) {
			
			boolean containsSelected = false;
			
			for (int i = 0; i < selected.size(); i++) {
				ListGeneratedItem item = selected.get(i);
				int index = items.indexOf(item);
				
				if (index != -1) {
					items.remove(index);
					notifyItemRemoved(index);
						
					if (item.isSelected() && !containsSelected)
						containsSelected = true;
				}
				
			}
			
			if (actionMode != null && containsSelected)
				refreshActionMode(getSelectedCount());
		}
		
		public void removeItem(ListGeneratedItem listItem) {
			removeItems(ListUtils.getGeneratedItemAsArrayList(listItem));
		}

		public void setItems(ArrayList<ListGeneratedItem> items) {
			this.items = items;
			notifyDataSetChanged();
		}
		
		public void addItem(ListGeneratedItem item) {
			items.add(0, item);
			notifyItemInserted(0);
		}

		/**
		 * If either list is empty, the list object is simply replaced. Otherwise the steps run in
		 * order, removing, inserting and then moving, so that the indices used by each step match
		 * the list at that point.
		 */
		public void animateTo(ArrayList<ListGeneratedItem> newItems) {

			if (newItems.isEmpty() || items.isEmpty()) {
				setItems(newItems);
				return;
			}

			removeAbsentItems(newItems);
			insertNewItems(newItems);
			moveItems(newItems);
		}

		private void removeAbsentItems(List<ListGeneratedItem> newItems) {
			// Walks backwards so removals do not shift the indices still to be visited.
			for (int i = items.size() - 1; i >= 0; i--)
				if (!newItems.contains(items.get(i))) {
					items.remove(i);
					notifyItemRemoved(i);
				}
		}

		private void moveItems(List<ListGeneratedItem> newItems) {
			// Goes from the end toward the front, moving each item to its index in newItems and
			// reporting each move so that rows animate.
			for (int toPosition = newItems.size() - 1; toPosition >= 0; toPosition--) {
				ListGeneratedItem item = newItems.get(toPosition);
				
				int fromPosition = items.indexOf(item);
				
				if (fromPosition >= 0 && fromPosition != toPosition) {
					items.add(toPosition, items.remove(fromPosition));
					notifyItemMoved(fromPosition, toPosition);
				}
				
			}
		}

		/**
		 * Inserts each missing item at its own index in newItems; since absent items were already
		 * removed, the positions line up with the target order.
		 */
		private void insertNewItems(List<ListGeneratedItem> newItems) {
			final int count = newItems.size();
			for (int i = 0; i < count; i++) {
				ListGeneratedItem entry = newItems.get(i);
				if (!items.contains(entry)) {
					items.add(i, entry);
					notifyItemInserted(i);
				}
			}
		}

		public void addItems(ArrayList<ListGeneratedItem> newItems) {
			
			boolean containsSelected = false;
			
			for (int i = 0; i < newItems.size(); i++) {
				ListGeneratedItem item = newItems.get(i);
				if (item.isSelected() && !containsSelected)
					containsSelected = true;
				// Collections.binarySearch returns -(insertion point) - 1 for a missing item, so
				// -3 becomes index 2; the result keeps the list in the items' natural order only
				// if the list is already sorted that way.
				int index = Collections.binarySearch(items, item);
				if (index < 0)
					index = -index - 1;
				items.add(index, item);
				notifyItemInserted(index);
			}
			
			if (containsSelected)
				refreshActionMode(getSelectedCount());
		}
	}

	/**
	 * Rows can be swiped left or right to remove them; drag is given no movement flags and
	 * long-press drag is off.
	 */
	public class GeneratedItemTouchHelperCallback extends ItemTouchHelper.Callback {

		@Override
		public boolean isItemViewSwipeEnabled() {
			return true;
		}

		@Override
		public boolean isLongPressDragEnabled() {
			return false;
		}

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
			return true;
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
			// Removes the swiped row's item and re-enables generate, because with repeats off its
			// text becomes available again.
			ListGeneratedItem listItem = adapter.getItem(viewHolder.getAdapterPosition());
			adapter.removeItem(listItem);
			generateButton.setEnabled(true);
		}

		@Override
		public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			return makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END);
		}
	}



	public boolean checkForAllEntriesUsed() {
		// True when at least as many items have been generated as there are entry texts, for example
		// 4 entries and 4 items gives 0. Entries of the same text count once, as generate draws by
		// text. Only consulted when repeats are off.
		return new HashSet<>(params.getEntries()).size() - adapter.getItems().size() <= 0;
	}
	
	public String getRandomEntry() {
		
		// Picks a uniform index, so a text that appears in several entries comes up more often,
		// for example entries a, a, b give a two times in three.
		int randomIndex = random.nextInt(params.getEntries().size());
		return params.getEntries().get(randomIndex).getEntry();
	}

	public boolean generate() {
		String newEntry = null;
		ListGeneratedItem item = null;
		
		// Without repeats, generation is refused once the history covers the entries; the snackbar
		// offers the same clear as the menu item, and the button stays disabled until a clear,
		// delete or swipe.
		if (!params.isRepeat()) {

			if (checkForAllEntriesUsed()) {
				
				Snackbar.make(coordinatorLayout, R.string.list_snackbar_content_no_more_combinations, Snackbar.LENGTH_SHORT).setAction(getString(R.string.list_snackbar_action_clear), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								adapter.animateTo(new ArrayList<ListGeneratedItem>());
								valueText.setText("");
								generateButton.setEnabled(true);
							}
				}).show();
				
				generateButton.setEnabled(false);
				
				return false;
			}
			
			boolean notFound = true;
			
			// keep drawing until an entry not generated yet comes up
			while (true) {
				newEntry = getRandomEntry();
				notFound = true;

				// A candidate is rejected if any history item has the same text, so the draw
				// repeats until an unused text comes up.
				for (int i = 0; i < adapter.getItems().size(); i++)
					if (adapter.getItems().get(i).getEntry().equals(newEntry)) {
						notFound = false;
						break;
					}

				if (notFound) {
					item = new ListGeneratedItem();
					// Every pick gets a new random UUID as its id, so two picks of the same text
					// are still separate items.
					item.setId(UUID.randomUUID().toString());
					item.setEntry(newEntry);
					adapter.addItem(item);
					break;
				}
				
			}
			
		} else { 
			newEntry = getRandomEntry();
			item = new ListGeneratedItem();
			item.setId(UUID.randomUUID().toString());
			item.setEntry(newEntry);
			adapter.addItem(item);
		}

		// The big value text always shows the latest pick, which is also item 0 of the history.
		valueText.setText(String.valueOf(newEntry));
		
		return true;
	}

	/**
	 * Packs the list definition as the parcelable argument that onCreate reads back under
	 * ARGUMENT_PARAMS.
	 */
	public static ListViewerFragment newInstance(ListParamItem listParamItem) {
		ListViewerFragment v = new ListViewerFragment();
		Bundle b = new Bundle();
		b.putParcelable(ARGUMENT_PARAMS, listParamItem);
		v.setArguments(b);
		return v;
	}
	
	
}

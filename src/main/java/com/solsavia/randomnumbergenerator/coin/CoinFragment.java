/*
 * Shows a coin that flips to heads or tails, keeps a newest-first history of flips in a grid, and
 * lets the user select, delete, share or swipe away entries. onCreate restores the flip list from
 * saved state into a FlipAdapter, loads any custom face images and registers two local broadcast
 * receivers, which onDestroy unregisters. onCreateView and onViewCreated then wire up the grid,
 * the swipe helper and the flip button. Each flip creates a FlipItem, shows its face on the large
 * coin image and prepends it to the adapter. Selection lives on the FlipItem objects themselves,
 * and changes to it go through refreshActionMode so the contextual toolbar starts, retitles or
 * finishes to match the selected count.
 */
package com.solsavia.randomnumbergenerator.coin;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.extras.EditDialog;
import com.solsavia.randomnumbergenerator.main.MainActivity;
import com.solsavia.randomnumbergenerator.main.MainApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * The fragment is the ActionMode.Callback passed to MainActivity.startToolbarActionMode, so the
 * selection toolbar's menu creation and item clicks land in the callback methods below.
 */
public class CoinFragment extends Fragment implements ActionMode.Callback {

  public static final String TAG = "CoinFragment";
  
  /**
   * Bundle key under which onSaveInstanceState stores the adapter's list and onCreate reads it
   * back.
   */
  public static final String KEY_FLIPS = "flips";
  public static final String KEY_ACTIONS = "actions";
  /**
   * Serves as both the tag of the long-press EditDialog and the filter in errorReceiver, so only
   * results from that dialog trigger multiple flips.
   */
  public static final String TAG_GENERATE_MULTIPLE = "generate_multiple";
  
  private SharedPreferences preferences;
  private SharedPreferences configPreferences;
  private RecyclerView.LayoutManager layoutManager;
  private FlipAdapter flipAdapter;
  private RecyclerView flipsRecycler;
  private MainApplication application;
  private Activity activity;
  private Button flipButton;

  private ItemTouchHelper itemTouchHelper;
  private CoordinatorLayout coordinatorLayout;
  /**
   * Non-null only while the selection toolbar is open; onItemClicked ignores taps when it is null.
   */
  private ActionMode actionMode;

  /**
   * Custom face images decoded from app storage; while a field is null, the bundled drawable for
   * that side is shown instead.
   */
  private Bitmap headsBitmap;
  private Bitmap tailsBitmap;
  private ImageView coinImage;
  private RelativeLayout historyContainer;
  private LocalBroadcastManager broadcastManager;

  public static CoinFragment newInstance() {
    CoinFragment fragment = new CoinFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activity = getActivity();
    configPreferences = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
    preferences = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    application = (MainApplication) activity.getApplication();
    // Loads the bitmaps before any view is bound, so bind and onViewCreated can use custom faces
    // from the first draw.
    this.refreshCoinImagesFiles();
    
    setHasOptionsMenu(true);

    this.broadcastManager = LocalBroadcastManager.getInstance(activity);
    ArrayList<FlipItem> flips = null;
    // On recreation the previous flip history, including each item's selection flag, comes back
    // from the parcelable list.
    if (savedInstanceState != null) flips = savedInstanceState.getParcelableArrayList(KEY_FLIPS);
    if (flips == null) flips = new ArrayList<FlipItem>();

    this.flipAdapter = new FlipAdapter(flips);

    IntentFilter filter = new IntentFilter();
    filter.addAction("com.solsavia.randomnumbergenerator.coin.CoinDisplay.BROADCAST_EVENT_ACTION");
    // Receivers are registered here and released in onDestroy, so they stay active across view
    // recreation and update the fragment's fields directly.
    this.broadcastManager.registerReceiver(this.eventReceiver, filter);

    IntentFilter errorFilter = new IntentFilter("com.solsavia.randomnumbergenerator.extras.EditDialog.BROADCAST_ACTION_ERROR");
    this.broadcastManager.registerReceiver(this.errorReceiver, errorFilter);
  }

  /**
   * Looks under files/Coin for a .png face first and falls back to .jpg; when neither file exists,
   * the field keeps whatever bitmap it already held.
   */
  public void refreshCoinImagesFiles() {
    File headsImageFile = new File(this.activity.getFilesDir() + File.separator + "Coin" + File.separator + "coin_heads_image.png");
    if (!headsImageFile.exists()) headsImageFile = new File(this.activity.getFilesDir() + File.separator + "Coin" + File.separator + "coin_heads_image.jpg");
    if (headsImageFile.exists()) this.headsBitmap = BitmapFactory.decodeFile(headsImageFile.getAbsolutePath());

    File tailsImageFile = new File(this.activity.getFilesDir() + File.separator + "Coin" + File.separator + "coin_tails_image.png");
    if (!tailsImageFile.exists()) tailsImageFile = new File(this.activity.getFilesDir() + File.separator + "Coin" + File.separator + "coin_tails_image.jpg");
    if (tailsImageFile.exists()) this.tailsBitmap = BitmapFactory.decodeFile(tailsImageFile.getAbsolutePath());
  }

  /**
   * Keeps the toolbar in step with the selection count. Zero finishes an open mode, and
   * onDestroyActionMode then nulls the field. A positive count starts the mode if needed and shows
   * the count as its title, so 3 selected items give the title "3".
   */
  public void refreshActionMode(int count) {
    if (count == 0) {
      if (this.actionMode != null) {
        this.actionMode.finish();
      }
    } else {
      if (this.actionMode == null) {
        this.actionMode = ((MainActivity) this.activity).startToolbarActionMode(this);
      }
      this.actionMode.setTitle(String.valueOf(count));
    }
  }

  @Override
  public void onDestroy() {
    this.broadcastManager.unregisterReceiver(this.eventReceiver);
    this.broadcastManager.unregisterReceiver(this.errorReceiver);
    super.onDestroy();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.coin_fragment, container, false);

    // Swipe-to-delete helper; it is attached in onViewCreated once the recycler has its layout
    // manager.
    FlipItemTouchHelperCallback callback = new FlipItemTouchHelperCallback();
    this.itemTouchHelper = new ItemTouchHelper(callback);
    
    this.flipsRecycler = (RecyclerView) view.findViewById(R.id.coin_fragment_flips_recycler);
    this.flipButton = (Button) view.findViewById(R.id.coin_fragment_button_flip);
    this.coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coin_fragment_coordinator_flip);
    this.coinImage = (ImageView) view.findViewById(R.id.coin_fragment_coin);
    this.historyContainer = (RelativeLayout) view.findViewById(R.id.coin_fragment_container_history);
    

    return view;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    // The column count comes from an integer resource, so it can differ by screen configuration.
    this.layoutManager = new StaggeredGridLayoutManager(this.getResources().getInteger(R.integer.coin_recycler_flips_column), StaggeredGridLayoutManager.VERTICAL);
    this.flipsRecycler.setLayoutManager(this.layoutManager);

    this.itemTouchHelper.attachToRecyclerView(this.flipsRecycler);
    
    this.flipButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        flip();
      }
    });
    this.flipButton.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        // Long-press asks how many flips to make, prefilled with 1; the confirmed answer comes
        // back through errorReceiver under TAG_GENERATE_MULTIPLE.
        EditDialog.newInstance(CoinFragment.this.getString(R.string.coin_dialog_title_generate_muultiple),
                CoinFragment.this.getString(R.string.coin_dialog_summary_generate_muultiple),
                "1", TAG_GENERATE_MULTIPLE, null, true)
                .show(getChildFragmentManager(), TAG_GENERATE_MULTIPLE);
        return true;
      }
    });

    this.flipsRecycler.setAdapter(this.flipAdapter);
    
    // The newest flip sits at index 0, so after recreation the large coin shows that item's face;
    // with an empty history the image view is left untouched.
    if (this.flipAdapter.getItems().size() > 0) {
      int side = this.flipAdapter.getItems().get(0).getSide();
      Bitmap bitmap = side == 0 ? this.tailsBitmap : this.headsBitmap;
      if (bitmap != null) this.coinImage.setImageBitmap(bitmap);
      else this.coinImage.setImageResource(side == 0 ? R.drawable.coin_side_tails : R.drawable.coin_side_heads);
    }

    // History visibility follows the pref_coin_show_history preference, which defaults to shown;
    // eventReceiver reapplies it when the setting changes.
    this.historyContainer.setVisibility(this.preferences.getBoolean("pref_coin_show_history", true) ? RelativeLayout.VISIBLE : RelativeLayout.GONE);
  }

  public void flip() {
    FlipItem item = new FlipItem();
    Random rand = new Random();
    // A random id, distinct for each flip. The adapter's contains and indexOf lookups match items
    // by this id through FlipItem.equals.
    item.setId(UUID.randomUUID().toString());
    // nextInt(2) yields 0 or 1 with equal odds; 1 becomes heads and 0 becomes tails, matching
    // FlipItem.toString.
    item.setSide(rand.nextInt(2) == 1? 1 : 0);

    // A custom bitmap for the shown face takes precedence over the bundled drawable.
    if (item.getSide() == 0) {
      if (this.tailsBitmap != null) {
        this.coinImage.setImageBitmap(this.tailsBitmap);
      } else {
        this.coinImage.setImageResource(R.drawable.coin_side_tails);
      }
    } else {
      if (this.headsBitmap != null) {
        this.coinImage.setImageBitmap(this.headsBitmap);
      } else {
        this.coinImage.setImageResource(R.drawable.coin_side_heads);
      }
    }
    
    // addItem inserts at index 0, and scrolling to position 0 keeps the new flip in view.
    flipAdapter.addItem(item);
    flipsRecycler.scrollToPosition(0);
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {
    // Deselects every item when the toolbar closes, whether by a back press or because
    // refreshActionMode finished it, so no hidden selection carries into the next mode.
    flipAdapter.selectAll(false);
    actionMode = null;
    ((MainActivity) activity).setActionModeToNull();
  }

  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    MenuInflater inflater = mode.getMenuInflater();
    inflater.inflate(R.menu.coin_flip_item_multiple, menu);
    return true;
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    // Returning false tells the framework that the menu needs no update.
    return false;
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    switch (item.getItemId()) {
      case R.id.coin_menu_item_select_inverted:
        this.flipAdapter.selectInverted();
        return true;
      case R.id.coin_menu_item_select_all:
        this.flipAdapter.selectAll(true);
        return true;
      case R.id.coin_menu_item_delete:
        // Delete removes exactly the items flagged as selected; removeItems then refreshes the
        // toolbar, which finishes once no selected item remains.
        ArrayList<FlipItem> items = this.flipAdapter.getSelectedItems();
        this.flipAdapter.removeItems(items);
        return true;
      case R.id.coin_menu_item_share:
        ArrayList<FlipItem> shareItems = this.flipAdapter.getSelectedItems();
        // Share hands the selected flips to CoinUtils together with the user preferences.
        CoinUtils.shareFlipItem(this.activity, this.preferences, shareItems);
        return true;
    }
    return false;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putParcelableArrayList(KEY_FLIPS, this.flipAdapter.getItems());
    outState.putBoolean(KEY_ACTIONS, this.actionMode == null? false: true);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.coin_fragment, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == R.id.coin_menu_item_clear) {
      this.flipAdapter.clearAll();
      // Clearing the history also blanks the large coin, since no last flip remains to show.
      this.coinImage.setImageBitmap(null);
      return true;
    } else if (itemId == R.id.coin_menu_item_display) {
      CoinDisplay coinDisplay = CoinDisplay.newInstance();
      // Opens the CoinDisplay dialog on the activity's support fragment manager; the changes made
      // there come back as broadcasts that eventReceiver handles.
      coinDisplay.show(((MainActivity) this.getActivity()).getSupportFragmentManager(), coinDisplay.getTag());
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle bundle = intent.getExtras();
      // Broadcasts without extras are ignored, because the event code lives in the extras.
      if (bundle == null) return;

      if ("com.solsavia.randomnumbergenerator.coin.CoinDisplay.BROADCAST_EVENT_ACTION".equals(intent.getAction())) {
        int event = bundle.getInt("event");
        switch (event) {
          case CoinDisplay.BROADCAST_EVENT_VALUE_SHOW_HISTORY:
            // history visibility setting changed
            historyContainer.setVisibility(preferences.getBoolean("pref_coin_show_history", true) ? View.VISIBLE : View.GONE);
            break;
          case CoinDisplay.BROADCAST_EVENT_VALUE_HEADS_IMAGE:
          case CoinDisplay.BROADCAST_EVENT_VALUE_TAILS_IMAGE:
            // coin images may have changed
            refreshCoinImagesFiles();
            // With no history there is no face to redraw, and returning here also skips the
            // adapter refresh.
            if (flipAdapter.getItems().size() == 0) return;
            if (flipAdapter.getItem(0).getSide() == 0) {
              if (tailsBitmap != null) {
                coinImage.setImageBitmap(tailsBitmap);
              } else {
                coinImage.setImageResource(R.drawable.coin_side_tails);
              }
            } else {
              if (headsBitmap != null) {
                coinImage.setImageBitmap(headsBitmap);
              } else {
                coinImage.setImageResource(R.drawable.coin_side_heads);
              }
            }
            // A full rebind lets every history row pick up the new or removed custom image.
            flipAdapter.notifyDataSetChanged();
            break;
        }
      }
    }
  };

  private BroadcastReceiver errorReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle bundle = intent.getExtras();
      if (bundle == null) return;

      String tag = bundle.getString("tag");
      // The EditDialog broadcast action is shared, so results from dialogs with other tags are
      // dropped.
      if (!TAG_GENERATE_MULTIPLE.equals(tag)) return;

      if ("com.solsavia.randomnumbergenerator.extras.EditDialog.BROADCAST_ACTION_ERROR".equals(intent.getAction())) {
        int event = bundle.getInt("event");
        // Only a confirmed dialog result goes on to flipping; other events are ignored.
        if (event != EditDialog.BROADCAST_EVENT_VALUE_OK) return;

        String valueStr = bundle.getString("value", "");
        // An empty entry shows a snackbar instead of flipping.
        if (valueStr.isEmpty()) {
          Snackbar.make(coordinatorLayout, getString(R.string.coin_snackbar_content_value_not_empty), Snackbar.LENGTH_SHORT).show();
          return;
        }

        int value = Integer.parseInt(valueStr);
        int max = getResources().getInteger(R.integer.coin_generate_multiple_max);
        int min = getResources().getInteger(R.integer.coin_generate_multiple_min);
        // Both resource bounds are inclusive: a value equal to min or max is accepted, and
        // anything outside them shows a snackbar without flipping.
        if (value > max || value < min) {
          Snackbar.make(coordinatorLayout, getString(R.string.coin_snackbar_content_value_not_range), Snackbar.LENGTH_SHORT).show();
          return;
        }

        // Each flip prepends its own item, so after the loop the last flip is at index 0 and is
        // the one on the coin image.
        for (int count = 0; count < value; count++) {
          flip();
        }
      }
    }
  };

  /**
   * Wraps the flip list that the fragment hands in, with index 0 as the newest flip. Selection
   * state is stored on each FlipItem, and each mutator pairs its list change with the matching
   * notify call so the recycler animates the right rows.
   */
  public class FlipAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<FlipItem> items;

    public ArrayList<FlipItem> getItems() {
      return this.items;
    }

    public FlipAdapter(ArrayList<FlipItem> list) {
      this.items = list;
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      View item = inflater.inflate(R.layout.coin_flip_item, parent, false);
      return new FlipItemViewHolder(item);
    }

    /**
     * Only one view type exists, so every holder is a FlipItemViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      ((FlipItemViewHolder) holder).bind(getItem(position));
    }

    /**
     * Builds a new list of the selected items in display order, so callers can pass it to
     * removeItems while the adapter's own list changes.
     */
    public ArrayList<FlipItem> getSelectedItems() {
      ArrayList<FlipItem> selectedFlipsArray = new ArrayList<FlipItem>();
      for (FlipItem flip : this.items) {
        if (flip.isSelected()) selectedFlipsArray.add(flip);
      }
      return selectedFlipsArray;
    }

    /**
     * Flips every item's flag and counts the items now selected. With 5 items of which 2 are
     * selected, 3 end up selected and the toolbar shows 3.
     */
    public void selectInverted() {
      int count = 0;
      for (int index = 0; index < this.items.size(); index++) {
        FlipItem item = this.items.get(index);
        item.setSelected(!item.isSelected());
        this.notifyItemChanged(index);
        if (item.isSelected()) count++;
      }
      refreshActionMode(count);
    }

    /**
     * Only items whose flag differs are changed, so rows already in the target state are not
     * redrawn. The count passed on is the full size when selecting and 0 when clearing.
     */
    public void selectAll(boolean toggle) {
      for (int count = 0; count < this.items.size(); count++) {
        if (this.items.get(count).isSelected() != toggle) {
          this.setSelected(count, toggle);
        }
      }
      refreshActionMode(toggle ? this.getItemCount() : 0);
    }

    public void setSelected(int position, boolean selected) {
      this.items.get(position).setSelected(selected);
      this.notifyItemChanged(position);
    }

    public FlipItem getItem(int position) {
      return this.items.get(position);
    }
    
    @Override
    public int getItemViewType(int position) {
      return 0;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public int getItemCount() {
      return this.items.size();
    }

    /**
     * Plain taps toggle selection only while the toolbar is open; outside selection mode a tap
     * does nothing.
     */
    public void onItemClicked(FlipItemViewHolder viewHolder, int position) {
      if (actionMode == null) return;

      // Toggles the tapped item and recounts, which finishes the toolbar when this clears the last
      // selection.
      this.setSelected(position, viewHolder.item.isSelected() == true? false : true);
      refreshActionMode(this.getSelectedCount());
    }
    
    /**
     * Swaps in a new list and redraws everything without item animations.
     */
    public void setItems(ArrayList<FlipItem> list) {
      this.items = list;
      this.notifyDataSetChanged();
    }
    
    public void addItem(FlipItem item) {
      this.items.add(0, item);
      this.notifyItemInserted(0);
    }
    
    public void clearAll() {
      this.animateTo(new ArrayList<FlipItem>());
    }

    /**
     * Morphs the current list into requestedItems in three passes, each with per-item
     * notifications. The first drops items that are not requested, the second inserts missing
     * ones, and the third moves the rest into order. Matching goes through FlipItem.equals, so
     * items are compared by id.
     */
    public void animateTo(ArrayList<FlipItem> requestedItems) {
      this.removeMissing(requestedItems);
      this.insertMissing(requestedItems);
      this.reorder(requestedItems);
    }

    private void removeMissing(List<FlipItem> requestedItems) {
      // Walks from the end so that removing an element never shifts indexes still to be visited.
      for (int count = this.items.size() - 1; count >= 0; count--) {
        if (!requestedItems.contains(this.items.get(count))) {
          this.items.remove(count);
          this.notifyItemRemoved(count);
        }
      }
    }

    private void reorder(List<FlipItem> requestedItems) {
      // Walks target positions from last to first, moving each item from its current index to its
      // target; items already in place are left alone.
      for (int toPosition = requestedItems.size() - 1; toPosition >= 0; toPosition--) {
        FlipItem item = requestedItems.get(toPosition);
        int fromPosition = this.items.indexOf(item);
        if (fromPosition >= 0 && fromPosition != toPosition) {
          FlipItem removed = this.items.remove(fromPosition);
          this.items.add(toPosition, removed);
          this.notifyItemMoved(fromPosition, toPosition);
        }
      }
    }

    private void insertMissing(List<FlipItem> requestedItems) {
      int size = requestedItems.size();
      for (int count = 0; count < size; count++) {
        FlipItem item = requestedItems.get(count);
        // A missing item is inserted at its target index; reorder then corrects any order that is
        // still wrong.
        if (!this.items.contains(item)) {
          this.items.add(count, item);
          this.notifyItemInserted(count);
        }
      }
    }

    /**
     * Each given item is located by id and removed with its own notification. The toolbar is
     * refreshed only when it is open and at least one removed item was selected, so swiping away
     * an unselected row leaves the count as it was.
     */
    public void removeItems(ArrayList<FlipItem> items) {
      boolean selected = false;
      for (int count = 0; count < items.size(); count++) {
        FlipItem item = items.get(count);
        int position = this.items.indexOf(item);
        if (position != -1) {
          this.items.remove(position);
          this.notifyItemRemoved(position);
          if (item.isSelected() && !selected) selected = true;
        }
      }
      if (actionMode != null && selected) refreshActionMode(this.getSelectedCount());
    }

    public int getSelectedCount() {
      int selected = 0;
      for (FlipItem flip : this.items) {
        if (flip.isSelected())  selected++;
      }
      return selected;
    }

    public void removeItem(FlipItem item) {
      // Wraps the single item in a list so that swipe removal shares the selection handling in
      // removeItems.
      this.removeItems(CoinUtils.getItemAsArrayList(item));
    }

    /**
     * Long-press toggles the item. When that selects it, the rows between it and the nearest other
     * selected item are also selected, giving range selection. Here "above" means a higher index
     * (an older flip) and "below" a lower index.
     */
    public boolean onItemLongClick(FlipItem item, int adapterPosition) {
      this.setSelected(adapterPosition, item.isSelected() == true? false : true);

      if (this.items.get(adapterPosition).isSelected()) {
        int positionAbove = -1;
        for (int count = adapterPosition + 1; count < this.items.size(); count++) {
          if (this.items.get(count).isSelected()) {
            positionAbove = count;
            break;
          }
        }

        int positionBelow = -1;
        for (int count = adapterPosition - 1; count >= 0; count--) {
          if (this.items.get(count).isSelected()) {
            positionBelow = count;
            break;
          }
        }

        // fill the gap towards the nearest selected item
        boolean changeAbove = false;
        if (positionBelow != -1 && positionAbove == -1) {
          changeAbove = false;
        } else if (positionAbove != -1 && positionBelow == -1) {
          changeAbove = true;
        } else {
          // When neither neighbour exists, changeAbove ends up true but the fill loop below runs
          // zero times. Example: pressing index 5 with selected items at 2 and 7 compares -3 < -2,
          // so index 6, toward the nearer item at 7, is filled; a tie fills toward the lower
          // index.
          if (positionBelow - adapterPosition < adapterPosition - positionAbove) {
            changeAbove = true;
          } else {
            changeAbove = false;
          }
        }
        if (changeAbove) {
          for (int count = adapterPosition + 1; count < positionAbove; count++) {
            this.setSelected(count, true);
          }
        } else {
          for (int count = adapterPosition - 1; count > positionBelow; count--) {
            this.setSelected(count, true);
          }
        }
      }

      // The toolbar is refreshed either way, so a long-press starts selection mode when none is
      // open.
      refreshActionMode(this.getSelectedCount());
      return true;
    }
    
    /**
     * Row holder that forwards taps and long-presses to the adapter along with its current adapter
     * position.
     */
    public class FlipItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
      public View self;
      public ImageView side;
      public FlipItem item;
      public View foreground;
      
      public FlipItemViewHolder(View itemView) {
        super(itemView);
        this.self = itemView;
        this.side = (ImageView) itemView.findViewById(R.id.coin_flip_item_text_coin);
        this.foreground = itemView.findViewById(R.id.coin_flip_item_foreground);

        this.self.setOnLongClickListener(this);
        this.self.setOnClickListener(this);
      }

      /**
       * Keeps the item reference for the click handlers, shows its face the same way flip does,
       * and tints the overlay to mark selection.
       */
      public void bind(FlipItem item) {
        this.item = item;
        
        if (this.item.getSide() == 0) {
          if (tailsBitmap != null) {
            this.side.setImageBitmap(tailsBitmap);
          } else {
            this.side.setImageResource(R.drawable.coin_side_tails);
          }
        } else {
          if (headsBitmap != null) {
            this.side.setImageBitmap(headsBitmap);
          } else {
            this.side.setImageResource(R.drawable.coin_side_heads);
          }
        }

        if (!this.item.isSelected()) {
          this.foreground.setBackgroundColor(ContextCompat.getColor(activity, R.color.main_transparent));
        } else {
          this.foreground.setBackgroundColor(ContextCompat.getColor(activity, R.color.coin_flip_item_foreground_selected));
        }
      }
      
      @Override
      public void onClick(View view) {
        onItemClicked(this, this.getAdapterPosition());
      }

      @Override
      public boolean onLongClick(View view) {
        // Passes the bound item and the current position; returning true marks the long-press as
        // consumed.
        return onItemLongClick(this.item, this.getAdapterPosition());
      }
    }
  }
  
  /**
   * Enables swipe gestures only.
   */
  public class FlipItemTouchHelperCallback extends ItemTouchHelper.Callback {
    @Override
    public boolean isItemViewSwipeEnabled() {
      return true;
    }
  
    @Override
    public boolean isLongPressDragEnabled() {
      // Dragging is off, which leaves long-press free for range selection in onItemLongClick.
      return false;
    }
  
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
      // No drag directions. START | END lets a row be swiped toward either
      // horizontal edge.
      return makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END);
    }
  
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder targetViewHolder) {
      return true;
    }
  
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
      // Looks the item up by adapter position and removes it by id through removeItem.
      FlipItem item = flipAdapter.getItem(viewHolder.getAdapterPosition());
      flipAdapter.removeItem(item);
    }
  }
}

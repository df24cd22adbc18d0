/*
 * Runs the right-hand panel, which shows two drag-sort lists: ignored numbers and generated
 * numbers, both read from the shared database with the newest first. onCreateView finds the views,
 * then onActivityCreated reads the params, attaches click and remove listeners and adapters, and
 * calls refreshNumberGenerator, so code that touches the adapters needs onActivityCreated to have
 * run. Each change writes to the database first, then updates the in-memory list and its adapter.
 * Any change to the ignored set also wipes generated numbers and asks MainActivity to refresh both
 * fragments. mParams only feeds the settings text in the share message.
 */
package com.solsavia.randomnumbergenerator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.solsavia.randomnumbergenerator.data.DatabaseHandler;
import com.solsavia.randomnumbergenerator.data.Number;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Collections;

public class NumListFragment extends SherlockFragment {
	private static final String TAG = NumListFragment.class.getSimpleName();

	private DragSortListView mIgnoredNumsList, mGenNumsList;
	/**
	 * Newest-first copies of the database rows, rebuilt by refreshNumberGenerator; the adapters
	 * hold these same list objects through setNumbers.
	 */
	private ArrayList<Number> mIgnoreNums, mGenNums;
	private NumListAdapter mIgnoreAdapter, mGenAdapter;
	private DatabaseHandler mNumberDatabase;
	private Params mParams;

	private ImageView mAddIgnoredNum, mShareGenNums, mClearGenNums;

	/**
	 * Inserting at index 0 keeps the newest-first order that refreshNumberGenerator produces; the
	 * add dialog does its own duplicate check and full refresh rather than calling this.
	 */
	public void addIgnoredNumber(int number) {
		Number num = new Number();
		num.num = number;

		mNumberDatabase.addNumber(num, RandomNumberGenerator.TYPE_IGNORE);
		mIgnoreNums.add(0, num);
		mIgnoreAdapter.setNumbers(mIgnoreNums);
	}

	/**
	 * The list is cleared in memory and in the database, then handed back to the adapter so the
	 * rows disappear at once.
	 */
	public void clearNumList() {
		mGenNums.clear();
		mNumberDatabase.deleteAllNumbers(RandomNumberGenerator.TYPE_GEN);
		mGenAdapter.setNumbers(mGenNums);
	}

	/**
	 * The lists stay null until refreshNumberGenerator has loaded them, so each adapter is updated
	 * only once its list exists.
	 */
	public void finishLayout() {
		if (mIgnoreNums != null) {
			mIgnoreAdapter.setNumbers(mIgnoreNums);
		}

		if (mGenNums != null) {
			mGenAdapter.setNumbers(mGenNums);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		SharedPreferences prefs = getActivity().getSharedPreferences(
				"com.solsavia.randomnumbergenerator.settings",
				Context.MODE_PRIVATE);

		mParams = new Params();
		// Reads the same preferences file MainActivity uses for settings; with no saved values the
		// range is 1 to 2 and repeats are allowed.
		mParams.max = prefs.getInt("max", 2);
		mParams.min = prefs.getInt("min", 1);
		mParams.repeat = prefs.getBoolean("repeat", true);

		mAddIgnoredNum.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAddNumberDialog();
			}
		});

		mShareGenNums.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startShareIntent();
			}

		});

		mClearGenNums.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the database is cleared here. MainActivity's refresh then reloads this
				// fragment, which reads an empty generated list back.
				mNumberDatabase.deleteAllNumbers(RandomNumberGenerator.TYPE_GEN);

				((MainActivity) getActivity()).refreshNumberGenerator();
			}
		});

		// Both a swipe and the row's delete icon (through removeItem) end in these listeners with
		// the removed position.
		mIgnoredNumsList.setRemoveListener(onIgnoreRemove);
		mGenNumsList.setRemoveListener(onGenRemove);
		
		// The adapters start empty; the refreshNumberGenerator call at the end of this method
		// fills them from the database.
		mIgnoreAdapter = new NumListAdapter(getActivity(), RandomNumberGenerator.TYPE_IGNORE);
		mIgnoredNumsList.setAdapter(mIgnoreAdapter);

		mGenAdapter = new NumListAdapter(getActivity(), RandomNumberGenerator.TYPE_GEN);
		mGenNumsList.setAdapter(mGenAdapter);

		refreshNumberGenerator();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each database path in this fragment reopens the handle first if it has been closed.
		mNumberDatabase = ((RandomNumberGenerator) getActivity().getApplication())
				.getNumberDatabase();
	}

	private DragSortListView.RemoveListener onIgnoreRemove = new DragSortListView.RemoveListener() {

		@Override
		public void remove(int which) {
			if (mNumberDatabase.isClosed()) {
				mNumberDatabase.open();
			}
			

			// The database delete uses the object at `which` before the list removal shifts later
			// positions. Changing the ignored set invalidates the generated history, so TYPE_GEN
			// is wiped and both fragments refresh.
			mNumberDatabase.deleteNumber(mIgnoreNums.get(which), RandomNumberGenerator.TYPE_IGNORE);
			mIgnoreNums.remove(which);
			mIgnoreAdapter.setNumbers(mIgnoreNums);
			mNumberDatabase.deleteAllNumbers(RandomNumberGenerator.TYPE_GEN);

			((MainActivity) getActivity()).refreshNumberGenerator();

		}
	};
	
	private DragSortListView.RemoveListener onGenRemove = new DragSortListView.RemoveListener() {

		@Override
		public void remove(int which) {
			if (mNumberDatabase.isClosed()) {
				mNumberDatabase.open();
			}

			// Removing one generated number leaves the ignored set and the other generated numbers
			// untouched.
			mNumberDatabase.deleteNumber(mGenNums.get(which), RandomNumberGenerator.TYPE_GEN);
			mGenNums.remove(which);
			mGenAdapter.setNumbers(mGenNums);

			((MainActivity) getActivity()).refreshNumberGenerator();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.num_list_fragment, null);

		mIgnoredNumsList = (DragSortListView) v.findViewById(R.id.ignore_list);
		mGenNumsList = (DragSortListView) v.findViewById(R.id.gen_list);
		
		mAddIgnoredNum = (ImageView) v.findViewById(R.id.add_num);
		mShareGenNums = (ImageView) v.findViewById(R.id.share_num);
		mClearGenNums = (ImageView) v.findViewById(R.id.clear_num);

		return v;
	}

	/**
	 * Both lists are fetched fresh. Collections.reverse flips the order getAllNumbers returns,
	 * matching the insert-at-front used by addIgnoredNumber.
	 */
	public void refreshNumberGenerator() {
		if(mNumberDatabase.isClosed()){
			mNumberDatabase.open();
		}		
		
		mIgnoreNums = mNumberDatabase.getAllNumbers(RandomNumberGenerator.TYPE_IGNORE);
		mGenNums = mNumberDatabase.getAllNumbers(RandomNumberGenerator.TYPE_GEN);
		
		Collections.reverse(mIgnoreNums);
		Collections.reverse(mGenNums);

		finishLayout();
	}

	public static NumListFragment newInstance() {
		return new NumListFragment();
	}

	/**
	 * The fields are copied into a new object, so later edits to the caller's Params do not change
	 * what the share text shows.
	 */
	public void setParams(Params params) {
		mParams = new Params();

		mParams.min = params.min;
		mParams.max = params.max;
		mParams.repeat = params.repeat;
	}

	public void showAddNumberDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.add_num);
		builder.setMessage(R.string.ignore_prompt);

		LinearLayout numl = (LinearLayout) getActivity().getLayoutInflater()
				.inflate(R.layout.add_num_dialog, null);
		final EditText input = (EditText) numl.findViewById(R.id.add_num);
		builder.setView(numl);

		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString();

						// Empty input does nothing. Non-numeric or out-of-range text fails
						// parseInt, shows the out-of-bounds toast and adds nothing.
						if (value.length() >= 1) {
							// A number too large for an int only shows a toast; nothing is added.
							int number;
							try {
								number = Integer.parseInt(value);
							} catch (NumberFormatException e) {
								Toast.makeText(getActivity(),
										R.string.number_out_of_bounds,
										Toast.LENGTH_SHORT).show();
								return;
							}

							if(mNumberDatabase.isClosed()){
								mNumberDatabase.open();
							}
							
							
							// Linear scan of the in-memory ignored list; for example, entering 7
							// when 7 is already ignored shows a toast and returns before any
							// database write.
							for (int i = 0; i < mIgnoreNums.size(); i++) {
								if (number == mIgnoreNums
										.get(i).num) {
									Toast.makeText(getActivity(),
											R.string.number_already_ignored,
											Toast.LENGTH_SHORT).show();

									return;
								}
							}

							// The second argument is the current time in milliseconds as a string.
							// Generated numbers are then wiped because the ignored set changed,
							// and MainActivity refreshes both fragments.
							mNumberDatabase.addNumber(new Number(number, System
									.currentTimeMillis() + ""),
									RandomNumberGenerator.TYPE_IGNORE);
							mNumberDatabase.deleteAllNumbers(RandomNumberGenerator.TYPE_GEN);

							((MainActivity) getActivity())
									.refreshNumberGenerator();
							refreshNumberGenerator();
							
							dialog.dismiss();
						}
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});

		AlertDialog theDialog = builder.create();
		theDialog.show();
	}

	public void startShareIntent() {
		String shareBody = "";

		shareBody += "I have generated the following random numbers using the set parameters:";

		shareBody += "\n\nMaximum Number: " + mParams.max;
		shareBody += "\nMinimum Number: " + mParams.min;
		shareBody += "\nRepeating Number: " + mParams.repeat + "\n";
		
		// With no generated numbers nothing is shared. Otherwise each number goes on its own line
		// under the max, min and repeat settings, newest first.
		if (mGenNums.size() >= 1) {
			for (int i = 0; i < mGenNums.size(); i++) {
				shareBody += "\n" + mGenNums.get(i).num;
			}
		} else {
			return;
		}

		shareBody += "\n\nThese numbers were generated using the "
				+ "Random Number Generator app on android"
				+ ": https://play.google.com/store/apps/details?id=com.solsavia.randomnumbergenerator";

		Intent sharingIntent = new Intent();
		sharingIntent.setAction(Intent.ACTION_SEND);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		sharingIntent.setType("text/plain");
		startActivity(sharingIntent);
	}

	/**
	 * One adapter class serves both lists; mType decides which DragSortListView the row's delete
	 * icon removes from.
	 */
	private class NumListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<Number> adapterNumbers;

		private int mType;
		
		class ViewHolder {
			TextView numberText;
			ImageView delete;
		}

		public NumListAdapter(Context context, int type) {
			mType = type;
			mInflater = LayoutInflater.from(context);
			adapterNumbers = new ArrayList<Number>();
		}
		
		public int getCount() {
			// Guards against setNumbers having been given null.
			return adapterNumbers == null ? 0 : adapterNumbers.size();
		}

		public Object getItem(int position) {			
			return adapterNumbers.get(position);
		}

		public long getItemId(int position) {
			// The position is used as the id, so ids shift whenever a row above is removed.
			return position;
		}

		public View getView(final int position, View view, ViewGroup parent) {
			ViewHolder holder;

			// Recycled rows reuse the ViewHolder stored in the tag instead of searching the view
			// tree again.
			if (view == null) {
				view = mInflater.inflate(R.layout.ignored_num_list_item, null);
				holder = new ViewHolder();

				holder.numberText = (TextView) view.findViewById(R.id.num_text);
				holder.delete = (ImageView) view.findViewById(R.id.remove);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.numberText.setText(adapterNumbers.get(position).num + "");
			
			// The listener is rebound on every call because a recycled row can now show a
			// different position than before.
			holder.delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// removeItem does not delete data itself; it triggers onIgnoreRemove or
					// onGenRemove, which update the database and the list.
					if(mType == RandomNumberGenerator.TYPE_IGNORE){
						mIgnoredNumsList.removeItem(position);
					}else{
						mGenNumsList.removeItem(position);
					}					
				}
			});
			
			return view;
		}

		public void setNumbers(ArrayList<Number> numbers) {
			// The caller's list is kept by reference, not copied, so later changes to it show up
			// after the next notify.
			adapterNumbers = numbers;
			notifyDataSetChanged();
		}
	}

}

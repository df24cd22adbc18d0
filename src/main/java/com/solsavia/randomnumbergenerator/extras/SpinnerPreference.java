/*
 * Shows a preference row with a spinner as its widget, listing string entries read from XML and
 * persisting the matching string value. The entries and values arrays are parallel: position i
 * displays mEntries[i] and stores mValues[i], and mSelection is that shared index.
 * onSetInitialValue sets the starting index from the persisted or default value. onBindView builds
 * the spinner's adapter and shows that index. Only selections the Spinner reports as made by the
 * user are persisted and passed to the listener.
 */
package com.solsavia.randomnumbergenerator.extras;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;

import com.solsavia.randomnumbergenerator.R;

/**
 * Abstract because item views come from subclasses; the adapter calls the two abstract methods for
 * both the closed spinner and its dropdown.
 */
public abstract class SpinnerPreference extends Preference {


    public static final String TAG = "SpinnerPreference";


    public String[] mEntries;
    public String[] mValues;
    /**
     * Index into both arrays; it starts at 0, so a value with no match shows the first entry.
     */
    public int mSelection;
    private Spinner spinner;
    private OnItemSelectedListener listener;


    public SpinnerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.extra_preference_spinner);
        readAttributes(context, attrs);
    }

    public String[] getEntries() {
        return mEntries;
    }

    public String[] getEntryValues() {
        return mValues;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.extra_spinner_preference);
        // Indexes 0 and 1 are the first and second attributes of the styleable in declared order;
        // a missing attribute gives an empty array.
        int res = array.getResourceId(0, 0);
        mEntries = res != 0 ?
                context.getResources().getStringArray(res) : new String[0];
        res = array.getResourceId(1, 0);
        mValues = res != 0 ?
                context.getResources().getStringArray(res) : new String[0];
        mSelection = 0;
        array.recycle();
    }

    /**
     * An unmatched value keeps the previous selection. spinner is assigned only in onBindView, which
     * shows mSelection when it runs.
     */
    public void setSelection(String value) {
        for (int i = 0; i < mValues.length; i++) {
            if (TextUtils.equals(mValues[i], value)) {
                mSelection = i;
                break;
            }
        }
        if (spinner != null) {
            spinner.programmaticallySetPosition(mSelection, true);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray array, int index) {
        return array.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);

        // With restore the stored string is read, or null if none was stored; otherwise the XML
        // default from onGetDefaultValue is used. A value with no match leaves mSelection
        // unchanged.
        String value = restore ? getPersistedString(null) : (String)
                defaultValue;

        for (int i = 0; i < mValues.length; i++) {
            if (TextUtils.equals(mValues[i], value)) {
                mSelection = i;
                break;
            }
        }
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        // The widget layout must hold a view with this id of this package's Spinner type, or the
        // cast fails.
        spinner = (Spinner) view.findViewById(R.id.extra_preference_spinner);
        view.setClickable(true);
        view.setFocusable(true);
        // Clicking anywhere on the row opens the spinner's dropdown, as if the spinner itself were
        // tapped.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinner.performClick();
            }
        });

        // Resolves the theme's selectableItemBackground so the row, now clickable, shows touch
        // feedback.
        int selectableItemBackgroundId;
        int[] attributes = {R.attr.selectableItemBackground};
        TypedArray array = getContext().obtainStyledAttributes(attributes);
        selectableItemBackgroundId = array.getResourceId(0, 0);
        array.recycle();
        view.setBackgroundResource(selectableItemBackgroundId);

        // Fixed-size adapter over mEntries that keeps no observers, so later changes to the arrays
        // show only when onBindView builds a new adapter.
        spinner.setAdapter(new SpinnerAdapter() {
            @Override
            public void registerDataSetObserver(DataSetObserver observer) {

            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {

            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                // A recycled view is rebound without being recreated, so bindDropDownView must set
                // every part that varies by position.
                if (convertView == null) {
                    convertView = createDropDownView(position, parent);
                }
                bindDropDownView(position, convertView);
                return convertView;
            }

            @Override
            public int getCount() {
                // A selection reads mValues[position], so mValues needs at least as many items as
                // mEntries.
                return mEntries.length;
            }

            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                // The closed spinner shows the same kind of view as the dropdown.
                return getDropDownView(position, convertView, parent);
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                // Ids are positions, which matches the stable ids promised below as long as the
                // arrays don't change.
                return position;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public boolean isEmpty() {
                return false;
            }

            @Override
            public int getItemViewType(int position) {
                return 0;
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }
        });
        // Shows the stored selection, marked as programmatic so that the resulting callback
        // neither persists nor notifies.
        spinner.programmaticallySetPosition(mSelection, false);
        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView
                    , View view, int position, long id, boolean byUser) {

                // Programmatic selections are ignored here so they don't write back the value they
                // came from. These include the one above and those made by setSelection(String).
                if (byUser) {
                    mSelection = position;
                    persistString(mValues[position]);
                    if (listener != null) {
                        listener.onItemSelected(mSelection,
                                mValues[position]);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }


    protected abstract View createDropDownView(int position, ViewGroup parent);

    protected abstract void bindDropDownView(int position, View view);


    /**
     * Receives the new index and its stored value after each user choice, once the value has been
     * persisted.
     */
    public interface OnItemSelectedListener {

        void onItemSelected(int position, String value);
    }
}

/*
 * Edits the generator's settings: a lower bound, an upper bound and a repeat switch, kept in the
 * private "com.solsavia.randomnumbergenerator.settings" preferences under "min", "max" and
 * "repeat". onCreateView finds the views. onActivityCreated then fills them from the stored
 * values, with defaults 1, 2 and true, builds mParams and attaches the listeners. Each accepted
 * change, whether from the switch, a clear icon or a number-picker dialog, ends in inputParams,
 * which reparses the fields, saves them and passes mParams to the hosting MainActivity. The clear
 * buttons and picker handlers check each new value against mParams as the current bounds.
 */
package com.solsavia.randomnumbergenerator;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerBuilder;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerDialogFragment;

import org.jraf.android.backport.switchwidget.Switch;

public class NumPrefFragment extends SherlockFragment {

    private static final String TAG = NumPrefFragment.class.getSimpleName();
    private EditText mMinInput;
    private EditText mMaxInput;
    private Switch mRepeat;
    /**
     * Null until onActivityCreated builds it, so inputParams, the clear listeners and the picker
     * handlers must not run before then.
     */
    private Params mParams;
    private ImageView mClearMin;
    private ImageView mClearMax;
    
    public static NumPrefFragment newInstance() {
        return new NumPrefFragment();
    }
    
    //sets the params with data from all fields
    public void inputParams() {
        // Reads the text fields, not a picker result, so callers first write the accepted number
        // into its field and then call this. Integer.parseInt throws NumberFormatException if a
        // field's text is not an int.
        mParams.max = Integer.parseInt(mMaxInput.getText()
                .toString());
        mParams.min = Integer.parseInt(mMinInput.getText()
                .toString());
        mParams.repeat = mRepeat.isChecked();
        // Writes the same keys that onActivityCreated and RandomNumberFragment.onCreate read back.
        // commit() stores them synchronously before setNewParams runs.
        SharedPreferences sharedPrefs = getActivity().getSharedPreferences("com.solsavia.randomnumbergenerator.settings",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("repeat", mRepeat.isChecked());
        editor.putInt("min", Integer.parseInt(mMinInput.getText()
                .toString()));
        editor.putInt("max", Integer.parseInt(mMaxInput.getText()
                .toString()));
        editor.commit();
        
        // The cast throws ClassCastException unless the host is a MainActivity. The same mParams
        // object is passed on every call and is changed in place by the next one.
        MainActivity act = (MainActivity) getActivity();
        act.setNewParams(mParams);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //initialize all fields with the data they should have
        SharedPreferences sharedPrefs = getActivity().getSharedPreferences("com.solsavia.randomnumbergenerator.settings",
                Activity.MODE_PRIVATE);
        mRepeat.setChecked(sharedPrefs.getBoolean("repeat", true));
        // The ints are turned into text and parsed back below, so mParams and the fields start out
        // equal.
        mMinInput.setText(sharedPrefs.getInt("min", 1) + "");
        mMaxInput.setText(sharedPrefs.getInt("max", 2) + "");
        mParams = new Params();
        mParams.max = Integer.parseInt(mMaxInput.getText()
                .toString());
        mParams.min = Integer.parseInt(mMinInput.getText()
                .toString());
        mParams.repeat = mRepeat.isChecked();
        // Attached only after setChecked and after mParams exists, so restoring the saved switch
        // state does not call inputParams while mParams is still null.
        mRepeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                inputParams(); //input new data if repeat is toggled
            }
        });
        
        //clear min
        mClearMin.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Rejected when max is not above the new lower bound. For example, max 5 passes
                // and min becomes -1073741822, while max -1073741822 shows the toast and leaves
                // min unchanged.
                if(-1073741822 >= mParams.max) {
                    Toast.makeText(getActivity(), R.string.min_must_be_less_than_max, Toast.LENGTH_SHORT).show();
                } else {
                    mMinInput.setText("-1073741822");
                    inputParams();
                }
            }
        });
        
        //clear max
        mClearMax.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Mirror of the min rule: with min 3, max becomes 1073741823, while a min of
                // 1073741823 or above shows the toast.
                if(1073741823 <= mParams.min) {
                    Toast.makeText(getActivity(), R.string.max_must_be_greater_than_min, Toast.LENGTH_SHORT).show();
                } else {
                    mMaxInput.setText("1073741823");
                    inputParams();
                }
            }
        });
        
        //initialize min
        mMinInput.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                NumberPickerBuilder npb = new NumberPickerBuilder()
                        .setFragmentManager(getChildFragmentManager())
                        .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                        .addNumberPickerDialogHandler(new MinHandler());
                npb.show();
            }
        });
        
        //initialize max
        mMaxInput.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                NumberPickerBuilder npb = new NumberPickerBuilder()
                        .setFragmentManager(getChildFragmentManager())
                        .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                        .addNumberPickerDialogHandler(new MaxHandler());
                npb.show();
            }
        });
    }
    
    /**
     * Handler for min field
     */
    public class MinHandler implements NumberPickerDialogFragment.NumberPickerDialogHandler {
        
        @Override
        public void onDialogNumberSet(int reference, int number, double decimal,
                boolean isNegative, double fullNumber) {
            // Only the int number is used; decimal, isNegative and fullNumber are ignored. The max
            // test runs first, so with max 10, picking 10 gives the less-than-max toast, picking
            // -2000000000 gives the out-of-bounds toast, and picking 4 is stored.
            if (number >= mParams.max) {
                Toast.makeText(getActivity(), R.string.min_must_be_less_than_max, Toast.LENGTH_SHORT).show();
            } else if(number < -1073741823) {
                Toast.makeText(getActivity(), R.string.number_out_of_bounds, Toast.LENGTH_SHORT).show();
            } else {
                mMinInput.setText(number + "");
                inputParams();
            }
        }
    }
    
    /**
     * Handler for max field
     */
    public class MaxHandler implements NumberPickerDialogFragment.NumberPickerDialogHandler {

        @Override
        public void onDialogNumberSet(int reference, int number, double decimal,
                boolean isNegative, double fullNumber) {
            // With min 4, picking 4 fails the first test, picking 2000000000 fails the second, and
            // picking 50 is written to the field and saved.
            if (number <= mParams.min) {
                Toast.makeText(getActivity(), R.string.max_must_be_greater_than_min, Toast.LENGTH_SHORT).show();
            } else if(number > 1073741823) {
                Toast.makeText(getActivity(), R.string.number_out_of_bounds, Toast.LENGTH_SHORT).show();
            } else {
                mMaxInput.setText(number + "");
                inputParams();
            }
        }

    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout params are not taken from container.
        // onActivityCreated, which runs after this, fills and wires up the views kept here.
        View root = inflater.inflate(R.layout.num_pref_fragment, null);
        mMinInput = (EditText)root.findViewById(R.id.input_min);
        mMaxInput = (EditText)root.findViewById(R.id.input_max);
        mRepeat = (Switch)root.findViewById(R.id.repeat_switch);
        mClearMin = (ImageView)root.findViewById(R.id.clear_min);
        mClearMax = (ImageView)root.findViewById(R.id.clear_max);
        return root;
    }
}

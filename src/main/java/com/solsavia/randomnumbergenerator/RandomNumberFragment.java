/*
 * Draws random integers between mParams.min and mParams.max inclusive. It leaves out numbers on
 * the ignore list and, when repeat is off, numbers already generated. onCreate gets the database
 * from the RandomNumberGenerator application and loads the ignore list, the generated list and the
 * bounds, either from the saved instance state or from the database and the settings preferences.
 * generateNumber first checks that a free value exists, then draws with randInt until a draw
 * passes the exclusions, stores it as TYPE_GEN and asks MainActivity to refresh.
 * refreshNumGenerator reloads both lists from the database and redraws the display, and setParams
 * replaces the bounds.
 */
package com.solsavia.randomnumbergenerator;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.solsavia.randomnumbergenerator.data.DatabaseHandler;
import com.solsavia.randomnumbergenerator.data.Number;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

public class RandomNumberFragment extends SherlockFragment {

    private static final String TAG = RandomNumberFragment.class.getSimpleName();
    private Random mRandomGenerator;
    private TextView mGenerate;
    private TextView mNumDisplay;
    private RelativeLayout mPromptLayout;
    /**
     * Both lists are set in onCreate and otherwise replaced only by refreshNumGenerator.
     * generateNumber writes to the database but does not append to mGenNumbers.
     */
    private ArrayList<Number> mIgnoredNumbers;
    private ArrayList<Number> mGenNumbers;
    private Params mParams;
    
    // from RandomNumberGenerator application instance
    private DatabaseHandler mNumberDatabase;

    public static RandomNumberFragment newInstance() {
        return new RandomNumberFragment();
    }

    /**
     * Counts ignored entries inside [min, max]. The range holds max - min + 1 values, so count >
     * max - min means every value is taken. For example, min 1 and max 3 with 1, 2 and 3 ignored
     * gives 3 > 2, so the result is true.
     */
    public boolean checkForAllNumsUsed() {
        int count = 0;
        
        for (int i = 0; i < mIgnoredNumbers.size(); i++) {
            if (mIgnoredNumbers.get(i).num >= mParams.min && mIgnoredNumbers.get(i).num <= mParams.max) {
                count++;
            }
        }
        if (count > mParams.max - mParams.min) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same test over the distinct values in range that are ignored or generated, so a generated
     * number outside the current range, or one that is also ignored, is not counted.
     */
    public boolean checkForAllNumsUsedNonRepeat() {
        HashSet<Integer> used = new HashSet<Integer>();
        
        for (int i = 0; i < mIgnoredNumbers.size(); i++) {
            if (mIgnoredNumbers.get(i).num >= mParams.min && mIgnoredNumbers.get(i).num <= mParams.max) {
                used.add(mIgnoredNumbers.get(i).num);
            }
        }

        // Generated and ignored numbers share one set, so a value that is in both lists counts
        // once.
        for (int i = 0; i < mGenNumbers.size(); i++) {
            if (mGenNumbers.get(i).num >= mParams.min && mGenNumbers.get(i).num <= mParams.max) {
                used.add(mGenNumbers.get(i).num);
            }
        }

        // For min 1 and max 3 with used = {1, 3}, 2 > 2 is false, so 2 is still free.
        if (used.size() > mParams.max - mParams.min) {
            return true;
        } else {
            return false;
        }
    }
 
    /**
     * Deletes nothing itself. It reloads both lists from the database and redraws, so the result
     * depends on what the database already holds.
     */
    public void clearNumList() {
        refreshNumGenerator();
    }

    //generate a random number within bounds and random based on repeat
    public void generateNumber() {
        int randNum;
        boolean isValid;
        if (mParams.repeat) {
            // Repeat mode excludes only ignored numbers. When this test is false, the in-range
            // ignore entries number fewer than the values in the range, so at least one value is
            // free and the draw loop below can end. Without the test, a fully ignored range would
            // loop forever.
            if (checkForAllNumsUsed()) {
                mNumDisplay.setText(R.string.all_numbers_used_repeat);
                return;
            }
            // Rejection sampling: keeps drawing until a value is not on the ignore list, and each
            // attempt scans the whole list.
            do {
                randNum = randInt(mParams.min, mParams.max);
                isValid = true;
                for (int i = 0; i < mIgnoredNumbers.size(); i++) {
                    if (mIgnoredNumbers.get(i).num == randNum) {
                        isValid = false;
                        break;
                    }
                }
                if (isValid) {
                    // The accepted draw is stored with the current time in milliseconds, as a
                    // string.
                    mNumberDatabase.addNumber(new Number(randNum, System.currentTimeMillis()
                            + ""), RandomNumberGenerator.TYPE_GEN);
                    MainActivity act = (MainActivity) getActivity();
                    act.refreshNumberGenerator();
                    break;
                }
            } while (true);
        } else {
            // Non-repeat mode also excludes generated numbers, so the free-value test counts
            // distinct in-range values from both lists.
            if (checkForAllNumsUsedNonRepeat()) {
                mNumDisplay.setText(R.string.all_numbers_used_non_repeat);
                return;
            }
            do {
                randNum = randInt(mParams.min, mParams.max);
                isValid = true;
                for (int i = 0; i < mIgnoredNumbers.size(); i++) {
                    if (mIgnoredNumbers.get(i).num == randNum) {
                        isValid = false;
                        break;
                    }
                }
                for (int i = 0; i < mGenNumbers.size(); i++) {
                    if (mGenNumbers.get(i).num == randNum) {
                        isValid = false;
                        break;
                    }
                }
                if (isValid) {
                    mNumberDatabase.addNumber(new Number(randNum, System.currentTimeMillis()
                            + ""), RandomNumberGenerator.TYPE_GEN);
                    MainActivity act = (MainActivity) getActivity();
                    act.refreshNumberGenerator();
                    break;
                }
            } while (true);
        }
        // Reached only through a break, so randNum holds the accepted value. Both all-used
        // branches return before the visibility changes.
        mPromptLayout.setVisibility(View.GONE);
        mNumDisplay.setVisibility(View.VISIBLE);
        mNumDisplay.setText(randNum + "");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mGenerate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                generateNumber();
            }
        });
        // set views to show correct information based on 
        // number generator content
        if (mGenNumbers.size() > 0) {
            mPromptLayout.setVisibility(View.GONE);
            mNumDisplay.setVisibility(View.VISIBLE);
            mNumDisplay.setText(mGenNumbers.get(mGenNumbers.size() - 1).num + "");
        } else {
            mPromptLayout.setVisibility(View.VISIBLE);
            mNumDisplay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mRandomGenerator = new Random();
        // The cast requires the application class to be RandomNumberGenerator.
        RandomNumberGenerator app = (RandomNumberGenerator) (getActivity().getApplication());
        // setup number database
        mNumberDatabase = app.getNumberDatabase();

        SharedPreferences sharedPrefs = getActivity().getSharedPreferences("com.solsavia.randomnumbergenerator.settings",
                Activity.MODE_PRIVATE);
        // The "ignore" key marks a bundle written by onSaveInstanceState. Otherwise the bounds
        // come from the same preference keys and defaults (min 1, max 2, repeat true) that
        // NumPrefFragment uses.
        if (savedInstanceState != null && savedInstanceState.containsKey("ignore")) {
            mIgnoredNumbers = savedInstanceState.getParcelableArrayList("ignore");
            mParams = savedInstanceState.getParcelable("params");
            mGenNumbers = savedInstanceState.getParcelableArrayList("gen");
        } else {
            // Use default save state if none was found
            mParams = new Params();
            mParams.max = sharedPrefs.getInt("max", 2);
            mParams.min = sharedPrefs.getInt("min", 1);
            mParams.repeat = sharedPrefs.getBoolean("repeat", true);
            mIgnoredNumbers = mNumberDatabase.getAllNumbers(RandomNumberGenerator.TYPE_IGNORE);
            mGenNumbers = mNumberDatabase.getAllNumbers(RandomNumberGenerator.TYPE_GEN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.random_number_fragment, null);
        mGenerate = (TextView) root.findViewById(R.id.generate_button);
        mNumDisplay = (TextView) root.findViewById(R.id.num_display);
        mPromptLayout = (RelativeLayout) root.findViewById(R.id.prompt_layout);
        return root;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save current state of generator
        outState.putParcelable("params", mParams);
        // Params and Number go into the bundle as Parcelables, and onCreate restores them under
        // the same keys.
        outState.putParcelableArrayList("ignore", mIgnoredNumbers);
        outState.putString("text", mNumDisplay.getText().toString());
        outState.putParcelableArrayList("gen", mGenNumbers);
        super.onSaveInstanceState(outState);
    }

    /**
     * Inclusive range: nextInt(max - min + 1) yields 0 to max - min, and adding min shifts it. For
     * min 1 and max 3, nextInt(3) + 1 gives 1, 2 or 3. Requires max >= min, since nextInt throws
     * IllegalArgumentException for a bound of zero or less. For -1073741823 to 1073741823 the
     * bound is 2147483647, still a positive int.
     */
    public int randInt(int min, int max) {
        return mRandomGenerator.nextInt((max - min) + 1) + min;
    }

    public void refreshNumGenerator() {
        // update generator and ignore info based on database
        mIgnoredNumbers = mNumberDatabase.getAllNumbers(RandomNumberGenerator.TYPE_IGNORE);
        mGenNumbers = mNumberDatabase.getAllNumbers(RandomNumberGenerator.TYPE_GEN);
        // The repeat-mode test chooses the message here, whatever mParams.repeat is. When nothing
        // is generated, the display is hidden before the non-repeat test may set its text.
        if (mGenNumbers.size() > 0) {
            mPromptLayout.setVisibility(View.GONE);
            mNumDisplay.setVisibility(View.VISIBLE);
            mNumDisplay.setText(mGenNumbers.get(mGenNumbers.size() - 1).num + "");
            if (checkForAllNumsUsed()) {
                mNumDisplay.setText(R.string.all_numbers_used_repeat);
            }
        } else {
            mPromptLayout.setVisibility(View.VISIBLE);
            mNumDisplay.setVisibility(View.GONE);
            if(checkForAllNumsUsedNonRepeat()) {
                mNumDisplay.setText(R.string.all_numbers_used_non_repeat);
            }
        }
    }
    
    public void setParams(Params p) {
        // Copies field by field into a new Params, so later changes to p do not reach mParams.
        mParams = new Params();
        mParams.min = p.min;
        mParams.max = p.max;
        mParams.repeat = p.repeat;
    }
}

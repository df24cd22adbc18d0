/*
 * Wraps the support spinner so that listeners learn whether each selection came from the user or
 * from code. Every constructor registers the spinner itself as the platform selection listener.
 * Its callback forwards to the stored custom listener with a byUser flag.
 * programmaticallySetPosition clears that flag just before calling setSelection. A caller that
 * uses setSelection directly is reported as the user.
 */
package com.solsavia.randomnumbergenerator.extras;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

public class Spinner extends AppCompatSpinner
        implements AdapterView.OnItemSelectedListener {


    public static final String TAG = "Spinner";


    /**
     * Cleared only by programmaticallySetPosition; onItemSelected reads it to mark the next
     * delivery as not made by the user.
     */
    private boolean userSelection = true;
    private int programmaticPosition = INVALID_POSITION;
    public OnItemSelectedListener mListener;


    public Spinner(Context context) {
        super(context);
        // Goes to the platform setter on purpose, because the public setter below takes the nested
        // interface and only stores it.
        super.setOnItemSelectedListener(this);
    }

    public Spinner(Context context, int mode) {
        super(context, mode);
        super.setOnItemSelectedListener(this);
    }

    public Spinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnItemSelectedListener(this);
    }

    public Spinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnItemSelectedListener(this);
    }

    public Spinner(Context context, AttributeSet attrs, int defStyleAttr,
                   int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        super.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view
            , int position, long id) {
        if (mListener != null) {
            // Example: after programmaticallySetPosition(2), the callback for position 2 arrives
            // with the flag false, so byUser is false. A later user choice of 3 gives true either
            // way.
            mListener.onItemSelected(adapterView, view, position, id,
                    userSelection || position != programmaticPosition);
        }
        // Reset after every delivery so only the selection caused by programmaticallySetPosition
        // is reported as not by the user. Setting the position already selected delivers nothing,
        // so the flag can stay cleared; the user's next choice then differs from that position.
        userSelection = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        if (mListener != null) {
            mListener.onNothingSelected(adapterView);
        }
    }

    public void programmaticallySetPosition(int position, boolean animate) {
        userSelection = false;
        programmaticPosition = position;
        setSelection(position, animate);
    }

    public interface OnItemSelectedListener {

        void onItemSelected(AdapterView<?> adapterView, View view, int position
                , long id, boolean byUser);

        void onNothingSelected(AdapterView<?> adapterView);
    }

    /**
     * Overloads rather than overrides the platform setter, since the parameter is the nested
     * interface. Passing an AdapterView listener instead reaches the platform method and replaces
     * this spinner's own forwarding.
     */
    public void setOnItemSelectedListener(
            OnItemSelectedListener listener) {
        mListener = listener;
    }
}

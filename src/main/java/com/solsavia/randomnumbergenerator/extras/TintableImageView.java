/*
 * Image view that tints its drawable with a color state list, using the color for its current
 * drawable state. The list comes from the first attribute of the styleable or from
 * setColorFilter(ColorStateList). When the list is stateful, drawableStateChanged applies it again
 * on each state change, such as a press.
 */
package com.solsavia.randomnumbergenerator.extras;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.solsavia.randomnumbergenerator.R;

public class TintableImageView extends AppCompatImageView {

    public static final String TAG = "TintableImageView";

    private ColorStateList tint;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs
            , int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(context, attrs, defStyleAttr);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.extra_tintable_image_view, defStyleAttr, 0);
        // Null when the attribute is absent; the one-argument constructor reads no attributes at
        // all.
        tint = array.getColorStateList(0);
        array.recycle();
        if (tint != null) {
            applyTint();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A stateless list has one color for every state, so it is applied once rather than on
        // each change.
        if (tint != null && tint.isStateful()) {
            applyTint();
        }
    }

    public void setColorFilter(ColorStateList tint) {
        this.tint = tint;

        // A state with no matching color gives 0 as the filter color.
        super.setColorFilter(tint.getColorForState(getDrawableState(), 0));
    }

    private void applyTint() {
        // Calls ImageView's integer overload, not the ColorStateList one above, so tint is not
        // reassigned.
        setColorFilter(tint.getColorForState(getDrawableState(), 0));
    }
}

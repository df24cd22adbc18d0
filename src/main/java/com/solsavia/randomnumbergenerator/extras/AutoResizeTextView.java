package com.solsavia.randomnumbergenerator.extras;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Text view that shrinks its text until it fits its box. setTextSize(float) takes the largest size
 * in pixels, as Resources.getDimension returns it; the XML text size is the largest until then.
 */
public class AutoResizeTextView extends AppCompatTextView {

    public static final String TAG = "AutoResizeTextView";

    private float maxTextSize;
    private float minTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8,
                getResources().getDisplayMetrics());
    }

    @Override
    public void setTextSize(float size) {
        maxTextSize = size;
        fitText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText();
    }

    private void fitText() {
        // maxTextSize is still 0 while the super constructor sets the first text.
        if (maxTextSize <= 0) return;
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        float size = maxTextSize;
        // Before the first layout there is no box yet, so the largest size is used.
        if (width > 0 && height > 0 && !fits(size, width, height)) {
            float low = Math.min(minTextSize, maxTextSize), high = maxTextSize;
            while (high - low > 1) {
                float middle = (low + high) / 2;
                if (fits(middle, width, height)) low = middle;
                else high = middle;
            }
            size = low;
        }
        if (size != getTextSize()) super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    private boolean fits(float size, int width, int height) {
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(size);
        // A word wider than the box would be broken inside, so each must fit on one line.
        for (String word : getText().toString().split("\\s+")) {
            if (paint.measureText(word) > width) return false;
        }
        StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        return layout.getHeight() <= height;
    }
}

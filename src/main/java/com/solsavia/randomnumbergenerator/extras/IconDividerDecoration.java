package com.solsavia.randomnumbergenerator.extras;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.solsavia.randomnumbergenerator.R;

/**
 * Draws the given drawable as a divider at the bottom of every cell but the last, starting where
 * the cell's icon (R.id.icon) ends, so the line runs under the text only. Cells keep zero offsets.
 */
public class IconDividerDecoration extends RecyclerView.ItemDecoration {

    public static final String TAG = IconDividerDecoration.class.getSimpleName();

    private Drawable divider;

    public IconDividerDecoration(Context context, @DrawableRes int drawable) {
        divider = ContextCompat.getDrawable(context, drawable);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int height = Math.max(divider.getIntrinsicHeight(), 1);
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            View icon = child.findViewById(R.id.icon);
            int left = child.getLeft() + (icon != null ? icon.getRight() : 0);
            divider.setBounds(left, child.getBottom() - height, child.getRight(), child.getBottom());
            divider.draw(canvas);
        }
    }
}

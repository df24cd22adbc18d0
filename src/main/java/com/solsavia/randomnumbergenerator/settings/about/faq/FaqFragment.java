/*
 * Fills AboutFragment's hooks for the question-and-answer page. The entries come from the raw
 * about_faq resource, and every title is set bold. No header or item gets an image, and clicks on
 * items or header actions do nothing.
 */
package com.solsavia.randomnumbergenerator.settings.about.faq;

import android.graphics.Typeface;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.settings.about.AboutFragment;
import com.solsavia.randomnumbergenerator.settings.about.AboutItem;

/**
 * Shows the bundled questions and answers, each question in bold above its answer.
 */
public class FaqFragment extends AboutFragment {
    public static final String TAG = "FaqFragment";

    public static AboutFragment newInstance() {
        return new FaqFragment();
    }

    @Override
    public void prepViewHolder(ItemAdapter.ItemViewHolder holder) {
        // Keeps the title's current typeface family and only adds bold.
        holder.title.setTypeface(holder.title.getTypeface(), Typeface.BOLD);
    }

    @Override
    public void onAboutItemClicked(AboutItem item, int index) {
        // DO NOTHING
    }

    @Override
    public int getAboutFragmentResource() {
        return R.raw.about_faq;
    }

    @Override
    public int getImageResourceForAboutHeader(AboutItem item) {
        // -1 is returned for every header, the same value the item hook returns.
        return -1;
    }

    @Override
    public void onAboutHeaderActionClicked(AboutItem item) {
        // DO NOTHING
    }

    @Override
    public int getImageResourceForAboutItem(AboutItem item) {
        return -1;
    }
}

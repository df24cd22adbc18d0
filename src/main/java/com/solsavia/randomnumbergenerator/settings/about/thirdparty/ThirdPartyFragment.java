/*
 * Fills AboutFragment's hooks for the third-party page. Entries come from the raw
 * about_third_party resource, titles are bold, no images are given and header actions do nothing.
 * Tapping an entry opens its link through MainUtils.openUrlInBrowser, using the fragment's
 * activity and preferences.
 */
package com.solsavia.randomnumbergenerator.settings.about.thirdparty;

import android.graphics.Typeface;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.main.MainUtils;
import com.solsavia.randomnumbergenerator.settings.about.AboutFragment;
import com.solsavia.randomnumbergenerator.settings.about.AboutItem;
import com.solsavia.randomnumbergenerator.settings.about.AboutParser;

/**
 * Lists the bundled third-party libraries and translators. A click opens the library's link, or
 * the translator's, in the browser.
 */
public class ThirdPartyFragment extends AboutFragment {
    public static final String TAG = "ThirdPartyFragment";

    public static AboutFragment newInstance() {
        return new ThirdPartyFragment();
    }

    @Override
    public void prepViewHolder(ItemAdapter.ItemViewHolder holder) {
        // Bold is added on top of the title's current typeface.
        holder.title.setTypeface(holder.title.getTypeface(), Typeface.BOLD);
    }

    @Override
    public void onAboutItemClicked(AboutItem item, int index) {
        // Libraries keep their link in the extras, translators in the intent.
        String link = (String) item.getExtras().get(AboutParser.ATTRIBUTE_LINK);
        // When the extras hold no link attribute, the entry's intent string is used instead.
        if (link == null) {
            link = item.getIntent();
        }

        // A null or empty link leaves the tap without effect, so entries with neither value do
        // nothing.
        if (link != null && !link.isEmpty()) {
            MainUtils.openUrlInBrowser(mActivity, mPrefs, link);
        }
    }

    @Override
    public int getAboutFragmentResource() {
        return R.raw.about_third_party;
    }

    @Override
    public int getImageResourceForAboutHeader(AboutItem item) {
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

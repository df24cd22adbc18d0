/*
 * First-run introduction built on the AppIntro library. StartActivity launches it after
 * MainActivity only on the first app open. It sets the bar and separator colors, then adds three
 * slides. The slides share an icon and title and description text colors, but each has its own
 * title, description and background color. Skip and Done both let the library handle the event and
 * then close the activity.
 */
package com.solsavia.randomnumbergenerator.main.start;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.solsavia.randomnumbergenerator.R;
import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class IntroActivity extends AppIntro {

    public static final String TAG = IntroActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ContextCompat.getColor resolves color resources in the same way on every API level the
        // support library covers.
        setBarColor(ContextCompat.getColor(this, R.color.start_intro_activity_appbar));
        setSeparatorColor(ContextCompat.getColor(this, R.color.start_intro_activity_divider));

        // Add first slide
        addSlide(AppIntroFragment.newInstance(getString(R.string.start_intro_slide_title_1),
                getString(R.string.start_intro_slide_description_1), R.drawable.ic_done_white,
                ContextCompat.getColor(this, R.color.start_intro_slide_background_1),
                ContextCompat.getColor(this, R.color.start_intro_slide_text_title),
                ContextCompat.getColor(this, R.color.start_intro_slide_text_description)));
        // The second and third slides differ from the first only in their text and background
        // color resources.
        addSlide(AppIntroFragment.newInstance(getString(R.string.start_intro_slide_title_2),
                getString(R.string.start_intro_slide_description_2), R.drawable.ic_done_white,
                ContextCompat.getColor(this, R.color.start_intro_slide_background_2),
                ContextCompat.getColor(this, R.color.start_intro_slide_text_title),
                ContextCompat.getColor(this, R.color.start_intro_slide_text_description)));
        addSlide(AppIntroFragment.newInstance(getString(R.string.start_intro_slide_title_3),
                getString(R.string.start_intro_slide_description_3), R.drawable.ic_done_white,
                ContextCompat.getColor(this, R.color.start_intro_slide_background_3),
                ContextCompat.getColor(this, R.color.start_intro_slide_text_title),
                ContextCompat.getColor(this, R.color.start_intro_slide_text_description)));

    }

    /**
     * super runs first so the library's own handling completes before the activity finishes.
     */
    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        finish();
    }

    /**
     * Only forwards to super; a slide change needs no extra handling.
     */
    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);

    }

}

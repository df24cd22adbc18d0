/*
 * Switches an area between three full-size panes, content, loading and error, with a cross-fade.
 * The constructor inflates the loading and error panes into the given parent and hides them along
 * with the caller's content pane. It also looks up the panes' inner views. Callers then set texts
 * through the setters and call the switchTo methods. currentContainer records the last pane
 * switched to and starts at -1, so the first switch only fades in its target.
 */
package com.solsavia.randomnumbergenerator.extras;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsavia.randomnumbergenerator.R;

public class TaskContainer {


    public static final String TAG = "TaskContainer";

    /**
     * Pane ids accepted by switchFrom and getContainer; any other value maps to no pane.
     */
    public static final int LOADING_CONTAINER = 1, ERROR_CONTAINER = 2
            , CONTENT_CONTAINER = 3;

    private Activity activity;
    private ViewGroup parent, errorContainer, loadingContainer
            , contentContainer;
    private Button errorButton;
    private TextView errorTitle, errorSubtitle, loadingText;
    private ImageView errorImage;
    /**
     * animationDuration is the platform short animation time in milliseconds, used for both fades.
     * currentContainer holds one of the pane ids, or -1 before the first switch.
     */
    private int animationDuration, currentContainer;


    public TaskContainer(Activity activity, LayoutInflater inflater
            , ViewGroup parent, ViewGroup contentContainer) {
        this.activity = activity;
        this.parent = parent;

        // Inflate containers
        this.contentContainer = contentContainer;
        errorContainer = (ViewGroup) inflater.inflate(
                R.layout.extra_task_error, parent, false);
        loadingContainer = (ViewGroup) inflater.inflate(
                R.layout.extra_task_loading, parent, false);

        // Hide containers
        this.contentContainer.setVisibility(View.GONE);
        errorContainer.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.GONE);

        // Add containers to the parent
        ViewGroup.LayoutParams layoutParams
                = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Both inflated panes fill the parent; the switch methods keep one pane as the target at a
        // time.
        this.parent.addView(errorContainer, layoutParams);
        this.parent.addView(loadingContainer, layoutParams);

        // Assign views
        errorTitle = (TextView) this.parent.findViewById(
                R.id.extra_task_error_text_title);
        // These lookups search the whole parent tree, which now includes both inflated panes. The
        // first view with each id is returned, so the content pane should not reuse these ids.
        errorSubtitle = (TextView) this.parent.findViewById(
                R.id.extra_task_error_text_subtitle);
        loadingText = (TextView) this.parent.findViewById(
                R.id.task_loading_text);
        errorImage = (ImageView) this.parent.findViewById(
                R.id.extra_task_error_image);
        errorButton = (Button) this.parent.findViewById(
                R.id.extra_task_error_button);
        animationDuration = this.activity.getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        currentContainer = -1;
    }

    public ViewGroup getContentContainer() {
        return contentContainer;
    }

    public ViewGroup getErrorContainer() {
        return errorContainer;
    }

    public Button getErrorButton() {
        return errorButton;
    }

    /**
     * Setting a listener also shows the button; setShowingErrorButton(false) hides it again.
     */
    public void setErrorButtonClickListener(View.OnClickListener listener) {
        setShowingErrorButton(true);
        errorButton.setOnClickListener(listener);
    }

    public void setErrorButtonText(String text) {
        errorButton.setText(text);
    }

    public TextView getErrorTitle() {
        return errorTitle;
    }

    public TextView getErrorSubtitle() {
        return errorSubtitle;
    }

    /**
     * GONE rather than INVISIBLE, so a hidden button takes no space in the error layout.
     */
    public void setShowingErrorButton(boolean visible) {
        errorButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public ImageView getErrorImage() {
        return errorImage;
    }

    public ViewGroup getLoadingContainer() {
        return loadingContainer;
    }

    public TextView getLoadingText() {
        return loadingText;
    }

    public void setErrorTitle(String title) {
        errorTitle.setText(title);
    }

    public void setErrorSubtitle(String subtitle) {
        errorSubtitle.setText(subtitle);
    }

    public void setLoadingText(String title) {
        loadingText.setText(title);
    }

    public void setErrorImageResource(int res) {
        errorImage.setImageResource(res);
    }

    /**
     * Fades out container fromId and fades in toId. An unknown fromId gives only the fade-in.
     * toId must be one of the three constants, because toView is used without a null check.
     */
    public void switchFrom(int fromId, final int toId) {

        final ViewGroup fromView = getContainer(fromId);
        final ViewGroup toView = getContainer(toId);

        // This path skips the same-target check below; it is taken by the first switch, while
        // currentContainer is still -1.
        if (fromView == null) {
            currentContainer = toId;

            // Animate the toView into view
            toView.setAlpha(0f);
            toView.setVisibility(View.VISIBLE);
            toView.animate()
                    .alpha(1f)
                    .setDuration(animationDuration)
                    .setListener(null);

            return;
        }

        // Ignore if the current view is toView
        if (currentContainer == toId) {
            return;
        }

        // Set before the fades start, so the end listener of an earlier fade-out can see that the
        // target has since changed.
        currentContainer = toId;

        // Animate the toView into view and the fromView out of view
        toView.setAlpha(0f);
        toView.setVisibility(View.VISIBLE);
        // The fade always starts from alpha 0, even if the pane was partly visible.
        // setListener(null) replaces any hide listener that an earlier fade-out left on this
        // pane's animator.
        toView.animate()
                .alpha(1f)
                .setDuration(animationDuration)
                .setListener(null);

        // Fade the fromView out and hide it once the animation ends,
        // unless another switch happened in the meantime
        fromView.animate()
                .alpha(0f).setDuration(animationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Example: switching loading to content and then back to loading before
                        // this fade ends leaves currentContainer at LOADING_CONTAINER. The loading
                        // pane, now the target again, is therefore not hidden.
                        if (currentContainer == toId) {
                            fromView.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Each switchTo method passes the last target as the source, so callers need not track which
     * pane is shown.
     */
    public void switchToLoading() {
        switchFrom(currentContainer, LOADING_CONTAINER);
    }

    public void switchToContent() {
        switchFrom(currentContainer, CONTENT_CONTAINER);
    }

    public void switchToError() {
        switchFrom(currentContainer, ERROR_CONTAINER);
    }

    /**
     * Returns null for any id other than the three constants, including the initial -1.
     */
    public ViewGroup getContainer(int id) {
        if (id == CONTENT_CONTAINER) {
            return contentContainer;
        } else if (id == LOADING_CONTAINER) {
            return loadingContainer;
        } else if (id == ERROR_CONTAINER) {
            return errorContainer;
        }
        return null;
    }
}

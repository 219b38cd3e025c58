package app.ui.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Swaps two views around a fade. Visibility changes before a fade-in starts or after a fade-out
 * ends.
 */
public final class ViewFadeListener extends AnimatorListenerAdapter {
    public final boolean fadeIn;
    public final View hiddenView;
    public final View fadingView;

    public ViewFadeListener(boolean fadeIn, View hiddenView, View fadingView) {
        this.fadeIn = fadeIn;
        this.hiddenView = hiddenView;
        this.fadingView = fadingView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (!fadeIn) {
            hiddenView.setVisibility(View.INVISIBLE);
            // Resets fadingView to fully opaque so it shows normally after the fade-out.
            fadingView.setAlpha(1.0f);
            fadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        if (fadeIn) {
            hiddenView.setVisibility(View.VISIBLE);
            fadingView.setAlpha(0.0f);
            fadingView.setVisibility(View.INVISIBLE);
        }
    }
}

/*
 * When the fade animation ends, sets the trim screen's playButton to GONE, so it takes no taps and
 * leaves the layout.
 */
package app.audio.convert;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Ends the trim screen's play-button fade-out by hiding the button.
 */
public class FadeAnimationListener extends AnimatorListenerAdapter {
    private final TrimVideoFragment fragment;

    public FadeAnimationListener(TrimVideoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        fragment.playButton.setVisibility(View.GONE);
    }
}

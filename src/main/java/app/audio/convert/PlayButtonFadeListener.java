package app.audio.convert;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Ends the play button's fade-out in AudioConverterFragment: once the fade is over the button is
 * hidden, so it no longer takes taps.
 */
public class PlayButtonFadeListener extends AnimatorListenerAdapter {
    private final AudioConverterFragment fragment;

    public PlayButtonFadeListener(AudioConverterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        fragment.playButton.setVisibility(View.INVISIBLE);
    }
}

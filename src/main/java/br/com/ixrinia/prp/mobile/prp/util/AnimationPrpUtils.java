package br.com.ixrinia.prp.mobile.prp.util;

import android.support.v4.app.FragmentTransaction;

import br.com.ixrinia.prp.mobile.R;

/**
 * Animações de transição entre as telas do app.
 */
public class AnimationPrpUtils {

    /**
     * Per direction: the new screen's entry, the old screen's exit, and the reverse pair for the
     * way back. Directions: 0 from the left, 1 from the right, 2 from the bottom, 3 from the top.
     */
    private static final int[][] SLIDES = {
            {R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left},
            {R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right},
            {R.anim.slide_in_bottom, R.anim.slide_out_top, R.anim.slide_in_top, R.anim.slide_out_bottom},
            {R.anim.slide_in_top, R.anim.slide_out_bottom, R.anim.slide_in_bottom, R.anim.slide_out_top}};

    /**
     * Sets the slide the new screen enters with; any other direction keeps the transaction
     * without animation.
     */
    public static FragmentTransaction configSlideAnimation(FragmentTransaction ft, int direction) {
        // -1 and any other out-of-range value fall here, and the transaction comes back unchanged.
        if (direction < 0 || direction >= SLIDES.length) {
            return ft;
        }
        int[] slide = SLIDES[direction];
        // The order is enter, exit, popEnter, popExit. For example, direction 2 slides the new
        // screen in from the bottom, and on back the old screen returns from the top.
        return ft.setCustomAnimations(slide[0], slide[1], slide[2], slide[3]);
    }
}

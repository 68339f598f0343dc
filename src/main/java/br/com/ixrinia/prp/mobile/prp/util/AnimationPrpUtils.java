package br.com.ixrinia.prp.mobile.prp.util;

import android.support.v4.app.FragmentTransaction;

import br.com.ixrinia.prp.mobile.R;

/**
 * Animações de transição entre as telas do app.
 */
public class AnimationPrpUtils {

    /**
     * Sets the slide the new screen enters with, and its reverse for the way back. Directions:
     * 0 from the left, 1 from the right, 2 from the bottom, 3 from the top; any other value keeps
     * the transaction without animation.
     */
    public static FragmentTransaction configSlideAnimation(FragmentTransaction ft, int direction) {
        switch (direction) {
            case 0:
                return ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right,
                        R.anim.slide_in_right, R.anim.slide_out_left);
            case 1:
                return ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right);
            case 2:
                return ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top,
                        R.anim.slide_in_top, R.anim.slide_out_bottom);
            case 3:
                return ft.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom,
                        R.anim.slide_in_bottom, R.anim.slide_out_top);
            default:
                return ft;
        }
    }
}

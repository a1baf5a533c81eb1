/*
 * Scales and fades each page by its distance from the centre. Pages more than one page away are
 * hidden with alpha 0. Nearer pages are drawn smaller, shifted toward the centre and more
 * transparent as they move off.
 */
package com.valrorel.gfm_application;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Shrinks and fades the pages of the viewer as they move off screen.
 */
public class ZoomOutPageTransformer implements ViewPager2.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(@NonNull View view, float position) {
        if (position < -1 || position > 1) {
            view.setAlpha(0f);
            return;
        }
        // Scale never drops below 0.85. Position 0.1 gives scale 0.9, a margin of 5% of the width
        // and alpha 0.5 + 0.05/0.15 × 0.5 ≈ 0.67. Position -0.5 clamps to 0.85 and alpha 0.5.
        float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
        float margin = view.getWidth() * (1 - scale) / 2;
        // The shift is half the width lost to scaling, toward the centre, so a shrunk page stays
        // close to its neighbour.
        view.setTranslationX(position < 0 ? margin : -margin);
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
    }
}

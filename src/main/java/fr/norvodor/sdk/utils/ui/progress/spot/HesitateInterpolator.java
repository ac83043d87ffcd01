/*
 * Maps animation time to progress that moves fast near both ends and slows through the middle,
 * keeping 0.5 at 0.5.
 */
package fr.norvodor.sdk.utils.ui.progress.spot;

import android.view.animation.Interpolator;

public class HesitateInterpolator implements Interpolator {

    public HesitateInterpolator() {
    }

    @Override
    public float getInterpolation(float input) {
        float POW = (float) 0.5;

        if (input < 0.5f) {
            // Example: 0.125 gives 0.5*sqrt(0.25) = 0.25.
            return 0.5f * (float) Math.pow((input * 2.0f), POW);
        } else {
            return 1.0f + (-0.5f * (float) Math.pow((2.0f * (1.0f - input)), POW));
        }
    }
}

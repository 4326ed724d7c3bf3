/*
 * Copies each animation frame's value into the view's alpha.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.View;

/** Fades a view in as its animator runs from 0 to 1. */
public class ViewAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    private final View view;

    public ViewAnimationListener(View view, int kind) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The cast needs a float animator, such as one built by ValueAnimator.ofFloat. A value of
        // 0.5 leaves the view half visible.
        view.setAlpha((float) animation.getAnimatedValue());
    }
}

/*
 * Disables a toggleable view and its overlay while an animation runs, and enables both again when
 * the animation ends or is cancelled.
 */
package animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

final class EnableViewsListener extends AnimatorListenerAdapter {
    final ToggleableView view;

    EnableViewsListener(ToggleableView toggleableView) {
        this.view = toggleableView;
    }

    private final void setViewsEnabled(boolean enabled) {
        this.view.setEnabled(enabled);
        ToggleableView.getOverlay(this.view).setEnabled(enabled);
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
        // A cancelled animation must also re-enable the views, or they would stay disabled after
        // an interrupted animation.
        setViewsEnabled(true);
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        setViewsEnabled(true);
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        setViewsEnabled(false);
    }
}

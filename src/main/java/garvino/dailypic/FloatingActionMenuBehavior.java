package garvino.dailypic;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * A behaviour applied to a floating action button which makes sure it moves out of the way when a Snackbar
 * is displayed to the user.
 */
public class FloatingActionMenuBehavior extends CoordinatorLayout.Behavior<View> {

    private float lastOffset;

    /**
     * This two-argument constructor lets the behavior be declared from layout XML.
     */
    public FloatingActionMenuBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Determines how much the floating action button should be moved given the current (position of the) Snackbars.
     */
    private float computeSnackbarOffset(CoordinatorLayout parent, View child) {
        final List<View> dependencies = parent.getDependencies(child);
        final int dependenciesSize = dependencies.size();
        // Starts at 0 and only decreases, so the result is 0 or negative, and 0 when no Snackbar
        // qualifies.
        float minOffset = 0.f;

        for (int i = 0; i < dependenciesSize; i++) {
            View view = dependencies.get(i);

            if ((view instanceof Snackbar.SnackbarLayout) && parent.doViewsOverlap(child, view)) {
                minOffset = Math.min(minOffset, ViewCompat.getTranslationY(view) - view.getHeight());
            }
        }

        return minOffset;
    }


    /**
     * Moves the floating action buttons by the appropriate amount given the current Snackbars.
     */
    private void updateSnackbarOffset(CoordinatorLayout parent, View child, View snackbar) {
        float snackbarOffset = computeSnackbarOffset(parent, child);

        // Nothing happens while the offset is unchanged; lastOffset holds the value last applied.
        if (snackbarOffset != lastOffset) {
            ViewCompat.animate(child).cancel();
            // A change of exactly one Snackbar height takes the first branch, any other change the
            // second.
            if (Math.abs(snackbarOffset - lastOffset) == snackbar.getHeight()) {
                ViewCompat.animate(child).translationY(snackbarOffset).setListener(null);
            } else {
                ViewCompat.setTranslationY(child, snackbarOffset);
            }
            lastOffset = snackbarOffset;
        }
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if (dependency instanceof Snackbar.SnackbarLayout) {
            updateSnackbarOffset(parent, child, dependency);
        }

        return false;
    }

}

package app.ui.anim;

import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.material.expandable.ExpandableWidget;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.transformation.ExpandableBehavior;

/**
 * One-shot pre-draw listener. It removes itself, then reapplies the expanded state only if the
 * behavior still holds expandedId.
 */
public final class ExpandablePreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final ExpandableBehavior behavior;
    public final View anchorView;
    public final int expandedId;
    public final ExpandableWidget expandedComponent;

    public ExpandablePreDrawListener(ExpandableBehavior behavior, View anchorView, int expandedId, ExpandableWidget expandedComponent) {
        this.behavior = behavior;
        this.anchorView = anchorView;
        this.expandedId = expandedId;
        this.expandedComponent = expandedComponent;
    }

    @Override
    public boolean onPreDraw() {
        View view = this.anchorView;
        // Unregister first so this runs for a single frame only.
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        // only apply the change if the behavior is still in the state this listener was created for
        if (this.behavior.currentState == this.expandedId) {
            // Both casts assume expandedComponent is a FloatingActionButton, which is also a View.
            // Anything else throws ClassCastException.
            View dependency = (View) this.expandedComponent;
            this.behavior.onExpandedStateChange(dependency, view, ((FloatingActionButton) this.expandedComponent).expandableWidgetHelper.expanded, false);
        }
        // Returning false cancels this draw pass, so the next frame draws the updated state.
        return false;
    }
}

// Stand-in for the material-components library, which no registry here serves: only what
// app.ui.anim.ExpandablePreDrawListener uses.
package com.google.android.material.transformation;

import android.view.View;

/** Moves a child view between states as its dependency expands; currentState is the current state. */
public abstract class ExpandableBehavior {
    public int currentState;

    /** Applies the dependency's expanded state to the child. */
    public abstract boolean onExpandedStateChange(View dependency, View child, boolean expanded, boolean animated);
}

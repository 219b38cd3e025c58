// Stand-in for the material-components library, which no registry here serves: only what
// app.ui.anim.ExpandablePreDrawListener uses.
package com.google.android.material.expandable;

/** A view that can be expanded and collapsed. */
public interface ExpandableWidget {
}

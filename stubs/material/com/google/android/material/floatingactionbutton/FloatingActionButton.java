// Stand-in for the material-components library, which no registry here serves: only what
// app.ui.anim.ExpandablePreDrawListener uses.
package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.view.View;

import widget.ExpandableComponent;

/** A button that is also an expandable component; p.a tells whether it is expanded. */
public class FloatingActionButton extends View implements ExpandableComponent {
    public final ExpandedState p = new ExpandedState();

    public FloatingActionButton(Context context) {
        super(context);
    }

    public static final class ExpandedState {
        public boolean a;
    }
}

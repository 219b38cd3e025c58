// Stand-in for the material-components library, which no registry here serves: only what
// app.ui.anim.ExpandablePreDrawListener uses.
package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.view.View;

import com.google.android.material.expandable.ExpandableWidget;

/** A button that is also an expandable widget; expandableWidgetHelper.expanded tells whether it is expanded. */
public class FloatingActionButton extends View implements ExpandableWidget {
    public final ExpandableWidgetHelper expandableWidgetHelper = new ExpandableWidgetHelper();

    public FloatingActionButton(Context context) {
        super(context);
    }

    public static final class ExpandableWidgetHelper {
        public boolean expanded;
    }
}

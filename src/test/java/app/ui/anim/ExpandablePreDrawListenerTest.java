package app.ui.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.transformation.ExpandableBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExpandablePreDrawListenerTest {

    @Test
    public void reappliesTheStateOnceOnlyWhileTheBehaviorHoldsIt() {
        List<Object> calls = new ArrayList<>();
        ExpandableBehavior behavior = new ExpandableBehavior() {
            @Override
            public boolean onExpandedStateChange(View dependency, View child, boolean expanded, boolean animated) {
                calls.addAll(Arrays.asList(dependency, child, expanded, animated));
                return true;
            }
        };
        behavior.currentState = 2;
        View view = new View(RuntimeEnvironment.getApplication());
        FloatingActionButton fab = new FloatingActionButton(RuntimeEnvironment.getApplication());
        fab.expandableWidgetHelper.expanded = true;
        view.getViewTreeObserver().addOnPreDrawListener(new ExpandablePreDrawListener(behavior, view, 1, fab));
        view.getViewTreeObserver().addOnPreDrawListener(new ExpandablePreDrawListener(behavior, view, 2, fab));

        assertTrue("the draw is cancelled", view.getViewTreeObserver().dispatchOnPreDraw());
        view.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(Arrays.asList(fab, view, true, false), calls);
    }
}

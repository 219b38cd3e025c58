package org.sybetra.androidmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheRegisterScreenAndStartsTheBackgroundWork() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Version 1.1.0.0", ((TextView) activity.requireViewById(R.id.version_label)).getText());
        assertEquals(View.VISIBLE, activity.requireViewById(R.id.uid_input).getVisibility());
        assertEquals(View.INVISIBLE, activity.requireViewById(R.id.record_button).getVisibility());
        assertTrue(MainActivity.getUploader().uploadThread.isAlive());
        assertEquals(KeepAliveService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(KeepAliveService.class.getName(), activity.getSystemService(JobScheduler.class)
                .getPendingJob(MainActivity.KEEP_ALIVE_JOB_ID).getService().getClassName());
    }
}

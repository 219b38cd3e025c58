package org.sybetra.androidmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import app.logging.LogBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

/** The app's packages are instrumented so that their System.currentTimeMillis follows Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"org.sybetra.androidmonitor", "app.util"})
public class KeepAliveServiceTest {
    private final android.app.Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    /** Sets the default time zone so that the local hour is the one given. */
    private static void localHour(int hour) {
        int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
    }

    /** Lets the given minutes pass, running what the "Timer" worker has due. */
    private static void pass(int minutes) {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("Timer")) {
                shadowOf(looper).idle();
            }
        }
    }

    @Test
    public void timerAlertsWhileTheAppIsNotRunning() {
        localHour(12);
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class).create().get();
        pass(5);
        assertEquals("no alert in the first 10 minutes", 0, ShadowToast.shownToastCount());
        pass(5);
        assertEquals("AndroidMonitor NOT Running", ShadowToast.getTextOfLatestToast());
        assertEquals(1, notifications.getActiveNotifications().length);
        Intent opened = shadowOf(notifications.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        pass(5);
        assertEquals("the next alert waits an hour", 1, ShadowToast.shownToastCount());
        notifications.cancelAll();
        pass(5);
        assertEquals("unless its notification is gone", 2, ShadowToast.shownToastCount());

        long always = Long.MAX_VALUE / 2; // used at any time the check looks at
        shadowOf(service.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                UsageStatsBuilder.newBuilder().setPackageName(context.getPackageName())
                        .setFirstTimeStamp(0).setLastTimeStamp(always).setLastTimeUsed(always).build());
        pass(5);
        assertEquals("a running app clears the notifications", 0, notifications.getActiveNotifications().length);
    }

    @Test
    public void noAlertOutsideWakeHoursWithScreenOffOrUnreadableStats() {
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class).create().get();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        localHour(3);
        service.alertIfNotRunning();
        localHour(12);
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(false);
        service.alertIfNotRunning();
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(true);
        Shadow.<ShadowContextImpl>extract(service.getBaseContext()).removeSystemService(Context.USAGE_STATS_SERVICE);
        service.alertIfNotRunning();
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(0, notifications.getActiveNotifications().length);
        String log;
        synchronized (LogBuffer.pendingLock) { // the "Timer" workers log from their own threads
            log = LogBuffer.pendingLogs.toString();
        }
        assertTrue(log.contains("outside of the users wake time") && log.contains("Screen is currently off"));
    }

    @Test
    public void secondStartSetsTheAlarmThatStartsTheServiceAgain() throws Exception {
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class).create().get();
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        service.onStartCommand(null, 0, 1);
        assertEquals(0, alarms.getScheduledAlarms().size());
        service.onStartCommand(null, 0, 2);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());

        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(context).getNextStartedService().getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("boot starts it too",
                shadowOf(context).getNextStartedService());
    }

    @Test
    public void jobCallbacksKeepTheJob() {
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class).create().get();
        assertTrue(service.onStartJob(null));
        assertTrue(service.onStopJob(null));
    }
}

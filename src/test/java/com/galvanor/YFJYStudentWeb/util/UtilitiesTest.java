/*
 * Checks the app's static helpers against Robolectric's shadow services, passing the application
 * context each time. Alarms are read back from ShadowAlarmManager and keyed by the action of each
 * alarm's saved intent, so scheduling and cancelling are both checked by action. The time, status,
 * package and polling tests compare return values, thrown exceptions and the intents of started
 * and stopped services.
 */
package com.galvanor.YFJYStudentWeb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.galvanor.YFJYStudentWeb.service.ExcelHtmlPollService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The utilities callers use. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void alarmsAreScheduledAndCancelledByAction() {
        long t = System.currentTimeMillis() + 60000;
        AlarmControlUtils.startAlarmOnce(app, t, "a.once");
        AlarmControlUtils.setRepeatAlarmTime(app, t + 1000, "a.repeat", 30000);
        AlarmControlUtils.startTelAlarm(app, 23, 59, 58, "a.tel");
        AlarmControlUtils.startAlarmOnce(app, t + 5000, "a.once"); // the later call replaces the earlier
        Map<String, ScheduledAlarm> byAction = scheduled();
        assertEquals(3, byAction.size());
        assertEquals(t + 5000, byAction.get("a.once").triggerAtTime);
        assertEquals(t + 1000, byAction.get("a.repeat").triggerAtTime);
        // The 30000 passed as the repeat interval reads back as the alarm's window length.
        assertEquals(30000, byAction.get("a.repeat").getWindowLengthMs());
        Calendar tel = Calendar.getInstance();
        tel.setTimeInMillis(byAction.get("a.tel").triggerAtTime);
        // 23:59:58 is placed on today's date, checked as the same day of year and 86398 seconds
        // past midnight.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), tel.get(Calendar.DAY_OF_YEAR));
        assertEquals(23 * 3600 + 59 * 60 + 58, tel.get(Calendar.HOUR_OF_DAY) * 3600 + tel.get(Calendar.MINUTE) * 60 + tel.get(Calendar.SECOND));

        AlarmControlUtils.cancelAlarm(app, "a.once");
        AlarmControlUtils.cancelRepeatAlarm(app, "a.repeat");
        // Cancelling by action removes only the matching alarm; the tel alarm stays.
        assertEquals(Collections.singleton("a.tel"), scheduled().keySet());
    }

    @Test
    public void timeUtilsParsesTimesAndCountsWholeDays() throws Exception {
        // The text is split as hours:minutes:seconds; a missing colon, a missing seconds part or a
        // non-numeric part throws FormatTimeErrorException.
        assertEquals(7, TimeUtils.getFormatHour("7:30:05"));
        assertEquals(30, TimeUtils.getFormatMinute("7:30:05"));
        assertEquals(5, TimeUtils.getFormatSecond("7:30:05"));
        assertThrows(TimeUtils.FormatTimeErrorException.class, () -> TimeUtils.getFormatHour("730"));
        assertThrows(TimeUtils.FormatTimeErrorException.class, () -> TimeUtils.getFormatMinute("7:30"));
        assertThrows(TimeUtils.FormatTimeErrorException.class, () -> TimeUtils.getFormatSecond("7:30:x"));
        long day = 24 * 3600 * 1000L;
        // Only whole days count: 36 hours is 1, one millisecond short of a day is 0, and exactly
        // three days is 3.
        assertEquals(1, TimeUtils.getRelativeDays(day, day + 36 * 3600 * 1000L));
        assertEquals(0, TimeUtils.getRelativeDays(day, 2 * day - 1));
        assertEquals(3, TimeUtils.getRelativeDays(0, 3 * day));
    }

    @Test
    public void backCommandReportsAChangedStatus() {
        // Every status key is "", so the whole status is the one field compared.
        assertNull(InteractionCommand.backCommand(app, ""));
        assertEquals("10", InteractionCommand.backCommand(app, "{\"\":10}")); // nothing stored: a class status
        assertNull(InteractionCommand.backCommand(app, "{\"\":20}")); // not a class status
        // With 10 stored, the same 10 gives null; 11 is returned and then stored, so a second 11
        // gives null.
        SpUtils.setString(app, InteractionCommand.LAST_STATUS, "{\"\":10}");
        assertNull(InteractionCommand.backCommand(app, "{\"\":10}"));
        assertEquals("11", InteractionCommand.backCommand(app, "{\"\":11}"));
        assertNull(InteractionCommand.backCommand(app, "{\"\":11}")); // stored: unchanged now
    }

    @Test
    public void packageInfoGivesVersionAndForeground() {
        assertEquals("1.0", PackageInfoUtils.getPackageVersion(app));
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The app's own process; whether it counts as foreground follows its importance.
        RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(am).setProcesses(Collections.singletonList(process));
        assertTrue(PackageInfoUtils.isAppOnForeground(app));
        process.importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        assertFalse(PackageInfoUtils.isAppOnForeground(app));
    }

    @Test
    public void pollingControlStartsAndStopsThePollService() {
        PollingControlUtils.startPolling(app);
        // startPolling starts ExcelHtmlPollService and stopPolling stops the same service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ExcelHtmlPollService.class.getName(), started.getComponent().getClassName());
        PollingControlUtils.stopPolling(app);
        assertEquals(ExcelHtmlPollService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private Map<String, ScheduledAlarm> scheduled() {
        // A later alarm with the same action overwrites an earlier one in this map.
        Map<String, ScheduledAlarm> map = new HashMap<>();
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            map.put(shadowOf(a.operation).getSavedIntent().getAction(), a);
        }
        return map;
    }
}

/*
 * Follows rotation through the three ways a switch is triggered: the AlarmManager alarm, the end
 * of a playing video in an attached wallpaper, and the boot broadcast. Setup selects LOW and MID
 * and makes LOW the current wallpaper. Tests move the stored last-switch time back to make a
 * switch due, because an early alarm does not switch. Reload broadcasts are collected to check
 * when the running wallpaper is told to reload.
 */
package net.galvomex.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RotationTest {
    private static final String LOW = "res:mfit_free_low_360x640";
    private static final String MID = "res:mfit_free_mid_720x1280";

    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("VideoLiveWallpaper", Context.MODE_PRIVATE);
    private ShadowAlarmManager alarms;

    @Before
    public void twoWallpapersSelected() {
        // The shadow lets the tests see, fire and compare the alarms the code schedules.
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        RotationManager.saveSelection(context, Arrays.asList(LOW, MID));
        prefs.edit().putString("selected_video", LOW).commit();
    }

    /** Fires the pending rotation alarm as AlarmManager would, and returns the next one set. */
    private ShadowAlarmManager.ScheduledAlarm fireAlarm() throws Exception {
        // Fires the next scheduled alarm, idles so its handling completes, then reports the alarm
        // that handling scheduled next.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        WallpaperHost.idle();
        return alarms.peekNextScheduledAlarm();
    }

    private List<Intent> reloads() {
        List<Intent> reloads = new ArrayList<>();
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if (VideoWallpaperService.ACTION_RELOAD_WALLPAPER.equals(intent.getAction())) reloads.add(intent);
        }
        return reloads;
    }

    /** Moves the last switch back, as if that much time had passed since. */
    private void lastSwitchAgo(long ms) {
        // Rewinding the stored timestamp makes a switch due without any real waiting.
        prefs.edit().putLong(RotationManager.PREF_ROTATION_LAST_SWITCH_MS, System.currentTimeMillis() - ms).commit();
    }

    @Test
    public void theAlarmSwitchesToTheNextWallpaperOnceTheIntervalIsUp() throws Exception {
        RotationManager.setInterval(context, 5 * 60_000L);
        RotationManager.startRotation(context);
        long dueAt = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        // The first alarm is due exactly one interval after the last-switch time recorded by
        // startRotation.
        assertEquals(RotationManager.load(context).lastSwitchMs + 5 * 60_000L, dueAt);

        // Fired early, the alarm is set again for the same due time, and nothing switches or
        // reloads.
        assertEquals(dueAt, fireAlarm().getTriggerAtMs());
        assertEquals(LOW, prefs.getString("selected_video", null));
        assertTrue(reloads().isEmpty());

        lastSwitchAgo(5 * 60_000L);
        ShadowAlarmManager.ScheduledAlarm next = fireAlarm();
        assertEquals(MID, prefs.getString("selected_video", null));
        assertEquals(MID, RotationManager.load(context).currentPath);
        // After a due switch, the next alarm counts from the new last-switch time, and the running
        // wallpaper gets a reload naming MID.
        assertEquals(RotationManager.load(context).lastSwitchMs + 5 * 60_000L, next.getTriggerAtMs());
        Intent reload = reloads().get(0);
        assertEquals(MID, reload.getStringExtra("selected_video"));

        lastSwitchAgo(5 * 60_000L);
        // Another due alarm wraps sequential order from MID, the last of two, back to LOW.
        fireAlarm();
        assertEquals(LOW, prefs.getString("selected_video", null));
    }

    @Test
    public void theEndOfAVideoMovesToTheNextWithoutATimer() throws Exception {
        RotationManager.setAdvanceOnEnd(context, true);
        RotationManager.startRotation(context);
        // In end-of-video mode no alarm is scheduled at all.
        assertNull(alarms.peekNextScheduledAlarm());

        // Attaches a MiniColoredLights engine through the host helper; once visible, it loads the
        // current selection, LOW.
        WallpaperHost host = WallpaperHost.attach(VideoWallpaperService_MiniColoredLights.class, false);
        host.setVisible(true);
        assertEquals(LOW, host.loaded());
        // Moving the main looper past the clip's duration plus 100 ms lets playback reach its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WallpaperHost.DURATION_MS + 100));
        WallpaperHost.idle();

        assertEquals(MID, prefs.getString("selected_video", null));
        assertEquals(MID, host.loaded());
        // In this mode the player does not loop, so each clip's end can trigger the next switch.
        assertFalse(host.player().isLooping());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void afterBootTheAlarmIsSetAgainAndOnlyADueSwitchHappens() throws Exception {
        RotationManager.startRotation(context);
        // Records the due time, then cancels the alarm just as a reboot clears pending alarms.
        long dueAt = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarms.peekNextScheduledAlarm().operation);

        // A boot broadcast before the interval is up sets the alarm again for the same time and
        // leaves LOW current.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        WallpaperHost.idle();
        assertEquals(dueAt, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(LOW, prefs.getString("selected_video", null));

        // Once a full default interval has passed, boot performs the overdue switch to MID and
        // schedules a later alarm, sending no reload broadcast.
        lastSwitchAgo(RotationManager.DEFAULT_INTERVAL_MS);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        WallpaperHost.idle();
        assertEquals(MID, prefs.getString("selected_video", null));
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() > dueAt);
        assertTrue(reloads().isEmpty());
    }
}

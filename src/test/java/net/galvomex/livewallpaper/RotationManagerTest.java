/*
 * Exercises RotationManager directly against the app's shared preferences and the alarm service.
 * It covers how the selection is stored and cleaned, when rotation may run, how intervals and
 * status labels are derived, and which wallpaper each advance picks. Each test writes through the
 * manager's own setters. It then reads back through load(), getSelectedPaths() or the
 * "selected_video" preference.
 */
package net.galvomex.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RotationManagerTest {
    private static final String LOW = "res:mfit_free_low_360x640";
    private static final String MID = "res:mfit_free_mid_720x1280";

    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("VideoLiveWallpaper", Context.MODE_PRIVATE);

    @Test
    public void theSelectionMapsLegacyNamesDropsBlanksAndDuplicatesAndSurvivesCorruption() {
        // The expected list shows the first old-style name stored as LOW, so the literal LOW after
        // it is a duplicate and dropped. The blank entry is dropped, the second old-style name
        // becomes MID, and the unknown name is kept.
        RotationManager.saveSelection(context, Arrays.asList(
                "res:demo_1001059755637127_compact", LOW, " ", "res:demo_1002153925783006_compact", "res:unknown"));
        assertEquals(Arrays.asList(LOW, MID, "res:unknown"), RotationManager.load(context).selectedPaths);
        // getSelectedPaths also drops wallpapers that do not exist, so the unknown resource name
        // is missing here but present in load().
        assertEquals(Arrays.asList(LOW, MID), RotationManager.getSelectedPaths(context));

        // Writes truncated JSON straight into the stored key; load must then report an empty
        // selection instead of failing.
        prefs.edit().putString(RotationManager.PREF_ROTATION_SELECTED, "[\"" + LOW + "\", oops").commit();
        assertTrue(RotationManager.load(context).selectedPaths.isEmpty());
    }

    @Test
    public void rotationNeedsTwoWallpapersThatStillExist() throws Exception {
        File clip = new File(context.getFilesDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[]{1});
        RotationManager.saveSelection(context, Arrays.asList(LOW, clip.getAbsolutePath()));
        RotationManager.startRotation(context);
        assertTrue(RotationManager.isRotationEnabled(context));

        // Deleting the file and reporting the library change leaves one valid wallpaper. That must
        // switch rotation off, drop the missing path, leave no alarm scheduled and refuse any
        // further advance.
        clip.delete();
        RotationManager.onLibraryChanged(context);
        assertFalse(RotationManager.load(context).enabled);
        assertEquals(Collections.singletonList(LOW), RotationManager.load(context).selectedPaths);
        assertNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        assertFalse(RotationManager.advanceToNextWallpaper(context, true));
        // The off state still reports the count and the defaults: a one-hour interval and
        // sequential order.
        assertEquals("ROTATION: OFF\n1 WALLPAPERS\nEVERY 1 HOUR\nORDER: SEQUENTIAL", RotationManager.getStatusText(context));
    }

    @Test
    public void intervalsBelowAMinuteFallBackToAnHourAndLabelsFollowTheMode() {
        // 30,000 ms is under the one-minute minimum, so the default is stored instead.
        RotationManager.setInterval(context, 30_000L);
        assertEquals(RotationManager.DEFAULT_INTERVAL_MS, RotationManager.load(context).intervalMs);
        RotationManager.setInterval(context, 90 * 60_000L);
        RotationManager.setOrder(context, "random");
        // 90 × 60,000 = 5,400,000 ms is labelled as 90 minutes rather than in hours.
        assertTrue(RotationManager.getStatusText(context).endsWith("EVERY 90 MINUTES\nORDER: RANDOM"));
        RotationManager.setAdvanceOnEnd(context, true);
        // In end-of-video mode the interval line is replaced by the switch rule, while the order
        // line stays.
        assertTrue(RotationManager.getStatusText(context).endsWith("SWITCH: WHEN WALLPAPER ENDS\nORDER: RANDOM"));
    }

    @Test
    public void randomOrderNeverRepeatsTheCurrentWallpaper() {
        RotationManager.saveSelection(context, Arrays.asList(LOW, MID));
        RotationManager.setOrder(context, RotationManager.ORDER_RANDOM);
        RotationManager.startRotation(context);
        String previous = RotationManager.load(context).currentPath;
        // With only two wallpapers, each of twenty advances must differ from the one before, so
        // random order here alternates strictly.
        for (int i = 0; i < 20; i++) {
            assertTrue(RotationManager.advanceToNextWallpaper(context, false));
            String current = prefs.getString("selected_video", null);
            assertNotEquals(previous, current);
            previous = current;
        }
    }

    @Test
    public void aManualPickRestartsTheIntervalFromThatWallpaper() {
        RotationManager.saveSelection(context, Arrays.asList(LOW, MID, "res:mfit_free_high_1080x1920"));
        RotationManager.startRotation(context);
        // Picking MID by hand sets the position to its index 1, so the next sequential advance
        // goes to index 2, the high-resolution video.
        RotationManager.noteManualSelection(context, MID);
        assertEquals(1, RotationManager.load(context).currentIndex);
        assertTrue(RotationManager.advanceToNextWallpaper(context, false));
        assertEquals("res:mfit_free_high_1080x1920", prefs.getString("selected_video", null));
    }
}

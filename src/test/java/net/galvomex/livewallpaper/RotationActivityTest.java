/*
 * Drives the rotation editor, which picks the wallpapers to cycle, how often they switch and in
 * what order. It checks that each tap lands in RotationManager's stored settings and in the
 * screen's texts. Every interaction helper idles WallpaperHost afterwards, so queued work finishes
 * before state is read. The tests cover the playlist rows and the start/stop button, and keeping
 * the chosen interval while end-of-video mode is toggled. They also cover system bar padding and
 * the rule that rotation needs at least two selected wallpapers.
 */
package net.galvomex.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Insets;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RotationActivityTest {
    private static final String LOW = "res:mfit_free_low_360x640";
    /**
     * Two hours in milliseconds: 2 × 60 × 60,000 = 7,200,000, the value stored when the interval
     * spinner is at position 5.
     */
    private static final long TWO_HOURS = 2 * 60 * 60_000L;

    private final Application context = RuntimeEnvironment.getApplication();

    private RotationActivity open() {
        RotationActivity activity = Robolectric.buildActivity(RotationActivity.class).setup().get();
        // Settles work queued during setup before the caller inspects the screen.
        WallpaperHost.idle();
        return activity;
    }

    private static void click(RotationActivity activity, int id) {
        activity.findViewById(id).performClick();
        WallpaperHost.idle();
    }

    private static void pick(RotationActivity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        WallpaperHost.idle();
    }

    private static String text(RotationActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theEditorSavesThePlaylistAndStartsAndStopsRotation() throws Exception {
        File dir = WallpaperImporter.getWallpapersDir(context);
        dir.mkdirs();
        File clip = new File(dir, "clip.mp4");
        Files.write(clip.toPath(), new byte[]{1, 2, 3});

        RotationActivity activity = open();
        ViewGroup rows = activity.findViewById(R.id.rotation_wallpaper_container);
        // Four bundled wallpapers come first and the imported clip is fifth, at index 4.
        assertEquals(5, rows.getChildCount());
        assertEquals("Mini Colored Lights", ((TextView) rows.getChildAt(0).findViewById(R.id.rotation_row_name)).getText());
        assertEquals("clip.mp4", ((TextView) rows.getChildAt(4).findViewById(R.id.rotation_row_name)).getText());

        // Clicking the whole row toggles its selection just as the checkbox does, leaving LOW as
        // the only selected wallpaper.
        rows.getChildAt(0).performClick();
        assertEquals(Arrays.asList(LOW), RotationManager.getSelectedPaths(context));
        // With only one wallpaper selected, start is refused with a toast and rotation stays off.
        click(activity, R.id.rotation_start_stop_button);
        assertEquals("Select at least two wallpapers", ShadowToast.getTextOfLatestToast());
        assertFalse(RotationManager.isRotationEnabled(context));

        rows.getChildAt(4).findViewById(R.id.rotation_row_check).performClick();
        assertEquals(Arrays.asList(LOW, clip.getAbsolutePath()), RotationManager.getSelectedPaths(context));
        // Interval position 5 is two hours and order position 1 is random, as the status text
        // below confirms.
        pick(activity, R.id.rotation_interval_spinner, 5);
        pick(activity, R.id.rotation_order_spinner, 1);
        click(activity, R.id.rotation_start_stop_button);
        assertTrue(RotationManager.isRotationEnabled(context));
        assertEquals("STOP ROTATION", text(activity, R.id.rotation_start_stop_button));
        // The status puts state, wallpaper count, interval and order on separate upper-case lines.
        assertEquals("ROTATION: ON\n2 WALLPAPERS\nEVERY 2 HOURS\nORDER: RANDOM", text(activity, R.id.rotation_status));
        assertEquals("SELECTED FOR ROTATION: 2", text(activity, R.id.rotation_selected_count));

        click(activity, R.id.rotation_start_stop_button);
        assertFalse(RotationManager.isRotationEnabled(context));
        assertEquals("START ROTATION", text(activity, R.id.rotation_start_stop_button));

        click(activity, R.id.rotation_select_all_button);
        // Select all covers all five rows, bundled and imported alike, and clear all empties the
        // stored list.
        assertEquals(5, RotationManager.getSelectedPaths(context).size());
        click(activity, R.id.rotation_clear_all_button);
        assertTrue(RotationManager.getSelectedPaths(context).isEmpty());
        click(activity, R.id.rotation_close_button);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cycleAtTheEndKeepsTheChosenInterval() {
        RotationActivity activity = open();
        pick(activity, R.id.rotation_interval_spinner, 5);
        assertEquals(TWO_HOURS, RotationManager.load(context).intervalMs);

        // Turning end-of-video mode on disables the interval spinner. Turning it off again must
        // bring back the two hours chosen earlier, not a default.
        click(activity, R.id.rotation_end_of_video_switch);
        assertTrue(RotationManager.isAdvanceOnEnd(context));
        assertFalse(activity.findViewById(R.id.rotation_interval_spinner).isEnabled());
        click(activity, R.id.rotation_end_of_video_switch);
        assertEquals(TWO_HOURS, RotationManager.load(context).intervalMs);
        assertTrue(text(activity, R.id.rotation_status).contains("EVERY 2 HOURS"));

        // Reopening the editor with the mode on must not overwrite the stored interval either.
        click(activity, R.id.rotation_end_of_video_switch);
        open();
        assertEquals(TWO_HOURS, RotationManager.load(context).intervalMs);
    }

    @Test
    public void theEditorIsPaddedByTheSystemBarsOnceWhateverHowOftenInsetsArrive() {
        View scroll = open().findViewById(R.id.rotation_scroll);
        WindowInsets insets = new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(8, 24, 16, 48)).build();
        scroll.dispatchApplyWindowInsets(insets);
        // A second dispatch of the same insets must leave the padding at 8, 24, 16, 48 rather than
        // doubling it.
        scroll.dispatchApplyWindowInsets(insets);
        assertEquals(Arrays.asList(8, 24, 16, 48), Arrays.asList(scroll.getPaddingLeft(), scroll.getPaddingTop(),
                scroll.getPaddingRight(), scroll.getPaddingBottom()));
    }

    @Test
    public void theRotationSwitchIsRefusedBelowTwoWallpapers() {
        RotationActivity activity = open();
        click(activity, R.id.rotation_enabled_switch);
        assertEquals("Select at least two wallpapers", ShadowToast.getTextOfLatestToast());
        // After the refusal the switch is reset to unchecked, so the view matches the stored off
        // state.
        assertFalse(((Switch) activity.findViewById(R.id.rotation_enabled_switch)).isChecked());

        click(activity, R.id.rotation_select_all_button);
        // With all five wallpapers selected, the same switch starts rotation and the button label
        // follows.
        click(activity, R.id.rotation_enabled_switch);
        assertTrue(RotationManager.isRotationEnabled(context));
        assertEquals("STOP ROTATION", text(activity, R.id.rotation_start_stop_button));
    }
}

/*
 * Checks the activity that turns the flattened component string in its "component" extra into a
 * request to the system to change the live wallpaper. Each case builds the activity through its
 * launch lifecycle. It then inspects the next started intent, the latest toast and whether the
 * activity is finishing. A readable string must yield the change intent naming the service class,
 * and an unreadable one must yield only an error toast.
 */
package net.galvomex.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApplyWallpaperActivityTest {

    /**
     * Runs create, start and resume with the given string as the "component" extra, so all launch
     * work is done before the caller inspects the activity.
     */
    private static ApplyWallpaperActivity apply(String component) {
        return Robolectric.buildActivity(ApplyWallpaperActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ApplyWallpaperActivity.class)
                        .putExtra("component", component)).setup().get();
    }

    @Test
    public void asksTheSystemToChangeToTheGivenComponentAndFinishes() {
        // The second entry uses the short form, with the class name starting with a dot after the
        // slash. It must still resolve against the package to the Path service at the same index
        // of expected.
        String[] given = {"net.galvomex.livewallpaper/net.galvomex.livewallpaper.VideoWallpaperService_NightSky",
                "net.galvomex.livewallpaper/.VideoWallpaperService_Path"};
        Class<?>[] expected = {VideoWallpaperService_NightSky.class, VideoWallpaperService_Path.class};
        for (int i = 0; i < given.length; i++) {
            ApplyWallpaperActivity activity = apply(given[i]);
            // A fresh activity per iteration keeps each run's queue of started intents separate,
            // so reading the next one sees only this run's request.
            Intent change = shadowOf(activity).getNextStartedActivity();
            assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, change.getAction());
            assertEquals(new ComponentName(activity, expected[i]),
                    change.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
            assertEquals("Please complete wallpaper chooser to apply.", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void aComponentItCannotReadIsReported() {
        ApplyWallpaperActivity activity = apply("not a component");
        assertEquals("Invalid component: not a component", ShadowToast.getTextOfLatestToast());
        // Null means no intent was started at all, so an unreadable string never reaches the
        // system request.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}

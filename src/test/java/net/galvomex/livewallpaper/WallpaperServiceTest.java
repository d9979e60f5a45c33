/*
 * Checks the video wallpaper services end to end through WallpaperHost. It checks which video each
 * engine loads and how its MediaPlayer moves through Robolectric's states as visibility changes
 * and the engine is destroyed. It also checks how a stored selection, the advance-on-end setting,
 * a preference change and a reload broadcast alter playback. Selections are written to the
 * VideoLiveWallpaper preferences under selected_video, the same key the reload broadcast carries
 * as an extra.
 */
package net.galvomex.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class WallpaperServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void select(String path) {
        // commit() writes synchronously, so the selection is stored before the next attach or idle
        // reads it.
        context.getSharedPreferences("VideoLiveWallpaper", Context.MODE_PRIVATE).edit()
                .putString("selected_video", path).commit();
    }

    @Test
    public void eachServicePlaysItsBundledVideoMutedAndLoopingWhileVisible() throws Exception {
        // Services and videos are paired by index: the first service must load the first raw
        // video, and so on.
        Class<?>[] services = {VideoWallpaperService_MiniColoredLights.class, VideoWallpaperService_NightSky.class,
                VideoWallpaperService_Path.class, VideoWallpaperService_SpiralGalaxy.class};
        int[] videos = {R.raw.mfit_free_low_360x640, R.raw.mfit_free_mid_720x1280,
                R.raw.mfit_free_high_1080x1920, R.raw.mfit_free_ultra_high_1440x2560};
        for (int i = 0; i < services.length; i++) {
            WallpaperHost host = WallpaperHost.attach(services[i].asSubclass(WallpaperService.class), false);
            // A bundled video is reported as res_packaged: followed by its raw resource id.
            assertEquals("res_packaged:" + videos[i], host.loaded());
            MediaPlayer player = host.player();
            // Prepared on attach, but not started while the engine has not been made visible.
            assertEquals(State.PREPARED, shadowOf(player).getState());

            host.setVisible(true);
            assertEquals(State.STARTED, shadowOf(player).getState());
            // Zero volume on both channels means the video plays muted.
            assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
            assertEquals(0f, shadowOf(player).getRightVolume(), 0f);
            assertTrue(player.isLooping());

            host.setVisible(false);
            assertEquals(State.PAUSED, shadowOf(player).getState());
            // Destroying the engine must release its player, which Robolectric reports as END once
            // the looper has run.
            host.engine.destroy();
            WallpaperHost.idle();
            assertEquals(State.END, shadowOf(player).getState());
        }
    }

    @Test
    public void aStoredSelectionIsPlayedInsteadAndEndsWhenCyclingAtTheEnd() throws Exception {
        // A stored res: selection overrides the service's own bundled video and still loops.
        select("res:mfit_free_ultra_high_1440x2560");
        WallpaperHost host = WallpaperHost.attach(VideoWallpaperService_NightSky.class, false);
        assertEquals("res:mfit_free_ultra_high_1440x2560", host.loaded());
        assertTrue(host.player().isLooping());
        host.engine.destroy();

        // A file in app storage selected by absolute path. With advance-on-end set, its player is
        // expected not to loop.
        File file = new File(context.getFilesDir(), "mine.mp4");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        select(file.getAbsolutePath());
        RotationManager.setAdvanceOnEnd(context, true);
        host = WallpaperHost.attach(VideoWallpaperService_Path.class, false);
        assertEquals(file.getAbsolutePath(), host.loaded());
        assertFalse(host.player().isLooping());
    }

    @Test
    public void theInstalledEngineSwitchesOnChangeAndThePreviewIgnoresIt() throws Exception {
        WallpaperHost installed = WallpaperHost.attach(VideoWallpaperService_MiniColoredLights.class, false);
        // Two engines of the same service, one installed and one preview, so a change can be shown
        // to reach only the installed one.
        WallpaperHost preview = WallpaperHost.attach(VideoWallpaperService_MiniColoredLights.class, true);
        installed.setVisible(true);
        MediaPlayer first = installed.player();
        String previewLoaded = preview.loaded();

        // Writing the preference alone must make the installed engine end its old player and start
        // the new selection once the looper runs.
        select("res:mfit_free_high_1080x1920");
        WallpaperHost.idle();
        assertEquals(State.END, shadowOf(first).getState());
        assertEquals("res:mfit_free_high_1080x1920", installed.loaded());
        assertEquals(State.STARTED, shadowOf(installed.player()).getState());

        MediaPlayer second = installed.player();
        // The reload broadcast is limited to this package and carries the new selection itself;
        // the installed engine must build a fresh player for it.
        context.sendBroadcast(new Intent(VideoWallpaperService.ACTION_RELOAD_WALLPAPER)
                .setPackage(context.getPackageName())
                .putExtra("selected_video", "res:mfit_free_mid_720x1280"));
        WallpaperHost.idle();
        assertEquals(State.END, shadowOf(second).getState());
        assertNotSame(second, installed.player());
        assertEquals("res:mfit_free_mid_720x1280", installed.loaded());
        // The preview engine keeps what it loaded at attach through both the preference change and
        // the broadcast.
        assertEquals(previewLoaded, preview.loaded());
    }
}

/*
 * Drives the activity that previews one wallpaper video and applies it. The video comes from a
 * "path" extra holding either a "res:" raw resource name or a file path. Helpers build the
 * activity, find its VideoView, tap its buttons, let the system accept a service as the live
 * wallpaper, and pick out the last reload broadcast. Apply takes one of two routes: a direct
 * reload when one of the app's services is already active, or copying the video and opening the
 * system change screen. In the second route the apply finishes on a later resume that sees the
 * service active.
 */
package net.galvomex.livewallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app writes; Robolectric gives each test a fresh application,
     * so values do not carry over between tests.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("VideoLiveWallpaper", Context.MODE_PRIVATE);

    private static ActivityController<PreviewActivity> preview(String path) {
        return Robolectric.buildActivity(PreviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class).putExtra("path", path)).setup();
    }

    private static VideoView video(PreviewActivity activity) {
        // Searches the whole decor view tree; a null text matches the first VideoView found.
        return (VideoView) SettingsActivityTest.find(activity.getWindow().getDecorView(), VideoView.class, null);
    }

    /** The system sets the live wallpaper, as the chooser does when the user confirms. */
    private void systemSetsWallpaper(Class<?> service) throws Exception {
        // Setting a wallpaper component requires this permission, so it is granted first;
        // afterwards WallpaperManager reports the service as the active live wallpaper.
        shadowOf(context).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT);
        WallpaperManager.getInstance(context).setWallpaperComponent(new ComponentName(context, service));
    }

    private void apply(PreviewActivity activity) {
        SettingsActivityTest.tap(activity, "APPLY WALLPAPER");
        // Runs main-looper tasks due within 600 ms of the tap, so delayed work started by the
        // apply button has finished before any assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private Intent lastReload() {
        // Each match overwrites the last, so the newest reload broadcast wins; null means none was
        // ever sent.
        Intent last = null;
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if (VideoWallpaperService.ACTION_RELOAD_WALLPAPER.equals(intent.getAction())) last = intent;
        }
        return last;
    }

    @Test
    public void thePreviewPlaysMutedAndLoopingAndReturnsToTheDashboard() throws Exception {
        PreviewActivity activity = preview("res:mfit_free_mid_720x1280").get();
        VideoView video = video(activity);
        // A "res:" path becomes an android.resource URI built from the package name and the raw
        // resource id.
        assertEquals("android.resource://" + context.getPackageName() + "/" + R.raw.mfit_free_mid_720x1280,
                shadowOf(video).getVideoURIString());

        // Gives every data source a 1000 ms duration so that prepare() succeeds. The prepared
        // player is then handed to the activity's own listener, which must start it looping and
        // silent.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(shadowOf(video).getVideoURIString());
        player.prepare();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // Zero left volume is what marks the preview as muted.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);

        SettingsActivityTest.tap(activity, "MY WALLPAPERS");
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Leaving for the library finishes the preview instead of keeping it on the back stack.
        assertTrue(activity.isFinishing());

        File clip = new File(context.getFilesDir(), "clip.mp4");
        // A plain file path reaches the VideoView unchanged, with no URI scheme added.
        assertEquals(clip.getAbsolutePath(), shadowOf(video(preview(clip.getAbsolutePath()).get())).getVideoURIString());
    }

    @Test
    public void theControlsArePaddedByTheBottomBarOnceWhateverHowOftenInsetsArrive() {
        PreviewActivity activity = preview("res:mfit_free_mid_720x1280").get();
        // The first child of the content frame is the layout root; its child at index 2 is the
        // control strip that takes the bottom padding.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WindowInsets insets = new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 0, 0, 48)).build();
        root.dispatchApplyWindowInsets(insets);
        // Dispatching the same insets twice checks that the padding is set rather than added: 48
        // must stay 48, not become 96.
        root.dispatchApplyWindowInsets(insets);
        assertEquals(48, root.getChildAt(2).getPaddingBottom());
    }

    @Test
    public void applyReloadsTheWallpaperWhenOneOfOursIsActive() throws Exception {
        // NightSky is active before apply, so the activity must take the reload route and start no
        // change screen.
        systemSetsWallpaper(VideoWallpaperService_NightSky.class);
        PreviewActivity activity = preview("res:mfit_free_high_1080x1920").get();
        apply(activity);
        assertEquals("res:mfit_free_high_1080x1920", prefs.getString("selected_video", null));
        // The reload broadcast carries the same value that was written to selected_video.
        assertEquals("res:mfit_free_high_1080x1920", lastReload().getStringExtra("selected_video"));
        assertEquals("Wallpaper updated.", ShadowToast.getTextOfLatestToast());
        // A default of true means this passes only if apply_pending was actually stored as false.
        assertFalse(prefs.getBoolean("apply_pending", true));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void applyCopiesAFileOpensTheChooserAndConfirmsOnceActive() throws Exception {
        File clip = new File(context.getFilesDir(), "clip.mp4");
        // Small known bytes are written so that the copy can later be compared byte for byte.
        Files.write(clip.toPath(), new byte[]{4, 5, 6});
        ActivityController<PreviewActivity> controller = preview(clip.getAbsolutePath());
        apply(controller.get());

        File active = new File(context.getFilesDir(), "wallpapers/active_wallpaper.mp4");
        assertArrayEquals(new byte[]{4, 5, 6}, Files.readAllBytes(active.toPath()));
        assertEquals(active.getAbsolutePath(), prefs.getString("selected_video", null));
        Intent change = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, change.getAction());
        // With none of the app's services active, the change request names the MiniColoredLights
        // service, and no reload is sent yet.
        assertEquals(new ComponentName(context, VideoWallpaperService_MiniColoredLights.class),
                change.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertNull(lastReload());

        // A resume while the system has not switched wallpaper keeps apply_pending set and still
        // sends no reload; a default of false makes the check strict.
        controller.pause().resume();
        assertTrue(prefs.getBoolean("apply_pending", false));
        assertNull(lastReload());

        systemSetsWallpaper(VideoWallpaperService_MiniColoredLights.class);
        // Once the service is active, the next resume clears the pending flag and sends a reload
        // naming the copied file's path.
        controller.pause().resume();
        assertFalse(prefs.getBoolean("apply_pending", true));
        assertEquals(active.getAbsolutePath(), lastReload().getStringExtra("selected_video"));
    }
}

/*
 * Checks that launching the app ends on the storefront screen with its two buttons and its store
 * page loaded. It also checks that the four bundled wallpaper videos exist as raw resources, each
 * with a display-name string of the same name.
 */
package net.galvomex.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherStartsWithItsLayoutAndBundledWallpapersResolve() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The class check below proves that launch ends on the storefront rather than on some
        // other screen.
        Activity activity = StartApp.launch();
        assertEquals(StorefrontActivity.class, activity.getClass());
        assertEquals("My Wallpapers", ((Button) activity.findViewById(R.id.btn_my_wallpapers)).getText().toString());
        assertEquals("Exit", ((Button) activity.findViewById(R.id.btn_exit_app)).getText().toString());
        assertEquals("https://shop.example/android-apps/wallpapers/",
                shadowOf((WebView) activity.findViewById(R.id.webview_storefront)).getLastLoadedUrl());

        // Each raw resource name is also the name of the string resource holding its label, so
        // names and labels must stay in the same order.
        String[] names = {"mfit_free_low_360x640", "mfit_free_mid_720x1280", "mfit_free_high_1080x1920", "mfit_free_ultra_high_1440x2560"};
        String[] labels = {"Mini Colored Lights", "Night Sky", "Path", "Spiral Galaxy"};
        for (int i = 0; i < names.length; i++) {
            int raw = context.getResources().getIdentifier(names[i], "raw", context.getPackageName());
            // getIdentifier returns 0 when no resource has that name, so a non-zero value proves
            // the video is bundled.
            assertNotEquals(0, raw);
            // Reading the generated R.raw field by reflection confirms that the lookup found that
            // same resource id.
            assertEquals(R.raw.class.getField(names[i]).getInt(null), raw);
            int label = context.getResources().getIdentifier(names[i], "string", context.getPackageName());
            assertEquals(labels[i], context.getString(label));
        }
    }
}

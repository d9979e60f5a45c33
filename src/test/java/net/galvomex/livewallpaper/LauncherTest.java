package net.galvomex.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherStartsWithItsLayoutAndBundledWallpapersResolve() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name)
                .asSubclass(Activity.class);

        Activity activity = Robolectric.buildActivity(launcher).setup().get();
        assertEquals(StorefrontActivity.class, activity.getClass());
        assertEquals("My Wallpapers", ((Button) activity.findViewById(R.id.btn_my_wallpapers)).getText().toString());
        assertEquals("Exit", ((Button) activity.findViewById(R.id.btn_exit_app)).getText().toString());
        assertEquals("https://shop.example/android-apps/wallpapers/",
                shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview_storefront)).getLastLoadedUrl());

        String[] names = {"mfit_free_low_360x640", "mfit_free_mid_720x1280", "mfit_free_high_1080x1920", "mfit_free_ultra_high_1440x2560"};
        String[] labels = {"Mini Colored Lights", "Night Sky", "Path", "Spiral Galaxy"};
        for (int i = 0; i < names.length; i++) {
            int raw = context.getResources().getIdentifier(names[i], "raw", context.getPackageName());
            assertNotEquals(0, raw);
            assertEquals(R.raw.class.getField(names[i]).getInt(null), raw);
            int label = context.getResources().getIdentifier(names[i], "string", context.getPackageName());
            assertEquals(labels[i], context.getString(label));
        }
    }
}

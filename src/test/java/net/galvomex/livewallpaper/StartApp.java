/*
 * Runs the app as a phone's launcher would, under Robolectric, and prints a text outline of the
 * first screen. launch() resolves a MAIN/LAUNCHER intent against this package and requires exactly
 * one match. It then drives that activity through setup. The test prints the app name and the
 * activity's simple class name. It then walks the window's view tree, printing each visible
 * WebView's last loaded URL and each visible button's label.
 */
package net.galvomex.livewallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (README: the start command): launches the activity that the
 * manifest names as MAIN/LAUNCHER, as Android would, and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        System.out.println("== " + activity.getString(R.string.app_name) + ": " + activity.getClass().getSimpleName());
        // Starts from the decor view so the walk covers the whole window, not only the content
        // layout.
        print(activity.getWindow().getDecorView());
    }

    /** Starts the activity that the manifest's MAIN/LAUNCHER entry names. */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(main, 0);
        // Zero matches means this package declares no launcher, and more than one gives no single
        // activity to start, so both fail with the list in the message.
        if (launchers.size() != 1) throw new IllegalStateException("launchers: " + launchers);
        // activityInfo.name holds the fully qualified class name that Class.forName needs. setup()
        // takes the activity through create, start, resume and visible so its views exist, and
        // passing main gives it the same intent a real launch would.
        return Robolectric.buildActivity(
                Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class), main).setup().get();
    }

    private static void print(View view) {
        // A view that is invisible or gone prunes its whole subtree, so only what a user could see
        // is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // WebView is tested before ViewGroup because WebView is itself a ViewGroup subclass.
        // Otherwise its internal children would be walked instead of its URL printed.
        if (view instanceof WebView) {
            System.out.println("page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof Button) {
            System.out.println("button: " + ((Button) view).getText());
        } else if (view instanceof ViewGroup) {
            // Leaf views that are neither WebView nor Button fall through and print nothing.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

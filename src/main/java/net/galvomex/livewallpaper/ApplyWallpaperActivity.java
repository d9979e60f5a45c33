/*
 * Turns a component string from the launching intent into a live-wallpaper component, asks the
 * system wallpaper UI to apply it, and then finishes. With no "component" extra, it uses the
 * MiniColoredLights service in this package. Parsing tries the standard flattened form first and
 * then splits the string into package and class by hand. If launching fails, it falls back to the
 * generic live-wallpaper chooser.
 */
package net.galvomex.livewallpaper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class ApplyWallpaperActivity extends Activity {
    private static final String TAG = "ApplyWallpaperActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String comp = getIntent().getStringExtra("component");
        if (comp == null) {
            comp = new ComponentName(this, VideoWallpaperService_MiniColoredLights.class).flattenToString();
        }

        try {
            ComponentName cn = ComponentName.unflattenFromString(comp);
            if (cn == null) {
                // The manual split turns "pkg/.Cls" into class "pkg.Cls". Because idx must be
                // above 0, a string with no slash or an empty package leaves cn null, and that
                // shows the invalid-component toast.
                int idx = comp.indexOf('/');
                if (idx > 0) {
                    String pkg = comp.substring(0, idx);
                    String cls = comp.substring(idx + 1);
                    if (cls.startsWith(".")) cls = pkg + cls;
                    cn = new ComponentName(pkg, cls);
                }
            }

            if (cn != null) {
                try {
                    Intent i = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                    i.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, cn);
                    startActivity(i);
                    // The toast only prompts the user; the wallpaper changes once the user
                    // confirms in the system UI, after this activity has finished.
                    Toast.makeText(this, "Please complete wallpaper chooser to apply.", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.w(TAG, "Failed to launch change live wallpaper intent", e);
                    try {
                        Intent fallback = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                        startActivity(fallback);
                    } catch (Exception e2) {
                        Log.e(TAG, "Failed to launch wallpaper chooser", e2);
                        Toast.makeText(this, "Unable to launch wallpaper chooser: " + e2.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, "Invalid component: " + comp, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in ApplyWallpaperActivity", e);
            Toast.makeText(this, "Failed to apply wallpaper: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Reached after success, fallback or error alike, so this activity never stays on screen.
        finish();
    }
}

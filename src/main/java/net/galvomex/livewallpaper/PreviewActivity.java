/*
 * Shows a muted, looping preview of a selected video and offers two actions: return to the
 * settings screen, or apply the video as the live wallpaper. The source comes from the "path"
 * extra or the intent data, and is either "res:<name>" for a raw resource or a file path or URI.
 * Applying tears down the preview and waits 600 ms. Then, for a non-resource source, it copies the
 * video into a fixed active_wallpaper.mp4 in app storage. It saves the path with an apply-pending
 * flag, and either broadcasts a reload to this app's active service or opens the system chooser.
 * onResume finishes a pending apply once the user returns and one of the app's services is active.
 */
package net.galvomex.livewallpaper;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PreviewActivity extends Activity {

    private static final String TAG = "PreviewActivity";
    private static final String PREFS_NAME = "VideoLiveWallpaper";
    private static final String PREF_SELECTED_VIDEO = "selected_video";
    /**
     * Set true by every apply; cleared right away when a reload can be sent to an already active
     * service, otherwise left for onResume to clear after the chooser.
     */
    private static final String PREF_APPLY_PENDING = "apply_pending";
    /**
     * Set to null by applySelected once playback is torn down, so later code must check it for
     * null.
     */
    private VideoView vv;
    /**
     * The source string as received; it is not changed when the video is copied into app storage.
     */
    private String selectedPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Lets content draw under the system bars so the insets listener below can pad only
            // where needed; the call does not exist before API 30, so NoSuchMethodError is caught
            // too.
            getWindow().setDecorFitsSystemWindows(false);
        } catch (Exception | NoSuchMethodError e) {
            Log.w(TAG, "Unable to disable decor fitting", e);
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
           root.setFitsSystemWindows(false);

        TextView tv = new TextView(this);
        tv.setText("Preview Wallpaper");
        tv.setTextSize(18);
        tv.setPadding(24,24,24,24);
        tv.setBackgroundColor(Color.parseColor("#F2F2F2"));
        tv.setTextColor(Color.BLACK);
        root.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final FrameLayout videoContainer = new FrameLayout(this);
        // Height 0 with weight 1 gives the video all the vertical space left after the title and
        // the button row.
        final LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
           vv = new VideoView(this);
           videoContainer.addView(vv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

           final LinearLayout controls = new LinearLayout(this);
           controls.setOrientation(LinearLayout.HORIZONTAL);
           controls.setGravity(Gravity.CENTER_VERTICAL);

           Button returnBtn = new Button(this);
           returnBtn.setText("MY WALLPAPERS");
           returnBtn.setOnClickListener(new Button.OnClickListener() {
               public void onClick(View v) {
                   returnToMyWallpapers();
               }
           });

           Button applyBtn = new Button(this);
        applyBtn.setText("APPLY WALLPAPER");
        applyBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                applySelected();
            }
        });

           controls.addView(returnBtn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
           controls.addView(applyBtn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

           root.addView(videoContainer, videoParams);
           root.addView(controls, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The bottom bar inset pads only the button row, keeping buttons above the navigation bar,
        // while the left and right insets pad both rows and top padding is kept. For example,
        // left=0, right=0, bottom=48 gives only controls a 48 px bottom padding.
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                int bottomInset = 0;
                int leftInset = 0;
                int rightInset = 0;

                if (insets != null) {
                    // API 30 and above read system-bar insets through the typed API; older
                    // versions use the per-side getters.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Insets barInsets = insets.getInsets(WindowInsets.Type.systemBars());
                        bottomInset = barInsets.bottom;
                        leftInset = barInsets.left;
                        rightInset = barInsets.right;
                    } else {
                        bottomInset = insets.getSystemWindowInsetBottom();
                        leftInset = insets.getSystemWindowInsetLeft();
                        rightInset = insets.getSystemWindowInsetRight();
                    }
                }

                controls.setPadding(leftInset, controls.getPaddingTop(), rightInset, bottomInset);
                videoContainer.setPadding(leftInset, videoContainer.getPaddingTop(), rightInset, videoContainer.getPaddingBottom());
                Log.i(TAG, "PreviewActivity insets bottom=" + bottomInset + " left=" + leftInset + " right=" + rightInset);
                // Returned unconsumed so the insets still reach child views.
                return insets;
            }
        });

        setContentView(root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    // Hidden bars can be brought back for a moment with a swipe.
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } catch (Exception e) {
                Log.w(TAG, "Unable to configure system bars behavior", e);
            }
        }

        String path = getIntent().getStringExtra("path");
        if (path == null) {
            try {
                Uri d = getIntent().getData();
                if (d != null) path = d.toString();
            } catch (Exception ignored) {}
        }
        // With neither an extra nor a data URI there is nothing to preview or apply.
        if (path == null) { finish(); return; }

        selectedPath = path;

        try {
            // A "res:" name is looked up both as a raw resource and as a string for the label. A
            // missing raw id (0) shows a toast and returns before playback is set up, but both
            // buttons remain usable.
            if (selectedPath.startsWith("res:")) {
                String resName = selectedPath.substring(4);
                int id = getResources().getIdentifier(resName, "raw", getPackageName());
                int labelId = getResources().getIdentifier(resName, "string", getPackageName());
                String label = labelId != 0 ? getString(labelId) : resName;
                Log.i("MFIT_PREVIEW_LABEL", label);
                Log.i("MFIT_PREVIEW_RESOURCE", "res:" + resName);
                Log.i("MFIT_PREVIEW_RESOURCE_ID", String.valueOf(id));
                Log.i("MFIT_PREVIEW_FOUND", String.valueOf(id != 0));
                if (id == 0) {
                    Toast.makeText(this, "PREVIEW RESOURCE NOT FOUND: " + resName, Toast.LENGTH_LONG).show();
                    Log.w("MFIT", "Preview resource missing: " + resName);
                    return;
                }
                Uri r = Uri.parse("android.resource://" + getPackageName() + "/" + id);
                vv.setVideoURI(r);
            } else {
                // Anything else, including an absolute file path, goes to VideoView as a parsed
                // URI.
                vv.setVideoURI(Uri.parse(selectedPath));
            }

            vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Runs once the player is ready, since vv.start() below only requests
                    // playback. Volume 0 mutes the preview and looping repeats it.
                    try { Log.i("MFIT", "MFIT_PREVIEW_ON_PREPARED selected=" + selectedPath); mp.setVolume(0f, 0f); } catch (Exception ignored) {}
                    mp.setLooping(true);
                    mp.start();
                    Log.i("MFIT_PREVIEW_MEDIA_PREPARED", "");
                    Log.i("MFIT_PREVIEW_MEDIA_STARTED", "isPlaying=" + mp.isPlaying());
                }
            });
            vv.requestFocus();
            vv.start();
        } catch (Throwable t) {
            Log.e(TAG, "Preview playback failed", t);
            Toast.makeText(this, "Preview failed: " + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void returnToMyWallpapers() {
        Intent i = new Intent(this, SettingsActivity.class);
        // These flags bring an existing SettingsActivity in the task forward instead of stacking a
        // new copy; the preview itself is then finished.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
        finish();
    }

    /**
     * The first half of applying. It releases the preview player, then posts continueApplySelected
     * to the main thread 600 ms later, so teardown comes before the file copy and the wallpaper
     * switch. The "Applying" toast shows at once, before the delayed step runs.
     */
    private void applySelected() {
        Log.i("MFIT", "MFIT_APPLY_STEP_1_BUTTON_PRESSED");
        if (selectedPath == null) { Toast.makeText(this, "No video selected", Toast.LENGTH_SHORT).show(); return; }
        // Stop preview playback before applying
        try {
            if (vv != null) {
                vv.stopPlayback();
                Log.i("MFIT", "MFIT_PREVIEW_STOPPED_BEFORE_APPLY");
                // Try suspend if available
                try {
                    // suspend is looked up by reflection and every failure is ignored, so teardown
                    // goes on even if the call is missing or throws.
                    java.lang.reflect.Method suspend = vv.getClass().getMethod("suspend");
                    suspend.invoke(vv);
                    Log.i("MFIT", "MFIT_PREVIEW_SUSPEND_CALLED");
                } catch (Exception ignore) {
                }
                // Detach player and remove view
                try { vv.setOnPreparedListener(null); } catch (Exception ignore) {}
                try {
                    // After the view is removed and the field cleared, a second press skips
                    // teardown and just schedules another apply.
                    ViewGroup p = (ViewGroup) vv.getParent();
                    if (p != null) p.removeView(vv);
                } catch (Exception ignore) {}
                vv = null;
                System.gc();
            }
        } catch (Exception e) {
            Log.w("MFIT", "Failed to stop preview before apply", e);
        }
        // Continue applying after a short delay (600ms)
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                continueApplySelected();
            }
        }, 600);

        Toast.makeText(this, "Applying wallpaper...", Toast.LENGTH_SHORT).show();
    }

    /**
     * The second half of applying. A non-resource source is copied into
     * files/wallpapers/active_wallpaper.mp4 through a ".new" temp file, and the stored path
     * becomes that copy; a "res:" path is stored unchanged. Then one of two things happens. If
     * this app's service is active, it gets a reload broadcast and the pending flag is cleared.
     * Otherwise, the system live-wallpaper UI is opened and onResume completes the apply.
     */
    private void continueApplySelected() {
        // Checked before the copy, so the branch below follows the wallpaper that was active when
        // this delayed step started.
        boolean active = isMfitWallpaperActive();
        Log.i("MFIT_CHANGE_SERVICE_ACTIVE", String.valueOf(active));

        Log.i("MFIT", "MFIT_APPLY_SELECTED=" + selectedPath);
        Log.i("MFIT", "MFIT_APPLY_STEP_3_SOURCE=" + (selectedPath.startsWith("res:") ? "res" : "file"));
        try {
            SharedPreferences activePrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String oldVideo = activePrefs.getString(PREF_SELECTED_VIDEO, null);
            Log.i("MFIT_CHANGE_OLD_VIDEO", String.valueOf(oldVideo));

            String finalPath = selectedPath;
            if (!selectedPath.startsWith("res:")) {
                File wpDir = new File(getFilesDir(), "wallpapers");
                if (!wpDir.exists()) wpDir.mkdirs();
                File tmp = new File(wpDir, "active_wallpaper.mp4.new");
                File dest = new File(wpDir, "active_wallpaper.mp4");

                InputStream sin = null;
                FileOutputStream fos = null;
                try {
                    // A leading slash means a plain filesystem path; anything else is opened as a
                    // URI through the content resolver, which may return null.
                    if (selectedPath.startsWith("/")) {
                        sin = new FileInputStream(new File(selectedPath));
                    } else {
                        sin = getContentResolver().openInputStream(Uri.parse(selectedPath));
                    }
                    if (sin == null) throw new IOException("Unable to open source stream");
                    fos = new FileOutputStream(tmp);
                    byte[] buf = new byte[8192];
                    int r; long total = 0;
                    // Copies in 8 KB chunks and counts the bytes so that an empty source can be
                    // rejected.
                    while ((r = sin.read(buf)) != -1) { fos.write(buf, 0, r); total += r; }
                    fos.flush(); fos.close(); fos = null;
                    sin.close(); sin = null;

                    // A zero-byte copy throws before the rename, so the previous
                    // active_wallpaper.mp4 stays in place and the outer catch offers the generic
                    // set-wallpaper chooser.
                    if (total <= 0) throw new IOException("Copied file is empty");
                    // Atomic replace when possible
                    if (!tmp.renameTo(dest)) {
                        // fallback copy
                        InputStream in2 = new FileInputStream(tmp);
                        // When the rename does not succeed, dest is overwritten by a stream copy
                        // of the temp file, which is then deleted.
                        OutputStream out2 = new FileOutputStream(dest);
                        byte[] b2 = new byte[8192]; int r2;
                        while ((r2 = in2.read(b2)) != -1) out2.write(b2, 0, r2);
                        in2.close(); out2.close();
                        tmp.delete();
                    }

                    Log.i("MFIT", "MFIT_WP_APPLY_REQUEST=" + selectedPath);
                    Log.i("MFIT_CHANGE_ACTIVE_FILE", dest.getAbsolutePath());
                    Log.i("MFIT_CHANGE_ACTIVE_SIZE", String.valueOf(dest.length()));
                    // From here on, the saved and broadcast path is the private copy, not the
                    // user's original source.
                    finalPath = dest.getAbsolutePath();
                } finally {
                    try { if (sin != null) sin.close(); } catch (Exception ignored) {}
                    try { if (fos != null) fos.close(); } catch (Exception ignored) {}
                }
            }

            // commit() writes synchronously, so the new path is stored before the reload broadcast
            // or the chooser launch.
            activePrefs.edit().putString(PREF_SELECTED_VIDEO, finalPath).commit();
            RotationManager.noteManualSelection(this, finalPath);
            activePrefs.edit().putBoolean(PREF_APPLY_PENDING, true).commit();
            Log.i("MFIT_CHANGE_NEW_VIDEO", String.valueOf(finalPath));
            Log.i("MFIT_CHANGE_PREF_UPDATED", "true");
            Log.i("MFIT_PREVIEW_SELECTED_PATH", String.valueOf(selectedPath));
            Log.i("MFIT_SAVED_WALLPAPER_PATH", String.valueOf(finalPath));

            Log.i("MFIT", "MFIT_APPLY_ACTIVE=" + active);
            // The component returned here is the one preselected in the system live-wallpaper
            // screen when none of this app's services is active.
            ComponentName defaultStarter = VideoWallpaperService.getDefaultStarterComponent(this);
            Log.i("MFIT", "MFIT_APPLY_STEP_8_SERVICE_COMPONENT=" + defaultStarter.getClassName());
            if (active) {
                Intent reload = new Intent(VideoWallpaperService.ACTION_RELOAD_WALLPAPER);
                reload.putExtra(PREF_SELECTED_VIDEO, finalPath);
                // setPackage keeps the reload broadcast inside this app; the extra reuses the
                // preference key as its name.
                reload.setPackage(getPackageName());
                try {
                    sendBroadcast(reload);
                    Log.i("MFIT", "MFIT_APPLY_STEP_10_RELOAD_BROADCAST_SENT");
                } catch (Exception reloadError) {
                    Log.w("MFIT", "MFIT_APPLY_RELOAD_BROADCAST_FAILED", reloadError);
                }
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                        .putBoolean(PREF_APPLY_PENDING, false)
                        .commit();
                Log.i("MFIT", "MFIT_RELOAD_SENT=" + finalPath);
                Toast.makeText(this, "Wallpaper updated.", Toast.LENGTH_SHORT).show();
            } else {
                // Tries three steps in turn: the live-wallpaper screen with the component
                // preselected, then the generic live-wallpaper chooser, then an app chooser for
                // ACTION_SET_WALLPAPER.
                try {
                    Intent change = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                    change.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, defaultStarter);
                    startActivity(change);
                    Log.i("MFIT", "MFIT_CHOOSER_LAUNCHED");
                } catch (Exception e) {
                    Log.w("MFIT", "MFIT_APPLY_LAUNCH_CHANGE_FAILED", e);
                    try {
                        startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
                    } catch (Exception e2) {
                        Log.w("MFIT", "MFIT_APPLY_LAUNCH_CHOOSER_FAILED", e2);
                        Intent setWallpaper = new Intent(Intent.ACTION_SET_WALLPAPER);
                        startActivity(Intent.createChooser(setWallpaper, "Set live wallpaper"));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the copy or the preference writes ends here. It still offers the
            // set-wallpaper chooser and shows a toast only if that launch fails too.
            Log.e("MFIT_APPLY_FATAL", e.getClass().getName() + ": " + e.getMessage(), e);
            try {
                Intent setWallpaper = new Intent(Intent.ACTION_SET_WALLPAPER);
                startActivity(Intent.createChooser(setWallpaper, "Set live wallpaper"));
            } catch (Exception e3) {
                Log.e("MFIT_APPLY_FATAL_FALLBACK", e3.getClass().getName() + ": " + e3.getMessage(), e3);
                Toast.makeText(this, "Unable to apply wallpaper: " + e3.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        // Also runs on first display, but acts only while an earlier apply has left the pending
        // flag set.
        super.onResume();
        Log.i("MFIT", "MFIT_CHOOSER_RETURNED");
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            boolean pending = prefs.getBoolean(PREF_APPLY_PENDING, false);
            boolean active = isMfitWallpaperActive();
            Log.i("MFIT", "MFIT_APPLY_ACTIVE=" + (active ? "true" : "false"));

            if (pending) {
                Log.i("MFIT", "MFIT_CHOOSER_RETURNED pending=true");

                // Only treat as finalized if the currently active wallpaper
                // is one of ours. This prevents confirming the apply
                // when the user cancelled the chooser.
                if (active) {
                    // Reads the saved path (the private copy for file sources), passes it to
                    // RotationManager again, broadcasts the reload and only then clears the flag.
                    String latest = prefs.getString(PREF_SELECTED_VIDEO, null);
                    RotationManager.noteManualSelection(this, latest);
                    Intent reload = new Intent(VideoWallpaperService.ACTION_RELOAD_WALLPAPER);
                    reload.putExtra(PREF_SELECTED_VIDEO, latest);
                    reload.setPackage(getPackageName());
                    try {
                        sendBroadcast(reload);
                        Log.i("MFIT", "MFIT_RELOAD_SENT=" + latest);
                    } catch (Exception reloadError) {
                        Log.w("MFIT", "MFIT_RELOAD_BROADCAST_FAILED", reloadError);
                    }
                    prefs.edit().putBoolean(PREF_APPLY_PENDING, false).commit();
                    Log.i("MFIT", "MFIT_ACTIVE_CONFIRMED");
                } else {
                    // Do not clear pending; user likely cancelled chooser
                    Log.i("MFIT", "MFIT_ACTIVE_CONFIRMED=false — user did not finalize MFIT chooser");
                }
            }
        } catch (Exception confirmError) {
            Log.w("MFIT", "onResume chooser return handling failed", confirmError);
        }
    }

    /**
     * True only when the current wallpaper is a live wallpaper whose component
     * VideoWallpaperService recognises as a known starter. A static wallpaper (null info), a null
     * component or any lookup error gives false.
     */
    private boolean isMfitWallpaperActive() {
        try {
            WallpaperInfo info = WallpaperManager.getInstance(this).getWallpaperInfo();
            if (info == null) return false;
            ComponentName component = info.getComponent();
            if (component == null) return false;
            return VideoWallpaperService.isKnownStarterComponent(this, component);
        } catch (Exception e) {
            Log.w("MFIT", "Unable to determine active wallpaper service", e);
            return false;
        }
    }
}

/*
 * Plays a muted video as a live wallpaper, with a new VideoEngine for each onCreateEngine call.
 * When its surface is created, an engine chooses a source in a fixed order: the stored or
 * handed-over selection, then a subclass's packaged raw resource, then a subclass's file path
 * (with MediaStore and Downloads lookups), then the newest video in MediaStore. It then prepares a
 * MediaPlayer asynchronously on that surface. Playback starts in onPrepared only if the engine is
 * visible, and later visibility changes pause or resume it. In non-preview engines, a change of
 * the stored selection or a reload broadcast releases the player and reruns surfaceCreated with
 * the new selection passed through forcedSelected. Static helpers map a selection string to one of
 * four starter wallpaper components and test whether a component is one of them.
 */
package net.galvomex.livewallpaper;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Live wallpaper service that plays a video.
 * Subclasses may supply a default packaged resource via {@link #getDefaultVideoResId()}
 * or a default file path via {@link #getDefaultVideoPath()}.
 */
public class VideoWallpaperService extends WallpaperService {
    /**
     * SharedPreferences file read by the preference listener, the reload receiver and
     * surfaceCreated; all three must use this same file and the key below for a selection change
     * to be seen.
     */
    private static final String PREFS_NAME = "VideoLiveWallpaper";
    /**
     * Its value is either "res:" followed by a raw resource name, or anything else, which
     * surfaceCreated treats as a filesystem path.
     */
    private static final String PREF_SELECTED_VIDEO = "selected_video";
    /**
     * Broadcast action that forces a reload; an optional string extra under PREF_SELECTED_VIDEO
     * overrides the stored selection for that reload.
     */
    public static final String ACTION_RELOAD_WALLPAPER = "net.galvomex.livewallpaper.ACTION_RELOAD_WALLPAPER";

    private static final String TAG = "VideoWallpaperService";

    /**
     * Each call builds an independent engine with its own player, listener and receiver. The
     * isPreview checks in the engine keep preview engines out of reloads.
     */
    @Override
    public Engine onCreateEngine() {
        long ts = System.currentTimeMillis();
        Log.w(TAG, "onCreateEngine ts=" + ts);
        Log.i("MFIT_WP_SERVICE_CREATED", "ts=" + ts);
        return new VideoEngine();
    }

    /**
     * Fallback starter component, returned by getStarterComponentForSelection for any selection it
     * does not recognise.
     */
    public static ComponentName getDefaultStarterComponent(Context context) {
        return new ComponentName(
                context,
                VideoWallpaperService_MiniColoredLights.class
        );
    }

    /**
     * Strips a leading "res:" and compares the rest with three known resource names. For example,
     * "res:mfit_free_high_1080x1920" gives the Path component. A null selection, a file path, or
     * any other resource name keeps packagedResName null or unmatched and falls through to the
     * default.
     */
    public static ComponentName getStarterComponentForSelection(Context context, String selected) {
        String packagedResName = null;
        if (selected != null && selected.startsWith("res:")) {
            packagedResName = selected.substring("res:".length());
        }

        if ("mfit_free_mid_720x1280".equals(packagedResName)) {
            return new ComponentName(context, VideoWallpaperService_NightSky.class);
        }
        if ("mfit_free_high_1080x1920".equals(packagedResName)) {
            return new ComponentName(context, VideoWallpaperService_Path.class);
        }
        if ("mfit_free_ultra_high_1440x2560".equals(packagedResName)) {
            return new ComponentName(context, VideoWallpaperService_SpiralGalaxy.class);
        }

        return getDefaultStarterComponent(context);
    }

    /**
     * A null context or component yields false rather than an exception. Otherwise the component
     * must equal one of the four starter components built in this package.
     */
    public static boolean isKnownStarterComponent(Context context, ComponentName componentName) {
        if (context == null || componentName == null) {
            return false;
        }

        ComponentName miniColoredLights = new ComponentName(context, VideoWallpaperService_MiniColoredLights.class);
        ComponentName nightSky = new ComponentName(context, VideoWallpaperService_NightSky.class);
        ComponentName path = new ComponentName(context, VideoWallpaperService_Path.class);
        ComponentName spiralGalaxy = new ComponentName(context, VideoWallpaperService_SpiralGalaxy.class);

        // ComponentName equality compares both package and class name, so a component from another
        // package never matches even if its class name is the same.
        return componentName.equals(miniColoredLights)
                || componentName.equals(nightSky)
                || componentName.equals(path)
                || componentName.equals(spiralGalaxy);
    }

    /**
     * Subclasses should override to provide a packaged raw resource id like R.raw.example
     */
    protected int getDefaultVideoResId() {
        // Zero means no packaged default, and surfaceCreated skips that step. Zero is never a
        // valid Android resource id, so it cannot collide with a real resource.
        return 0;
    }

    /**
     * Subclasses should override to provide a filesystem path like /sdcard/Download/file.mp4
     */
    protected String getDefaultVideoPath() {
        // Null means no default path. Besides skipping the path lookups, null is what allows
        // surfaceCreated to auto-pick an arbitrary video from Downloads.
        return null;
    }

    /**
     * The engine owns at most one player at a time in mediaPlayer. surfaceCreated builds it, and
     * reload runnables, surfaceDestroyed and onDestroy release it. All state below belongs to this
     * engine alone.
     */
    class VideoEngine extends Engine implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener {
        /**
         * Current player, or null when none exists; every new player replaces this field.
         */
        private MediaPlayer mediaPlayer;
        /**
         * Kept so reload runnables can call surfaceCreated themselves. onDestroy sets it to null,
         * which those runnables treat as "no surface" and skip loading.
         */
        private SurfaceHolder surfaceHolder;
        private SharedPreferences prefs;
        private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
        /**
         * Registered on the application context, so it must be unregistered on that same context
         * in onDestroy.
         */
        private BroadcastReceiver reloadReceiver;
        /**
         * Last visibility reported by onVisibilityChanged; onPrepared reads it to decide whether
         * to start playback at once or wait.
         */
        private boolean engineVisible = false;
        /**
         * True only from onPrepared until the next player is created or released.
         * onVisibilityChanged checks it because starting or pausing an unprepared MediaPlayer is
         * an illegal state.
         */
        private boolean playerPrepared = false;
        // diagnostic: remember what we last loaded and whether a reload is in progress
        private String lastLoadedPath = null;
        /**
         * Set by the reload runnables and cleared by onPrepared, by a failed reload and by
         * releasePlayer. It only changes which log lines are written.
         */
        private boolean reloadInProgress = false;
        // selection handed over by a reload; surfaceCreated consumes it instead of reading prefs
        private String forcedSelected = null;

        /**
         * Sets both channels to zero volume. A null player is a no-op, and any exception is logged
         * so that muting never aborts player setup.
         */
        private void mutePlayer(MediaPlayer mediaPlayer) {
            if (mediaPlayer == null) {
                return;
            }

            try {
                mediaPlayer.setVolume(0f, 0f);
            } catch (Exception e) {
                Log.w(TAG, "Unable to mute player", e);
            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            Log.i("MFIT_WP_ENGINE_CREATED", "ts=" + System.currentTimeMillis() + " preview=" + isPreview());
            Log.i("MFIT_ENGINE_CREATED", "preview=" + isPreview());
            // Stored before any listener is registered, so a reload posted right after
            // registration already finds the holder.
            this.surfaceHolder = surfaceHolder;
            // Registers the engine as the holder's callback, which is what makes surfaceCreated,
            // surfaceChanged and surfaceDestroyed run for this engine.
            surfaceHolder.addCallback(this);

            try {
                // The outer catch swallows any failure in this block. The surface callback is
                // already added above, so a failure here leaves an engine that still plays but
                // never reloads.
                this.prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                // define shared prefs listener as a field so we can unregister later
                this.prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                        Log.i("MFIT_PREF_CHANGED_RECEIVED", "key=" + key + " ts=" + System.currentTimeMillis() + " preview=" + isPreview());
                        // Other keys in the same preferences file are ignored, so only a selection
                        // change triggers a reload.
                        if (!PREF_SELECTED_VIDEO.equals(key)) {
                            return;
                        }

                        // Preview engines do not reload on a change; they read the selection
                        // themselves whenever their surface is created.
                        if (isPreview()) {
                            Log.i("MFIT_CHANGE_IGNORING_PREF_CHANGE_PREVIEW", "preview engine ignoring selected_video change ts=" + System.currentTimeMillis());
                            return;
                        }

                        // Read now and captured by the runnable, so the reload uses the value at
                        // change time. A null (removed key) hands over nothing, and surfaceCreated
                        // then rereads prefs.
                        final String newVal = sharedPreferences.getString(PREF_SELECTED_VIDEO, null);
                        Log.i("MFIT_CHANGE_SERVICE_PREF_CHANGED", newVal + " ts=" + System.currentTimeMillis());
                        Log.i("MFIT_RELOAD_RECEIVED", String.valueOf(newVal));

                        try {
                            // Queues the reload as its own task on the main looper instead of
                            // running it inside the listener callback.
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("MFIT_CHANGE_RELOAD_BEGIN", "(pref) ts=" + System.currentTimeMillis());
                                    try {
                                        // Stop and release are guarded separately, so release
                                        // still runs if stop throws, for example on a player that
                                        // was never started.
                                        if (mediaPlayer != null) {
                                            try {
                                                mediaPlayer.stop();
                                            } catch (Exception ignored) {
                                            }
                                            try {
                                                mediaPlayer.release();
                                            } catch (Exception ignored) {
                                            }
                                            mediaPlayer = null;
                                            Log.i("MFIT_RELEASE_OLD_PLAYER", "(pref) ts=" + System.currentTimeMillis());
                                        }

                                        // Set before surfaceCreated runs, so its reload log line
                                        // and the later onPrepared both see that this load is a
                                        // reload.
                                        reloadInProgress = true;
                                        if (VideoEngine.this.surfaceHolder != null) {
                                            // The surface already exists, so the system will not
                                            // call surfaceCreated again. The engine calls it
                                            // directly, and forcedSelected makes it use newVal
                                            // instead of reading prefs.
                                            VideoEngine.this.forcedSelected = newVal;
                                            VideoEngine.this.surfaceCreated(VideoEngine.this.surfaceHolder);
                                        } else {
                                            // Nothing is stored here. When a surface is created
                                            // later, surfaceCreated reads the selection from
                                            // prefs.
                                            Log.i("MFIT_CHANGE_RELOAD_DEFERRED_NO_SURFACE", "(pref)");
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "Error reloading selected video", e);
                                        Log.e("MFIT_WP_MEDIA_ERROR", e.getClass().getName() + ": " + e.getMessage(), e);
                                        // Cleared on failure so that a later, unrelated onPrepared
                                        // is not logged as the end of this reload.
                                        reloadInProgress = false;
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // If posting fails, the change is logged and dropped, and the current
                            // player keeps running.
                            Log.e(TAG, "Failed to post reload task", e);
                        }
                    }
                };
                prefs.registerOnSharedPreferenceChangeListener(this.prefListener);
                // Also listen for explicit reload broadcasts.
                try {
                    // Gives other code a way to force a reload even when the stored value has not
                    // changed, since the preference listener fires only on writes to the key.
                    reloadReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (intent == null) return;
                            // Respond to explicit reload action. Prefer an explicit
                            // 'selected_video' extra if present, otherwise fall back
                            // to reading SharedPreferences.
                            String action = intent.getAction();
                            // Only ACTION_RELOAD_WALLPAPER is handled; any other intent reaching
                            // this receiver returns without effect.
                            if (!ACTION_RELOAD_WALLPAPER.equals(action)) return;

                            if (isPreview()) {
                                Log.i("MFIT_WP_IGNORING_RELOAD_IN_PREVIEW", "preview engine ignoring explicit reload ts=" + System.currentTimeMillis());
                                return;
                            }

                            String explicitSel = intent.getStringExtra(PREF_SELECTED_VIDEO);
                            // The intent extra takes precedence. For example, an extra of "res:x"
                            // is loaded even if the stored selection is a file path. Without the
                            // extra, the current stored value is used.
                            final String selectedCandidate = explicitSel != null ? explicitSel : prefs.getString(PREF_SELECTED_VIDEO, null);

                            Log.i("MFIT_WP_RECEIVED_RELOAD_ACTION", "ts=" + System.currentTimeMillis() + " intentHas=" + (explicitSel != null));
                            Log.i("MFIT_RELOAD_RECEIVED", String.valueOf(selectedCandidate));
                            Log.i("MFIT_CHANGE_SERVICE_PREF_CHANGED", selectedCandidate + (explicitSel != null ? " (intent)" : "") + " ts=" + System.currentTimeMillis());

                            try {
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                // Same release-then-reload sequence as the preference path, run as
                                // a main-looper task with the selection captured when the
                                // broadcast arrived.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i("MFIT_CHANGE_RELOAD_BEGIN", "(explicit) ts=" + System.currentTimeMillis());
                                        try {
                                            if (mediaPlayer != null) {
                                                try {
                                                    mediaPlayer.stop();
                                                } catch (Exception ignored) {
                                                }
                                                try {
                                                    mediaPlayer.release();
                                                } catch (Exception ignored) {
                                                }
                                                mediaPlayer = null;
                                                Log.i("MFIT_RELEASE_OLD_PLAYER", "(explicit) ts=" + System.currentTimeMillis());
                                            }

                                            reloadInProgress = true;
                                            if (VideoEngine.this.surfaceHolder != null) {
                                                // Consumed and cleared by the next surfaceCreated
                                                // call, which here is the direct call on the
                                                // following line.
                                                forcedSelected = selectedCandidate;
                                                VideoEngine.this.surfaceCreated(VideoEngine.this.surfaceHolder);
                                            } else {
                                                Log.i("MFIT_CHANGE_RELOAD_DEFERRED_NO_SURFACE", "(explicit)");
                                            }
                                        } catch (Exception e) {
                                            Log.e(TAG, "Error reloading selected video (explicit)", e);
                                            Log.e("MFIT_WP_MEDIA_ERROR", e.getClass().getName() + ": " + e.getMessage(), e);
                                            reloadInProgress = false;
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                Log.e(TAG, "Failed to post explicit reload task", e);
                            }
                        }
                    };
                    // The filter matches only the reload action, so onReceive's action check
                    // guards only against unexpected deliveries.
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(ACTION_RELOAD_WALLPAPER);
                    // From Android 13 the export flag can be passed; RECEIVER_NOT_EXPORTED limits
                    // delivery to broadcasts from this app or the system.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        getApplicationContext().registerReceiver(reloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        getApplicationContext().registerReceiver(reloadReceiver, filter);
                    }
                } catch (Exception e) {
                    // On failure, the preference listener remains the only reload trigger.
                    Log.w(TAG, "Failed to register reloadReceiver", e);
                }
            } catch (Exception e) {
                // ignore
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i("MFIT_WP_SURFACE_CREATED", "preview=" + isPreview());
            try {
                try {
                    // Runs before the selection is read; a failure is only logged, and loading
                    // continues with whatever selection is current.
                    RotationManager.syncRotationIfDue(VideoWallpaperService.this, false);
                } catch (Exception e) {
                    Log.w(TAG, "Rotation reconciliation failed", e);
                }

                // Prefer any selection forced by a reload; otherwise read the
                // selection from SharedPreferences.
                String selected = null;
                if (forcedSelected != null) {
                    selected = forcedSelected;
                    forcedSelected = null; // consume
                } else {
                    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    selected = prefs.getString(PREF_SELECTED_VIDEO, null);
                }
                // diagnostic: show current and new paths before creating player
                Log.i("MFIT_SERVICE_CURRENT_PATH", String.valueOf(lastLoadedPath));
                Log.i("MFIT_SERVICE_NEW_PATH", String.valueOf(selected));
                Log.w(TAG, "surfaceCreated preview=" + isPreview() + " selectedPref=" + selected);
                Log.i("MFIT_WP_VIDEO", "MFIT_WP_VIDEO=" + selected);

                File videoFile = null;
                String defaultPath = null;
                Uri selectedUri = null;

                // A "res:" selection is fully loaded inside this block and returns. A readable
                // file path only sets videoFile, which then bypasses the subclass raw-resource and
                // path defaults and is loaded at the end of the method.
                if (selected != null) {
                    try {
                        if (selected.startsWith("res:")) {
                            String resName = selected.substring("res:".length());
                            // The name is looked up as a raw resource of this package. For
                            // example, "res:mfit_free_mid_720x1280" looks up
                            // raw/mfit_free_mid_720x1280, and a missing name yields 0 and falls
                            // through to the defaults.
                            int resId = getResources().getIdentifier(resName, "raw", getPackageName());
                            if (resId != 0) {
                                mediaPlayer = new MediaPlayer();
                                mutePlayer(mediaPlayer);
                                playerPrepared = false;
                                // The surface is attached before prepareAsync, so decoded frames
                                // are drawn straight onto the wallpaper surface.
                                mediaPlayer.setSurface(holder.getSurface());
                                AssetFileDescriptor afd = getResources().openRawResourceFd(resId);
                                if (afd != null) {
                                    Log.w(TAG, "Using selected packaged resource=" + resName + " id=" + resId);
                                    Log.i("MFIT_WP_FILE_EXISTS", "MFIT_WP_FILE_EXISTS=res_package");
                                    Log.i("MFIT_WP_FILE_SIZE", "MFIT_WP_FILE_SIZE=N/A");
                                    try {
                                        // A raw resource lies inside the APK, so offset and length
                                        // select its bytes. The caller may close the descriptor
                                        // once setDataSource returns, which the finally block
                                        // does.
                                        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                        lastLoadedPath = "res:" + resName;
                                        Log.i("MFIT_CHANGE_NEW_SOURCE", lastLoadedPath);
                                        Log.i("MFIT_LOAD_NEW_VIDEO", lastLoadedPath);
                                    } finally {
                                        afd.close();
                                    }

                                    boolean advanceOnEnd = RotationManager.isAdvanceOnEnd(VideoWallpaperService.this);
                                    // Looping is turned off when advancing on end, because a
                                    // looping MediaPlayer never reports completion.
                                    mediaPlayer.setLooping(!advanceOnEnd);
                                    mediaPlayer.setOnPreparedListener(this);
                                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            // The setting is read again at completion time, so
                                            // turning it off after load stops the advance even
                                            // though looping stays off.
                                            if (!RotationManager.isAdvanceOnEnd(VideoWallpaperService.this)) {
                                                return;
                                            }

                                            try {
                                                RotationManager.advanceToNextWallpaper(VideoWallpaperService.this, true);
                                            } catch (Exception e) {
                                                Log.e(TAG, "Failed to advance wallpaper on completion", e);
                                            }
                                        }
                                    });
                                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                        @Override
                                        public boolean onError(MediaPlayer mp, int what, int extra) {
                                            Log.e(TAG, "MediaPlayer.onError what=" + what + " extra=" + extra);
                                            Log.e("MFIT_WP_MEDIA_ERROR", "what=" + what + " extra=" + extra);
                                            // Returning true marks the error as handled, so
                                            // MediaPlayer does not also call the completion
                                            // listener; an error therefore never advances the
                                            // wallpaper.
                                            return true;
                                        }
                                    });
                                    mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                                        @Override
                                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                            Log.w(TAG, "MediaPlayer.onInfo what=" + what + " extra=" + extra);
                                            // Info events are only logged; they do not affect
                                            // playback.
                                            return true;
                                        }
                                    });
                                    // Preparation finishes later in onPrepared on this engine. The
                                    // return skips every fallback source below.
                                    mediaPlayer.prepareAsync();
                                    return;
                                }
                            }
                        } else {
                            File f = new File(selected);
                            // A missing or unreadable path leaves videoFile null, with no error,
                            // and the defaults below take over.
                            if (f.exists() && f.canRead()) {
                                videoFile = f;
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to honor selected preference", e);
                        // Releases the half-built player so the defaults below can create their own.
                        if (mediaPlayer != null) {
                            try { mediaPlayer.release(); } catch (Exception ignored) {}
                            mediaPlayer = null;
                        }
                    }
                }

                // Reached when no readable file was selected, including a "res:" name that did not
                // resolve to a resource.
                if (videoFile == null) {
                    int defaultResId = getDefaultVideoResId();
                    if (defaultResId != 0) {
                        try {
                            mediaPlayer = new MediaPlayer();
                            mutePlayer(mediaPlayer);
                            playerPrepared = false;
                            mediaPlayer.setSurface(holder.getSurface());
                            AssetFileDescriptor afd = getResources().openRawResourceFd(defaultResId);
                            if (afd != null) {
                                Log.w(TAG, "Using packaged raw resource id=" + defaultResId);
                                Log.i("MFIT_WP_FILE_EXISTS", "MFIT_WP_FILE_EXISTS=res_packaged");
                                Log.i("MFIT_WP_FILE_SIZE", "MFIT_WP_FILE_SIZE=N/A");
                                try {
                                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                    // Tagged "res_packaged:" plus the numeric id, so logs can tell
                                    // a subclass default apart from a "res:" selection.
                                    lastLoadedPath = "res_packaged:" + defaultResId;
                                    Log.i("MFIT_CHANGE_NEW_SOURCE", lastLoadedPath);
                                    Log.i("MFIT_LOAD_NEW_VIDEO", lastLoadedPath);
                                } finally {
                                    afd.close();
                                }

                                boolean advanceOnEnd = RotationManager.isAdvanceOnEnd(VideoWallpaperService.this);
                                mediaPlayer.setLooping(!advanceOnEnd);
                                mediaPlayer.setOnPreparedListener(this);
                                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        if (!RotationManager.isAdvanceOnEnd(VideoWallpaperService.this)) {
                                            return;
                                        }

                                        try {
                                            RotationManager.advanceToNextWallpaper(VideoWallpaperService.this, true);
                                        } catch (Exception e) {
                                            Log.e(TAG, "Failed to advance wallpaper on completion", e);
                                        }
                                    }
                                });
                                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                    @Override
                                    public boolean onError(MediaPlayer mp, int what, int extra) {
                                        Log.e(TAG, "MediaPlayer.onError what=" + what + " extra=" + extra);
                                        Log.e("MFIT_WP_MEDIA_ERROR", "what=" + what + " extra=" + extra);
                                        return true;
                                    }
                                });
                                mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                                    @Override
                                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                        Log.w(TAG, "MediaPlayer.onInfo what=" + what + " extra=" + extra);
                                        return true;
                                    }
                                });
                                mediaPlayer.prepareAsync();
                                return;
                            }
                        } catch (Exception e) {
                            // Any failure releases the partly built player so the path fallbacks
                            // below can create their own.
                            Log.e(TAG, "Failed to set data source from raw resource", e);
                            if (mediaPlayer != null) {
                                try { mediaPlayer.release(); } catch (Exception ignored) {}
                                mediaPlayer = null;
                            }
                        }
                    }
                }

                // Path fallbacks run in order: the exact default path, the same path under
                // /storage/emulated/0, a MediaStore match on its filename, a Downloads match on
                // the normalized name, and finally, only with no default path, any Downloads
                // video.
                if (videoFile == null) {
                    defaultPath = getDefaultVideoPath();
                    Log.w(TAG, "defaultVideoPath=" + defaultPath);
                    if (defaultPath != null) {
                        File f = new File(defaultPath);
                        if (f.exists() && f.canRead()) {
                            videoFile = f;
                            Log.w(TAG, "default exists, using: " + f.getAbsolutePath());
                        } else {
                            try {
                                // Try alternate storage root: replace /sdcard with /storage/emulated/0
                                String alt = defaultPath.replaceFirst("^/sdcard", "/storage/emulated/0");
                                File f2 = new File(alt);
                                if (f2.exists() && f2.canRead()) {
                                    videoFile = f2;
                                    try { Log.w(TAG, "default (alt path) exists, using: " + f2.getAbsolutePath()); } catch (Exception ignored) {}
                                }
                            } catch (Exception ignored) {}
                        }
                    }

                    if (videoFile == null && defaultPath != null) {
                        try {
                            // Matches only the display name. For example,
                            // "/sdcard/Download/clip.mp4" queries "clip.mp4", and the first
                            // returned row is used if several videos share that name.
                            String filename = new File(defaultPath).getName();
                            String[] projection = new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME };
                            String selection = MediaStore.Video.Media.DISPLAY_NAME + "=?";
                            String[] selectionArgs = new String[] { filename };
                            Cursor c = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                            if (c != null) {
                                if (c.moveToFirst()) {
                                    long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                                    // This sets selectedUri, not videoFile, so the Downloads scan
                                    // still runs, and a file found there is loaded in preference
                                    // to this URI.
                                    selectedUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                                    Log.w(TAG, "MediaStore found default filename: " + filename + " uri=" + selectedUri);
                                }
                                c.close();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "MediaStore lookup for default filename failed", e);
                        }
                    }

                    // Scan Downloads for video files to match or auto-pick the default
                    File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File[] files = null;
                    if (downloadsDir != null) {
                        // The filter keeps .mp4, .mkv and .webm names in any letter case.
                        // listFiles returns null if the directory cannot be listed, which leaves
                        // files null.
                        files = downloadsDir.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                String ln = name.toLowerCase();
                                return ln.endsWith(".mp4") || ln.endsWith(".mkv") || ln.endsWith(".webm");
                            }
                        });
                    }
                    Log.w(TAG, "Downloads dir=" + downloadsDir + " exists=" + (downloadsDir != null && downloadsDir.exists()) + " canRead=" + (downloadsDir != null && downloadsDir.canRead()) + " filesFound=" + (files == null ? 0 : files.length));

                    // If we didn't find a general default path, try matching by filename in Downloads
                    if (videoFile == null && defaultPath != null && files != null && files.length > 0) {
                        String targetName = new File(defaultPath).getName();
                        // Both names are normalized, so "My  Clip.MP4" in Downloads matches a
                        // default named "my clip.mp4". The first match in listing order wins.
                        String targetNorm = normalizeName(targetName);
                        for (File f : files) {
                            String fn = f.getName();
                            String fnNorm = normalizeName(fn);
                            if (fnNorm.equals(targetNorm)) {
                                videoFile = f;
                                Log.w(TAG, "matched default name in Downloads: " + f.getAbsolutePath());
                                break;
                            }
                        }
                    }

                    // Only auto-pick an arbitrary Downloads file if no specific default was requested.
                    if (videoFile == null && defaultPath == null && files != null && files.length > 0) {
                        // listFiles guarantees no order, so the file picked here depends on what
                        // the filesystem returns first.
                        videoFile = files[0];
                        Log.w(TAG, "auto-selected from Downloads: " + videoFile.getAbsolutePath());
                    }
                }

                Uri latestUri = null;
                if (videoFile != null) {
                    Log.w(TAG, "Preparing media player with file: " + videoFile.getAbsolutePath() + " exists=" + videoFile.exists() + " canRead=" + videoFile.canRead());
                    Log.i("MFIT_WP_VIDEO", "MFIT_WP_VIDEO=" + videoFile.getAbsolutePath());
                    Log.i("MFIT_WP_FILE_EXISTS", "MFIT_WP_FILE_EXISTS=" + videoFile.exists());
                    try {
                        Log.i("MFIT_WP_FILE_SIZE", "MFIT_WP_FILE_SIZE=" + videoFile.length());
                    } catch (Exception e) {
                        Log.i("MFIT_WP_FILE_SIZE", "MFIT_WP_FILE_SIZE=ERR");
                    }
                } else {
                    // The newest-video query runs only when no file was found, even if selectedUri
                    // is set; selectedUri still takes precedence when the data source is chosen.
                    try {
                        String[] projection = new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME };
                        String selection = null;
                        String[] selectionArgs = null;
                        // Sorting by DATE_ADDED descending makes the first row the most recently
                        // added video.
                        String sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC";

                        Uri queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        Cursor c = getContentResolver().query(queryUri, projection, selection, selectionArgs, sortOrder);
                        if (c != null) {
                            if (c.moveToFirst()) {
                                long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                                String name = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                                latestUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                                Log.w(TAG, "MediaStore selected: " + name + " uri=" + latestUri);
                                Log.i("MFIT_WP_VIDEO", "MFIT_WP_VIDEO=" + name);
                                Log.i("MFIT_WP_FILE_EXISTS", "MFIT_WP_FILE_EXISTS=media_store");
                                Log.i("MFIT_WP_FILE_SIZE", "MFIT_WP_FILE_SIZE=N/A");
                            }
                            c.close();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "MediaStore query failed", e);
                    }
                }

                // With nothing to play, no player is created; mediaPlayer stays null until the
                // next surfaceCreated or reload.
                if (videoFile == null && selectedUri == null && latestUri == null) {
                    Log.w(TAG, "No video file found to play");
                    return;
                }

                mediaPlayer = new MediaPlayer();
                mutePlayer(mediaPlayer);
                playerPrepared = false;
                mediaPlayer.setSurface(holder.getSurface());
                try {
                    Log.i("MFIT_PLAYER_RELOAD", "begin ts=" + SystemClock.elapsedRealtime() + " reloadInProgress=" + reloadInProgress);
                    // Source precedence is a file first, then the filename-matched URI, then the
                    // newest MediaStore video.
                    if (videoFile != null) {
                        mediaPlayer.setDataSource(videoFile.getAbsolutePath());
                        lastLoadedPath = videoFile.getAbsolutePath();
                        Log.i("MFIT_CHANGE_NEW_SOURCE", lastLoadedPath);
                        Log.i("MFIT_LOAD_NEW_VIDEO", lastLoadedPath);
                    } else {
                        // selectedUri (default filename match) has precedence over latestUri fallback
                        if (selectedUri != null) {
                            // A content URI needs a Context to resolve, so the application context
                            // is passed with the URI.
                            mediaPlayer.setDataSource(getApplicationContext(), selectedUri);
                            lastLoadedPath = String.valueOf(selectedUri);
                            Log.i("MFIT_CHANGE_NEW_SOURCE", lastLoadedPath);
                            Log.i("MFIT_LOAD_NEW_VIDEO", lastLoadedPath);
                        } else {
                            mediaPlayer.setDataSource(getApplicationContext(), latestUri);
                            lastLoadedPath = String.valueOf(latestUri);
                            Log.i("MFIT_CHANGE_NEW_SOURCE", lastLoadedPath);
                            Log.i("MFIT_LOAD_NEW_VIDEO", lastLoadedPath);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "setDataSource failed", e);
                    Log.e("MFIT_WP_MEDIA_ERROR", e.getClass().getName() + ": " + e.getMessage(), e);
                    // continue to set listeners; prepare may fail
                }
                // The same looping, completion, error and info setup as in the resource branches
                // is applied to the file or URI player.
                boolean advanceOnEnd = RotationManager.isAdvanceOnEnd(VideoWallpaperService.this);
                mediaPlayer.setLooping(!advanceOnEnd);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (!RotationManager.isAdvanceOnEnd(VideoWallpaperService.this)) {
                            return;
                        }

                        try {
                            RotationManager.advanceToNextWallpaper(VideoWallpaperService.this, true);
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to advance wallpaper on completion", e);
                        }
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Log.e(TAG, "MediaPlayer.onError what=" + what + " extra=" + extra);
                        Log.e("MFIT_WP_MEDIA_ERROR", "what=" + what + " extra=" + extra);
                        return true;
                    }
                });
                mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        Log.w(TAG, "MediaPlayer.onInfo what=" + what + " extra=" + extra);
                        return true;
                    }
                });
                // Any exception from prepareAsync, including one caused by a data source that
                // failed above, is caught and logged by the outer catch.
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                Log.e(TAG, "Error preparing media player", e);
            }
        }

        /**
         * Collapses each run of whitespace to one space, trims, and lowercases. For example, "
         * My\tClip .MP4" becomes "my clip .mp4". A null name returns null.
         */
        private String normalizeName(String name) {
            if (name == null) return null;
            try {
                return name.replaceAll("\\s+", " ").trim().toLowerCase();
            } catch (Exception e) {
                // If the regex step throws, only lowercasing is applied, so matching becomes
                // stricter but still returns a value.
                return name.toLowerCase();
            }
        }

        /**
         * Called when prepareAsync completes on a player whose prepared listener is this engine.
         * releasePlayer removes the listener, so a player released mid-preparation never reaches
         * here.
         */
        @Override
        public void onPrepared(MediaPlayer mp) {
            try {
                // Set first, so a visibility change after this point can start or pause the
                // player.
                playerPrepared = true;
                Log.w(TAG, "onPrepared: starting playback");
                Log.i("MFIT_WP_MEDIA_PREPARED", "");
                try { Log.i("MFIT_MEDIA_PREPARED", String.valueOf(lastLoadedPath)); } catch (Exception ignored) {}
                if (reloadInProgress) {
                    Log.i("MFIT_CHANGE_NEW_PLAYER_PREPARED", "");
                }

                // Muted again, in addition to the mute applied when the player was created.
                mp.setVolume(0f, 0f);

                // Only start playback if the engine is visible. If not visible, we'll start it
                // when onVisibilityChanged(true) is called.
                if (engineVisible) {
                    mp.start();
                    Log.w(TAG, "onPrepared: started playback isPlaying=" + mp.isPlaying());
                    try { Log.i("MFIT_MEDIA_STARTED", String.valueOf(lastLoadedPath)); } catch (Exception ignored) {}
                } else {
                    Log.w(TAG, "onPrepared: engine not visible, deferring playback start");
                }

                // A reload counts as complete once its player is prepared, whether playback
                // started now or was deferred until visible.
                if (reloadInProgress) {
                    Log.i("MFIT_CHANGE_NEW_PLAYER_STARTED", "isPlaying=" + mp.isPlaying());
                    Log.i("MFIT_CHANGE_RELOAD_COMPLETE", "");
                    reloadInProgress = false;
                }
                Log.i("MFIT_WP_MEDIA_STARTED", "isPlaying=" + mp.isPlaying());
            } catch (Exception e) {
                Log.e(TAG, "Error starting playback", e);
                Log.e("MFIT_WP_MEDIA_ERROR", e.getClass().getName() + ": " + e.getMessage(), e);
            }
        }

        /**
         * Nothing to do here: the player keeps drawing to the same Surface, which the system
         * scales to the new size.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The surface the player draws on is going away, so the player is released; the next
            // surfaceCreated builds a new one.
            releasePlayer();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            Log.w(TAG, "onVisibilityChanged visible=" + visible + " mediaPlayer=" + (mediaPlayer != null));
            // Recorded before the guard, so that a player still preparing reads the current
            // visibility in onPrepared.
            engineVisible = visible;
            // Without a prepared player there is nothing to start or pause; onPrepared handles
            // starting once preparation ends.
            if (mediaPlayer == null || !playerPrepared) return;
            if (visible) {
                if (!mediaPlayer.isPlaying()) {
                    try {
                        mediaPlayer.start();
                    } catch (Exception e) {
                        Log.e(TAG, "Error resuming playback", e);
                    }
                    // Re-muted after resuming, as well as at creation.
                    mutePlayer(mediaPlayer);
                }
            } else {
                // Pausing only a playing player avoids calling pause in a state where MediaPlayer
                // rejects it.
                if (mediaPlayer.isPlaying()) {
                    try {
                        mediaPlayer.pause();
                    } catch (Exception e) {
                        Log.e(TAG, "Error pausing playback", e);
                    }
                }
            }
        }

        @Override
        public void onDestroy() {
            // The listener and receiver are removed and the holder dropped before the player is
            // released, so a late reload, even one already posted, cannot create a player on a
            // destroyed engine.
            super.onDestroy();
            surfaceHolder = null;
            // Both removals share one try, so an exception from the first skips the second.
            // unregisterReceiver throws if the receiver was never registered, and that is
            // swallowed here.
            try {
                if (prefs != null && prefListener != null) {
                    prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
                }
                if (reloadReceiver != null) {
                    getApplicationContext().unregisterReceiver(reloadReceiver);
                }
            } catch (Exception e) {
                // ignore
            }

            // Runs after the try, so the player is released even if unregistering failed.
            releasePlayer();
        }

        /**
         * Safe to call more than once: with mediaPlayer already null it only resets the flags.
         * surfaceDestroyed and onDestroy both call it.
         */
        private void releasePlayer() {
            playerPrepared = false;
            if (mediaPlayer != null) {
                // Listeners are cleared first, so a pending prepareAsync or a late error cannot
                // call back into this engine after release.
                try { mediaPlayer.setOnPreparedListener(null); } catch (Exception ignored) {}
                try { mediaPlayer.setOnCompletionListener(null); } catch (Exception ignored) {}
                try { mediaPlayer.setOnErrorListener(null); } catch (Exception ignored) {}
                try { mediaPlayer.setOnInfoListener(null); } catch (Exception ignored) {}
                try { mediaPlayer.setSurface(null); } catch (Exception ignored) {}
                // stop throws on a player that was never started or prepared; the exception is
                // swallowed so release still runs.
                try { mediaPlayer.stop(); } catch (Exception ignored) {}
                try { mediaPlayer.release(); } catch (Exception ignored) {}
                mediaPlayer = null;
            }
            // clear diagnostic / forced selection state on release
            forcedSelected = null;
            reloadInProgress = false;
            lastLoadedPath = null;
        }
    }
}

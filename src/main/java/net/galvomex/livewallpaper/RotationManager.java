/*
 * Stores wallpaper rotation settings in one SharedPreferences file and decides when and to which
 * video the wallpaper switches. Most entry points load a State, run it through sanitizeState to
 * drop unusable paths and repair the current index, write it back with persistState, and then
 * schedule or cancel one alarm aimed at RotationAlarmReceiver. Switching is either timed, where
 * syncRotationIfDue compares the elapsed time since lastSwitchMs with the interval, or
 * advance-on-end, where advanceToNextWallpaper is called and the alarm stays cancelled. A switch
 * writes the new path under the selected_video key and can broadcast a reload to the wallpaper
 * service. Rotation needs at least two usable paths and is switched off with fewer.
 */
package net.galvomex.livewallpaper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;

public final class RotationManager {
    public static final String ORDER_SEQUENTIAL = "SEQUENTIAL";
    public static final String ORDER_RANDOM = "RANDOM";

    /**
     * Intervals below this are replaced by the default, not raised to it, so 30_000 ms becomes
     * 3_600_000 ms (one hour) in sanitizeInterval.
     */
    public static final long MIN_INTERVAL_MS = 60_000L;
    public static final long DEFAULT_INTERVAL_MS = 60L * 60L * 1000L;
    public static final String PREFS_NAME = "VideoLiveWallpaper";
    private static final String PREF_SELECTED_VIDEO = "selected_video";
    /**
     * scheduleNextAlarm and cancelAlarm both build their PendingIntent with this code and the same
     * action, so there is only ever one rotation alarm and each new schedule replaces the previous
     * one.
     */
    private static final int REQUEST_CODE_ALARM = 23063;
    public static final String PREF_ROTATION_ENABLED = "rotation_enabled";
    public static final String PREF_ROTATION_INTERVAL_MS = "rotation_interval_ms";
    public static final String PREF_ROTATION_ORDER = "rotation_order";
    public static final String PREF_ROTATION_SELECTED = "rotation_selected_paths";
    public static final String PREF_ROTATION_CURRENT_PATH = "rotation_current_path";
    public static final String PREF_ROTATION_CURRENT_INDEX = "rotation_current_index";
    public static final String PREF_ROTATION_LAST_SWITCH_MS = "rotation_last_switch_ms";
    public static final String PREF_ROTATION_ADVANCE_ON_END = "rotation_advance_on_end";

    /**
     * Paired by position with CURRENT_PACKAGED_PATHS in canonicalizePath; the loop stops at the
     * shorter array, so the fifth legacy entry has no partner and passes through unchanged.
     */
    private static final String[] LEGACY_PACKAGED_PATHS = new String[]{
            "res:demo_1001059755637127_compact",
            "res:demo_1002153925783006_compact",
            "res:demo_1004703645501598_compact",
            "res:demo_1005621935407676_compact",
            "res:demo_1006059242232725_compact"
    };

    private static final String[] CURRENT_PACKAGED_PATHS = new String[]{
            "res:mfit_free_low_360x640",
            "res:mfit_free_mid_720x1280",
            "res:mfit_free_high_1080x1920",
            "res:mfit_free_ultra_high_1440x2560"
    };

    public static final String ACTION_ROTATION_ALARM = "net.galvomex.livewallpaper.ACTION_ROTATION_ALARM";

    /**
     * Shared generator used only by nextIndex in random order.
     */
    private static final Random RANDOM = new Random();

    /**
     * Mutable in-memory copy of the rotation preferences; sanitizeState edits it in place and
     * persistState writes its fields back.
     */
    public static final class State {
        public boolean enabled;
        public long intervalMs;
        public String order;
        public final List<String> selectedPaths = new ArrayList<>();
        public String currentPath;
        public int currentIndex;
        public long lastSwitchMs;
        public boolean advanceOnEnd;
    }

    private RotationManager() {
    }

    /**
     * Reads each key with a default, sanitizing interval and order as they are read, and
     * canonicalizes stored paths. It does not check that files or resources exist and does not
     * remove duplicates; sanitizeState does the existence check.
     */
    public static State load(Context context) {
        SharedPreferences sp = prefs(context);
        State s = new State();
        s.enabled = sp.getBoolean(PREF_ROTATION_ENABLED, false);
        s.intervalMs = sanitizeInterval(sp.getLong(PREF_ROTATION_INTERVAL_MS, DEFAULT_INTERVAL_MS));
        s.order = sanitizeOrder(sp.getString(PREF_ROTATION_ORDER, ORDER_SEQUENTIAL));
        s.currentPath = sp.getString(PREF_ROTATION_CURRENT_PATH, null);
        s.currentIndex = sp.getInt(PREF_ROTATION_CURRENT_INDEX, 0);
        s.lastSwitchMs = sp.getLong(PREF_ROTATION_LAST_SWITCH_MS, 0L);
        s.advanceOnEnd = sp.getBoolean(PREF_ROTATION_ADVANCE_ON_END, false);

        String raw = sp.getString(PREF_ROTATION_SELECTED, "[]");
        try {
            JSONArray arr = new JSONArray(raw != null ? raw : "[]");
            for (int i = 0; i < arr.length(); i++) {
                String p = canonicalizePath(arr.optString(i, null));
                if (p != null && p.trim().length() > 0) {
                    s.selectedPaths.add(p);
                }
            }
        } catch (Exception ignored) {
            // Drops entries added before the parse failed, so a malformed array yields an empty
            // selection rather than a partial one.
            s.selectedPaths.clear();
        }

        s.currentPath = canonicalizePath(s.currentPath);
        return s;
    }

    /**
     * Canonicalizes, drops blank entries and keeps only the first copy of each duplicate,
     * preserving order. Only the selection key is written; the enabled flag and the alarm are left
     * as they are.
     */
    public static void saveSelection(Context context, List<String> paths) {
        ArrayList<String> clean = new ArrayList<>();
        if (paths != null) {
            for (String p : paths) {
                String cp = canonicalizePath(p);
                if (cp != null && cp.trim().length() > 0 && !clean.contains(cp)) {
                    clean.add(cp);
                }
            }
        }
        prefs(context).edit().putString(PREF_ROTATION_SELECTED, encode(clean)).apply();
    }

    public static void setInterval(Context context, long intervalMs) {
        prefs(context).edit().putLong(PREF_ROTATION_INTERVAL_MS, sanitizeInterval(intervalMs)).apply();
    }

    public static void setOrder(Context context, String order) {
        prefs(context).edit().putString(PREF_ROTATION_ORDER, sanitizeOrder(order)).apply();
    }

    public static void setAdvanceOnEnd(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(PREF_ROTATION_ADVANCE_ON_END, enabled).apply();
    }

    /**
     * With fewer than two usable paths this turns rotation off. Otherwise it starts from the video
     * already under selected_video if it is in the list, then the stored index if in range, then
     * the first entry, and resets lastSwitchMs so the first timed switch is a full interval away.
     */
    public static void startRotation(Context context) {
        State s = sanitizeState(context, load(context));
        if (s.selectedPaths.size() < 2) {
            disableRotation(context);
            return;
        }

        String current = prefs(context).getString(PREF_SELECTED_VIDEO, null);
        if (current == null || indexOf(s.selectedPaths, current) < 0) {
            current = s.currentIndex >= 0 && s.currentIndex < s.selectedPaths.size()
                    ? s.selectedPaths.get(s.currentIndex)
                    : s.selectedPaths.get(0);
        }

        s.enabled = true;
        s.currentPath = current;
        s.currentIndex = indexOf(s.selectedPaths, current);
        // Keeps index and path consistent with the list in case the chosen path was not found.
        if (s.currentIndex < 0) {
            s.currentIndex = 0;
            s.currentPath = s.selectedPaths.get(0);
        }
        s.lastSwitchMs = System.currentTimeMillis();
        persistState(context, s, false);
        // In advance-on-end mode the end of playback triggers the switch, so a timer alarm would
        // cause extra switches.
        if (!s.advanceOnEnd) {
            scheduleNextAlarm(context, s.lastSwitchMs + s.intervalMs);
        } else {
            cancelAlarm(context);
        }
    }

    public static void stopRotation(Context context) {
        State s = load(context);
        s.enabled = false;
        persistState(context, s, false);
        cancelAlarm(context);
    }

    /**
     * Records a chosen path and restarts the interval from now. A path outside the selection still
     * becomes currentPath, but currentIndex keeps its old value. A blank path returns before
     * anything is written.
     */
    public static void noteManualSelection(Context context, String path) {
        State s = sanitizeState(context, load(context));
        if (path == null || path.trim().length() == 0) {
            return;
        }
        s.lastSwitchMs = System.currentTimeMillis();
        s.currentPath = path;
        int idx = indexOf(s.selectedPaths, path);
        if (idx >= 0) {
            s.currentIndex = idx;
        }
        persistState(context, s, false);
        if (s.enabled && s.selectedPaths.size() >= 2) {
            if (!s.advanceOnEnd) {
                scheduleNextAlarm(context, s.lastSwitchMs + s.intervalMs);
            } else {
                cancelAlarm(context);
            }
        }
    }

    /**
     * Revalidates and persists the selection, then reconciles the alarm. lastSwitchMs is kept, so
     * the next due time stays where it was instead of restarting.
     */
    public static void onLibraryChanged(Context context) {
        State s = sanitizeState(context, load(context));
        persistState(context, s, false);
        if (!s.enabled) {
            cancelAlarm(context);
            return;
        }
        if (s.advanceOnEnd) {
            cancelAlarm(context);
            return;
        }
        if (s.selectedPaths.size() < 2) {
            disableRotation(context);
            return;
        }
        scheduleNextAlarm(context, s.lastSwitchMs + s.intervalMs);
    }

    /**
     * Returns true only when it actually switched. Example: last switch 10:00, interval one hour,
     * now 10:30 gives dueAt 11:00, so the alarm is set for 11:00 and false is returned; at 11:05
     * it switches and the next due time is 12:05, measured from now rather than from dueAt.
     */
    public static boolean syncRotationIfDue(Context context, boolean reloadWallpaper) {
        State s = sanitizeState(context, load(context));
        if (!s.enabled) {
            cancelAlarm(context);
            return false;
        }
        if (s.advanceOnEnd) {
            cancelAlarm(context);
            return false;
        }
        if (s.selectedPaths.size() < 2) {
            disableRotation(context);
            return false;
        }

        long now = System.currentTimeMillis();
        // A zero lastSwitchMs means no switch was recorded; anchoring on now pushes the switch a
        // full interval out instead of firing at once.
        long anchor = s.lastSwitchMs > 0L ? s.lastSwitchMs : now;
        long dueAt = anchor + s.intervalMs;
        if (now < dueAt) {
            scheduleNextAlarm(context, dueAt);
            return false;
        }

        int nextIndex = nextIndex(s);
        String nextPath = s.selectedPaths.get(nextIndex);
        s.currentIndex = nextIndex;
        s.currentPath = nextPath;
        s.lastSwitchMs = now;
        // persistState does not write selected_video, so the new path is stored here;
        // startRotation reads this key as the video currently shown.
        prefs(context).edit().putString(PREF_SELECTED_VIDEO, nextPath).apply();
        persistState(context, s, false);
        scheduleNextAlarm(context, s.lastSwitchMs + s.intervalMs);
        if (reloadWallpaper) {
            // The broadcast is limited to this package and carries the new path. Send failures are
            // ignored because the switch is already persisted.
            Intent i = new Intent(VideoWallpaperService.ACTION_RELOAD_WALLPAPER);
            i.setPackage(context.getPackageName());
            i.putExtra(PREF_SELECTED_VIDEO, nextPath);
            try {
                context.sendBroadcast(i);
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    public static boolean isAdvanceOnEnd(Context context) {
        return sanitizeState(context, load(context)).advanceOnEnd;
    }

    /**
     * Switches immediately, without checking elapsed time or advanceOnEnd, and schedules no alarm.
     * Returns false when rotation is off or fewer than two paths are usable.
     */
    public static boolean advanceToNextWallpaper(Context context, boolean reloadWallpaper) {
        State s = sanitizeState(context, load(context));
        if (!s.enabled || s.selectedPaths.size() < 2) {
            return false;
        }
        int nextIndex = nextIndex(s);
        String nextPath = s.selectedPaths.get(nextIndex);
        s.currentIndex = nextIndex;
        s.currentPath = nextPath;
        s.lastSwitchMs = System.currentTimeMillis();
        prefs(context).edit().putString(PREF_SELECTED_VIDEO, nextPath).apply();
        persistState(context, s, false);
        if (reloadWallpaper) {
            Intent i = new Intent(VideoWallpaperService.ACTION_RELOAD_WALLPAPER);
            i.setPackage(context.getPackageName());
            i.putExtra(PREF_SELECTED_VIDEO, nextPath);
            try {
                context.sendBroadcast(i);
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    /**
     * Example output for enabled, three paths, 90-minute interval, sequential order: "ROTATION:
     * ON", "3 WALLPAPERS", "EVERY 90 MINUTES", "ORDER: SEQUENTIAL", joined by newlines.
     */
    public static String getStatusText(Context context) {
        State s = sanitizeState(context, load(context));
        StringBuilder sb = new StringBuilder();
        boolean active = s.enabled && s.selectedPaths.size() >= 2;
        sb.append(active ? "ROTATION: ON" : "ROTATION: OFF").append('\n');
        sb.append(s.selectedPaths.size()).append(" WALLPAPERS");
        if (s.enabled && s.selectedPaths.size() < 2) {
            sb.append(" (NEED AT LEAST 2)");
        }
        sb.append('\n');
        // In advance-on-end mode the first append writes the whole line and the second appends an
        // empty string; otherwise "EVERY " is followed by the interval label.
        sb.append(s.advanceOnEnd ? "SWITCH: WHEN WALLPAPER ENDS" : "EVERY ").append(s.advanceOnEnd ? "" : intervalLabel(s.intervalMs));
        sb.append("\nORDER: ").append(s.order);
        return sb.toString();
    }

    public static List<String> getSelectedPaths(Context context) {
        // Returns a copy, so callers cannot change the list held by the State.
        return new ArrayList<>(sanitizeState(context, load(context)).selectedPaths);
    }

    public static boolean isRotationEnabled(Context context) {
        State s = sanitizeState(context, load(context));
        return s.enabled && s.selectedPaths.size() >= 2;
    }

    /**
     * Mutates and returns the same State without saving it. It filters out unusable paths, repairs
     * currentPath and currentIndex, forces enabled off below two paths, and re-sanitizes interval
     * and order.
     */
    private static State sanitizeState(Context context, State s) {
        ArrayList<String> clean = new ArrayList<>();
        for (String p : s.selectedPaths) {
            if (isValidWallpaperPath(context, p)) {
                clean.add(p);
            }
        }
        // The list is rewritten only when an entry was removed.
        if (clean.size() != s.selectedPaths.size()) {
            s.selectedPaths.clear();
            s.selectedPaths.addAll(clean);
        }

        // An unusable current path is replaced by the entry at the stored index if that index is
        // in range, else by the first entry, else by null with index 0.
        if (!isValidWallpaperPath(context, s.currentPath)) {
            if (s.currentIndex >= 0 && s.currentIndex < s.selectedPaths.size()) {
                s.currentPath = s.selectedPaths.get(s.currentIndex);
            } else if (!s.selectedPaths.isEmpty()) {
                s.currentIndex = 0;
                s.currentPath = s.selectedPaths.get(0);
            } else {
                s.currentPath = null;
                s.currentIndex = 0;
            }
        } else {
            // A usable current path that is not in the selection, such as a manual pick, keeps the
            // stored index if in range and otherwise resets it to 0.
            int idx = indexOf(s.selectedPaths, s.currentPath);
            if (idx >= 0) {
                s.currentIndex = idx;
            } else if (s.currentIndex < 0 || s.currentIndex >= s.selectedPaths.size()) {
                if (!s.selectedPaths.isEmpty()) {
                    s.currentIndex = 0;
                }
            }
        }

        if (s.selectedPaths.size() < 2) {
            s.enabled = false;
        }
        s.intervalMs = sanitizeInterval(s.intervalMs);
        s.order = sanitizeOrder(s.order);
        return s;
    }

    /**
     * A "res:" path is usable when a raw resource with the name after the prefix exists in this
     * package. Any other path must be an existing, readable, non-empty file.
     */
    private static boolean isValidWallpaperPath(Context context, String path) {
        if (path == null || path.trim().length() == 0) {
            return false;
        }
        if (path.startsWith("res:")) {
            if (context == null) {
                return false;
            }
            try {
                String rawName = path.substring(4);
                int resId = context.getResources().getIdentifier(rawName, "raw", context.getPackageName());
                return resId != 0;
            } catch (Exception e) {
                return false;
            }
        }
        File file = new File(path);
        return file.exists() && file.canRead() && file.length() > 0L;
    }

    /**
     * Sequential order wraps around: index 2 of three paths gives 0, and an out-of-range index
     * gives 0. Random order draws up to 12 times to avoid repeating the current index and then
     * steps to the next one; with two paths each draw repeats with probability one half.
     */
    private static int nextIndex(State s) {
        if (s.selectedPaths.isEmpty()) {
            return 0;
        }
        if (ORDER_RANDOM.equalsIgnoreCase(s.order)) {
            if (s.selectedPaths.size() == 1) {
                return 0;
            }
            int previous = s.currentIndex;
            int candidate = previous;
            int attempts = 0;
            while (attempts < 12 && candidate == previous) {
                candidate = RANDOM.nextInt(s.selectedPaths.size());
                attempts++;
            }
            if (candidate == previous) {
                candidate = (previous + 1) % s.selectedPaths.size();
            }
            return candidate;
        }
        if (s.currentIndex >= 0 && s.currentIndex < s.selectedPaths.size()) {
            return (s.currentIndex + 1) % s.selectedPaths.size();
        }
        return 0;
    }

    /**
     * Writes every rotation key but not selected_video. Every caller shown passes false, so the
     * selection is rewritten each time. apply saves asynchronously, but later reads in this
     * process see the new values.
     */
    private static void persistState(Context context, State s, boolean skipSelection) {
        SharedPreferences.Editor e = prefs(context).edit();
        e.putBoolean(PREF_ROTATION_ENABLED, s.enabled);
        e.putLong(PREF_ROTATION_INTERVAL_MS, sanitizeInterval(s.intervalMs));
        e.putString(PREF_ROTATION_ORDER, sanitizeOrder(s.order));
        e.putLong(PREF_ROTATION_LAST_SWITCH_MS, s.lastSwitchMs);
        e.putString(PREF_ROTATION_CURRENT_PATH, s.currentPath);
        e.putInt(PREF_ROTATION_CURRENT_INDEX, s.currentIndex);
        if (!skipSelection) {
            e.putString(PREF_ROTATION_SELECTED, encode(s.selectedPaths));
        }
        e.apply();
    }

    /**
     * Uses the unsanitized loaded state, so the stored selection is written back without being
     * filtered.
     */
    private static void disableRotation(Context context) {
        State s = load(context);
        s.enabled = false;
        persistState(context, s, false);
        cancelAlarm(context);
    }

    private static void scheduleNextAlarm(Context context, long triggerAtMs) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        Intent i = new Intent(context, RotationAlarmReceiver.class);
        i.setAction(ACTION_ROTATION_ALARM);
        PendingIntent pi = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE_ALARM,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // The trigger is at least one second ahead, so a due time already in the past fires about
        // a second later. set is inexact on newer Android releases, so delivery may be deferred.
        long safeTrigger = Math.max(System.currentTimeMillis() + 1000L, triggerAtMs);
        am.set(AlarmManager.RTC_WAKEUP, safeTrigger, pi);
    }

    private static void cancelAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        Intent i = new Intent(context, RotationAlarmReceiver.class);
        i.setAction(ACTION_ROTATION_ALARM);
        PendingIntent pi = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE_ALARM,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Cancellation matches the alarm by component, action and request code, so it must use the
        // same values as scheduleNextAlarm.
        am.cancel(pi);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Serializes the paths as a JSON array string, skipping null and blank entries.
     */
    private static String encode(List<String> paths) {
        JSONArray arr = new JSONArray();
        if (paths != null) {
            for (String p : paths) {
                if (p != null && p.trim().length() > 0) {
                    arr.put(p);
                }
            }
        }
        return arr.toString();
    }

    /**
     * Case-insensitive; any other value, including null, becomes SEQUENTIAL.
     */
    private static String sanitizeOrder(String order) {
        return ORDER_RANDOM.equalsIgnoreCase(order) ? ORDER_RANDOM : ORDER_SEQUENTIAL;
    }

    /**
     * Returns the first exact match, or -1 when the list or target is null or not found.
     */
    private static int indexOf(List<String> paths, String target) {
        if (paths == null || target == null) {
            return -1;
        }
        for (int i = 0; i < paths.size(); i++) {
            if (target.equals(paths.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rounds down to whole minutes, with a minimum of one. Whole hours are shown as hours:
     * 7_200_000 ms gives 120 minutes, shown as "2 HOURS", while 5_400_000 ms gives "90 MINUTES".
     */
    private static String intervalLabel(long intervalMs) {
        long minutes = Math.max(1L, intervalMs / 60000L);
        if (minutes % 60L == 0) {
            long hours = minutes / 60L;
            return hours + (hours == 1 ? " HOUR" : " HOURS");
        }
        return minutes + (minutes == 1 ? " MINUTE" : " MINUTES");
    }

    // Maps legacy packaged resource names to their current equivalents.
    private static String canonicalizePath(String path) {
        // Null or blank input is returned as is; paths not in the legacy list are returned
        // unchanged.
        if (path == null || path.trim().length() == 0) {
            return path;
        }
        for (int i = 0; i < LEGACY_PACKAGED_PATHS.length && i < CURRENT_PACKAGED_PATHS.length; i++) {
            if (LEGACY_PACKAGED_PATHS[i].equals(path)) {
                return CURRENT_PACKAGED_PATHS[i];
            }
        }
        return path;
    }

    private static long sanitizeInterval(long intervalMs) {
        return intervalMs < MIN_INTERVAL_MS ? DEFAULT_INTERVAL_MS : intervalMs;
    }
}

/*
 * Drives the wallpaper library screen. It lists the four bundled wallpapers followed by imported
 * videos, each row offering options such as Apply, Delete and Add to Cycle. The screen can also
 * import a video from the system document picker and refresh the list. The static find and tap
 * helpers locate views by type and button label and are shared with the preview tests. choose()
 * taps a row and clicks an option in the dialog it opens. A small content provider serves picked
 * documents by id, and handles() registers resolving activities so the apply test can steer which
 * system intent the screen starts.
 */
package net.galvomex.livewallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Labels of the bundled wallpapers in list order; they fill rows 0 to 3, and imported files
     * start at row 4.
     */
    private static final String[] BUNDLED = {"Mini Colored Lights", "Night Sky", "Path", "Spiral Galaxy"};

    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("VideoLiveWallpaper", Context.MODE_PRIVATE);

    /** The system's document provider: document 7 is "Sunset Beach.mp4", 8 an empty video, any other N "N.mp4". */
    public static class PickedDocuments extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns one row with the display name and a size of 3 for any URI; the document id
            // is the URI's last path segment.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            String id = uri.getLastPathSegment();
            cursor.addRow(new Object[]{"7".equals(id) ? "Sunset Beach.mp4" : "8".equals(id) ? "Empty.mp4" : id + ".mp4", 3});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Each open writes a fresh temp file: zero bytes for document 8 and three bytes
                // otherwise, so only document 8 gives the importer an empty copy.
                File file = File.createTempFile("picked", ".mp4");
                Files.write(file.toPath(), "8".equals(uri.getLastPathSegment()) ? new byte[0] : new byte[]{1, 2, 3});
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                // openFile may only throw FileNotFoundException, so other I/O errors are rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }
        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private SettingsActivity open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Settles work queued during setup before the test reads the list.
        WallpaperHost.idle();
        return activity;
    }

    /**
     * Depth-first search for the first view of the given type. A non-null text is compared through
     * a Button cast, so text works only when the type is Button or a subclass of it.
     */
    static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((Button) view).getText().toString()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        // Null when nothing in this subtree matches.
        return null;
    }

    static void tap(Activity activity, String button) {
        // A label with no matching button makes find return null, so the click throws and the test
        // fails here.
        find(activity.getWindow().getDecorView(), Button.class, button).performClick();
        WallpaperHost.idle();
    }

    private static ListView list(Activity activity) {
        return (ListView) find(activity.getWindow().getDecorView(), ListView.class, null);
    }

    private static String[] names(Activity activity) {
        ListView list = list(activity);
        String[] names = new String[list.getAdapter().getCount()];
        // Items are read as strings straight from the adapter, in display order.
        for (int i = 0; i < names.length; i++) names[i] = (String) list.getAdapter().getItem(i);
        return names;
    }

    /** Taps a row of the library, then one of the options it offers; returns the options. */
    private static CharSequence[] choose(Activity activity, int row, String option) {
        list(activity).performItemClick(null, row, row);
        // Clicking a row opens its options dialog, which is taken as the latest AlertDialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        // The option is looked up by its label; a null option just returns the offered labels
        // without clicking anything.
        if (option != null) shadowOf(dialog).clickOnItem(Arrays.asList(items).indexOf(option));
        WallpaperHost.idle();
        return items;
    }

    private static File imported(Context context, String name) throws Exception {
        File dir = WallpaperImporter.getWallpapersDir(context);
        dir.mkdirs();
        File file = new File(dir, name);
        // Three non-empty bytes are enough for the library to accept the file as a wallpaper.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return file;
    }

    @Test
    public void theLibraryListsBundledThenImportedWallpapersAndRefreshes() throws Exception {
        File clip = imported(context, "clip.mp4");
        prefs.edit().putString("selected_video", clip.getAbsolutePath()).commit();
        SettingsActivity activity = open();
        // Imported files follow the bundled names with a " (My)" suffix.
        assertArrayEquals(new String[]{BUNDLED[0], BUNDLED[1], BUNDLED[2], BUNDLED[3], "clip.mp4 (My)"}, names(activity));
        // Row 4 is checked because its file matches selected_video.
        assertEquals(4, list(activity).getCheckedItemPosition());

        imported(context, "aurora.mp4");
        // A file added after opening appears only after refresh, at row 4 ahead of clip.mp4.
        tap(activity, "REFRESH WALLPAPERS");
        assertEquals("aurora.mp4 (My)", names(activity)[4]);
        assertEquals("Wallpaper library refreshed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPickedVideoIsImportedUnderItsDisplayName() {
        Robolectric.setupContentProvider(PickedDocuments.class, "picker");
        SettingsActivity activity = open();
        tap(activity, "IMPORT DOWNLOADED WALLPAPER");
        // The import button must start the document picker for a result, limited to openable
        // videos.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("video/*", picker.getType());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));

        Intent picked = new Intent().setData(Uri.parse("content://picker/document/7"));
        // Feeds the picked document back as the picker's result; the file is saved under the
        // provider's display name, not the document id.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
        assertEquals("Imported: Sunset Beach.mp4", ShadowToast.getTextOfLatestToast());
        assertEquals("Sunset Beach.mp4 (My)", names(activity)[4]);
        assertTrue(new File(WallpaperImporter.getWallpapersDir(context), "Sunset Beach.mp4").isFile());

        // Importing the same document again is reported as already downloaded.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
        assertEquals("Already downloaded: Sunset Beach.mp4", ShadowToast.getTextOfLatestToast());
        // Document 8 copies zero bytes and is rejected; after both refusals the list still has
        // five entries.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picker/document/8")));
        assertEquals("Copied file is empty", ShadowToast.getTextOfLatestToast());
        assertEquals(5, names(activity).length);

        // Any other id falls back to the name built from the id, here "9.mp4".
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picker/document/9")));
        assertEquals("Imported: 9.mp4", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Makes the package manager resolve the given action to an activity, so the screen treats that
     * system screen as available.
     */
    private static void handles(String action, String activityName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.wallpaper.livepicker";
        info.activityInfo.name = activityName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }

    @Test
    public void applyStoresTheSelectionAndAsksTheSystemForItsService() throws Exception {
        File clip = imported(context, "clip.mp4");
        SettingsActivity activity = open();
        // With neither system action resolvable, apply falls back to ApplyWallpaperActivity,
        // passing the MiniColoredLights component as a flattened string.
        choose(activity, 4, "Apply");
        assertEquals(clip.getAbsolutePath(), prefs.getString("selected_video", null));
        Intent fallback = shadowOf(activity).getNextStartedActivity();
        assertEquals(ApplyWallpaperActivity.class.getName(), fallback.getComponent().getClassName());
        assertEquals(new ComponentName(context, VideoWallpaperService_MiniColoredLights.class).flattenToString(),
                fallback.getStringExtra("component"));

        // Once the chooser action resolves, apply starts the chooser instead.
        handles(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, "Chooser");
        choose(activity, 0, "Apply");
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        // With the change action also resolvable, apply prefers it. Row 1, Night Sky, stores its
        // mid-resolution video and names the NightSky service.
        handles(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, "Change");
        choose(activity, 1, "Apply");
        assertEquals("res:mfit_free_mid_720x1280", prefs.getString("selected_video", null));
        Intent change = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, change.getAction());
        assertEquals(new ComponentName(context, VideoWallpaperService_NightSky.class),
                change.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        // Emptying the file makes it unusable. Apply then refuses with a toast, keeps the earlier
        // selection and starts nothing.
        Files.write(clip.toPath(), new byte[0]);
        choose(activity, 4, "Apply");
        assertEquals("Cannot apply: file missing or unreadable", ShadowToast.getTextOfLatestToast());
        assertEquals("res:mfit_free_mid_720x1280", prefs.getString("selected_video", null));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deleteRemovesAnImportedWallpaperAfterConfirmation() throws Exception {
        File clip = imported(context, "clip.mp4");
        // Adds the file to the importer's index, so the test can check that deletion removes its
        // entry.
        WallpaperImporter.addToIndex(clip.getParentFile(), "clip.mp4", "clip.mp4");
        prefs.edit().putString("selected_video", clip.getAbsolutePath()).commit();
        RotationManager.saveSelection(context, Arrays.asList("res:mfit_free_low_360x640", clip.getAbsolutePath()));
        SettingsActivity activity = open();
        // Bundled rows offer no Delete option; a null option only reads the offered labels.
        assertFalse(Arrays.asList(choose(activity, 0, null)).contains("Delete"));

        choose(activity, 4, "Delete");
        // Nothing is deleted until the confirm dialog's positive button is clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WallpaperHost.idle();
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(clip.exists());
        // Afterwards the index holds an empty JSON array. The selection is cleared, rotation keeps
        // only the bundled path, and the list is back to four rows.
        assertEquals("[]", new String(Files.readAllBytes(new File(clip.getParentFile(), "index.json").toPath())));
        assertNull(prefs.getString("selected_video", null));
        assertEquals(Collections.singletonList("res:mfit_free_low_360x640"), RotationManager.getSelectedPaths(context));
        assertEquals(4, names(activity).length);
    }

    @Test
    public void addToCycleAddsAWallpaperOnce() {
        SettingsActivity activity = open();
        choose(activity, 2, "Add to Cycle");
        // Adding the same wallpaper twice leaves a single entry in the cycle; row 2 is the
        // high-resolution video.
        choose(activity, 2, "Add to Cycle");
        assertEquals("Added to cycle", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("res:mfit_free_high_1080x1920"), RotationManager.getSelectedPaths(context));
    }
}

/*
 * Builds a settings screen in code that lists bundled wallpaper entries and imported video files,
 * and lets the user apply, preview, add to a rotation cycle or delete each one. loadList rebuilds
 * two parallel lists from four bundled "res:" ids, followed by video files from the importer's
 * directory sorted by name, and a row's position indexes both lists. The applied path is stored
 * under "selected_video" in the "VideoLiveWallpaper" preferences, and loadList reads it back to
 * check the matching row. Imports return through onActivityResult after the document picker, while
 * deletions and cycle additions call RotationManager.onLibraryChanged.
 */
package net.galvomex.livewallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class SettingsActivity extends Activity {

    /**
     * Name of the preference file behind every read and write of "selected_video" in this class.
     */
    private static final String PREFS_NAME = "VideoLiveWallpaper";
    /**
     * Request code that onActivityResult checks to recognise results coming back from the document
     * picker.
     */
    private static final int REQ_OPEN = 101;

    /**
     * pathList and nameList are kept index-aligned: loadList clears and refills them together, and
     * an item click reads both at the same position. Each path is either "res:" plus a bundled id
     * or an absolute file path.
     */
    private List<String> pathList = new ArrayList<>();
    private List<String> nameList = new ArrayList<>();

    private ListView lv;
    private Button refreshBtn;
    private TextView rotationStatus;
    private Button rotationBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The whole screen is built in code; no layout resource is inflated.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        // Header with back button and title
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        Button back = new Button(this);
        back.setText("Back");
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        TextView title = new TextView(this);
        title.setText("Settings");
        title.setTextSize(18);
        title.setPadding(12, 8, 0, 8);
        header.addView(back);
        header.addView(title);

        root.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        lv = new ListView(this);

        Button importBtn = new Button(this);
        importBtn.setText("IMPORT DOWNLOADED WALLPAPER");
        importBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to openable documents of
                // a video MIME type. startActivityForResult throws if no app handles the intent,
                // which is why the launch is wrapped in try/catch.
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("video/*");
                try { startActivityForResult(i, REQ_OPEN); } catch (Exception e) { Toast.makeText(SettingsActivity.this, "Unable to open document picker", Toast.LENGTH_LONG).show(); }
            }
        });

        refreshBtn = new Button(this);
        refreshBtn.setText("REFRESH WALLPAPERS");
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Rescans the bundled ids and the import directory, so files added or removed
                // outside this screen show up.
                loadList(lv);
                Toast.makeText(SettingsActivity.this, "Wallpaper library refreshed", Toast.LENGTH_SHORT).show();
            }
        });

        rotationStatus = new TextView(this);
        rotationStatus.setText("AUTOMATIC WALLPAPER ROTATION\nOpen the playlist editor to add multiple wallpapers to a cycle.");
        rotationStatus.setPadding(0, 12, 0, 8);

        rotationBtn = new Button(this);
        rotationBtn.setText("OPEN PLAYLIST EDITOR / ADD TO CYCLE");
        rotationBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, RotationActivity.class));
            }
        });

        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A height of 0 with weight 1 makes the list fill whatever vertical space the buttons
        // leave.
        LinearLayout.LayoutParams lvLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);

        root.addView(importBtn, btnLp);
        root.addView(refreshBtn, btnLp);
        root.addView(rotationStatus, btnLp);
        root.addView(rotationBtn, btnLp);
        root.addView(lv, lvLp);

        setContentView(root);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Remove any stored audio toggle; audio is not changed from this screen
        prefs.edit().remove("play_audio").apply();

        // On first start the list is loaded here and again in onResume, which runs right after
        // onCreate.
        loadList(lv);

        lv.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both lists are safe to index by position because the adapter is backed by
                // nameList, which loadList fills in the same order as pathList.
                final String path = pathList.get(position);
                final String name = nameList.get(position);
                showItemOptions(path, name, position);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads when the user returns from the picker, preview or playlist editor, so the
        // checked row and the file list stay current. The null checks protect against onResume
        // running before the views exist.
        if (lv != null) loadList(lv);
        if (rotationStatus != null) {
            rotationStatus.setText("AUTOMATIC WALLPAPER ROTATION\nOpen the playlist editor to add multiple wallpapers to a cycle.");
        }
    }

    private void loadList(ListView listView) {
        // Both lists are cleared first so repeated calls do not append duplicate rows.
        pathList.clear();
        nameList.clear();

        // bundled free resource entries
        try {
            String[] ids = {"mfit_free_low_360x640","mfit_free_mid_720x1280","mfit_free_high_1080x1920","mfit_free_ultra_high_1440x2560"};
            for (String id : ids) {
                // getIdentifier returns 0 when no string resource has that name, and the row then
                // shows the raw id. The stored path is "res:" plus the id either way.
                int resId = getResources().getIdentifier(id, "string", getPackageName());
                String display = resId != 0 ? getString(resId) : id;
                nameList.add(display);
                pathList.add("res:" + id);
            }
        } catch (Exception e) {}

        // imported library
        try {
            File dir = WallpaperImporter.getWallpapersDir(SettingsActivity.this);
            // Matches extensions without regard to case, so "Clip.MP4" is accepted. listFiles
            // returns null when the directory is missing or cannot be read, which the null check
            // below handles.
            File[] files = dir.listFiles(new FilenameFilter() { public boolean accept(File d, String name) { String n = name.toLowerCase(); return n.endsWith(".mp4") || n.endsWith(".mkv") || n.endsWith(".webm"); } });
            if (files != null) {
                // Sorts by name without regard to case, so "beach.mp4" comes before "City.mp4".
                Arrays.sort(files, new Comparator<File>() { public int compare(File o1, File o2) { return o1.getName().compareToIgnoreCase(o2.getName()); } });
                // The " (My)" suffix only changes the label; the stored path stays the plain
                // absolute path.
                for (File f : files) { pathList.add(f.getAbsolutePath()); nameList.add(f.getName() + " (My)"); }
            }
        } catch (Exception e) {}

        // A fresh adapter wraps nameList on each reload. The single-choice row layout shows a
        // radio mark on the checked item.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, nameList);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);

        // mark current selected
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String current = prefs.getString("selected_video", null);
            if (current != null) {
                // indexOf needs an exact string match. A stored path that is no longer listed, for
                // example a deleted file, leaves no row checked.
                int idx = pathList.indexOf(current);
                if (idx >= 0) listView.setItemChecked(idx, true);
            }
        } catch (Exception e) {}
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        // Cancelled picks and results without data are ignored silently.
        if (req == REQ_OPEN && result == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                WallpaperImporter.Result r = WallpaperImporter.importFromUri(SettingsActivity.this, uri);
                // A successful import and an already-present file both count as success, and both
                // reload the list. On failure the importer's message is shown, or a generic text
                // if no Result came back.
                if (r != null && r.success) {
                    Toast.makeText(SettingsActivity.this, r.alreadyExists ? "Already downloaded: " + r.file.getName() : "Imported: " + r.file.getName(), Toast.LENGTH_SHORT).show();
                    loadList(lv);
                } else {
                    Toast.makeText(SettingsActivity.this, r != null ? r.message : "Import failed", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void showItemOptions(final String path, final String name, final int position) {
        boolean isResource = path != null && path.startsWith("res:");
        boolean isImported = false;
        // The Delete option is shown only for paths whose absolute form contains "MFITWallpapers".
        try { File p = new File(path); isImported = p.getAbsolutePath().contains("MFITWallpapers"); } catch (Exception e) {}

        final CharSequence[] items;
        if (isImported) {
            List<CharSequence> list = new ArrayList<>();
            list.add("Apply");
            list.add("Add to Cycle");
            list.add("Preview");
            list.add("Delete");
            list.add("Cancel");
            items = list.toArray(new CharSequence[0]);
        } else {
            List<CharSequence> list = new ArrayList<>();
            list.add("Apply");
            list.add("Add to Cycle");
            list.add("Preview");
            list.add("Cancel");
            items = list.toArray(new CharSequence[0]);
        }

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(name);
        b.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The choice is matched by label rather than by index because the two menus differ
                // in length. "Cancel" matches no branch, and tapping it only closes the dialog.
                String sel = items[which].toString();
                if (sel.equals("Apply")) {
                    applySelected(path);
                } else if (sel.equals("Add to Cycle")) {
                    addToCycle(path);
                } else if (sel.equals("Preview")) {
                    Intent i = new Intent(SettingsActivity.this, PreviewActivity.class);
                    i.putExtra("path", path);
                    startActivity(i);
                } else if (sel.equals("Delete")) {
                    confirmAndDelete(path);
                }
            }
        });
        b.show();
    }

    private void applySelected(final String path) {
        if (path == null) {
            return;
        }

        // Bundled entries are stored without checks. A file path is stored only if the file
        // exists, is readable and is not empty.
        if (path.startsWith("res:")) {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            prefs.edit().putString("selected_video", path).apply();
        } else {
            File f = new File(path);
            if (!f.exists() || !f.canRead() || f.length() == 0) {
                Toast.makeText(SettingsActivity.this, "Cannot apply: file missing or unreadable", Toast.LENGTH_LONG).show();
                return;
            }
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            prefs.edit().putString("selected_video", path).apply();
        }

        // Tries three launches in order: the system screen for this specific live wallpaper
        // component, then the generic live wallpaper chooser, then the in-app
        // ApplyWallpaperActivity with the flattened component name. Each resolveActivity check
        // skips an intent that no app can handle.
        try {
            final ComponentName comp = resolveWallpaperComponent(path);
            Intent i = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            i.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, comp);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (i.resolveActivity(getPackageManager()) != null) {
                startActivity(i);
                return;
            }
            Intent chooser = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (chooser.resolveActivity(getPackageManager()) != null) {
                startActivity(chooser);
                return;
            }
            Intent fallback = new Intent(SettingsActivity.this, ApplyWallpaperActivity.class);
            fallback.putExtra("component", comp.flattenToString());
            startActivity(fallback);
        } catch (Exception e) {
            Toast.makeText(SettingsActivity.this, "Unable to launch wallpaper preview: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps each bundled id to its own service class. Imported files and unknown ids fall back to
     * the MiniColoredLights service. For example, "res:mfit_free_high_1080x1920" loses its prefix
     * and selects the Path service.
     */
    private ComponentName resolveWallpaperComponent(String path) {
        if (path == null || !path.startsWith("res:")) {
            return new ComponentName(getPackageName(), VideoWallpaperService_MiniColoredLights.class.getName());
        }
        // 4 is the length of the "res:" prefix.
        String resId = path.substring(4);
        if ("mfit_free_low_360x640".equals(resId)) {
            return new ComponentName(getPackageName(), VideoWallpaperService_MiniColoredLights.class.getName());
        }
        if ("mfit_free_mid_720x1280".equals(resId)) {
            return new ComponentName(getPackageName(), VideoWallpaperService_NightSky.class.getName());
        }
        if ("mfit_free_high_1080x1920".equals(resId)) {
            return new ComponentName(getPackageName(), VideoWallpaperService_Path.class.getName());
        }
        if ("mfit_free_ultra_high_1440x2560".equals(resId)) {
            return new ComponentName(getPackageName(), VideoWallpaperService_SpiralGalaxy.class.getName());
        }
        return new ComponentName(getPackageName(), VideoWallpaperService_MiniColoredLights.class.getName());
    }

    /**
     * Runs the same file checks as applySelected before a non-bundled path can join the cycle.
     */
    private void addToCycle(String path) {
        if (path == null) {
            return;
        }
        if (!path.startsWith("res:")) {
            File f = new File(path);
            if (!f.exists() || !f.canRead() || f.length() == 0) {
                Toast.makeText(SettingsActivity.this, "Cannot add to cycle: file missing or unreadable", Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Copies the saved selection into a mutable list. A path that is already present is not
        // saved again, but the toast still appears.
        List<String> selected = new ArrayList<>(RotationManager.getSelectedPaths(this));
        if (!selected.contains(path)) {
            selected.add(path);
            RotationManager.saveSelection(this, selected);
            RotationManager.onLibraryChanged(this);
        }
        Toast.makeText(SettingsActivity.this, "Added to cycle", Toast.LENGTH_SHORT).show();
    }

    /**
     * The file is removed only after the user confirms with the positive button.
     */
    private void confirmAndDelete(final String path) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("Delete wallpaper");
        b.setMessage("Delete this imported wallpaper? This will remove the local file.");
        b.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Only the file name is passed to the importer, not the full path.
                    String filename = new File(path).getName();
                    boolean ok = WallpaperImporter.deleteImportedFile(SettingsActivity.this, filename);
                    if (ok) {
                        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                        String current = prefs.getString("selected_video", null);
                        // Clears the stored selection when it points at the file just deleted, so
                        // the preferences do not keep a missing path.
                        if (current != null && current.equals(path)) {
                            prefs.edit().remove("selected_video").apply();
                        }
                        // Notifies RotationManager after each successful delete; this method does
                        // not edit the cycle selection itself.
                        RotationManager.onLibraryChanged(SettingsActivity.this);
                        Toast.makeText(SettingsActivity.this, "Deleted", Toast.LENGTH_SHORT).show();
                        loadList(lv);
                    } else {
                        Toast.makeText(SettingsActivity.this, "Delete failed", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(SettingsActivity.this, "Delete error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
        // A null listener makes Cancel simply close the dialog.
        b.setNegativeButton("Cancel", null);
        b.show();
    }
}

/*
 * Lets the user pick which wallpapers take part in rotation and set the interval, order,
 * end-of-video switching and on/off state, writing each settings change through RotationManager,
 * which holds the stored state. The list combines four built-in resource entries with files
 * returned by WallpaperImporter. onCreate wires views and listeners, then loadWallpapers rebuilds
 * the items list and its rows from the stored selected paths, and syncControlsFromState pushes
 * stored state back into the controls; onResume repeats both steps. Each item's checked flag is
 * the in-memory selection, which persistSelection collects and saves. The updatingUi flag is held
 * while code itself changes controls, so the switch, spinner and checkbox listeners do not write
 * those changes back.
 */
package net.galvomex.livewallpaper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RotationActivity extends Activity {
    private static final String TAG = "RotationActivity";

    /**
     * One list row: path is the key kept in the stored selection ("res:" plus the resource name
     * for built-ins, the absolute path for imports), checked is the selection that gets saved, and
     * checkBox and rowView point at the inflated row so Select All and Clear All can update it.
     */
    private static final class WallpaperItem {
        String path;
        String name;
        Bitmap thumbnail;
        boolean checked;
        CheckBox checkBox;
        View rowView;
    }

    /**
     * Rebuilt on every loadWallpapers call in display order, built-ins first and then imported
     * files.
     */
    private final ArrayList<WallpaperItem> items = new ArrayList<>();
    private LinearLayout wallpaperContainer;
    private Spinner intervalSpinner;
    private Spinner orderSpinner;
    private Button startStopButton;
    private Button addToCycleButton;
    private TextView statusView;
    private TextView selectedCountView;
    private Switch enableSwitch;
    private Switch endOfVideoSwitch;
    /**
     * Listeners return early while this is true, so setChecked and setSelection calls made by this
     * class do not persist values or start a chain of saves.
     */
    private boolean updatingUi = false;

    /**
     * Parallel to intervalLabels: a spinner position indexes both arrays, so position 2 means 15 *
     * 60_000 = 900_000 ms, shown as "15 MINUTES".
     */
    private final long[] intervalValues = new long[]{
            60_000L,
            5 * 60_000L,
            15 * 60_000L,
            30 * 60_000L,
            60 * 60_000L,
            2 * 60 * 60_000L,
            6 * 60 * 60_000L,
            12 * 60 * 60_000L,
            24 * 60 * 60_000L
    };

    private final String[] intervalLabels = new String[]{
            "1 MINUTE",
            "5 MINUTES",
            "15 MINUTES",
            "30 MINUTES",
            "60 MINUTES",
            "2 HOURS",
            "6 HOURS",
            "12 HOURS",
            "24 HOURS"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Configure full-bleed window and handle system bar insets
        try {
            // setDecorFitsSystemWindows only exists from API 30, so NoSuchMethodError is caught
            // too and older platforms keep their default window fitting.
            getWindow().setDecorFitsSystemWindows(false);
        } catch (Exception | NoSuchMethodError e) {
            Log.w(TAG, "Unable to disable decor fitting", e);
        }
        setContentView(R.layout.activity_rotation);
        final View rootScroll = findViewById(R.id.rotation_scroll);
        // Padding is set to the inset values, so a repeated dispatch does not pad again.
        rootScroll.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Padding starts at zero, so null insets clear the padding instead of leaving an
                // old value.
                int left = 0, top = 0, right = 0, bottom = 0;
                if (insets != null) {
                    // API 30 and later read typed system-bar insets; older versions use the
                    // per-side system window inset getters.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Insets sb = insets.getInsets(WindowInsets.Type.systemBars());
                        left = sb.left;
                        top = sb.top;
                        right = sb.right;
                        bottom = sb.bottom;
                    } else {
                        left = insets.getSystemWindowInsetLeft();
                        top = insets.getSystemWindowInsetTop();
                        right = insets.getSystemWindowInsetRight();
                        bottom = insets.getSystemWindowInsetBottom();
                    }
                }
                v.setPadding(left, top, right, bottom);
                // The insets are returned as received, not consumed.
                return insets;
            }
        });
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController ctrl = getWindow().getInsetsController();
                if (ctrl != null) {
                    // Hidden system bars reappear transiently on swipe
                    ctrl.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to configure system bars behavior", e);
        }

        statusView = findViewById(R.id.rotation_status);
        selectedCountView = findViewById(R.id.rotation_selected_count);
        enableSwitch = findViewById(R.id.rotation_enabled_switch);
        intervalSpinner = findViewById(R.id.rotation_interval_spinner);
        orderSpinner = findViewById(R.id.rotation_order_spinner);
        startStopButton = findViewById(R.id.rotation_start_stop_button);
        endOfVideoSwitch = findViewById(R.id.rotation_end_of_video_switch);
        wallpaperContainer = findViewById(R.id.rotation_wallpaper_container);
        final Button selectAllButton = findViewById(R.id.rotation_select_all_button);
        final Button clearAllButton = findViewById(R.id.rotation_clear_all_button);
        addToCycleButton = findViewById(R.id.rotation_add_to_cycle_button);
        final Button closeButton = findViewById(R.id.rotation_close_button);

        ArrayAdapter<String> intervalAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Arrays.asList(intervalLabels));
        intervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        intervalSpinner.setAdapter(intervalAdapter);

        ArrayAdapter<String> orderAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Arrays.asList("SEQUENTIAL", "RANDOM"));
        orderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        orderSpinner.setAdapter(orderAdapter);

        // Initial values come from stored state; order maps ORDER_RANDOM to position 1 and any
        // other value to 0, matching the order of the order adapter's list.
        intervalSpinner.setSelection(indexForInterval(RotationManager.load(this).intervalMs));
        orderSpinner.setSelection(RotationManager.ORDER_RANDOM.equals(RotationManager.load(this).order) ? 1 : 0);
        enableSwitch.setChecked(RotationManager.load(this).enabled);
        endOfVideoSwitch.setChecked(RotationManager.isAdvanceOnEnd(this));
        endOfVideoSwitch.setText("CYCLE WHEN WALLPAPER ENDS");

        intervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes intervalValues; onLibraryChanged is only called while rotation
                // is enabled, and the status text is rebuilt in either case.
                if (updatingUi || !intervalSpinner.isEnabled()) return;
                RotationManager.setInterval(RotationActivity.this, intervalValues[position]);
                if (RotationManager.isRotationEnabled(RotationActivity.this)) {
                    RotationManager.onLibraryChanged(RotationActivity.this);
                }
                refreshStatus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        orderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 is RANDOM, any other position SEQUENTIAL; unlike the interval
                // listener there is no isEnabled check here.
                if (updatingUi) return;
                RotationManager.setOrder(RotationActivity.this, position == 1 ? RotationManager.ORDER_RANDOM : RotationManager.ORDER_SEQUENTIAL);
                if (RotationManager.isRotationEnabled(RotationActivity.this)) {
                    RotationManager.onLibraryChanged(RotationActivity.this);
                }
                refreshStatus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        endOfVideoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (updatingUi) return;
                // Unlike the interval and order listeners, this always calls onLibraryChanged,
                // then resyncs so the interval spinner is enabled or disabled and reset to match.
                RotationManager.setAdvanceOnEnd(RotationActivity.this, isChecked);
                RotationManager.onLibraryChanged(RotationActivity.this);
                syncControlsFromState();
            }
        });

        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (updatingUi) return;
                if (isChecked) {
                    // Starting needs at least two checked items; otherwise the switch is turned
                    // back off with updatingUi set, because without the flag this listener would
                    // run again with false and call stopRotation.
                    if (!canStartRotation()) {
                        updatingUi = true;
                        enableSwitch.setChecked(false);
                        updatingUi = false;
                        Toast.makeText(RotationActivity.this, "Select at least two wallpapers", Toast.LENGTH_LONG).show();
                        return;
                    }
                    RotationManager.startRotation(RotationActivity.this);
                } else {
                    RotationManager.stopRotation(RotationActivity.this);
                }
                // Rereads stored state so the switch, button and status match what RotationManager
                // actually saved.
                syncControlsFromState();
            }
        });

        startStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button decides by the stored enabled flag, not by the switch, and applies
                // the same two-wallpaper rule before starting.
                if (RotationManager.isRotationEnabled(RotationActivity.this)) {
                    RotationManager.stopRotation(RotationActivity.this);
                } else {
                    if (!canStartRotation()) {
                        Toast.makeText(RotationActivity.this, "Select at least two wallpapers", Toast.LENGTH_LONG).show();
                        return;
                    }
                    RotationManager.startRotation(RotationActivity.this);
                }
                syncControlsFromState();
            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag silences every row's checkbox listener, so the selection is saved once
                // by persistSelection after the loop rather than once per row.
                updatingUi = true;
                for (WallpaperItem item : items) {
                    item.checked = true;
                    if (item.checkBox != null) item.checkBox.setChecked(true);
                }
                updatingUi = false;
                persistSelection();
            }
        });

        clearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatingUi = true;
                for (WallpaperItem item : items) {
                    item.checked = false;
                    if (item.checkBox != null) item.checkBox.setChecked(false);
                }
                updatingUi = false;
                persistSelection();
            }
        });

        addToCycleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the current checked set again, although each row toggle already saves it,
                // then confirms with a toast.
                persistSelection();
                Toast.makeText(RotationActivity.this, "Playlist applied", Toast.LENGTH_SHORT).show();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loadWallpapers();
        syncControlsFromState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first launch onCreate and onResume both run, so the list is built twice; later
        // resumes pick up changed files and stored state.
        loadWallpapers();
        syncControlsFromState();
    }

    private void loadWallpapers() {
        // Read before clearing so each new item's checked flag is restored from storage; a stored
        // path with no matching built-in or file gets no row.
        List<String> selectedPaths = RotationManager.getSelectedPaths(this);
        items.clear();
        if (wallpaperContainer != null) {
            wallpaperContainer.removeAllViews();
        }

        // Add built-in free wallpapers by resource name
        String[] builtins = new String[]{
                "mfit_free_low_360x640",
                "mfit_free_mid_720x1280",
                "mfit_free_high_1080x1920",
                "mfit_free_ultra_high_1440x2560"
        };
        for (String id : builtins) {
            WallpaperItem builtin = new WallpaperItem();
            // The "res:" prefix tells built-ins apart from file paths in the stored selection.
            builtin.path = "res:" + id;
            // Looks up a string resource with the same name for the display name; 0 means none was
            // found, and the raw name is shown instead.
            int resId = getResources().getIdentifier(id, "string", getPackageName());
            builtin.name = resId != 0 ? getString(resId) : id;
            builtin.checked = selectedPaths.contains(builtin.path);
            builtin.thumbnail = null;
            items.add(builtin);
            if (wallpaperContainer != null) {
                wallpaperContainer.addView(createWallpaperRow(builtin));
            }
        }

        // Add user imports
        List<File> files = WallpaperImporter.listWallpaperFiles(this);
        for (File file : files) {
            WallpaperItem item = new WallpaperItem();
            item.path = file.getAbsolutePath();
            item.name = file.getName();
            item.checked = selectedPaths.contains(item.path);
            // Decoded on the calling thread for each file; a null result makes the row show the
            // gallery icon.
            item.thumbnail = loadThumbnail(file);
            items.add(item);
            if (wallpaperContainer != null) {
                wallpaperContainer.addView(createWallpaperRow(item));
            }
        }
        refreshSelectedCount();
    }

    /**
     * Builds the selection from the items' checked flags in list order, not from the checkboxes,
     * then notifies RotationManager and refreshes the count and status.
     */
    private void persistSelection() {
        ArrayList<String> selected = new ArrayList<>();
        for (WallpaperItem item : items) {
            if (item.checked) {
                selected.add(item.path);
            }
        }
        RotationManager.saveSelection(this, selected);
        RotationManager.onLibraryChanged(this);
        refreshSelectedCount();
        refreshStatus();
    }

    /**
     * Loads state once and writes it into the controls under updatingUi, so their listeners do not
     * save the same values back.
     */
    private void syncControlsFromState() {
        RotationManager.State state = RotationManager.load(this);
        updatingUi = true;
        enableSwitch.setChecked(state.enabled);
        intervalSpinner.setSelection(indexForInterval(state.intervalMs));
        orderSpinner.setSelection(RotationManager.ORDER_RANDOM.equals(state.order) ? 1 : 0);
        endOfVideoSwitch.setChecked(state.advanceOnEnd);
        // With advance-on-end the interval has no effect, so the spinner is disabled and reset to
        // its first entry; the Spinner reports that reset after layout, when updatingUi is false
        // again, so the interval listener ignores a disabled spinner to keep it from being saved.
        intervalSpinner.setEnabled(!state.advanceOnEnd);
        if (state.advanceOnEnd) {
            intervalSpinner.setSelection(0);
        }
        // Also set in refreshStatus; kept here so the label changes together with the switch.
        startStopButton.setText(state.enabled ? "STOP ROTATION" : "START ROTATION");
        updatingUi = false;
        refreshStatus();
        refreshSelectedCount();
    }

    /**
     * Rotation shows ON only when enabled and the stored selection has at least two paths; the
     * count line uses the in-memory checked items, which can differ from the stored list size.
     */
    private void refreshStatus() {
        RotationManager.State state = RotationManager.load(this);
        StringBuilder builder = new StringBuilder();
        builder.append(state.enabled && state.selectedPaths.size() >= 2 ? "ROTATION: ON" : "ROTATION: OFF");
        builder.append('\n');
        builder.append(countSelected()).append(" WALLPAPERS\n");
        // With advanceOnEnd this appends the end-of-wallpaper phrase and then an empty string;
        // otherwise it appends "EVERY " and the interval label, for example "EVERY 15 MINUTES".
        builder.append(state.advanceOnEnd ? "SWITCH: WHEN WALLPAPER ENDS" : "EVERY ").append(state.advanceOnEnd ? "" : labelForInterval(state.intervalMs));
        builder.append("\nORDER: ").append(state.order);
        statusView.setText(builder.toString());
        startStopButton.setText(state.enabled ? "STOP ROTATION" : "START ROTATION");
        refreshSelectedCount();
    }

    /**
     * Counts the in-memory checked flags, so it reflects ticks that have been made even if nothing
     * else has been saved.
     */
    private boolean canStartRotation() {
        int selectedCount = 0;
        for (WallpaperItem item : items) {
            if (item.checked) {
                selectedCount++;
            }
        }
        return selectedCount >= 2;
    }

    private void refreshSelectedCount() {
        if (selectedCountView != null) {
            selectedCountView.setText("SELECTED FOR ROTATION: " + countSelected());
        }
    }

    private int countSelected() {
        int count = 0;
        for (WallpaperItem item : items) {
            if (item.checked) {
                count++;
            }
        }
        return count;
    }

    /**
     * A non-positive interval is replaced by RotationManager.DEFAULT_INTERVAL_MS before the
     * lookup; a value not in the table, such as 600_000 ms, falls back to index 0.
     */
    private int indexForInterval(long intervalMs) {
        if (intervalMs <= 0L) {
            intervalMs = RotationManager.DEFAULT_INTERVAL_MS;
        }
        for (int i = 0; i < intervalValues.length; i++) {
            if (intervalValues[i] == intervalMs) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Because indexForInterval falls back to 0, an interval missing from the table is labelled "1
     * MINUTE".
     */
    private String labelForInterval(long intervalMs) {
        int index = indexForInterval(intervalMs);
        if (index >= 0 && index < intervalLabels.length) {
            return intervalLabels[index];
        }
        return intervalLabels[0];
    }

    /**
     * Inflates without attaching to the container, because loadWallpapers adds the row itself; the
     * item keeps its checkbox and row for later bulk updates.
     */
    private View createWallpaperRow(final WallpaperItem item) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.rotation_wallpaper_row, wallpaperContainer, false);
        ImageView thumbnail = view.findViewById(R.id.rotation_row_thumbnail);
        TextView name = view.findViewById(R.id.rotation_row_name);
        CheckBox checkBox = view.findViewById(R.id.rotation_row_check);
        item.checkBox = checkBox;
        item.rowView = view;
        name.setText(item.name);
        if (item.thumbnail != null) {
            thumbnail.setImageBitmap(item.thumbnail);
        } else {
            thumbnail.setImageResource(android.R.drawable.ic_menu_gallery);
        }
        // The listener is removed before the initial setChecked, so restoring the stored state
        // does not call persistSelection.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(item.checked);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (updatingUi) return;
                item.checked = isChecked;
                persistSelection();
            }
        });
        // A tap anywhere on the row clicks the checkbox, which toggles it and runs the checkbox
        // listener above.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!updatingUi) {
                    checkBox.performClick();
                }
            }
        });
        return view;
    }

    /**
     * Takes the sync frame nearest time 0; frames wider than 240 px are scaled to 160 px wide with
     * the same aspect ratio, so 1080x1920 gives 160x284 (1920 * 160 / 1080 = 284.4, truncated),
     * and Math.max keeps the height at least 1. Narrower frames are returned as they are, and any
     * exception returns null.
     */
    private Bitmap loadThumbnail(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            Bitmap bitmap = retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (bitmap != null && bitmap.getWidth() > 240) {
                int targetWidth = 160;
                int targetHeight = Math.max(1, (int) (bitmap.getHeight() * ((float) targetWidth / bitmap.getWidth())));
                return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                // Release runs on every path, and an error while releasing is ignored so the frame
                // or null is still returned.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}

package net.galvomex.livewallpaper;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Utility for downloading and importing purchased wallpapers.
 * Wraps WallpaperImporter.importFromMfitDownloadUrl.
 */
public class PurchasedWallpaperDownloader {
    private static final String TAG = "PurchasedDownloader";

    public static class DownloadResult {
        public boolean success;
        public boolean alreadyExists;
        public String message;
        public File file;

        public DownloadResult(boolean success, String message, File file) {
            this(success, false, message, file);
        }

        public DownloadResult(boolean success, boolean alreadyExists, String message, File file) {
            this.success = success;
            this.alreadyExists = alreadyExists;
            this.message = message;
            this.file = file;
        }
    }

    /**
     * Download a purchased wallpaper and import it, without a source item.
     *
     * @param context Android context
     * @param downloadUrl The download URL
     * @param downloadToken The download token
     * @return DownloadResult with success/already-exists/failure state
     */
    public static DownloadResult downloadAndImport(Context context, String downloadUrl, String downloadToken) {
        return downloadAndImport(context, downloadUrl, downloadToken, null);
    }

    /**
     * Download a purchased wallpaper with an explicit download token.
     */
    public static DownloadResult downloadAndImport(Context context, String downloadUrl, String downloadToken, String sourceItem) {
        try {
            WallpaperImporter.Result result = WallpaperImporter.importFromMfitDownloadUrl(context, downloadUrl, downloadToken, sourceItem);
            return new DownloadResult(result.success, result.alreadyExists, result.message, result.file);
        } catch (Exception e) {
            Log.e(TAG, "Download failed", e);
            return new DownloadResult(false, e.getMessage(), null);
        }
    }
}

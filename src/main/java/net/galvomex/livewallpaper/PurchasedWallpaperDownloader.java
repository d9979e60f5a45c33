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

    /**
     * Plain holder with public mutable fields. The three-argument constructor sets alreadyExists
     * to false.
     */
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
     * Download a purchased wallpaper and import it, without a MIME type.
     *
     * @param context Android context
     * @param downloadUrl The download URL
     * @param suggestedFileName The suggested file name, as a Content-Disposition value
     * @return DownloadResult with success/already-exists/failure state
     */
    public static DownloadResult downloadAndImport(Context context, String downloadUrl, String suggestedFileName) {
        // Same as the four-argument form with a null MIME type.
        return downloadAndImport(context, downloadUrl, suggestedFileName, null);
    }

    /**
     * Download a purchased wallpaper with an explicit MIME type.
     */
    public static DownloadResult downloadAndImport(Context context, String downloadUrl, String suggestedFileName, String mimeType) {
        // Never lets an Exception escape. Any Exception from the importer becomes a failed result
        // carrying the exception message, which may be null, and no file.
        try {
            WallpaperImporter.Result result = WallpaperImporter.importFromMfitDownloadUrl(context, downloadUrl, suggestedFileName, mimeType);
            // Copies the importer's success, alreadyExists, message and file one to one.
            return new DownloadResult(result.success, result.alreadyExists, result.message, result.file);
        } catch (Exception e) {
            Log.e(TAG, "Download failed", e);
            return new DownloadResult(false, e.getMessage(), null);
        }
    }
}

/*
 * Copies video files into an app-specific wallpapers folder, either from a content URI or by HTTPS
 * download from one allowed host and path prefix, and keeps a JSON index of them. Both import
 * paths derive a display name, reduce it to a bare video file name, return early with
 * alreadyExists when that name is already present, stream the data into a ".part" temp file in the
 * same folder, and hand it to moveIntoPlace, which renames or copies it to its final name and
 * records it. The index, index.json in that folder, is an array of objects with file, displayName
 * and importedAt that is rewritten whole on each change, and ensureIndexEntry keeps one entry per
 * file name. Listing and deletion resolve the same folder through getWallpapersDir, and deletion
 * also drops the file's index entries. The import methods report failures in a Result instead of
 * throwing.
 */
package net.galvomex.livewallpaper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WallpaperImporter {
    private static final String TAG = "WallpaperImporter";
    public static final String SUBDIR = "MFITWallpapers";
    /**
     * Lives beside the videos, and the extension filter in listWallpaperFiles keeps it out of the
     * listing.
     */
    private static final String INDEX_FILE = "index.json";
    /**
     * isMfitWallpaperDownloadUrl compares the host ignoring case but matches the path prefix
     * case-sensitively.
     */
    private static final String MFIT_HOST = "downloads.example";
    private static final String MFIT_DOWNLOAD_PREFIX = "/wallpapers/downloads/";

    /**
     * success with alreadyExists true means nothing new was written and file points at the file
     * already in the folder; file is null on failure.
     */
    public static class Result {
        public boolean success;
        public boolean alreadyExists;
        public String message;
        public File file;

        public Result(boolean success, String message, File file) {
            this(success, false, message, file);
        }

        public Result(boolean success, boolean alreadyExists, String message, File file) {
            this.success = success;
            this.alreadyExists = alreadyExists;
            this.message = message;
            this.file = file;
        }
    }

    /**
     * Result of the pre-download check; rejectionReason is null when accepted, and the detected
     * name and extension may be null on rejection.
     */
    public static class DownloadDecision {
        public final boolean accepted;
        public final String detectedFileName;
        public final String detectedExtension;
        public final String rejectionReason;

        public DownloadDecision(
                boolean accepted,
                String detectedFileName,
                String detectedExtension,
                String rejectionReason) {
            this.accepted = accepted;
            this.detectedFileName = detectedFileName;
            this.detectedExtension = detectedExtension;
            this.rejectionReason = rejectionReason;
        }
    }

    /**
     * A null uri fails before the resolver is touched.
     */
    public static Result importFromUri(Context context, Uri uri) {
        if (uri == null) return new Result(false, "uri null", null);
        InputStream is = null;
        FileOutputStream fos = null;
        File tmp = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            String displayName = queryDisplayName(resolver, uri);
            // queryDisplayName never returns null, so a null here means nothing was left after
            // stripping directories and whitespace.
            String fileName = sanitizeVideoFileName(displayName);
            if (fileName == null) return new Result(false, "Unable to determine file name", null);

            File dir = getWallpapersDir(context);
            ensureDirectory(dir);

            File dest = new File(dir, fileName);
            // A name clash counts as a successful duplicate without comparing contents; the index
            // entry is still refreshed, which moves it to the end with a new importedAt, and index
            // errors are only logged.
            if (dest.exists()) {
                try {
                    ensureIndexEntry(dir, dest.getName(), displayName);
                } catch (Exception e) {
                    Log.w(TAG, "Index update failed", e);
                }
                return new Result(true, true, "Already downloaded: " + dest.getName(), dest);
            }

            // The temp file sits in the target folder so renameTo stays on one filesystem; "_tmp"
            // also keeps the prefix at least three characters as createTempFile requires, e.g.
            // "clip.mp4" gives "clip_tmp" plus random digits and ".part", which listWallpaperFiles
            // ignores.
            tmp = File.createTempFile(stripExtension(dest.getName()) + "_tmp", ".part", dir);
            is = resolver.openInputStream(uri);
            // A null stream is treated as failure, and the still-empty temp file is removed.
            if (is == null) {
                deleteQuietly(tmp);
                return new Result(false, "Unable to open input stream", null);
            }
            fos = new FileOutputStream(tmp);
            long written = copyStream(is, fos);
            fos.flush();
            // Both streams are closed before moveIntoPlace so the temp file is complete and not
            // held open during rename or copy; nulling them keeps the finally block from closing
            // them again.
            closeQuietly(fos);
            fos = null;
            closeQuietly(is);
            is = null;

            // Zero bytes copied is a failure, so empty sources never reach the folder.
            if (written <= 0) {
                deleteQuietly(tmp);
                return new Result(false, "Copied file is empty", null);
            }

            return moveIntoPlace(dir, tmp, dest, displayName);
        } catch (Exception e) {
            Log.e(TAG, "Import failed", e);
            deleteQuietly(tmp);
            return new Result(false, "Import exception: " + e.getMessage(), null);
        } finally {
            closeQuietly(is);
            closeQuietly(fos);
        }
    }

    /**
     * The URL must pass isMfitWallpaperDownloadUrl before any connection is opened.
     */
    public static Result importFromMfitDownloadUrl(Context context, String downloadUrl, String suggestedFileName, String mimeType) {
        if (!isMfitWallpaperDownloadUrl(downloadUrl)) {
            return new Result(false, "Unsupported MFIT download URL", null);
        }

        HttpURLConnection connection = null;
        InputStream is = null;
        OutputStream os = null;
        File tmp = null;
        try {
            URL url = new URL(downloadUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(true);
            // 15 seconds to connect, and 30 seconds per blocking read rather than for the whole
            // download.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "video/mp4,application/octet-stream,*/*");
            connection.connect();

            int responseCode = connection.getResponseCode();
            // Only 200 is accepted, so other 2xx codes such as 206 are rejected too.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return new Result(false, "HTTP " + responseCode, null);
            }

            String contentType = connection.getContentType();
            // A missing content type passes; otherwise it must begin with "application/" or
            // "video/", so "text/html" is rejected. The comparison is case-sensitive.
            if (contentType != null
                    && !contentType.startsWith("application/")
                    && !contentType.startsWith("video/")) {
                return new Result(false, "Unexpected content type: " + contentType, null);
            }

            // Name sources in order: the suggested name, the Content-Disposition header, then the
            // last URL path segment.
            String displayName = resolveDownloadFileName(
                    url,
                    suggestedFileName,
                    connection.getHeaderField("Content-Disposition"));
            String fileName = sanitizeVideoFileName(displayName);
            if (fileName == null) {
                return new Result(false, "Unable to determine download filename", null);
            }

            File dir = getWallpapersDir(context);
            ensureDirectory(dir);

            File dest = new File(dir, fileName);
            if (dest.exists()) {
                try {
                    ensureIndexEntry(dir, dest.getName(), displayName);
                } catch (Exception e) {
                    Log.w(TAG, "Index update failed", e);
                }
                return new Result(true, true, "Already downloaded: " + dest.getName(), dest);
            }

            tmp = File.createTempFile(stripExtension(dest.getName()) + "_tmp", ".part", dir);
            is = new BufferedInputStream(connection.getInputStream());
            os = new BufferedOutputStream(new FileOutputStream(tmp));
            long written = copyStream(is, os);
            os.flush();
            closeQuietly(os);
            os = null;
            closeQuietly(is);
            is = null;

            if (written <= 0) {
                deleteQuietly(tmp);
                return new Result(false, "Downloaded file was empty", null);
            }

            return moveIntoPlace(dir, tmp, dest, displayName);
        } catch (Exception e) {
            Log.e(TAG, "Download failed", e);
            deleteQuietly(tmp);
            return new Result(false, "Download failed: " + e.getMessage(), null);
        } finally {
            closeQuietly(is);
            closeQuietly(os);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Decides without any network access; the header name is not consulted, so only the suggested
     * name and the URL path feed the detected name.
     */
    public static DownloadDecision evaluateMfitWallpaperDownload(
            String downloadUrl,
            String suggestedFileName,
            String mimeType,
            long contentLength,
            String contentDisposition) {
        if (!isMfitWallpaperDownloadUrl(downloadUrl)) {
            return new DownloadDecision(false, null, null,
                    "Rejected: not a trusted MFIT wallpaper download route");
        }

        String detectedFileName = null;
        // If the URL cannot be built, detectedFileName stays null and the extension check below
        // rejects it.
        try {
            detectedFileName = resolveDownloadFileName(
                    new URL(downloadUrl),
                    suggestedFileName,
                    null);
        } catch (Exception ignored) {
        }

        String detectedExtension = getFileExtension(detectedFileName);
        // For example, a suggestion "attachment; filename=clip.mkv" gives "mkv" and is rejected
        // even when the URL itself ends in ".mp4".
        if (detectedExtension == null || !"mp4".equalsIgnoreCase(detectedExtension)) {
            return new DownloadDecision(false, detectedFileName, detectedExtension,
                    "Rejected: detected filename is not an MP4 download");
        }

        return new DownloadDecision(true, detectedFileName, detectedExtension, null);
    }

    public static boolean isMfitWallpaperDownloadUrl(String downloadUrl) {
        if (downloadUrl == null || !downloadUrl.startsWith("https://")) {
            return false;
        }

        try {
            Uri uri = Uri.parse(downloadUrl);
            if (uri == null) return false;

            String host = uri.getHost();
            String path = uri.getPath();
            return host != null
                    && path != null
                    && MFIT_HOST.equalsIgnoreCase(host)
                    && path.startsWith(MFIT_DOWNLOAD_PREFIX)
                    && path.toLowerCase().endsWith(".mp4");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * listFiles returns null when the folder does not exist, giving an empty list; the
     * case-insensitive extension filter drops index.json and ".part" files, and the result is
     * sorted by name ignoring case.
     */
    public static List<File> listWallpaperFiles(Context context) {
        File dir = getWallpapersDir(context);
        File[] files = dir.listFiles((d, name) -> {
            String lower = name.toLowerCase();
            return lower.endsWith(".mp4") || lower.endsWith(".mkv") || lower.endsWith(".webm");
        });
        if (files == null) return new ArrayList<>();
        List<File> result = new ArrayList<>();
        for (File f : files) {
            result.add(f);
        }
        Collections.sort(result, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        return result;
    }

    /**
     * Public entry to ensureIndexEntry that, unlike the import paths, lets its exceptions reach
     * the caller.
     */
    public static void addToIndex(File dir, String fileName, String displayName) throws Exception {
        ensureIndexEntry(dir, fileName, displayName);
    }

    /**
     * Returns false without touching the index when the file is absent; otherwise the index is
     * rewritten even if delete failed, and the return value reflects only the delete.
     */
    public static boolean deleteImportedFile(Context context, String fileName) {
        File dir = getWallpapersDir(context);
        File f = new File(dir, fileName);
        if (!f.exists()) return false;
        boolean deleted = f.delete();
        try {
            File index = new File(dir, INDEX_FILE);
            if (index.exists()) {
                String json = readFile(index);
                if (json != null && json.length() > 0) {
                    JSONArray arr = new JSONArray(json);
                    JSONArray filtered = new JSONArray();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        // optString yields "" for a missing key, so entries without a file are
                        // kept.
                        if (!obj.optString("file").equals(fileName)) {
                            filtered.put(obj);
                        }
                    }
                    writeText(index, filtered.toString(2));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to update index", e);
        }
        return deleted;
    }

    /**
     * getExternalFilesDir returns null when shared storage is unavailable, so the folder then
     * falls back to internal storage and its location can differ between calls.
     */
    public static File getWallpapersDir(Context context) {
        File base = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, SUBDIR);
    }

    /**
     * Checking dest again covers a file of that name appearing during the copy; the fresh temp
     * file is then discarded and the existing one reported.
     */
    private static Result moveIntoPlace(File dir, File tmp, File dest, String displayName) throws IOException {
        if (dest.exists()) {
            deleteQuietly(tmp);
            try {
                ensureIndexEntry(dir, dest.getName(), displayName);
            } catch (Exception e) {
                Log.w(TAG, "Index update failed", e);
            }
            return new Result(true, true, "Already downloaded: " + dest.getName(), dest);
        }

        // Fall back to copying when the temp file cannot be renamed
        if (!tmp.renameTo(dest)) {
            // Errors from the copy propagate to the caller's catch, which deletes the temp file.
            copyFile(tmp, dest);
            deleteQuietly(tmp);
        }
        // The video is already in place at this point, so an index failure is only logged and the
        // result is still success.
        try {
            ensureIndexEntry(dir, dest.getName(), displayName);
        } catch (Exception e) {
            Log.w(TAG, "Index update failed", e);
        }
        return new Result(true, false, "Downloaded: " + dest.getName(), dest);
    }

    /**
     * An unreadable or unparsable index starts a fresh array, dropping its old entries. Entries
     * with the same file name are removed and a new one appended, e.g. [a.mp4, b.mp4] updated for
     * a.mp4 becomes [b.mp4, a.mp4 with a new time]. A non-object element makes getJSONObject
     * throw, which callers catch and log.
     */
    private static void ensureIndexEntry(File dir, String fileName, String displayName) throws Exception {
        File index = new File(dir, INDEX_FILE);
        JSONArray arr = new JSONArray();
        if (index.exists()) {
            String json = readFile(index);
            if (json != null && json.length() > 0) {
                try {
                    arr = new JSONArray(json);
                } catch (Exception ignored) {
                    arr = new JSONArray();
                }
            }
        }
        JSONArray updated = new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            if (fileName.equals(obj.optString("file"))) {
                continue;
            }
            updated.put(obj);
        }
        JSONObject obj = new JSONObject();
        obj.put("file", fileName);
        obj.put("displayName", displayName);
        obj.put("importedAt", System.currentTimeMillis());
        updated.put(obj);
        writeText(index, updated.toString(2));
    }

    /**
     * Only DISPLAY_NAME is read; a blank or missing name falls back to the last path segment, e.g.
     * "video:42", and otherwise to a generated "imported_<millis>.mp4".
     */
    private static String queryDisplayName(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{
                    OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE
            }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx != -1) {
                    String name = cursor.getString(idx);
                    if (name != null && name.trim().length() > 0) {
                        return name;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to query display name", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        String last = uri.getLastPathSegment();
        if (last == null || last.trim().length() == 0) {
            last = "imported_" + System.currentTimeMillis() + ".mp4";
        }
        return last;
    }

    /**
     * Both the suggestion and the header go through the Content-Disposition parser, so a
     * suggestion counts only when it carries a filename or filename* part.
     */
    private static String resolveDownloadFileName(URL url, String suggestedFileName, String contentDisposition) {
        String fileName = extractFileNameFromContentDisposition(suggestedFileName);
        if (fileName == null) {
            fileName = extractFileNameFromContentDisposition(contentDisposition);
        }
        if (fileName == null) {
            // Gives the text after the last '/', e.g. "/wallpapers/downloads/sea.mp4" gives
            // "sea.mp4"; an empty path gives "" and the default below.
            fileName = new File(url.getPath()).getName();
        }
        if (fileName == null || fileName.trim().length() == 0) {
            fileName = "downloaded_wallpaper.mp4";
        }
        return fileName;
    }

    /**
     * Returns the lowercased text after the last dot, null when there is no dot or it is the last
     * character; "a.tar.gz" gives "gz" and ".mp4" gives "mp4".
     */
    private static String getFileExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) {
            return null;
        }
        return fileName.substring(dot + 1).toLowerCase();
    }

    /**
     * For `attachment; filename="sea view.mp4"` the "attachment" part has no '=' and is skipped,
     * and the next part yields "sea view.mp4"; parts with an empty key (eq == 0) are skipped too.
     */
    private static String extractFileNameFromContentDisposition(String contentDisposition) {
        if (contentDisposition == null || contentDisposition.trim().length() == 0) {
            return null;
        }

        String[] parts = contentDisposition.split(";");
        for (String part : parts) {
            String value = part.trim();
            int eq = value.indexOf('=');
            if (eq <= 0) {
                continue;
            }

            String key = value.substring(0, eq).trim().toLowerCase();
            String rawValue = value.substring(eq + 1).trim();
            // RFC 5987 form: charset'lang'value
            if (key.equals("filename*")) {
                // marker > 0 requires a non-empty charset, e.g. "UTF-8''sea%20view.mp4" leaves
                // "sea%20view.mp4", which decodes to "sea view.mp4"; URLDecoder also turns '+'
                // into a space.
                int marker = rawValue.indexOf("''");
                if (marker > 0) {
                    rawValue = rawValue.substring(marker + 2);
                }
            }
            // The first filename or filename* entry wins, whichever comes first in the header.
            // Quotes are removed, then percent-escapes of filename* are decoded; a plain filename
            // is kept as it is. If decoding fails, the undecoded text is returned.
            if (key.equals("filename") || key.equals("filename*")) {
                String fileName = rawValue.replace("\"", "");
                try {
                    if (key.equals("filename*")) {
                        fileName = URLDecoder.decode(fileName, StandardCharsets.UTF_8.name());
                    }
                } catch (Exception ignored) {
                }
                return fileName;
            }
        }

        return null;
    }

    /**
     * Keeps only the last path component, replaces \ / : * ? " < > | with '_' and collapses
     * whitespace; a non-video extension is swapped for ".mp4", so "clip.mov" becomes "clip.mp4",
     * "video:42" becomes "video_42.mp4" and ".hidden" becomes ".hidden.mp4".
     */
    private static String sanitizeVideoFileName(String fileName) {
        if (fileName == null) {
            return null;
        }

        String safe = new File(fileName).getName();
        safe = safe.replaceAll("[\\\\/:*?\"<>|]", "_");
        safe = safe.replaceAll("\\s+", " ").trim();
        if (safe.length() == 0) {
            return null;
        }

        String lower = safe.toLowerCase();
        if (lower.endsWith(".mp4") || lower.endsWith(".mkv") || lower.endsWith(".webm")) {
            return safe;
        }

        return stripExtension(safe) + ".mp4";
    }

    /**
     * dot > 0 leaves names that start with their only dot unchanged.
     */
    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            return name.substring(0, dot);
        }
        return name;
    }

    /**
     * Neither stream is closed here; the byte count lets callers reject empty copies.
     */
    private static long copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        long total = 0;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
            total += read;
        }
        return total;
    }

    private static void copyFile(File src, File dst) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new BufferedInputStream(new FileInputStream(src));
            os = new BufferedOutputStream(new FileOutputStream(dst));
            copyStream(is, os);
            os.flush();
        } finally {
            closeQuietly(is);
            closeQuietly(os);
        }
    }

    /**
     * The mkdirs result is not checked; a folder that could not be made makes the later temp-file
     * creation throw.
     */
    private static void ensureDirectory(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Replaces the whole file, since FileOutputStream opens it without append, writing UTF-8.
     */
    private static void writeText(File file, String content) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(content.getBytes(StandardCharsets.UTF_8));
            fos.flush();
        } finally {
            closeQuietly(fos);
        }
    }

    /**
     * Returns null on any error, and callers treat null like an empty index.
     */
    private static String readFile(File file) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            FileInputStream fis = new FileInputStream(file);
            try {
                byte[] buf = new byte[8192];
                int read;
                while ((read = fis.read(buf)) != -1) {
                    baos.write(buf, 0, read);
                }
            } finally {
                closeQuietly(fis);
            }
            return new String(baos.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null-safe, and the delete result is ignored.
     */
    private static void deleteQuietly(File file) {
        try {
            if (file != null && file.exists()) {
                file.delete();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Null-safe, so finally blocks can call it on streams already closed and set to null.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}

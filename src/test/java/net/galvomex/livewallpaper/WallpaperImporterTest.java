/*
 * Checks the static helpers that decide whether a link is a wallpaper download, name the file,
 * fetch it into the library, list the library and delete from it. The URL and naming checks are
 * pure calls. The import test fetches from a DownloadsHost serving a temporary folder over HTTPS
 * on loopback. The listing test writes files straight into the app's wallpapers directory.
 */
package net.galvomex.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import downloads.DownloadsHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperImporterTest {
    /**
     * The download route the importer accepts, on the host that the test HTTPS server answers for.
     */
    private static final String ROUTE = "https://downloads.example/wallpapers/downloads/";

    @Rule public TemporaryFolder hostFolder = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void onlyHttpsMp4LinksUnderTheDownloadsRouteAreTrusted() {
        // Accepted cases: a subfolder under the route, an upper-case .MP4, an upper-case host name
        // and an explicit port.
        assertTrue(WallpaperImporter.isMfitWallpaperDownloadUrl(ROUTE + "a/Clip.MP4"));
        assertTrue(WallpaperImporter.isMfitWallpaperDownloadUrl("https://DOWNLOADS.example:8443/wallpapers/downloads/c.mp4"));
        // Each is rejected in turn: null, plain http, another host, a route segment in different
        // case, a path outside the route, and a name whose real extension follows .mp4.
        for (String url : new String[]{null, "http://downloads.example/wallpapers/downloads/c.mp4",
                "https://shop.example/wallpapers/downloads/c.mp4", "https://downloads.example/Wallpapers/downloads/c.mp4",
                "https://downloads.example/wallpapers/c.mp4", ROUTE + "c.mp4.zip"}) {
            assertFalse(url, WallpaperImporter.isMfitWallpaperDownloadUrl(url));
            // The full evaluation must agree with the URL check for every rejected URL, even with
            // no suggestion, type or length.
            assertFalse(url, WallpaperImporter.evaluateMfitWallpaperDownload(url, null, null, 0, null).accepted);
        }
    }

    @Test
    public void downloadNamesComeFromTheSuggestionElseThePath() {
        // A filename*=UTF-8'' value is percent-decoded, so %20 becomes a space.
        assertEquals("Night Sky.mp4", WallpaperImporter.evaluateMfitWallpaperDownload(
                ROUTE + "x.mp4", "attachment; filename*=UTF-8''Night%20Sky.mp4", null, 0, null).detectedFileName);
        // A bare string that is not Content-Disposition syntax is ignored, and the name falls back
        // to the last URL path segment.
        assertEquals("x.mp4", WallpaperImporter.evaluateMfitWallpaperDownload(ROUTE + "x.mp4", "y.mp4", null, 0, null).detectedFileName);
        // A suggested .zip name overrides the .mp4 URL and rejects the download, reporting zip as
        // the detected extension.
        WallpaperImporter.DownloadDecision zip = WallpaperImporter.evaluateMfitWallpaperDownload(
                ROUTE + "x.mp4", "attachment; filename=\"x.zip\"", null, 0, null);
        assertFalse(zip.accepted);
        assertEquals("zip", zip.detectedExtension);
    }

    @Test
    public void downloadedNamesAreSanitizedIntoTheLibrary() throws Exception {
        Files.write(new File(hostFolder.getRoot(), "clip.mp4").toPath(), new byte[]{7, 8});
        try (DownloadsHost host = new DownloadsHost(hostFolder.getRoot())) {
            WallpaperImporter.Result result = WallpaperImporter.importFromMfitDownloadUrl(
                    context, host.url("clip.mp4"), "attachment; filename=\"../evil:name.mov\"", null);
            assertTrue(result.message, result.success);
            assertEquals(new File(WallpaperImporter.getWallpapersDir(context), "evil_name.mp4"), result.file);
            assertEquals("Downloaded: evil_name.mp4", result.message);

            Files.write(new File(hostFolder.getRoot(), "1.mp4").toPath(), new byte[]{9});
            // With no suggestion the name still resolves to 1.mp4, which the URL and the server's
            // Content-Disposition both carry.
            assertEquals("Downloaded: 1.mp4", WallpaperImporter.importFromMfitDownloadUrl(context, host.url("1.mp4"), null, null).message);
        }
    }

    @Test
    public void theListingSkipsPartialFilesAndTheIndexAndSortsByName() throws Exception {
        File dir = WallpaperImporter.getWallpapersDir(context);
        dir.mkdirs();
        // A mix of two videos in different case, a .part file, the index and a text file.
        for (String name : new String[]{"b.mp4", "A.webm", "c_123.part", "index.json", "notes.txt"}) {
            Files.write(new File(dir, name).toPath(), new byte[]{1});
        }
        List<String> names = new ArrayList<>();
        for (File f : WallpaperImporter.listWallpaperFiles(context)) names.add(f.getName());
        // Only the two videos remain, ordered by name.
        assertEquals(Arrays.asList("A.webm", "b.mp4"), names);
        // Deleting a name that is not in the library reports false.
        assertFalse(WallpaperImporter.deleteImportedFile(context, "missing.mp4"));
    }
}

/*
 * Checks the in-app storefront screen under Robolectric. It covers the page it opens, which links
 * stay inside its WebView, how a load error is shown, its two buttons and Back, and how download
 * links become wallpapers in the library. The tests call the activity's WebViewClient and
 * DownloadListener directly through Robolectric shadows, using hand-built requests. The download
 * test runs against a DownloadsHost that serves a temporary folder over HTTPS on loopback.
 * Downloads finish on another thread, so results are read from toasts, polled while the main
 * looper is idled.
 */
package net.galvomex.livewallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import downloads.DownloadsHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StorefrontTest {
    /**
     * Root of the storefront. The first test expects URLs under it to load in place, while other
     * paths on the same host are intercepted.
     */
    private static final String STOREFRONT = "https://shop.example/android-apps/wallpapers/";

    /**
     * A fresh folder per test for the files the download host serves; JUnit deletes it afterwards.
     */
    @Rule public TemporaryFolder hostFolder = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * A main-frame GET with a user gesture and no headers. This is enough for the client
     * callbacks, which take a request object rather than a URL string.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebView webView(StorefrontActivity activity) {
        return activity.findViewById(R.id.webview_storefront);
    }

    private static WebViewClient client(StorefrontActivity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /** Waits for the download thread to post its result to the screen. */
    private static String awaitToast(int shownBefore) throws InterruptedException {
        // Polls at most 1000 times at 20 ms, about 20 seconds, until the toast count moves past
        // shownBefore. Idling the main looper each round runs whatever the download thread posted.
        // On timeout the latest toast is returned anyway, so the caller's assertEquals fails
        // showing the last text seen.
        for (int i = 0; i < 1000 && ShadowToast.shownToastCount() == shownBefore; i++) {
            Thread.sleep(20);
            WallpaperHost.idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theStorefrontLoadsItsPageAndButtonsWork() {
        StorefrontActivity activity = Robolectric.buildActivity(StorefrontActivity.class).setup().get();
        WebView web = webView(activity);
        // setup() has already run onCreate, so the WebView must have been handed the storefront
        // URL by then.
        assertEquals(STOREFRONT, shadowOf(web).getLastLoadedUrl());

        // A shop page outside the storefront is intercepted (true) and not loaded, so the last
        // loaded URL stays the storefront. A page under the storefront returns false, leaving the
        // WebView to load it itself.
        assertTrue(client(activity).shouldOverrideUrlLoading(web, request("https://shop.example/android-apps/games/")));
        assertEquals(STOREFRONT, shadowOf(web).getLastLoadedUrl());
        assertFalse(client(activity).shouldOverrideUrlLoading(web, request(STOREFRONT + "item/7")));

        // An error code of -2 with a name-resolution description is expected to show the
        // description after the error prefix and to hide the progress view.
        client(activity).onReceivedError(web, request(STOREFRONT), new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        TextView error = activity.findViewById(R.id.error_storefront);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Unable to load page: net::ERR_NAME_NOT_RESOLVED", error.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_storefront).getVisibility());

        activity.findViewById(R.id.btn_my_wallpapers).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Two history entries give the WebView a page to go back to, so Back is expected to
        // navigate within it and leave the activity open; only the exit button finishes it.
        shadowOf(web).pushEntryToHistory(STOREFRONT);
        shadowOf(web).pushEntryToHistory(STOREFRONT + "item/7");
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.btn_exit_app).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDownloadLinkFetchesThePurchasedWallpaperIntoTheLibrary() throws Exception {
        // A real bundled video from the app's raw resources, so the imported bytes can be compared
        // exactly.
        byte[] video = Files.readAllBytes(new File("src/main/res/raw/mfit_free_low_360x640.mp4").toPath());
        Files.write(new File(hostFolder.getRoot(), "aurora.mp4").toPath(), video);
        try (DownloadsHost host = new DownloadsHost(hostFolder.getRoot())) {
            StorefrontActivity activity = Robolectric.buildActivity(StorefrontActivity.class).setup().get();
            int shown = ShadowToast.shownToastCount();
            // Tapping a link to the host is intercepted (true) and starts a download instead of
            // loading a page.
            assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), request(host.url("aurora.mp4"))));
            assertEquals("Wallpaper added to library", awaitToast(shown));

            File dir = WallpaperImporter.getWallpapersDir(context);
            assertArrayEquals(video, Files.readAllBytes(new File(dir, "aurora.mp4").toPath()));
            // The index entry is matched as a substring, so it depends on the exact spacing the
            // importer writes.
            assertTrue(new String(Files.readAllBytes(new File(dir, "index.json").toPath())).contains("\"file\": \"aurora.mp4\""));
            // A successful import opens the settings dashboard. There the new file is the fifth
            // list row (index 4), labelled with the (My) suffix.
            assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            SettingsActivity dashboard = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            assertEquals("aurora.mp4 (My)",
                    ((ListView) SettingsActivityTest.find(dashboard.getWindow().getDecorView(),
                            ListView.class, null)).getAdapter().getItem(4));

            shown = ShadowToast.shownToastCount();
            // The same file arriving through the DownloadListener path is reported as already
            // downloaded rather than written again.
            shadowOf(webView(activity)).getDownloadListener()
                    .onDownloadStart(host.url("aurora.mp4"), "Mozilla/5.0", "attachment; filename=\"aurora.mp4\"", "video/mp4", video.length);
            assertEquals("Wallpaper already downloaded", awaitToast(shown));
            // Drains any activity the duplicate case started, so the null check after the 404 sees
            // only what that case starts.
            shadowOf(activity).getNextStartedActivity();

            shown = ShadowToast.shownToastCount();
            // The URL ends in .mp4, but the suggested name and type say zip. The rejection happens
            // at once, so the toast is read without waiting, and exactly one new toast is
            // expected.
            shadowOf(webView(activity)).getDownloadListener()
                    .onDownloadStart(host.url("pack.mp4"), "Mozilla/5.0", "attachment; filename=\"pack.zip\"", "application/zip", 10);
            assertEquals("Unsupported download", ShadowToast.getTextOfLatestToast());
            assertEquals(shown + 1, ShadowToast.shownToastCount());

            shown = ShadowToast.shownToastCount();
            client(activity).shouldOverrideUrlLoading(webView(activity), request(host.url("missing.mp4")));
            // The host answers 404 for a name it does not have; the status becomes the toast text
            // and nothing is started.
            assertEquals("HTTP 404", awaitToast(shown));
            assertNull(shadowOf(activity).getNextStartedActivity());
            // Only aurora.mp4 and index.json remain, so the duplicate, the zip and the 404 left no
            // files behind.
            assertEquals(2, dir.list().length);
        }
    }
}

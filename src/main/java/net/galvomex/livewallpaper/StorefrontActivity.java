/*
 * Hosts a WebView on the wallpaper storefront page and turns wallpaper download links into
 * background downloads that are imported into the library. Downloads reach
 * handleMfitWallpaperDownload by four routes: request interception, URL-loading overrides, the
 * WebView download listener once its evaluation accepts the file, and, on API level 31 (S) and
 * below, an injected JavaScript click hook that calls a registered bridge object. Each download
 * runs on its own thread and reports back on the UI thread with a toast, opening the settings
 * dashboard on success. Decor fitting is turned off, so window insets are applied by hand as root
 * padding and toolbar button margins.
 */
package net.galvomex.livewallpaper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class StorefrontActivity extends Activity {

    private static final String TAG = "StorefrontActivity";

    /**
     * Loaded at start and the target of landing-page redirects; it begins with
     * PUBLIC_APPS_LANDING_URL, which is why isPublicAppsLandingUrl must exclude it explicitly.
     */
    private static final String STOREFRONT_URL = "https://shop.example/android-apps/wallpapers/";
    private static final String PUBLIC_APPS_LANDING_URL = "https://shop.example/android-apps/";

    /**
     * Only activity results carrying this request code are imported in onActivityResult.
     */
    private static final int REQ_OPEN = 201;

    private ProgressBar progressBar;
    /**
     * Assigned in onCreate and set to null in onDestroy after destroy(), so later callers such as
     * onBackPressed check it for null.
     */
    private WebView webView;
    private TextView txtError;

    private final class Android12DownloadBridge {
        @JavascriptInterface
        public void onWallpaperDownload(final String url) {
            Log.i(TAG, "Android 12 JS bridge download url=" + url);
            // The URL comes from page script, so it is checked with the same predicate the
            // WebViewClient uses before any download starts.
            if (!WallpaperImporter.isMfitWallpaperDownloadUrl(url)) {
                Log.w(TAG, "Ignoring non-MFIT download URL from bridge");
                return;
            }
            handleMfitWallpaperDownload(url, null, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Draw edge-to-edge; insets are applied manually below.
        try {
            // setDecorFitsSystemWindows exists from API level 30; on older releases the
            // NoSuchMethodError is caught and logged and setup continues with default fitting.
            getWindow().setDecorFitsSystemWindows(false);
        } catch (Exception | NoSuchMethodError e) {
            Log.w(TAG, "Unable to disable decor fitting", e);
        }

        setContentView(R.layout.activity_storefront);

        View root = findViewById(R.id.storefront_root);
        webView = findViewById(R.id.webview_storefront);
        progressBar = findViewById(R.id.progress_storefront);
        txtError = findViewById(R.id.error_storefront);

        // Apply system bar and cutout insets as padding so toolbar buttons are not under the status bar.
        if (root != null) {
            root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    int left = 0;
                    int top = 0;
                    int right = 0;
                    int bottom = 0;

                    if (insets != null) {
                        // From API level 30 system bars and display cutout are combined in one
                        // Insets value; older releases fall back to the system-window inset
                        // getters.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            Insets in = insets.getInsets(
                                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                            left = in.left;
                            top = in.top;
                            right = in.right;
                            bottom = in.bottom;
                        } else {
                            left = insets.getSystemWindowInsetLeft();
                            top = insets.getSystemWindowInsetTop();
                            right = insets.getSystemWindowInsetRight();
                            bottom = insets.getSystemWindowInsetBottom();
                        }
                    }

                    v.setPadding(left, top, right, bottom);

                    // Offset toolbar buttons past the system bars.
                    ViewGroup.LayoutParams lp = findViewById(R.id.btn_my_wallpapers).getLayoutParams();
                    if (lp instanceof ViewGroup.MarginLayoutParams) {
                        ((ViewGroup.MarginLayoutParams) lp).topMargin = top + 12;
                        ((ViewGroup.MarginLayoutParams) lp).rightMargin = right + 12;
                    }

                    ViewGroup.LayoutParams exitLp = findViewById(R.id.btn_exit_app).getLayoutParams();
                    if (exitLp instanceof ViewGroup.MarginLayoutParams) {
                        ((ViewGroup.MarginLayoutParams) exitLp).topMargin = top + 12;
                        ((ViewGroup.MarginLayoutParams) exitLp).leftMargin = left + 12;
                    }

                    Log.i(TAG, "Storefront insets left=" + left + " top=" + top + " right=" + right
                            + " bottom=" + bottom);
                    // Editing LayoutParams fields in place does not trigger a layout pass, so one
                    // is requested for the new padding and margins to take effect.
                    v.requestLayout();
                    // The insets are returned unconsumed, so child views still receive them.
                    return insets;
                }
            });

            // Requests an inset dispatch so the listener runs once even if no system change
            // triggers one.
            root.requestApplyInsets();
        }

        WebSettings s = webView.getSettings();
        // JavaScript must be on for the storefront and for the injected click hook and bridge;
        // file access stays off while content-URI access is allowed.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowContentAccess(true);
        s.setAllowFileAccess(false);

        // Scroll / viewport
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);

        webView.setVerticalScrollBarEnabled(true);
        webView.setScrollbarFadingEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setNestedScrollingEnabled(true);

        // Uses the same API level 31 limit as injectAndroid12DownloadBridge, so the bridge object
        // and the script calling it are present together.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
            webView.addJavascriptInterface(new Android12DownloadBridge(), "MFITAndroid");
        }

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (request != null
                        && request.getUrl() != null
                        && WallpaperImporter.isMfitWallpaperDownloadUrl(request.getUrl().toString())) {
                    handleMfitWallpaperDownload(request.getUrl().toString(), null, null);
                    return new WebResourceResponse("text/plain", "utf-8", null);
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = null;
                if (request != null && request.getUrl() != null) {
                    url = request.getUrl().toString();
                }

                // Redirect the public apps landing page to the wallpapers storefront.
                if (isPublicAppsLandingUrl(url)) {
                    view.loadUrl(STOREFRONT_URL);
                    return true;
                }

                if (WallpaperImporter.isMfitWallpaperDownloadUrl(url)) {
                    handleMfitWallpaperDownload(url, null, null);
                    return true;
                }

                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Older Android versions call this variant instead.

                if (isPublicAppsLandingUrl(url)) {
                    view.loadUrl(STOREFRONT_URL);
                    return true;
                }

                if (WallpaperImporter.isMfitWallpaperDownloadUrl(url)) {
                    handleMfitWallpaperDownload(url, null, null);
                    return true;
                }

                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Either error callback hides the progress bar and shows the description in the
                // error view until the next page starts.
                showError("Unable to load page: " + error.getDescription());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showError("Unable to load page: " + description);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each load clears an earlier error; an error of this load stays after it finishes.
                txtError.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every page finish because a new document loses the earlier script's
                // listener; the window flag inside the script keeps a repeated call on one
                // document from adding a second listener.
                progressBar.setVisibility(View.GONE);
                injectAndroid12DownloadBridge(view);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Values below 100 show the bar with that value; 100 hides it.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        // Evaluation uses URL, content disposition, MIME type, length and user agent; every input
        // and decision field is logged. Only this route passes disposition and MIME type to the
        // downloader, the others pass null.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            WallpaperImporter.DownloadDecision decision = WallpaperImporter.evaluateMfitWallpaperDownload(
                    url, contentDisposition, mimetype, contentLength, userAgent);
            Log.i(TAG, "MFIT_DOWNLOAD_URL=" + url);
            Log.i(TAG, "MFIT_DOWNLOAD_CONTENT_DISPOSITION=" + contentDisposition);
            Log.i(TAG, "MFIT_DOWNLOAD_MIME_TYPE=" + mimetype);
            Log.i(TAG, "MFIT_DOWNLOAD_CONTENT_LENGTH=" + contentLength);
            Log.i(TAG, "MFIT_DOWNLOAD_USER_AGENT=" + userAgent);
            Log.i(TAG, "MFIT_DOWNLOAD_DETECTED_FILE_NAME=" + decision.detectedFileName);
            Log.i(TAG, "MFIT_DOWNLOAD_DETECTED_EXTENSION=" + decision.detectedExtension);
            Log.i(TAG, "MFIT_DOWNLOAD_ACCEPTED=" + decision.accepted);
            Log.i(TAG, "MFIT_DOWNLOAD_REJECTION_REASON=" + decision.rejectionReason);

            if (decision.accepted) {
                handleMfitWallpaperDownload(url, contentDisposition, mimetype);
            } else {
                Toast.makeText(this, "Unsupported download", Toast.LENGTH_SHORT).show();
            }
        });

        // A failure thrown by loadUrl is shown in the error view instead of ending onCreate.
        try {
            webView.loadUrl(STOREFRONT_URL);
        } catch (Exception e) {
            showError(e.getMessage());
        }

        Button btnMy = findViewById(R.id.btn_my_wallpapers);
        if (btnMy != null) {
            btnMy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDashboard();
                }
            });
        }

        Button btnExit = findViewById(R.id.btn_exit_app);
        if (btnExit != null) {
            btnExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // finishAndRemoveTask also removes the task from recents; finish() is the
                        // fallback where the method is missing.
                        finishAndRemoveTask();
                    } catch (NoSuchMethodError e) {
                        finish();
                    }
                }
            });
        }
    }

    /**
     * The message may be null when it comes from an exception without one.
     */
    private void showError(String message) {
        progressBar.setVisibility(View.GONE);
        txtError.setVisibility(View.VISIBLE);
        txtError.setText(message);
    }

    private void openDashboard() {
        Intent intent = new Intent(this, SettingsActivity.class);
        // These flags bring an existing settings activity forward instead of stacking a new copy
        // on each open.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    private boolean isPublicAppsLandingUrl(String url) {
        return url != null
                && url.startsWith(PUBLIC_APPS_LANDING_URL)
                && !url.startsWith(STOREFRONT_URL);
    }

    /**
     * The script adds a capture-phase click listener that walks from the click target up to
     * document; the first anchor whose href contains /wallpapers/downloads/ has its navigation
     * cancelled, and its resolved absolute href is passed to MFITAndroid.onWallpaperDownload.
     * Script errors inside the listener are swallowed.
     */
    private void injectAndroid12DownloadBridge(WebView view) {
        // Skipped above API level 31, matching where the bridge object is registered.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S || view == null) {
            return;
        }

        try {
            view.evaluateJavascript(
                    "(function(){"
                            + "if(window.__mfitDownloadBridgeInstalled){return;}"
                            + "window.__mfitDownloadBridgeInstalled=true;"
                            + "document.addEventListener('click',function(event){try{"
                            + "var node=event.target;"
                            + "while(node&&node!==document){"
                            + "if(node.tagName==='A'){"
                            + "var href=node.getAttribute('href')||'';"
                            + "if(href.indexOf('/wallpapers/downloads/')!==-1){"
                            + "event.preventDefault();"
                            + "event.stopPropagation();"
                            + "if(window.MFITAndroid&&typeof window.MFITAndroid.onWallpaperDownload==='function'){"
                            + "window.MFITAndroid.onWallpaperDownload(node.href);"
                            + "}"
                            + "return;"
                            + "}"
                            + "}"
                            + "node=node.parentNode;"
                            + "} }catch(e){}},true);"
                            + "})();",
                    null);
        } catch (Exception e) {
            Log.w(TAG, "Failed to inject Android 12 download bridge", e);
        }
    }

    private void handleMfitWallpaperDownload(final String url,
                                             final String contentDisposition,
                                             final String mimeType) {
        // Callers may be on the UI thread, the bridge thread or the interception thread, so each
        // call starts its own thread for downloadAndImport and posts the outcome back with
        // runOnUiThread, since toasts and openDashboard run on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final PurchasedWallpaperDownloader.DownloadResult result =
                        PurchasedWallpaperDownloader.downloadAndImport(StorefrontActivity.this, url, contentDisposition, mimeType);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On success the toast tells an existing wallpaper from a new one, then
                        // the dashboard opens; a null result shows "Download failed", otherwise
                        // the result's own message is shown.
                        if (result != null && result.success) {
                            Toast.makeText(StorefrontActivity.this,
                                    result.alreadyExists ? "Wallpaper already downloaded" : "Wallpaper added to library",
                                    Toast.LENGTH_LONG).show();
                            try {
                                openDashboard();
                            } catch (Exception ignore) {
                            }
                        } else {
                            String message = result != null ? result.message : "Download failed";
                            Toast.makeText(StorefrontActivity.this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_OPEN) return;
        if (resultCode != RESULT_OK) return;
        if (data == null) return;

        Uri uri = data.getData();
        if (uri == null) return;

        WallpaperImporter.Result r = WallpaperImporter.importFromUri(this, uri);
        if (r != null && r.success) {
            Toast.makeText(this, "Imported: " + r.file.getName(), Toast.LENGTH_SHORT).show();
            try {
                // bring dashboard forward so user sees the new item immediately
                openDashboard();
            } catch (Exception ignore) {
            }
        } else {
            Toast.makeText(this, r != null ? r.message : "Import failed", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first steps through WebView history and leaves the activity only when there is
        // none.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy and the field cleared so no later call
        // reaches a destroyed view.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}

/*
 * Runs a live wallpaper engine without the system. attach first makes Robolectric's display report
 * on and its media players prepare instantly. It then creates the service, binds it through its
 * IWallpaperService binder as the wallpaper manager would, and keeps the engine handed back
 * through the connection callback. The returned host drives that engine's visibility. Tests read
 * the loaded media and the playing MediaPlayer from private fields of the inner engine object by
 * reflection. attach and setVisible idle the main looper afterwards, so queued work has run before
 * tests look.
 */
package net.galvomex.livewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperColors;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.display.DisplayManagerGlobal;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.DisplayInfo;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The system's part of a live wallpaper, under Robolectric: binds a wallpaper service and attaches
 * an engine to it as the wallpaper manager does, then reads what the engine plays.
 */
final class WallpaperHost {
    /**
     * The duration every MediaPlayer reports here, installed in attach through the media info
     * provider.
     */
    static final int DURATION_MS = 5_000;

    /**
     * The engine binder the service passed to attachEngine; tests call setVisibility and destroy
     * on it directly.
     */
    final IWallpaperEngine engine;

    private WallpaperHost(IWallpaperEngine engine) {
        this.engine = engine;
    }

    static WallpaperHost attach(Class<? extends WallpaperService> serviceClass, boolean preview) throws Exception {
        // Robolectric's display reports no committed state, which the engine reads as screen off.
        Object displays = ReflectionHelpers.getField(Shadow.extract(DisplayManagerGlobal.getInstance()), "mDm");
        Map<Integer, DisplayInfo> infos = ReflectionHelpers.getField(displays, "displayInfos");
        // Robolectric's internal display map is reached by reflection because the shadow offers no
        // setter for the committed state.
        infos.get(Display.DEFAULT_DISPLAY).committedState = Display.STATE_ON;
        // Every data source gets a 5000 ms duration and zero preparation delay, so prepare
        // completes without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));

        WallpaperService service = Robolectric.setupService(serviceClass);
        // A one-slot array lets the anonymous callback store the engine. The slot is read only
        // after idle(), once any attach work the service queued has run.
        final IWallpaperEngine[] attached = new IWallpaperEngine[1];
        IWallpaperConnection connection = new IWallpaperConnection.Stub() {
            @Override public void attachEngine(IWallpaperEngine engine, int displayId) { attached[0] = engine; }
            @Override public void engineShown(IWallpaperEngine engine) { }
            @Override public ParcelFileDescriptor setWallpaper(String name) { return null; }
            @Override public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) { }
            @Override public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) { }
        };
        // Binds with the wallpaper service action and attaches on the default display with a
        // requested 1080 by 1920 size. The preview flag is passed through, so a test gets either
        // an installed or a preview engine.
        IWallpaperService.Stub.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)))
                .attach(connection, new Binder(), 2013, preview, 1080, 1920, new Rect(), Display.DEFAULT_DISPLAY, 1, null);
        idle();
        return new WallpaperHost(attached[0]);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void setVisible(boolean visible) throws Exception {
        engine.setVisibility(visible);
        idle();
    }

    MediaPlayer player() {
        // Fields are read by name, so renaming them in the engine breaks these tests at run time,
        // not compile time.
        return ReflectionHelpers.getField(videoEngine(), "mediaPlayer");
    }

    /** What the engine loaded: "res:<name>", "res_packaged:<raw id>" or a file path. */
    String loaded() {
        return ReflectionHelpers.getField(videoEngine(), "lastLoadedPath");
    }

    private Object videoEngine() {
        // mEngine is the framework wrapper's field holding the app's own engine object, whose
        // fields player() and loaded() read.
        return ReflectionHelpers.getField(engine, "mEngine");
    }
}

// Stand-in, on the test classpath only: Robolectric 4.18.1's WallpaperManager shadow names this
// SDK 36 class, which the SDK 35 android-all jar lacks. Nothing here is called.
package android.app.wallpaper;

public final class WallpaperDescription {
}

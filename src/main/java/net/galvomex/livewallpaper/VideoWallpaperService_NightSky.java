/*
 * Supplies the bundled raw resource mfit_free_mid_720x1280 as default video, with a null default
 * path.
 */
package net.galvomex.livewallpaper;

public class VideoWallpaperService_NightSky extends VideoWallpaperService {
    @Override
    protected int getDefaultVideoResId() { return R.raw.mfit_free_mid_720x1280; }

    @Override
    protected String getDefaultVideoPath() { return null; }
}

/*
 * Supplies the bundled raw resource mfit_free_low_360x640 as default video, with a null default
 * path.
 */
package net.galvomex.livewallpaper;

public class VideoWallpaperService_MiniColoredLights extends VideoWallpaperService {
    @Override
    protected int getDefaultVideoResId() { return R.raw.mfit_free_low_360x640; }

    @Override
    protected String getDefaultVideoPath() { return null; }
}

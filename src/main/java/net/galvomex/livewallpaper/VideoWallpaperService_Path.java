/*
 * Supplies the bundled raw resource mfit_free_high_1080x1920 as default video, with a null default
 * path.
 */
package net.galvomex.livewallpaper;

public class VideoWallpaperService_Path extends VideoWallpaperService {
    @Override
    protected int getDefaultVideoResId() { return R.raw.mfit_free_high_1080x1920; }

    @Override
    protected String getDefaultVideoPath() { return null; }
}

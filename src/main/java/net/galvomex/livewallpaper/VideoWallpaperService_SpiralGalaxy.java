/*
 * Supplies the bundled raw resource mfit_free_ultra_high_1440x2560 as default video, with a null
 * default path.
 */
package net.galvomex.livewallpaper;

public class VideoWallpaperService_SpiralGalaxy extends VideoWallpaperService {
    @Override
    protected int getDefaultVideoResId() { return R.raw.mfit_free_ultra_high_1440x2560; }

    @Override
    protected String getDefaultVideoPath() { return null; }
}

package net.galvomex.livewallpaper;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f010000;
        public static int ic_launcher_foreground = 0x7f010001;
        public static int mfit_free_high_1080x1920 = 0x7f010002;
        public static int mfit_free_low_360x640 = 0x7f010003;
        public static int mfit_free_mid_720x1280 = 0x7f010004;
        public static int mfit_free_ultra_high_1440x2560 = 0x7f010005;

        private drawable() {}
    }

    public static final class id {
        public static int btn_my_wallpapers = 0x7f020001;
        public static int btn_exit_app = 0x7f020000;
        public static int error_storefront = 0x7f020002;
        public static int progress_storefront = 0x7f020003;

        public static int rotation_root = 0x7f02000b;
        public static int rotation_wallpaper_container = 0x7f020014;
        public static int rotation_interval_spinner = 0x7f020009;
        public static int rotation_start_stop_button = 0x7f020012;
        public static int rotation_add_to_cycle_button = 0x7f020004;
        public static int rotation_status = 0x7f020013;
        public static int rotation_end_of_video_switch = 0x7f020008;
        public static int rotation_enabled_switch = 0x7f020007;
        public static int rotation_order_spinner = 0x7f02000a;
        public static int rotation_scroll = 0x7f02000f;
        public static int rotation_select_all_button = 0x7f020010;
        public static int rotation_clear_all_button = 0x7f020005;
        public static int rotation_selected_count = 0x7f020011;
        public static int rotation_close_button = 0x7f020006;
        public static int rotation_row_thumbnail = 0x7f02000e;
        public static int rotation_row_name = 0x7f02000d;
        public static int rotation_row_check = 0x7f02000c;
        public static int storefront_root = 0x7f020015;
        public static int webview_storefront = 0x7f020016;

        private id() {}
    }

    public static final class layout {
        public static int activity_rotation = 0x7f030000;
        public static int activity_storefront = 0x7f030001;
        public static int rotation_wallpaper_row = 0x7f030002;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f040000;
        public static int ic_launcher_round = 0x7f040001;

        private mipmap() {}
    }

    public static final class raw {
        public static int mfit_free_high_1080x1920 = 0x7f050000;
        public static int mfit_free_low_360x640 = 0x7f050001;
        public static int mfit_free_mid_720x1280 = 0x7f050002;
        public static int mfit_free_ultra_high_1440x2560 = 0x7f050003;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f060000;
        public static int mfit_free_high_1080x1920 = 0x7f060001;
        public static int mfit_free_low_360x640 = 0x7f060002;
        public static int mfit_free_mid_720x1280 = 0x7f060003;
        public static int mfit_free_ultra_high_1440x2560 = 0x7f060004;

        private string() {}
    }

    public static final class xml {
        public static int live_wallpaper_high = 0x7f070000;
        public static int live_wallpaper_low = 0x7f070001;
        public static int live_wallpaper_mid = 0x7f070002;
        public static int live_wallpaper_ultra_high = 0x7f070003;

        private xml() {}
    }

}

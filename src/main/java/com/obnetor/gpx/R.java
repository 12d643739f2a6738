package com.obnetor.gpx;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131099719;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230837;
        public static int ic_launcher_foreground = 2131230838;
        public static int splash = 2131230872;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_close = 2131296326;
        public static int btn_recenter = 2131296327;
        public static int btn_style = 2131296328;
        public static int maneuver_sub = 2131296379;
        public static int maneuver_text = 2131296380;
        public static int map_view = 2131296381;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int activity_navigation = 2131492893;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623991;
        public static int package_name = 2131624000;
        public static int title_activity_main = 2131624003;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;

        private style() {
        }
    }

    public static final class xml {
        public static int automotive_app_desc = 2131820544;
        public static int config = 2131820545;
        public static int file_paths = 2131820546;

        private xml() {
        }
    }
}

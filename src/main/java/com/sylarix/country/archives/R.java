package com.sylarix.country.archives;

public final class R {
    private R() {}

    public static final class color {
        public static final int black = 2131034145;
        public static final int white = 2131034945;

        private color() {}
    }

    public static final class drawable {
        public static final int bg_round_time_out = 2131165306;
        public static final int ic_launcher_background = 2131165324;
        public static final int ic_launcher_foreground = 2131165325;

        private drawable() {}
    }

    public static final class id {
        public static final int caa_webview = 2131230826;

        private id() {}
    }

    public static final class layout {
        public static final int activity_face_verifying = 2131427356;
        public static final int activity_main = 2131427357;

        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_round = 2131558401;
        public static final int icon_overtime = 2131558402;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 2131755036;

        private string() {}
    }

    public static final class style {
        public static final int Base_Theme_Countryarchivesapp = 2131820633;
        public static final int DefaultDialog = 2131820835;
        public static final int Theme_Countryarchivesapp = 2131821091;
        public static final int Theme_NoTitle = 2131821286;

        private style() {}
    }

    public static final class xml {
        public static final int backup_rules = 2131951616;
        public static final int data_extraction_rules = 2131951617;
        public static final int file_paths = 2131951618;

        private xml() {}
    }
}

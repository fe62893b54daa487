package com.talsaro.mosaiccreator;

public final class R {
    private R() {
    }

    public static final class color {
        public static int icon_bg = 2131034176;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_close = 2131165298;
        public static int ic_fit = 2131165299;
        public static int ic_folder = 2131165300;
        public static int ic_grid = 2131165301;
        public static int ic_more = 2131165302;
        public static int ic_pause = 2131165303;
        public static int ic_photo = 2131165304;
        public static int ic_play = 2131165305;
        public static int ic_settings = 2131165306;
        public static int mosaic_icon = 2131165307;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int update_config = 2131558400;

        private raw() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131689477;

        private style() {
        }
    }

    public static final class xml {
        public static int update_paths = 2131820544;

        private xml() {
        }
    }
}

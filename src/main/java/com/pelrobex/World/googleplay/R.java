package com.pelrobex.World.googleplay;

public final class R {

    public static final class drawable {
        public static int app_banner = 2131034112;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 2131296256;
        public static int app_icon_round = 2131296257;
        public static int ic_launcher_background = 2131296258;
        public static int ic_launcher_foreground = 2131296259;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131427333;

        private string() {
        }
    }

    private R() {
    }
}

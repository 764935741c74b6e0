package com.mivonia.proxy;

public final class R {
    private R() {}

    public static final class drawable {
        public static int launch_background = 2131230858;
        public static int ic_launcher_foreground = 2131230856;

        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131099742;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {}
    }

    public static final class xml {
        public static int network_security_config = 2131951620;
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {}
    }

    public static final class style {
        public static int LaunchTheme = 2131820723;
        public static int NormalTheme = 2131820739;

        private style() {}
    }
}

package com.evverio.owner;

/** Resource IDs. */
public final class R {
    private R() {}

    public static final class color {
        public static int brand_primary = 0x7f010000;
        private color() {}
    }

    public static final class drawable {
        public static int ic_home = 0x7f020000;
        public static int ic_logo = 0x7f020001;
        public static int ic_logo_white = 0x7f020002;
        public static int ic_settings = 0x7f020003;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f040000;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f050000;
        public static int debug_network = 0x7f050001;
        private xml() {}
    }
}

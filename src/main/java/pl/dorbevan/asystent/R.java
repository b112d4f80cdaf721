package pl.dorbevan.asystent;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int dorbevan_bg    = 0x7f020004;
        public static int dorbevan_red   = 0x7f020005;
    }

    public static final class drawable {
        private drawable() {}
        public static int dorbevan_badge            = 0x7f040000;
        public static int ic_launcher_foreground  = 0x7f040007;
        public static int ic_launcher_monochrome  = 0x7f040008;
    }

    public static final class font {
        private font() {}
        public static int montserrat_bold     = 0x7f050000;
        public static int montserrat_medium   = 0x7f050001;
        public static int montserrat_regular  = 0x7f050002;
        public static int montserrat_semibold = 0x7f050003;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_Dorbevan = 0x7f0b0009;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0d0000;
    }
}

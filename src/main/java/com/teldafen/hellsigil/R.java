package com.teldafen.hellsigil;

public final class R {
    private R() {}

    public static final class bool {
        private bool() {}
        public static int ads_enabled = 0x7f040000;
    }

    public static final class color {
        private color() {}
        public static int launcher_background = 0x7f050017;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f07001f;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c0002;
        public static int rewarded_ad_unit_id = 0x7f0c0031;
        public static int ad_test_device_ids = 0x7f0c0000;
        public static int pgs_project_id = 0x7f0c002f;
    }

    public static final class style {
        private style() {}
        public static int HellSigilTheme = 0x7f0d0000;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0f0000;
    }
}

package com.talsadex.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f070072;
        private drawable() {}
    }

    public static final class style {
        public static int Theme_Talsadex = 0x7f0d010f;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0f0000;
        public static int data_extraction_rules = 0x7f0f0001;
        public static int palm_camera_paths = 0x7f0f0002;
        private xml() {}
    }
}

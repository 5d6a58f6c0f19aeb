package com.meltenex.toon.bridge;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_launcher = 0x7f040006;
        public static int ic_launcher_background = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040008;
        public static int ic_launcher_monochrome = 0x7f040009;
        private drawable() {}
    }
    public static final class string {
        public static int app_name = 0x7f080001;
        public static int err_caller = 0x7f080009;
        public static int err_export = 0x7f08000a;
        public static int err_failed = 0x7f08000b;
        public static int err_nofile = 0x7f08000c;
        public static int err_protocol = 0x7f08000d;
        public static int export_title = 0x7f08000e;
        public static int export_wait = 0x7f08000f;
        public static int info_badge = 0x7f080010;
        public static int info_how = 0x7f080011;
        public static int info_text = 0x7f080012;
        public static int info_title = 0x7f080013;
        public static int info_version = 0x7f080014;
        public static int work_title = 0x7f080016;
        public static int work_wait = 0x7f080017;
        private string() {}
    }
    public static final class style {
        public static int Theme_Bridge = 0x7f090005;
        public static int Theme_Bridge_Dialog = 0x7f090006;
        private style() {}
    }
    public static final class xml {
        public static int file_paths = 0x7f0b0000;
        private xml() {}
    }
}

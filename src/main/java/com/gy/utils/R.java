package com.gy.utils;

public final class R {

    public static final class mipmap {
        public static final int bg_imageloader_default = 0x7f030000;
        public static final int bg_imageloader_default_round = 0x7f030001;
    }

    public static final class string {
        public static final int app_name = 0x7f0b000d;
    }

    public static final class drawable {
        public static final int bg_default_gray = 0x7f02000b;
    }
}

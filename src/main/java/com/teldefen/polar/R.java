package com.teldefen.polar;

public final class R {
    private R() {}

    public static final class drawable {
        public static int mdi_logo = 0x7f07005d;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_Polar = 0x7f0e010f;
        private style() {}
    }
}

package com.lorvetro.mobile;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_mes = 2131099748;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131427356;
    }

    public static final class style {
        private style() {}

        public static int Theme_MesMobile = 2131493134;
    }
}

package com.DrameRo;

public final class R {

    public static final class string {
        public static final int app_name = 2131099668;
        public static final int hello_world = 2131099671;
        public static final int menu_settings = 2131099677;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131230723;
        public static final int AppTheme = 2131230766;
    }
}

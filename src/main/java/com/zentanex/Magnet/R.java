package com.zentanex.Magnet;

public final class R {

    public static final class drawable {

        public static final int bottom_shadow = 2130837591;
        public static final int ic_launcher = 2130837660;
        public static final int trash = 2130837688;
    }

    public static final class dimen {

        public static final int default_padding_bottom = 2131230830;
    }

    public static final class anim {

        public static final int slide_down = 2131034122;
        public static final int slide_up = 2131034123;
    }

    public static final class menu {

        public static final int paranormal = 2131689474;
    }

    public static final class style {

        public static final int AppTheme = 2131296425;
    }

    public static final class layout {

        public static final int x_button_holder = 2130968656;
    }

    public static final class id {

        public static final int action_settings = 2131558653;
        public static final int shadow = 2131558649;
        public static final int xButton = 2131558650;
        public static final int xButtonImg = 2131558651;
    }

    public static final class string {

        public static final int action_settings = 2131165261;
        public static final int app_name = 2131165265;
        public static final int hello_world = 2131165290;
    }
}

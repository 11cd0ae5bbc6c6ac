package com.elberio.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int splash = 2131230979;
        public static int splash_amoled = 2131230980;
        public static int splash_light = 2131230981;
        public static int splash_sin_icono = 2131230982;
        public static int widget_fondo = 2131230987;
        public static int widget_boton = 2131230986;
        public static int ic_stat_notify = 2131230903;
        public static int ic_launcher_background = 2131230892;
        public static int ic_launcher_foreground = 2131230893;

        private drawable() {}
    }

    public static final class raw {
        public static int keep = 2131755014;
        public static int gp_beep = 2131755008;
        public static int gp_doble = 2131755011;
        public static int gp_campana = 2131755009;
        public static int gp_marimba = 2131755012;
        public static int gp_digital = 2131755010;
        public static int gp_notificacion = 2131755013;

        private raw() {}
    }

    public static final class style {
        public static int AppTheme = 2131886091;
        public static int AppTheme_NoActionBar = 2131886092;
        public static int AppTheme_NoActionBarLaunch = 2131886093;
        public static int AppTheme_NoActionBarLaunch_Amoled = 2131886094;
        public static int AppTheme_NoActionBarLaunch_Light = 2131886095;

        private style() {}
    }

    public static final class layout {
        public static int activity_main = 2131492894;
        public static int widget_elberio = 2131492984;

        private layout() {}
    }

    public static final class id {
        public static int widget_vaso = 2131296807;
        public static int widget_agua = 2131296804;
        public static int widget_detalle = 2131296806;
        public static int widget_barra = 2131296805;

        private id() {}
    }

    public static final class color {
        public static int splashBackground = 2131100604;
        public static int splashBackgroundLight = 2131100606;
        public static int splashBackgroundAmoled = 2131100605;
        public static int ic_launcher_background = 2131099762;

        private color() {}
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int title_activity_main = 2131820755;
        public static int package_name = 2131820742;
        public static int custom_url_scheme = 2131820610;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623937;
        public static int ic_launcher_round = 2131623940;
        public static int ic_launcher_foreground = 2131623939;
        public static int ic_launcher_background = 2131623938;

        private mipmap() {}
    }

    public static final class xml {
        public static int config = 2132017152;
        public static int file_paths = 2132017153;
        public static int widget_elberio_info = 2132017160;

        private xml() {}
    }
}

/*
 * Holds integer resource IDs grouped by resource type in nested classes. Code can refer to colors,
 * drawables, layouts, mipmaps, strings, styles and XML resources by name instead of by raw number.
 */
package id.dorvezo.cirvame;

/** Nomor sumber daya aplikasi. */
public final class AppResources {
    /**
     * The private constructor prevents instances. Every nested class does the same, so the classes
     * serve only as namespaces for their fields.
     */
    private AppResources() {}
    public static final class color {
        /**
         * These fields are public static but not final. Any code can read them, and they are not
         * compile-time constants, so each use reads the current field value.
         */
        public static int cirvame_bg = 2131099692;
        public static int ic_launcher_background = 2131099717;
        private color() {}
    }
    public static final class drawable {
        /**
         * Drawable IDs cover the call icon, launcher layers, status-bar icon, logo and splash
         * image, each referred to only by these names.
         */
        public static int ic_call = 2131230833;
        public static int ic_launcher_background = 2131230840;
        public static int ic_launcher_foreground = 2131230841;
        public static int ic_stat_cirva = 2131230842;
        public static int logo_cirva = 2131230845;
        public static int splash = 2131230859;
        private drawable() {}
    }
    public static final class layout {
        public static int activity_main = 2131492892;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_round = 2131558403;
        private mipmap() {}
    }
    /**
     * String IDs point at resource entries, so the text itself lives in the app's resources rather
     * than in this class.
     */
    public static final class string {
        public static int app_name = 2131689500;
        public static int custom_url_scheme = 2131689527;
        public static int gcm_defaultSenderId = 2131689537;
        public static int google_api_key = 2131689541;
        public static int google_app_id = 2131689542;
        public static int google_crash_reporting_api_key = 2131689543;
        public static int google_storage_bucket = 2131689544;
        public static int package_name = 2131689546;
        public static int project_id = 2131689547;
        public static int shortcut_absen_long = 2131689549;
        public static int shortcut_absen_short = 2131689550;
        public static int shortcut_chat_long = 2131689551;
        public static int shortcut_chat_short = 2131689552;
        public static int shortcut_post_long = 2131689553;
        public static int shortcut_post_short = 2131689554;
        public static int title_activity_main = 2131689556;
        private string() {}
    }
    /**
     * Theme IDs are used by name wherever a style must be applied in code.
     */
    public static final class style {
        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;
        public static int Theme_CirvaMe_Plain = 2131755284;
        public static int Theme_CirvaMe_Splash = 2131755285;
        private style() {}
    }
    public static final class xml {
        /**
         * XML resource IDs for the config, file path and shortcut definitions.
         */
        public static int config = 2131886080;
        public static int file_paths = 2131886081;
        public static int shortcuts = 2131886082;
        private xml() {}
    }
}

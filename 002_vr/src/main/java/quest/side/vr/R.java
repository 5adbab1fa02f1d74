package quest.side.vr;

public final class R {
    private R() {}

    public static final class color {

        public static final int backDrop = 0x7f05001d;

        public static final int backDropOpaque = 0x7f05001e;

        public static final int backgroundBlue = 0x7f05001f;

        public static final int background_grey = 0x7f050022;

        public static final int black = 0x7f050025;

        public static final int darkGray = 0x7f050030;

        public static final int lightGray = 0x7f05003b;

        public static final int lightGrayInverse = 0x7f05003c;

        public static final int purple_200 = 0x7f050053;

        public static final int purple_500 = 0x7f050054;

        public static final int purple_700 = 0x7f050055;

        public static final int rosso = 0x7f050058;

        public static final int sq_startup_bg = 0x7f05005d;

        public static final int sq_startup_border = 0x7f05005e;

        public static final int sq_startup_error = 0x7f05005f;

        public static final int sq_startup_fg = 0x7f050060;

        public static final int sq_startup_fg_muted = 0x7f050061;

        public static final int sq_startup_primary = 0x7f050062;

        public static final int sq_startup_primary_fg = 0x7f050063;

        public static final int sq_startup_ripple = 0x7f050064;

        public static final int sq_startup_surface = 0x7f050065;

        public static final int teal_200 = 0x7f05006c;

        public static final int teal_700 = 0x7f05006d;

        public static final int titlebarBlue = 0x7f05006e;

        public static final int white = 0x7f050071;

        private color() {}
    }

    public static final class drawable {

        public static final int ic_launcher_background = 0x7f07005e;

        public static final int ic_launcher_foreground = 0x7f07005f;

        private drawable() {}
    }

    public static final class id {

        public static final int mqdh_install_close = 0x7f080066;

        public static final int mqdh_install_content = 0x7f080067;

        public static final int mqdh_install_explanation = 0x7f080068;

        public static final int mqdh_install_progress = 0x7f080069;

        public static final int mqdh_install_reload = 0x7f08006a;

        public static final int mqdh_install_root = 0x7f08006b;

        public static final int mqdh_install_status = 0x7f08006c;

        public static final int mqdh_install_title = 0x7f08006d;

        public static final int mqdh_install_webview = 0x7f08006e;

        private id() {}
    }

    public static final class layout {

        public static final int activity_mover_mqdh_install = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {

        public static final int ic_launcher = 0x7f0c0000;

        public static final int ic_launcher_background = 0x7f0c0001;

        public static final int ic_launcher_foreground = 0x7f0c0002;

        public static final int ic_launcher_round = 0x7f0c0003;

        public static final int ic_splash = 0x7f0c0004;

        private mipmap() {}
    }

    public static final class string {

        public static final int angular_app_label = 0x7f0d001c;

        public static final int app_name = 0x7f0d001d;

        public static final int mover_meta_casting_setup_close = 0x7f0d0025;

        public static final int mover_meta_casting_setup_explanation = 0x7f0d0026;

        public static final int mover_meta_casting_setup_ready = 0x7f0d0027;

        public static final int mover_meta_casting_setup_reload = 0x7f0d0028;

        public static final int mover_meta_casting_setup_title = 0x7f0d0029;

        public static final int sq_startup_body = 0x7f0d002b;

        public static final int sq_startup_connecting = 0x7f0d002c;

        public static final int sq_startup_continue = 0x7f0d002d;

        public static final int sq_startup_failed = 0x7f0d002e;

        public static final int sq_startup_opening = 0x7f0d002f;

        public static final int sq_startup_resuming = 0x7f0d0030;

        public static final int sq_startup_retry = 0x7f0d0031;

        public static final int sq_startup_timed_out = 0x7f0d0032;

        public static final int sq_startup_title = 0x7f0d0033;

        public static final int sq_startup_waiting_approval = 0x7f0d0034;

        public static final int sq_startup_waiting_wifi = 0x7f0d0035;

        private string() {}
    }

    public static final class style {

        public static final int Theme_MelreDorVRApp = 0x7f0e010a;

        public static final int Theme_MelreDorVRApp_NoActionBar = 0x7f0e010b;

        private style() {}
    }

    public static final class xml {

        public static final int backup_rules = 0x7f100000;

        public static final int data_extraction_rules = 0x7f100001;

        public static final int mover_install_paths = 0x7f100002;

        public static final int network_security_config = 0x7f100003;

        public static final int provider_paths = 0x7f100004;

        private xml() {}
    }
}

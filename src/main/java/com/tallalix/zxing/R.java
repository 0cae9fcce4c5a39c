package com.tallalix.zxing;

public final class R {

    public static final class drawable {
        public static final int back_normal = 2130837505;
        public static final int lanveria_iddz_zxing_back_normal = 2130837557;
        public static final int lanveria_iddz_zxing_qr_code_bg = 2130837558;
        public static final int lanveria_iddz_zxing_scan_line = 2130837559;
        public static final int lanveria_iddz_zxing_shadow = 2130837560;
    }

    public static final class id {
        public static final int back_btn = 2131099802;
        public static final int capture_container = 2131099793;
        public static final int capture_crop_view = 2131099796;
        public static final int capture_preview = 2131099792;
        public static final int capture_scan_line = 2131099797;
        public static final int decode = 2131099648;
        public static final int decode_failed = 2131099649;
        public static final int decode_succeeded = 2131099650;
        public static final int quit = 2131099651;
        public static final int restart_preview = 2131099652;
        public static final int return_scan_result = 2131099653;
        public static final int capture_mask_top = 2131099795;
        public static final int capture_center = 2131099794;
        public static final int scan_label = 2131099799;
        public static final int capture_mask_bottom = 2131099798;
        public static final int capture_mask_left = 2131099800;
        public static final int capture_mask_right = 2131099801;
    }

    public static final class layout {
        public static final int lanveria_iddz_zxing_activity_capture = 2130903059;
    }

    public static final class raw {
        public static final int beep = 2131034112;
    }

    public static final class string {
        public static final int lanveria_zx_pp_name = 2131165184;
        public static final int lanveria_zx_scan_label = 2131165185;
    }

    public static final class style {
        public static final int lanveria_AppBaseTheme = 2131230720;
        public static final int lanveria_AppTheme = 2131230721;
        public static final int AppBaseTheme = 2131230722;
    }
}

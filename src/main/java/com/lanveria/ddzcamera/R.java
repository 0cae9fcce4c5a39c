package com.lanveria.ddzcamera;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int light_anim=0x7f040000;
        public static final int rotate_text=0x7f040002;
        public static final int star_roate=0x7f040003;
        public static final int star_scale_tobig=0x7f040004;
        public static final int star_scale_tosmall=0x7f040005;
    }
    public static final class dimen {
        public static final int lanveria_camera_activity_horizontal_margin=0x7f090000;
        public static final int lanveria_camera_activity_vertical_margin=0x7f090001;
        public static final int lanveria_camera_width=0x7f090002;
    }
    public static final class drawable {
        public static final int lanveria_iddz_camera_blue_star=0x7f020005;
        public static final int lanveria_iddz_camera_bottombar_s=0x7f020006;
        public static final int lanveria_iddz_camera_buttonbg=0x7f020007;
        public static final int lanveria_iddz_camera_buttonbg_click=0x7f020008;
        public static final int lanveria_iddz_camera_camera_bottombar=0x7f020009;
        public static final int lanveria_iddz_camera_camera_clip_point=0x7f02000a;
        public static final int lanveria_iddz_camera_camera_frame=0x7f02000b;
        public static final int lanveria_iddz_camera_camera_frame1=0x7f02000c;
        public static final int lanveria_iddz_camera_camera_hat=0x7f02000d;
        public static final int lanveria_iddz_camera_camera_loading=0x7f02000e;
        public static final int lanveria_iddz_camera_camera_rotate_left_press=0x7f02000f;
        public static final int lanveria_iddz_camera_camera_rotate_right=0x7f020010;
        public static final int lanveria_iddz_camera_camera_switch_click=0x7f020011;
        public static final int lanveria_iddz_camera_camera_takephoto1=0x7f020012;
        public static final int lanveria_iddz_camera_cancel_click=0x7f020013;
        public static final int lanveria_iddz_camera_cancelphoto=0x7f020014;
        public static final int lanveria_iddz_camera_check_false=0x7f020015;
        public static final int lanveria_iddz_camera_check_true=0x7f020016;
        public static final int lanveria_iddz_camera_frame_point=0x7f020017;
        public static final int lanveria_iddz_camera_frameoutbg=0x7f020018;
        public static final int lanveria_iddz_camera_light01=0x7f020019;
        public static final int lanveria_iddz_camera_light02=0x7f02001a;
        public static final int lanveria_iddz_camera_light03=0x7f02001b;
        public static final int lanveria_iddz_camera_light04=0x7f02001c;
        public static final int lanveria_iddz_camera_light05=0x7f02001d;
        public static final int lanveria_iddz_camera_light06=0x7f02001e;
        public static final int lanveria_iddz_camera_light07=0x7f02001f;
        public static final int lanveria_iddz_camera_light08=0x7f020020;
        public static final int lanveria_iddz_camera_light09=0x7f020021;
        public static final int lanveria_iddz_camera_light10=0x7f020022;
        public static final int lanveria_iddz_camera_light11=0x7f020023;
        public static final int lanveria_iddz_camera_light12=0x7f020024;
        public static final int lanveria_iddz_camera_prize_arraw=0x7f020025;
        public static final int lanveria_iddz_camera_prize_tip_frame=0x7f020026;
        public static final int lanveria_iddz_camera_purple_star=0x7f020027;
        public static final int lanveria_iddz_camera_rotate_left=0x7f020028;
        public static final int lanveria_iddz_camera_rotate_right_press=0x7f020029;
        public static final int lanveria_iddz_camera_seekbar_bg=0x7f02002a;
        public static final int lanveria_iddz_camera_seekbar_btn=0x7f02002b;
        public static final int lanveria_iddz_camera_seekbar_progressive=0x7f02002c;
        public static final int lanveria_iddz_camera_seekbar_unchoosed=0x7f02002d;
        public static final int lanveria_iddz_camera_star=0x7f02002e;
        public static final int lanveria_iddz_camera_sun_big=0x7f02002f;
        public static final int lanveria_iddz_camera_sun_small=0x7f020030;
        public static final int lanveria_iddz_camera_switchcamera=0x7f020031;
        public static final int lanveria_iddz_camera_takephoto1=0x7f020032;
        public static final int lanveria_iddz_camera_takephoto_click=0x7f020033;
        public static final int lanveria_iddz_camera_tips_frame=0x7f020034;
        public static final int btn_background_selector=0x7f020039;
        public static final int btn_cancel_selector=0x7f02003a;
        public static final int btn_left_selector=0x7f02003b;
        public static final int btn_right_selector=0x7f02003c;
        public static final int btn_switch_selector=0x7f02003d;
        public static final int btn_takephoto_selector=0x7f02003e;
        public static final int checkbox_define_style=0x7f020045;
        public static final int seekbar_define_style=0x7f020056;
        public static final int seekbar_thumb=0x7f020057;
    }
    public static final class id {
        public static final int beauty_progress=0x7f060024;
        public static final int blackframe=0x7f06000f;
        public static final int bright_progress=0x7f060027;
        public static final int camera_surfaceview=0x7f06000e;
        public static final int cb_beauty=0x7f06001f;
        public static final int cb_text=0x7f060020;
        public static final int prize_arraw=0x7f060021;
        public static final int first_takephoto_prize_arraw=0x7f060015;
        public static final int first_takephoto_prize_layout=0x7f060014;
        public static final int frameAnim=0x7f060019;
        public static final int img=0x7f060018;
        public static final int imgAnim=0x7f060028;
        public static final int img_big_light=0x7f060026;
        public static final int img_small_light=0x7f060025;
        public static final int mopi_op_area=0x7f060023;
        public static final int op_cancel=0x7f060013;
        public static final int op_switch_model=0x7f060011;
        public static final int op_takephotos=0x7f060012;
        public static final int op_layout=0x7f06001c;
        public static final int open_camera=0x7f06002a;
        public static final int backbtn=0x7f06001d;
        public static final int prize_tip_text=0x7f060016;
        public static final int rootView=0x7f060017;
        public static final int rotate_left=0x7f06001a;
        public static final int rotate_right=0x7f06001b;
        public static final int rz_prize_text=0x7f060022;
        public static final int takephotos_area=0x7f060010;
        public static final int tips=0x7f060029;
        public static final int useBtn=0x7f06001e;
    }
    public static final class layout {
        public static final int lanveria_iddz_camera_camera=0x7f030001;
        public static final int lanveria_iddz_camera_cutpicture_portrait=0x7f030002;
        public static final int lanveria_iddz_camera_loading=0x7f030003;
        public static final int lanveria_iddz_camera_main=0x7f030004;
        public static final int lanveria_iddz_camera_toast=0x7f030005;
    }
    public static final class string {
        public static final int lanveria_camera_action_settings=0x7f070003;
        public static final int lanveria_camera_app_name=0x7f070002;
        public static final int lanveria_camera_hello_world=0x7f070004;
        public static final int lanveria_camera_prize_num=0x7f070005;
        public static final int lanveria_camera_rezheng_prize_num=0x7f070006;
    }
    public static final class style {
        public static final int lanveria_camera_AppBaseTheme=0x7f080003;
        public static final int lanveria_camera_AppTheme=0x7f080004;
    }
}

package com.cynedex.carplay.host;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int connection_enter = 2130771968;

        public static int connection_exit = 2130771969;

        private anim() {
        }
    }

    public static final class bool {
        public static int config_advanced_audio_channel_mapping = 2130968576;

        private bool() {
        }
    }

    public static final class drawable {
        public static int amap_turn_destination = 2131165188;

        public static int amap_turn_fork_left = 2131165189;

        public static int amap_turn_fork_right = 2131165190;

        public static int amap_turn_guidance_default = 2131165191;

        public static int amap_turn_left = 2131165192;

        public static int amap_turn_right = 2131165193;

        public static int amap_turn_roundabout_entry = 2131165194;

        public static int amap_turn_roundabout_exit = 2131165195;

        public static int amap_turn_slight_left = 2131165196;

        public static int amap_turn_slight_right = 2131165197;

        public static int amap_turn_straight = 2131165198;

        public static int amap_turn_uturn_left = 2131165199;

        public static int amap_turn_uturn_right = 2131165200;

        public static int ic_carplay = 2131165207;

        public static int ic_diplay_notification = 2131165208;

        public static int ic_hs_airplay = 2131165209;

        public static int ic_hs_arrow_back = 2131165210;

        public static int ic_hs_arrow_forward = 2131165211;

        public static int ic_hs_bluetooth = 2131165212;

        public static int ic_hs_broadcast = 2131165213;

        public static int ic_hs_check = 2131165214;

        public static int ic_hs_chevron = 2131165215;

        public static int ic_hs_close = 2131165216;

        public static int ic_hs_dot = 2131165217;

        public static int ic_hs_ethernet = 2131165218;

        public static int ic_hs_key = 2131165219;

        public static int ic_hs_layers = 2131165220;

        public static int ic_hs_link = 2131165221;

        public static int ic_hs_lock = 2131165222;

        public static int ic_hs_play = 2131165223;

        public static int ic_hs_replay = 2131165224;

        public static int ic_hs_sync_alt = 2131165225;

        public static int ic_hs_usb = 2131165226;

        public static int ic_hs_verified = 2131165227;

        public static int ic_hs_wifi = 2131165228;

        public static int ic_launcher_black_background = 2131165230;

        public static int ic_launcher_black_foreground = 2131165231;

        public static int ic_launcher_blossom_background = 2131165232;

        public static int ic_launcher_gradient_foreground = 2131165234;

        public static int ic_launcher_green_background = 2131165235;

        public static int ic_launcher_green_foreground = 2131165236;

        public static int ic_launcher_lavender_background = 2131165237;

        public static int ic_launcher_lime_background = 2131165238;

        public static int ic_launcher_mint_background = 2131165239;

        public static int ic_launcher_peach_background = 2131165240;

        public static int ic_launcher_sky_background = 2131165241;

        public static int ic_ui_audio = 2131165242;

        public static int ic_ui_cluster = 2131165243;

        public static int ic_ui_display = 2131165244;

        public static int ic_ui_home = 2131165245;

        public static int ic_ui_info = 2131165246;

        public static int ic_ui_key = 2131165247;

        public static int ic_ui_license = 2131165248;

        public static int ic_ui_link = 2131165249;

        public static int ic_ui_mfi = 2131165250;

        public static int ic_ui_phone = 2131165251;

        public static int ic_ui_signal = 2131165252;

        public static int ic_ui_theme = 2131165253;

        public static int ic_ui_usb = 2131165254;

        public static int ic_ui_wifi = 2131165255;

        public static int lane_0 = 2131165256;

        public static int lane_0_night = 2131165257;

        public static int lane_1 = 2131165258;

        public static int lane_100 = 2131165259;

        public static int lane_100_night = 2131165260;

        public static int lane_101 = 2131165261;

        public static int lane_101_night = 2131165262;

        public static int lane_105 = 2131165263;

        public static int lane_105_night = 2131165264;

        public static int lane_113 = 2131165265;

        public static int lane_113_night = 2131165266;

        public static int lane_115 = 2131165267;

        public static int lane_115_night = 2131165268;

        public static int lane_121 = 2131165269;

        public static int lane_121_night = 2131165270;

        public static int lane_123 = 2131165271;

        public static int lane_123_night = 2131165272;

        public static int lane_125 = 2131165273;

        public static int lane_125_night = 2131165274;

        public static int lane_130 = 2131165275;

        public static int lane_130_night = 2131165276;

        public static int lane_133 = 2131165277;

        public static int lane_133_night = 2131165278;

        public static int lane_135 = 2131165279;

        public static int lane_135_night = 2131165280;

        public static int lane_141 = 2131165281;

        public static int lane_141_night = 2131165282;

        public static int lane_148 = 2131165283;

        public static int lane_148_night = 2131165284;

        public static int lane_149 = 2131165285;

        public static int lane_149_night = 2131165286;

        public static int lane_15 = 2131165287;

        public static int lane_150 = 2131165288;

        public static int lane_150_night = 2131165289;

        public static int lane_15_night = 2131165290;

        public static int lane_17 = 2131165291;

        public static int lane_17_night = 2131165292;

        public static int lane_1_night = 2131165293;

        public static int lane_20 = 2131165294;

        public static int lane_20_night = 2131165295;

        public static int lane_21 = 2131165296;

        public static int lane_21_night = 2131165297;

        public static int lane_3 = 2131165298;

        public static int lane_3_night = 2131165299;

        public static int lane_40 = 2131165300;

        public static int lane_40_night = 2131165301;

        public static int lane_43 = 2131165302;

        public static int lane_43_night = 2131165303;

        public static int lane_5 = 2131165304;

        public static int lane_5_night = 2131165305;

        public static int lane_61 = 2131165306;

        public static int lane_61_night = 2131165307;

        public static int lane_63 = 2131165308;

        public static int lane_63_night = 2131165309;

        public static int lane_70 = 2131165310;

        public static int lane_70_night = 2131165311;

        public static int lane_71 = 2131165312;

        public static int lane_71_night = 2131165313;

        public static int lane_73 = 2131165314;

        public static int lane_73_night = 2131165315;

        public static int lane_8 = 2131165316;

        public static int lane_8_night = 2131165317;

        public static int lane_90 = 2131165318;

        public static int lane_90_night = 2131165319;

        public static int lane_95 = 2131165320;

        public static int lane_95_night = 2131165321;

        public static int lane_a0 = 2131165322;

        public static int lane_a0_night = 2131165323;

        public static int lane_a8 = 2131165324;

        public static int lane_a8_night = 2131165325;

        public static int lane_b1 = 2131165326;

        public static int lane_b1_night = 2131165327;

        public static int lane_b5 = 2131165328;

        public static int lane_b5_night = 2131165329;

        public static int lane_c3 = 2131165330;

        public static int lane_c3_night = 2131165331;

        public static int lane_c8 = 2131165332;

        public static int lane_c8_night = 2131165333;

        public static int lanebg_0 = 2131165334;

        public static int lanebg_0_night = 2131165335;

        public static int lanebg_1 = 2131165336;

        public static int lanebg_10 = 2131165337;

        public static int lanebg_10_night = 2131165338;

        public static int lanebg_11 = 2131165339;

        public static int lanebg_11_night = 2131165340;

        public static int lanebg_12 = 2131165341;

        public static int lanebg_12_night = 2131165342;

        public static int lanebg_13 = 2131165343;

        public static int lanebg_13_night = 2131165344;

        public static int lanebg_14 = 2131165345;

        public static int lanebg_14_night = 2131165346;

        public static int lanebg_15 = 2131165347;

        public static int lanebg_15_night = 2131165348;

        public static int lanebg_17 = 2131165349;

        public static int lanebg_17_night = 2131165350;

        public static int lanebg_1_night = 2131165351;

        public static int lanebg_2 = 2131165352;

        public static int lanebg_2_night = 2131165353;

        public static int lanebg_3 = 2131165354;

        public static int lanebg_3_night = 2131165355;

        public static int lanebg_4 = 2131165356;

        public static int lanebg_4_night = 2131165357;

        public static int lanebg_5 = 2131165358;

        public static int lanebg_5_night = 2131165359;

        public static int lanebg_6 = 2131165360;

        public static int lanebg_6_night = 2131165361;

        public static int lanebg_7 = 2131165362;

        public static int lanebg_7_night = 2131165363;

        public static int lanebg_8 = 2131165364;

        public static int lanebg_8_night = 2131165365;

        public static int lanebg_9 = 2131165366;

        public static int lanebg_9_night = 2131165367;

        public static int lanebg_a = 2131165368;

        public static int lanebg_a_night = 2131165369;

        public static int lanebg_b = 2131165370;

        public static int lanebg_b_night = 2131165371;

        public static int lanebg_c = 2131165372;

        public static int lanebg_c_night = 2131165373;

        public static int nav_arrow_left = 2131165374;

        public static int nav_arrow_left_day = 2131165375;

        public static int nav_arrow_return = 2131165376;

        public static int nav_arrow_return_day = 2131165377;

        public static int nav_arrow_right = 2131165378;

        public static int nav_arrow_right_day = 2131165379;

        public static int nav_arrow_straight = 2131165380;

        public static int nav_arrow_straight_day = 2131165381;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher_black = 2131427330;

        public static int ic_launcher_blossom = 2131427331;

        public static int ic_launcher_green = 2131427333;

        public static int ic_launcher_lavender = 2131427334;

        public static int ic_launcher_lime = 2131427335;

        public static int ic_launcher_mint = 2131427336;

        public static int ic_launcher_peach = 2131427338;

        public static int ic_launcher_sky = 2131427340;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int ic_car_home = 2131492864;

        public static int placeholder_icon = 2131492865;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131558403;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Xcertplay = 2131623950;

        public static int Theme_Xcertplay_Projection = 2131623951;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131755009;

        public static int data_extraction_rules = 2131755010;

        public static int usb_device_filter = 2131755011;

        private xml() {
        }
    }
}

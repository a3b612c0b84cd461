package com.dorvira.android.media;

public final class R {
    
    public static final class attr {
        public static final int cameraBearing = 2130771969;
        public static final int cameraTargetLat = 2130771970;
        public static final int cameraTargetLng = 2130771971;
        public static final int cameraTilt = 2130771972;
        public static final int cameraZoom = 2130771973;
        public static final int mapType = 2130771968;
        public static final int uiCompass = 2130771974;
        public static final int uiRotateGestures = 2130771975;
        public static final int uiScrollGestures = 2130771976;
        public static final int uiTiltGestures = 2130771977;
        public static final int uiZoomControls = 2130771978;
        public static final int uiZoomGestures = 2130771979;
        public static final int useViewLifecycle = 2130771980;
        public static final int zOrderOnTop = 2130771981;
    }

    public static final class string {
        public static final int app_name = 2131427330;
        public static final int auth_client_availability_notification_title = 2131427335;
        public static final int auth_client_play_services_err_notification_msg = 2131427336;
        public static final int auth_client_requested_by_msg = 2131427337;
        public static final int common_google_play_services_enable_button = 2131427350;
        public static final int common_google_play_services_enable_text = 2131427351;
        public static final int common_google_play_services_enable_title = 2131427352;
        public static final int common_google_play_services_install_button = 2131427353;
        public static final int common_google_play_services_install_text_phone = 2131427354;
        public static final int common_google_play_services_install_text_tablet = 2131427355;
        public static final int common_google_play_services_install_title = 2131427356;
        public static final int common_google_play_services_unknown_issue = 2131427357;
        public static final int common_google_play_services_unsupported_text = 2131427358;
        public static final int common_google_play_services_unsupported_title = 2131427359;
        public static final int common_google_play_services_update_button = 2131427360;
        public static final int common_google_play_services_update_text = 2131427361;
        public static final int common_google_play_services_update_title = 2131427362;
        public static final int common_signin_button_text = 2131427363;
        public static final int common_signin_button_text_long = 2131427364;
        public static final int location_client_ulr_inactive_age_under_13 = 2131427382;
        public static final int location_client_ulr_inactive_age_unknown = 2131427383;
        public static final int location_client_ulr_inactive_unknown_restriction = 2131427384;
    }

    public static final class style {
        public static final int NotificationText = 2131492865;
        public static final int NotificationTitle = 2131492866;
    }

    public static final class styleable {
        public static final int[] MapAttrs = {2130771968, 2130771969, 2130771970, 2130771971, 2130771972, 2130771973, 2130771974, 2130771975, 2130771976, 2130771977, 2130771978, 2130771979, 2130771980, 2130771981};
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 6;
        public static final int MapAttrs_uiRotateGestures = 7;
        public static final int MapAttrs_uiScrollGestures = 8;
        public static final int MapAttrs_uiTiltGestures = 9;
        public static final int MapAttrs_uiZoomControls = 10;
        public static final int MapAttrs_uiZoomGestures = 11;
        public static final int MapAttrs_useViewLifecycle = 12;
        public static final int MapAttrs_zOrderOnTop = 13;
    }

    public static final class layout {
        public static final int karaoke_scroll_text = 2130903057;
        public static final int notification = 2130903068;
    }

    public static final class id {
        public static final int hybrid = 2131230724;
        public static final int lyricsScroller = 2131230818;
        public static final int none = 2131230720;
        public static final int normal = 2131230721;
        public static final int satellite = 2131230722;
        public static final int status_icon = 2131230861;
        public static final int status_progress = 2131230863;
        public static final int status_text = 2131230862;
        public static final int terrain = 2131230723;
        public static final int text1 = 2131230827;
        public static final int text1_layout = 2131230825;
        public static final int text1_transition = 2131230821;
        public static final int text1_transition_layout = 2131230819;
        public static final int text2 = 2131230828;
        public static final int text2_layout = 2131230826;
        public static final int text2_transition = 2131230822;
        public static final int text2_transition_layout = 2131230820;
        public static final int text3 = 2131230830;
        public static final int text3_layout = 2131230829;
        public static final int text3_transition = 2131230824;
        public static final int text3_transition_layout = 2131230823;
        public static final int top_bg4 = 2131230769;
    }

    public static final class drawable {
        public static final int common_signin_btn_icon_dark = 2130837536;
        public static final int common_signin_btn_icon_disabled_dark = 2130837537;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837538;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837539;
        public static final int common_signin_btn_icon_disabled_light = 2130837540;
        public static final int common_signin_btn_icon_focus_dark = 2130837541;
        public static final int common_signin_btn_icon_focus_light = 2130837542;
        public static final int common_signin_btn_icon_light = 2130837543;
        public static final int common_signin_btn_icon_normal_dark = 2130837544;
        public static final int common_signin_btn_icon_normal_light = 2130837545;
        public static final int common_signin_btn_icon_pressed_dark = 2130837546;
        public static final int common_signin_btn_icon_pressed_light = 2130837547;
        public static final int common_signin_btn_text_dark = 2130837548;
        public static final int common_signin_btn_text_disabled_dark = 2130837549;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837550;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837551;
        public static final int common_signin_btn_text_disabled_light = 2130837552;
        public static final int common_signin_btn_text_focus_dark = 2130837553;
        public static final int common_signin_btn_text_focus_light = 2130837554;
        public static final int common_signin_btn_text_light = 2130837555;
        public static final int common_signin_btn_text_normal_dark = 2130837556;
        public static final int common_signin_btn_text_normal_light = 2130837557;
        public static final int common_signin_btn_text_pressed_dark = 2130837558;
        public static final int common_signin_btn_text_pressed_light = 2130837559;
    }

    public static final class anim {
        public static final int scale_text_down = 2130968584;
        public static final int scrollup1 = 2130968585;
        public static final int scrollup2 = 2130968586;
        public static final int scrollup3 = 2130968587;
        public static final int scrollup3_2 = 2130968588;
        public static final int scrollup4 = 2130968589;
        public static final int scrollup4_2 = 2130968590;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131165186;
        public static final int common_signin_btn_dark_text_default = 2131165187;
        public static final int common_signin_btn_dark_text_disabled = 2131165188;
        public static final int common_signin_btn_dark_text_focused = 2131165189;
        public static final int common_signin_btn_dark_text_pressed = 2131165190;
        public static final int common_signin_btn_default_background = 2131165191;
        public static final int common_signin_btn_light_text_default = 2131165192;
        public static final int common_signin_btn_light_text_disabled = 2131165193;
        public static final int common_signin_btn_light_text_focused = 2131165194;
        public static final int common_signin_btn_light_text_pressed = 2131165195;
        public static final int common_signin_btn_text_dark = 2131165202;
        public static final int common_signin_btn_text_light = 2131165203;
    }
}

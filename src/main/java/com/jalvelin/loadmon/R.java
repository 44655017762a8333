package com.jalvelin.loadmon;

public final class R {
    public static final class array {
        public static final int delay=0x7f060000;
        public static final int delayval=0x7f060001;
        public static final int interval=0x7f060002;
        public static final int intervalstr=0x7f060003;
        public static final int limitstr=0x7f060004;
    }
    public static final class attr {
        public static final int adSize=0x7f010000;
        public static final int adSizes=0x7f010001;
        public static final int adUnitId=0x7f010002;
        public static final int backgroundColor=0x7f010009;
        public static final int primaryTextColor=0x7f01000a;
        public static final int secondaryTextColor=0x7f01000b;
        public static final int keywords=0x7f01000c;
        public static final int refreshInterval=0x7f01000d;
        public static final int imageAspectRatioAdjust=0x7f010003;
        public static final int imageAspectRatio=0x7f010004;
        public static final int circleCrop=0x7f010005;
        public static final int buttonSize=0x7f010006;
        public static final int colorScheme=0x7f010007;
        public static final int scopeUris=0x7f010008;
    }
    public static final class color {
        public static final int common_google_signin_btn_text_dark=0x7f070008;
        public static final int common_google_signin_btn_text_dark_default=0x7f070000;
        public static final int common_google_signin_btn_text_dark_disabled=0x7f070001;
        public static final int common_google_signin_btn_text_dark_focused=0x7f070002;
        public static final int common_google_signin_btn_text_dark_pressed=0x7f070003;
        public static final int common_google_signin_btn_text_light=0x7f070009;
        public static final int common_google_signin_btn_text_light_default=0x7f070004;
        public static final int common_google_signin_btn_text_light_disabled=0x7f070005;
        public static final int common_google_signin_btn_text_light_focused=0x7f070006;
        public static final int common_google_signin_btn_text_light_pressed=0x7f070007;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone=0x7f020000;
        public static final int common_google_signin_btn_icon_dark=0x7f020001;
        public static final int common_google_signin_btn_icon_dark_disabled=0x7f020002;
        public static final int common_google_signin_btn_icon_dark_focused=0x7f020003;
        public static final int common_google_signin_btn_icon_dark_normal=0x7f020004;
        public static final int common_google_signin_btn_icon_dark_pressed=0x7f020005;
        public static final int common_google_signin_btn_icon_light=0x7f020006;
        public static final int common_google_signin_btn_icon_light_disabled=0x7f020007;
        public static final int common_google_signin_btn_icon_light_focused=0x7f020008;
        public static final int common_google_signin_btn_icon_light_normal=0x7f020009;
        public static final int common_google_signin_btn_icon_light_pressed=0x7f02000a;
        public static final int common_google_signin_btn_text_dark=0x7f02000b;
        public static final int common_google_signin_btn_text_dark_disabled=0x7f02000c;
        public static final int common_google_signin_btn_text_dark_focused=0x7f02000d;
        public static final int common_google_signin_btn_text_dark_normal=0x7f02000e;
        public static final int common_google_signin_btn_text_dark_pressed=0x7f02000f;
        public static final int common_google_signin_btn_text_light=0x7f020010;
        public static final int common_google_signin_btn_text_light_disabled=0x7f020011;
        public static final int common_google_signin_btn_text_light_focused=0x7f020012;
        public static final int common_google_signin_btn_text_light_normal=0x7f020013;
        public static final int common_google_signin_btn_text_light_pressed=0x7f020014;
        public static final int group_grad=0x7f020015;
        public static final int icon=0x7f020016;
        public static final int pct_drw=0x7f020017;
        public static final int reboot_grad=0x7f020018;
        public static final int s1=0x7f020019;
        public static final int s2=0x7f02001a;
        public static final int s3=0x7f02001b;
        public static final int s4=0x7f02001c;
        public static final int s5=0x7f02001d;
        public static final int xload=0x7f02001e;
    }
    public static final class id {
        public static final int ScrollView01=0x7f0a000a;
        public static final int TextView02=0x7f0a0019;
        public static final int ad=0x7f0a0013;
        public static final int adjust_height=0x7f0a0000;
        public static final int adjust_width=0x7f0a0001;
        public static final int auto=0x7f0a0006;
        public static final int cleanmem=0x7f0a0011;
        public static final int dark=0x7f0a0007;
        public static final int fifteenmin=0x7f0a000e;
        public static final int fivemin=0x7f0a000d;
        public static final int icon_only=0x7f0a0003;
        public static final int light=0x7f0a0008;
        public static final int loadmon=0x7f0a0009;
        public static final int memfree=0x7f0a000f;
        public static final int memtotal=0x7f0a0010;
        public static final int none=0x7f0a0002;
        public static final int onemin=0x7f0a000c;
        public static final int p_ScrollView01=0x7f0a001a;
        public static final int p_batt=0x7f0a001c;
        public static final int p_loadavg=0x7f0a001d;
        public static final int p_memory=0x7f0a001e;
        public static final int p_proclist=0x7f0a0020;
        public static final int p_tottask=0x7f0a001f;
        public static final int p_uptime=0x7f0a001b;
        public static final int reboot=0x7f0a0017;
        public static final int running=0x7f0a0014;
        public static final int showproc=0x7f0a0015;
        public static final int standard=0x7f0a0004;
        public static final int textgrup1=0x7f0a000b;
        public static final int textgrup2=0x7f0a0012;
        public static final int textgrup3=0x7f0a0016;
        public static final int textgrup4=0x7f0a0018;
        public static final int wide=0x7f0a0005;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f080000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int showproc=0x7f030001;
    }
    public static final class string {
        public static final int _15_minutes_load_=0x7f05001b;
        public static final int _1_minute_load_=0x7f05001c;
        public static final int _5_minutes_load_=0x7f05001d;
        public static final int _min_ago_=0x7f05001e;
        public static final int _running_=0x7f05001f;
        public static final int _sec_ago_=0x7f050020;
        public static final int a_small_donation_=0x7f050021;
        public static final int about=0x7f050022;
        public static final int about_txt=0x7f050023;
        public static final int aboutload=0x7f050024;
        public static final int accept=0x7f050000;
        public static final int add_notification=0x7f050025;
        public static final int advertisement=0x7f050026;
        public static final int alert=0x7f050027;
        public static final int alert_ringtone=0x7f050028;
        public static final int auto_start=0x7f050029;
        public static final int battery_level_=0x7f05002a;
        public static final int cancel=0x7f05002b;
        public static final int common_google_play_services_enable_button=0x7f050001;
        public static final int common_google_play_services_enable_text=0x7f050002;
        public static final int common_google_play_services_enable_title=0x7f050003;
        public static final int common_google_play_services_install_button=0x7f050004;
        public static final int common_google_play_services_install_text=0x7f050005;
        public static final int common_google_play_services_install_title=0x7f050006;
        public static final int common_google_play_services_notification_ticker=0x7f050007;
        public static final int common_google_play_services_unknown_issue=0x7f050008;
        public static final int common_google_play_services_unsupported_text=0x7f050009;
        public static final int common_google_play_services_update_button=0x7f05000a;
        public static final int common_google_play_services_update_text=0x7f05000b;
        public static final int common_google_play_services_update_title=0x7f05000c;
        public static final int common_google_play_services_updating_text=0x7f05000d;
        public static final int common_google_play_services_wear_update_text=0x7f05000e;
        public static final int common_open_on_phone=0x7f05000f;
        public static final int common_signin_button_text=0x7f050010;
        public static final int common_signin_button_text_long=0x7f050011;
        public static final int confirm=0x7f05002c;
        public static final int create_calendar_message=0x7f050012;
        public static final int create_calendar_title=0x7f050013;
        public static final int current_load_average=0x7f05002d;
        public static final int debug_menu_ad_information=0x7f050014;
        public static final int debug_menu_creative_preview=0x7f050015;
        public static final int debug_menu_title=0x7f050016;
        public static final int debug_menu_troubleshooting=0x7f050017;
        public static final int decline=0x7f050018;
        public static final int delay=0x7f05002e;
        public static final int donate=0x7f05002f;
        public static final int enable_in_preferences=0x7f050030;
        public static final int faq=0x7f050031;
        public static final int hello=0x7f050032;
        public static final int how_often_=0x7f050033;
        public static final int just_now_=0x7f050034;
        public static final int kernel_tasks=0x7f050035;
        public static final int last_running_tasks=0x7f050036;
        public static final int launch=0x7f050037;
        public static final int links=0x7f050038;
        public static final int load_average_=0x7f050039;
        public static final int load_is_=0x7f05003a;
        public static final int load_threshold=0x7f05003b;
        public static final int loading_=0x7f05003c;
        public static final int monitor_task=0x7f05003d;
        public static final int notification_bar=0x7f05003e;
        public static final int ok=0x7f05003f;
        public static final int only_screen_on=0x7f050040;
        public static final int please_disable_wi_fi=0x7f050041;
        public static final int please_enable_notif=0x7f050042;
        public static final int preferences=0x7f050043;
        public static final int questions_=0x7f050044;
        public static final int reboot=0x7f050045;
        public static final int reboot_your_system=0x7f050046;
        public static final int s_automatic_start=0x7f050047;
        public static final int s_delay_=0x7f050048;
        public static final int s_execute_alert_when_=0x7f050049;
        public static final int s_monitor_task=0x7f05004a;
        public static final int s_screen_on=0x7f05004b;
        public static final int s_show_kernel=0x7f05004c;
        public static final int s_vibrate_when_=0x7f05004d;
        public static final int set_ringtone=0x7f05004e;
        public static final int show_running_tasks=0x7f05004f;
        public static final int status=0x7f050050;
        public static final int store_picture_message=0x7f050019;
        public static final int store_picture_title=0x7f05001a;
        public static final int str_load_1=0x7f050051;
        public static final int str_load_2=0x7f050052;
        public static final int str_load_3=0x7f050053;
        public static final int str_load_4=0x7f050054;
        public static final int str_load_5=0x7f050055;
        public static final int tasks=0x7f050056;
        public static final int threshold=0x7f050057;
        public static final int total_tasks_=0x7f050058;
        public static final int update_interval=0x7f050059;
        public static final int uptime_=0x7f05005a;
        public static final int vibrate=0x7f05005b;
        public static final int wake_lock=0x7f05005c;
        public static final int wake_lock_s=0x7f05005d;
        public static final int what_is_system_load_=0x7f05005e;
        public static final int will_reboot_immediately_=0x7f05005f;
        public static final int yes=0x7f050060;
    }
    public static final class style {
        public static final int Theme_IAPTheme=0x7f090000;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
    public static final class styleable {
        public static final int[] AdsAttrs = { 0x7f010000, 0x7f010001, 0x7f010002 };
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = { 0x7f010003, 0x7f010004, 0x7f010005 };
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = { 0x7f010006, 0x7f010007, 0x7f010008 };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] com_admob_android_ads_AdView = { 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d };
        public static final int com_admob_android_ads_AdView_backgroundColor = 0;
        public static final int com_admob_android_ads_AdView_keywords = 3;
        public static final int com_admob_android_ads_AdView_primaryTextColor = 1;
        public static final int com_admob_android_ads_AdView_refreshInterval = 4;
        public static final int com_admob_android_ads_AdView_secondaryTextColor = 2;
    };
}

package com.ixdavan.airlertmessagewall;

public final class R {
    private R() {
    }

    public static final class color {
        public static int airlert_accent = 2131034139;
        public static int airlert_offline_scrim = 2131034140;
        public static int airlert_toolbar = 2131034141;
        public static int airlert_toolbar_dark = 2131034142;
        public static int ic_launcher_bg = 2131034180;
        public static int offline_switch_thumb = 2131034195;
        public static int offline_switch_track = 2131034196;

        private color() {
        }
    }

    public static final class drawable {
        public static int airlert_badge_mute_circle = 2131165263;
        public static int ic_airlert_mark_vector = 2131165293;
        public static int ic_favicon_spin_white_fg = 2131165300;
        public static int ic_launcher_app = 2131165301;
        public static int ic_launcher_combined = 2131165302;
        public static int ic_launcher_foreground_layers = 2131165303;
        public static int ic_launcher_layer = 2131165304;
        public static int ic_launcher_logo = 2131165305;
        public static int ic_launcher_wordmark = 2131165306;
        public static int ic_shortcut_fullscreen = 2131165307;
        public static int ic_splash_api = 2131165308;
        public static int ic_splash_cloud = 2131165309;
        public static int ic_splash_computer = 2131165310;
        public static int ic_splash_email = 2131165311;
        public static int ic_splash_iot = 2131165312;
        public static int ic_splash_operator = 2131165313;
        public static int ic_splash_phone = 2131165314;
        public static int ic_splash_sms = 2131165315;
        public static int ic_stat_airlert = 2131165316;
        public static int ic_stat_airlert_emergency_red = 2131165317;
        public static int ic_thumb_gnc = 2131165318;
        public static int ic_thumb_ncd = 2131165319;
        public static int ic_toolbar_speaker = 2131165320;
        public static int mdl_hero_gnc_bg = 2131165321;
        public static int mdl_hero_ncd_bg = 2131165322;
        public static int mdl_thumb_logo_circle_bg = 2131165323;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_alert_readiness = 2131230759;
        public static int action_alert_silence_schedule = 2131230760;
        public static int action_app_alert_checklist = 2131230761;
        public static int action_background_alert_guard = 2131230762;
        public static int action_classic_dashboard_login = 2131230770;
        public static int action_notification_sound = 2131230780;
        public static int action_offline_cloud_restore = 2131230781;
        public static int action_offline_cloud_save = 2131230782;
        public static int action_offline_focus_toggle = 2131230783;
        public static int action_offline_main_menu = 2131230784;
        public static int action_offline_messages = 2131230785;
        public static int action_open_portal_browser = 2131230786;
        public static int action_open_shop_browser = 2131230787;
        public static int action_pick_chime_sound = 2131230788;
        public static int item_offline_ack = 2131230835;
        public static int item_offline_body = 2131230836;
        public static int item_offline_hub = 2131230837;
        public static int item_offline_when = 2131230838;
        public static int main_shell_column = 2131230844;
        public static int main_thumb_gnc = 2131230845;
        public static int main_thumb_ncd = 2131230846;
        public static int main_thumb_row = 2131230847;
        public static int main_thumb_spin_cluster = 2131230848;
        public static int main_toolbar_banner_text_block = 2131230849;
        public static int main_toolbar_banner_title = 2131230850;
        public static int main_toolbar_logo_spin = 2131230851;
        public static int main_toolbar_speaker = 2131230852;
        public static int main_toolbar_speaker_clock_badge = 2131230853;
        public static int main_toolbar_speaker_mute_badge = 2131230854;
        public static int main_toolbar_time = 2131230855;
        public static int main_toolbar_zone = 2131230856;
        public static int offline_banner_detail = 2131230867;
        public static int offline_chime_panel = 2131230868;
        public static int offline_elapsed_tv = 2131230869;
        public static int offline_gate_detail = 2131230870;
        public static int offline_gate_elapsed = 2131230871;
        public static int offline_gate_open_portal = 2131230872;
        public static int offline_gate_retry = 2131230873;
        public static int offline_gate_stats = 2131230874;
        public static int offline_gate_title = 2131230875;
        public static int offline_gate_what_works = 2131230876;
        public static int offline_messages_empty = 2131230877;
        public static int offline_messages_list = 2131230878;
        public static int offline_messages_search = 2131230879;
        public static int offline_messages_toolbar = 2131230880;
        public static int offline_msgs_connectivity_card = 2131230881;
        public static int offline_open_saved_btn = 2131230882;
        public static int offline_overlay = 2131230883;
        public static int offline_overlay_stats_tv = 2131230884;
        public static int offline_paste_sms_btn = 2131230885;
        public static int offline_retry_btn = 2131230886;
        public static int offline_return_wall_btn = 2131230887;
        public static int offline_saved_chime_repeat_switch = 2131230888;
        public static int offline_saved_chime_switch = 2131230889;
        public static int offline_saved_combo_spinner = 2131230890;
        public static int offline_saved_ignore_spinner = 2131230891;
        public static int offline_saved_speaker_switch = 2131230892;
        public static int offline_settings_bundle = 2131230893;
        public static int offline_sms_enable_switch = 2131230894;
        public static int offline_sms_manage_btn = 2131230895;
        public static int offline_sms_panel = 2131230896;
        public static int offline_status_banner = 2131230897;
        public static int offline_wall_copy_banner = 2131230898;
        public static int offline_wall_copy_detail = 2131230899;
        public static int offline_wall_copy_title = 2131230900;
        public static int splash_fly_layer = 2131230930;
        public static int splash_logo = 2131230931;
        public static int splash_logo_wordmark = 2131230932;
        public static int splash_offline_hint = 2131230933;
        public static int splash_spin_cluster = 2131230934;
        public static int toolbar = 2131230964;
        public static int webview = 2131230976;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_offline_messages = 2131427357;
        public static int activity_splash = 2131427358;
        public static int item_offline_message_row = 2131427362;

        private layout() {
        }
    }

    public static final class menu {
        public static int main_menu = 2131492864;
        public static int offline_messages_toolbar_menu = 2131492865;
        public static int toolbar_logo_popup = 2131492866;
        public static int toolbar_speaker_popup = 2131492867;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int alert_readiness_battery_body = 2131689499;
        public static int alert_readiness_battery_open = 2131689500;
        public static int alert_readiness_battery_title = 2131689501;
        public static int alert_readiness_continue = 2131689502;
        public static int alert_readiness_done = 2131689503;
        public static int alert_readiness_done_partial = 2131689504;
        public static int alert_readiness_intro = 2131689505;
        public static int alert_readiness_not_now = 2131689506;
        public static int alert_readiness_oem_body = 2131689507;
        public static int alert_readiness_oem_open = 2131689508;
        public static int alert_readiness_oem_title = 2131689509;
        public static int alert_readiness_skipped = 2131689510;
        public static int alert_readiness_title = 2131689511;
        public static int alert_silence_daily = 2131689512;
        public static int alert_silence_daily_hint = 2131689513;
        public static int alert_silence_dialog_title = 2131689514;
        public static int alert_silence_duration = 2131689515;
        public static int alert_silence_hours_label = 2131689516;
        public static int alert_silence_off = 2131689517;
        public static int alert_silence_saved = 2131689518;
        public static int alert_vibrate_continuous_emergency = 2131689519;
        public static int alert_vibrate_label = 2131689520;
        public static int alert_vibrate_off = 2131689521;
        public static int alert_vibrate_only = 2131689522;
        public static int alert_vibrate_with_chime = 2131689523;
        public static int apk_saved_msgs_settings_rel_path = 2131689525;
        public static int app_alert_checklist_close = 2131689526;
        public static int app_alert_checklist_oem_open = 2131689527;
        public static int app_alert_checklist_oem_unavailable = 2131689528;
        public static int app_alert_checklist_open_notifications = 2131689529;
        public static int app_alert_checklist_open_readiness = 2131689530;
        public static int app_alert_checklist_title = 2131689531;
        public static int app_name = 2131689532;
        public static int background_guard_body = 2131689533;
        public static int background_guard_disabled_toast = 2131689534;
        public static int background_guard_enabled_toast = 2131689535;
        public static int background_guard_keep_on = 2131689536;
        public static int background_guard_open_readiness = 2131689537;
        public static int background_guard_title = 2131689538;
        public static int background_guard_turn_off = 2131689539;
        public static int chime_change_sound = 2131689547;
        public static int chime_preview = 2131689548;
        public static int chime_preview_failed = 2131689549;
        public static int chime_scope_all = 2131689550;
        public static int chime_scope_emergency = 2131689551;
        public static int chime_scope_events = 2131689552;
        public static int chime_settings_saved = 2131689553;
        public static int chime_sound_saved = 2131689554;
        public static int choose_browser = 2131689555;
        public static int combo_all_feed_only = 2131689556;
        public static int combo_all_feed_sms = 2131689557;
        public static int combo_hub_feed_only = 2131689558;
        public static int combo_hub_feed_sms = 2131689559;
        public static int combo_sms_paste_only = 2131689560;
        public static int firebase_notification_channel = 2131689580;
        public static int forensics_phone_permission_denied_toast = 2131689581;
        public static int forensics_phone_permission_granted_toast = 2131689582;
        public static int forensics_phone_prompt_allow = 2131689583;
        public static int forensics_phone_prompt_body = 2131689584;
        public static int forensics_phone_prompt_not_now = 2131689585;
        public static int forensics_phone_prompt_skipped_toast = 2131689586;
        public static int forensics_phone_prompt_title = 2131689587;
        public static int gcm_defaultSenderId = 2131689588;
        public static int google_api_key = 2131689589;
        public static int google_app_id = 2131689590;
        public static int google_crash_reporting_api_key = 2131689591;
        public static int google_storage_bucket = 2131689592;
        public static int hub_ack_toast_queued = 2131689593;
        public static int hub_ack_toast_sent = 2131689594;
        public static int login_assist_auto_sign_in = 2131689595;
        public static int login_assist_saved_account = 2131689596;
        public static int login_assist_show_password = 2131689597;
        public static int main_thumb_airlert_spin_cd = 2131689598;
        public static int main_thumb_airlert_wordmark = 2131689599;
        public static int main_thumb_gnc = 2131689600;
        public static int main_thumb_ncd = 2131689601;
        public static int main_toolbar_banner_title = 2131689602;
        public static int menu_alert_readiness = 2131689603;
        public static int menu_alert_silence_schedule = 2131689604;
        public static int menu_alert_sounds = 2131689605;
        public static int menu_app_alert_checklist = 2131689606;
        public static int menu_background_alert_guard = 2131689607;
        public static int menu_classic_dashboard_login = 2131689608;
        public static int menu_notification_settings = 2131689609;
        public static int menu_offline_messages = 2131689610;
        public static int menu_pick_chime_sound = 2131689611;
        public static int menu_portal_browser = 2131689612;
        public static int menu_saved_messages_dark = 2131689613;
        public static int menu_shop_browser = 2131689614;
        public static int no_browser = 2131689615;
        public static int notify_channel_chimes_desc = 2131689616;
        public static int notify_channel_chimes_name = 2131689617;
        public static int notify_channel_connectivity_desc = 2131689618;
        public static int notify_channel_connectivity_name = 2131689619;
        public static int notify_channel_emergency_repeat_desc = 2131689620;
        public static int notify_channel_emergency_repeat_name = 2131689621;
        public static int notify_channel_saved_repeat_desc = 2131689622;
        public static int notify_channel_saved_repeat_name = 2131689623;
        public static int notify_channel_session_desc = 2131689624;
        public static int notify_channel_session_name = 2131689625;
        public static int notify_emergency_repeat_text = 2131689626;
        public static int notify_emergency_repeat_title = 2131689627;
        public static int notify_feed_title = 2131689628;
        public static int notify_feed_title_hub = 2131689629;
        public static int notify_saved_list_title = 2131689630;
        public static int notify_saved_repeat_text = 2131689631;
        public static int notify_saved_repeat_title = 2131689632;
        public static int notify_session_text = 2131689633;
        public static int notify_session_title = 2131689634;
        public static int offline_7d_stats_line = 2131689635;
        public static int offline_7d_stats_not_enough = 2131689636;
        public static int offline_banner_title = 2131689637;
        public static int offline_cached_if_available = 2131689638;
        public static int offline_call_log_include_incoming = 2131689639;
        public static int offline_call_log_include_missed = 2131689640;
        public static int offline_call_log_include_outgoing = 2131689641;
        public static int offline_call_log_merge_hint = 2131689642;
        public static int offline_call_log_merge_switch = 2131689643;
        public static int offline_call_log_permission_needed = 2131689644;
        public static int offline_cloud_login_needed = 2131689645;
        public static int offline_cloud_restore = 2131689646;
        public static int offline_cloud_save = 2131689647;
        public static int offline_combo_hint = 2131689648;
        public static int offline_combo_label = 2131689649;
        public static int offline_elapsed_label = 2131689650;
        public static int offline_gate_online_hint = 2131689651;
        public static int offline_gate_open_portal = 2131689652;
        public static int offline_gate_retry = 2131689653;
        public static int offline_gate_title_online = 2131689654;
        public static int offline_hub_filter_all = 2131689655;
        public static int offline_hub_filter_label = 2131689656;
        public static int offline_hub_filter_sync_later = 2131689657;
        public static int offline_ignore_added = 2131689658;
        public static int offline_ignore_clear_item = 2131689659;
        public static int offline_ignore_cleared = 2131689660;
        public static int offline_ignore_label = 2131689661;
        public static int offline_ignore_pick_none = 2131689662;
        public static int offline_ignore_pick_title = 2131689663;
        public static int offline_menu_focus_hide = 2131689664;
        public static int offline_menu_focus_show = 2131689665;
        public static int offline_menu_main = 2131689666;
        public static int offline_message_detail = 2131689667;
        public static int offline_message_title = 2131689668;
        public static int offline_messages_empty = 2131689669;
        public static int offline_messages_search_hint = 2131689670;
        public static int offline_messages_title = 2131689671;
        public static int offline_notification_no_duration = 2131689672;
        public static int offline_notification_title = 2131689673;
        public static int offline_notification_with_duration = 2131689674;
        public static int offline_open_saved_messages = 2131689675;
        public static int offline_paste_sms_body_hint = 2131689676;
        public static int offline_paste_sms_btn = 2131689677;
        public static int offline_paste_sms_empty = 2131689678;
        public static int offline_paste_sms_hint = 2131689679;
        public static int offline_paste_sms_title = 2131689680;
        public static int offline_retry = 2131689681;
        public static int offline_return_gnc = 2131689682;
        public static int offline_return_ncd = 2131689683;
        public static int offline_return_to_wall = 2131689684;
        public static int offline_saved_ack_tick = 2131689685;
        public static int offline_saved_chime_repeat_switch = 2131689686;
        public static int offline_saved_chime_switch = 2131689687;
        public static int offline_saved_speaker_switch = 2131689688;
        public static int offline_sms_add_messaging_centre = 2131689689;
        public static int offline_sms_contacts_hint = 2131689690;
        public static int offline_sms_manage_contacts = 2131689691;
        public static int offline_sms_manage_message = 2131689692;
        public static int offline_sms_manage_title = 2131689693;
        public static int offline_sms_merge_switch = 2131689694;
        public static int offline_sms_numbers_hint = 2131689695;
        public static int offline_sms_permission_denied = 2131689696;
        public static int offline_sms_row_hub_prefix = 2131689697;
        public static int offline_still_no_internet = 2131689698;
        public static int offline_wall_copy_detail = 2131689699;
        public static int offline_wall_copy_title = 2131689700;
        public static int offline_what_still_works = 2131689701;
        public static int portal_base_url = 2131689702;
        public static int portal_classic_login_path = 2131689703;
        public static int portal_external_path = 2131689704;
        public static int project_id = 2131689705;
        public static int relogin_message = 2131689706;
        public static int relogin_other = 2131689707;
        public static int relogin_title = 2131689708;
        public static int relogin_use_saved = 2131689709;
        public static int saved_messages_offline_toast = 2131689710;
        public static int shop_url = 2131689712;
        public static int shortcut_gnc_long = 2131689713;
        public static int shortcut_gnc_short = 2131689714;
        public static int shortcut_ncd_long = 2131689715;
        public static int shortcut_ncd_short = 2131689716;
        public static int shortcut_offline_messages_long = 2131689717;
        public static int shortcut_offline_messages_short = 2131689718;
        public static int splash_headline = 2131689719;
        public static int splash_logo_mark = 2131689720;
        public static int splash_offline_hint = 2131689721;
        public static int toolbar_logo_menu_cd = 2131689723;
        public static int toolbar_speaker_cd = 2131689724;
        public static int update_available_title = 2131689725;
        public static int update_open_downloads = 2131689726;
        public static int url_needle_logout = 2131689727;
        public static int url_needle_ncd_gnc = 2131689728;
        public static int wall_backup_export_failed = 2131689729;
        public static int wall_backup_import_launch_failed = 2131689730;
        public static int wall_backup_read_failed = 2131689731;
        public static int wall_backup_saved = 2131689732;
        public static int webview_start_path = 2131689733;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_AirlertShell = 2131755252;
        public static int Theme_AirlertShell_NoActionBar = 2131755253;
        public static int Theme_AirlertSplash = 2131755254;

        private style() {
        }
    }

    public static final class xml {
        public static int shortcuts = 2131886080;

        private xml() {
        }
    }
}

package hu.elreno.app;

public final class R {

    private R() {
    }

    public static final class drawable {

        public static int ic_launcher = 0x7f040006;

        private drawable() {
        }
    }

    public static final class string {

        public static int account_line = 0x7f080000;

        public static int add_condition = 0x7f080001;

        public static int add_contact = 0x7f080002;

        public static int add_filter = 0x7f080003;

        public static int add_rule = 0x7f080004;

        public static int app_name = 0x7f080005;

        public static int back = 0x7f080006;

        public static int battery_low = 0x7f080007;

        public static int battery_opt_button = 0x7f080008;

        public static int battery_opt_text = 0x7f080009;

        public static int battery_opt_title = 0x7f08000a;

        public static int blocked_credit_text = 0x7f08000b;

        public static int blocked_credit_title = 0x7f08000c;

        public static int blocked_payment_text = 0x7f08000d;

        public static int blocked_payment_title = 0x7f08000e;

        public static int blocked_short_text = 0x7f08000f;

        public static int blocked_short_title = 0x7f080010;

        public static int blocked_subscription_text = 0x7f080011;

        public static int blocked_subscription_title = 0x7f080012;

        public static int blocked_trial_text = 0x7f080013;

        public static int blocked_trial_title = 0x7f080014;

        public static int bool_no = 0x7f080015;

        public static int bool_unset = 0x7f080016;

        public static int bool_yes = 0x7f080017;

        public static int campaign_at = 0x7f08001f;

        public static int campaign_cancel = 0x7f080020;

        public static int campaign_cancel_note = 0x7f080021;

        public static int campaign_cancel_text = 0x7f080022;

        public static int campaign_cancelled_msg = 0x7f080023;

        public static int campaign_checking = 0x7f080024;

        public static int campaign_cost = 0x7f080025;

        public static int campaign_credits_charged = 0x7f080026;

        public static int campaign_credits_net = 0x7f080027;

        public static int campaign_credits_refunded = 0x7f080028;

        public static int campaign_delete = 0x7f080029;

        public static int campaign_delete_text = 0x7f08002a;

        public static int campaign_duration = 0x7f08002b;

        public static int campaign_edit = 0x7f08002c;

        public static int campaign_incomplete_text = 0x7f08002d;

        public static int campaign_incomplete_title = 0x7f08002e;

        public static int campaign_insert_field = 0x7f08002f;

        public static int campaign_len_gsm = 0x7f080030;

        public static int campaign_len_ucs = 0x7f080031;

        public static int campaign_message = 0x7f080032;

        public static int campaign_message_hint = 0x7f080033;

        public static int campaign_missing_var = 0x7f080034;

        public static int campaign_name = 0x7f080035;

        public static int campaign_new = 0x7f080036;

        public static int campaign_no_lists = 0x7f080037;

        public static int campaign_no_sendable = 0x7f080038;

        public static int campaign_now = 0x7f080039;

        public static int campaign_parts = 0x7f08003a;

        public static int campaign_parts_note = 0x7f08003b;

        public static int campaign_pick_date = 0x7f08003c;

        public static int campaign_pick_time = 0x7f08003d;

        public static int campaign_preview = 0x7f08003e;

        public static int campaign_preview_title = 0x7f08003f;

        public static int campaign_quiet_note = 0x7f080040;

        public static int campaign_recipients = 0x7f080041;

        public static int campaign_recipients_n = 0x7f080042;

        public static int campaign_sample_parts = 0x7f080043;

        public static int campaign_schedule_n = 0x7f080044;

        public static int campaign_scheduled_msg = 0x7f080045;

        public static int campaign_skip_incomplete = 0x7f080046;

        public static int campaign_skipped = 0x7f080047;

        public static int campaign_start_n = 0x7f080048;

        public static int campaign_started_msg = 0x7f080049;

        public static int campaign_starting = 0x7f08004a;

        public static int campaign_test = 0x7f08004b;

        public static int campaign_test_note = 0x7f08004c;

        public static int campaign_test_number = 0x7f08004d;

        public static int campaign_test_send = 0x7f08004e;

        public static int campaign_test_sent = 0x7f08004f;

        public static int campaign_timing = 0x7f080050;

        public static int campaign_unknown_vars = 0x7f080051;

        public static int campaigns_empty = 0x7f080052;

        public static int campaigns_empty_hint = 0x7f080053;

        public static int campaigns_title = 0x7f080054;

        public static int cancel = 0x7f080055;

        public static int chk_airplane = 0x7f080056;

        public static int chk_airplane_fix = 0x7f080057;

        public static int chk_all_ok = 0x7f080058;

        public static int chk_battery = 0x7f080059;

        public static int chk_battery_fix = 0x7f08005a;

        public static int chk_last_contact = 0x7f08005b;

        public static int chk_perms = 0x7f08005c;

        public static int chk_perms_fix = 0x7f08005d;

        public static int chk_server = 0x7f08005e;

        public static int chk_server_fix = 0x7f08005f;

        public static int chk_sim = 0x7f080060;

        public static int chk_sim_fix = 0x7f080061;

        public static int chk_title = 0x7f080062;

        public static int clear = 0x7f080063;

        public static int close = 0x7f080064;

        public static int cmp_between = 0x7f080067;

        public static int cmp_contains = 0x7f080068;

        public static int cmp_empty = 0x7f080069;

        public static int cmp_eq = 0x7f08006a;

        public static int cmp_gt = 0x7f08006b;

        public static int cmp_gte = 0x7f08006c;

        public static int cmp_in = 0x7f08006d;

        public static int cmp_is_false = 0x7f08006e;

        public static int cmp_is_true = 0x7f08006f;

        public static int cmp_lt = 0x7f080070;

        public static int cmp_lte = 0x7f080071;

        public static int cmp_neq = 0x7f080072;

        public static int cmp_not_contains = 0x7f080073;

        public static int cmp_not_empty = 0x7f080074;

        public static int cmps_contains = 0x7f080075;

        public static int cmps_eq = 0x7f080076;

        public static int cmps_gt = 0x7f080077;

        public static int cmps_gte = 0x7f080078;

        public static int cmps_in = 0x7f080079;

        public static int cmps_lt = 0x7f08007a;

        public static int cmps_lte = 0x7f08007b;

        public static int cmps_neq = 0x7f08007c;

        public static int cmps_not_contains = 0x7f08007d;

        public static int conflict_keep_mine = 0x7f08007e;

        public static int conflict_take_theirs = 0x7f08007f;

        public static int conflict_text = 0x7f080080;

        public static int conflict_title = 0x7f080081;

        public static int contact_delete = 0x7f080082;

        public static int contact_delete_text = 0x7f080083;

        public static int contact_edit = 0x7f080084;

        public static int contact_new = 0x7f080085;

        public static int contact_title = 0x7f080086;

        public static int contacts_login_title = 0x7f080087;

        public static int count_all = 0x7f080088;

        public static int count_cancelled = 0x7f080089;

        public static int count_delivered = 0x7f08008a;

        public static int count_expired = 0x7f08008b;

        public static int count_failed = 0x7f08008c;

        public static int count_of = 0x7f08008d;

        public static int count_queued = 0x7f08008e;

        public static int count_sending = 0x7f08008f;

        public static int count_sent = 0x7f080090;

        public static int count_suppressed = 0x7f080091;

        public static int count_unknown = 0x7f080092;

        public static int create = 0x7f080093;

        public static int cstatus_cancelled = 0x7f080094;

        public static int cstatus_done = 0x7f080095;

        public static int cstatus_draft = 0x7f080096;

        public static int cstatus_running = 0x7f080097;

        public static int cstatus_scheduled = 0x7f080098;

        public static int delete = 0x7f08009b;

        public static int edit = 0x7f08009d;

        public static int email = 0x7f08009e;

        public static int err_code = 0x7f08009f;

        public static int err_credentials = 0x7f0800a0;

        public static int err_credentials_detail = 0x7f0800a1;

        public static int err_duplicate = 0x7f0800a2;

        public static int err_locked = 0x7f0800a3;

        public static int err_network = 0x7f0800a4;

        public static int err_not_activated = 0x7f0800a5;

        public static int err_not_found = 0x7f0800a6;

        public static int err_not_elreno = 0x7f0800a7;

        public static int err_not_owner = 0x7f0800a8;

        public static int err_server = 0x7f0800a9;

        public static int err_server_down = 0x7f0800aa;

        public static int err_too_many = 0x7f0800ab;

        public static int err_unreachable_debug = 0x7f0800ac;

        public static int err_validation = 0x7f0800ad;

        public static int field_add = 0x7f0800ae;

        public static int field_delete = 0x7f0800af;

        public static int field_delete_text = 0x7f0800b0;

        public static int field_label = 0x7f0800b1;

        public static int field_name = 0x7f0800b2;

        public static int field_phone = 0x7f0800b3;

        public static int field_rename = 0x7f0800b4;

        public static int fields_empty = 0x7f0800b5;

        public static int fields_note = 0x7f0800b6;

        public static int fields_title = 0x7f0800b7;

        public static int filter_all = 0x7f0800b8;

        public static int filter_any = 0x7f0800b9;

        public static int filter_apply = 0x7f0800ba;

        public static int filter_base = 0x7f0800bb;

        public static int filter_complex = 0x7f0800bc;

        public static int filter_complex_note = 0x7f0800bd;

        public static int filter_edit = 0x7f0800be;

        public static int filter_incomplete = 0x7f0800bf;

        public static int filter_invalid = 0x7f0800c0;

        public static int filter_matches = 0x7f0800c1;

        public static int filter_title = 0x7f0800c2;

        public static int gw_blocked = 0x7f0800c3;

        public static int gw_channel = 0x7f0800c4;

        public static int gw_hour_cap = 0x7f0800c5;

        public static int gw_not_paired = 0x7f0800c6;

        public static int gw_notif_running = 0x7f0800c7;

        public static int gw_offline = 0x7f0800c8;

        public static int gw_quiet = 0x7f0800c9;

        public static int gw_ready = 0x7f0800ca;

        public static int gw_revoked = 0x7f0800cb;

        public static int gw_sent_one = 0x7f0800cc;

        public static int gw_server_error = 0x7f0800cd;

        public static int gw_should_run = 0x7f0800ce;

        public static int gw_start = 0x7f0800cf;

        public static int gw_start_refused = 0x7f0800d0;

        public static int gw_starting = 0x7f0800d1;

        public static int gw_stop = 0x7f0800d2;

        public static int gw_stopped = 0x7f0800d3;

        public static int gw_waiting_rate = 0x7f0800d4;

        public static int hint_date = 0x7f0800d5;

        public static int hint_from = 0x7f0800d6;

        public static int hint_in = 0x7f0800d7;

        public static int hint_to = 0x7f0800d8;

        public static int hint_value = 0x7f0800d9;

        public static int import_bad_type = 0x7f0800da;

        public static int import_checking = 0x7f0800db;

        public static int import_col_letter = 0x7f0800dc;

        public static int import_commit = 0x7f0800dd;

        public static int import_consent_source = 0x7f0800de;

        public static int import_dedup_skip = 0x7f0800df;

        public static int import_dedup_skip_note = 0x7f0800e0;

        public static int import_dedup_skip_short = 0x7f0800e1;

        public static int import_dedup_update = 0x7f0800e2;

        public static int import_dedup_update_note = 0x7f0800e3;

        public static int import_dedup_update_short = 0x7f0800e4;

        public static int import_done = 0x7f0800e5;

        public static int import_dropped_values = 0x7f0800e6;

        public static int import_empty = 0x7f0800e7;

        public static int import_errors_none = 0x7f0800e8;

        public static int import_errors_title = 0x7f0800e9;

        public static int import_existing_list = 0x7f0800ea;

        public static int import_formats = 0x7f0800eb;

        public static int import_from_file = 0x7f0800ec;

        public static int import_header_row = 0x7f0800ed;

        public static int import_header_row_n = 0x7f0800ee;

        public static int import_header_short = 0x7f0800ef;

        public static int import_importing = 0x7f0800f0;

        public static int import_into_list = 0x7f0800f1;

        public static int import_mapping = 0x7f0800f2;

        public static int import_more_errors = 0x7f0800f3;

        public static int import_new_list = 0x7f0800f4;

        public static int import_new_list_hint = 0x7f0800f5;

        public static int import_pick_file = 0x7f0800f6;

        public static int import_preview = 0x7f0800f7;

        public static int import_preview_button = 0x7f0800f8;

        public static int import_row_n = 0x7f0800f9;

        public static int import_rows = 0x7f0800fa;

        public static int import_same_number = 0x7f0800fb;

        public static int import_see_errors = 0x7f0800fc;

        public static int import_server_note = 0x7f0800fd;

        public static int import_sheet = 0x7f0800fe;

        public static int import_stat_bad_phone = 0x7f0800ff;

        public static int import_stat_dropped = 0x7f080100;

        public static int import_stat_dropped_note = 0x7f080101;

        public static int import_stat_dup = 0x7f080102;

        public static int import_stat_dup_note = 0x7f080103;

        public static int import_stat_new = 0x7f080104;

        public static int import_stat_see_rows = 0x7f080105;

        public static int import_stat_skipped = 0x7f080106;

        public static int import_stat_skipped_note = 0x7f080107;

        public static int import_stat_suppressed = 0x7f080108;

        public static int import_stat_suppressed_note = 0x7f080109;

        public static int import_stat_updated = 0x7f08010a;

        public static int import_stat_updated_note = 0x7f08010b;

        public static int import_still_running = 0x7f08010c;

        public static int import_summary = 0x7f08010d;

        public static int import_target = 0x7f08010e;

        public static int import_target_new = 0x7f08010f;

        public static int import_target_new_list_note = 0x7f080110;

        public static int import_target_phone = 0x7f080111;

        public static int import_target_skip = 0x7f080112;

        public static int import_title = 0x7f080113;

        public static int import_too_large = 0x7f080114;

        public static int import_too_many_open = 0x7f080115;

        public static int import_unreadable = 0x7f080116;

        public static int import_uploading = 0x7f080117;

        public static int inbound_all = 0x7f080119;

        public static int inbound_empty = 0x7f08011a;

        public static int inbound_filter_all = 0x7f08011b;

        public static int inbound_filter_known = 0x7f08011c;

        public static int inbound_list = 0x7f08011d;

        public static int inbound_purged = 0x7f08011e;

        public static int inbound_stop_only = 0x7f08011f;

        public static int inbound_stop_suppressed = 0x7f080120;

        public static int inbound_title = 0x7f080121;

        public static int list_delete = 0x7f080123;

        public static int list_delete_text = 0x7f080124;

        public static int list_meta = 0x7f080125;

        public static int list_name = 0x7f080126;

        public static int list_new = 0x7f080127;

        public static int list_rename = 0x7f080128;

        public static int lists_empty = 0x7f080129;

        public static int lists_empty_hint = 0x7f08012a;

        public static int lists_shared_note = 0x7f08012b;

        public static int lists_title = 0x7f08012c;

        public static int login_button = 0x7f08012d;

        public static int login_title = 0x7f08012e;

        public static int logout = 0x7f08012f;

        public static int message_title = 0x7f080172;

        public static int more = 0x7f080173;

        public static int more_fields = 0x7f080174;

        public static int no_contacts = 0x7f080176;

        public static int no_name = 0x7f080177;

        public static int nocredit_balance = 0x7f080178;

        public static int nocredit_short_title = 0x7f080179;

        public static int nocredit_title = 0x7f08017a;

        public static int nocredit_web = 0x7f08017b;

        public static int ok = 0x7f08017d;

        public static int own_fields = 0x7f08017e;

        public static int pair_button = 0x7f08017f;

        public static int pair_code_optional = 0x7f080180;

        public static int pair_title = 0x7f080181;

        public static int password = 0x7f080182;

        public static int password_hide = 0x7f080183;

        public static int password_show = 0x7f080184;

        public static int password_space_warning = 0x7f080185;

        public static int perm_button = 0x7f080186;

        public static int perm_explain = 0x7f080187;

        public static int phone_send = 0x7f080188;

        public static int pick_field = 0x7f080189;

        public static int reason_device_revoked = 0x7f08018c;

        public static int reason_no_result_from_phone = 0x7f08018d;

        public static int reason_no_sent_result = 0x7f08018e;

        public static int reason_other = 0x7f08018f;

        public static int reason_send_exception = 0x7f080190;

        public static int reason_sent_rc = 0x7f080191;

        public static int refresh = 0x7f080192;

        public static int register_hint = 0x7f080193;

        public static int remove = 0x7f080194;

        public static int retry = 0x7f080195;

        public static int save = 0x7f080196;

        public static int save_as_segment = 0x7f080197;

        public static int save_segment_button = 0x7f080198;

        public static int save_segment_changes = 0x7f080199;

        public static int search_contacts = 0x7f08019a;

        public static int segment_delete = 0x7f08019b;

        public static int segment_delete_text = 0x7f08019c;

        public static int segment_meta = 0x7f08019d;

        public static int segment_meta_nocount = 0x7f08019e;

        public static int segment_name = 0x7f08019f;

        public static int segment_new_name_note = 0x7f0801a0;

        public static int segment_rename = 0x7f0801a1;

        public static int segment_saved = 0x7f0801a2;

        public static int server_url = 0x7f0801a4;

        public static int settings_footer = 0x7f0801a5;

        public static int settings_invalid = 0x7f0801a6;

        public static int settings_jitter = 0x7f0801a7;

        public static int settings_offline = 0x7f0801a8;

        public static int settings_per_hour = 0x7f0801a9;

        public static int settings_per_minute = 0x7f0801aa;

        public static int settings_quiet = 0x7f0801ab;

        public static int settings_quiet_from = 0x7f0801ac;

        public static int settings_quiet_note = 0x7f0801ad;

        public static int settings_quiet_to = 0x7f0801ae;

        public static int settings_rate = 0x7f0801af;

        public static int settings_rate_scale = 0x7f0801b0;

        public static int settings_rate_warning = 0x7f0801b1;

        public static int settings_saved = 0x7f0801b2;

        public static int settings_saved_warn = 0x7f0801b3;

        public static int settings_saving = 0x7f0801b4;

        public static int settings_title = 0x7f0801b5;

        public static int shown_fields = 0x7f0801b6;

        public static int shown_fields_title = 0x7f0801b7;

        public static int sim_other_unused = 0x7f0801b8;

        public static int sim_pick_many = 0x7f0801b9;

        public static int sim_pick_one = 0x7f0801ba;

        public static int sim_slot = 0x7f0801bb;

        public static int skip_duplicate = 0x7f0801bc;

        public static int skip_incomplete = 0x7f0801bd;

        public static int skip_invalid_number = 0x7f0801be;

        public static int skip_no_number = 0x7f0801bf;

        public static int skip_other = 0x7f0801c0;

        public static int skip_suppressed = 0x7f0801c1;

        public static int skip_too_long = 0x7f0801c2;

        public static int smsperm_open = 0x7f0801c3;

        public static int smsperm_step1 = 0x7f0801c4;

        public static int smsperm_step2 = 0x7f0801c5;

        public static int smsperm_step3 = 0x7f0801c6;

        public static int smsperm_step4 = 0x7f0801c7;

        public static int smsperm_step5 = 0x7f0801c8;

        public static int smsperm_title = 0x7f0801c9;

        public static int smsperm_vendor_note = 0x7f0801ca;

        public static int smsperm_why = 0x7f0801cb;

        public static int snapshot_done = 0x7f0801cd;

        public static int snapshot_menu = 0x7f0801ce;

        public static int snapshot_note = 0x7f0801cf;

        public static int status_counts = 0x7f0801d4;

        public static int status_title = 0x7f0801d5;

        public static int suppress = 0x7f0801d6;

        public static int suppress_already = 0x7f0801d7;

        public static int suppress_done = 0x7f0801d8;

        public static int suppress_text = 0x7f0801d9;

        public static int suppressed_badge = 0x7f0801da;

        public static int suppressed_note = 0x7f0801db;

        public static int tab_campaigns = 0x7f0801de;

        public static int tab_contacts = 0x7f0801df;

        public static int tab_home = 0x7f0801e0;

        public static int tab_inbound = 0x7f0801e1;

        public static int tab_settings = 0x7f0801e2;

        public static int type_bool = 0x7f0801e6;

        public static int type_date = 0x7f0801e7;

        public static int type_number = 0x7f0801e8;

        public static int type_phone = 0x7f0801e9;

        public static int type_text = 0x7f0801ea;

        public static int unknown_already_resent = 0x7f0801eb;

        public static int unknown_banner = 0x7f0801ec;

        public static int unknown_campaign = 0x7f0801ed;

        public static int unknown_cannot_resend_purged = 0x7f0801ee;

        public static int unknown_chip_closed = 0x7f0801ef;

        public static int unknown_chip_open = 0x7f0801f0;

        public static int unknown_chip_resent = 0x7f0801f1;

        public static int unknown_confirm_sent = 0x7f0801f2;

        public static int unknown_confirm_sent_text = 0x7f0801f3;

        public static int unknown_confirm_sent_yes = 0x7f0801f4;

        public static int unknown_confirmed_msg = 0x7f0801f5;

        public static int unknown_dismiss = 0x7f0801f6;

        public static int unknown_dismiss_text = 0x7f0801f7;

        public static int unknown_dismiss_yes = 0x7f0801f8;

        public static int unknown_dismissed_msg = 0x7f0801f9;

        public static int unknown_empty = 0x7f0801fa;

        public static int unknown_err_already = 0x7f0801fb;

        public static int unknown_err_not_resolvable = 0x7f0801fc;

        public static int unknown_err_not_unknown = 0x7f0801fd;

        public static int unknown_err_suppressed = 0x7f0801fe;

        public static int unknown_explain = 0x7f0801ff;

        public static int unknown_is_resend = 0x7f080200;

        public static int unknown_list_note = 0x7f080201;

        public static int unknown_more = 0x7f080202;

        public static int unknown_one_title = 0x7f080203;

        public static int unknown_open = 0x7f080204;

        public static int unknown_open_new = 0x7f080205;

        public static int unknown_open_original = 0x7f080206;

        public static int unknown_parts_failed = 0x7f080207;

        public static int unknown_parts_ok = 0x7f080208;

        public static int unknown_parts_silent = 0x7f080209;

        public static int unknown_parts_unclear = 0x7f08020a;

        public static int unknown_resend = 0x7f08020b;

        public static int unknown_resend_confirm = 0x7f08020c;

        public static int unknown_resend_yes = 0x7f08020d;

        public static int unknown_resending = 0x7f08020e;

        public static int unknown_resent_msg = 0x7f08020f;

        public static int unknown_step_confirmed = 0x7f080210;

        public static int unknown_step_delivered = 0x7f080211;

        public static int unknown_step_dismissed = 0x7f080212;

        public static int unknown_step_queued = 0x7f080213;

        public static int unknown_step_sent = 0x7f080214;

        public static int unknown_step_taken = 0x7f080215;

        public static int unknown_step_unknown = 0x7f080216;

        public static int unknown_text_purged = 0x7f080217;

        public static int unknown_text_purged_short = 0x7f080218;

        public static int unknown_title = 0x7f080219;

        public static int unknown_what_happened = 0x7f08021a;

        public static int unpair_local = 0x7f08021b;

        public static int update_allow_install = 0x7f08021c;

        public static int update_available = 0x7f08021d;

        public static int update_button = 0x7f08021e;

        public static int update_check = 0x7f08021f;

        public static int update_downloading = 0x7f080220;

        public static int update_failed = 0x7f080221;

        public static int update_none = 0x7f080222;

        public static int update_note = 0x7f080223;

        public static int update_required = 0x7f080224;

        public static int webhook_awaiting_credit = 0x7f080225;

        public static int webhook_delivered = 0x7f080226;

        public static int webhook_failed = 0x7f080227;

        public static int webhook_pending = 0x7f080228;

        private string() {
        }
    }

    public static final class style {

        public static int Theme_ElreNo = 0x7f090009;

        private style() {
        }
    }

    public static final class xml {

        public static int data_extraction_rules = 0x7f0b0000;

        public static int file_paths = 0x7f0b0001;

        private xml() {
        }
    }
}

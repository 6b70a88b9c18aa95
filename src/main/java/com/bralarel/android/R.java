package com.bralarel.android;

public final class R {
    private R() {
    }

    public static final class color {
        public static int launcher_icon_background = 0x7f020004;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_launcher_monochrome = 0x7f040007;
        public static int ic_bralarel_mark = 0x7f040008;
        public static int ic_bralarel_stat = 0x7f040009;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int action_battery_settings = 0x7f090000;
        public static int action_join_network = 0x7f090001;
        public static int action_prepare_vpn = 0x7f090002;
        public static int action_refresh_status = 0x7f090003;
        public static int action_save = 0x7f090004;
        public static int action_stop = 0x7f090005;
        public static int action_trust_and_save = 0x7f090006;
        public static int action_trust_server = 0x7f090007;
        public static int app_name = 0x7f090009;
        public static int battery_status_optimized = 0x7f09000a;
        public static int battery_status_unrestricted = 0x7f09000b;
        public static int dialog_server_identity_message = 0x7f090013;
        public static int dialog_server_identity_title = 0x7f090014;
        public static int label_api_host = 0x7f090015;
        public static int label_api_port = 0x7f090016;
        public static int label_device = 0x7f090017;
        public static int label_edge_host = 0x7f090018;
        public static int label_edge_port = 0x7f090019;
        public static int label_join_secret = 0x7f09001a;
        public static int label_network = 0x7f09001b;
        public static int label_server_spki_pin = 0x7f09001c;
        public static int network_info_joined = 0x7f09001d;
        public static int network_info_not_joined = 0x7f09001e;
        public static int notification_channel_description = 0x7f09001f;
        public static int notification_channel_name = 0x7f090020;
        public static int status_join_secret_required = 0x7f090022;
        public static int status_joined = 0x7f090023;
        public static int status_joining = 0x7f090024;
        public static int status_native_missing = 0x7f090025;
        public static int status_native_ready = 0x7f090026;
        public static int status_notification_permission_allowed = 0x7f090027;
        public static int status_notification_permission_denied = 0x7f090028;
        public static int status_notification_permission_required = 0x7f090029;
        public static int status_operation_in_progress = 0x7f09002a;
        public static int status_preparing_vpn = 0x7f09002b;
        public static int status_refreshing = 0x7f09002c;
        public static int status_saved = 0x7f09002d;
        public static int status_server_identity_cancelled = 0x7f09002e;
        public static int status_server_identity_fetching = 0x7f09002f;
        public static int status_server_identity_saving = 0x7f090030;
        public static int status_server_identity_trusted = 0x7f090031;
        public static int status_server_identity_trusted_restart_vpn = 0x7f090032;
        public static int status_service_start_requested = 0x7f090033;
        public static int status_service_stop_requested = 0x7f090034;
        public static int status_vpn_permission_allowed = 0x7f090035;
        public static int status_vpn_permission_already_allowed = 0x7f090036;
        public static int status_vpn_permission_denied = 0x7f090037;
        public static int status_vpn_permission_required = 0x7f090038;
        public static int status_vpn_start_failed = 0x7f090039;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;

        private xml() {
        }
    }
}

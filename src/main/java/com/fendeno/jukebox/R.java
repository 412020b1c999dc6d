package com.fendeno.jukebox;

public final class R {
    private R() {}

    public static final class color {
        public static int page = 0x7f03000e;

        private color() {}
    }

    public static final class drawable {
        public static int ic_share_notification = 0x7f050058;
        public static int logo_hub = 0x7f050059;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f070000;
        public static int ic_launcher_round = 0x7f070001;

        private mipmap() {}
    }

    public static final class plurals {
        public static int pin_digits = 0x7f080002;
        public static int pin_locked = 0x7f080003;

        private plurals() {}
    }

    public static final class string {
        public static int admin_area = 0x7f090000;
        public static int allow_videos = 0x7f090001;
        public static int allow_videos_hint = 0x7f090002;
        public static int app_name = 0x7f090004;
        public static int back = 0x7f090005;
        public static int backspace = 0x7f090006;
        public static int brand_hint = 0x7f090007;
        public static int cancel = 0x7f09000f;
        public static int change_pin = 0x7f090010;
        public static int close = 0x7f090011;
        public static int close_player = 0x7f090013;
        public static int cue_entry = 0x7f090015;
        public static int cue_entry_hint = 0x7f090016;
        public static int cue_select = 0x7f090017;
        public static int cue_select_hint = 0x7f090018;
        public static int delete = 0x7f09001c;
        public static int delete_confirm = 0x7f09001d;
        public static int edit_mode = 0x7f09001f;
        public static int edit_mode_hint = 0x7f090020;
        public static int edit_tile = 0x7f090021;
        public static int edit_title_hint = 0x7f090022;
        public static int edit_title_label = 0x7f090023;
        public static int empty_root_body = 0x7f090024;
        public static int empty_root_title = 0x7f090025;
        public static int exit_app = 0x7f090037;
        public static int exit_confirm = 0x7f090038;
        public static int folder = 0x7f09006d;
        public static int gate_allow = 0x7f09006e;
        public static int gate_body = 0x7f09006f;
        public static int gate_title = 0x7f090070;
        public static int gate_where = 0x7f090071;
        public static int gate_where_body = 0x7f090072;
        public static int home = 0x7f090073;
        public static int kiosk = 0x7f090076;
        public static int kiosk_hint = 0x7f090077;
        public static int library_counts = 0x7f090078;
        public static int library_folder = 0x7f090079;
        public static int library_root = 0x7f09007a;
        public static int max_volume = 0x7f0900b4;
        public static int max_volume_hint = 0x7f0900b5;
        public static int mic_denied = 0x7f0900bc;
        public static int new_pin = 0x7f0900be;
        public static int next = 0x7f0900bf;
        public static int no_takes = 0x7f0900c0;
        public static int ok = 0x7f0900c2;
        public static int open_player = 0x7f0900c3;
        public static int open_settings = 0x7f0900c4;
        public static int pause = 0x7f0900c5;
        public static int pin_hint_default = 0x7f0900c6;
        public static int pin_wrong = 0x7f0900c7;
        public static int play = 0x7f0900c8;
        public static int playing = 0x7f0900c9;
        public static int plays_tag = 0x7f0900ca;
        public static int previous = 0x7f0900cb;
        public static int quiet_from = 0x7f0900cc;
        public static int quiet_from_title = 0x7f0900cd;
        public static int quiet_hours = 0x7f0900ce;
        public static int quiet_hours_hint = 0x7f0900cf;
        public static int quiet_until = 0x7f0900d0;
        public static int quiet_until_title = 0x7f0900d1;
        public static int record = 0x7f0900d4;
        public static int record_hint = 0x7f0900d5;
        public static int repeat_pin = 0x7f0900d6;
        public static int rescan = 0x7f0900d7;
        public static int save = 0x7f0900d8;
        public static int selected = 0x7f0900d9;
        public static int settings = 0x7f0900da;
        public static int share_error = 0x7f0900db;
        public static int share_hint = 0x7f0900dc;
        public static int share_notification_title = 0x7f0900dd;
        public static int share_pin_note = 0x7f0900de;
        public static int share_secure_note = 0x7f0900df;
        public static int share_starting = 0x7f0900e0;
        public static int share_stop = 0x7f0900e1;
        public static int share_title = 0x7f0900e2;
        public static int sleep_armed = 0x7f0900e3;
        public static int sleep_ends_in = 0x7f0900e4;
        public static int sleep_hint = 0x7f0900e5;
        public static int sleep_min = 0x7f0900e6;
        public static int sleep_off = 0x7f0900e7;
        public static int sleep_timer = 0x7f0900e8;
        public static int song = 0x7f0900e9;
        public static int stop = 0x7f0900ee;
        public static int stop_recording = 0x7f0900ef;
        public static int suite_name = 0x7f0900f0;
        public static int take_active = 0x7f0900f2;
        public static int take_n = 0x7f0900f3;
        public static int tool_name = 0x7f0900f5;
        public static int use_as_sound = 0x7f0900f8;
        public static int video = 0x7f0900f9;
        public static int volume = 0x7f0900fa;
        public static int volume_down = 0x7f0900fb;
        public static int volume_up = 0x7f0900fc;

        private string() {}
    }

    public static final class style {
        public static int Theme_FendenoJukebox = 0x7f0a002f;

        private style() {}
    }
}

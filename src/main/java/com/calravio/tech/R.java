package com.calravio.tech;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}

        public static int activity_main     = 0x7f0b001c;
        public static int activity_settings = 0x7f0b001d;
    }

    public static final class color {
        private color() {}

        public static int bg       = 0x7f050022;
        public static int brand    = 0x7f050023;
        public static int text     = 0x7f050313;
        public static int muted    = 0x7f0502fc;
        public static int accent   = 0x7f050019;
        public static int brand_dark = 0x7f050024;
    }

    public static final class style {
        private style() {}

        public static int Theme_Tayeb = 0x7f110274;
    }

    public static final class id {
        private id() {}

        public static int web          = 0x7f0801db;
        public static int offline      = 0x7f080131;
        public static int retry        = 0x7f080159;
        public static int server       = 0x7f080179;
        public static int refresh      = 0x7f080157;
        public static int battery      = 0x7f080055;
        public static int checkUpdate  = 0x7f080064;
        public static int settings     = 0x7f08017a;
        public static int save         = 0x7f080161;
        public static int health       = 0x7f0800c3;
        public static int healthTitle  = 0x7f0800c7;
        public static int healthFix    = 0x7f0800c5;
        public static int healthClose  = 0x7f0800c4;
        public static int healthHint   = 0x7f0800c6;
        public static int version      = 0x7f0801d3;
        public static int testSound    = 0x7f0801a9;
        public static int uninstall    = 0x7f0801cf;
        public static int gate         = 0x7f0800b5;
        public static int gateTitle    = 0x7f0800ba;
        public static int gateLang     = 0x7f0800b8;
        public static int gateFix      = 0x7f0800b6;
        public static int gateRest     = 0x7f0800b9;
        public static int gateHint     = 0x7f0800b7;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths             = 0x7f130002;
        public static int data_rules             = 0x7f130000;
        public static int device_admin           = 0x7f130001;
        public static int network_security_config = 0x7f130003;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher       = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class raw {
        private raw() {}

        public static int new_order = 0x7f0f0000;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_stat         = 0x7f0700af;
        public static int ic_launcher_foreground = 0x7f0700a6;
        public static int ic_launcher_background = 0x7f0700a5;
    }

    public static final class string {
        private string() {}

        public static int app_name              = 0x7f10001c;
        public static int enter_pin             = 0x7f10004d;
        public static int wrong_pin             = 0x7f1000d4;
        public static int logout_pin_title      = 0x7f10005b;
        public static int retry                 = 0x7f1000c7;
        public static int save                  = 0x7f1000c8;
        public static int fix_now               = 0x7f100053;
        public static int offline_title         = 0x7f1000c1;
        public static int offline_hint          = 0x7f1000c0;
        public static int gate_title            = 0x7f100055;
        public static int gate_rest             = 0x7f100054;
        public static int battery               = 0x7f10001e;
        public static int battery_hint          = 0x7f100023;
        public static int battery_ask_title     = 0x7f100021;
        public static int battery_ask_body      = 0x7f10001f;
        public static int battery_ask_yes       = 0x7f100022;
        public static int battery_ask_no        = 0x7f100020;
        public static int settings              = 0x7f1000ce;
        public static int hide_app              = 0x7f100057;
        public static int hidden_app_name       = 0x7f100056;
        public static int check_update          = 0x7f100039;
        public static int server_label          = 0x7f1000cd;
        public static int switch_language       = 0x7f1000d2;
        public static int test_sound            = 0x7f1000d3;
        public static int channel_order         = 0x7f100031;
        public static int channel_order_desc    = 0x7f100032;
        public static int channel_running       = 0x7f100033;
        public static int channel_running_desc  = 0x7f100034;
        public static int channel_update        = 0x7f100035;
    }
}

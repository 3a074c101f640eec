package com.dortarix.app;

public final class R {
    private R() {}

    public static final class color {
        public static int zen_amber = 0x7f050068;
        public static int zen_bg = 0x7f050069;
        public static int zen_cream = 0x7f05006a;
        public static int zen_ink = 0x7f05006b;
        public static int zen_line = 0x7f05006c;
        public static int zen_muted = 0x7f05006d;
        public static int zen_red = 0x7f05006e;
        public static int zen_sage = 0x7f05006f;
        public static int zen_surface = 0x7f050070;
        public static int zen_surface2 = 0x7f050071;
        public static int zen_teal = 0x7f050072;
        public static int zen_text = 0x7f050073;
        private color() {}
    }

    public static final class drawable {
        public static int bg_badge = 0x7f070052;
        public static int bg_button = 0x7f070053;
        public static int bg_button_gold = 0x7f070054;
        public static int bg_card = 0x7f070055;
        public static int bg_card_free = 0x7f070056;
        public static int bg_input = 0x7f070057;
        public static int ic_launcher_bg = 0x7f07007b;
        public static int ic_launcher_foreground = 0x7f07007c;
        private drawable() {}
    }

    public static final class id {
        public static int account_line = 0x7f080027;
        public static int aurora = 0x7f080041;
        public static int banner = 0x7f080043;
        public static int banner_action = 0x7f080044;
        public static int banner_text = 0x7f080045;
        public static int connect_button = 0x7f080054;
        public static int controls = 0x7f080057;
        public static int email = 0x7f080061;
        public static int forgot = 0x7f080066;
        public static int free_badge = 0x7f080068;
        public static int free_button = 0x7f080069;
        public static int free_card = 0x7f08006a;
        public static int free_sub = 0x7f08006b;
        public static int free_title = 0x7f08006c;
        public static int hero = 0x7f08006e;
        public static int loading_logo = 0x7f08007f;
        public static int loading_view = 0x7f080080;
        public static int loc_back = 0x7f080081;
        public static int loc_badge = 0x7f080082;
        public static int loc_list = 0x7f080083;
        public static int loc_name = 0x7f080084;
        public static int loc_refresh = 0x7f080085;
        public static int loc_sub = 0x7f080086;
        public static int location_card = 0x7f080087;
        public static int locations_view = 0x7f080088;
        public static int login_back = 0x7f080089;
        public static int login_button = 0x7f08008a;
        public static int login_column = 0x7f08008b;
        public static int login_error = 0x7f08008c;
        public static int login_sub = 0x7f08008d;
        public static int login_title = 0x7f08008e;
        public static int login_top = 0x7f08008f;
        public static int login_view = 0x7f080090;
        public static int main_body = 0x7f080091;
        public static int main_view = 0x7f080092;
        public static int orb = 0x7f0800a1;
        public static int password = 0x7f0800a3;
        public static int register = 0x7f0800a7;
        public static int row_badge = 0x7f0800ab;
        public static int row_check = 0x7f0800ac;
        public static int row_name = 0x7f0800ad;
        public static int row_ping = 0x7f0800ae;
        public static int row_sub = 0x7f0800af;
        public static int set_account = 0x7f0800bf;
        public static int set_back = 0x7f0800c0;
        public static int set_email = 0x7f0800c1;
        public static int set_plan = 0x7f0800c2;
        public static int set_signout = 0x7f0800c3;
        public static int set_version = 0x7f0800c4;
        public static int set_vpn = 0x7f0800c5;
        public static int settings_button = 0x7f0800c6;
        public static int settings_column = 0x7f0800c7;
        public static int settings_view = 0x7f0800c8;
        public static int stat_down = 0x7f0800d4;
        public static int stat_ip = 0x7f0800d5;
        public static int stat_time = 0x7f0800d6;
        public static int stat_up = 0x7f0800d7;
        public static int stats = 0x7f0800d8;
        public static int status_sub = 0x7f0800d9;
        public static int status_title = 0x7f0800da;
        public static int swap_pending = 0x7f0800dd;
        public static int terms_note = 0x7f0800ec;
        public static int totp = 0x7f0800f7;
        public static int totp_group = 0x7f0800f8;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int row_location = 0x7f0b002a;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_Zen = 0x7f0f010b;
        public static int Zen = 0x7f0f0160;
        public static int Zen_Button = 0x7f0f0161;
        public static int Zen_Ghost = 0x7f0f0162;
        public static int Zen_Input = 0x7f0f0163;
        public static int Zen_Muted = 0x7f0f0164;
        private style() {}
    }
}

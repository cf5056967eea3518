package com.elritec.passwordvault;

public final class R {
    public static final class array {
        public static final int select_dialog_items0=0x7f050000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int credit_card=0x7f020000;
        public static final int dollar_sign=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int mobile_phone=0x7f020003;
        public static final int safe=0x7f020004;
        public static final int shopping_cart=0x7f020005;
        public static final int user_accept=0x7f020006;
    }
    public static final class id {
        public static final int cancel=0x7f06000d;
        public static final int confirm=0x7f06000c;
        public static final int first_run_cancel=0x7f060003;
        public static final int first_run_confirm=0x7f060002;
        public static final int first_run_password=0x7f060001;
        public static final int first_run_username=0x7f060000;
        public static final int master_cancel=0x7f060007;
        public static final int master_confirm=0x7f060006;
        public static final int master_password=0x7f060005;
        public static final int master_username=0x7f060004;
        public static final int notes=0x7f06000b;
        public static final int ok=0x7f06000e;
        public static final int password=0x7f06000a;
        public static final int text=0x7f06000f;
        public static final int title=0x7f060008;
        public static final int username=0x7f060009;
    }
    public static final class layout {
        public static final int first_run=0x7f030000;
        public static final int master_enter=0x7f030001;
        public static final int password_edit=0x7f030002;
        public static final int password_list_portrait=0x7f030003;
        public static final int password_view_landscape=0x7f030004;
        public static final int passwords_list=0x7f030005;
        public static final int passwords_row=0x7f030006;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
}

package com.peltaren.android.hs3;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int LTGREY=0x7f040001;
        public static final int red=0x7f040000;
    }
    public static final class drawable {
        public static final int bandscope=0x7f020000;
        public static final int bs1=0x7f020001;
        public static final int bs2=0x7f020002;
        public static final int bs3=0x7f020003;
        public static final int bs4=0x7f020004;
        public static final int button=0x7f020005;
        public static final int chat_close=0x7f020006;
        public static final int chat_off=0x7f020007;
        public static final int chat_on=0x7f020008;
        public static final int cluster_off=0x7f020009;
        public static final int cluster_on=0x7f02000a;
        public static final int cw_off=0x7f02000b;
        public static final int cw_on=0x7f02000c;
        public static final int daysleft=0x7f02000d;
        public static final int dsb_off=0x7f02000e;
        public static final int dsb_on=0x7f02000f;
        public static final int fil1_off=0x7f020010;
        public static final int fil1_on=0x7f020011;
        public static final int fil2_off=0x7f020012;
        public static final int fil2_on=0x7f020013;
        public static final int green_led_off=0x7f020014;
        public static final int green_led_off_small=0x7f020015;
        public static final int green_led_on=0x7f020016;
        public static final int green_led_on_small=0x7f020017;
        public static final int grip=0x7f020018;
        public static final int gripbg=0x7f020019;
        public static final int help=0x7f02001a;
        public static final int hsicon=0x7f02001b;
        public static final int iconhires=0x7f02001c;
        public static final int knob=0x7f02001d;
        public static final int lcd=0x7f02001e;
        public static final int lcdrx=0x7f02001f;
        public static final int lcdtx=0x7f020020;
        public static final int led_button_blank=0x7f020021;
        public static final int logout=0x7f020022;
        public static final int mem_off=0x7f020023;
        public static final int mem_on_white=0x7f020024;
        public static final int mic_boost_off=0x7f020025;
        public static final int mic_boost_on=0x7f020026;
        public static final int miniknob=0x7f020027;
        public static final int minimizedlcd=0x7f020028;
        public static final int mlevel0=0x7f020029;
        public static final int mlevel1=0x7f02002a;
        public static final int mlevel2=0x7f02002b;
        public static final int mlevel3=0x7f02002c;
        public static final int noise1=0x7f02002d;
        public static final int noise2=0x7f02002e;
        public static final int noise3=0x7f02002f;
        public static final int noise4=0x7f020030;
        public static final int power=0x7f020031;
        public static final int ptt_button=0x7f020032;
        public static final int ptt_button_on=0x7f020033;
        public static final int ptt_button_on2=0x7f020034;
        public static final int purchase_button=0x7f020035;
        public static final int red_led_on=0x7f020036;
        public static final int rx_off=0x7f020037;
        public static final int rx_on=0x7f020038;
        public static final int s_meter=0x7f020039;
        public static final int semi_black=0x7f02004f;
        public static final int sim_disable=0x7f02003a;
        public static final int sim_off=0x7f02003b;
        public static final int sim_on=0x7f02003c;
        public static final int skin_30=0x7f02003d;
        public static final int skin_30_first=0x7f02003e;
        public static final int skin_30_front_page=0x7f02003f;
        public static final int smeter=0x7f020040;
        public static final int subscribe=0x7f020041;
        public static final int togglebuttonoff=0x7f020042;
        public static final int togglebuttonon=0x7f020043;
        public static final int tuning_knob_inlay2=0x7f020044;
        public static final int tx_off=0x7f020045;
        public static final int tx_on=0x7f020046;
        public static final int vfo=0x7f020047;
        public static final int vfo1_off=0x7f020048;
        public static final int vfo1_on=0x7f020049;
        public static final int vfo1_on_white=0x7f02004a;
        public static final int vfo2_off=0x7f02004b;
        public static final int vfo2_on=0x7f02004c;
        public static final int vfobg=0x7f02004d;
        public static final int violet=0x7f02004e;
    }
    public static final class id {
        public static final int RelativeLayout=0x7f070000;
    }
    public static final class layout {
        public static final int adhamsphere_activity=0x7f030000;
    }
    public static final class string {
        public static final int back=0x7f050001;
        public static final int clear=0x7f050002;
        public static final int main_label=0x7f050003;
        public static final int skeleton_app=0x7f050000;
    }
    public static final class style {
        public static final int ActionButton=0x7f060000;
        public static final int TextAppearance=0x7f060001;
        public static final int TextAppearance_ActionButton=0x7f060002;
        public static final int button=0x7f060003;
    }
}

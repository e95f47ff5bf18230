package com.evbetix.app.paristransport;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int bgsplash_paristransport=0x7f050001;
        public static final int pressed_paristransport=0x7f050000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int ab_background_textured_paristransport=0x7f020000;
        public static final int ab_bottom_solid_paristransport=0x7f020001;
        public static final int ab_solid_paristransport=0x7f020002;
        public static final int ab_stacked_solid_paristransport=0x7f020003;
        public static final int ab_texture_tile_paristransport=0x7f020004;
        public static final int ab_transparent_paristransport=0x7f020005;
        public static final int autolib=0x7f020006;
        public static final int big_compass_bg=0x7f020007;
        public static final int big_compass_needle=0x7f020008;
        public static final int btn_cab_done_default_paristransport=0x7f020009;
        public static final int btn_cab_done_focused_paristransport=0x7f02000a;
        public static final int btn_cab_done_paristransport=0x7f02000b;
        public static final int btn_cab_done_pressed_paristransport=0x7f02000c;
        public static final int cab_background_bottom_paristransport=0x7f02000d;
        public static final int cab_background_top_paristransport=0x7f02000e;
        public static final int compass_arrow=0x7f02000f;
        public static final int fond_velo_p=0x7f020010;
        public static final int fond_velo_v=0x7f020011;
        public static final int fond_voiture_v=0x7f020012;
        public static final int ic_action_plan=0x7f020013;
        public static final int ic_action_transportation_filter=0x7f020014;
        public static final int ic_launcher=0x7f020015;
        public static final int l_m=0x7f020016;
        public static final int list_focused_paristransport=0x7f020017;
        public static final int m_1=0x7f020018;
        public static final int m_10=0x7f020019;
        public static final int m_11=0x7f02001a;
        public static final int m_12=0x7f02001b;
        public static final int m_13=0x7f02001c;
        public static final int m_14=0x7f02001d;
        public static final int m_2=0x7f02001e;
        public static final int m_3=0x7f02001f;
        public static final int m_3bis=0x7f020020;
        public static final int m_4=0x7f020021;
        public static final int m_5=0x7f020022;
        public static final int m_6=0x7f020023;
        public static final int m_7=0x7f020024;
        public static final int m_7bis=0x7f020025;
        public static final int m_8=0x7f020026;
        public static final int m_9=0x7f020027;
        public static final int menu_dropdown_panel_paristransport=0x7f020028;
        public static final int mini_progress=0x7f020029;
        public static final int miniminimetro=0x7f02002a;
        public static final int miniprogress_1=0x7f02002b;
        public static final int miniprogress_2=0x7f02002c;
        public static final int miniprogress_3=0x7f02002d;
        public static final int mode_bus=0x7f02002e;
        public static final int mode_rer=0x7f02002f;
        public static final int mode_train=0x7f020030;
        public static final int pressed_background_paristransport=0x7f020031;
        public static final int progress_bg_paristransport=0x7f020032;
        public static final int progress_horizontal_paristransport=0x7f020033;
        public static final int progress_primary_paristransport=0x7f020034;
        public static final int progress_secondary_paristransport=0x7f020035;
        public static final int rer_a=0x7f020036;
        public static final int rer_b=0x7f020037;
        public static final int rer_c=0x7f020038;
        public static final int rer_d=0x7f020039;
        public static final int rer_e=0x7f02003a;
        public static final int selectable_background_paristransport=0x7f02003b;
        public static final int spinner_ab_default_paristransport=0x7f02003c;
        public static final int spinner_ab_disabled_paristransport=0x7f02003d;
        public static final int spinner_ab_focused_paristransport=0x7f02003e;
        public static final int spinner_ab_pressed_paristransport=0x7f02003f;
        public static final int spinner_background_ab_paristransport=0x7f020040;
        public static final int splash_logo=0x7f020041;
        public static final int splash_title=0x7f020042;
        public static final int t_1=0x7f020043;
        public static final int t_2=0x7f020044;
        public static final int t_3=0x7f020045;
        public static final int t_3a=0x7f020046;
        public static final int t_3b=0x7f020047;
        public static final int tab_indicator_ab_paristransport=0x7f020048;
        public static final int tab_selected_focused_paristransport=0x7f020049;
        public static final int tab_selected_paristransport=0x7f02004a;
        public static final int tab_selected_pressed_paristransport=0x7f02004b;
        public static final int tab_unselected_focused_paristransport=0x7f02004c;
        public static final int tab_unselected_paristransport=0x7f02004d;
        public static final int tab_unselected_pressed_paristransport=0x7f02004e;
        public static final int titlelogo=0x7f02004f;
        public static final int tr_h=0x7f020050;
        public static final int tr_j=0x7f020051;
        public static final int tr_k=0x7f020052;
        public static final int tr_l=0x7f020053;
        public static final int tr_n=0x7f020054;
        public static final int tr_p=0x7f020055;
        public static final int tr_r=0x7f020056;
        public static final int tr_u=0x7f020057;
        public static final int velib=0x7f020058;
    }
    public static final class id {
        public static final int action_filter=0x7f0a0012;
        public static final int action_filter_autolib=0x7f0a0016;
        public static final int action_filter_bus=0x7f0a0014;
        public static final int action_filter_metro=0x7f0a0013;
        public static final int action_filter_velib=0x7f0a0015;
        public static final int action_settings=0x7f0a0017;
        public static final int action_transit_map=0x7f0a0011;
        public static final int bus_lines=0x7f0a0006;
        public static final int compass_container=0x7f0a0009;
        public static final int compass_needle=0x7f0a0003;
        public static final int datarow=0x7f0a000c;
        public static final int empty_spot_count=0x7f0a000d;
        public static final int fragment_station_list=0x7f0a0001;
        public static final int firstrow=0x7f0a0004;
        public static final int img=0x7f0a000b;
        public static final int lines=0x7f0a000a;
        public static final int locationpart=0x7f0a0002;
        public static final int logo=0x7f0a0000;
        public static final int progress=0x7f0a0008;
        public static final int progress_empty_spots=0x7f0a000e;
        public static final int progress_vehicle_count=0x7f0a0010;
        public static final int service_icon=0x7f0a0005;
        public static final int status_text=0x7f0a0007;
        public static final int vehicle_count=0x7f0a000f;
    }
    public static final class layout {
        public static final int activity_splash=0x7f030000;
        public static final int activity_tracker_list=0x7f030001;
        public static final int bus_list_item=0x7f030002;
        public static final int fragment_tracker_list=0x7f030003;
        public static final int orientation_dialog=0x7f030004;
        public static final int orientation_list_item=0x7f030005;
        public static final int transitmap=0x7f030006;
        public static final int velib_list_item=0x7f030007;
    }
    public static final class menu {
        public static final int tracker_list=0x7f090000;
    }
    public static final class raw {
        public static final int emplacements_autolib=0x7f040000;
        public static final int emplacements_velib=0x7f040001;
        public static final int gares_transilien=0x7f040002;
        public static final int localisation_arrets_lignes=0x7f040003;
        public static final int localisation_bus_lignes=0x7f040004;
    }
    public static final class string {
        public static final int action_settings=0x7f070001;
        public static final int app_name=0x7f070000;
        public static final int hello_world=0x7f070002;
    }
    public static final class style {
        public static final int ActionBarTabStyle_Paristransport=0x7f080008;
        public static final int ActionBar_Solid_Paristransport=0x7f080004;
        public static final int ActionBar_Transparent_Paristransport=0x7f080005;
        public static final int ActionButton_CloseMode_Paristransport=0x7f08000b;
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
        public static final int DropDownListView_Paristransport=0x7f080007;
        public static final int DropDownNav_Paristransport=0x7f080009;
        public static final int PopupMenu_Paristransport=0x7f080006;
        public static final int ProgressBar_Paristransport=0x7f08000a;
        public static final int SplashTheme=0x7f080002;
        public static final int Theme_Paristransport=0x7f080003;
        public static final int Theme_Paristransport_Widget=0x7f08000c;
    }
}

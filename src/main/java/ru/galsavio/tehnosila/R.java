package ru.galsavio.tehnosila;

public final class R {
    public static final class anim {
        public static final int loader_fade=0x7f040000;
    }
    public static final class attr {
    }
    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f060000;
        public static final int ga_reportUncaughtExceptions=0x7f060001;
    }
    public static final class drawable {
        public static final int ar_back=0x7f020000;
        public static final int ar_buy=0x7f020001;
        public static final int ar_help=0x7f020002;
        public static final int ar_move_arrows=0x7f020003;
        public static final int ar_name_bkg=0x7f020004;
        public static final int ar_panel=0x7f020005;
        public static final int ar_panel_tmp=0x7f020006;
        public static final int ar_rotate_left=0x7f020007;
        public static final int ar_rotate_right=0x7f020008;
        public static final int ar_seekbar=0x7f020009;
        public static final int ar_seekbar_bkg=0x7f02000a;
        public static final int ar_seekbar_progress=0x7f02000b;
        public static final int ar_seekbar_scroller=0x7f02000c;
        public static final int ar_seekbar_thumb=0x7f02000d;
        public static final int ar_share=0x7f02000e;
        public static final int ar_show_block_bkg=0x7f02000f;
        public static final int ar_show_block_btn=0x7f020010;
        public static final int ar_view=0x7f020011;
        public static final int ar_web_arrow=0x7f020012;
        public static final int help_screen=0x7f020013;
        public static final int i36x36=0x7f020014;
        public static final int i48x48=0x7f020015;
        public static final int i72x72=0x7f020016;
        public static final int i96x96=0x7f020017;
        public static final int ic_launcher=0x7f020018;
        public static final int soc_back_button=0x7f020019;
        public static final int soc_top=0x7f02001a;
        public static final int splash=0x7f02001b;
    }
    public static final class id {
        public static final int ar_view=0x7f080000;
        public static final int back=0x7f080002;
        public static final int buy=0x7f080008;
        public static final int free_camera=0x7f08000b;
        public static final int help=0x7f08000a;
        public static final int model_name=0x7f08000f;
        public static final int move_arrows=0x7f08000e;
        public static final int panel_img=0x7f080007;
        public static final int preview=0x7f080001;
        public static final int rotate_left=0x7f08000c;
        public static final int rotate_right=0x7f08000d;
        public static final int seek_bar=0x7f080003;
        public static final int share=0x7f080009;
        public static final int show_block=0x7f080004;
        public static final int show_block_btn=0x7f080006;
        public static final int show_block_text=0x7f080005;
        public static final int soc_top_back=0x7f080013;
        public static final int soc_top_bkg=0x7f080012;
        public static final int soc_top_caption=0x7f080014;
        public static final int soc_top_panel=0x7f080011;
        public static final int soc_web_view=0x7f080015;
        public static final int social_layout=0x7f080010;
        public static final int web_layout=0x7f080016;
        public static final int web_view=0x7f080017;
    }
    public static final class layout {
        public static final int ar_layout=0x7f030000;
        public static final int social_layout=0x7f030001;
        public static final int web_layout=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int fb=0x7f05000b;
        public static final int ga_trackingId=0x7f050000;
        public static final int internet_error_message=0x7f050004;
        public static final int internet_error_refresh=0x7f050005;
        public static final int model_name_prefix=0x7f050002;
        public static final int ok=0x7f050006;
        public static final int share_message_description=0x7f050009;
        public static final int share_message_title=0x7f050008;
        public static final int share_title=0x7f050007;
        public static final int soc_auth=0x7f05000c;
        public static final int soc_share=0x7f05000d;
        public static final int stub=0x7f050003;
        public static final int vk=0x7f05000a;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
}

package com.belnomex.share;

public final class R {

    public static final class id {
        public static final int include_item_0 = 0x7f0a00f1;
        public static final int include_item_1 = 0x7f0a00f2;
        public static final int include_item_2 = 0x7f0a00f3;
        public static final int include_item_3 = 0x7f0a00f4;
        public static final int include_item_4 = 0x7f0a00f5;
        public static final int iv_item_icon = 0x7f0a00da;
        public static final int llyt_share_close = 0x7f0a00f6;
        public static final int tv_item_name = 0x7f0a00db;
    }

    public static final class layout {
        public static final int popup_share_bottom = 0x7f04003a;
    }

    public static final class mipmap {
        public static final int icon_share_default = 0x7f030003;
        public static final int icon_share_link = 0x7f030004;
        public static final int icon_share_pengyouquan = 0x7f030005;
        public static final int icon_share_qzone = 0x7f030006;
        public static final int icon_share_weibo = 0x7f030007;
        public static final int icon_share_weixinhaoyou = 0x7f030008;
    }

    public static final class style {
        public static final int popup_bottom_in_out = 0x7f07001b;
    }
}

package com.gy.widget;

public final class R {

    public static final class anim {
        public static final int widget_anim_bottom_in = 0x7f05000d;
        public static final int widget_anim_bottom_out = 0x7f05000e;
    }

    public static final class attr {
        public static final int line_color = 0x7f010005;
        public static final int line_height = 0x7f010004;
        public static final int line_width = 0x7f010003;
        public static final int move_point_color = 0x7f010009;
        public static final int move_point_r = 0x7f010008;
        public static final int normal_point_color = 0x7f010007;
        public static final int normal_point_r = 0x7f010006;
        public static final int point_num = 0x7f01000a;
        public static final int ratio = 0x7f010000;
        public static final int segs = 0x7f010001;
        public static final int split = 0x7f010002;
        public static final int text_color_normal = 0x7f01000f;
        public static final int text_color_selected = 0x7f010010;
        public static final int text_marginTop = 0x7f01000b;
        public static final int text_size_normal = 0x7f01000d;
        public static final int text_size_selected = 0x7f01000e;
        public static final int text_splitDes = 0x7f01000c;
    }

    public static final class color {
        public static final int widget_tab_selected = 0x7f08002b;
        public static final int widget_tab_unselected = 0x7f08002c;
        public static final int widget_text_color_black = 0x7f08002d;
    }

    public static final class dimen {
        public static final int widget_normal_padding = 0x7f090086;
        public static final int widget_footer_height = 0x7f090083;
        public static final int widget_footer_icon_size = 0x7f090084;
        public static final int widget_footer_tip_text_size = 0x7f090085;
        public static final int widget_tab_height = 0x7f090087;
        public static final int widget_tab_leftPadding = 0x7f090088;
        public static final int widget_tab_rightPadding = 0x7f090089;
        public static final int widget_tab_selectedSize = 0x7f09008a;
        public static final int widget_tab_unselectedSize = 0x7f09008b;
        public static final int widget_textSize_large = 0x7f09008c;
        public static final int widget_textSize_normal = 0x7f09008d;
        public static final int widget_textSize_small = 0x7f09008e;
        public static final int widget_textSize_smaller = 0x7f09008f;
        public static final int widget_textSize_smallest = 0x7f090090;
    }

    public static final class drawable {
        public static final int widget_timer_seekbar_bg = 0x7f020056;
        public static final int widget_timer_seekbar_thumb = 0x7f020057;
    }

    public static final class id {
        public static final int hs_tabbar = 0x7f0a0157;
        public static final int llyt_tabContainer = 0x7f0a00fd;
        public static final int sb_progress = 0x7f0a0049;
        public static final int v_divider = 0x7f0a00d5;
        public static final int vp_content = 0x7f0a0010;
    }

    public static final class layout {
        public static final int item_normal_load_more_footer = 0x7f040031;
        public static final int item_tab = 0x7f040034;
        public static final int view_tabpage = 0x7f040051;
        public static final int view_timer_seeker = 0x7f040052;
    }

    public static final class mipmap {
        public static final int img_refresh_drawable_buildings = 0x7f03008b;
        public static final int img_refresh_drawable_sky = 0x7f03008c;
        public static final int img_refresh_drawable_sun = 0x7f03008d;
    }

    public static final class string {
        public static final int app_name = 0x7f0b000d;
        public static final int loading = 0x7f0b0034;
    }

    public static final class style {
        public static final int widget_popup_bottom_in_out = 0x7f070027;
    }

    public static final class styleable {
        public static final int[] RatioImageView = {0x7f010000};
        public static final int RatioImageView_ratio = 0;
        public static final int[] SegSeeker = {0x7f010001};
        public static final int SegSeeker_segs = 0;
        public static final int[] TimerSeekBar = {0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f, 0x7f010010};
        public static final int TimerSeekBar_line_color = 3;
        public static final int TimerSeekBar_line_height = 2;
        public static final int TimerSeekBar_line_width = 1;
        public static final int TimerSeekBar_move_point_color = 7;
        public static final int TimerSeekBar_move_point_r = 6;
        public static final int TimerSeekBar_normal_point_color = 5;
        public static final int TimerSeekBar_normal_point_r = 4;
        public static final int TimerSeekBar_point_num = 8;
        public static final int TimerSeekBar_split = 0;
        public static final int TimerSeekBar_text_color_normal = 13;
        public static final int TimerSeekBar_text_color_selected = 14;
        public static final int TimerSeekBar_text_marginTop = 9;
        public static final int TimerSeekBar_text_size_normal = 11;
        public static final int TimerSeekBar_text_size_selected = 12;
        public static final int TimerSeekBar_text_splitDes = 10;
    }
}

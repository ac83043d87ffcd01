package com.valrinor.RFIDLibrary;

public final class R {
    private R() {}
    public static final class attr {
        private attr() {}
        public static final int DialogSpotColor = 0x7f030000;
        public static final int DialogSpotCount = 0x7f030001;
        public static final int DialogTitleAppearance = 0x7f030002;
        public static final int DialogTitleText = 0x7f030003;
        public static final int barColor = 0x7f03003a;
        public static final int barLength = 0x7f03003b;
        public static final int barWidth = 0x7f03003c;
        public static final int circleColor = 0x7f030080;
        public static final int contourColor = 0x7f0300aa;
        public static final int contourSize = 0x7f0300ab;
        public static final int delayMillis = 0x7f0300b5;
        public static final int max = 0x7f03016a;
        public static final int radius = 0x7f03018d;
        public static final int rimColor = 0x7f030192;
        public static final int rimWidth = 0x7f030193;
        public static final int ringColor = 0x7f030194;
        public static final int ringProgressColor = 0x7f030195;
        public static final int ringWidth = 0x7f030196;
        public static final int spinSpeed = 0x7f0301ad;
        public static final int style = 0x7f0301bc;
        public static final int text = 0x7f0301e2;
        public static final int textColor = 0x7f0301f9;
        public static final int textIsShow = 0x7f0301fe;
        public static final int textSize = 0x7f0301ff;
    }
    public static final class color {
        private color() {}
        public static final int bar_color = 0x7f05001e;
        public static final int blue = 0x7f05001f;
        public static final int cream = 0x7f05002f;
        public static final int darkblue = 0x7f050032;
        public static final int darkgreen = 0x7f050033;
        public static final int darkorange = 0x7f050034;
        public static final int darkpurple = 0x7f050035;
        public static final int darkred = 0x7f050036;
        public static final int green = 0x7f05004d;
        public static final int grey = 0x7f05004e;
        public static final int orange = 0x7f05007d;
        public static final int purple = 0x7f050086;
        public static final int red = 0x7f050087;
        public static final int rim_color = 0x7f050088;
        public static final int spots_dialog_color = 0x7f05008f;
    }
    public static final class dimen {
        private dimen() {}
        public static final int activity_horizontal_margin = 0x7f06004b;
        public static final int activity_vertical_margin = 0x7f06004c;
        public static final int fragment_horizontal_margin = 0x7f060088;
        public static final int fragment_vertical_margin = 0x7f060089;
        public static final int item_margin = 0x7f060091;
        public static final int item_width = 0x7f060095;
        public static final int progress_margin = 0x7f0600d7;
        public static final int progress_width = 0x7f0600d8;
        public static final int spot_size = 0x7f0600d9;
        public static final int text_margin = 0x7f0600de;
        public static final int title_margin = 0x7f0600df;
        public static final int tv_margin_horizontal = 0x7f0600e8;
        public static final int tv_margin_vertical = 0x7f0600e9;
    }
    public static final class drawable {
        private drawable() {}
        public static final int divider = 0x7f070064;
        public static final int dmax_spots_spot = 0x7f070065;
        public static final int ic_action_next_item = 0x7f07006b;
        public static final int ic_action_refresh = 0x7f07006c;
        public static final int ic_action_remove = 0x7f07006d;
        public static final int ic_launcher = 0x7f070081;
    }
    public static final class id {
        private id() {}
        public static final int FILL = 0x7f080002;
        public static final int STROKE = 0x7f080006;
        public static final int alert_btn_cancel = 0x7f080026;
        public static final int alert_btn_ok = 0x7f080027;
        public static final int alert_btn_redo = 0x7f080028;
        public static final int alert_message = 0x7f080029;
        public static final int div1 = 0x7f08009d;
        public static final int div2 = 0x7f08009e;
        public static final int dmax_spots_progress = 0x7f0800a4;
        public static final int dmax_spots_title = 0x7f0800a5;
        public static final int fragment_version = 0x7f0800c6;
        public static final int number_picker = 0x7f080152;
        public static final int ring_progress_id = 0x7f08017a;
        public static final int slider_preference_layout = 0x7f0801a9;
        public static final int slider_preference_seekbar = 0x7f0801aa;
        public static final int tvCopyRight = 0x7f0801f8;
        public static final int tvDescription = 0x7f0801f9;
        public static final int tvVersion = 0x7f0801fa;
        public static final int tvVersionValue = 0x7f0801fb;
    }
    public static final class layout {
        private layout() {}
        public static final int dialog_continue = 0x7f0b0049;
        public static final int dialog_progress = 0x7f0b004a;
        public static final int dialog_retry = 0x7f0b004b;
        public static final int dialog_retry_2 = 0x7f0b004c;
        public static final int dmax_spots_dialog = 0x7f0b004d;
        public static final int layout_version = 0x7f0b0057;
        public static final int number_picker_dialog = 0x7f0b006d;
        public static final int slider_preference_dialog = 0x7f0b0072;
    }
    public static final class string {
        private string() {}
        public static final int app_name = 0x7f0f003c;
        public static final int copyright = 0x7f0f0072;
        public static final int dlg_continue = 0x7f0f007f;
        public static final int dlg_negative = 0x7f0f0080;
        public static final int dlg_positive = 0x7f0f0081;
        public static final int dlg_retry = 0x7f0f0082;
        public static final int dlg_stop = 0x7f0f0083;
        public static final int hello = 0x7f0f0097;
        public static final int library_version = 0x7f0f00a8;
        public static final int version = 0x7f0f0144;
        public static final int version_code = 0x7f0f0145;
        public static final int version_key = 0x7f0f0146;
    }
    public static final class style {
        private style() {}
        public static final int AppBaseTheme = 0x7f100006;

        public static final int AppTheme = 0x7f100007;

        public static final int SpotsDialogDefault = 0x7f1000e9;
    }
    public static final class styleable {
        private styleable() {}
        public static final int[] Dialog = {
            0x7f030000, 0x7f030001, 0x7f030002, 0x7f030003
        };
        public static final int Dialog_DialogSpotColor = 0;
        public static final int Dialog_DialogSpotCount = 1;
        public static final int Dialog_DialogTitleAppearance = 2;
        public static final int Dialog_DialogTitleText = 3;
        public static final int[] Progress = {
            0x7f0301f9, 0x7f0301ff
        };public static final int Progress_textColor = 0;
        public static final int Progress_textSize = 1;
        public static final int[] ProgressWheel = {
            0x7f03003a, 0x7f03003b, 0x7f03003c, 0x7f030080,
            0x7f0300aa, 0x7f0300ab, 0x7f0300b5, 0x7f03018d,
            0x7f030192, 0x7f030193, 0x7f0301ad, 0x7f0301e2,
            0x7f0301f9, 0x7f0301ff
        };public static final int ProgressWheel_barColor = 0;
        public static final int ProgressWheel_barLength = 1;
        public static final int ProgressWheel_barWidth = 2;
        public static final int ProgressWheel_circleColor = 3;
        public static final int ProgressWheel_contourColor = 4;
        public static final int ProgressWheel_contourSize = 5;
        public static final int ProgressWheel_delayMillis = 6;
        public static final int ProgressWheel_radius = 7;
        public static final int ProgressWheel_rimColor = 8;
        public static final int ProgressWheel_rimWidth = 9;
        public static final int ProgressWheel_spinSpeed = 10;
        public static final int ProgressWheel_text = 11;
        public static final int ProgressWheel_textColor = 12;
        public static final int ProgressWheel_textSize = 13;
        public static final int[] RingProgressBar = {
            0x7f03016a, 0x7f030194, 0x7f030195, 0x7f030196,
            0x7f0301bc, 0x7f0301f9, 0x7f0301fe, 0x7f0301ff
        };public static final int RingProgressBar_max = 0;
        public static final int RingProgressBar_ringColor = 1;
        public static final int RingProgressBar_ringProgressColor = 2;
        public static final int RingProgressBar_ringWidth = 3;
        public static final int RingProgressBar_style = 4;
        public static final int RingProgressBar_textColor = 5;
        public static final int RingProgressBar_textIsShow = 6;
        public static final int RingProgressBar_textSize = 7;
        public static final int[] SliderPreference = {
            0x010101e9
        };
        public static final int SliderPreference_android_summary = 0;
    }
}

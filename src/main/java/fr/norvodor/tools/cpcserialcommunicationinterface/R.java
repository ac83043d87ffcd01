package fr.norvodor.tools.cpcserialcommunicationinterface;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int DialogSpotColor = 2130903040;
        public static final int DialogSpotCount = 2130903041;
        public static final int DialogTitleAppearance = 2130903042;
        public static final int DialogTitleText = 2130903043;
        public static final int barColor = 2130903098;
        public static final int barLength = 2130903099;
        public static final int barWidth = 2130903100;
        public static final int circleColor = 2130903168;
        public static final int contourColor = 2130903210;
        public static final int contourSize = 2130903211;
        public static final int delayMillis = 2130903221;
        public static final int max = 2130903402;
        public static final int radius = 2130903437;
        public static final int rimColor = 2130903442;
        public static final int rimWidth = 2130903443;
        public static final int ringColor = 2130903444;
        public static final int ringProgressColor = 2130903445;
        public static final int ringWidth = 2130903446;
        public static final int spinSpeed = 2130903469;
        public static final int style = 2130903484;
        public static final int text = 2130903522;
        public static final int textColor = 2130903545;
        public static final int textIsShow = 2130903550;
        public static final int textSize = 2130903551;

        private attr() {
        }
    }

    public static final class drawable {
        public static final int divider = 2131165284;
        public static final int dmax_spots_spot = 2131165285;
        public static final int ic_action_next_item = 2131165291;
        public static final int ic_action_refresh = 2131165292;
        public static final int ic_action_remove = 2131165293;
        public static final int ic_launcher = 2131165313;

        private drawable() {
        }
    }

    public static final class color {
        public static final int bar_color = 2131034142;
        public static final int blue = 2131034143;
        public static final int cream = 2131034159;
        public static final int darkblue = 2131034162;
        public static final int darkgreen = 2131034163;
        public static final int darkorange = 2131034164;
        public static final int darkpurple = 2131034165;
        public static final int darkred = 2131034166;
        public static final int green = 2131034189;
        public static final int grey = 2131034190;
        public static final int orange = 2131034237;
        public static final int purple = 2131034246;
        public static final int red = 2131034247;
        public static final int rim_color = 2131034248;
        public static final int spots_dialog_color = 2131034255;

        private color() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099723;
        public static final int activity_vertical_margin = 2131099724;
        public static final int fragment_horizontal_margin = 2131099784;
        public static final int fragment_vertical_margin = 2131099785;
        public static final int item_margin = 2131099793;
        public static final int item_width = 2131099797;
        public static final int progress_margin = 2131099863;
        public static final int progress_width = 2131099864;
        public static final int spot_size = 2131099865;
        public static final int text_margin = 2131099870;
        public static final int title_margin = 2131099871;
        public static final int tv_margin_horizontal = 2131099880;
        public static final int tv_margin_vertical = 2131099881;

        private dimen() {
        }
    }

    public static final class id {
        public static final int FILL = 2131230722;
        public static final int STROKE = 2131230726;
        public static final int alert_btn_cancel = 2131230758;
        public static final int alert_btn_ok = 2131230759;
        public static final int alert_btn_redo = 2131230760;
        public static final int alert_message = 2131230761;
        public static final int div1 = 2131230877;
        public static final int div2 = 2131230878;
        public static final int dmax_spots_progress = 2131230884;
        public static final int dmax_spots_title = 2131230885;
        public static final int fragment_version = 2131230918;
        public static final int number_picker = 2131231058;
        public static final int ring_progress_id = 2131231098;
        public static final int slider_preference_layout = 2131231145;
        public static final int slider_preference_seekbar = 2131231146;
        public static final int tvCopyRight = 2131231224;
        public static final int tvDescription = 2131231225;
        public static final int tvVersion = 2131231226;
        public static final int tvVersionValue = 2131231227;

        private id() {
        }
    }

    public static final class layout {
        public static final int dialog_continue = 2131427401;
        public static final int dialog_progress = 2131427402;
        public static final int dialog_retry = 2131427403;
        public static final int dialog_retry_2 = 2131427404;
        public static final int dmax_spots_dialog = 2131427405;
        public static final int layout_version = 2131427415;
        public static final int number_picker_dialog = 2131427437;
        public static final int slider_preference_dialog = 2131427442;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689532;
        public static final int copyright = 2131689586;
        public static final int dlg_continue = 2131689599;
        public static final int dlg_negative = 2131689600;
        public static final int dlg_positive = 2131689601;
        public static final int dlg_retry = 2131689602;
        public static final int dlg_stop = 2131689603;
        public static final int version = 2131689796;
        public static final int version_code = 2131689797;
        public static final int version_key = 2131689798;

        private string() {
        }
    }

    public static final class styleable {
        public static final int Dialog_DialogSpotColor = 0;
        public static final int Dialog_DialogSpotCount = 1;
        public static final int Dialog_DialogTitleAppearance = 2;
        public static final int Dialog_DialogTitleText = 3;
        public static final int[] Dialog = new int[]{2130903040, 2130903041, 2130903042, 2130903043};
        public static final int Progress_textColor = 0;
        public static final int Progress_textSize = 1;
        public static final int[] Progress = new int[]{2130903545, 2130903551};
        public static final int ProgressWheel_barColor = 0;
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
        public static final int[] ProgressWheel = new int[]{2130903098, 2130903099, 2130903100, 2130903168, 2130903210, 2130903211, 2130903221, 2130903437, 2130903442, 2130903443, 2130903469, 2130903522, 2130903545, 2130903551};
        public static final int RingProgressBar_max = 0;
        public static final int RingProgressBar_ringColor = 1;
        public static final int RingProgressBar_ringProgressColor = 2;
        public static final int RingProgressBar_ringWidth = 3;
        public static final int RingProgressBar_style = 4;
        public static final int RingProgressBar_textColor = 5;
        public static final int RingProgressBar_textIsShow = 6;
        public static final int RingProgressBar_textSize = 7;
        public static final int[] RingProgressBar = new int[]{2130903402, 2130903444, 2130903445, 2130903446, 2130903484, 2130903545, 2130903550, 2130903551};
        public static final int[] SliderPreference = new int[]{16843241};
        public static final int SliderPreference_android_summary = 0;

        private styleable() {
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 2131755014;
        public static final int AppTheme = 2131755015;
        public static final int SpotsDialogDefault = 2131755241;

        private style() {
        }
    }
}

package com.google.vr.widgets.video;

public final class R {

    public static final class dimen {
        public static final int alignment_marker_margin = 2131099730;
        public static final int alignment_marker_thickness = 2131099731;
        public static final int button_padding = 2131099733;
        public static final int transition_bottom_bar_height = 2131100048;

        private dimen() {
        }
    }

    private R() {
    }

    public static final class id {
        public static final int back_button = 2131230807;
        public static final int control_layout = 2131230853;
        public static final int divider = 2131230879;
        public static final int fullscreen_back_button = 2131230913;
        public static final int fullscreen_button = 2131230914;
        public static final int info_button = 2131230942;
        public static final int transition_bottom_frame = 2131231176;
        public static final int transition_frame = 2131231178;
        public static final int transition_icon = 2131231179;
        public static final int transition_question_text = 2131231182;
        public static final int transition_switch_action = 2131231184;
        public static final int transition_text = 2131231185;
        public static final int transition_top_frame = 2131231186;
        public static final int ui_alignment_marker = 2131231191;
        public static final int ui_back_button = 2131231192;
        public static final int ui_settings_icon = 2131231193;
        public static final int vr_mode_button = 2131231206;
        public static final int vrwidget_inner_view = 2131231207;

        private id() {
        }
    }

    public static final class layout {
        public static final int back_button = 2131427365;
        public static final int transition_view = 2131427462;
        public static final int ui_layer = 2131427463;
        public static final int ui_layer_with_portrait_support = 2131427464;
        public static final int ui_view_embed = 2131427465;

        private layout() {
        }
    }

    public static final class string {
        public static final int back_button_content_description = 2131755042;
        public static final int cancel_button = 2131755046;
        public static final int dialog_message_no_cardboard = 2131755082;
        public static final int dialog_message_setup = 2131755083;
        public static final int dialog_title = 2131755084;
        public static final int dialog_title_warning = 2131755085;
        public static final int dialog_vr_core_not_enabled = 2131755086;
        public static final int dialog_vr_core_not_installed = 2131755087;
        public static final int go_to_playstore_button = 2131755104;
        public static final int go_to_vr_listeners_settings_button = 2131755105;
        public static final int gvr_vr_mode_component = 2131755110;
        public static final int no_browser_text = 2131755183;
        public static final int place_your_phone_into_cardboard = 2131755194;
        public static final int place_your_viewer_into_viewer_format = 2131755195;
        public static final int settings_button_content_description = 2131755203;
        public static final int setup_button = 2131755204;
        public static final int switch_viewer_action = 2131755210;
        public static final int switch_viewer_prompt = 2131755211;

        private string() {
        }
    }

    public static final class style {
        public static final int ControlButton = 2131820774;
        public static final int GvrDialogTheme = 2131820776;
        public static final int UiButton = 2131821066;

        private style() {
        }
    }

    public static final class color {
        public static final int alignment_marker_color = 2131034139;
        public static final int white_transparent = 2131034338;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_settings_48dp = 2131165322;
        public static final int quantum_ic_arrow_back_white_24 = 2131165364;
        public static final int quantum_ic_arrow_downward_white_24 = 2131165365;
        public static final int quantum_ic_arrow_upward_white_24 = 2131165366;
        public static final int quantum_ic_cardboard_white_24 = 2131165367;
        public static final int quantum_ic_fullscreen_white_24 = 2131165368;
        public static final int quantum_ic_info_white_24 = 2131165369;
        public static final int quantum_ic_settings_white_24 = 2131165370;
        public static final int rippleable = 2131165371;
        public static final int transition = 2131165382;

        private drawable() {
        }
    }
}

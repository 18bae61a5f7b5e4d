package com.google.vr.widgets.common;

public final class R {

    public static final class dimen {
        public static final int button_padding = 2131099733;

        private dimen() {
        }
    }

    private R() {
    }

    public static final class id {
        public static final int control_layout;
        public static final int fullscreen_back_button = 2131230913;
        public static final int fullscreen_button = 2131230914;
        public static final int info_button = 2131230942;
        public static final int vr_mode_button = 2131231206;
        public static final int vrwidget_inner_view = 2131231207;
        static {
            control_layout = 2131230853;
        }

        private id() {
        }
    }

    public static final class layout {
        public static final int ui_view_embed = 2131427465;

        private layout() {
        }
    }

    public static final class drawable {
        public static final int quantum_ic_cardboard_white_24 = 2131165367;
        public static final int quantum_ic_fullscreen_white_24 = 2131165368;
        public static final int quantum_ic_info_white_24 = 2131165369;
        public static final int quantum_ic_arrow_back_white_24 = 2131165364;

        private drawable() {
        }
    }

    public static final class style {
        public static final int ControlButton = 2131820774;

        private style() {
        }
    }
}

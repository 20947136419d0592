package io.github.brasarix.lexi;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int lexi_icon = 0x7f040006;
        public static int lexi_visibility = 0x7f040007;
        public static int lexi_visibility_off = 0x7f040008;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f080001;
        public static int confirm_exit = 0x7f080002;
        public static int exit = 0x7f080003;
        public static int stay = 0x7f080004;
        public static int process_text = 0x7f080055;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Lexi = 0x7f090009;
        public static int Theme_Lexi_Selection = 0x7f09000a;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0b0000;
        public static int photo_paths = 0x7f0b0001;

        private xml() {
        }
    }
}

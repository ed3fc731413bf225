package com.cynedex.carplay;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int config_advanced_audio_channel_mapping = 2130968576;

        private bool() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165229;

        public static int ic_launcher_foreground = 2131165233;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;

        public static int ic_launcher_round = 2131427339;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558403;

        private string() {
        }
    }
}

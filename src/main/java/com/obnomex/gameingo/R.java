package com.obnomex.gameingo;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int forest = 2130837508;
        public static int mint = 2130837509;
        public static int panel = 2130837512;
    }

    public static final class drawable {
        private drawable() {}
        public static int byte_cartoon = 2130968576;
        public static int byte_cheer = 2130968577;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class raw {
        private raw() {}
        public static int chest = 2131296256;
        public static int complete = 2131296257;
        public static int correct = 2131296258;
        public static int streak = 2131296259;
        public static int tap = 2131296260;
        public static int wrong = 2131296261;
    }

    public static final class style {
        private style() {}
        public static int Theme_GAMEingo = 2131427338;
    }
}

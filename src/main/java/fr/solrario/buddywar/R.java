package fr.solrario.buddywar;

public final class R {
    public static final class drawable {
        public static int ic_bg = 2130771968;

        public static int ic_fg = 2130771969;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2130837504;

        private mipmap() {
        }
    }

    private R() {
    }
}

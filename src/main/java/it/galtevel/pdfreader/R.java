package it.galtevel.pdfreader;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int reader_brand = 2130968595;
        public static int reader_mark = 2130968596;
        public static int reader_wordmark = 2130968597;
    }

    public static final class style {
        private style() {
        }

        public static int ReaderTheme = 2131296256;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131427328;
    }
}

package au.com.dalvetra.wiki.db.droid;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int ic_launcher = 0x7f080170;

        private drawable() {}
    }
    public static final class bool {
        public static final int has_title_table = 0x7f050007;

        private bool() {}
    }
    public static final class integer {
        public static final int database_article_mode = 0x7f0a000e;
        public static final int database_type = 0x7f0a000f;
        public static final int database_version = 0x7f0a0010;

        private integer() {}
    }
    public static final class string {
        public static final int app_name = 0x7f110046;

        private string() {}
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f120011;

        public static final int AppTheme = 0x7f120058;

        private style() {}
    }
}

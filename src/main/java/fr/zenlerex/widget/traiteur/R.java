package fr.zenlerex.widget.traiteur;

public final class R {
    public static final class mipmap { public static final int ic_launcher = 0x7f050000; }
    public static final class xml { public static final int widget_info = 0x7f080000; }
    public static final class string {
        public static final int app_name = 0x7f060000, widget_desc = 0x7f060002, widget_free = 0x7f060003, widget_second = 0x7f060004, loading = 0x7f060001;
    }
    public static final class id {
        public static final int root = 0x7f030005, icon = 0x7f030002, name = 0x7f030004, title = 0x7f030006, line = 0x7f030003, badge = 0x7f030000, cta = 0x7f030001;
    }
    public static final class drawable {
        public static final int widget_bg = 0x7f020001, app_icon = 0x7f020000;
    }
    public static final class layout {
        public static final int widget_small = 0x7f040000, widget_wide = 0x7f040001;
    }
    public static final class color {
        public static final int w_bg = 0x7f090001, w_text = 0x7f090003, w_acc = 0x7f090000, w_muted = 0x7f090002;
    }
    public static final class style { public static final int AppTheme = 0x7f070000; }
}

package top.mivitix.user;

public final class R {
    public static final class color {
        public static final int workbench_blue = 0x7f010000;
        public static final int workbench_canvas = 0x7f010001;
        public static final int workbench_ink = 0x7f010002;
    }
    public static final class drawable { public static final int ic_launcher = 0x7f020000; }
    public static final class string {
        public static final int app_name = 0x7f030000; public static final int retry = 0x7f030007;
        public static final int offline = 0x7f030003; public static final int unavailable = 0x7f030008;
        public static final int notify_channel = 0x7f030001;
        public static final int notify_channel_desc = 0x7f030002;
        public static final int recommendation_channel = 0x7f030005;
        public static final int recommendation_channel_desc = 0x7f030006;
        public static final int recommendation_alert_error = 0x7f030004;
        public static final int unsafe_navigation = 0x7f030009;
    }
    public static final class style { public static final int AppTheme = 0x7f040000; }
    public static final class xml { public static final int network_security = 0x7f050000; }
}

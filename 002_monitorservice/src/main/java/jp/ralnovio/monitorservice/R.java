package jp.ralnovio.monitorservice;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int closeButton=0x7f070000;
        public static final int packageName=0x7f070004;
        public static final int serviceCheckText=0x7f070001;
        public static final int startButton=0x7f070002;
        public static final int stopButton=0x7f070003;
    }
    public static final class integer {
        public static final int background_max_count=0x7f060000;
        public static final int monitor_interval=0x7f060001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int isNotTargetApp=0x7f040001;
        public static final int service_start=0x7f040002;
        public static final int service_stop=0x7f040003;
        public static final int target_package=0x7f040004;
        public static final int tray__authority=0x7f040005;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
}

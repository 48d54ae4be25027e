package com.calnonia.codenamesdigital;

public final class R {
    private R() {}

    public static final class array {
        public static int com_google_firebase_crashlytics_build_ids_arch = 2130903040;
        public static int com_google_firebase_crashlytics_build_ids_build_id = 2130903041;
        public static int com_google_firebase_crashlytics_build_ids_lib = 2130903042;

        private array() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131689508;
        public static int default_web_client_id = 2131689550;
        public static int fcm_sender_id = 2131689552;
        public static int firebase_database_url = 2131689553;
        public static int gcm_defaultSenderId = 2131689554;
        public static int google_api_key = 2131689555;
        public static int google_app_id = 2131689556;
        public static int google_crash_reporting_api_key = 2131689557;
        public static int google_storage_bucket = 2131689558;
        public static int gps_app_id = 2131689559;
        public static int project_id = 2131689561;

        private string() {}
    }
}

package jam.nativesharing;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int alpha = 0x7f040029;
        public static int font = 0x7f04009f;
        public static int fontProviderAuthority = 0x7f0400a1;
        public static int fontProviderCerts = 0x7f0400a2;
        public static int fontProviderFetchStrategy = 0x7f0400a4;
        public static int fontProviderFetchTimeout = 0x7f0400a5;
        public static int fontProviderPackage = 0x7f0400a6;
        public static int fontProviderQuery = 0x7f0400a7;
        public static int fontProviderSystemFontFamily = 0x7f0400a8;
        public static int fontStyle = 0x7f0400a9;
        public static int fontVariationSettings = 0x7f0400aa;
        public static int fontWeight = 0x7f0400ab;
        public static int lStar = 0x7f0400be;
        public static int nestedScrollViewStyle = 0x7f0400e0;
        public static int queryPatterns = 0x7f0400f3;
        public static int shortcutMatchRequired = 0x7f0400ff;
        public static int ttcIndex = 0x7f040140;
    }

    public static final class color {
        private color() {}

        public static int androidx_core_ripple_material_light = 0x7f06001b;
        public static int androidx_core_secondary_text_default_material_light = 0x7f06001c;
        public static int notification_action_color_filter = 0x7f060065;
        public static int notification_icon_bg_color = 0x7f060066;
    }

    public static final class dimen {
        private dimen() {}

        public static int compat_button_inset_horizontal_material = 0x7f070066;
        public static int compat_button_inset_vertical_material = 0x7f070067;
        public static int compat_button_padding_horizontal_material = 0x7f070068;
        public static int compat_button_padding_vertical_material = 0x7f070069;
        public static int compat_control_corner_material = 0x7f07006a;
        public static int compat_notification_large_icon_max_height = 0x7f07006b;
        public static int compat_notification_large_icon_max_width = 0x7f07006c;
        public static int notification_action_icon_size = 0x7f070076;
        public static int notification_action_text_size = 0x7f070077;
        public static int notification_big_circle_margin = 0x7f070078;
        public static int notification_content_margin_start = 0x7f070079;
        public static int notification_large_icon_height = 0x7f07007a;
        public static int notification_large_icon_width = 0x7f07007b;
        public static int notification_main_column_padding_top = 0x7f07007c;
        public static int notification_media_narrow_margin = 0x7f07007d;
        public static int notification_right_icon_size = 0x7f07007e;
        public static int notification_right_side_padding_top = 0x7f07007f;
        public static int notification_small_icon_background_padding = 0x7f070080;
        public static int notification_small_icon_size_as_large = 0x7f070081;
        public static int notification_subtext_size = 0x7f070082;
        public static int notification_top_pad = 0x7f070083;
        public static int notification_top_pad_large_text = 0x7f070084;
    }

    public static final class drawable {
        private drawable() {}

        public static int notification_action_background = 0x7f080097;
        public static int notification_bg = 0x7f080098;
        public static int notification_bg_low = 0x7f080099;
        public static int notification_bg_low_normal = 0x7f08009a;
        public static int notification_bg_low_pressed = 0x7f08009b;
        public static int notification_bg_normal = 0x7f08009c;
        public static int notification_bg_normal_pressed = 0x7f08009d;
        public static int notification_icon_background = 0x7f08009e;
        public static int notification_template_icon_bg = 0x7f0800a0;
        public static int notification_template_icon_low_bg = 0x7f0800a1;
        public static int notification_tile_bg = 0x7f0800a2;
        public static int notify_panel_notification_icon_bg = 0x7f0800a3;
    }

    public static final class id {
        private id() {}

        public static int accessibility_action_clickable_span = 0x7f090006;
        public static int accessibility_custom_action_0 = 0x7f090007;
        public static int accessibility_custom_action_1 = 0x7f090008;
        public static int accessibility_custom_action_10 = 0x7f090009;
        public static int accessibility_custom_action_11 = 0x7f09000a;
        public static int accessibility_custom_action_12 = 0x7f09000b;
        public static int accessibility_custom_action_13 = 0x7f09000c;
        public static int accessibility_custom_action_14 = 0x7f09000d;
        public static int accessibility_custom_action_15 = 0x7f09000e;
        public static int accessibility_custom_action_16 = 0x7f09000f;
        public static int accessibility_custom_action_17 = 0x7f090010;
        public static int accessibility_custom_action_18 = 0x7f090011;
        public static int accessibility_custom_action_19 = 0x7f090012;
        public static int accessibility_custom_action_2 = 0x7f090013;
        public static int accessibility_custom_action_20 = 0x7f090014;
        public static int accessibility_custom_action_21 = 0x7f090015;
        public static int accessibility_custom_action_22 = 0x7f090016;
        public static int accessibility_custom_action_23 = 0x7f090017;
        public static int accessibility_custom_action_24 = 0x7f090018;
        public static int accessibility_custom_action_25 = 0x7f090019;
        public static int accessibility_custom_action_26 = 0x7f09001a;
        public static int accessibility_custom_action_27 = 0x7f09001b;
        public static int accessibility_custom_action_28 = 0x7f09001c;
        public static int accessibility_custom_action_29 = 0x7f09001d;
        public static int accessibility_custom_action_3 = 0x7f09001e;
        public static int accessibility_custom_action_30 = 0x7f09001f;
        public static int accessibility_custom_action_31 = 0x7f090020;
        public static int accessibility_custom_action_4 = 0x7f090021;
        public static int accessibility_custom_action_5 = 0x7f090022;
        public static int accessibility_custom_action_6 = 0x7f090023;
        public static int accessibility_custom_action_7 = 0x7f090024;
        public static int accessibility_custom_action_8 = 0x7f090025;
        public static int accessibility_custom_action_9 = 0x7f090026;
        public static int action_container = 0x7f09002f;
        public static int action_divider = 0x7f090031;
        public static int action_image = 0x7f090032;
        public static int action_text = 0x7f090038;
        public static int actions = 0x7f090039;
        public static int async = 0x7f090041;
        public static int blocking = 0x7f090045;
        public static int chronometer = 0x7f090056;
        public static int dialog_button = 0x7f09006d;
        public static int forever = 0x7f090079;
        public static int icon = 0x7f09007f;
        public static int icon_group = 0x7f090080;
        public static int info = 0x7f090084;
        public static int italic = 0x7f090086;
        public static int line1 = 0x7f09008a;
        public static int line3 = 0x7f09008b;
        public static int normal = 0x7f090096;
        public static int notification_background = 0x7f090097;
        public static int notification_main_column = 0x7f090098;
        public static int notification_main_column_container = 0x7f090099;
        public static int right_icon = 0x7f0900a5;
        public static int right_side = 0x7f0900a6;
        public static int tag_accessibility_actions = 0x7f0900c8;
        public static int tag_accessibility_clickable_spans = 0x7f0900c9;
        public static int tag_accessibility_heading = 0x7f0900ca;
        public static int tag_accessibility_pane_title = 0x7f0900cb;
        public static int tag_on_apply_window_listener = 0x7f0900cd;
        public static int tag_on_receive_content_listener = 0x7f0900ce;
        public static int tag_on_receive_content_mime_types = 0x7f0900cf;
        public static int tag_screen_reader_focusable = 0x7f0900d0;
        public static int tag_state_description = 0x7f0900d1;
        public static int tag_transition_group = 0x7f0900d3;
        public static int tag_unhandled_key_event_manager = 0x7f0900d4;
        public static int tag_unhandled_key_listeners = 0x7f0900d5;
        public static int tag_window_insets_animation_callback = 0x7f0900d6;
        public static int text = 0x7f0900d7;
        public static int text2 = 0x7f0900d8;
        public static int time = 0x7f0900db;
        public static int title = 0x7f0900dc;
        public static int view_tree_lifecycle_owner = 0x7f0900e7;
    }

    public static final class integer {
        private integer() {}

        public static int status_bar_notification_info_maxnum = 0x7f0a0006;
    }

    public static final class layout {
        private layout() {}

        public static int custom_dialog = 0x7f0c0023;
        public static int notification_action = 0x7f0c002c;
        public static int notification_action_tombstone = 0x7f0c002d;
        public static int notification_template_custom_big = 0x7f0c0034;
        public static int notification_template_icon_group = 0x7f0c0035;
        public static int notification_template_part_chronometer = 0x7f0c0039;
        public static int notification_template_part_time = 0x7f0c003a;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;
        public static int status_bar_notification_info_overflow = 0x7f0f005c;
    }

    public static final class style {
        private style() {}

        public static int TextAppearance_Compat_Notification = 0x7f100108;
        public static int TextAppearance_Compat_Notification_Info = 0x7f100109;
        public static int TextAppearance_Compat_Notification_Line2 = 0x7f10010b;
        public static int TextAppearance_Compat_Notification_Time = 0x7f10010e;
        public static int TextAppearance_Compat_Notification_Title = 0x7f100110;
        public static int Widget_Compat_NotificationActionContainer = 0x7f100182;
        public static int Widget_Compat_NotificationActionText = 0x7f100183;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] Capability = {0x7f0400f3, 0x7f0400ff};
        public static int Capability_queryPatterns = 0x00000000;
        public static int Capability_shortcutMatchRequired = 0x00000001;
        public static int[] ColorStateListItem = {0x010101a5, 0x0101031f, 0x01010647, 0x7f040029, 0x7f0400be};
        public static int ColorStateListItem_alpha = 0x00000003;
        public static int ColorStateListItem_android_alpha = 0x00000001;
        public static int ColorStateListItem_android_color = 0x00000000;
        public static int ColorStateListItem_android_lStar = 0x00000002;
        public static int ColorStateListItem_lStar = 0x00000004;
        public static int[] FontFamily = {0x7f0400a1, 0x7f0400a2, 0x7f0400a3, 0x7f0400a4, 0x7f0400a5, 0x7f0400a6, 0x7f0400a7, 0x7f0400a8};
        public static int FontFamily_fontProviderAuthority = 0x00000000;
        public static int FontFamily_fontProviderCerts = 0x00000001;
        public static int FontFamily_fontProviderFallbackQuery = 0x00000002;
        public static int FontFamily_fontProviderFetchStrategy = 0x00000003;
        public static int FontFamily_fontProviderFetchTimeout = 0x00000004;
        public static int FontFamily_fontProviderPackage = 0x00000005;
        public static int FontFamily_fontProviderQuery = 0x00000006;
        public static int FontFamily_fontProviderSystemFontFamily = 0x00000007;
        public static int[] FontFamilyFont = {0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f04009f, 0x7f0400a9, 0x7f0400aa, 0x7f0400ab, 0x7f040140};
        public static int FontFamilyFont_android_font = 0x00000000;
        public static int FontFamilyFont_android_fontStyle = 0x00000002;
        public static int FontFamilyFont_android_fontVariationSettings = 0x00000004;
        public static int FontFamilyFont_android_fontWeight = 0x00000001;
        public static int FontFamilyFont_android_ttcIndex = 0x00000003;
        public static int FontFamilyFont_font = 0x00000005;
        public static int FontFamilyFont_fontStyle = 0x00000006;
        public static int FontFamilyFont_fontVariationSettings = 0x00000007;
        public static int FontFamilyFont_fontWeight = 0x00000008;
        public static int FontFamilyFont_ttcIndex = 0x00000009;
        public static int[] GradientColor = {0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513};
        public static int GradientColor_android_centerColor = 0x00000007;
        public static int GradientColor_android_centerX = 0x00000003;
        public static int GradientColor_android_centerY = 0x00000004;
        public static int GradientColor_android_endColor = 0x00000001;
        public static int GradientColor_android_endX = 0x0000000a;
        public static int GradientColor_android_endY = 0x0000000b;
        public static int GradientColor_android_gradientRadius = 0x00000005;
        public static int GradientColor_android_startColor = 0x00000000;
        public static int GradientColor_android_startX = 0x00000008;
        public static int GradientColor_android_startY = 0x00000009;
        public static int GradientColor_android_tileMode = 0x00000006;
        public static int GradientColor_android_type = 0x00000002;
        public static int[] GradientColorItem = {0x010101a5, 0x01010514};
        public static int GradientColorItem_android_color = 0x00000000;
        public static int GradientColorItem_android_offset = 0x00000001;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f120001;
    }
}

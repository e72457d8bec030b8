/*
 * Holds integer resource ids in three nested holder classes, for strings, layouts and views, as
 * public static final int fields that other classes read by name, as FolderAdapter does with
 * LayoutIds.folder_chooser_item and ViewIds.directory_chooser_item_text. Most fields get their
 * value in the declaration, but a few in each group are declared blank and assigned in that
 * group's static block, which makes them run-time values rather than compile-time constants. There
 * are no instances or methods; the JVM initializes a nested class on the first read of one of its
 * blank fields, and that runs its static block first.
 */
package com.valrolin.util.directorychooser;

/**
 * 컴파일된 리소스 아이디값(R.java) 목록
 */
public final class ResourceIds {

    /**
     * Within this group the values rise strictly from one field to the next and all share the
     * upper half 0x7f0f, so no two fields hold the same id. Fields with a constant initializer are
     * Java constant variables whose values are fixed into each reading class when that class is
     * compiled, so changing one here needs those readers rebuilt; the blank fields are read
     * through the field at run time instead.
     */
    public final static class StringIds {

        /**
         * Starts a run of consecutive values, 0x7f0f0000 through 0x7f0f001e, one per field down to
         * abc_toolbar_collapse_description; after that run the list jumps to 0x7f0f002a.
         */
        public static final int abc_action_bar_home_description = 0x7f0f0000;
        public static final int abc_action_bar_home_description_format = 0x7f0f0001;
        public static final int abc_action_bar_home_subtitle_description_format = 0x7f0f0002;
        public static final int abc_action_bar_up_description = 0x7f0f0003;
        public static final int abc_action_menu_overflow_description = 0x7f0f0004;
        public static final int abc_action_mode_done = 0x7f0f0005;
        public static final int abc_activity_chooser_view_see_all = 0x7f0f0006;
        public static final int abc_activitychooserview_choose_application = 0x7f0f0007;
        public static final int abc_capital_off = 0x7f0f0008;
        public static final int abc_capital_on = 0x7f0f0009;
        public static final int abc_font_family_body_1_material = 0x7f0f000a;
        public static final int abc_font_family_body_2_material = 0x7f0f000b;
        public static final int abc_font_family_button_material = 0x7f0f000c;
        public static final int abc_font_family_caption_material = 0x7f0f000d;
        public static final int abc_font_family_display_1_material = 0x7f0f000e;
        public static final int abc_font_family_display_2_material = 0x7f0f000f;
        public static final int abc_font_family_display_3_material = 0x7f0f0010;
        public static final int abc_font_family_display_4_material = 0x7f0f0011;
        public static final int abc_font_family_headline_material = 0x7f0f0012;
        public static final int abc_font_family_menu_material = 0x7f0f0013;
        public static final int abc_font_family_subhead_material = 0x7f0f0014;
        public static final int abc_font_family_title_material = 0x7f0f0015;
        public static final int abc_search_hint = 0x7f0f0016;
        public static final int abc_searchview_description_clear = 0x7f0f0017;
        public static final int abc_searchview_description_query = 0x7f0f0018;
        public static final int abc_searchview_description_search = 0x7f0f0019;
        public static final int abc_searchview_description_submit = 0x7f0f001a;
        public static final int abc_searchview_description_voice = 0x7f0f001b;
        public static final int abc_shareactionprovider_share_with = 0x7f0f001c;
        public static final int abc_shareactionprovider_share_with_application = 0x7f0f001d;
        public static final int abc_toolbar_collapse_description = 0x7f0f001e;
        public static final int app_name = 0x7f0f002a;
        public static final int appbar_scrolling_view_behavior = 0x7f0f002b;
        public static final int bottom_sheet_behavior = 0x7f0f0031;
        public static final int character_counter_pattern = 0x7f0f0036;
        /**
         * Blank final: the static block below must assign it exactly once or the class won't
         * compile, and because it isn't a constant variable it can't serve as a switch case label
         * or an annotation element, unlike the initialized fields around it.
         */
        public static final int choose_a_folder;
        public static final int external_storage;
        public static final int internal_storage;
        public static final int new_folder;
        /**
         * Resumes the initialized fields after the four blank ones; 0x7f0f00f9 to 0x7f0f00fd are
         * consecutive through path_password_strike_through.
         */
        public static final int password_toggle_content_description = 0x7f0f00f9;
        public static final int path_password_eye = 0x7f0f00fa;
        public static final int path_password_eye_mask_strike_through = 0x7f0f00fb;
        public static final int path_password_eye_mask_visible = 0x7f0f00fc;
        public static final int path_password_strike_through = 0x7f0f00fd;
        public static final int search_menu_title = 0x7f0f013d;
        public static final int status_bar_notification_info_overflow = 0x7f0f0146;
        /**
         * Last field in the group and assigned last in the static block; its value, 0x7f0f0147, is
         * the highest in StringIds, one above status_bar_notification_info_overflow.
         */
        public static final int storage;

        static {
            // Runs once, when StringIds is first initialized, so every reader sees the five blank
            // fields already set; each value fits the list's rising order, e.g. choose_a_folder
            // 0x7f0f003a lies between character_counter_pattern 0x7f0f0036 and external_storage
            // 0x7f0f00a2.
            choose_a_folder = 0x7f0f003a;
            external_storage = 0x7f0f00a2;
            internal_storage = 0x7f0f00cc;
            new_folder = 0x7f0f00e4;
            storage = 0x7f0f0147;
        }
    }

    /**
     * Layout resource ids share the upper half 0x7f0b and rise strictly as listed; from this group
     * FolderAdapter reads only folder_chooser_item, which it passes to LayoutInflater.inflate.
     */
    public final static class LayoutIds {

        /**
         * Consecutive run from 0x7f0b0000 to 0x7f0b001a over the abc_ entries, followed by a jump
         * to 0x7f0b0020 at design_bottom_navigation_item.
         */
        public static final int abc_action_bar_title_item = 0x7f0b0000;
        public static final int abc_action_bar_up_container = 0x7f0b0001;
        public static final int abc_action_bar_view_list_nav_layout = 0x7f0b0002;
        public static final int abc_action_menu_item_layout = 0x7f0b0003;
        public static final int abc_action_menu_layout = 0x7f0b0004;
        public static final int abc_action_mode_bar = 0x7f0b0005;
        public static final int abc_action_mode_close_item_material = 0x7f0b0006;
        public static final int abc_activity_chooser_view = 0x7f0b0007;
        public static final int abc_activity_chooser_view_list_item = 0x7f0b0008;
        public static final int abc_alert_dialog_button_bar_material = 0x7f0b0009;
        public static final int abc_alert_dialog_material = 0x7f0b000a;
        public static final int abc_alert_dialog_title_material = 0x7f0b000b;
        public static final int abc_dialog_title_material = 0x7f0b000c;
        public static final int abc_expanded_menu_layout = 0x7f0b000d;
        public static final int abc_list_menu_item_checkbox = 0x7f0b000e;
        public static final int abc_list_menu_item_icon = 0x7f0b000f;
        public static final int abc_list_menu_item_layout = 0x7f0b0010;
        public static final int abc_list_menu_item_radio = 0x7f0b0011;
        public static final int abc_popup_menu_header_item_layout = 0x7f0b0012;
        public static final int abc_popup_menu_item_layout = 0x7f0b0013;
        public static final int abc_screen_content_include = 0x7f0b0014;
        public static final int abc_screen_simple = 0x7f0b0015;
        public static final int abc_screen_simple_overlay_action_mode = 0x7f0b0016;
        public static final int abc_screen_toolbar = 0x7f0b0017;
        public static final int abc_search_dropdown_item_icons_2line = 0x7f0b0018;
        public static final int abc_search_view = 0x7f0b0019;
        public static final int abc_select_dialog_material = 0x7f0b001a;
        public static final int design_bottom_navigation_item = 0x7f0b0020;
        public static final int design_bottom_sheet_dialog = 0x7f0b0021;
        public static final int design_layout_snackbar = 0x7f0b0022;
        public static final int design_layout_snackbar_include = 0x7f0b0023;
        public static final int design_layout_tab_icon = 0x7f0b0024;
        public static final int design_layout_tab_text = 0x7f0b0025;
        public static final int design_menu_item_action_area = 0x7f0b0026;
        public static final int design_navigation_item = 0x7f0b0027;
        public static final int design_navigation_item_header = 0x7f0b0028;
        public static final int design_navigation_item_separator = 0x7f0b0029;
        public static final int design_navigation_item_subheader = 0x7f0b002a;
        public static final int design_navigation_menu = 0x7f0b002b;
        public static final int design_navigation_menu_item = 0x7f0b002c;
        public static final int design_text_input_password_icon = 0x7f0b002d;
        public static final int folder_chooser;
        /**
         * Row layout inflated by FolderAdapter.onCreateViewHolder; inflate throws
         * Resources.NotFoundException if the app has no layout with this id, and that layout must
         * contain a TextView carrying ViewIds.directory_chooser_item_text, or the holder's label
         * is null and binding fails.
         */
        public static final int folder_chooser_item;
        public static final int notification_action = 0x7f0b0047;
        public static final int notification_action_tombstone = 0x7f0b0048;
        public static final int notification_media_action = 0x7f0b0049;
        public static final int notification_media_cancel_action = 0x7f0b004a;
        public static final int notification_template_big_media = 0x7f0b004b;
        public static final int notification_template_big_media_custom = 0x7f0b004c;
        public static final int notification_template_big_media_narrow = 0x7f0b004d;
        public static final int notification_template_big_media_narrow_custom = 0x7f0b004e;
        public static final int notification_template_custom_big = 0x7f0b004f;
        public static final int notification_template_icon_group = 0x7f0b0050;
        public static final int notification_template_lines_media = 0x7f0b0051;
        public static final int notification_template_media = 0x7f0b0052;
        public static final int notification_template_media_custom = 0x7f0b0053;
        public static final int notification_template_part_chronometer = 0x7f0b0054;
        public static final int notification_template_part_time = 0x7f0b0055;
        public static final int select_dialog_item_material = 0x7f0b0056;
        public static final int select_dialog_multichoice_material = 0x7f0b0057;
        public static final int select_dialog_singlechoice_material = 0x7f0b0058;
        /**
         * Highest layout id here, 0x7f0b005a; it follows select_dialog_singlechoice_material
         * 0x7f0b0058, and 0x7f0b0059 appears nowhere in the list.
         */
        public static final int support_simple_spinner_dropdown_item = 0x7f0b005a;

        static {
            // Both blank layout fields get consecutive values, 0x7f0b0038 and 0x7f0b0039, between
            // design_text_input_password_icon 0x7f0b002d and notification_action 0x7f0b0047,
            // matching their place in the list.
            folder_chooser = 0x7f0b0038;
            folder_chooser_item = 0x7f0b0039;
        }
    }


    /**
     * View ids share the upper half 0x7f09 and rise strictly as listed, with gaps such as
     * 0x7f090018 to 0x7f09001b; FolderAdapter reads only directory_chooser_item_text from here, as
     * the id findViewById looks up inside each inflated row.
     */
    public final static class ViewIds {
        public static final int action0 = 0x7f090005;
        public static final int action_bar = 0x7f090006;
        public static final int action_bar_activity_content = 0x7f090007;
        public static final int action_bar_container = 0x7f090008;
        public static final int action_bar_root = 0x7f090009;
        public static final int action_bar_spinner = 0x7f09000a;
        public static final int action_bar_subtitle = 0x7f09000b;
        public static final int action_bar_title = 0x7f09000c;
        public static final int action_container = 0x7f09000d;
        public static final int action_context_bar = 0x7f09000e;
        public static final int action_divider = 0x7f09000f;
        public static final int action_image = 0x7f090010;
        public static final int action_menu_divider = 0x7f090011;
        public static final int action_menu_presenter = 0x7f090012;
        public static final int action_mode_bar = 0x7f090013;
        public static final int action_mode_bar_stub = 0x7f090014;
        public static final int action_mode_close_button = 0x7f090015;
        public static final int action_text = 0x7f090016;
        public static final int actions = 0x7f090017;
        public static final int activity_chooser_view_content = 0x7f090018;
        public static final int add = 0x7f09001b;
        public static final int alertTitle = 0x7f090021;
        public static final int all = 0x7f090022;
        public static final int always = 0x7f090023;
        public static final int auto = 0x7f090025;
        public static final int beginning = 0x7f090028;
        public static final int bottom = 0x7f09002b;
        public static final int buttonPanel = 0x7f090031;
        public static final int cancel_action = 0x7f090032;
        public static final int center = 0x7f090034;
        public static final int center_horizontal = 0x7f090035;
        public static final int center_vertical = 0x7f090036;
        public static final int checkbox = 0x7f090039;
        public static final int chronometer = 0x7f09003c;
        public static final int clip_horizontal = 0x7f09003d;
        public static final int clip_vertical = 0x7f09003e;
        public static final int collapseActionView = 0x7f09003f;
        public static final int container = 0x7f090040;
        public static final int contentPanel = 0x7f090041;
        public static final int coordinator = 0x7f090042;
        public static final int custom = 0x7f090044;
        public static final int customPanel = 0x7f090045;
        public static final int decor_content_parent = 0x7f090048;
        public static final int default_activity_button = 0x7f090049;
        public static final int design_bottom_sheet = 0x7f09004e;
        public static final int design_menu_item_action_area = 0x7f09004f;
        public static final int design_menu_item_action_area_stub = 0x7f090050;
        public static final int design_menu_item_text = 0x7f090051;
        public static final int design_navigation_view = 0x7f090052;
        /**
         * FolderViewHolder looks this id up in every inflated row; findViewById returns null when
         * no descendant has it, and the cast to TextView throws ClassCastException if the matching
         * view is some other type.
         */
        public static final int directory_chooser_item_text;
        /**
         * Blank like directory_chooser_item_text; together the three take consecutive values,
         * 0x7f090053 to 0x7f090055, between design_navigation_view 0x7f090052 and disableHome
         * 0x7f090056, leaving no gap.
         */
        public static final int directorychooser_storage;
        public static final int directorychooser_title;
        public static final int disableHome = 0x7f090056;
        public static final int edit_query = 0x7f09006b;
        public static final int end = 0x7f09006e;
        public static final int end_padder = 0x7f09006f;
        public static final int enterAlways = 0x7f090071;
        public static final int enterAlwaysCollapsed = 0x7f090072;
        public static final int exitUntilCollapsed = 0x7f090073;
        public static final int expand_activities_button = 0x7f09007b;
        public static final int expanded_menu = 0x7f09007c;
        public static final int fill = 0x7f09007e;
        public static final int fill_horizontal = 0x7f09007f;
        public static final int fill_vertical = 0x7f090080;
        public static final int fixed = 0x7f090082;
        /**
         * Five blank ids whose assignments close the static block; their values, 0x7f090086 to
         * 0x7f09008a, run consecutively and fall between fixed 0x7f090082 and home 0x7f090094.
         */
        public static final int folderchooser_cancel;
        public static final int folderchooser_current_folder;
        public static final int folderchooser_fab;
        public static final int folderchooser_recycler;
        public static final int folderchooser_submit;
        public static final int home = 0x7f090094;
        public static final int homeAsUp = 0x7f090095;
        public static final int icon = 0x7f090096;
        public static final int icon_group = 0x7f090097;
        public static final int ifRoom = 0x7f090099;
        public static final int image = 0x7f09009a;
        public static final int info = 0x7f09009f;
        public static final int item_touch_helper_previous_elevation = 0x7f0900a0;
        public static final int largeLabel = 0x7f0900a1;
        public static final int left = 0x7f0900a3;
        public static final int line1 = 0x7f0900a5;
        public static final int line3 = 0x7f0900a6;
        public static final int listMode = 0x7f0900a7;
        public static final int list_item = 0x7f0900aa;
        public static final int masked = 0x7f0900c2;
        public static final int media_actions = 0x7f0900c3;
        public static final int middle = 0x7f0900c7;
        public static final int mini = 0x7f0900c8;
        public static final int multiply = 0x7f0900ce;
        public static final int navigation_header_container = 0x7f0900cf;
        public static final int never = 0x7f0900d0;
        public static final int none = 0x7f0900d3;
        public static final int normal = 0x7f0900d4;
        public static final int notification_background = 0x7f0900df;
        public static final int notification_main_column = 0x7f0900e0;
        public static final int notification_main_column_container = 0x7f0900e1;
        public static final int parallax = 0x7f0900e3;
        public static final int parentPanel = 0x7f0900e5;
        public static final int pin = 0x7f0900e6;
        public static final int progress_circular = 0x7f09010d;
        public static final int progress_horizontal = 0x7f09010e;
        public static final int radio = 0x7f090110;
        public static final int right = 0x7f090116;
        public static final int right_icon = 0x7f090117;
        public static final int right_side = 0x7f090118;
        public static final int screen = 0x7f09011a;
        public static final int scroll = 0x7f09011b;
        public static final int scrollIndicatorDown = 0x7f09011c;
        public static final int scrollIndicatorUp = 0x7f09011d;
        public static final int scrollView = 0x7f09011e;
        public static final int scrollable = 0x7f09011f;
        public static final int search_badge = 0x7f090120;
        public static final int search_bar = 0x7f090121;
        public static final int search_button = 0x7f090122;
        public static final int search_close_btn = 0x7f090123;
        public static final int search_edit_frame = 0x7f090124;
        public static final int search_go_btn = 0x7f090125;
        public static final int search_mag_icon = 0x7f090126;
        public static final int search_plate = 0x7f090127;
        public static final int search_src_text = 0x7f090128;
        public static final int search_voice_btn = 0x7f090129;
        public static final int select_dialog_listview = 0x7f09012a;
        public static final int shortcut = 0x7f09012d;
        public static final int showCustom = 0x7f09012e;
        public static final int showHome = 0x7f09012f;
        public static final int showTitle = 0x7f090130;
        public static final int smallLabel = 0x7f090132;
        public static final int snackbar_action = 0x7f090133;
        public static final int snackbar_text = 0x7f090134;
        public static final int snap = 0x7f090135;
        public static final int spacer = 0x7f090136;
        public static final int split_action_bar = 0x7f090137;
        public static final int src_atop = 0x7f09013a;
        public static final int src_in = 0x7f09013b;
        public static final int src_over = 0x7f09013c;
        public static final int start = 0x7f09013e;
        public static final int status_bar_latest_event_content = 0x7f09013f;
        public static final int submenuarrow = 0x7f090141;
        public static final int submit_area = 0x7f090142;
        public static final int tabMode = 0x7f090146;
        public static final int text = 0x7f090149;
        public static final int text2 = 0x7f09014a;
        public static final int textSpacerNoButtons = 0x7f09014b;
        public static final int textSpacerNoTitle = 0x7f09014c;
        public static final int text_input_password_toggle = 0x7f09014d;
        public static final int textinput_counter = 0x7f09014e;
        public static final int textinput_error = 0x7f09014f;
        public static final int time = 0x7f090153;
        public static final int title = 0x7f090154;
        public static final int titleDividerNoCustom = 0x7f090155;
        public static final int title_template = 0x7f090156;
        public static final int top = 0x7f09015f;
        public static final int topPanel = 0x7f090160;
        public static final int touch_outside = 0x7f090161;
        public static final int transition_current_scene = 0x7f090162;
        public static final int transition_scene_layoutid_cache = 0x7f090163;
        public static final int up = 0x7f090165;
        public static final int useLogo = 0x7f090167;
        public static final int view_offset_helper = 0x7f09016b;
        public static final int visible = 0x7f09016d;
        public static final int withText = 0x7f090172;
        /**
         * Highest initialized view id, 0x7f090174; every blank field assigned below lies well
         * under it.
         */
        public static final int wrap_content = 0x7f090174;

        static {
            // Eight assignments, one for each blank field in ViewIds, in the same order as the
            // declarations; Java rejects the class if any is missing or repeated. The first read
            // of any of these fields from another class triggers ViewIds' initialization, whereas
            // reads of the initialized fields are fixed into the reader and never trigger it.
            directory_chooser_item_text = 0x7f090053;
            directorychooser_storage = 0x7f090054;
            directorychooser_title = 0x7f090055;
            folderchooser_cancel = 0x7f090086;
            folderchooser_current_folder = 0x7f090087;
            folderchooser_fab = 0x7f090088;
            folderchooser_recycler = 0x7f090089;
            folderchooser_submit = 0x7f09008a;
        }
    }

}

/*
 * Holds named int values as public static final fields of a final class, for other code to read by
 * name. The declarations are sorted by name in ASCII order, with underscore before lowercase
 * letters, and the values rise strictly along that order, so no two names share a value. Most
 * fields have a literal initializer, which makes them compile-time constants that the Java
 * compiler copies into the code reading them. The four declared blank get their values from the
 * static initializer at the end instead, so they are read at run time once the class is
 * initialized.
 */
package unnamed;

/**
 * Declares no constructor, so Java supplies a public no-argument one, though every member is
 * static and no instance state exists. The 299 fields span 2131230770 to 2131231516, a range of
 * 747 values, so 448 values inside that range belong to no field.
 */
public final class DrawableIds {
    /**
     * Values from here through abc_vector_test step by exactly one, from 2131230770 to 2131230848,
     * giving 79 consecutive entries. A new name sorted into this run cannot get a value of its own
     * without renumbering the entries after it, if values are to keep rising with the names.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230770;
    public static final int abc_action_bar_item_background_material = 2131230771;
    public static final int abc_btn_borderless_material = 2131230772;
    public static final int abc_btn_check_material = 2131230773;
    public static final int abc_btn_check_material_anim = 2131230774;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230775;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230776;
    public static final int abc_btn_colored_material = 2131230777;
    public static final int abc_btn_default_mtrl_shape = 2131230778;
    public static final int abc_btn_radio_material = 2131230779;
    public static final int abc_btn_radio_material_anim = 2131230780;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230781;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230782;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230783;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230784;
    public static final int abc_cab_background_internal_bg = 2131230785;
    public static final int abc_cab_background_top_material = 2131230786;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230787;
    public static final int abc_control_background_material = 2131230788;
    public static final int abc_dialog_material_background = 2131230789;
    public static final int abc_edit_text_material = 2131230790;
    public static final int abc_ic_ab_back_material = 2131230791;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230792;
    public static final int abc_ic_clear_material = 2131230793;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230794;
    public static final int abc_ic_go_search_api_material = 2131230795;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230796;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230797;
    public static final int abc_ic_menu_overflow_material = 2131230798;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230799;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230800;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230801;
    public static final int abc_ic_search_api_material = 2131230802;
    public static final int abc_ic_voice_search_api_material = 2131230803;
    public static final int abc_item_background_holo_dark = 2131230804;
    public static final int abc_item_background_holo_light = 2131230805;
    public static final int abc_list_divider_material = 2131230806;
    public static final int abc_list_divider_mtrl_alpha = 2131230807;
    public static final int abc_list_focused_holo = 2131230808;
    public static final int abc_list_longpressed_holo = 2131230809;
    public static final int abc_list_pressed_holo_dark = 2131230810;
    public static final int abc_list_pressed_holo_light = 2131230811;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230812;
    public static final int abc_list_selector_background_transition_holo_light = 2131230813;
    public static final int abc_list_selector_disabled_holo_dark = 2131230814;
    public static final int abc_list_selector_disabled_holo_light = 2131230815;
    public static final int abc_list_selector_holo_dark = 2131230816;
    public static final int abc_list_selector_holo_light = 2131230817;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230818;
    public static final int abc_popup_background_mtrl_mult = 2131230819;
    public static final int abc_ratingbar_indicator_material = 2131230820;
    public static final int abc_ratingbar_material = 2131230821;
    public static final int abc_ratingbar_small_material = 2131230822;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230823;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230824;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230825;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230826;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230827;
    public static final int abc_seekbar_thumb_material = 2131230828;
    public static final int abc_seekbar_tick_mark_material = 2131230829;
    public static final int abc_seekbar_track_material = 2131230830;
    public static final int abc_spinner_mtrl_am_alpha = 2131230831;
    public static final int abc_spinner_textfield_background_material = 2131230832;
    public static final int abc_star_black_48dp = 2131230833;
    public static final int abc_star_half_black_48dp = 2131230834;
    public static final int abc_switch_thumb_material = 2131230835;
    public static final int abc_switch_track_mtrl_alpha = 2131230836;
    public static final int abc_tab_indicator_material = 2131230837;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230838;
    public static final int abc_text_cursor_material = 2131230839;
    public static final int abc_text_select_handle_left_mtrl = 2131230840;
    public static final int abc_text_select_handle_middle_mtrl = 2131230841;
    public static final int abc_text_select_handle_right_mtrl = 2131230842;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230843;
    public static final int abc_textfield_default_mtrl_alpha = 2131230844;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230845;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230846;
    public static final int abc_textfield_search_material = 2131230847;
    public static final int abc_vector_test = 2131230848;
    /**
     * The run above ends at 2131230848, and no field holds 2131230849 or 2131230851, so ad_badge
     * and add_location_white24 each sit one value past a hole.
     */
    public static final int ad_badge = 2131230850;
    public static final int add_location_white24 = 2131230852;
    /**
     * The three admob_close_button entries run from 2131230853 to 2131230855. The next entry,
     * arrow_back_24dp, jumps to 2131230905, so the 49 values in between belong to no field here.
     */
    public static final int admob_close_button_black_circle_white_cross = 2131230853;
    public static final int admob_close_button_white_circle_black_cross = 2131230854;
    public static final int admob_close_button_white_cross = 2131230855;
    public static final int arrow_back_24dp = 2131230905;
    public static final int avd_hide_password = 2131230906;
    public static final int avd_show_password = 2131230907;
    /**
     * Declared blank, with no initializer here, so this is not a constant variable. Its value,
     * 2131230909, arrives when the static block runs, and it still fits the rising order after
     * avd_show_password at 2131230907.
     */
    public static final int background_progress;
    /**
     * The baseline_ entries keep rising, 2131230917, 2131230918 and then 2131230922, and no field
     * holds 2131230919 to 2131230921.
     */
    public static final int baseline_notifications_active_24 = 2131230917;
    public static final int baseline_notifications_off_24 = 2131230918;
    public static final int baseline_verified_36 = 2131230922;
    /**
     * The two four-entry btn_ runs each step by one. The checkbox names take 2131230926 to
     * 2131230929 and the radio names take 2131230936 to 2131230939.
     */
    public static final int btn_checkbox_checked_mtrl = 2131230926;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230927;
    public static final int btn_checkbox_unchecked_mtrl = 2131230928;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230929;
    public static final int btn_radio_off_mtrl = 2131230936;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131230937;
    public static final int btn_radio_on_mtrl = 2131230938;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131230939;
    /**
     * From common_full_open_on_phone down to do_not_disturb_on_24dp the values step by one, from
     * 2131230955 to 2131230979. That makes 25 consecutive entries across the common_, design_ and
     * do_not_ names.
     */
    public static final int common_full_open_on_phone = 2131230955;
    public static final int common_google_signin_btn_icon_dark = 2131230956;
    public static final int common_google_signin_btn_icon_dark_focused = 2131230957;
    public static final int common_google_signin_btn_icon_dark_normal = 2131230958;
    public static final int common_google_signin_btn_icon_dark_normal_background = 2131230959;
    public static final int common_google_signin_btn_icon_disabled = 2131230960;
    public static final int common_google_signin_btn_icon_light = 2131230961;
    public static final int common_google_signin_btn_icon_light_focused = 2131230962;
    public static final int common_google_signin_btn_icon_light_normal = 2131230963;
    public static final int common_google_signin_btn_icon_light_normal_background = 2131230964;
    public static final int common_google_signin_btn_text_dark = 2131230965;
    public static final int common_google_signin_btn_text_dark_focused = 2131230966;
    public static final int common_google_signin_btn_text_dark_normal = 2131230967;
    public static final int common_google_signin_btn_text_dark_normal_background = 2131230968;
    public static final int common_google_signin_btn_text_disabled = 2131230969;
    public static final int common_google_signin_btn_text_light = 2131230970;
    public static final int common_google_signin_btn_text_light_focused = 2131230971;
    public static final int common_google_signin_btn_text_light_normal = 2131230972;
    public static final int common_google_signin_btn_text_light_normal_background = 2131230973;
    public static final int design_fab_background = 2131230974;
    public static final int design_ic_visibility = 2131230975;
    public static final int design_ic_visibility_off = 2131230976;
    public static final int design_password_eye = 2131230977;
    public static final int design_snackbar_background = 2131230978;
    public static final int do_not_disturb_on_24dp = 2131230979;
    /**
     * From here to ic_search_black_24 the values climb from 2131230981 to 2131231057. They are
     * broken by holes of one to nine values between short consecutive runs, such as the six
     * ic_call_ entries from 2131230999 to 2131231004.
     */
    public static final int edit_location_white24 = 2131230981;
    public static final int extension_fill0_wght400_grad0_opsz24 = 2131230982;
    public static final int googleg_disabled_color_18 = 2131230984;
    public static final int googleg_standard_color_18 = 2131230985;
    public static final int humidity = 2131230990;
    public static final int ic_arrow_back_black_24 = 2131230992;
    public static final int ic_arrow_down_24dp = 2131230993;
    public static final int ic_call_answer = 2131230999;
    public static final int ic_call_answer_low = 2131231000;
    public static final int ic_call_answer_video = 2131231001;
    public static final int ic_call_answer_video_low = 2131231002;
    public static final int ic_call_decline = 2131231003;
    public static final int ic_call_decline_low = 2131231004;
    public static final int ic_clear_black_24 = 2131231009;
    public static final int ic_clock_black_24dp = 2131231010;
    public static final int ic_expand_less_22px = 2131231020;
    public static final int ic_expand_more_22px = 2131231022;
    public static final int ic_keyboard_black_24dp = 2131231032;
    /**
     * Blank like background_progress. The static block gives it 2131231037, which falls between
     * ic_keyboard_black_24dp at 2131231032 and ic_m3_chip_check at 2131231039, so the rising order
     * holds.
     */
    public static final int ic_location_notification;
    public static final int ic_m3_chip_check = 2131231039;
    public static final int ic_m3_chip_checked_circle = 2131231040;
    public static final int ic_m3_chip_close = 2131231041;
    /**
     * The five ic_mtrl_ entries are consecutive, from 2131231045 to 2131231049, and they start
     * three values past the hole after ic_m3_chip_close at 2131231041.
     */
    public static final int ic_mtrl_arrow_circle = 2131231045;
    public static final int ic_mtrl_checked_circle = 2131231046;
    public static final int ic_mtrl_chip_checked_black = 2131231047;
    public static final int ic_mtrl_chip_checked_circle = 2131231048;
    public static final int ic_mtrl_chip_close_circle = 2131231049;
    public static final int ic_search_black_24 = 2131231057;
    /**
     * Also blank. Its 2131231078, set in the static block, sits between ic_search_black_24 at
     * 2131231057 and logo_play_prism_24dp at 2131231085.
     */
    public static final int large_background_progress;
    /**
     * From here through material_shape_very_sunny the values step by one, from 2131231085 to
     * 2131231166. That is 82 entries, counting logo_unwx, whose value comes from the static block.
     */
    public static final int logo_play_prism_24dp = 2131231085;
    /**
     * Blank. The static block sets 2131231086, exactly one above logo_play_prism_24dp and one
     * below m3_action_bar_item_background, so the run around it has no hole.
     */
    public static final int logo_unwx;
    public static final int m3_action_bar_item_background = 2131231087;
    public static final int m3_avd_hide_password = 2131231088;
    public static final int m3_avd_show_password = 2131231089;
    public static final int m3_bottom_sheet_drag_handle = 2131231090;
    public static final int m3_default_action_bar_item_background = 2131231091;
    public static final int m3_default_control_background = 2131231092;
    public static final int m3_default_item_background = 2131231093;
    public static final int m3_default_item_background_borderless = 2131231094;
    public static final int m3_default_list_selector_background = 2131231095;
    public static final int m3_focus_ring_action_bar_item_background = 2131231096;
    public static final int m3_focus_ring_control_background = 2131231097;
    public static final int m3_focus_ring_framework_button_background = 2131231098;
    public static final int m3_focus_ring_framework_button_background_borderless = 2131231099;
    public static final int m3_focus_ring_framework_button_background_shape = 2131231100;
    public static final int m3_focus_ring_framework_checkbox_background = 2131231101;
    public static final int m3_focus_ring_item_background = 2131231102;
    public static final int m3_focus_ring_item_background_borderless = 2131231103;
    public static final int m3_focus_ring_list_selector_background = 2131231104;
    public static final int m3_focus_ring_toolbar_action_bar_item_background = 2131231105;
    public static final int m3_focus_ring_toolbar_selectable_item_background = 2131231106;
    public static final int m3_focus_ring_toolbar_selectable_item_background_borderless = 2131231107;
    public static final int m3_ic_check_24px = 2131231108;
    public static final int m3_overflow_item_checkbox = 2131231109;
    public static final int m3_password_eye = 2131231110;
    public static final int m3_popupmenu_background_overlay = 2131231111;
    public static final int m3_radiobutton_ripple = 2131231112;
    public static final int m3_selectable_item_background = 2131231113;
    public static final int m3_selectable_item_background_borderless = 2131231114;
    public static final int m3_selection_control_ripple = 2131231115;
    public static final int m3_split_button_chevron_avd = 2131231116;
    public static final int m3_tabs_background = 2131231117;
    public static final int m3_tabs_line_indicator = 2131231118;
    public static final int m3_tabs_rounded_line_indicator = 2131231119;
    public static final int m3_tabs_transparent_background = 2131231120;
    public static final int m3_toolbar_navigation_circle_background = 2131231121;
    public static final int material_cursor_drawable = 2131231122;
    public static final int material_ic_calendar_black_24dp = 2131231123;
    public static final int material_ic_clear_black_24dp = 2131231124;
    public static final int material_ic_edit_black_24dp = 2131231125;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231126;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 2131231127;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131231128;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231129;
    public static final int material_ic_menu_arrow_down_black_24dp = 2131231130;
    public static final int material_ic_menu_arrow_up_black_24dp = 2131231131;
    /**
     * The material_shape_ names take the last 35 values of the run, from 2131231132 to 2131231166.
     */
    public static final int material_shape_arch = 2131231132;
    public static final int material_shape_arrow = 2131231133;
    public static final int material_shape_boom = 2131231134;
    public static final int material_shape_bun = 2131231135;
    public static final int material_shape_burst = 2131231136;
    public static final int material_shape_circle = 2131231137;
    public static final int material_shape_clover_4 = 2131231138;
    public static final int material_shape_clover_8 = 2131231139;
    public static final int material_shape_cookie_12 = 2131231140;
    public static final int material_shape_cookie_4 = 2131231141;
    public static final int material_shape_cookie_6 = 2131231142;
    public static final int material_shape_cookie_7 = 2131231143;
    public static final int material_shape_cookie_9 = 2131231144;
    public static final int material_shape_diamond = 2131231145;
    public static final int material_shape_fan = 2131231146;
    public static final int material_shape_flower = 2131231147;
    public static final int material_shape_gem = 2131231148;
    public static final int material_shape_ghostish = 2131231149;
    public static final int material_shape_heart = 2131231150;
    public static final int material_shape_hexagon = 2131231151;
    public static final int material_shape_oval = 2131231152;
    public static final int material_shape_pentagon = 2131231153;
    public static final int material_shape_pill = 2131231154;
    public static final int material_shape_pixel_circle = 2131231155;
    public static final int material_shape_pixel_triangle = 2131231156;
    public static final int material_shape_puffy = 2131231157;
    public static final int material_shape_puffy_diamond = 2131231158;
    public static final int material_shape_semicircle = 2131231159;
    public static final int material_shape_slanted_square = 2131231160;
    public static final int material_shape_soft_boom = 2131231161;
    public static final int material_shape_soft_burst = 2131231162;
    public static final int material_shape_square = 2131231163;
    public static final int material_shape_sunny = 2131231164;
    public static final int material_shape_triangle = 2131231165;
    public static final int material_shape_very_sunny = 2131231166;
    /**
     * Here the values jump from 2131231166 to 2131231323, leaving 156 values with no field. From
     * this line through navigation_empty_icon they run one by one up to 2131231361, giving 39
     * entries.
     */
    public static final int mtrl_bottomsheet_drag_handle = 2131231323;
    public static final int mtrl_checkbox_button = 2131231324;
    public static final int mtrl_checkbox_button_checked_unchecked = 2131231325;
    public static final int mtrl_checkbox_button_icon = 2131231326;
    public static final int mtrl_checkbox_button_icon_checked_indeterminate = 2131231327;
    public static final int mtrl_checkbox_button_icon_checked_unchecked = 2131231328;
    public static final int mtrl_checkbox_button_icon_indeterminate_checked = 2131231329;
    public static final int mtrl_checkbox_button_icon_indeterminate_unchecked = 2131231330;
    public static final int mtrl_checkbox_button_icon_unchecked_checked = 2131231331;
    public static final int mtrl_checkbox_button_icon_unchecked_indeterminate = 2131231332;
    public static final int mtrl_checkbox_button_unchecked_checked = 2131231333;
    public static final int mtrl_close_24px = 2131231334;
    public static final int mtrl_dialog_background = 2131231335;
    public static final int mtrl_dropdown_arrow = 2131231336;
    public static final int mtrl_ic_arrow_drop_down = 2131231337;
    public static final int mtrl_ic_arrow_drop_up = 2131231338;
    public static final int mtrl_ic_cancel = 2131231339;
    public static final int mtrl_ic_check_mark = 2131231340;
    public static final int mtrl_ic_checkbox_checked = 2131231341;
    public static final int mtrl_ic_checkbox_unchecked = 2131231342;
    public static final int mtrl_ic_error = 2131231343;
    public static final int mtrl_ic_indeterminate = 2131231344;
    public static final int mtrl_navigation_bar_item_background = 2131231345;
    public static final int mtrl_popupmenu_background = 2131231346;
    public static final int mtrl_popupmenu_background_overlay = 2131231347;
    public static final int mtrl_switch_thumb = 2131231348;
    public static final int mtrl_switch_thumb_checked = 2131231349;
    public static final int mtrl_switch_thumb_checked_pressed = 2131231350;
    public static final int mtrl_switch_thumb_checked_unchecked = 2131231351;
    public static final int mtrl_switch_thumb_pressed = 2131231352;
    public static final int mtrl_switch_thumb_pressed_checked = 2131231353;
    public static final int mtrl_switch_thumb_pressed_unchecked = 2131231354;
    public static final int mtrl_switch_thumb_unchecked = 2131231355;
    public static final int mtrl_switch_thumb_unchecked_checked = 2131231356;
    public static final int mtrl_switch_thumb_unchecked_pressed = 2131231357;
    public static final int mtrl_switch_track = 2131231358;
    public static final int mtrl_switch_track_decoration = 2131231359;
    public static final int mtrl_tabs_default_indicator = 2131231360;
    public static final int navigation_empty_icon = 2131231361;
    /**
     * notification_action_background skips 2131231362, and the six notification_bg entries after
     * it run from 2131231364 to 2131231369.
     */
    public static final int notification_action_background = 2131231363;
    public static final int notification_bg = 2131231364;
    public static final int notification_bg_low = 2131231365;
    public static final int notification_bg_low_normal = 2131231366;
    public static final int notification_bg_low_pressed = 2131231367;
    public static final int notification_bg_normal = 2131231368;
    public static final int notification_bg_normal_pressed = 2131231369;
    /**
     * This entry skips 2131231370. From here to offline_dialog_default_icon_42dp the values run
     * from 2131231371 to 2131231378 without a hole.
     */
    public static final int notification_icon_background = 2131231371;
    public static final int notification_oversize_large_icon_bg = 2131231372;
    public static final int notification_template_icon_bg = 2131231373;
    public static final int notification_template_icon_low_bg = 2131231374;
    public static final int notification_tile_bg = 2131231375;
    public static final int notify_panel_notification_icon_bg = 2131231376;
    public static final int offline_dialog_background = 2131231377;
    public static final int offline_dialog_default_icon_42dp = 2131231378;
    /**
     * From here the values rise with holes again: 2131231381, 2131231382 and 2131231385, then a
     * run of five from 2131231387 to 2131231391.
     */
    public static final int preference_list_divider_material = 2131231381;
    public static final int rainprobability = 2131231382;
    public static final int shopping_cart_24px = 2131231385;
    public static final int test_level_drawable = 2131231387;
    public static final int tmp_location_black = 2131231388;
    public static final int tmp_location_white = 2131231389;
    public static final int tooltip_frame_dark = 2131231390;
    public static final int tooltip_frame_light = 2131231391;
    /**
     * This value sits 106 above tooltip_frame_light, and wind below ends the list at 2131231516,
     * the largest value in the class.
     */
    public static final int verified_user_fill0_wght400_grad0_opsz24 = 2131231497;
    public static final int wind = 2131231516;

    static {
        // Runs once, at class initialization, after all field declarations. The first read of any
        // of these four blank finals triggers that initialization, while reads of the
        // literal-initialized constants do not. Java requires each blank final to be assigned
        // exactly once here, so dropping or repeating a line is a compile error, and code running
        // earlier in initialization would read 0.
        background_progress = 2131230909;
        // Because it is assigned here rather than at its declaration, this field is not a constant
        // expression. It therefore cannot serve as a switch case label or an annotation value
        // elsewhere.
        ic_location_notification = 2131231037;
        // Changing this value takes effect in reading classes without recompiling them, unlike the
        // literal-initialized fields, whose values are copied in when those classes are compiled.
        large_background_progress = 2131231078;
        // 2131231086 keeps logo_unwx one step between its neighbours in declaration order, and any
        // other value would break the rising sequence.
        logo_unwx = 2131231086;
    }
}

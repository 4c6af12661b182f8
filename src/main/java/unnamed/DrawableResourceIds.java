/*
 * Holds 747 named int constants and nothing else. Each field is public, static and final with a
 * literal initializer, so other code reads it as DrawableResourceIds.name, and the compiler copies
 * the literal into each use. The values rise by exactly one per field, from 2131230770 up to
 * 2131231516. They follow the same order as the names, which run in ascending character order. The
 * class keeps no mutable state, has no methods and needs no call order. A field's position and its
 * value fix each other: subtracting 2131230770 from a value gives that field's zero-based index.
 */
package unnamed;

/**
 * The class is final, so it cannot be subclassed. Since it declares no constructor, Java supplies
 * a public no-argument one, but an instance would carry no per-object data because every field is
 * static. Reading any of these fields from another class does not force this class to load or
 * initialize. Each field is a constant variable, so its value is already written into the reading
 * code.
 */
public final class DrawableResourceIds {
    /**
     * This is the lowest value and index 0 of the sequence. In hex it is 0x7F080032. The highest
     * value, 2131231516, is 0x7F08031C, so every value here shares the upper sixteen bits 0x7F08
     * and differs only in the low sixteen. The 79 names that start with abc_ begin here and end at
     * 2131230848.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230770;

    /**
     * Each value depends on the field's place in the order: this one is 2131230770 + 1. If a field
     * were inserted or removed earlier in the list while keeping the one-step numbering, every
     * later value would move by one. Code compiled before such a change would still hold the old
     * numbers.
     */
    public static final int abc_action_bar_item_background_material = 2131230771;

    public static final int abc_btn_borderless_material = 2131230772;

    public static final int abc_btn_check_material = 2131230773;

    /**
     * This name has the name just above it as a prefix, and a prefix sorts before any longer name
     * it begins. So it takes the very next value, 2131230774, ahead of
     * abc_btn_check_to_on_mtrl_000 at 2131230775.
     */
    public static final int abc_btn_check_material_anim = 2131230774;

    public static final int abc_btn_check_to_on_mtrl_000 = 2131230775;

    /**
     * The suffixes _000 and _015 are compared as characters, and both sort before
     * abc_btn_colored_material. These three values are therefore 2131230775, 2131230776 and
     * 2131230777 in that order.
     */
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230776;

    public static final int abc_btn_colored_material = 2131230777;

    public static final int abc_btn_default_mtrl_shape = 2131230778;

    public static final int abc_btn_radio_material = 2131230779;

    public static final int abc_btn_radio_material_anim = 2131230780;

    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230781;

    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230782;

    /**
     * The suffix _00001 is 2131230783 and _00012 is 2131230784. The digits in a name never feed
     * into its value; only the field's position in the order does.
     */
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

    /**
     * The pair ending _dark and _light sits side by side because everything before those endings
     * matches and 'd' sorts before 'l'. Their values differ by one, 2131230804 and 2131230805. The
     * same holds for the list pairs below, for example 2131230810 and 2131230811.
     */
    public static final int abc_item_background_holo_dark = 2131230804;

    public static final int abc_item_background_holo_light = 2131230805;

    public static final int abc_list_divider_material = 2131230806;

    public static final int abc_list_divider_mtrl_alpha = 2131230807;

    public static final int abc_list_focused_holo = 2131230808;

    public static final int abc_list_longpressed_holo = 2131230809;

    public static final int abc_list_pressed_holo_dark = 2131230810;

    public static final int abc_list_pressed_holo_light = 2131230811;

    /**
     * Each field is a constant expression, so it can serve as a case label in a switch. Two labels
     * with the same value would not compile, and no two fields in this class share a value, so any
     * subset of them can be switched on together.
     */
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

    /**
     * This is the last abc_ name, at 2131230848, index 78. The next name, action_bar, follows
     * because the second characters compare 'b' against 'c'. It takes 2131230849.
     */
    public static final int abc_vector_test = 2131230848;

    /**
     * This value is 2131230849, which is 0x7F080081 in hex and index 79 (2131230849 − 2131230770).
     * The same subtraction works for every field because no value is skipped.
     */
    public static final int action_bar = 2131230849;

    public static final int ad_badge = 2131230850;

    /**
     * ad_badge comes before add_24dp because the underscore (code 95) sorts below the letter d
     * (code 100). So ad_badge has 2131230850 and this field has 2131230851.
     */
    public static final int add_24dp = 2131230851;

    public static final int add_location_white24 = 2131230852;

    public static final int admob_close_button_black_circle_white_cross = 2131230853;

    public static final int admob_close_button_white_circle_black_cross = 2131230854;

    public static final int admob_close_button_white_cross = 2131230855;

    /**
     * Forty-nine consecutive names share the prefix that starts here. They run from 2131230856
     * through 2131230904, which is index 86 through index 134.
     */
    public static final int applovin_creative_debugger_report_ad_rounded_button = 2131230856;

    public static final int applovin_ic_baseline_add_circle_outline = 2131230857;

    public static final int applovin_ic_check_mark_bordered = 2131230858;

    public static final int applovin_ic_check_mark_borderless = 2131230859;

    public static final int applovin_ic_disclosure_arrow = 2131230860;

    /**
     * Twenty-eight names with the ic_mediation_ stem start here, in alphabetical order of their
     * last part. They cover 2131230861 through 2131230888 without a gap.
     */
    public static final int applovin_ic_mediation_adjoe = 2131230861;

    public static final int applovin_ic_mediation_admob = 2131230862;

    public static final int applovin_ic_mediation_amazon_marketplace = 2131230863;

    public static final int applovin_ic_mediation_applovin = 2131230864;

    public static final int applovin_ic_mediation_bidmachine = 2131230865;

    public static final int applovin_ic_mediation_bigo = 2131230866;

    public static final int applovin_ic_mediation_chartboost = 2131230867;

    public static final int applovin_ic_mediation_facebook = 2131230868;

    public static final int applovin_ic_mediation_fyber = 2131230869;

    public static final int applovin_ic_mediation_google_ad_manager = 2131230870;

    public static final int applovin_ic_mediation_inmobi = 2131230871;

    public static final int applovin_ic_mediation_ironsource = 2131230872;

    public static final int applovin_ic_mediation_line = 2131230873;

    public static final int applovin_ic_mediation_mintegral = 2131230874;

    public static final int applovin_ic_mediation_mobilefuse = 2131230875;

    public static final int applovin_ic_mediation_moloco = 2131230876;

    public static final int applovin_ic_mediation_mytarget = 2131230877;

    public static final int applovin_ic_mediation_ogury_presage = 2131230878;

    public static final int applovin_ic_mediation_pangle = 2131230879;

    /**
     * A placeholder entry sits among the other ic_mediation_ names purely by its spelling. It
     * takes 2131230880, between 2131230879 and 2131230881.
     */
    public static final int applovin_ic_mediation_placeholder = 2131230880;

    public static final int applovin_ic_mediation_pubmatic = 2131230881;

    public static final int applovin_ic_mediation_smaato = 2131230882;

    public static final int applovin_ic_mediation_tiktok = 2131230883;

    public static final int applovin_ic_mediation_unity = 2131230884;

    public static final int applovin_ic_mediation_verve = 2131230885;

    public static final int applovin_ic_mediation_vungle = 2131230886;

    public static final int applovin_ic_mediation_yandex = 2131230887;

    public static final int applovin_ic_mediation_yso = 2131230888;

    /**
     * The names ending _mute_to_unmute and _unmute_to_mute are far apart, at 2131230889 and
     * 2131230895. Their order depends on the character after ic_, not on any pairing in meaning.
     */
    public static final int applovin_ic_mute_to_unmute = 2131230889;

    public static final int applovin_ic_pause_icon = 2131230890;

    public static final int applovin_ic_play_icon = 2131230891;

    public static final int applovin_ic_privacy_icon = 2131230892;

    /**
     * This name extends the one above it by _layered_list, so it sorts straight after it. The
     * values are 2131230892 and 2131230893.
     */
    public static final int applovin_ic_privacy_icon_layered_list = 2131230893;

    public static final int applovin_ic_replay_icon = 2131230894;

    public static final int applovin_ic_unmute_to_mute = 2131230895;

    public static final int applovin_ic_warning = 2131230896;

    public static final int applovin_ic_warning_outline = 2131230897;

    public static final int applovin_ic_white_small = 2131230898;

    public static final int applovin_ic_x_mark = 2131230899;

    public static final int applovin_mediation_debugger_switch_thumb = 2131230900;

    public static final int applovin_mediation_debugger_switch_track = 2131230901;

    public static final int applovin_rounded_black_background = 2131230902;

    public static final int applovin_rounded_button = 2131230903;

    /**
     * This is the last of the 49-name run, at 2131230904. arrow_back_24dp follows at 2131230905
     * because "ar" then "r" sorts after "ap".
     */
    public static final int applovin_rounded_text_view_border = 2131230904;

    public static final int arrow_back_24dp = 2131230905;

    public static final int avd_hide_password = 2131230906;

    /**
     * The hide and show pair takes 2131230906 and 2131230907, since 'h' sorts before 's'.
     */
    public static final int avd_show_password = 2131230907;

    public static final int background_grey = 2131230908;

    public static final int background_progress = 2131230909;

    public static final int baseline_apps_black_24 = 2131230910;

    public static final int baseline_arrow_downward_black_24 = 2131230911;

    public static final int baseline_autorenew_black_24 = 2131230912;

    /**
     * The _wide variant directly follows its base name, 2131230912 then 2131230913. The same
     * pattern repeats for the sync_problem pair at 2131230920 and 2131230921.
     */
    public static final int baseline_autorenew_black_24_wide = 2131230913;

    public static final int baseline_done_black_24 = 2131230914;

    public static final int baseline_expand_less_black_24 = 2131230915;

    public static final int baseline_expand_more_black_24 = 2131230916;

    public static final int baseline_notifications_active_24 = 2131230917;

    public static final int baseline_notifications_off_24 = 2131230918;

    public static final int baseline_star_black_24 = 2131230919;

    public static final int baseline_sync_problem_black_24 = 2131230920;

    public static final int baseline_sync_problem_black_24_wide = 2131230921;

    public static final int baseline_verified_36 = 2131230922;

    public static final int baseline_whatshot_black_48 = 2131230923;

    public static final int bg_bottom_sheet_handle = 2131230924;

    public static final int bom_about = 2131230925;

    /**
     * Four btn_checkbox names run from 2131230926 to 2131230929. The names ending in _animation
     * fall between the plain checked and unchecked names only because "checked_to" sorts before
     * "unchecked".
     */
    public static final int btn_checkbox_checked_mtrl = 2131230926;

    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230927;

    public static final int btn_checkbox_unchecked_mtrl = 2131230928;

    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230929;

    /**
     * The names starting with btn_md_ run 2131230930 through 2131230935. Here "disable_dark" sorts
     * before "disable_selected_dark" because 'd' is below 's'.
     */
    public static final int btn_md_dark = 2131230930;

    public static final int btn_md_disable_dark = 2131230931;

    public static final int btn_md_disable_selected_dark = 2131230932;

    public static final int btn_md_normal_dark = 2131230933;

    public static final int btn_md_pressed = 2131230934;

    public static final int btn_md_selected = 2131230935;

    public static final int btn_radio_off_mtrl = 2131230936;

    public static final int btn_radio_off_to_on_mtrl_animation = 2131230937;

    public static final int btn_radio_on_mtrl = 2131230938;

    public static final int btn_radio_on_to_off_mtrl_animation = 2131230939;

    public static final int bubble_chart_24dp = 2131230940;

    public static final int chevron_left_24dp = 2131230941;

    public static final int chevron_left_36dp = 2131230942;

    public static final int chevron_left_36dp_large = 2131230943;

    public static final int chevron_right_24dp = 2131230944;

    public static final int chevron_right_36dp = 2131230945;

    public static final int chevron_right_36dp_large = 2131230946;

    /**
     * The suffixes 0, 1, 3, 7, 8 and 9 are not consecutive digits, but the values are consecutive:
     * 2131230947 to 2131230952. So circle24_3 is 2131230949, not 0 + 3 steps later.
     * circle24_pressed (2131230953) and circle24_selected (2131230954) follow because digits sort
     * below letters.
     */
    public static final int circle24_0 = 2131230947;

    public static final int circle24_1 = 2131230948;

    public static final int circle24_3 = 2131230949;

    public static final int circle24_7 = 2131230950;

    public static final int circle24_8 = 2131230951;

    public static final int circle24_9 = 2131230952;

    public static final int circle24_pressed = 2131230953;

    public static final int circle24_selected = 2131230954;

    /**
     * The lone name beginning common_full comes first at 2131230955. The 18 names sharing the
     * longer common_ stem that follows it take 2131230956 through 2131230973.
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

    /**
     * This ends that 18-name run at 2131230973. design_fab_background follows at 2131230974
     * because 'd' sorts after 'c'.
     */
    public static final int common_google_signin_btn_text_light_normal_background = 2131230973;

    public static final int design_fab_background = 2131230974;

    public static final int design_ic_visibility = 2131230975;

    public static final int design_ic_visibility_off = 2131230976;

    public static final int design_password_eye = 2131230977;

    public static final int design_snackbar_background = 2131230978;

    public static final int do_not_disturb_on_24dp = 2131230979;

    public static final int edit_24dp = 2131230980;

    public static final int edit_location_white24 = 2131230981;

    /**
     * A long name with embedded parameters is still ordered only by its characters. It sits at
     * 2131230982, between edit_location_white24 and foreca_about.
     */
    public static final int extension_fill0_wght400_grad0_opsz24 = 2131230982;

    public static final int foreca_about = 2131230983;

    public static final int googleg_disabled_color_18 = 2131230984;

    public static final int googleg_standard_color_18 = 2131230985;

    public static final int help_24dp = 2131230986;

    /**
     * howto_1, howto_2 and howto_location take 2131230987, 2131230988 and 2131230989. Digits sort
     * before letters, so the numbered names come first.
     */
    public static final int howto_1 = 2131230987;

    public static final int howto_2 = 2131230988;

    public static final int howto_location = 2131230989;

    public static final int humidity = 2131230990;

    /**
     * The ic_ run starts here. Its 78 names cover 2131230991 through 2131231068, which is index
     * 221 through index 298.
     */
    public static final int ic_all_inclusive_black_24dp = 2131230991;

    public static final int ic_arrow_back_black_24 = 2131230992;

    public static final int ic_arrow_down_24dp = 2131230993;

    public static final int ic_assignment_black_24dp = 2131230994;

    public static final int ic_assignment_black_48dp = 2131230995;

    public static final int ic_autorenew_black_48dp = 2131230996;

    public static final int ic_autorenew_white_48dp = 2131230997;

    public static final int ic_baseline_location_on_48px = 2131230998;

    /**
     * This is 2131230999. The next field is 2131231000, where the decimal digits roll over, but in
     * hex the step is still one: 0x7F080117 to 0x7F080118.
     */
    public static final int ic_call_answer = 2131230999;

    public static final int ic_call_answer_low = 2131231000;

    /**
     * The _video names sort after the _low name of the same stem because 'l' is below 'v'. The
     * four answer values are 2131230999, 2131231000, 2131231001 and 2131231002.
     */
    public static final int ic_call_answer_video = 2131231001;

    public static final int ic_call_answer_video_low = 2131231002;

    public static final int ic_call_decline = 2131231003;

    public static final int ic_call_decline_low = 2131231004;

    public static final int ic_card_giftcard_black_24dp = 2131231005;

    public static final int ic_check_box_black_24dp = 2131231006;

    public static final int ic_chevron_left_black_24dp = 2131231007;

    public static final int ic_chevron_right_black_24dp = 2131231008;

    public static final int ic_clear_black_24 = 2131231009;

    public static final int ic_clock_black_24dp = 2131231010;

    public static final int ic_close_black_24dp = 2131231011;

    public static final int ic_close_white_24dp = 2131231012;

    public static final int ic_color_lens_black_24dp = 2131231013;

    public static final int ic_content_cut_black_24dp = 2131231014;

    public static final int ic_date_range_black_24dp = 2131231015;

    public static final int ic_delete_black_24dp = 2131231016;

    public static final int ic_email_white_36dp = 2131231017;

    public static final int ic_empty_24dp = 2131231018;

    public static final int ic_error_black_24dp = 2131231019;

    /**
     * The 22px variant sorts before the black_36dp variant because '2' (code 50) is below 'b'
     * (code 98). That gives 2131231020 here and 2131231021 next.
     */
    public static final int ic_expand_less_22px = 2131231020;

    public static final int ic_expand_less_black_36dp = 2131231021;

    public static final int ic_expand_more_22px = 2131231022;

    public static final int ic_expand_more_black_36dp = 2131231023;

    public static final int ic_filter_list_black_24dp = 2131231024;

    public static final int ic_filter_list_white_24dp = 2131231025;

    public static final int ic_first_page_black_24dp = 2131231026;

    public static final int ic_grade_black_48dp = 2131231027;

    public static final int ic_healing_black_48dp = 2131231028;

    public static final int ic_info_black_24dp = 2131231029;

    public static final int ic_info_black_48dp = 2131231030;

    public static final int ic_info_white_24dp = 2131231031;

    public static final int ic_keyboard_black_24dp = 2131231032;

    public static final int ic_label_outline_black_24dp = 2131231033;

    public static final int ic_last_page_black_24dp = 2131231034;

    public static final int ic_lightbulb_outline_black_24dp = 2131231035;

    public static final int ic_lightbulb_outline_black_48dp = 2131231036;

    public static final int ic_location_notification = 2131231037;

    public static final int ic_location_on_black_24dp = 2131231038;

    /**
     * Three ic_m3_chip_ names at 2131231039 to 2131231041 fall inside the ic_ run. They come
     * before ic_map because '3' sorts below 'a'.
     */
    public static final int ic_m3_chip_check = 2131231039;

    public static final int ic_m3_chip_checked_circle = 2131231040;

    public static final int ic_m3_chip_close = 2131231041;

    public static final int ic_map_black_24dp = 2131231042;

    public static final int ic_map_black_48dp = 2131231043;

    public static final int ic_more_horiz_black_24dp = 2131231044;

    public static final int ic_mtrl_arrow_circle = 2131231045;

    public static final int ic_mtrl_checked_circle = 2131231046;

    public static final int ic_mtrl_chip_checked_black = 2131231047;

    public static final int ic_mtrl_chip_checked_circle = 2131231048;

    public static final int ic_mtrl_chip_close_circle = 2131231049;

    public static final int ic_my_location_black_24dp = 2131231050;

    public static final int ic_new_releases_black_48dp = 2131231051;

    public static final int ic_notifications_active_black_24dp = 2131231052;

    public static final int ic_notifications_off_white_24dp = 2131231053;

    public static final int ic_playlist_add_check_black_24dp = 2131231054;

    public static final int ic_query_builder_black_24dp = 2131231055;

    public static final int ic_report_problem_black_24dp = 2131231056;

    public static final int ic_search_black_24 = 2131231057;

    public static final int ic_settings_backup_restore_black_24dp = 2131231058;

    public static final int ic_share_black_36dp = 2131231059;

    public static final int ic_timelapse_black_24dp = 2131231060;

    public static final int ic_translate_black_36dp = 2131231061;

    public static final int ic_trending_up_black_24dp = 2131231062;

    public static final int ic_verified_user_black_24dp = 2131231063;

    public static final int ic_verified_user_black_48dp = 2131231064;

    public static final int ic_vibration_black_24dp = 2131231065;

    public static final int ic_volume_up_black_24dp = 2131231066;

    /**
     * ic_widget_notification precedes ic_widgets_black_24dp because the underscore is below 's'.
     * The values are 2131231067 and 2131231068; the latter closes the ic_ run.
     */
    public static final int ic_widget_notification = 2131231067;

    public static final int ic_widgets_black_24dp = 2131231068;

    /**
     * Nine im_ names take 2131231069 through 2131231077 and directly follow the ic_ run, since 'c'
     * sorts before 'm'.
     */
    public static final int im_back = 2131231069;

    public static final int im_close_button = 2131231070;

    public static final int im_close_icon = 2131231071;

    public static final int im_close_transparent = 2131231072;

    public static final int im_forward_active = 2131231073;

    public static final int im_forward_inactive = 2131231074;

    public static final int im_mute = 2131231075;

    public static final int im_refresh = 2131231076;

    public static final int im_unmute = 2131231077;

    public static final int large_background_progress = 2131231078;

    public static final int launcher_splash = 2131231079;

    public static final int launcher_weather_foreground = 2131231080;

    public static final int liftoff_icon_mute = 2131231081;

    public static final int liftoff_icon_unmute = 2131231082;

    public static final int location_black = 2131231083;

    public static final int location_white = 2131231084;

    public static final int logo_play_prism_24dp = 2131231085;

    public static final int logo_unwx = 2131231086;

    /**
     * The m3_ run has 35 names, from 2131231087 (0x7F08016F) through 2131231121. It comes after
     * logo_unwx because 'l' sorts before 'm'.
     */
    public static final int m3_action_bar_item_background = 2131231087;

    public static final int m3_avd_hide_password = 2131231088;

    public static final int m3_avd_show_password = 2131231089;

    public static final int m3_bottom_sheet_drag_handle = 2131231090;

    public static final int m3_default_action_bar_item_background = 2131231091;

    public static final int m3_default_control_background = 2131231092;

    public static final int m3_default_item_background = 2131231093;

    public static final int m3_default_item_background_borderless = 2131231094;

    public static final int m3_default_list_selector_background = 2131231095;

    /**
     * Twelve m3_focus_ring_ names run 2131231096 through 2131231107. Each one that ends in
     * _borderless follows the same name without that ending.
     */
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

    /**
     * The material_ run covers 45 names, from 2131231122 to 2131231166. Its last 35 names carry
     * the material_shape_ stem, starting at 2131231132.
     */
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

    public static final int material_shape_arch = 2131231132;

    public static final int material_shape_arrow = 2131231133;

    public static final int material_shape_boom = 2131231134;

    public static final int material_shape_bun = 2131231135;

    public static final int material_shape_burst = 2131231136;

    public static final int material_shape_circle = 2131231137;

    public static final int material_shape_clover_4 = 2131231138;

    public static final int material_shape_clover_8 = 2131231139;

    /**
     * cookie_12 sorts before cookie_4 because the comparison goes character by character, and '1'
     * is below '4' even though 12 is greater than 4 as a number. So cookie_12 is 2131231140 and
     * cookie_4 is 2131231141.
     */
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

    /**
     * pixel_circle (2131231155) and pixel_triangle (2131231156) come after pill (2131231154)
     * because "pil" sorts before "pix".
     */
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

    /**
     * This is the last material_shape_ name, at 2131231166. The run after it starts at 2131231167
     * because "mb" sorts before "me" but after "ma".
     */
    public static final int material_shape_very_sunny = 2131231166;

    /**
     * The longest run in the class starts here: 155 names sharing this prefix. They cover
     * 2131231167 through 2131231321, which is 0x7F0801BF to 0x7F080259, or index 397 to index 551.
     */
    public static final int mbridge_arrow_down_white = 2131231167;

    public static final int mbridge_arrow_down_white_blackbg = 2131231168;

    public static final int mbridge_arrow_up_black = 2131231169;

    public static final int mbridge_arrow_up_white = 2131231170;

    public static final int mbridge_banner_close = 2131231171;

    public static final int mbridge_bottom_media_control = 2131231172;

    public static final int mbridge_cm_alertview_bg = 2131231173;

    public static final int mbridge_cm_alertview_cancel_bg = 2131231174;

    /**
     * The _nor and _pressed forms directly follow their base name, so each base name and its two
     * variants take three consecutive values. Here that is 2131231174, 2131231175 and 2131231176;
     * the confirm group repeats this at 2131231177 to 2131231179.
     */
    public static final int mbridge_cm_alertview_cancel_bg_nor = 2131231175;

    public static final int mbridge_cm_alertview_cancel_bg_pressed = 2131231176;

    public static final int mbridge_cm_alertview_confirm_bg = 2131231177;

    public static final int mbridge_cm_alertview_confirm_bg_nor = 2131231178;

    public static final int mbridge_cm_alertview_confirm_bg_pressed = 2131231179;

    public static final int mbridge_cm_backward = 2131231180;

    public static final int mbridge_cm_backward_disabled = 2131231181;

    public static final int mbridge_cm_backward_nor = 2131231182;

    public static final int mbridge_cm_backward_selected = 2131231183;

    public static final int mbridge_cm_browser = 2131231184;

    public static final int mbridge_cm_btn_shake = 2131231185;

    public static final int mbridge_cm_circle_50black = 2131231186;

    public static final int mbridge_cm_end_animation = 2131231187;

    public static final int mbridge_cm_exits = 2131231188;

    public static final int mbridge_cm_exits_nor = 2131231189;

    public static final int mbridge_cm_exits_selected = 2131231190;

    public static final int mbridge_cm_feedback_btn_bg = 2131231191;

    public static final int mbridge_cm_feedback_choice_btn_bg = 2131231192;

    public static final int mbridge_cm_feedback_choice_btn_bg_nor = 2131231193;

    public static final int mbridge_cm_feedback_choice_btn_bg_pressed = 2131231194;

    public static final int mbridge_cm_feedback_dialog_view_bg = 2131231195;

    /**
     * dialog_view_bg sorts before dialog_view_btn_bg because after "b" the 'g' is below 't'. That
     * gives 2131231195 and 2131231196.
     */
    public static final int mbridge_cm_feedback_dialog_view_btn_bg = 2131231196;

    public static final int mbridge_cm_forward = 2131231197;

    public static final int mbridge_cm_forward_disabled = 2131231198;

    public static final int mbridge_cm_forward_nor = 2131231199;

    public static final int mbridge_cm_forward_selected = 2131231200;

    public static final int mbridge_cm_head = 2131231201;

    public static final int mbridge_cm_highlight = 2131231202;

    public static final int mbridge_cm_progress = 2131231203;

    public static final int mbridge_cm_progress_drawable = 2131231204;

    public static final int mbridge_cm_progress_icon = 2131231205;

    public static final int mbridge_cm_refresh = 2131231206;

    public static final int mbridge_cm_refresh_nor = 2131231207;

    public static final int mbridge_cm_refresh_selected = 2131231208;

    public static final int mbridge_cm_tail = 2131231209;

    public static final int mbridge_cta_bg = 2131231210;

    public static final int mbridge_demo_star_nor = 2131231211;

    public static final int mbridge_demo_star_sel = 2131231212;

    public static final int mbridge_finger_media_control = 2131231213;

    public static final int mbridge_icon_click_circle = 2131231214;

    public static final int mbridge_icon_click_hand = 2131231215;

    public static final int mbridge_icon_play_bg = 2131231216;

    public static final int mbridge_interstitial_close = 2131231217;

    public static final int mbridge_interstitial_over = 2131231218;

    public static final int mbridge_native_advanced_close_icon = 2131231219;

    public static final int mbridge_native_bg_loading_camera = 2131231220;

    public static final int mbridge_nativex_close = 2131231221;

    public static final int mbridge_nativex_cta_land_nor = 2131231222;

    public static final int mbridge_nativex_cta_land_pre = 2131231223;

    public static final int mbridge_nativex_cta_por_nor = 2131231224;

    public static final int mbridge_nativex_cta_por_pre = 2131231225;

    public static final int mbridge_nativex_full_land_close = 2131231226;

    public static final int mbridge_nativex_full_protial_close = 2131231227;

    public static final int mbridge_nativex_fullview_background = 2131231228;

    public static final int mbridge_nativex_pause = 2131231229;

    public static final int mbridge_nativex_play = 2131231230;

    public static final int mbridge_nativex_play_bg = 2131231231;

    public static final int mbridge_nativex_play_progress = 2131231232;

    /**
     * The numbered sound names 1 through 8 take 2131231233 through 2131231240. sound_animation
     * follows at 2131231241 because '8' (code 56) sorts below '_' (code 95).
     */
    public static final int mbridge_nativex_sound1 = 2131231233;

    public static final int mbridge_nativex_sound2 = 2131231234;

    public static final int mbridge_nativex_sound3 = 2131231235;

    public static final int mbridge_nativex_sound4 = 2131231236;

    public static final int mbridge_nativex_sound5 = 2131231237;

    public static final int mbridge_nativex_sound6 = 2131231238;

    public static final int mbridge_nativex_sound7 = 2131231239;

    public static final int mbridge_nativex_sound8 = 2131231240;

    public static final int mbridge_nativex_sound_animation = 2131231241;

    public static final int mbridge_nativex_sound_bg = 2131231242;

    public static final int mbridge_nativex_sound_close = 2131231243;

    public static final int mbridge_nativex_sound_open = 2131231244;

    public static final int mbridge_order_layout_list_bg = 2131231245;

    public static final int mbridge_reward_activity_ad_end_land_des_rl_hot = 2131231246;

    public static final int mbridge_reward_close = 2131231247;

    public static final int mbridge_reward_close_ec = 2131231248;

    public static final int mbridge_reward_end_card_shape_bg = 2131231249;

    public static final int mbridge_reward_end_close_shape_oval = 2131231250;

    public static final int mbridge_reward_end_land_shape = 2131231251;

    public static final int mbridge_reward_end_pager_logo = 2131231252;

    public static final int mbridge_reward_end_shape_oval = 2131231253;

    public static final int mbridge_reward_flag_cn = 2131231254;

    public static final int mbridge_reward_flag_en = 2131231255;

    public static final int mbridge_reward_more_offer_default_bg = 2131231256;

    public static final int mbridge_reward_notice = 2131231257;

    public static final int mbridge_reward_popview_close = 2131231258;

    public static final int mbridge_reward_shape_choice = 2131231259;

    public static final int mbridge_reward_shape_choice_rl = 2131231260;

    public static final int mbridge_reward_shape_end_pager = 2131231261;

    public static final int mbridge_reward_shape_mf_selector = 2131231262;

    public static final int mbridge_reward_shape_mof_like_normal = 2131231263;

    public static final int mbridge_reward_shape_mof_like_pressed = 2131231264;

    public static final int mbridge_reward_shape_order = 2131231265;

    public static final int mbridge_reward_shape_order_history = 2131231266;

    public static final int mbridge_reward_shape_progress = 2131231267;

    public static final int mbridge_reward_shape_videoend_buttonbg = 2131231268;

    public static final int mbridge_reward_sound_close = 2131231269;

    public static final int mbridge_reward_sound_open = 2131231270;

    /**
     * Sixteen two_title names run from 2131231271 to 2131231286. Each one ending _land sorts
     * before its _por partner; the two zh names come last.
     */
    public static final int mbridge_reward_two_title_arabia_land = 2131231271;

    public static final int mbridge_reward_two_title_arabia_por = 2131231272;

    public static final int mbridge_reward_two_title_en_land = 2131231273;

    public static final int mbridge_reward_two_title_en_por = 2131231274;

    public static final int mbridge_reward_two_title_france_land = 2131231275;

    public static final int mbridge_reward_two_title_france_por = 2131231276;

    public static final int mbridge_reward_two_title_germany_land = 2131231277;

    public static final int mbridge_reward_two_title_germany_por = 2131231278;

    public static final int mbridge_reward_two_title_japan_land = 2131231279;

    public static final int mbridge_reward_two_title_japan_por = 2131231280;

    public static final int mbridge_reward_two_title_korea_land = 2131231281;

    public static final int mbridge_reward_two_title_korea_por = 2131231282;

    public static final int mbridge_reward_two_title_russian_land = 2131231283;

    public static final int mbridge_reward_two_title_russian_por = 2131231284;

    public static final int mbridge_reward_two_title_zh = 2131231285;

    public static final int mbridge_reward_two_title_zh_trad = 2131231286;

    public static final int mbridge_reward_user = 2131231287;

    public static final int mbridge_reward_vast_end_close = 2131231288;

    public static final int mbridge_reward_vast_end_ok = 2131231289;

    public static final int mbridge_reward_video_icon = 2131231290;

    public static final int mbridge_reward_video_progress_bg = 2131231291;

    public static final int mbridge_reward_video_progressbar_bg = 2131231292;

    /**
     * This name is 2131231293. It follows the progress_bg and progressbar_bg names at 2131231291
     * and 2131231292, where the underscore in the first sorts below the 'b' in the second.
     */
    public static final int mbridge_reward_video_time_count_num_bg = 2131231293;

    public static final int mbridge_shape_btn = 2131231294;

    public static final int mbridge_shape_corners_bg = 2131231295;

    public static final int mbridge_shape_line = 2131231296;

    public static final int mbridge_shape_splash_circle_14 = 2131231297;

    public static final int mbridge_shape_splash_corners_14 = 2131231298;

    public static final int mbridge_shape_splash_rightbottom_corners_10 = 2131231299;

    public static final int mbridge_slide_hand = 2131231300;

    public static final int mbridge_slide_rightarrow = 2131231301;

    public static final int mbridge_splash_ad_right_bottom_corner_en = 2131231302;

    public static final int mbridge_splash_ad_right_bottom_corner_zh = 2131231303;

    public static final int mbridge_splash_btn_arrow_right = 2131231304;

    public static final int mbridge_splash_btn_circle = 2131231305;

    public static final int mbridge_splash_btn_finger = 2131231306;

    public static final int mbridge_splash_btn_go = 2131231307;

    public static final int mbridge_splash_btn_light = 2131231308;

    /**
     * The gray, gray_55 and green names take 2131231309, 2131231310 and 2131231311. The shorter
     * name comes first as a prefix, and "gray" sorts before "green" because 'a' is below 'e'.
     */
    public static final int mbridge_splash_button_bg_gray = 2131231309;

    public static final int mbridge_splash_button_bg_gray_55 = 2131231310;

    public static final int mbridge_splash_button_bg_green = 2131231311;

    public static final int mbridge_splash_close_bg = 2131231312;

    public static final int mbridge_splash_m_circle = 2131231313;

    public static final int mbridge_splash_notice = 2131231314;

    public static final int mbridge_splash_pop_ad = 2131231315;

    public static final int mbridge_splash_pop_ad_en = 2131231316;

    public static final int mbridge_splash_popview_close = 2131231317;

    public static final int mbridge_splash_popview_default = 2131231318;

    public static final int mbridge_video_common_full_star = 2131231319;

    public static final int mbridge_video_common_full_while_star = 2131231320;

    /**
     * This is the last value of the 155-name run, 2131231321. The field after it, menu_24dp, is
     * 2131231322.
     */
    public static final int mbridge_video_common_half_star = 2131231321;

    public static final int menu_24dp = 2131231322;

    /**
     * The mtrl_ run has 38 names, from 2131231323 to 2131231360. It sits between menu_24dp and
     * navigation_empty_icon.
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

    /**
     * Ten mtrl_switch_thumb names run 2131231348 through 2131231357. The track names follow at
     * 2131231358 and 2131231359.
     */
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
     * Fourteen names starting with notification cover 2131231362 through 2131231375.
     * notify_panel_notification_icon_bg comes next at 2131231376, because "notifi" sorts before
     * "notify".
     */
    public static final int notification = 2131231362;

    public static final int notification_action_background = 2131231363;

    public static final int notification_bg = 2131231364;

    public static final int notification_bg_low = 2131231365;

    public static final int notification_bg_low_normal = 2131231366;

    public static final int notification_bg_low_pressed = 2131231367;

    public static final int notification_bg_normal = 2131231368;

    public static final int notification_bg_normal_pressed = 2131231369;

    public static final int notification_black = 2131231370;

    public static final int notification_icon_background = 2131231371;

    public static final int notification_oversize_large_icon_bg = 2131231372;

    public static final int notification_template_icon_bg = 2131231373;

    public static final int notification_template_icon_low_bg = 2131231374;

    public static final int notification_tile_bg = 2131231375;

    public static final int notify_panel_notification_icon_bg = 2131231376;

    public static final int offline_dialog_background = 2131231377;

    public static final int offline_dialog_default_icon_42dp = 2131231378;

    public static final int paid_24dp = 2131231379;

    public static final int partly_cloudy_day_24dp = 2131231380;

    public static final int preference_list_divider_material = 2131231381;

    public static final int rainprobability = 2131231382;

    public static final int search_24dp = 2131231383;

    public static final int settings_24dp = 2131231384;

    public static final int shopping_cart_24px = 2131231385;

    /**
     * splash takes 2131231386, which is index 616 (2131231386 − 2131230770).
     */
    public static final int splash = 2131231386;

    public static final int test_level_drawable = 2131231387;

    public static final int tmp_location_black = 2131231388;

    public static final int tmp_location_white = 2131231389;

    public static final int tooltip_frame_dark = 2131231390;

    public static final int tooltip_frame_light = 2131231391;

    /**
     * The tt_ run of 104 names starts here. It covers 2131231392 (0x7F0802A0) through 2131231495,
     * just after tooltip_frame_light.
     */
    public static final int tt_ad_arrow_backward = 2131231392;

    public static final int tt_ad_arrow_forward = 2131231393;

    public static final int tt_ad_arrow_right = 2131231394;

    public static final int tt_ad_bg_header_gradient = 2131231395;

    public static final int tt_ad_close_backup = 2131231396;

    /**
     * The 300_250 name (2131231397) sorts before the 320_50 name (2131231398) because the second
     * digits compare '0' against '2'. The sizes themselves play no part.
     */
    public static final int tt_ad_closed_background_300_250 = 2131231397;

    public static final int tt_ad_closed_background_320_50 = 2131231398;

    public static final int tt_ad_feedback = 2131231399;

    public static final int tt_ad_feedback_new = 2131231400;

    public static final int tt_ad_link = 2131231401;

    public static final int tt_ad_logo = 2131231402;

    public static final int tt_ad_refresh = 2131231403;

    public static final int tt_ad_threedots = 2131231404;

    public static final int tt_ad_xmark = 2131231405;

    public static final int tt_ad_zoom_down = 2131231406;

    public static final int tt_ad_zoom_up = 2131231407;

    /**
     * tt_app_open_top_bg follows all the tt_ad_ names because "ad" sorts before "ap". It takes
     * 2131231408.
     */
    public static final int tt_app_open_top_bg = 2131231408;

    public static final int tt_back = 2131231409;

    public static final int tt_blue_hand = 2131231410;

    public static final int tt_button_back = 2131231411;

    public static final int tt_button_blue_back = 2131231412;

    public static final int tt_close_btn = 2131231413;

    public static final int tt_close_move_details_normal = 2131231414;

    public static final int tt_close_move_details_pressed = 2131231415;

    public static final int tt_dislike_icon = 2131231416;

    /**
     * tt_dislike_icon2 directly follows tt_dislike_icon as a prefix extension, at 2131231416 and
     * 2131231417.
     */
    public static final int tt_dislike_icon2 = 2131231417;

    public static final int tt_dislike_toast = 2131231418;

    public static final int tt_enlarge_video = 2131231419;

    public static final int tt_history_empty_icon = 2131231420;

    public static final int tt_history_placeholder = 2131231421;

    public static final int tt_history_titlebar_delete = 2131231422;

    public static final int tt_item_background_material = 2131231423;

    public static final int tt_lefterbackicon_titlebar = 2131231424;

    public static final int tt_lefterbackicon_titlebar_for_dark = 2131231425;

    public static final int tt_lefterbackicon_titlebar_press = 2131231426;

    public static final int tt_lefterbackicon_titlebar_press_for_dark = 2131231427;

    public static final int tt_loading = 2131231428;

    public static final int tt_more_browser_icon = 2131231429;

    public static final int tt_more_copy_icon = 2131231430;

    public static final int tt_more_history_icon = 2131231431;

    public static final int tt_more_privacy_icon = 2131231432;

    public static final int tt_more_report_icon = 2131231433;

    public static final int tt_more_retry_icon = 2131231434;

    public static final int tt_mute = 2131231435;

    public static final int tt_new_pause_video = 2131231436;

    public static final int tt_new_pause_video_press = 2131231437;

    public static final int tt_new_play_video = 2131231438;

    public static final int tt_normalscreen_loading = 2131231439;

    public static final int tt_pangle_ad_close_drawable = 2131231440;

    public static final int tt_refreshing_video_textpage_normal = 2131231441;

    public static final int tt_refreshing_video_textpage_pressed = 2131231442;

    public static final int tt_report_ad_arrow = 2131231443;

    public static final int tt_reward_full_feedback = 2131231444;

    public static final int tt_reward_full_mute = 2131231445;

    public static final int tt_reward_full_unmute = 2131231446;

    public static final int tt_shadow_fullscreen_top = 2131231447;

    public static final int tt_shadow_lefterback_titlebar = 2131231448;

    public static final int tt_shadow_lefterback_titlebar_press = 2131231449;

    /**
     * The _press_withoutnight name (2131231450) sorts before the plain _withoutnight name
     * (2131231451) because 'p' is below 'w'.
     */
    public static final int tt_shadow_lefterback_titlebar_press_withoutnight = 2131231450;

    public static final int tt_shadow_lefterback_titlebar_withoutnight = 2131231451;

    public static final int tt_shrink_fullscreen = 2131231452;

    public static final int tt_shrink_video = 2131231453;

    public static final int tt_skip_btn = 2131231454;

    public static final int tt_splash_hand = 2131231455;

    public static final int tt_splash_hand2 = 2131231456;

    public static final int tt_splash_rock = 2131231457;

    public static final int tt_splash_shake_hand = 2131231458;

    public static final int tt_splash_slide_right_bg = 2131231459;

    public static final int tt_splash_slide_right_circle = 2131231460;

    public static final int tt_splash_slide_up_10 = 2131231461;

    public static final int tt_splash_slide_up_arrow = 2131231462;

    public static final int tt_splash_slide_up_bg = 2131231463;

    public static final int tt_splash_slide_up_circle = 2131231464;

    public static final int tt_splash_slide_up_finger = 2131231465;

    public static final int tt_splash_twist = 2131231466;

    public static final int tt_splash_unlock_btn_bg = 2131231467;

    public static final int tt_splash_unlock_icon_empty = 2131231468;

    public static final int tt_splash_unlock_image_arrow = 2131231469;

    public static final int tt_splash_unlock_image_go = 2131231470;

    public static final int tt_star = 2131231471;

    public static final int tt_star_thick = 2131231472;

    public static final int tt_star_thick_dark = 2131231473;

    public static final int tt_suggestion_logo = 2131231474;

    public static final int tt_titlebar_backward = 2131231475;

    public static final int tt_titlebar_close_drawable = 2131231476;

    public static final int tt_titlebar_close_for_dark = 2131231477;

    public static final int tt_titlebar_close_new = 2131231478;

    public static final int tt_titlebar_close_press = 2131231479;

    public static final int tt_titlebar_close_press_for_dark = 2131231480;

    public static final int tt_titlebar_forward = 2131231481;

    public static final int tt_titlebar_lock = 2131231482;

    public static final int tt_ugen_rating_star = 2131231483;

    /**
     * tt_unmute (2131231484) precedes tt_up_slide (2131231485) because 'n' sorts below 'p'.
     */
    public static final int tt_unmute = 2131231484;

    public static final int tt_up_slide = 2131231485;

    public static final int tt_user = 2131231486;

    public static final int tt_user_info = 2131231487;

    public static final int tt_video_close_drawable = 2131231488;

    public static final int tt_white_hand = 2131231489;

    public static final int tt_white_lefterbackicon_titlebar = 2131231490;

    public static final int tt_white_lefterbackicon_titlebar_press = 2131231491;

    public static final int tt_white_righterbackicon_titlebar = 2131231492;

    public static final int tt_white_slide_up = 2131231493;

    public static final int tt_wriggle_union = 2131231494;

    /**
     * This closes the tt_ run at 2131231495. update_24dp follows at 2131231496.
     */
    public static final int tt_wriggle_union_white = 2131231495;

    public static final int update_24dp = 2131231496;

    public static final int verified_user_fill0_wght400_grad0_opsz24 = 2131231497;

    /**
     * The widget_ run has 18 names, from 2131231498 through 2131231515.
     */
    public static final int widget_preview = 2131231498;

    public static final int widget_shape_background_black = 2131231499;

    public static final int widget_shape_background_white = 2131231500;

    /**
     * The header suffixes 0, 1, 3, 7, 8 and 9 match the circle24_ suffixes, and again the values
     * are consecutive: 2131231501 to 2131231506. The none, pressed and selected names follow at
     * 2131231507 to 2131231509.
     */
    public static final int widget_shape_header_0 = 2131231501;

    public static final int widget_shape_header_1 = 2131231502;

    public static final int widget_shape_header_3 = 2131231503;

    public static final int widget_shape_header_7 = 2131231504;

    public static final int widget_shape_header_8 = 2131231505;

    public static final int widget_shape_header_9 = 2131231506;

    public static final int widget_shape_header_none = 2131231507;

    public static final int widget_shape_header_pressed = 2131231508;

    public static final int widget_shape_header_selected = 2131231509;

    /**
     * The six solo_ names repeat the same digit suffixes at 2131231510 through 2131231515. They
     * sort after selected because "se" is below "so".
     */
    public static final int widget_shape_header_solo_0 = 2131231510;

    public static final int widget_shape_header_solo_1 = 2131231511;

    public static final int widget_shape_header_solo_3 = 2131231512;

    public static final int widget_shape_header_solo_7 = 2131231513;

    public static final int widget_shape_header_solo_8 = 2131231514;

    public static final int widget_shape_header_solo_9 = 2131231515;

    /**
     * This is the highest value, 2131231516 (0x7F08031C), at index 746, so the class holds 747
     * fields. Every int from 2131230770 to 2131231516 equals exactly one field, and no int outside
     * that range equals any. The top value is 16252131 below Integer.MAX_VALUE (2147483647), so
     * every value here is positive.
     */
    public static final int wind = 2131231516;
}

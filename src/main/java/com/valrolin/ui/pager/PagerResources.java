/*
 * Holds named int constants in four static nested classes, Layout, Id, Drawable and Dimen, so that
 * other code can refer to each value by a qualified name such as PagerResources.Id.viewpager
 * instead of a bare number. Nothing here computes anything or changes state; each nested class is
 * a flat table of public static final int fields. Most fields are compile-time constants, which
 * javac copies into any class that reads them. A few are blank finals filled in by a static block
 * in their own nested class, so reading one of those makes the JVM initialise that class first and
 * yields the value only at run time. Within each nested class the values rise in step with the
 * field names sorted by code point, not always with declaration order.
 */
package com.valrolin.ui.pager;

/**
 * Acts only as a namespace: it declares no fields or methods of its own, and every value lives in
 * a nested class, so a reference must name both levels, for example
 * PagerResources.Layout.default_preview_item.
 */
public final class PagerResources {

	/**
	 * Groups the layout identifiers. Its two blank finals, default_multi_page_preview_manager and
	 * default_preview_item, are set in the static block at the end of the class, so unlike the
	 * rest they are not constant expressions: javac cannot inline them into callers, and they
	 * cannot serve as switch case labels or annotation values.
	 */
	public static final class Layout {

		/**
		 * Values are not contiguous, so no identifier can be found by adding an offset to another;
		 * for example abc_select_dialog_material is 2131427354 while the next name,
		 * custom_full_screen, is 2131427357.
		 */
		public static final  int abc_action_bar_title_item=2131427328;
public static final int abc_action_bar_up_container=2131427329;
public static final int abc_action_bar_view_list_nav_layout=2131427330;
public static final int abc_action_menu_item_layout=2131427331;
public static final int abc_action_menu_layout=2131427332;
public static final int abc_action_mode_bar=2131427333;
public static final int abc_action_mode_close_item_material=2131427334;
public static final int abc_activity_chooser_view=2131427335;
public static final int abc_activity_chooser_view_list_item=2131427336;
public static final int abc_alert_dialog_button_bar_material=2131427337;
public static final int abc_alert_dialog_material=2131427338;
public static final int abc_alert_dialog_title_material=2131427339;
public static final int abc_dialog_title_material=2131427340;
public static final int abc_expanded_menu_layout=2131427341;
public static final int abc_list_menu_item_checkbox=2131427342;
public static final int abc_list_menu_item_icon=2131427343;
public static final int abc_list_menu_item_layout=2131427344;
public static final int abc_list_menu_item_radio=2131427345;
public static final int abc_popup_menu_header_item_layout=2131427346;
public static final int abc_popup_menu_item_layout=2131427347;
public static final int abc_screen_content_include=2131427348;
public static final int abc_screen_simple=2131427349;
public static final int abc_screen_simple_overlay_action_mode=2131427350;
public static final int abc_screen_toolbar=2131427351;
public static final int abc_search_dropdown_item_icons_2line=2131427352;
public static final int abc_search_view=2131427353;
public static final int abc_select_dialog_material=2131427354;
/**
 * The two blank finals that follow take the slots between this value and
 * design_bottom_navigation_item: 2131427358 and 2131427359 sit between 2131427357 and 2131427360,
 * which keeps the name order intact even though their assignments are deferred.
 */
public static final int custom_full_screen=2131427357;
/**
 * Declared without an initialiser, so the compiler requires exactly one assignment to it in a
 * static initialiser of this class; removing the assignment below, or adding a second, is a
 * compile error.
 */
public static final int default_multi_page_preview_manager;
public static final int default_preview_item;
public static final int design_bottom_navigation_item=2131427360;
public static final int design_bottom_sheet_dialog=2131427361;
public static final int design_layout_snackbar=2131427362;
public static final int design_layout_snackbar_include=2131427363;
public static final int design_layout_tab_icon=2131427364;
public static final int design_layout_tab_text=2131427365;
public static final int design_menu_item_action_area=2131427366;
public static final int design_navigation_item=2131427367;
public static final int design_navigation_item_header=2131427368;
public static final int design_navigation_item_separator=2131427369;
public static final int design_navigation_item_subheader=2131427370;
public static final int design_navigation_menu=2131427371;
public static final int design_navigation_menu_item=2131427372;
/**
 * After this value the sequence jumps by 26, from 2131427373 to notification_action at 2131427399.
 */
public static final int design_text_input_password_icon=2131427373;
/**
 * From here the values run without a gap, 2131427399 up to select_dialog_singlechoice_material at
 * 2131427416, across eighteen fields.
 */
public static final int notification_action=2131427399;
public static final int notification_action_tombstone=2131427400;
public static final int notification_media_action=2131427401;
public static final int notification_media_cancel_action=2131427402;
public static final int notification_template_big_media=2131427403;
public static final int notification_template_big_media_custom=2131427404;
public static final int notification_template_big_media_narrow=2131427405;
public static final int notification_template_big_media_narrow_custom=2131427406;
public static final int notification_template_custom_big=2131427407;
public static final int notification_template_icon_group=2131427408;
public static final int notification_template_lines_media=2131427409;
public static final int notification_template_media=2131427410;
public static final int notification_template_media_custom=2131427411;
public static final int notification_template_part_chronometer=2131427412;
public static final int notification_template_part_time=2131427413;
public static final int select_dialog_item_material=2131427414;
public static final int select_dialog_multichoice_material=2131427415;
public static final int select_dialog_singlechoice_material=2131427416;
public static final int support_simple_spinner_dropdown_item=2131427418;
/**
 * The last layout value, 2131427447, comes 29 after support_simple_spinner_dropdown_item at
 * 2131427418.
 */
public static final int video_loading_progress=2131427447;

		static {
			// Runs once, when the JVM initialises Layout, for example on the first read of either
			// blank final. Reads of the constant fields above are compiled into the reading class
			// as literal values, so those reads alone do not start this block.
			default_multi_page_preview_manager = 2131427358;
			// default_preview_item follows default_multi_page_preview_manager by exactly one,
			// 2131427359 after 2131427358, matching their name order.
			default_preview_item = 2131427359;
		}
	}

	/**
	 * Groups the view identifiers. Seven fields here are blank finals assigned in the trailing
	 * static block: btn_add, btn_remove, img_expended, img_item, tab_manager_tabs, title and
	 * viewpager. Code that needs any of them as a compile-time constant, such as a case label in a
	 * switch over an identifier, cannot use them, and reading one forces Id to be initialised
	 * first.
	 */
	public static final class Id {
		/**
		 * action0 precedes action_bar because the digit 0 sorts before the underscore, and its
		 * value 2131296261 is accordingly one below action_bar's 2131296262.
		 */
		public static final int action0	= 2131296261	;
		public static final int action_bar	= 2131296262	;
		public static final int action_bar_activity_content	= 2131296263	;
		public static final int action_bar_container	= 2131296264	;
		public static final int action_bar_root	= 2131296265	;
		public static final int action_bar_spinner	= 2131296266	;
		public static final int action_bar_subtitle	= 2131296267	;
		public static final int action_bar_title	= 2131296268	;
		public static final int action_container= 2131296269	;
		public static final int action_context_bar	= 2131296270	;
		public static final int action_divider	= 2131296271	;
		public static final int action_image= 2131296272	;
		public static final int action_menu_divider	= 2131296273	;
		public static final int action_menu_presenter	= 2131296274	;
		public static final int action_mode_bar	= 2131296275	;
		public static final int action_mode_bar_stub	= 2131296276	;
		public static final int action_mode_close_button= 2131296277	;
		/**
		 * action_text at 2131296278 comes before actions at 2131296279 for the same reason: the
		 * underscore has a lower code point than the letter s.
		 */
		public static final int action_text		= 2131296278	;
		public static final int actions	= 2131296279	;
		public static final int activity_chooser_view_content	= 2131296280	;
		public static final int add	= 2131296283	;
		/**
		 * alertTitle jumps six past add, from 2131296283 to 2131296289, one of many gaps in this
		 * class.
		 */
		public static final int alertTitle	= 2131296289	;
		public static final int all	= 2131296290	;
		public static final int always	= 2131296291	;
		public static final int auto	= 2131296293	;
		public static final int beginning= 2131296296	;
		public static final int bottom	= 2131296299	;
		/**
		 * Blank final: its value, 2131296300, arrives only from the static block below, and it
		 * lies between bottom at 2131296299 and btn_remove at 2131296302.
		 */
		public static final int btn_add	;
		/**
		 * Set to 2131296302 in the static block; no field in this class holds 2131296301, so the
		 * two button identifiers are two apart rather than adjacent.
		 */
		public static final int btn_remove	;
		public static final int buttonPanel	= 2131296305	;
		public static final int cancel_action	= 2131296306	;
		public static final int center	= 2131296308	;
		public static final int center_horizontal	= 2131296309	;
		public static final int center_vertical	= 2131296310	;
		public static final int checkbox= 2131296313	;
		public static final int chronometer	= 2131296316	;
		public static final int clip_horizontal	= 2131296317	;
		public static final int clip_vertical	= 2131296318	;
		public static final int collapseActionView	= 2131296319	;
		public static final int container	= 2131296320	;
		public static final int contentPanel= 2131296321	;
		public static final int coordinator	= 2131296322	;
		public static final int custom	= 2131296324	;
		public static final int customPanel= 2131296325	;
		public static final int decor_content_parent= 2131296328	;
		public static final int default_activity_button	= 2131296329	;
		public static final int design_bottom_sheet	= 2131296334	;
		/**
		 * The same name also appears in Layout with the value 2131427366; the two do not clash
		 * because each lives in its own nested class, and the qualifier chooses which value a
		 * caller gets.
		 */
		public static final int design_menu_item_action_area= 2131296335	;
		public static final int design_menu_item_action_area_stub	= 2131296336	;
		public static final int design_menu_item_text	= 2131296337	;
		public static final int design_navigation_view	= 2131296338	;
		public static final int disableHome	= 2131296342	;
		public static final int edit_query = 2131296363	;
		public static final int end	= 2131296366	;
		public static final int end_padder= 2131296367	;
		public static final int enterAlways	= 2131296369	;
		public static final int enterAlwaysCollapsed= 2131296370	;
		public static final int exitUntilCollapsed	= 2131296371	;
		public static final int expand_activities_button= 2131296379	;
		public static final int expanded_menu= 2131296380	;
		public static final int fill= 2131296382	;
		public static final int fill_horizontal	= 2131296383	;
		public static final int fill_vertical	= 2131296384	;
		public static final int fixed	= 2131296386	;
		public static final int fullscreen_custom_content	= 2131296403	;
		public static final int home= 2131296404	;
		public static final int homeAsUp= 2131296405	;
		public static final int icon= 2131296406	;
		public static final int icon_group	= 2131296407	;
		public static final int ifRoom	= 2131296409	;
		public static final int image	= 2131296410	;
		/**
		 * img_expended and img_item are blank finals set to 2131296413 and 2131296414, between
		 * image at 2131296410 and info at 2131296415.
		 */
		public static final int img_expended	;
		public static final int img_item	;
		public static final int info	= 2131296415	;
		public static final int item_touch_helper_previous_elevation= 2131296416	;
		public static final int largeLabel	= 2131296417	;
		public static final int left	= 2131296419	;
		public static final int line1	= 2131296421	;
		public static final int line3	= 2131296422	;
		/**
		 * listMode sorts before list_item because the capital M has a lower code point than the
		 * underscore, so its value 2131296423 is the smaller of the two.
		 */
		public static final int listMode	= 2131296423	;
		public static final int list_item= 2131296426	;
		public static final int masked	= 2131296450	;
		public static final int media_actions	= 2131296451	;
		public static final int middle	= 2131296455	;
		public static final int mini	= 2131296456	;
		public static final int multiply= 2131296462	;
		public static final int navigation_header_container	= 2131296463	;
		public static final int never	= 2131296464	;
		public static final int none	= 2131296467	;
		public static final int normal= 2131296468	;
		public static final int notification_background	= 2131296479	;
		public static final int notification_main_column	= 2131296480	;
		public static final int notification_main_column_container	= 2131296481	;
		public static final int parallax= 2131296483	;
		public static final int parentPanel= 2131296485	;
		public static final int pin= 2131296486	;
		/**
		 * progress_circular at 2131296525 comes 39 after pin at 2131296486.
		 */
		public static final int progress_circular= 2131296525	;
		public static final int progress_horizontal	= 2131296526	;
		public static final int progress_indicator	= 2131296527	;
		public static final int radio= 2131296528	;
		public static final int right= 2131296534	;
		public static final int right_icon	= 2131296535	;
		public static final int right_side= 2131296536	;
		public static final int screen= 2131296538	;
		public static final int scroll= 2131296539	;
		public static final int scrollIndicatorDown	= 2131296540	;
		public static final int scrollIndicatorUp	= 2131296541	;
		public static final int scrollView= 2131296542	;
		public static final int scrollable	= 2131296543	;
		public static final int search_badge	= 2131296544	;
		public static final int search_bar	= 2131296545	;
		public static final int search_button= 2131296546	;
		public static final int search_close_btn	= 2131296547	;
		public static final int search_edit_frame	= 2131296548	;
		public static final int search_go_btn	= 2131296549	;
		public static final int search_mag_icon	= 2131296550	;
		public static final int search_plate= 2131296551	;
		public static final int search_src_text	= 2131296552	;
		public static final int search_voice_btn	= 2131296553	;
		public static final int select_dialog_listview	= 2131296554	;
		public static final int shortcut= 2131296557	;
		public static final int showCustom	= 2131296558	;
		public static final int showHome	= 2131296559	;
		public static final int showTitle	= 2131296560	;
		public static final int smallLabel= 2131296562	;
		public static final int snackbar_action= 2131296563	;
		public static final int snackbar_text	= 2131296564	;
		public static final int snap= 2131296565	;
		public static final int spacer	= 2131296566	;
		public static final int split_action_bar	= 2131296567	;
		public static final int src_atop= 2131296570	;
		public static final int src_in	= 2131296571	;
		public static final int src_over	= 2131296572	;
		public static final int start	= 2131296574	;
		public static final int status_bar_latest_event_content	= 2131296575	;
		public static final int submenuarrow	= 2131296577	;
		public static final int submit_area	= 2131296578	;
		/**
		 * tabMode at 2131296582 precedes the blank final tab_manager_tabs, which the static block
		 * sets to 2131296583, by the same capital-before-underscore ordering.
		 */
		public static final int tabMode		= 2131296582	;
		public static final int tab_manager_tabs	;
		public static final int text	= 2131296585	;
		public static final int text2	= 2131296586	;
		public static final int textSpacerNoButtons= 2131296587	;
		public static final int textSpacerNoTitle	= 2131296588	;
		public static final int text_input_password_toggle	= 2131296589	;
		public static final int textinput_counter	= 2131296590	;
		public static final int textinput_error	= 2131296591	;
		public static final int time= 2131296595	;
		/**
		 * Blank final whose value, 2131296596, sits one above time at 2131296595 and one below
		 * titleDividerNoCustom at 2131296597.
		 */
		public static final int title	;
		public static final int titleDividerNoCustom	= 2131296597	;
		public static final int title_template	= 2131296598	;
		public static final int top	= 2131296607	;
		public static final int topPanel	= 2131296608	;
		public static final int touch_outside	= 2131296609	;
		public static final int transition_current_scene	= 2131296610	;
		public static final int transition_scene_layoutid_cache	= 2131296611	;
		public static final int up	= 2131296613	;
		public static final int useLogo	= 2131296615	;
		public static final int view_offset_helper	= 2131296619	;
		/**
		 * viewpager gets 2131296620 from the static block, between view_offset_helper at
		 * 2131296619 and visible at 2131296621; the underscore sorts before p, which is why
		 * view_offset_helper comes first.
		 */
		public static final int viewpager	;
		public static final int visible	= 2131296621	;
		public static final int withText	= 2131296626	;
		public static final int wrap_content	= 2131296628	;

		static {
			// Each assignment here must match a blank final declared above and each blank final
			// must be assigned exactly once; the seven assignments appear in the same order as the
			// declarations.
			btn_add = 2131296300;
			btn_remove = 2131296302;
			img_expended = 2131296413;
			img_item = 2131296414;
			tab_manager_tabs = 2131296583;
			title = 2131296596;
			viewpager = 2131296620;
		}
	}

	/**
	 * Groups the drawable identifiers. indicator_dot_default and indicator_dot_selected are its
	 * only blank finals, filled in by the static block at its end, so they are read from this
	 * class at run time while every other field here is inlined where it is used.
	 */
	public static final class Drawable {
		/**
		 * Values run without a gap from 2131230726 for this field to 2131230808 for
		 * abc_vector_test, then skip to 2131230811 for avd_hide_password.
		 */
		public static final int abc_ab_share_pack_mtrl_alpha=2131230726;
public static final int abc_action_bar_item_background_material=2131230727;
public static final int abc_btn_borderless_material=2131230728;
public static final int abc_btn_check_material=2131230729;
public static final int abc_btn_check_to_on_mtrl_000=2131230730;
public static final int abc_btn_check_to_on_mtrl_015=2131230731;
public static final int abc_btn_colored_material=2131230732;
public static final int abc_btn_default_mtrl_shape=2131230733;
public static final int abc_btn_radio_material=2131230734;
public static final int abc_btn_radio_to_on_mtrl_000=2131230735;
public static final int abc_btn_radio_to_on_mtrl_015=2131230736;
public static final int abc_btn_switch_to_on_mtrl_00001=2131230737;
public static final int abc_btn_switch_to_on_mtrl_00012=2131230738;
public static final int abc_cab_background_internal_bg=2131230739;
public static final int abc_cab_background_top_material=2131230740;
public static final int abc_cab_background_top_mtrl_alpha=2131230741;
public static final int abc_control_background_material=2131230742;
public static final int abc_dialog_material_background=2131230743;
public static final int abc_edit_text_material=2131230744;
public static final int abc_ic_ab_back_material=2131230745;
public static final int abc_ic_arrow_drop_right_black_24dp=2131230746;
public static final int abc_ic_clear_material=2131230747;
public static final int abc_ic_commit_search_api_mtrl_alpha=2131230748;
public static final int abc_ic_go_search_api_material=2131230749;
public static final int abc_ic_menu_copy_mtrl_am_alpha=2131230750;
public static final int abc_ic_menu_cut_mtrl_alpha=2131230751;
public static final int abc_ic_menu_overflow_material=2131230752;
public static final int abc_ic_menu_paste_mtrl_am_alpha=2131230753;
public static final int abc_ic_menu_selectall_mtrl_alpha=2131230754;
public static final int abc_ic_menu_share_mtrl_alpha=2131230755;
public static final int abc_ic_search_api_material=2131230756;
public static final int abc_ic_star_black_16dp=2131230757;
public static final int abc_ic_star_black_36dp=2131230758;
public static final int abc_ic_star_black_48dp=2131230759;
public static final int abc_ic_star_half_black_16dp=2131230760;
public static final int abc_ic_star_half_black_36dp=2131230761;
public static final int abc_ic_star_half_black_48dp=2131230762;
public static final int abc_ic_voice_search_api_material=2131230763;
public static final int abc_item_background_holo_dark=2131230764;
public static final int abc_item_background_holo_light=2131230765;
public static final int abc_list_divider_mtrl_alpha=2131230766;
public static final int abc_list_focused_holo=2131230767;
public static final int abc_list_longpressed_holo=2131230768;
public static final int abc_list_pressed_holo_dark=2131230769;
public static final int abc_list_pressed_holo_light=2131230770;
public static final int abc_list_selector_background_transition_holo_dark=2131230771;
public static final int abc_list_selector_background_transition_holo_light=2131230772;
public static final int abc_list_selector_disabled_holo_dark=2131230773;
public static final int abc_list_selector_disabled_holo_light=2131230774;
public static final int abc_list_selector_holo_dark=2131230775;
public static final int abc_list_selector_holo_light=2131230776;
public static final int abc_menu_hardkey_panel_mtrl_mult=2131230777;
public static final int abc_popup_background_mtrl_mult=2131230778;
public static final int abc_ratingbar_indicator_material=2131230779;
public static final int abc_ratingbar_material=2131230780;
public static final int abc_ratingbar_small_material=2131230781;
public static final int abc_scrubber_control_off_mtrl_alpha=2131230782;
public static final int abc_scrubber_control_to_pressed_mtrl_000=2131230783;
public static final int abc_scrubber_control_to_pressed_mtrl_005=2131230784;
public static final int abc_scrubber_primary_mtrl_alpha=2131230785;
public static final int abc_scrubber_track_mtrl_alpha=2131230786;
public static final int abc_seekbar_thumb_material=2131230787;
public static final int abc_seekbar_tick_mark_material=2131230788;
public static final int abc_seekbar_track_material=2131230789;
public static final int abc_spinner_mtrl_am_alpha=2131230790;
public static final int abc_spinner_textfield_background_material=2131230791;
public static final int abc_switch_thumb_material=2131230792;
public static final int abc_switch_track_mtrl_alpha=2131230793;
public static final int abc_tab_indicator_material=2131230794;
public static final int abc_tab_indicator_mtrl_alpha=2131230795;
public static final int abc_text_cursor_material=2131230796;
public static final int abc_text_select_handle_left_mtrl_dark=2131230797;
public static final int abc_text_select_handle_left_mtrl_light=2131230798;
public static final int abc_text_select_handle_middle_mtrl_dark=2131230799;
public static final int abc_text_select_handle_middle_mtrl_light=2131230800;
public static final int abc_text_select_handle_right_mtrl_dark=2131230801;
public static final int abc_text_select_handle_right_mtrl_light=2131230802;
public static final int abc_textfield_activated_mtrl_alpha=2131230803;
public static final int abc_textfield_default_mtrl_alpha=2131230804;
public static final int abc_textfield_search_activated_mtrl_alpha=2131230805;
public static final int abc_textfield_search_default_mtrl_alpha=2131230806;
public static final int abc_textfield_search_material=2131230807;
public static final int abc_vector_test=2131230808;
public static final int avd_hide_password=2131230811;
public static final int avd_show_password=2131230812;
/**
 * default_video_poster at 2131230837 comes 25 after avd_show_password at 2131230812.
 */
public static final int default_video_poster=2131230837;
public static final int design_bottom_navigation_item_background=2131230838;
public static final int design_fab_background=2131230839;
public static final int design_ic_visibility=2131230840;
public static final int design_ic_visibility_off=2131230841;
public static final int design_password_eye=2131230842;
public static final int design_snackbar_background=2131230843;
public static final int ic_action_next_item=2131230859;
public static final int ic_action_previous_item=2131230860;
public static final int ic_add_circle_outline_white_24dp=2131230862;
/**
 * This value, 2131230909, lies 47 above ic_add_circle_outline_white_24dp at 2131230862.
 */
public static final int ic_remove_circle_outline_white_24dp=2131230909;
/**
 * Blank final set to 2131230928 in the static block; indicator_dot_selected follows at 2131230929,
 * and both fall between ic_remove_circle_outline_white_24dp at 2131230909 and
 * navigation_empty_icon at 2131230950.
 */
public static final int indicator_dot_default;
public static final int indicator_dot_selected;
public static final int navigation_empty_icon=2131230950;
public static final int notification_action_background=2131230951;
public static final int notification_bg=2131230952;
public static final int notification_bg_low=2131230953;
public static final int notification_bg_low_normal=2131230954;
public static final int notification_bg_low_pressed=2131230955;
public static final int notification_bg_normal=2131230956;
public static final int notification_bg_normal_pressed=2131230957;
public static final int notification_icon_background=2131230958;
public static final int notification_template_icon_bg=2131230959;
public static final int notification_template_icon_low_bg=2131230960;
public static final int notification_tile_bg=2131230961;
public static final int notify_panel_notification_icon_bg=2131230962;

		static {
			// The JVM runs this block while initialising Drawable, before a read of either
			// indicator field completes, so callers see the assigned values rather than the
			// default zero.
			indicator_dot_default = 2131230928;
			indicator_dot_selected = 2131230929;
		}
  }

	/**
	 * Groups the dimension identifiers. preivew_item_space and preivew_item_width are blank finals
	 * set by the static block, while preivew_item_height, declared right after them, is a constant
	 * with an initialiser. preivew_item and preview_icon carry different prefixes, and a reference
	 * must match each spelling exactly.
	 */
	public static final class Dimen {
		/**
		 * Values run without a gap from 2131165184 here to 2131165257 for
		 * abc_text_size_title_material_toolbar, then resume at 2131165262 with
		 * design_appbar_elevation.
		 */
		public static final int abc_action_bar_content_inset_material=2131165184;
public static final int abc_action_bar_content_inset_with_nav=2131165185;
public static final int abc_action_bar_default_height_material=2131165186;
public static final int abc_action_bar_default_padding_end_material=2131165187;
public static final int abc_action_bar_default_padding_start_material=2131165188;
public static final int abc_action_bar_elevation_material=2131165189;
public static final int abc_action_bar_icon_vertical_padding_material=2131165190;
public static final int abc_action_bar_overflow_padding_end_material=2131165191;
public static final int abc_action_bar_overflow_padding_start_material=2131165192;
public static final int abc_action_bar_progress_bar_size=2131165193;
public static final int abc_action_bar_stacked_max_height=2131165194;
public static final int abc_action_bar_stacked_tab_max_width=2131165195;
public static final int abc_action_bar_subtitle_bottom_margin_material=2131165196;
public static final int abc_action_bar_subtitle_top_margin_material=2131165197;
public static final int abc_action_button_min_height_material=2131165198;
public static final int abc_action_button_min_width_material=2131165199;
public static final int abc_action_button_min_width_overflow_material=2131165200;
public static final int abc_alert_dialog_button_bar_height=2131165201;
public static final int abc_button_inset_horizontal_material=2131165202;
public static final int abc_button_inset_vertical_material=2131165203;
public static final int abc_button_padding_horizontal_material=2131165204;
public static final int abc_button_padding_vertical_material=2131165205;
public static final int abc_cascading_menus_min_smallest_width=2131165206;
public static final int abc_config_prefDialogWidth=2131165207;
public static final int abc_control_corner_material=2131165208;
public static final int abc_control_inset_material=2131165209;
public static final int abc_control_padding_material=2131165210;
public static final int abc_dialog_fixed_height_major=2131165211;
public static final int abc_dialog_fixed_height_minor=2131165212;
public static final int abc_dialog_fixed_width_major=2131165213;
public static final int abc_dialog_fixed_width_minor=2131165214;
public static final int abc_dialog_list_padding_bottom_no_buttons=2131165215;
public static final int abc_dialog_list_padding_top_no_title=2131165216;
public static final int abc_dialog_min_width_major=2131165217;
public static final int abc_dialog_min_width_minor=2131165218;
public static final int abc_dialog_padding_material=2131165219;
public static final int abc_dialog_padding_top_material=2131165220;
public static final int abc_dialog_title_divider_material=2131165221;
public static final int abc_disabled_alpha_material_dark=2131165222;
public static final int abc_disabled_alpha_material_light=2131165223;
public static final int abc_dropdownitem_icon_width=2131165224;
public static final int abc_dropdownitem_text_padding_left=2131165225;
public static final int abc_dropdownitem_text_padding_right=2131165226;
public static final int abc_edit_text_inset_bottom_material=2131165227;
public static final int abc_edit_text_inset_horizontal_material=2131165228;
public static final int abc_edit_text_inset_top_material=2131165229;
public static final int abc_floating_window_z=2131165230;
public static final int abc_list_item_padding_horizontal_material=2131165231;
public static final int abc_panel_menu_list_width=2131165232;
public static final int abc_progress_bar_height_material=2131165233;
public static final int abc_search_view_preferred_height=2131165234;
public static final int abc_search_view_preferred_width=2131165235;
public static final int abc_seekbar_track_background_height_material=2131165236;
public static final int abc_seekbar_track_progress_height_material=2131165237;
public static final int abc_select_dialog_padding_start_material=2131165238;
public static final int abc_switch_padding=2131165239;
public static final int abc_text_size_body_1_material=2131165240;
public static final int abc_text_size_body_2_material=2131165241;
public static final int abc_text_size_button_material=2131165242;
public static final int abc_text_size_caption_material=2131165243;
public static final int abc_text_size_display_1_material=2131165244;
public static final int abc_text_size_display_2_material=2131165245;
public static final int abc_text_size_display_3_material=2131165246;
public static final int abc_text_size_display_4_material=2131165247;
public static final int abc_text_size_headline_material=2131165248;
public static final int abc_text_size_large_material=2131165249;
public static final int abc_text_size_medium_material=2131165250;
public static final int abc_text_size_menu_header_material=2131165251;
public static final int abc_text_size_menu_material=2131165252;
public static final int abc_text_size_small_material=2131165253;
public static final int abc_text_size_subhead_material=2131165254;
public static final int abc_text_size_subtitle_material_toolbar=2131165255;
public static final int abc_text_size_title_material=2131165256;
public static final int abc_text_size_title_material_toolbar=2131165257;
/**
 * design_appbar_elevation through design_tab_text_size_2line are also contiguous, 2131165262 to
 * 2131165299, across thirty-eight fields.
 */
public static final int design_appbar_elevation=2131165262;
public static final int design_bottom_navigation_active_item_max_width=2131165263;
public static final int design_bottom_navigation_active_text_size=2131165264;
public static final int design_bottom_navigation_elevation=2131165265;
public static final int design_bottom_navigation_height=2131165266;
public static final int design_bottom_navigation_item_max_width=2131165267;
public static final int design_bottom_navigation_item_min_width=2131165268;
public static final int design_bottom_navigation_margin=2131165269;
public static final int design_bottom_navigation_shadow_height=2131165270;
public static final int design_bottom_navigation_text_size=2131165271;
public static final int design_bottom_sheet_modal_elevation=2131165272;
public static final int design_bottom_sheet_peek_height_min=2131165273;
public static final int design_fab_border_width=2131165274;
public static final int design_fab_elevation=2131165275;
public static final int design_fab_image_size=2131165276;
public static final int design_fab_size_mini=2131165277;
public static final int design_fab_size_normal=2131165278;
public static final int design_fab_translation_z_pressed=2131165279;
public static final int design_navigation_elevation=2131165280;
public static final int design_navigation_icon_padding=2131165281;
public static final int design_navigation_icon_size=2131165282;
public static final int design_navigation_max_width=2131165283;
public static final int design_navigation_padding_bottom=2131165284;
public static final int design_navigation_separator_vertical_padding=2131165285;
public static final int design_snackbar_action_inline_max_width=2131165286;
public static final int design_snackbar_background_corner_radius=2131165287;
public static final int design_snackbar_elevation=2131165288;
public static final int design_snackbar_extra_spacing_horizontal=2131165289;
public static final int design_snackbar_max_width=2131165290;
public static final int design_snackbar_min_width=2131165291;
public static final int design_snackbar_padding_horizontal=2131165292;
public static final int design_snackbar_padding_vertical=2131165293;
public static final int design_snackbar_padding_vertical_2lines=2131165294;
public static final int design_snackbar_text_size=2131165295;
public static final int design_tab_max_width=2131165296;
public static final int design_tab_scrollable_min_width=2131165297;
public static final int design_tab_text_size=2131165298;
public static final int design_tab_text_size_2line=2131165299;
/**
 * After design_tab_text_size_2line the values jump to 2131165308 here, a gap of nine.
 */
public static final int disabled_alpha_material_dark=2131165308;
public static final int disabled_alpha_material_light=2131165309;
public static final int highlight_alpha_material_colored=2131165323;
public static final int highlight_alpha_material_dark=2131165324;
public static final int highlight_alpha_material_light=2131165325;
public static final int hint_alpha_material_dark=2131165326;
public static final int hint_alpha_material_light=2131165327;
public static final int hint_pressed_alpha_material_dark=2131165328;
public static final int hint_pressed_alpha_material_light=2131165329;
public static final int item_touch_helper_max_drag_scroll_per_frame=2131165334;
public static final int item_touch_helper_swipe_escape_max_velocity=2131165335;
public static final int item_touch_helper_swipe_escape_velocity=2131165336;
public static final int notification_action_icon_size=2131165363;
public static final int notification_action_text_size=2131165364;
public static final int notification_big_circle_margin=2131165365;
public static final int notification_content_margin_start=2131165366;
public static final int notification_large_icon_height=2131165367;
public static final int notification_large_icon_width=2131165368;
public static final int notification_main_column_padding_top=2131165369;
public static final int notification_media_narrow_margin=2131165370;
public static final int notification_right_icon_size=2131165371;
public static final int notification_right_side_padding_top=2131165372;
public static final int notification_small_icon_background_padding=2131165373;
public static final int notification_small_icon_size_as_large=2131165374;
public static final int notification_subtext_size=2131165375;
public static final int notification_top_pad=2131165376;
public static final int notification_top_pad_large_text=2131165377;
/**
 * Declared first among the three preivew_item fields but holding 2131165381, above
 * preivew_item_height's 2131165380: values follow the sorted names height, space, width, not
 * declaration order.
 */
public static final int preivew_item_space;
public static final int preivew_item_width;
/**
 * The only constant among the three preivew_item fields, so javac inlines it; a change to it
 * reaches a reading class only when that class is recompiled, while the two blank finals are
 * fetched from Dimen at run time.
 */
public static final int preivew_item_height = 2131165380;
/**
 * preview_icon_margin, at 2131165383, is the highest value in Dimen and follows preivew_item_width
 * at 2131165382 because i sorts before v.
 */
public static final int preview_icon_margin = 2131165383;

		static {
			// The two assignments fill 2131165381 and 2131165382, the values between
			// preivew_item_height at 2131165380 and preview_icon_margin at 2131165383, so no slot
			// in that run is shared or skipped.
			preivew_item_space = 2131165381;
			preivew_item_width = 2131165382;
		}
  }
}

package org.raltanix.rss;

public final class R {

    public static final class drawable {
        public static int tabbar_btn_center_pressed=0x7f02032c;
        public static int tabbar_btn_left=0x7f02032d;
        public static int tabbar_btn_left_disabled=0x7f02032e;
        public static int tabbar_btn_left_focused=0x7f02032f;
        public static int tabbar_btn_left_normal=0x7f020330;
        public static int tabbar_btn_left_pressed=0x7f020331;
        public static int tabbar_btn_right=0x7f020332;
        public static int tabbar_btn_right_disabled=0x7f020333;
        public static int tabbar_btn_right_focused=0x7f020334;
        public static int tabbar_btn_right_normal=0x7f020335;
        public static int tabbar_btn_right_pressed=0x7f020336;
        public static int tabs_tab=0x7f020337;
        public static int tabs_tab_disabled=0x7f020338;
        public static int tabs_tab_focused=0x7f020339;
        public static int tabs_tab_normal=0x7f02033a;
        public static int tabs_tab_pressed=0x7f02033b;
        public static int tell_a_friend2=0x7f02033c;
        public static int tellafriend=0x7f02033d;
        public static int ticket2_gray=0x7f02033e;
        public static int ticket3_gray=0x7f02033f;
        public static int ticket4_gray=0x7f020340;
        public static int ticket_gray=0x7f020341;
        public static int ticket_icon=0x7f020342;
        public static int tickets=0x7f020343;
        public static int tile_title_overlay_bg=0x7f020344;
        public static int timer_gray=0x7f020345;
        public static int title=0x7f020346;
        public static int title2=0x7f020347;
        public static int title_animate=0x7f020348;
        public static int title_icon=0x7f020349;
        public static int title_normal=0x7f02034a;
        public static int title_pressed=0x7f02034b;
        public static int tooltip_bubble_bottom_center=0x7f02034c;
        public static int tooltip_bubble_top_left_gold=0x7f02034d;
        public static int tooltip_bubble_top_left_grey=0x7f02034e;
        public static int tooltip_bubble_top_right_gold=0x7f02034f;
        public static int tooltip_bubble_top_right_grey=0x7f020350;
        public static int tooltip_bubble_top_rigth=0x7f020351;
        public static int topbar_stroke_bg=0x7f020352;
        public static int topfilter_list_button=0x7f020353;
        public static int tradeshow_map=0x7f020354;
        public static int tradeshow_map_small=0x7f020355;
        public static int transparent_button=0x7f020356;
        public static int trash_gray=0x7f020357;
        public static int trophy=0x7f020358;
        public static int trophy_white=0x7f020359;
        public static int tumblr_gray=0x7f02035a;
        public static int twitter_bird=0x7f02035b;
        public static int twitter_bird_gray=0x7f02035c;
        public static int twitter_gray=0x7f02035d;
        public static int twitter_icon=0x7f02035e;
        public static int twitter_post=0x7f02035f;
        public static int twitter_title=0x7f020360;
        public static int umbrella_gray=0x7f020361;
        public static int venue_row_bg=0x7f020362;
        public static int video_gray=0x7f020363;
        public static int vimeo_gray=0x7f020364;
        public static int visit_twitter=0x7f020365;
        public static int visit_website=0x7f020366;
        public static int visitwebsite=0x7f020367;
        public static int visitwebsite_disabled=0x7f020368;
        public static int vpi__tab_selected_focused_holo=0x7f020369;
        public static int vpi__tab_selected_holo=0x7f02036a;
        public static int vpi__tab_selected_pressed_holo=0x7f02036b;
        public static int vpi__tab_unselected_focused_holo=0x7f02036c;
        public static int vpi__tab_unselected_holo=0x7f02036d;
        public static int vpi__tab_unselected_pressed_holo=0x7f02036e;
        public static int vpi_tab=0x7f02036f;
        public static int warning_yellow=0x7f020370;
        public static int whatsapp_gray=0x7f020371;
        public static int wide_header_play=0x7f020372;
        public static int windows_gray=0x7f020373;
        public static int wordpress_gray=0x7f020374;
        public static int yahoo_gray=0x7f020375;
        public static int youtube_gray=0x7f020376;
        public static int zoom_in=0x7f020377;
        public static int zoom_out=0x7f020378;
        public static int topfilters_custom_selector_left=0x7f02037a;
        public static int topfilters_custom_selector_center=0x7f02037b;
        public static int topfilters_custom_selector_right=0x7f02037c;
    }
    public static final class dimen {
        public static int abc_config_prefDialogWidth=0x7f0c0000;

        /**
         * Default height of the ActionBar.
         */
        public static int abc_action_bar_default_height=0x7f0c0002;

        /**
         * Desired width of stacked action bar tab
         */
        public static int abc_action_bar_stacked_tab_max_width=0x7f0c0001;

        /**
         * Vertical padding around action bar icons
         */
        public static int abc_action_bar_icon_vertical_padding=0x7f0c0003;

        /**
         * Maximum height of split action bar
         */
        public static int abc_action_bar_stacked_max_height=0x7f0c0009;

        /**
         * Size of the ActionBar title text, when there's no subtitle.
         */
        public static int abc_action_bar_title_text_size=0x7f0c0004;

        /**
         * Size of the ActionBar subtitle text.
         */
        public static int abc_action_bar_subtitle_text_size=0x7f0c0005;

        /**
         * Distance from top of action bar to the baseline of the subtitle text.
         */
        public static int abc_action_bar_subtitle_top_margin=0x7f0c0006;

        /**
         * Distance from the baseline of the action bar subtitle text to the bottom of the action bar.
         */
        public static int abc_action_bar_subtitle_bottom_margin=0x7f0c0007;

        /**
         * Width for each action button in an action bar
         */
        public static int abc_action_button_min_width=0x7f0c0008;

        /**
         * Width of the content portion of the panel
         */
        public static int abc_panel_menu_list_width=0x7f0c000a;

        public static int abc_search_view_text_min_width=0x7f0c000b;

        public static int abc_search_view_preferred_width=0x7f0c000c;

        public static int abc_dropdownitem_text_padding_left=0x7f0c000d;

        public static int abc_dropdownitem_text_padding_right=0x7f0c000e;

        public static int abc_dropdownitem_icon_width=0x7f0c000f;

        /* Facebook Resources */
        public static int com_facebook_usersettingsfragment_profile_picture_width=0x7f0c0017;
        public static int com_facebook_usersettingsfragment_profile_picture_height=0x7f0c0018;
        public static int com_facebook_picker_divider_width=0x7f0c0016;
        public static int com_facebook_picker_place_image_size=0x7f0c0015;
        public static int com_facebook_loginview_padding_left=0x7f0c0019;
        public static int com_facebook_loginview_padding_right=0x7f0c001a;
        public static int com_facebook_loginview_padding_top=0x7f0c001b;
        public static int com_facebook_loginview_padding_bottom=0x7f0c001c;
        public static int com_facebook_loginview_compound_drawable_padding=0x7f0c001d;
        public static int com_facebook_loginview_text_size=0x7f0c001e;
        public static int com_facebook_profilepictureview_preset_size_small=0x7f0c001f;
        public static int com_facebook_profilepictureview_preset_size_normal=0x7f0c0020;
        public static int com_facebook_profilepictureview_preset_size_large=0x7f0c0021;

        public static int match_parent=0x7f0c0022;
        public static int wrap_content=0x7f0c0023;
        public static int row_right_padding=0x7f0c0025;
        public static int padding=0x7f0c0024;
        public static int header_height=0x7f0c0026;
        public static int header_button_width=0x7f0c0027;
        public static int row_content_height=0x7f0c0028;
        public static int row_content_height_min=0x7f0c0029;
        public static int event_row_thumb_height=0x7f0c002b;
        public static int event_row_thumb_quick_play_play_height=0x7f0c002c;
        public static int event_row_color_height=0x7f0c002d;
        public static int event_category_row_thumb_height=0x7f0c002e;
        public static int event_type_row_color_height=0x7f0c002f;
        public static int detail_header_padding=0x7f0c0030;
        public static int detail_header_thumb_padding=0x7f0c0031;
        public static int detail_header_thumb_paddingShadow=0x7f0c0032;
        public static int detail_thumb_bg=0x7f0c0033;
        public static int detail_wide_picture_bg_height=0x7f0c0034;
        public static int detail_wide_picture_bg_width=0x7f0c0035;
        public static int info_thumb=0x7f0c003d;
        public static int map_balloon_height=0x7f0c003e;
        public static int map_balloon_height_inside=0x7f0c003f;
        public static int map_text_line1=0x7f0c0040;
        public static int map_text_line2=0x7f0c0041;
        public static int detail_separator_padding=0x7f0c0036;
        public static int detail_row_padding_left=0x7f0c0037;
        public static int details_side_margin=0x7f0c0038;
        public static int details_section_header_height=0x7f0c0039;
        public static int detail_header_wide_margin=0x7f0c003a;
        public static int detail_type_header_padding=0x7f0c003b;
        public static int detail_notes_height=0x7f0c003c;
        public static int indicator_right_padding=0x7f0c0010;
        public static int indicator_corner_radius=0x7f0c0011;
        public static int indicator_internal_padding=0x7f0c0012;
        public static int header_footer_left_right_padding=0x7f0c0013;
        public static int header_footer_top_bottom_padding=0x7f0c0014;
        public static int livexp_live_imagecontainer_height=0x7f0c0042;
        public static int livexp_live_image_width=0x7f0c0044;
        public static int livexp_live_image_height=0x7f0c0043;
        public static int gallery_preview_col_width=0x7f0c0045;

        public static int gallery_preview_col_height=0x7f0c0046;
        public static int gallery_preview_vert_spacing=0x7f0c0047;
        public static int gallery_preview_hor_spacing=0x7f0c0048;
        public static int gallery_header_thumb_col_width=0x7f0c0049;
        public static int gallery_header_thumb_col_height=0x7f0c004a;
        public static int gallery_header_thumb_hor_spacing=0x7f0c004b;
        public static int countdown_banner_height=0x7f0c004c;
        public static int discover_padding_list=0x7f0c004d;
        public static int discover_top_filter=0x7f0c004e;
        public static int discover_buttons_padding_bottom=0x7f0c004f;
        public static int details_map_height=0x7f0c0050;
        public static int gridview_time_axis_width=0x7f0c0051;
        public static int gridview_time_axis_top_padding=0x7f0c0052;
        public static int gridview_venue_axis_height=0x7f0c0053;
        public static int menudrawer_width=0x7f0c0054;
        public static int menudrawer_logo_max_width=0x7f0c0055;
        public static int custom_tab_indicator_textSize=0x7f0c0056;
        public static int menudrawer_textSize=0x7f0c0057;
        public static int menudrawer_header_textSize=0x7f0c0058;
        public static int line_space_extra=0x7f0c0059;
        public static int line_space_extra_description=0x7f0c005a;
        public static int interstitial_skip_textSize=0x7f0c005c;
        public static int action_tiles_margin=0x7f0c005b;
        public static int map_top_bar=0x7f0c005e;
        public static int message_view=0x7f0c005f;
        public static int section_header_height=0x7f0c005d;
        public static int bottombar_height=0x7f0c002a;

        public static int sliding_tab_day_selector_month_textSize=0x7f0c0060;
        public static int sliding_tab_day_selector_day_textSize=0x7f0c0061;
        public static int sliding_tab_day_selector_day_middle_textSize=0x7f0c0062;
        public static int sliding_tab_day_selector_num_textSize=0x7f0c0063;
        public static int week_top_margin=0x7f0c0064;
        public static int week_left_margin=0x7f0c0065;
        public static int cell_width=0x7f0c0066;
        public static int cell_heigh=0x7f0c0067;
        public static int cell_margin_top=0x7f0c0068;
        public static int cell_margin_left=0x7f0c0069;
        public static int cell_text_size=0x7f0c006a;
    }

    public static final class color {
        public static int possible_result_points=0x7f080002;
        public static int result_view=0x7f080006;
        public static int viewfinder_mask=0x7f08000a;
        public static int button_lo=0x7f080039;
        public static int button_frame=0x7f08003a;
        public static int black=0x7f080020;
        public static int grey=0x7f080023;
        public static int gold=0x7f080022;
        public static int blue=0x7f080021;
        public static int red=0x7f080026;
        public static int green=0x7f080024;
        public static int magenta=0x7f080025;
        public static int white=0x7f080027;
        public static int yellow=0x7f080028;
        public static int light_grey=0x7f080029;
        public static int default_main_bg=0x7f08002a;
        public static int tertiary_text_color=0x7f08002b;
        public static int splash_bg=0x7f08002c;
        public static int interstitial_bg=0x7f08002d;
        public static int header_bg=0x7f08002e;
        public static int button_txt_disabled=0x7f08002f;
        public static int list_line_normal=0x7f080030;
        public static int list_line_pressed=0x7f080031;
        public static int details_list_line_normal=0x7f080032;
        public static int details_list_line_pressed=0x7f080033;
        public static int highlighted_line=0x7f080034;
        public static int blue_ics_light=0x7f080035;
        public static int blue_ics_dark=0x7f080036;
        public static int row_title_textColor=0x7f080037;
        public static int row_subtitle_textColor=0x7f080038;
        @Deprecated
        public static int events_bg=0x7f08003b;
        public static int event_row_highlight=0x7f08003c;
        public static int index_row_highlight=0x7f08003d;
        public static int dayselector_bg=0x7f08003e;
        public static int dayselector_textColor=0x7f08003f;
        public static int detail_header_bg=0x7f080040;
        public static int detail_header_thumb_bg=0x7f080041;
        public static int detail_header_textColor=0x7f080043;
        public static int detail_favorite_add_bg=0x7f080042;
        public static int detail_type_header_text_bg=0x7f080044;
        public static int details_bg=0x7f080045;
        public static int detail_ishighlighted_label_bg=0x7f080046;
        public static int details_row_title_textColor=0x7f080047;
        public static int details_row_subtitle_textColor=0x7f080048;
        public static int details_section_header_textColor=0x7f080049;
        public static int details_section_header_underlineColor=0x7f08004a;
        public static int details_blurred_bg=0x7f08004b;
        public static int details_default_btn_text_color=0x7f08004c;
        public static int details_divider_line=0x7f08004d;
        public static int details_row_separator_color=0x7f08004e;
        public static int default_btn_text_color=0x7f08007d;
        public static int default_btn_secondary_text_color=0x7f08007e;
        public static int transparent=0x7f080008;
        public static int discover_bg=0x7f08007f;
        public static int discover_buttons_bg=0x7f080080;
        public static int discover_top_bar_bg=0x7f080081;
        public static int discover_top_filter_selected=0x7f080083;
        public static int discover_btn_bg=0x7f080082;
        public static int discover_top_filter_unselected=0x7f080084;
        public static int discover_progress_bar=0x7f080085;
        public static int discover_progress_bar_bg=0x7f080086;
        public static int discover_download_db_dialog_bg=0x7f080087;
        public static int discover_download_db_dialog_textColor=0x7f080088;
        public static int menudrawer_bg=0x7f08008a;
        public static int now_playing_bg=0x7f080089;
        public static int menudrawer_pid_bg=0x7f08008b;
        public static int menudrawer_pinned_bg=0x7f08008c;
        public static int menudrawer_divider=0x7f08008d;
        public static int menudrawer_textColor=0x7f08008e;
        public static int menudrawer_iconColor=0x7f08008f;
        public static int menudrawer_header_textColor=0x7f080090;
        public static int menudrawer_badge_bg=0x7f080091;
        public static int menudrawer_badge_textColor=0x7f080092;
        public static int btn_popularity_show_all_users_normal=0x7f080093;
        public static int btn_popularity_show_all_users_pressed=0x7f080094;
        public static int gridView_axis_bgColor=0x7f080095;
        public static int gridView_axis_textColor=0x7f080096;
        public static int gridView_cell_bgColor=0x7f080097;
        public static int gridView_cell_featured_bgColor=0x7f080098;
        public static int gridView_cell_textColor=0x7f080099;
        public static int gridView_cell_featured_textColor=0x7f08009a;
        public static int action_links_tile_textColor=0x7f08009b;
        public static int quiz_detail_header_bgColor=0x7f08009c;
        public static int quiz_detail_header_textColor=0x7f08009d;
        public static int quiz_button_bg=0x7f08009e;
        public static int quiz_button_text=0x7f08009f;
        public static int quiz_bottom_bar_bg=0x7f0800a0;
        public static int quiz_bottom_bar_text=0x7f0800a1;
        public static int quiz_button_next_text=0x7f0800d8;
        public static int quiz_button_next_text_enabled=0x7f0800a2;
        public static int quiz_button_next_text_disabled=0x7f0800a3;
        public static int interstitial_skip_bgColor=0x7f0800a5;
        public static int interstitial_skip_textColor=0x7f0800a6;
        public static int list_label_textColor=0x7f0800a4;
        public static int sessionlive_stream_message_pending=0x7f0800aa;
        public static int sessionlive_stream_message_in_review=0x7f0800ab;
        public static int sessionlive_stream_message_rejected=0x7f0800ac;
        public static int attendee_direct_message_pending=0x7f0800a7;
        public static int attendee_direct_message_left=0x7f0800a8;
        public static int attendee_direct_message_right=0x7f0800a9;
        public static int sessionlive_poll_result_bar_bg=0x7f0800ad;
        public static int sliding_tab_bg=0x7f0800ae;
        public static int sliding_tab_item_bg_color_normal=0x7f0800af;
        public static int sliding_tab_item_bg_color_pressed=0x7f0800b0;
        public static int sliding_tab_item_bg_color_checked=0x7f0800b1;
        public static int sliding_tab_item_font_color_normal=0x7f0800b2;
        public static int sliding_tab_item_font_color_pressed=0x7f0800b3;
        public static int sliding_tab_item_font_color_checked=0x7f0800b4;
        public static int sliding_tab_group_bg_color_normal=0x7f0800b5;
        public static int sliding_tab_group_bg_color_pressed=0x7f0800b6;
        public static int sliding_tab_group_font_color_normal=0x7f0800b7;
        public static int sliding_tab_group_font_color_pressed=0x7f0800b8;
        public static int bottombar_text_color=0x7f0800b9;
        public static int bottombar_stroke=0x7f0800ba;
        public static int topbar_area_textColor=0x7f0800bb;
        public static int topbar_area_select_btn_textColor=0x7f0800bc;
        public static int slideup_disabled=0x7f0800c1;
        public static int my_profile_notes_bg=0x7f0800bd;
        public static int my_profile_inbox_bg=0x7f0800be;
        public static int my_profile_leads_bg=0x7f0800bf;
        public static int my_profile_add_lead_bg=0x7f0800c0;
        public static int my_friend_schedule_header_bgColor=0x7f0800c2;
        public static int my_friend_schedule_header_textColor=0x7f0800c3;
        public static int notes_hint_color=0x7f0800c4;
        public static int session_live_primary=0x7f0800c5;
        public static int session_live_secondary=0x7f0800c6;
        public static int session_live_card_dark=0x7f0800c7;
        public static int session_live_background=0x7f0800c8;
        public static int session_live_highlight_color=0x7f0800ca;
        public static int session_live_stroke=0x7f0800c9;
        public static int session_live_active=0x7f0800cb;
        public static int session_live_inactive=0x7f0800cc;
        public static int eventbrite_rush=0x7f0800cd;
        public static int eventbrite_buy=0x7f0800ce;
        public static int topfilter_spinner_textColor=0x7f0800cf;
        public static int topfilter_spinner_bgColor=0x7f0800d0;
        public static int icebreaker_text_color=0x7f0800d1;
        public static int actionbar_textColor=0x7f0800d2;
        public static int actionbar_textColor_secondary=0x7f0800d3;
        public static int spinner_dropdown_textColor=0x7f0800d4;
        public static int abc_search_url_text_holo=0x7f0800d5;
        public static int filters_selected_categories_count_textColor=0x7f080069;
        public static int filters_selection_bgColor=0x7f080068;
        public static int filters_selection_textColor=0x7f080067;
        public static int filters_topfilter_all_color=0x7f08005e;

        public static int abc_search_url_text_normal=0x7f08000c;
        public static int abc_search_url_text_selected=0x7f08000d;
        public static int abc_search_url_text_pressed=0x7f08000e;
        public static int background_tab_pressed=0x7f08000b;

        public static int contents_text=0x7f080000;

        public static int encode_view=0x7f080001;

        public static int viewfinder_laser=0x7f080009;

        public static int status_text=0x7f080007;

        public static int result_minor_text=0x7f080003;
        public static int result_points=0x7f080004;
        public static int result_text=0x7f080005;
        public static int tabpageindicator_color_normal=0x7f08006a;
        public static int tabpageindicator_color_selected=0x7f08006b;
        public static int row_list_header_bg=0x7f080072;
        public static int row_list_header_textColor=0x7f080073;
        public static int section_header_textColor=0x7f080074;
        public static int section_header_underlineColor=0x7f080075;
        public static int row_distance_color=0x7f080076;
        public static int row_separator_color=0x7f080077;
        public static int whatson_banner_bg=0x7f080078;
        public static int footer_banner_bg=0x7f080079;
        public static int search_bar=0x7f08007a;
        public static int map_notification_bg=0x7f08007b;
        public static int map_notification_text=0x7f08007c;
        public static int topbars_header_bg=0x7f08006c;
        public static int gallery_thumb_bg=0x7f08006e;
        public static int tabpageindicator_color=0x7f0800d9;
        public static int tabbar_btn_text_shadow=0x7f08004f;
        public static int separator_line=0x7f080050;
        public static int divider_line=0x7f080051;
        public static int divider_space_line=0x7f080052;
        public static int list_fading_edge=0x7f080054;
        public static int footbar_top_line=0x7f080053;
        public static int icebreakergame_welcome_bg=0x7f080055;
        public static int icebreakergame_header_bg=0x7f080056;
        public static int icebreakergame_header_text=0x7f080058;
        public static int icebreakergame_entry_box_bg=0x7f080057;
        public static int icebreakergame_btn_selected=0x7f080059;
        public static int icebreakergame_btn_normal=0x7f08005a;
        public static int icebreakergame_my_secret_color=0x7f08005b;
        public static int topfilter_1=0x7f08005f;
        public static int topfilter_2=0x7f080060;
        public static int topfilter_3=0x7f080061;
        public static int topfilter_4=0x7f080062;
        public static int topfilter_5=0x7f080063;
        public static int topfilter_6=0x7f080064;
        public static int topfilter_7=0x7f080065;
        public static int topfilter_8=0x7f080066;
        public static int topfilter_list_bg=0x7f08005c;
        public static int topfilter_list_button_textColor=0x7f08005d;
        public static int topfilter_list_textColor=0x7f08006d;
        public static int actionbar_bg=0x7f080070;
        public static int actionbar_text=0x7f08006f;
        public static int bottombar_bg=0x7f080071;
        public static int common_action_bar_splitter=0x7f080018;
        public static int common_signin_btn_default_background=0x7f080017;
        public static int common_signin_btn_dark_text_default=0x7f08000f;
        public static int common_signin_btn_dark_text_pressed=0x7f080010;
        public static int common_signin_btn_dark_text_disabled=0x7f080011;
        public static int common_signin_btn_dark_text_focused=0x7f080012;
        public static int common_signin_btn_light_text_default=0x7f080013;
        public static int common_signin_btn_light_text_pressed=0x7f080014;
        public static int common_signin_btn_light_text_disabled=0x7f080015;
        public static int common_signin_btn_light_text_focused=0x7f080016;
        public static int common_signin_btn_text_dark = 0x7f0800d6;
        public static int common_signin_btn_text_light = 0x7f0800d7;
        public static int com_facebook_blue = 0x7f08001b;
        public static int com_facebook_picker_search_bar_background = 0x7f080019;
        public static int com_facebook_picker_search_bar_text = 0x7f08001a;
        public static int com_facebook_usersettingsfragment_connected_text_color = 0x7f08001c;
        public static int com_facebook_usersettingsfragment_connected_shadow_color = 0x7f08001d;
        public static int com_facebook_usersettingsfragment_not_connected_text_color = 0x7f08001e;
        public static int com_facebook_loginview_text_color = 0x7f08001f;
    }
}

-- Stand-in content for the app's backend (see stubs/backend): tables of an event's content
-- database and the rows every event shares. The backend runs this, then <pid>.sql, into a fresh
-- SQLite file per event. "localhost:8765" is rewritten to the port the backend listens on.
CREATE TABLE info (serial INTEGER PRIMARY KEY, db_version INTEGER, pid TEXT, name TEXT);
CREATE TABLE settings_kv (key TEXT PRIMARY KEY, value TEXT, default_value TEXT);
CREATE TABLE resource_kv (key TEXT PRIMARY KEY, value BLOB, default_value BLOB);
CREATE TABLE theme (name TEXT, type TEXT, value TEXT, resolution TEXT, os TEXT, requirement TEXT);
CREATE TABLE navigation_section (serial INTEGER PRIMARY KEY, name TEXT, pinned INTEGER, sort_order INTEGER, device TEXT);
CREATE TABLE navigation (serial INTEGER PRIMARY KEY, title TEXT, icon TEXT, classname TEXT, options TEXT, device TEXT, sort_order INTEGER, navigation_section_ref INTEGER);
CREATE TABLE event (serial INTEGER PRIMARY KEY, original_serial TEXT, name TEXT, name_index TEXT, subtitle TEXT, description TEXT,
  picture_url TEXT, picture_big_url TEXT, time_start TEXT, time_stop TEXT, time_display TEXT, event_type INTEGER, venue INTEGER,
  top_filter_ref INTEGER, show_whatson INTEGER DEFAULT 1, tbl_header_type TEXT, access_restriction TEXT, access_effect TEXT,
  registration_requirement TEXT, display_style INTEGER DEFAULT 0, tickets_url TEXT, tickets_type TEXT, price REAL, group_event INTEGER DEFAULT 0,
  parent_ref INTEGER, event_ref INTEGER, event_category_ref INTEGER, hashtag TEXT, search TEXT, eventbrite_id TEXT,
  related_events TEXT, details_display_type TEXT DEFAULT 'event', discover_size INTEGER DEFAULT 1, discover_sort_order INTEGER,
  tba INTEGER DEFAULT 0, documents TEXT, sort_order INTEGER, rank INTEGER, detail_color_theme TEXT, data_source TEXT, ugc_hashtag TEXT);
CREATE TABLE event_type (serial INTEGER PRIMARY KEY, original_serial TEXT, name TEXT, name_index TEXT, name_last TEXT, subtitle TEXT,
  description TEXT, picture_url TEXT, picture_big_url TEXT, display_style INTEGER DEFAULT 0, top_filter_ref INTEGER, venue_ref INTEGER,
  sort_order INTEGER, secret_word TEXT, event_type_category_ref INTEGER, details_display_type TEXT DEFAULT 'index',
  discover_size INTEGER DEFAULT 1, discover_sort_order INTEGER, tbl_header_type TEXT, search TEXT, address TEXT, contact_email TEXT,
  email TEXT, phone TEXT, hashtag TEXT, film_status_board_url TEXT, access_restriction TEXT);
CREATE TABLE venue (serial INTEGER PRIMARY KEY, original_serial TEXT, name TEXT, name_index TEXT, subtitle TEXT, title TEXT,
  description TEXT, picture_url TEXT, picture_big_url TEXT, pin_picture_url TEXT, gps_lat REAL, gps_long REAL, address TEXT,
  address_street TEXT, address_city TEXT, address_zip TEXT, address_province TEXT, address_country TEXT, phone TEXT, web_link TEXT,
  facebook_places_id TEXT, venue_category_ref INTEGER, venue_main_ref INTEGER, parent_ref INTEGER, top_filter_ref INTEGER,
  top_filter_venue_ref INTEGER, overlay_map_ref INTEGER, min_zoom NUMERIC DEFAULT '', max_zoom NUMERIC DEFAULT '', is_floorplan INTEGER DEFAULT 0,
  details_display_type TEXT DEFAULT 'venue', search TEXT, sort_order INTEGER, hashtag TEXT);
CREATE TABLE entity (serial INTEGER PRIMARY KEY, name TEXT, sort_order INTEGER);
CREATE TABLE event_category (serial INTEGER PRIMARY KEY, name TEXT, description TEXT, picture_url TEXT, parent_ref INTEGER,
  sort_order INTEGER, top_filter_ref INTEGER, show_in_list INTEGER DEFAULT 1, show_in_filters INTEGER DEFAULT 1,
  background_color TEXT, text_color TEXT, top_category INTEGER DEFAULT 0, event_category_filter INTEGER, event_category_filter_ref INTEGER);
CREATE TABLE event_type_category (serial INTEGER PRIMARY KEY, name TEXT, picture_url TEXT, parent_ref INTEGER, sort_order INTEGER,
  top_filter_ref INTEGER, section TEXT);
CREATE TABLE venue_category (serial INTEGER PRIMARY KEY, name TEXT, picture_url TEXT, pin_picture_url TEXT, parent_ref INTEGER,
  sort_order INTEGER, top_filter_ref INTEGER);
CREATE TABLE top_filter (serial INTEGER PRIMARY KEY, name TEXT, color TEXT, picture BLOB, picture_thumb BLOB, picture_url TEXT, picture_thumb_url TEXT, sort_order INTEGER);
CREATE TABLE event_event_links (event_parent INTEGER, event_child INTEGER);
CREATE TABLE event_event_type_links (event INTEGER, event_type INTEGER, entity_ref INTEGER);
CREATE TABLE event_event_category_links (event INTEGER, event_category INTEGER, group_name TEXT);
CREATE TABLE event_top_filter_links (event INTEGER, top_filter INTEGER);
CREATE TABLE event_type_event_type_links (event_type_parent INTEGER, event_type_child INTEGER);
CREATE TABLE event_type_event_type_category_links (event_type INTEGER, event_type_category INTEGER, group_name TEXT);
CREATE TABLE event_categories_types_link (event_category INTEGER, event_type INTEGER);
CREATE TABLE event_category_top_filter_links (event_category INTEGER, top_filter INTEGER);
CREATE TABLE venue_venue_category_links (venue INTEGER, venue_category INTEGER);
CREATE TABLE venue_related_venue_links (venue INTEGER, related_venue INTEGER);
CREATE TABLE venue_map_region_links (venue INTEGER, map_region INTEGER);
CREATE TABLE sponsor (serial INTEGER PRIMARY KEY, title TEXT, logo_url TEXT, visit_url TEXT);
CREATE TABLE sponsor_event_links (sponsor INTEGER, event INTEGER);
CREATE TABLE data_extensions (serial INTEGER PRIMARY KEY, serial_ref INTEGER, table_name TEXT, key TEXT, value TEXT, title TEXT,
  subtitle TEXT, link TEXT, picture_url TEXT, sort_order INTEGER, grouping TEXT);
CREATE TABLE details_display (serial INTEGER PRIMARY KEY, type TEXT, sort_order INTEGER, header_title TEXT, style TEXT,
  data_extension_key TEXT, options TEXT, access_restriction TEXT, editable INTEGER DEFAULT 0, hidden INTEGER DEFAULT 0);
CREATE TABLE action_sections (serial INTEGER PRIMARY KEY, name TEXT, sort_order INTEGER);
CREATE TABLE action_links (serial INTEGER PRIMARY KEY, title TEXT, picture_url_android TEXT, action_type TEXT, action_value TEXT,
  parent_ref INTEGER DEFAULT 0, navigation_page_ref INTEGER, action_sections_ref INTEGER, sort_order INTEGER, platform TEXT DEFAULT 'all',
  tablet TEXT DEFAULT '', landscape TEXT DEFAULT '');
CREATE TABLE advertising_banners (serial INTEGER PRIMARY KEY, ad_type TEXT, text TEXT, sponsor TEXT, link_url TEXT, time_start TEXT,
  time_stop TEXT, gps_lat REAL, gps_long REAL, picture BLOB, picture_url TEXT, discover_size INTEGER DEFAULT 1, discover_sort_order INTEGER,
  countdown_to_time TEXT, countdown_disable_time TEXT);
CREATE TABLE advertising_links (serial_ref INTEGER, page TEXT);
CREATE TABLE map_region (serial INTEGER PRIMARY KEY, name TEXT, subtitle TEXT, tiles_url TEXT, gps_lat REAL, gps_long REAL,
  zoom_level REAL, show_main_map INTEGER DEFAULT 1, min_zoom INTEGER, max_zoom INTEGER, sort_order INTEGER, ocean_map INTEGER DEFAULT 0);
CREATE TABLE overlay_map (serial INTEGER PRIMARY KEY, name TEXT, tiles_url TEXT, gps_lat REAL, gps_long REAL, show_main_map INTEGER DEFAULT 1,
  min_zoom INTEGER, max_zoom INTEGER);
CREATE TABLE top_filter_venue (serial INTEGER PRIMARY KEY, name TEXT, overlay_map_ref INTEGER);
CREATE TABLE quiz (serial INTEGER PRIMARY KEY, name TEXT, picture_url TEXT, description TEXT, sort_order INTEGER, show_answer INTEGER,
  display_score_throughout INTEGER, display_score_before_submit INTEGER, display_score_percent INTEGER, submit_number_times INTEGER,
  review_correct_answers INTEGER, submission_message_title TEXT, submission_message_subtitle TEXT, submission_fields TEXT,
  submission_phone_subtitle TEXT, submission_terms TEXT, submission_url TEXT, submission_button_title TEXT, score_message TEXT,
  add_to_mailing_list TEXT);
CREATE TABLE quiz_question (serial INTEGER PRIMARY KEY, quiz_ref INTEGER, name TEXT, picture_url TEXT, media_link TEXT,
  answer_explanation TEXT, sort_order INTEGER);
CREATE TABLE quiz_answer (serial INTEGER PRIMARY KEY, quiz_question_ref INTEGER, name TEXT, correct INTEGER, sort_order INTEGER);
CREATE TABLE feedback_question (serial INTEGER PRIMARY KEY, title TEXT, options TEXT, hint TEXT, type TEXT, required INTEGER);
CREATE TABLE feedback_set (set_id INTEGER, feedback_question_ref INTEGER, sort_order INTEGER);

INSERT INTO settings_kv (key, value, default_value) VALUES
 ('API_url_prefix', 'http://localhost:8765/', ''),
 ('API_url_prefix_secure', 'http://localhost:8765/', ''),
 ('API_url_dev_prefix', 'http://localhost:8765/', ''),
 ('API_url_dev_prefix_secure', 'http://localhost:8765/', ''),
 ('API_session_live_stream_sync_url', 'http://localhost:8765/v1/stream/sync', ''),
 ('API_eventbrite_url', 'http://localhost:8765/eventbrite/ticket_classes', ''),
 ('API_get_seats_url', 'http://localhost:8765/v1/registration/seats', ''),
 ('API_register_for_sessions_url', 'http://localhost:8765/v1/registration/register', ''),
 ('API_user_registered_sessions_url', 'http://localhost:8765/v1/registration/sessions', ''),
 ('API_user_event_context_url', 'http://localhost:8765/v1/registration/context', ''),
 ('API_share_my_sched_frequency_sec', '60', '60'),
 ('cid', 'demo', 'demo'),
 ('feedback_api_url', 'http://localhost:8765/api.php?method=feedback', ''),
 ('feedback_http_auth_username', 'feedback', ''),
 ('feedback_http_auth_password', 'feedback', ''),
 ('CONFIG_PLAY_STORE_VERSION_URL', 'http://localhost:8765/app/version.json', ''),
 ('INFO_share_my_schedule_invite_url', 'http://localhost:8765/event/demo/{:INFO_pid:}/invite', ''),
 ('info_livexp_terms_and_conditions_url', 'http://localhost:8765/event/demo/terms', ''),
 ('CONFIG_varnish_token_expired_msg', '401 API AUTH FAILURE: Authtoken Expired', ''),
 ('CONFIG_has_live_authenticate', '1', '1'),
 ('CONFIG_has_favorite_sync', '1', '1'),
 ('CONFIG_has_feedback_sync', '1', '1'),
 ('CONFIG_enable_favorite_syncing', '1', '0'),
 ('CONFIG_show_favorite_sync_button', '1', '0'),
 ('CONFIG_session_live', '{"tabs":[{"name":"Chat","type":"stream"},{"name":"Poll","type":"polls"},{"name":"Who''s Here","type":"whos_here"},{"name":"Twitter","type":"twitter"}],"cell_session_live_min_start":1800,"cell_session_live_min_countdown":3600,"session_live_min_close":1800}', ''),
 ('CONFIG_session_live_time_till_inactive', '60000', '0'),
 ('CONFIG_enable_share_my_schedule', '1', '0'),
 ('CONFIG_share_my_schedule_social_network', 'FACEBOOK', 'FACEBOOK'),
 ('CONFIG_eventbrite_enable', '1', '0'),
 ('CONFIG_eventbrite_buy_website', 'http://localhost:8765/eventbrite/buy/%@', ''),
 ('CONFIG_eventbrite_rush_website', 'http://localhost:8765/eventbrite/rush/%@', ''),
 ('CONFIG_attendee_tabs', '{"tabs":[{"name":"Attendees","type":"attendees"},{"name":"Friends","type":"fb_friends"}]}', ''),
 ('CONFIG_fav_tabs', '[{"tab_name":"Schedule","type":"e","sql_table":"event"},{"tab_name":"Speakers","type":"et","sql_table":"event_type"},{"tab_name":"Venues","type":"v","sql_table":"venue"},{"tab_name":"Attendees","type":"a","sql_table":"attendee"}]', ''),
 ('CONFIG_note_tabs', '[{"tab_name":"Schedule","sql_table":"event","type":"e"},{"tab_name":"Speakers","sql_table":"event_type","type":"et"},{"tab_name":"Attendees","sql_table":"attendee","type":"a"},{"tab_name":"Venues","sql_table":"venue","type":"v"}]', ''),
 ('CONFIG_lead_barcode_config', '{"delimiter":"^","keys":["badge_code_clear","name","company"]}', ''),
 ('CONFIG_attendee_badge_code_dx_key', 'badge_code_clear', ''),
 ('CONFIG_attendee_registration_code_dx_key', 'registration_code', ''),
 ('CONFIG_attendee_index_original_serial_dx_key', 'index_original_serial', ''),
 ('CONFIG_enable_lead_generation', '1', '1'),
 ('CONFIG_enable_discover', '1', '0'),
 ('CONFIG_enable_discover_favorites', '1', '0'),
 ('CONFIG_enable_reminders', '1', '1'),
 ('CONFIG_enable_gridview', '1', '0'),
 ('CONFIG_enable_gridview_favorites', '1', '0'),
 ('CONFIG_filter_screen_filter_categories', '1', '0'),
 ('CONFIG_filter_screen_filter_top_filter', '1', '0'),
 ('CONFIG_filter_screen_filter_price', '1', '0'),
 ('CONFIG_filter_screen_filter_time_slider', '1', '0'),
 ('CONFIG_filter_screen_filter_distance', '1', '0'),
 ('CONFIG_filter_screen_friends', '1', '0'),
 ('CONFIG_gallery_enable_rating', '1', '1'),
 ('CONFIG_share_my_pin', '1', '0'),
 ('CONFIG_disable_notes_star_rating', '0', '1'),
 ('CONFIG_attendees_enable_profile_editing', '1', '1'),
 ('CONFIG_attendee_category_mandatory', '0', '0'),
 ('CONFIG_direct_messages_sync_interval_sec', '300', '300'),
 ('CONFIG_direct_messages_sync_last_day', '2099-12-31T23:59:59Z', ''),
 ('CONFIG_database_check_min_delay_seconds', '300', '300'),
 ('CONFIG_attendee_db_check_min_delay_seconds', '300', '300'),
 ('CONFIG_skip_download_db_dialog_on_wifi', '1', '1'),
 ('CONFIG_default_timezone', 'UTC', 'UTC'),
 ('CONFIG_schedule_calendar_style', 'short', 'short'),
 ('CONFIG_favorite_sync_forgot_password', 'http://localhost:8765/account/forgot', ''),
 ('CONFIG_favorite_sync_email_support', 'support@localhost', ''),
 ('CONFIG_favorite_sync_new_account', 'http://localhost:8765/account/new', ''),
 ('CONFIG_activate_user_account_website', 'http://localhost:8765/account/activate', ''),
 ('INFO_interstitial_interval_hours', '4', '4'),
 ('info_info_text', 'Event guide content served by the local backend replacement.', ''),
 ('info_info_website_url', 'http://localhost:8765/event/demo/about', ''),
 ('INFO_webvc_website_url', 'http://localhost:8765/event/demo/about', ''),
 ('info_info_feedback_email', 'feedback@localhost', ''),
 ('info_info_feedback_subject', 'App feedback', ''),
 ('info_info_feedback_body', '', ''),
 ('info_info_tellafriend_subject', 'Have a look at this event guide', ''),
 ('info_info_tellafriend_body', 'Get the event guide app.', ''),
 ('SEMANTICS_icebreaker_rules', 'Find other attendees and enter their secret word.', ''),
 ('SEMANTICS_icebreaker_prizes', 'The top three win a prize.', ''),
 ('SEMANTICS_search_event_header_M', 'Sessions', ''),
 ('SEMANTICS_search_index_header_M', 'Speakers and exhibitors', ''),
 ('SEMANTICS_search_venue_header_M', 'Venues', '');

INSERT INTO theme (name, type, value, resolution, os, requirement) VALUES
 ('actionbar_bg', 'color', '1F3A5F', '', 'all', ''),
 ('actionbar_text_color', 'color', 'FFFFFF', '', 'all', ''),
 ('bottombar_bg', 'color', '1F3A5F', '', 'android', ''),
 ('bottombar_text_color', 'color', 'FFFFFF', '', 'android', ''),
 ('list_row_bg', 'color', 'F4F6F8', '', 'all', ''),
 ('details_header_bg', 'color', '2E6DA4', '', 'all', ''),
 ('menudrawer_textSize', 'size', '16', '', 'android', '');

INSERT INTO navigation_section (serial, name, pinned, sort_order, device) VALUES
 (1, 'Event', 1, 1, 'android'), (2, 'People', 0, 2, 'android'), (3, 'Media', 0, 3, 'android'), (4, 'More', 0, 4, 'android');

INSERT INTO details_display (type, sort_order, header_title, style, data_extension_key, options, access_restriction, editable, hidden) VALUES
 ('event', 1, '', 'HEADER', '', '', '', 0, 0),
 ('event', 2, '', 'ADD_FAVORITE', '', '', '', 0, 0),
 ('event', 3, 'When', 'SCHEDULE', '', '', '', 0, 0),
 ('event', 4, 'Where', 'VENUE', '', '', '', 0, 0),
 ('event', 5, 'Live', 'SESSION_LIVE', '', '', '{"attendee.stream":1}', 0, 0),
 ('event', 6, 'Countdown', 'COUNTDOWN', '', '', '', 0, 0),
 ('event', 7, 'About', 'DESCRIPTION_SHOW_MORE', 'description', '', '', 0, 0),
 ('event', 8, 'Speakers', 'PARTICIPANTS', '', '', '', 0, 0),
 ('event', 9, 'Sessions', 'SUBEVENTS', '', '', '', 0, 0),
 ('event', 10, 'Categories', 'CATEGORIES', '', '', '', 0, 0),
 ('event', 11, 'Related', 'RELATED', '', '', '', 0, 0),
 ('event', 12, 'Sponsors', 'SPONSORS', '', '', '', 0, 0),
 ('event', 13, 'Registration', 'REGISTRATION', '', '', '', 0, 0),
 ('event', 14, 'Tickets', 'ACTION_TICKETS', '', '', '', 0, 0),
 ('event', 15, 'Videos', 'VIDEO', 'videos', '', '', 0, 0),
 ('event', 16, 'Music', 'MUSIC', 'music', '', '', 0, 0),
 ('event', 17, 'Documents', 'DOCUMENTS', 'documents', '', '', 0, 0),
 ('event', 18, 'Feedback', 'FEEDBACK', 'feedback', '', '', 0, 0),
 ('event', 19, 'Notes', 'NOTES', '', '', '', 0, 0),
 ('event', 20, 'Friends', 'SHARE_MY_SCHEDULE', '', '', '', 0, 0),
 ('event', 21, 'Map', 'VENUE_MAP', '', '', '', 0, 0),
 ('event', 22, 'Share', 'SHARE_EMAIL', '', '', '', 0, 0),
 ('event', 23, 'Share', 'SHARE_FACEBOOK', '', '', '', 0, 0),
 ('event', 24, 'Share', 'SHARE_TWITTER', '', '', '', 0, 0),
 ('event', 25, 'Website', 'ACTION_WEB', 'website', '', '', 0, 0),
 ('index', 1, '', 'HEADER', '', '', '', 0, 0),
 ('index', 2, '', 'ADD_FAVORITE', '', '', '', 0, 0),
 ('index', 3, 'Biography', 'DESCRIPTION_SHOW_MORE', 'description', '', '', 0, 0),
 ('index', 4, 'Position', 'SINGLE_LINE', 'position', '', '', 0, 0),
 ('index', 5, 'Company', 'SINGLE_LINE', 'company', '', '', 0, 0),
 ('index', 6, 'Sessions', 'PARENT_OBJS', '', '', '', 0, 0),
 ('index', 7, 'Members', 'SUBINDEX_COMBINED', '', '', '', 0, 0),
 ('index', 8, 'Categories', 'CATEGORIES', '', '', '', 0, 0),
 ('index', 9, 'Contact', 'ACTION_EMAIL', 'email', '', '', 0, 0),
 ('index', 10, 'Contact', 'ACTION_PHONE', 'phone', '', '', 0, 0),
 ('index', 11, 'Contact', 'ACTION_WEB', 'website', '', '', 0, 0),
 ('index', 12, 'Contact', 'ACTION_TWITTER', 'twitter', '', '', 0, 0),
 ('index', 13, 'Contact', 'ACTION_LINKEDIN', 'linkedin', '', '', 0, 0),
 ('index', 14, 'Notes', 'NOTES', '', '', '', 0, 0),
 ('venue', 1, '', 'HEADER', '', '', '', 0, 0),
 ('venue', 2, '', 'ADD_FAVORITE', '', '', '', 0, 0),
 ('venue', 3, 'Map', 'VENUE_MAP', '', '', '', 0, 0),
 ('venue', 4, 'About', 'DESCRIPTION_SHOW_MORE', 'description', '', '', 0, 0),
 ('venue', 5, 'Address', 'ACTION_ADDRESS', '', '', '', 0, 0),
 ('venue', 6, 'Phone', 'ACTION_PHONE', 'phone', '', '', 0, 0),
 ('venue', 7, 'Rooms', 'SUBVENUES', '', '', '', 0, 0),
 ('venue', 8, 'Sessions', 'PARENT_OBJS', '', '', '', 0, 0),
 ('venue', 9, 'Notes', 'NOTES', '', '', '', 0, 0),
 ('attendee', 1, '', 'HEADER', '', '', '', 0, 0),
 ('attendee', 2, '', 'ADD_FAVORITE', '', '', '', 0, 0),
 ('attendee', 3, 'Position', 'SINGLE_LINE', 'position', '', '', 1, 0),
 ('attendee', 4, 'Company', 'SINGLE_LINE', 'company', '', '', 1, 0),
 ('attendee', 5, 'About', 'MULTILINE_TEXT', 'description', '', '', 1, 0),
 ('attendee', 6, 'Categories', 'ATTENDEE_CATEGORIES', '', '', '', 1, 0),
 ('attendee', 7, 'Contact', 'ATTENDEE_MESSAGING', '', '', '', 0, 0),
 ('attendee', 8, 'Notes', 'NOTES', '', '', '', 0, 0);
-- details_display styles are stored lower case (DetailsDisplay matches them with IN ('header', ...))
UPDATE details_display SET style = lower(style);
-- a favourites tab's "type" lists details_display_type values (Event.getEventsFromSerialsAndTypeOrderByDateCursorLoader)
UPDATE settings_kv SET value = '[{"tab_name":"Schedule","type":"event","sql_table":"event"},{"tab_name":"Speakers","type":"index","sql_table":"event_type"},{"tab_name":"Venues","type":"venue","sql_table":"venue"},{"tab_name":"Attendees","type":"attendee","sql_table":"attendee"}]' WHERE key = 'CONFIG_fav_tabs';

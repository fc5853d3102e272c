-- Stand-in content for the app's backend (see stubs/backend): the rows of the small second
-- event "demo-expo", run after common.sql. Times are UTC and relative to the build day.
INSERT INTO info (serial, db_version, pid, name) VALUES (1, 1, 'demo-expo', 'Demo Expo');
INSERT INTO settings_kv (key, value, default_value) VALUES
 ('INFO_event_name', 'Demo Expo', ''), ('info_event_name', 'Demo Expo', ''),
 ('INFO_gps_lat', '43.6532', ''), ('INFO_gps_long', '-79.3832', ''), ('PASSCODE_demo-expo', '', '');
INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order, navigation_section_ref) VALUES
 (1, 'Discover', 'nav_discover', 'Discover_Activity', '{}', 'android', 1, 1),
 (2, 'Schedule', 'nav_schedule', 'Schedule_Activity', '{}', 'android', 2, 1),
 (3, 'Exhibitors', 'nav_exhibitors', 'IndexList_Activity', '{}', 'android', 3, 1),
 (4, 'Map', 'nav_map', 'Places_GMap_Activity', '{}', 'android', 4, 1),
 (5, 'Halls', 'nav_venues', 'VenueList_Activity', '{}', 'android', 5, 1),
 (6, 'My schedule', 'nav_favorites', 'Favorites_Activity', '{}', 'android', 6, 1),
 (7, 'Attendees', 'nav_attendees', 'AttendeeList_Activity', '{"access_restriction":{"attendee.list":1}}', 'android', 1, 2),
 (8, 'My profile', 'nav_profile', 'MyProfile_Activity', '{"my_profile":true}', 'android', 2, 2),
 (9, 'Links', 'nav_links', 'ActionLinks_Activity', '{"navigation_page_ref":"1"}', 'android', 1, 4),
 (10, 'About', 'nav_about', 'About_Activity', '{}', 'android', 2, 4);
INSERT INTO top_filter (serial, name, color, picture_url, picture_thumb_url, sort_order) VALUES (1, 'Expo', 'D9822B', '', '', 1), (2, 'Talks', '2E6DA4', '', '', 2);
INSERT INTO entity (serial, name, sort_order) VALUES (1, 'Exhibitor', 1), (2, 'Speaker', 2);
INSERT INTO venue_category (serial, name, picture_url, pin_picture_url, parent_ref, sort_order, top_filter_ref) VALUES (1, 'Halls', '', '', 0, 1, 1);
INSERT INTO venue (serial, original_serial, name, name_index, subtitle, title, description, picture_url, gps_lat, gps_long, address_street,
  address_city, address_country, venue_category_ref, venue_main_ref, parent_ref, top_filter_ref, search, sort_order) VALUES
 (1, 'V1', 'Expo Hall North', 'E', 'Hall N', 'Expo Hall North', 'Stands 1 to 40.', 'http://localhost:8765/img/hall_n.png', 43.6430, -79.3860, '255 Front St W', 'Toronto', 'Canada', 1, 0, 0, 1, 'expo hall north', 1),
 (2, 'V2', 'Expo Hall South', 'E', 'Hall S', 'Expo Hall South', 'Stands 41 to 80 and the stage.', 'http://localhost:8765/img/hall_s.png', 43.6425, -79.3858, '255 Front St W', 'Toronto', 'Canada', 1, 0, 0, 1, 'expo hall south stage', 2);
INSERT INTO venue_venue_category_links (venue, venue_category) VALUES (1, 1), (2, 1);
INSERT INTO map_region (serial, name, subtitle, tiles_url, gps_lat, gps_long, zoom_level, show_main_map, min_zoom, max_zoom, sort_order, ocean_map) VALUES
 (1, 'Expo grounds', '', 'http://localhost:8765/tiles/demo-expo/grounds.zip', 43.6428, -79.3859, 17, 1, 15, 18, 1, 0);
INSERT INTO venue_map_region_links (venue, map_region) VALUES (1, 1), (2, 1);
INSERT INTO event_category (serial, name, description, picture_url, parent_ref, sort_order, top_filter_ref, background_color, text_color, top_category) VALUES
 (1, 'Demos', 'Stand demos.', '', 0, 1, 1, 'D9822B', 'FFFFFF', 1), (2, 'Stage', 'Stage talks.', '', 0, 2, 2, '2E6DA4', 'FFFFFF', 1);
INSERT INTO event (serial, original_serial, name, name_index, subtitle, description, picture_url, time_start, time_stop, venue, top_filter_ref,
  event_category_ref, search, discover_size, discover_sort_order, sort_order) VALUES
 (1, 'E1', 'Doors open', 'D', 'Both halls', 'The expo opens.', 'http://localhost:8765/img/expo1.png', datetime('now','-5 hours','start of day','+8 hours'), datetime('now','-5 hours','start of day','+9 hours'), 1, 1, 1, 'doors open', 2, 1, 1),
 (2, 'E2', 'Robot demo', 'R', 'Stand 12', 'Robots sorting parcels.', 'http://localhost:8765/img/expo2.png', max(datetime('now','-15 minutes'), datetime('now','-5 hours','start of day','+5 hours')), datetime('now','+45 minutes'), 1, 1, 1, 'robot demo', 1, 2, 2),
 (3, 'E3', 'Stage talk: supply chains', 'S', 'Main stage', 'How goods move.', 'http://localhost:8765/img/expo3.png', datetime('now','-5 hours','start of day','+1 day','+11 hours'), datetime('now','-5 hours','start of day','+1 day','+12 hours'), 2, 2, 2, 'stage talk supply chains', 1, 3, 3),
 (4, 'E4', 'Awards', 'A', 'Main stage', 'Best stand awards.', 'http://localhost:8765/img/expo4.png', datetime('now','-5 hours','start of day','+1 day','+16 hours'), datetime('now','-5 hours','start of day','+1 day','+17 hours'), 2, 2, 2, 'awards', 1, 4, 4);
INSERT INTO event_event_category_links (event, event_category, group_name) VALUES (1, 1, ''), (2, 1, ''), (3, 2, ''), (4, 2, '');
INSERT INTO event_top_filter_links (event, top_filter) VALUES (1, 1), (2, 1), (3, 2), (4, 2);
INSERT INTO event_type_category (serial, name, picture_url, parent_ref, sort_order, top_filter_ref, section) VALUES (1, 'Exhibitors', '', 0, 1, 1, '');
INSERT INTO event_type (serial, original_serial, name, name_index, subtitle, description, picture_url, top_filter_ref, venue_ref, sort_order, event_type_category_ref, search) VALUES
 (1, 'X1', 'Parcel Robotics', 'P', 'Stand 12', 'Warehouse robots.', 'http://localhost:8765/img/expo_x1.png', 1, 1, 1, 1, 'parcel robotics'),
 (2, 'X2', 'Harbour Freight Co', 'H', 'Stand 48', 'Shipping software.', 'http://localhost:8765/img/expo_x2.png', 1, 2, 2, 1, 'harbour freight');
INSERT INTO event_type_event_type_category_links (event_type, event_type_category, group_name) VALUES (1, 1, ''), (2, 1, '');
INSERT INTO event_event_type_links (event, event_type, entity_ref) VALUES (2, 1, 1), (3, 2, 2);
INSERT INTO data_extensions (serial_ref, table_name, key, value, title, subtitle, link, picture_url, sort_order, grouping) VALUES
 (1, 'et', 'company', 'Parcel Robotics', '', '', '', '', 1, ''), (2, 'et', 'company', 'Harbour Freight Co', '', '', '', '', 1, '');
INSERT INTO action_sections (serial, name, sort_order) VALUES (1, 'Visit', 1);
INSERT INTO action_links (serial, title, picture_url_android, action_type, action_value, parent_ref, navigation_page_ref, action_sections_ref, sort_order) VALUES
 (1, 'Website', '', 'website', 'http://localhost:8765/event/demo/expo', 0, 1, 1, 1), (2, 'About', '', 'aboutus', '', 0, 1, 1, 2);
INSERT INTO advertising_banners (serial, ad_type, text, sponsor, link_url, time_start, time_stop, picture_url, discover_size, discover_sort_order, countdown_to_time, countdown_disable_time) VALUES
 (1, 'advertising', 'Parcel Robotics at stand 12', 'Parcel Robotics', 'http://localhost:8765/event/demo/expo', datetime('now','-1 day'), datetime('now','+7 days'), 'http://localhost:8765/img/expo_ad.png', 1, 1, '', ''),
 (2, 'countdown', 'Awards start in', 'Demo Expo', '', datetime('now','-1 day'), datetime('now','+7 days'), '', 1, 2, datetime('now','-5 hours','start of day','+1 day','+16 hours'), datetime('now','-5 hours','start of day','+1 day','+17 hours'));

-- the same passcode when the picker is opened from this event
UPDATE settings_kv SET value = 'expo26' WHERE key = 'PASSCODE_demo-expo';

-- Stand-in content for the app's backend (see stubs/backend): the rows of event "demo-event",
-- run after common.sql. Times are UTC and relative to the day the database is built.
INSERT INTO info (serial, db_version, pid, name) VALUES (1, 1, 'demo-event', 'Demo Conference');
INSERT INTO settings_kv (key, value, default_value) VALUES
 ('INFO_event_name', 'Demo Conference', ''), ('info_event_name', 'Demo Conference', ''),
 ('INFO_gps_lat', '45.5017', ''), ('INFO_gps_long', '-73.5673', ''),
 ('PASSCODE_demo-event', '', ''),
 ('com.selbero.azimov.Schedule_Activity', 'Schedule', '');

INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order, navigation_section_ref) VALUES
 (1, 'Schedule', 'nav_schedule', 'Schedule_Activity', '{}', 'android', 1, 1),
 (2, 'Discover', 'nav_discover', 'Discover_Activity', '{}', 'android', 2, 1),
 (3, 'Today', 'nav_today', 'Events_ListToday_Activity', '{}', 'android', 3, 1),
 (4, 'Sessions by track', 'nav_category', 'EventCategoryList_Activity', '{}', 'android', 4, 1),
 (5, 'Sessions A-Z', 'nav_list', 'EventList_Activity', '{}', 'android', 5, 1),
 (6, 'Speakers', 'nav_speakers', 'IndexCategoryList_Activity', '{}', 'android', 6, 1),
 (7, 'Exhibitors', 'nav_exhibitors', 'IndexList_Activity', '{"top_filter":[2]}', 'android', 7, 1),
 (8, 'Map', 'nav_map', 'Places_GMap_Activity', '{}', 'android', 8, 1),
 (9, 'Venues', 'nav_venues', 'VenueCategoryList_Activity', '{}', 'android', 9, 1),
 (10, 'Rooms', 'nav_venues', 'VenueList_Activity', '{}', 'android', 10, 1),
 (11, 'My schedule', 'nav_favorites', 'Favorites_Activity', '{}', 'android', 11, 1),
 (12, 'Search', 'nav_search', 'Search_Activity', '{}', 'android', 12, 1),
 (20, 'My profile', 'nav_profile', 'MyProfile_Activity', '{"my_profile":true}', 'android', 1, 2),
 (21, 'Attendees', 'nav_attendees', 'AttendeeList_Activity', '{"access_restriction":{"attendee.list":1}}', 'android', 2, 2),
 (22, 'Inbox', 'nav_inbox', 'DirectMessageInbox_Activity', '{}', 'android', 3, 2),
 (23, 'Notes', 'nav_notes', 'Notes_Activity', '{}', 'android', 4, 2),
 (24, 'Leads', 'nav_leads', 'LeadList_Activity', '{"access_restriction":{"exhibitor.leadgen":1}}', 'android', 5, 2),
 (25, 'Add lead', 'nav_leads', 'AddLead_Activity', '{"access_restriction":{"exhibitor.leadgen":1}}', 'android', 6, 2),
 (26, 'Ice breaker', 'nav_game', 'IceBreaker_Activity', '{}', 'android', 7, 2),
 (27, 'Leaderboard', 'nav_game', 'IceBreakerGameLeaderBoard_Activity', '{}', 'android', 8, 2),
 (28, 'Invite friends', 'nav_friends', 'InviteFriends_Activity', '{}', 'android', 9, 2),
 (29, 'Friends'' schedule', 'nav_friends', 'MyFriendSchedule_Activity', '{}', 'android', 10, 2),
 (30, 'Feedback', 'nav_feedback', 'FeedbackList_Activity', '{}', 'android', 11, 2),
 (31, 'Login', 'nav_login', 'AttendeeAuthentication_Activity', '{}', 'android', 12, 2),
 (32, 'Logout', 'nav_login', 'AttendeeAuthentication_Activity', '{"logout":true}', 'android', 13, 2),
 (33, 'Profile', 'nav_profile', 'Profile_Activity', '{}', 'android', 14, 2),
 (34, 'My details', 'nav_profile', 'MyDetails_Activity', '{}', 'android', 15, 2),
 (40, 'Photos', 'nav_gallery', 'GalleryPreview_Activity', '{}', 'android', 1, 3),
 (42, 'Post a photo', 'nav_camera', 'GalleryUpload_Activity', '{}', 'android', 3, 3),
 (43, 'Local gallery', 'nav_gallery', 'LocalGallery_Activity', '{}', 'android', 4, 3),
 (44, 'Slideshow', 'nav_gallery', 'Slideshow_Activity', '{}', 'android', 5, 3),
 (45, 'Videos', 'nav_video', 'YoutubeVideoList_Activity', '{}', 'android', 6, 3),
 (46, 'News', 'nav_rss', 'RssFeed_Activity', '{"rss_url":"http://localhost:8765/api.php?method=rss_stories&cid=demo&pid=demo-event&version=1.0&type=default"}', 'android', 7, 3),
 (47, 'Twitter', 'nav_twitter', 'Twitter_Activity', '{}', 'android', 8, 3),
 (48, 'Notifications', 'nav_push', 'PushMessageList_Activity', '{}', 'android', 9, 3),
 (49, 'Message', 'nav_push', 'RichPushMessage_Activity', '{}', 'android', 10, 3),
 (60, 'Links', 'nav_links', 'ActionLinks_Activity', '{"navigation_page_ref":"1"}', 'android', 1, 4),
 (61, 'Website', 'nav_web', 'WebView_Activity', '{"home_url":"http://localhost:8765/event/demo/about"}', 'android', 2, 4),
 (62, 'Quizzes', 'nav_quiz', 'QuizzesList_Activity', '{}', 'android', 3, 4),
 (63, 'App feedback', 'nav_feedback', 'GeneralAppFeedback_Activity', '{"feedback_set_id":2}', 'android', 4, 4),
 (65, 'About', 'nav_about', 'About_Activity', '{}', 'android', 6, 4),
 (66, 'Keynote', 'nav_schedule', 'Event_Activity', '{}', 'android', 7, 4),
 (67, 'Main hall', 'nav_venues', 'Venue_Activity', '{}', 'android', 8, 4),
 (68, 'Attendee', 'nav_attendees', 'Attendee_Activity', '{}', 'android', 9, 4),
 (69, 'Lead', 'nav_leads', 'LeadDetails_Activity', '{}', 'android', 10, 4),
 (70, 'Conversation', 'nav_inbox', 'DirectMessageConversation_Activity', '{}', 'android', 11, 4),
 (71, 'Friends at session', 'nav_friends', 'EventFriendsList_Activity', '{}', 'android', 12, 4),
 (72, 'Point on map', 'nav_map', 'GenericMap_Activity', '{}', 'android', 13, 4),
 (73, 'Session live', 'nav_live', 'SessionLive_Activity', '{}', 'android', 14, 4);

INSERT INTO top_filter (serial, name, color, picture_url, picture_thumb_url, sort_order) VALUES
 (1, 'Conference', '2E6DA4', '', '', 1), (2, 'Expo', 'D9822B', '', '', 2);
INSERT INTO entity (serial, name, sort_order) VALUES (1, 'Speaker', 1), (2, 'Moderator', 2), (3, 'Exhibitor', 3);

INSERT INTO venue_category (serial, name, picture_url, pin_picture_url, parent_ref, sort_order, top_filter_ref) VALUES
 (1, 'Halls', 'http://localhost:8765/img/halls.png', '', 0, 1, 1), (2, 'Rooms', 'http://localhost:8765/img/rooms.png', '', 0, 2, 1),
 (3, 'Food', 'http://localhost:8765/img/food.png', '', 0, 3, 2);
INSERT INTO venue (serial, original_serial, name, name_index, subtitle, title, description, picture_url, picture_big_url, gps_lat, gps_long,
  address_street, address_city, address_zip, address_province, address_country, phone, web_link, venue_category_ref, venue_main_ref,
  parent_ref, top_filter_ref, min_zoom, max_zoom, is_floorplan, search, sort_order) VALUES
 (1, 'V1', 'Convention Centre', 'C', 'Main building', 'Convention Centre', 'The main building of the conference.', 'http://localhost:8765/img/venue1.png', 'http://localhost:8765/img/venue1_big.png', 45.5040, -73.5610, '1001 Place Jean-Paul-Riopelle', 'Montreal', 'H2Z 1H5', 'QC', 'Canada', '+1 514 555 0100', 'http://localhost:8765/event/demo/venue', 1, 0, 0, 1, '', '', 0, 'convention centre main building', 1),
 (2, 'V2', 'Room A', 'R', 'Level 2', 'Room A', 'Talks room on level 2.', 'http://localhost:8765/img/room_a.png', '', 45.5042, -73.5612, '', 'Montreal', '', '', 'Canada', '', '', 2, 1, 1, 1, '16', '20', 0, 'room a level 2', 2),
 (3, 'V3', 'Room B', 'R', 'Level 3', 'Room B', 'Workshop room on level 3.', 'http://localhost:8765/img/room_b.png', '', 45.5038, -73.5608, '', 'Montreal', '', '', 'Canada', '', '', 2, 1, 1, 1, '16', '20', 0, 'room b level 3 workshop', 3),
 (4, 'V4', 'Food Court', 'F', 'Ground floor', 'Food Court', 'Lunch and coffee.', 'http://localhost:8765/img/food.png', '', 45.5036, -73.5615, '', 'Montreal', '', '', 'Canada', '', '', 3, 1, 1, 2, '', '', 0, 'food court lunch coffee', 4),
 (5, 'V5', 'Old Port Pavilion', 'O', 'Evening venue', 'Old Port Pavilion', 'Networking evening by the river.', 'http://localhost:8765/img/venue5.png', '', 45.5075, -73.5540, '333 Rue de la Commune', 'Montreal', 'H2Y 2E2', 'QC', 'Canada', '+1 514 555 0199', '', 1, 0, 0, 2, '', '', 0, 'old port pavilion evening', 5);
INSERT INTO venue_venue_category_links (venue, venue_category) VALUES (1, 1), (2, 2), (3, 2), (4, 3), (5, 1);
INSERT INTO venue_related_venue_links (venue, related_venue) VALUES (1, 5), (5, 1);

INSERT INTO map_region (serial, name, subtitle, tiles_url, gps_lat, gps_long, zoom_level, show_main_map, min_zoom, max_zoom, sort_order, ocean_map) VALUES
 (1, 'Downtown', 'Convention Centre area', 'http://localhost:8765/tiles/demo-event/downtown.zip', 45.5040, -73.5610, 16, 1, 14, 18, 1, 0),
 (2, 'Old Port', 'Evening venue', 'http://localhost:8765/tiles/demo-event/oldport.zip', 45.5075, -73.5540, 16, 1, 14, 18, 2, 0);
INSERT INTO venue_map_region_links (venue, map_region) VALUES (1, 1), (2, 1), (3, 1), (4, 1), (5, 2);
INSERT INTO overlay_map (serial, name, tiles_url, gps_lat, gps_long, show_main_map, min_zoom, max_zoom) VALUES
 (1, 'Floor plan', 'http://localhost:8765/tiles/demo-event/floorplan.zip', 45.5040, -73.5610, 1, 16, 18);
INSERT INTO top_filter_venue (serial, name, overlay_map_ref) VALUES (1, 'Conference', 1);

INSERT INTO event_category (serial, name, description, picture_url, parent_ref, sort_order, top_filter_ref, show_in_list, show_in_filters, background_color, text_color, top_category) VALUES
 (1, 'Technology', 'Talks about technology.', 'http://localhost:8765/img/cat_tech.png', 0, 1, 1, 1, 1, '2E6DA4', 'FFFFFF', 1),
 (2, 'Business', 'Talks about business.', 'http://localhost:8765/img/cat_biz.png', 0, 2, 1, 1, 1, '3C8D2F', 'FFFFFF', 1),
 (3, 'Social', 'Meals and networking.', 'http://localhost:8765/img/cat_social.png', 0, 3, 2, 1, 1, 'D9822B', 'FFFFFF', 1),
 (4, 'Mobile', 'Mobile development.', 'http://localhost:8765/img/cat_mobile.png', 1, 1, 1, 1, 1, '5A8FC8', 'FFFFFF', 0),
 (5, 'Data', 'Data and storage.', 'http://localhost:8765/img/cat_data.png', 1, 2, 1, 1, 1, '1F4F7F', 'FFFFFF', 0);

INSERT INTO event (serial, original_serial, name, name_index, subtitle, description, picture_url, picture_big_url, time_start, time_stop,
  time_display, event_type, venue, top_filter_ref, registration_requirement, tickets_url, price, group_event, parent_ref, event_category_ref,
  hashtag, search, eventbrite_id, related_events, discover_size, discover_sort_order, documents, sort_order) VALUES
 (1, 'E1', 'Opening keynote', 'O', 'Welcome and vision', 'The conference opens with a look at the year ahead.', 'http://localhost:8765/img/event1.png', 'http://localhost:8765/img/event1_big.png',
   datetime('now','-5 hours','start of day','+9 hours'), datetime('now','-5 hours','start of day','+10 hours'), '', 1, 2, 1, '', '', 0, 0, 0, 1, '#demokeynote', 'opening keynote welcome vision', 'EB100', '2,3', 2, 1, '', 1),
 (2, 'E2', 'Live session: building offline apps', 'L', 'Happening now', 'A session running right now, with chat, polls and who''s here.', 'http://localhost:8765/img/event2.png', '',
   max(datetime('now','-30 minutes'), datetime('now','-5 hours','start of day','+5 hours')), datetime('now','+60 minutes'), '', 2, 2, 1, 'required', 'http://localhost:8765/event/demo/tickets/2', 25, 0, 0, 4, '#demooffline', 'live session building offline apps', 'EB200', '1', 1, 2, '', 2),
 (3, 'E3', 'Data at scale', 'D', 'Storage talk', 'Patterns for storing and syncing data.', 'http://localhost:8765/img/event3.png', '',
   datetime('now','-5 hours','start of day','+13 hours'), datetime('now','-5 hours','start of day','+14 hours'), '', 3, 3, 1, '', '', 10, 0, 0, 5, '#demodata', 'data at scale storage', '', '1,2', 1, 3, '', 3),
 (4, 'E4', 'Lunch', 'L', 'Food court', 'Lunch for every attendee.', 'http://localhost:8765/img/event4.png', '',
   datetime('now','-5 hours','start of day','+12 hours'), datetime('now','-5 hours','start of day','+13 hours'), '', 0, 4, 2, '', '', 0, 0, 0, 3, '', 'lunch food', '', '', 1, 4, '', 4),
 (5, 'E5', 'Workshops', 'W', 'Two parallel workshops', 'A group of hands-on workshops.', 'http://localhost:8765/img/event5.png', '',
   datetime('now','-5 hours','start of day','+1 day','+9 hours'), datetime('now','-5 hours','start of day','+1 day','+12 hours'), '', 0, 1, 1, '', '', 0, 1, 0, 1, '', 'workshops', '', '', 2, 5, '', 5),
 (6, 'E6', 'Workshop: mobile UI', 'W', 'Part of Workshops', 'Build a mobile screen step by step.', 'http://localhost:8765/img/event6.png', '',
   datetime('now','-5 hours','start of day','+1 day','+9 hours'), datetime('now','-5 hours','start of day','+1 day','+10 hours','+30 minutes'), '', 1, 2, 1, 'required', '', 40, 0, 5, 4, '#demoui', 'workshop mobile ui', 'EB600', '', 1, 6, '', 6),
 (7, 'E7', 'Workshop: business models', 'W', 'Part of Workshops', 'Pricing and growth exercises.', 'http://localhost:8765/img/event7.png', '',
   datetime('now','-5 hours','start of day','+1 day','+10 hours','+30 minutes'), datetime('now','-5 hours','start of day','+1 day','+12 hours'), '', 4, 3, 1, '', '', 40, 0, 5, 2, '', 'workshop business models pricing', '', '', 1, 7, '', 7),
 (8, 'E8', 'Networking evening', 'N', 'Old Port Pavilion', 'Drinks and music by the river.', 'http://localhost:8765/img/event8.png', '',
   datetime('now','-5 hours','start of day','+1 day','+18 hours'), datetime('now','-5 hours','start of day','+1 day','+22 hours'), '', 0, 5, 2, '', 'http://localhost:8765/event/demo/tickets/8', 15, 0, 0, 3, '#demoparty', 'networking evening party', 'EB800', '', 2, 8, '', 8),
 (9, 'E9', 'Closing panel', 'C', 'Looking ahead', 'Speakers discuss what comes next.', 'http://localhost:8765/img/event9.png', '',
   datetime('now','-5 hours','start of day','+1 day','+15 hours'), datetime('now','-5 hours','start of day','+1 day','+16 hours'), '', 2, 2, 1, '', '', 0, 0, 0, 2, '#demopanel', 'closing panel', '', '1', 1, 9, '', 9);
INSERT INTO event_event_links (event_parent, event_child) VALUES (5, 6), (5, 7);
INSERT INTO event_event_category_links (event, event_category, group_name) VALUES
 (1, 1, 'Track'), (1, 2, 'Track'), (2, 1, 'Track'), (2, 4, 'Track'), (3, 1, 'Track'), (3, 5, 'Track'), (4, 3, 'Track'), (5, 1, 'Track'),
 (6, 4, 'Track'), (7, 2, 'Track'), (8, 3, 'Track'), (9, 2, 'Track');
INSERT INTO event_top_filter_links (event, top_filter) VALUES (1, 1), (2, 1), (3, 1), (4, 2), (5, 1), (6, 1), (7, 1), (8, 2), (9, 1);
INSERT INTO event_category_top_filter_links (event_category, top_filter) VALUES (1, 1), (2, 1), (3, 2), (4, 1), (5, 1);

INSERT INTO event_type_category (serial, name, picture_url, parent_ref, sort_order, top_filter_ref, section) VALUES
 (1, 'Speakers', 'http://localhost:8765/img/speakers.png', 0, 1, 1, 'People'),
 (2, 'Exhibitors', 'http://localhost:8765/img/exhibitors.png', 0, 2, 2, 'Companies'),
 (3, 'Keynote speakers', 'http://localhost:8765/img/keynote.png', 1, 1, 1, 'People');
INSERT INTO event_type (serial, original_serial, name, name_index, name_last, subtitle, description, picture_url, picture_big_url, top_filter_ref,
  venue_ref, sort_order, secret_word, event_type_category_ref, search, address, contact_email, email, phone, hashtag) VALUES
 (1, 'S1', 'Ada Moreau', 'M', 'Moreau', 'CTO, Northwind Labs', 'Ada builds offline-first apps.', 'http://localhost:8765/img/speaker1.png', 'http://localhost:8765/img/speaker1_big.png', 1, 2, 1, 'lantern', 3, 'ada moreau northwind', '', 'ada@localhost', 'ada@localhost', '+1 514 555 0111', '#ada'),
 (2, 'S2', 'Bruno Tanaka', 'T', 'Tanaka', 'Founder, Tideline', 'Bruno moderates the panels.', 'http://localhost:8765/img/speaker2.png', '', 1, 2, 2, 'harbor', 1, 'bruno tanaka tideline', '', 'bruno@localhost', 'bruno@localhost', '', ''),
 (3, 'S3', 'Chloe Nguyen', 'N', 'Nguyen', 'Data engineer, Quarry', 'Chloe works on large data stores.', 'http://localhost:8765/img/speaker3.png', '', 1, 3, 3, 'granite', 1, 'chloe nguyen quarry data', '', 'chloe@localhost', 'chloe@localhost', '', ''),
 (4, 'S4', 'Dev Okafor', 'O', 'Okafor', 'Partner, Brightfield', 'Dev advises start-ups.', 'http://localhost:8765/img/speaker4.png', '', 1, 3, 4, 'meadow', 1, 'dev okafor brightfield', '', 'dev@localhost', 'dev@localhost', '', ''),
 (5, 'X1', 'Northwind Labs', 'N', '', 'Booth 12', 'Sync engines for mobile apps.', 'http://localhost:8765/img/exhibitor1.png', '', 2, 1, 5, '', 2, 'northwind labs booth sync', 'Booth 12', 'hello@northwind.localhost', '', '+1 514 555 0112', ''),
 (6, 'X2', 'Quarry Data', 'Q', '', 'Booth 20', 'Managed databases.', 'http://localhost:8765/img/exhibitor2.png', '', 2, 1, 6, '', 2, 'quarry data booth databases', 'Booth 20', 'hello@quarry.localhost', '', '', '');
INSERT INTO event_type_event_type_category_links (event_type, event_type_category, group_name) VALUES
 (1, 1, ''), (1, 3, ''), (2, 1, ''), (3, 1, ''), (4, 1, ''), (5, 2, ''), (6, 2, '');
INSERT INTO event_event_type_links (event, event_type, entity_ref) VALUES
 (1, 1, 1), (1, 2, 2), (2, 1, 1), (2, 3, 1), (3, 3, 1), (6, 1, 1), (7, 4, 1), (9, 2, 2), (9, 3, 1), (9, 4, 1);
INSERT INTO event_type_event_type_links (event_type_parent, event_type_child) VALUES (5, 1), (6, 3);
INSERT INTO event_categories_types_link (event_category, event_type) VALUES (1, 1), (1, 3), (2, 4), (4, 1), (5, 3);

INSERT INTO sponsor (serial, title, logo_url, visit_url) VALUES
 (1, 'Northwind Labs', 'http://localhost:8765/img/sponsor1.png', 'http://localhost:8765/event/demo/sponsor/1'),
 (2, 'Quarry Data', 'http://localhost:8765/img/sponsor2.png', 'http://localhost:8765/event/demo/sponsor/2');
INSERT INTO sponsor_event_links (sponsor, event) VALUES (1, 1), (2, 1), (1, 2), (2, 3);

INSERT INTO data_extensions (serial_ref, table_name, key, value, title, subtitle, link, picture_url, sort_order, grouping) VALUES
 (1, 'e', 'description', 'The conference opens with a look at the year ahead.', 'About', '', '', '', 1, ''),
 (1, 'e', 'videos', 'http://localhost:8765/media/keynote.mp4', 'Keynote trailer', '', 'http://localhost:8765/media/keynote.mp4', 'http://localhost:8765/img/video1.png', 2, ''),
 (1, 'e', 'website', 'http://localhost:8765/event/demo/keynote', 'Keynote page', '', 'http://localhost:8765/event/demo/keynote', '', 3, ''),
 (1, 'e', 'feedback', '1', 'Rate this session', '', '', '', 4, ''),
 (2, 'e', 'description', 'A session running right now, with chat, polls and who''s here.', 'About', '', '', '', 1, ''),
 (2, 'e', 'feedback', '1', 'Rate this session', '', '', '', 2, ''),
 (2, 'e', 'documents', 'slides-offline.pdf', 'Slides', 'PDF', 'http://localhost:8765/media/slides-offline.pdf', '', 3, ''),
 (3, 'e', 'description', 'Patterns for storing and syncing data.', 'About', '', '', '', 1, ''),
 (3, 'e', 'feedback', '1', 'Rate this session', '', '', '', 2, ''),
 (3, 'e', 'music', 'http://localhost:8765/media/intro.mp3', 'Intro music', '', 'http://localhost:8765/media/intro.mp3', '', 3, ''),
 (6, 'e', 'feedback', '1', 'Rate this workshop', '', '', '', 1, ''),
 (8, 'e', 'videos', 'http://localhost:8765/media/party.mp4', 'Last year', '', 'http://localhost:8765/media/party.mp4', '', 1, ''),
 (1, 'event', 'videos', 'http://localhost:8765/media/keynote.mp4', 'Keynote trailer', '', 'http://localhost:8765/media/keynote.mp4', '', 1, ''),
 (3, 'event', 'music', 'http://localhost:8765/media/intro.mp3', 'Intro music', '', 'http://localhost:8765/media/intro.mp3', '', 1, ''),
 (8, 'event', 'videos', 'http://localhost:8765/media/party.mp4', 'Last year', '', 'http://localhost:8765/media/party.mp4', '', 1, ''),
 (1, 'et', 'description', 'Ada builds offline-first apps.', 'Biography', '', '', '', 1, ''),
 (1, 'et', 'position', 'CTO', '', '', '', '', 2, ''),
 (1, 'et', 'company', 'Northwind Labs', '', '', '', '', 3, ''),
 (1, 'et', 'email', 'ada@localhost', 'E-mail', '', 'mailto:ada@localhost', '', 4, ''),
 (1, 'et', 'twitter', '@ada', 'Twitter', '', 'http://localhost:8765/social/ada', '', 5, ''),
 (2, 'et', 'position', 'Founder', '', '', '', '', 1, ''),
 (2, 'et', 'company', 'Tideline', '', '', '', '', 2, ''),
 (3, 'et', 'position', 'Data engineer', '', '', '', '', 1, ''),
 (3, 'et', 'company', 'Quarry Data', '', '', '', '', 2, ''),
 (3, 'et', 'linkedin', 'chloe', 'LinkedIn', '', 'http://localhost:8765/social/chloe', '', 3, ''),
 (4, 'et', 'position', 'Partner', '', '', '', '', 1, ''),
 (4, 'et', 'company', 'Brightfield', '', '', '', '', 2, ''),
 (5, 'et', 'website', 'http://localhost:8765/event/demo/exhibitor/5', 'Website', '', 'http://localhost:8765/event/demo/exhibitor/5', '', 1, ''),
 (5, 'et', 'phone', '+1 514 555 0112', 'Phone', '', 'tel:+15145550112', '', 2, ''),
 (6, 'et', 'website', 'http://localhost:8765/event/demo/exhibitor/6', 'Website', '', 'http://localhost:8765/event/demo/exhibitor/6', '', 1, ''),
 (1, 'v', 'description', 'The main building of the conference.', 'About', '', '', '', 1, ''),
 (1, 'v', 'phone', '+1 514 555 0100', 'Phone', '', 'tel:+15145550100', '', 2, ''),
 (5, 'v', 'description', 'Networking evening by the river.', 'About', '', '', '', 1, ''),
 (0, 'do', 'faq', 'Badges are picked up at the entrance.', 'Where do I get my badge?', 'Practical', '', '', 1, 'Practical'),
 (0, 'do', 'faq', 'Wi-Fi network DemoConf, no password.', 'Is there Wi-Fi?', 'Practical', '', '', 2, 'Practical'),
 (0, 'do', 'transport', 'Metro Place-d''Armes, exit 1.', 'Metro', 'Getting there', '', '', 1, 'Getting there'),
 (0, 'do', 'transport', 'Parking under the Convention Centre.', 'Parking', 'Getting there', '', '', 2, 'Getting there');

INSERT INTO action_sections (serial, name, sort_order) VALUES (1, 'Media', 1), (2, 'Useful', 2), (3, 'App', 3);
INSERT INTO action_links (serial, title, picture_url_android, action_type, action_value, parent_ref, navigation_page_ref, action_sections_ref, sort_order, platform) VALUES
 (1, 'Welcome', 'http://localhost:8765/img/banner.png', 'banner', 'http://localhost:8765/event/demo/about', 0, 1, 1, 1, 'all'),
 (2, 'Photos', 'http://localhost:8765/img/tile_gallery.png', 'gallerypreview', '', 0, 1, 1, 2, 'all'),
 (3, 'Photo wall', 'http://localhost:8765/img/tile_gallery.png', 'lxpgallery', '', 0, 1, 1, 3, 'all'),
 (4, 'Post a photo', 'http://localhost:8765/img/tile_camera.png', 'lxppostphoto', '', 0, 1, 1, 4, 'all'),
 (5, 'Trailer', 'http://localhost:8765/img/tile_video.png', 'youtube', 'http://localhost:8765/media/keynote.mp4', 0, 1, 1, 5, 'all'),
 (6, 'Slideshow', 'http://localhost:8765/img/tile_slides.png', 'slideshow', '', 0, 1, 1, 6, 'all'),
 (7, 'News', 'http://localhost:8765/img/tile_rss.png', 'rss', 'http://localhost:8765/api.php?method=rss_stories&cid=demo&pid=demo-event&version=1.0&type=default', 0, 1, 1, 7, 'all'),
 (8, 'Website', 'http://localhost:8765/img/tile_web.png', 'website', 'http://localhost:8765/event/demo/about', 0, 1, 2, 1, 'all'),
 (9, 'House rules', 'http://localhost:8765/img/tile_html.png', 'html', '<h1>House rules</h1><p>Be kind.</p>', 0, 1, 2, 2, 'all'),
 (10, 'Floor plan (PDF)', 'http://localhost:8765/img/tile_pdf.png', 'pdf', 'http://localhost:8765/media/floorplan.pdf', 0, 1, 2, 3, 'all'),
 (11, 'Contact us', 'http://localhost:8765/img/tile_mail.png', 'email', '{"email":"info@localhost","subject":"Question","body":"Hello"}', 0, 1, 2, 4, 'all'),
 (12, 'FAQ', 'http://localhost:8765/img/tile_faq.png', 'data_extension', 'faq', 0, 1, 2, 5, 'all'),
 (13, 'More', 'http://localhost:8765/img/tile_more.png', 'subgroup', '', 0, 1, 2, 6, 'all'),
 (14, 'Getting there', 'http://localhost:8765/img/tile_map.png', 'data_extension', 'transport', 13, 1, 2, 1, 'all'),
 (15, 'About', 'http://localhost:8765/img/tile_about.png', 'aboutus', '', 13, 1, 2, 2, 'all'),
 (16, 'Notifications', 'http://localhost:8765/img/tile_push.png', 'uainbox', '', 0, 1, 3, 1, 'all'),
 (17, 'Preferences', 'http://localhost:8765/img/tile_prefs.png', 'app_preferences', '', 0, 1, 3, 2, 'all'),
 (18, 'Rate this app', 'http://localhost:8765/img/tile_rate.png', 'rate_this_app', '', 0, 1, 3, 3, 'all'),
 (19, 'Tell a friend', 'http://localhost:8765/img/tile_share.png', 'tell_a_friend', '', 0, 1, 3, 4, 'all'),
 (20, 'Send feedback', 'http://localhost:8765/img/tile_mail.png', 'send_feedback', '', 0, 1, 3, 5, 'all'),
 (21, 'No analytics', 'http://localhost:8765/img/tile_prefs.png', 'disable_google_analytics', '', 0, 1, 3, 6, 'all'),
 (22, 'Row', '', 'row', '', 0, 1, 3, 7, 'all'),
 (23, 'Left', 'http://localhost:8765/img/tile_web.png', 'website', 'http://localhost:8765/event/demo/left', 22, 1, 3, 1, 'all'),
 (24, 'Right', 'http://localhost:8765/img/tile_web.png', 'website', 'http://localhost:8765/event/demo/right', 22, 1, 3, 2, 'all'),
 (25, 'Column', '', 'column', '', 0, 1, 3, 8, 'all'),
 (26, 'Blank', '', 'blank', '', 25, 1, 3, 1, 'all'),
 (27, 'Photo frame', 'http://localhost:8765/img/tile_camera.png', 'photocreation', '', 0, 1, 1, 8, 'all'),
 (28, 'Instagram', 'http://localhost:8765/img/tile_gallery.png', 'instagram_photo_gallery', 'demo', 0, 1, 1, 9, 'all'),
 (29, 'Flickr', 'http://localhost:8765/img/tile_gallery.png', 'flickr_photo_gallery', 'demo', 0, 1, 1, 10, 'all'),
 (30, 'Flickr set', 'http://localhost:8765/img/tile_gallery.png', 'flickr_set_photo_gallery', 'demo', 0, 1, 1, 11, 'all'),
 (31, 'Flickr upload', 'http://localhost:8765/img/tile_camera.png', 'flickr_post_photo', '', 0, 1, 1, 12, 'all'),
 (32, 'Augmented reality', 'http://localhost:8765/img/tile_ar.png', 'aurasma', '', 0, 1, 1, 13, 'all'),
 (33, 'Group chat', 'http://localhost:8765/img/tile_chat.png', 'groupme', '', 0, 1, 3, 9, 'all');

INSERT INTO advertising_banners (serial, ad_type, text, sponsor, link_url, time_start, time_stop, gps_lat, gps_long, picture_url, discover_size, discover_sort_order, countdown_to_time, countdown_disable_time) VALUES
 (1, 'advertising', 'Visit Northwind Labs at booth 12', 'Northwind Labs', 'http://localhost:8765/event/demo/sponsor/1', datetime('now','-1 day'), datetime('now','+7 days'), 45.5040, -73.5610, 'http://localhost:8765/img/ad1.png', 2, 1, '', ''),
 (2, 'advertising', 'Quarry Data: managed databases', 'Quarry Data', 'http://localhost:8765/event/demo/sponsor/2', datetime('now','-1 day'), datetime('now','+7 days'), 0, 0, 'http://localhost:8765/img/ad2.png', 1, 2, '', ''),
 (3, 'countdown', 'Networking evening starts in', 'Demo Conference', '', datetime('now','-1 day'), datetime('now','+7 days'), 0, 0, 'http://localhost:8765/img/countdown.png', 2, 3, datetime('now','-5 hours','start of day','+1 day','+18 hours'), datetime('now','-5 hours','start of day','+1 day','+22 hours'));
INSERT INTO advertising_links (serial_ref, page) VALUES (1, 'schedule'), (2, 'schedule'), (1, 'index'), (3, 'discover');

INSERT INTO quiz (serial, name, picture_url, description, sort_order, show_answer, display_score_throughout, display_score_before_submit,
  display_score_percent, submit_number_times, review_correct_answers, submission_message_title, submission_message_subtitle, submission_fields,
  submission_phone_subtitle, submission_terms, submission_url, submission_button_title, score_message, add_to_mailing_list) VALUES
 (1, 'Conference trivia', 'http://localhost:8765/img/quiz1.png', 'How well do you know the conference?', 1, 1, 1, 1, 1, 3, 1, 'Well done', 'Send your score to enter the draw', 'name,email,phone', 'Optional', 'By submitting you accept the rules.', 'http://localhost:8765/api.php?method=quiz_submit', 'Submit', 'You scored %d', 'Send me news by email'),
 (2, 'Data basics', 'http://localhost:8765/img/quiz2.png', 'A short quiz about data.', 2, 0, 0, 1, 0, 1, 0, 'Thanks', '', 'name,email', '', '', 'http://localhost:8765/api.php?method=quiz_submit', 'Submit', 'Score: %d', '');
INSERT INTO quiz_question (serial, quiz_ref, name, picture_url, media_link, answer_explanation, sort_order) VALUES
 (1, 1, 'In which city is the conference?', '', '', 'It is held in Montreal.', 1),
 (2, 1, 'Where is the networking evening?', '', '', 'At the Old Port Pavilion.', 2),
 (3, 2, 'Which one is a database?', '', '', 'SQLite is a database.', 1),
 (4, 2, 'What does a changelist carry?', '', '', 'SQL statements.', 2);
INSERT INTO quiz_answer (serial, quiz_question_ref, name, correct, sort_order) VALUES
 (1, 1, 'Montreal', 1, 1), (2, 1, 'Quebec City', 0, 2), (3, 1, 'Toronto', 0, 3),
 (4, 2, 'Food Court', 0, 1), (5, 2, 'Old Port Pavilion', 1, 2),
 (6, 3, 'SQLite', 1, 1), (7, 3, 'HTTP', 0, 2),
 (8, 4, 'SQL statements', 1, 1), (9, 4, 'Images', 0, 2);

INSERT INTO feedback_question (serial, title, options, hint, type, required) VALUES
 (1, 'How would you rate this session?', '{"max":5}', '1 = poor, 5 = great', 'number', 1),
 (2, 'Was the speaker clear?', '{"choices":["Yes","Somewhat","No"]}', '', 'multi', 1),
 (3, 'Would you recommend it?', '', '', 'yesno', 0),
 (4, 'How do you like the app?', '{"max":10,"resolution":1}', '', 'slider', 1),
 (5, 'What should we add?', '', 'Your ideas', 'description', 0);
INSERT INTO feedback_set (set_id, feedback_question_ref, sort_order) VALUES (1, 1, 1), (1, 2, 2), (1, 3, 3), (2, 4, 1), (2, 5, 2);
-- the countdown banner's picture as a blob: CountdownBanner draws the "picture" column
UPDATE advertising_banners SET picture = X'89504E470D0A1A0A0000000D49484452000000400000001008020000002985EE7E0000003749444154789CEDCF5109000008C4D04B6210239ADA107E0C61B0006FA99ED7051738400B1CA0050ED00207688103B4C0015AE0002D38B6DB75882EBC37B2000000000049454E44AE426082' WHERE ad_type = 'countdown';
-- index categories show without a top filter (the category list asks for none by default)
UPDATE event_type_category SET top_filter_ref = NULL;
-- the Convention Centre's web link, shown in its details
INSERT INTO data_extensions (serial_ref, table_name, key, value, title, subtitle, link, picture_url, sort_order, grouping) VALUES
 (1, 'v', 'website', 'http://localhost:8765/event/demo/venue', 'Website', '', 'http://localhost:8765/event/demo/venue', '', 3, '');
INSERT INTO details_display (type, sort_order, header_title, style, data_extension_key, options, access_restriction, editable, hidden) VALUES
 ('venue', 10, 'Website', 'action_web', 'website', '', '', 0, 0), ('venue', 11, 'Events here', 'schedule', '', '', '', 0, 0);
-- an index entry's details list its sessions
INSERT INTO details_display (type, sort_order, header_title, style, data_extension_key, options, access_restriction, editable, hidden) VALUES
 ('index', 15, 'Sessions', 'schedule', '', '', '', 0, 0);
-- a venue without coordinates in the Downtown region, and a venue category with no venues
INSERT INTO venue (serial, original_serial, name, name_index, subtitle, title, description, venue_category_ref, venue_main_ref, parent_ref, top_filter_ref, search, sort_order) VALUES
 (6, 'V6', 'Online stage', 'O', 'Streamed talks', 'Online stage', 'Talks streamed from the studio.', 1, 0, 0, 1, 'online stage', 6);
INSERT INTO venue_venue_category_links (venue, venue_category) VALUES (6, 1);
INSERT INTO venue_map_region_links (venue, map_region) VALUES (6, 1);
INSERT INTO venue_category (serial, name, picture_url, pin_picture_url, parent_ref, sort_order, top_filter_ref) VALUES
 (4, 'Parking', 'http://localhost:8765/img/parking.png', '', 0, 4, 1);
-- schedule rows open the event's own details page (not its first speaker's)
INSERT INTO settings_kv (key, value, default_value) VALUES ('CONFIG_force_detail_event_view', '1', '0');
-- quiz score messages are JSON keyed by inclusive percent ranges (Quiz.getScoreMessage)
UPDATE quiz SET score_message = '{"0-49":"Keep trying","50-100":"Well played"}';
-- a web page tab showing the bundled page assets/html/venue_guide.html
INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order, navigation_section_ref) VALUES
 (140, 'Venue guide', 'nav_web', 'WebView_Activity', '{"bundle_filename":"venue_guide"}', 'android', 15, 4);
-- the videos tab reads the backend's video feed (as a feed:// link); a YouTube quick-play tile
UPDATE navigation SET options = '{"rss_url":"feed://localhost:8765/media/videos.rss"}' WHERE serial = 45;
INSERT INTO action_links (serial, title, picture_url_android, action_type, action_value, parent_ref, navigation_page_ref, action_sections_ref, sort_order, platform) VALUES
 (140, 'Keynote on YouTube', 'http://localhost:8765/img/tile_video.png', 'youtube', 'https://www.youtube.com/watch?v=KeynoteDemo', 0, 1, 1, 14, 'all');

-- a passcode for the second event, read from the open event's settings in the picker
INSERT INTO settings_kv (key, value, default_value) VALUES ('PASSCODE_demo-expo', 'expo26', '');
-- a tile of a type the app does not know
INSERT INTO action_links (serial, title, picture_url_android, action_type, action_value, parent_ref, navigation_page_ref, action_sections_ref, sort_order, platform) VALUES
 (34, 'Hologram', '', 'hologram', '', 0, 1, 3, 10, 'all');
-- group_event is a group id, empty when the session is not repeated (a details page lists its group's times)
UPDATE event SET group_event = '' WHERE group_event = 0;
-- the Facebook application id the share action opens its session with
INSERT INTO settings_kv (key, value, default_value) VALUES ('AUTH_facebook_app_id', '100000000000001', '');
-- the LinkedIn consumer the share action signs its requests with
INSERT INTO settings_kv (key, value, default_value) VALUES ('AUTH_linkedin_key', 'demo-linkedin-key', ''), ('AUTH_linkedin_secret', 'demo-linkedin-secret', '');

-- note tabs name the details_display_type values the content rows carry
UPDATE settings_kv SET value = '[{"tab_name":"Schedule","sql_table":"event","type":"event"},{"tab_name":"Speakers","sql_table":"event_type","type":"index"},{"tab_name":"Attendees","sql_table":"attendee","type":"attendee"},{"tab_name":"Venues","sql_table":"venue","type":"venue"}]' WHERE key = 'CONFIG_note_tabs';
-- banner ads over the schedule (ad_type 'banner'), a wide picture (the countdown's) as the blob, kept off Discover
INSERT INTO advertising_banners (serial, ad_type, text, sponsor, link_url, time_start, time_stop, picture_url, discover_size) VALUES
 (140, 'banner', 'Northwind Labs at booth 12', 'Northwind Labs', 'http://localhost:8765/event/demo/sponsor/1', datetime('now','-1 day'), datetime('now','+7 days'), '', -1),
 (141, 'banner', 'Quarry Data: managed databases', 'Quarry Data', 'http://localhost:8765/event/demo/sponsor/2', datetime('now','-1 day'), datetime('now','+7 days'), '', -1);
UPDATE advertising_banners SET picture = (SELECT picture FROM advertising_banners WHERE ad_type = 'countdown') WHERE ad_type = 'banner';
-- the app slider's max counts 0.05 steps; 200 gives the 0-10 scale its resolution 1 needs
UPDATE feedback_question SET options = '{"max":200,"resolution":1}' WHERE serial = 4;
-- a lead's page (type lg): the editable name header and company
INSERT INTO details_display (type, sort_order, header_title, style, data_extension_key, options, access_restriction, editable, hidden) VALUES
 ('lg', 1, '', 'header', '', '', '', 1, 0), ('lg', 2, 'Company', 'single_line', 'company', '', '', 1, 0);

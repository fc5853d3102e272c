-- Stand-in for the app's backend (see stubs/backend): the backend's own state database, with the
-- seed rows it starts from (users, the event catalog, picker banners, live polls, ticket counts).
-- Everything the app sends later is kept here too.
CREATE TABLE kv (key TEXT PRIMARY KEY, value TEXT);
CREATE TABLE seq (id INTEGER PRIMARY KEY AUTOINCREMENT, at TEXT);
CREATE TABLE users (id INTEGER PRIMARY KEY, username TEXT UNIQUE, password TEXT, permissions TEXT, roles TEXT, secret TEXT,
  populated INTEGER, share_my_schedule INTEGER, fb_id TEXT, sso_id TEXT, li_id TEXT DEFAULT '');
CREATE TABLE tokens (token TEXT PRIMARY KEY, refresh TEXT, user_id INTEGER, pid TEXT, expires INTEGER);
CREATE TABLE catalog (pid TEXT PRIMARY KEY, title TEXT, active INTEGER, start_days INTEGER, days INTEGER, city TEXT, country TEXT,
  gps_lat TEXT, gps_lng TEXT, image TEXT, description TEXT, website TEXT, thumb_image TEXT, venue TEXT, original_id TEXT,
  original_code TEXT, registration_url TEXT, store_link TEXT, category INTEGER, featured INTEGER, sort_order INTEGER);
CREATE TABLE catalog_category (cat_id INTEGER PRIMARY KEY, title TEXT, thumb_image TEXT);
CREATE TABLE picker_banner (img_url TEXT, action_link TEXT, sort_order INTEGER);
CREATE TABLE my_events (user_id INTEGER, pid TEXT, PRIMARY KEY (user_id, pid));
CREATE TABLE content_change (pid TEXT, version INTEGER, full INTEGER, sql TEXT, PRIMARY KEY (pid, version));
CREATE TABLE attendee_change (pid TEXT, version INTEGER, sql TEXT, PRIMARY KEY (pid, version));
CREATE TABLE favorites (user_id INTEGER, pid TEXT, list TEXT, object_id TEXT, value INTEGER, timestamp TEXT, version INTEGER,
  PRIMARY KEY (user_id, pid, list, object_id));
CREATE TABLE notes (user_id INTEGER, pid TEXT, list TEXT, object_id TEXT, note TEXT, timestamp TEXT, active INTEGER, version INTEGER,
  PRIMARY KEY (user_id, pid, list, object_id));
CREATE TABLE feedback (user_id INTEGER, pid TEXT, list TEXT, object_id TEXT, question_id TEXT, value TEXT, timestamp TEXT, version INTEGER,
  PRIMARY KEY (user_id, pid, list, object_id, question_id));
CREATE TABLE feedback_post (id INTEGER PRIMARY KEY, pid TEXT, object_id TEXT, device TEXT, data TEXT);
CREATE TABLE messages (version INTEGER PRIMARY KEY, pid TEXT, sender_id INTEGER, recipient_id INTEGER, message TEXT, timestamp TEXT, uuid TEXT UNIQUE);
CREATE TABLE emails (id INTEGER PRIMARY KEY, pid TEXT, sender_id INTEGER, recipient_id INTEGER, subject TEXT, message TEXT, sent TEXT);
CREATE TABLE stream (version INTEGER PRIMARY KEY, pid TEXT, stream_id TEXT, uuid TEXT UNIQUE, sender_id INTEGER, stream_type TEXT,
  message TEXT, timestamp TEXT, parent_uuid TEXT, status TEXT, visible INTEGER);
CREATE TABLE polls (id INTEGER PRIMARY KEY, pid TEXT, session_id TEXT, question TEXT, type TEXT, options TEXT, added TEXT, open TEXT,
  closed TEXT, active INTEGER, version INTEGER);
CREATE TABLE poll_answers (poll_id INTEGER, user_id INTEGER, answers TEXT, version INTEGER, PRIMARY KEY (poll_id, user_id));
CREATE TABLE radar (pid TEXT, session_id TEXT, user_id INTEGER, modified TEXT, active INTEGER, views INTEGER DEFAULT 0,
  PRIMARY KEY (pid, session_id, user_id));
CREATE TABLE game_connection (pid TEXT, user_id INTEGER, other_id INTEGER, at TEXT, PRIMARY KEY (pid, user_id, other_id));
CREATE TABLE game_penalty (pid TEXT, user_id INTEGER, action TEXT, at TEXT);
CREATE TABLE photos (id INTEGER PRIMARY KEY, cid TEXT, pid TEXT, title TEXT, email TEXT, author TEXT, user_id TEXT, image BLOB, created TEXT);
CREATE TABLE ratings (photo_id INTEGER, user_id TEXT, rating INTEGER, PRIMARY KEY (photo_id, user_id));
CREATE TABLE comments (photo_id INTEGER, text TEXT);
CREATE TABLE quiz_submission (id INTEGER PRIMARY KEY, pid TEXT, quiz_id TEXT, user_name TEXT, email TEXT, phone TEXT, device TEXT,
  subscribe INTEGER, answers TEXT, score INTEGER);
CREATE TABLE tickets (eventbrite_id TEXT PRIMARY KEY, quantity_sold INTEGER, quantity_total INTEGER);
CREATE TABLE registration (user_id INTEGER, pid TEXT, session TEXT, PRIMARY KEY (user_id, pid, session));

-- app_version is the latest published versionCode (the app's is 1): raise it to offer an update.
INSERT INTO kv (key, value) VALUES ('app_version', '1'), ('app_title', 'A new version is available'),
 ('app_description', 'This version adds live polls.'), ('token_seconds', '3600'), ('seats_per_session', '30');
INSERT INTO users (id, username, password, permissions, roles, secret, populated, share_my_schedule, fb_id, sso_id) VALUES
 (1, 'alice', 'alice123', '{"attendee.list":1,"attendee.messaging.instant":1,"attendee.messaging.email":1,"exhibitor.leadgen":1,"attendee.stream":1,"attendee.polls":1,"media.video":1}', '["attendee","speaker"]', 'apple', 1, 1, '1001', ''),
 (2, 'bob', 'bob123', '{"attendee.list":1,"attendee.messaging.instant":1,"attendee.messaging.email":1,"attendee.stream":1,"attendee.polls":1}', '["attendee"]', 'banana', 1, 1, '1002', ''),
 (3, 'carla', 'carla123', '{"attendee.list":1,"attendee.stream":1}', '["attendee"]', 'cherry', 1, 0, '1003', ''),
 (4, 'dan', 'dan123', '{}', '[]', 'damson', 0, 0, '', ''),
 (5, 'eve', 'eve123', '{"attendee.list":1,"exhibitor.leadgen":1,"attendee.messaging.instant":1}', '["exhibitor"]', 'elder', 1, 0, '1005', '');
INSERT INTO catalog (pid, title, active, start_days, days, city, country, gps_lat, gps_lng, image, description, website, thumb_image,
  venue, original_id, original_code, registration_url, store_link, category, featured, sort_order) VALUES
 ('demo-event', 'Demo Conference', 1, 0, 2, 'Montreal', 'Canada', '45.5040', '-73.5610', 'http://localhost:8765/img/pid_demo-event.png',
  'Two days of talks, workshops and networking.', 'http://localhost:8765/event/demo/about', 'http://localhost:8765/img/pid_demo-event_thumb.png',
  'Convention Centre', '101', 'DEMO2026', 'http://localhost:8765/event/demo/register', '', 1, 1, 1),
 ('demo-expo', 'Demo Expo', 1, 0, 2, 'Toronto', 'Canada', '43.6428', '-79.3859', 'http://localhost:8765/img/pid_demo-expo.png',
  'A small trade show.', 'http://localhost:8765/event/demo/expo', 'http://localhost:8765/img/pid_demo-expo_thumb.png',
  'Expo Halls', '102', 'EXPO2026', '', '', 2, 0, 2);
INSERT INTO catalog_category (cat_id, title, thumb_image) VALUES (1, 'Conferences', 'http://localhost:8765/img/cat_conf.png'),
 (2, 'Trade shows', 'http://localhost:8765/img/cat_expo.png');
INSERT INTO picker_banner (img_url, action_link, sort_order) VALUES
 ('http://localhost:8765/img/picker_banner1.png', 'http://localhost:8765/event/demo/about', 1),
 ('http://localhost:8765/img/picker_banner2.png', 'http://localhost:8765/event/demo/expo', 2);
INSERT INTO my_events (user_id, pid) VALUES (1, 'demo-event'), (2, 'demo-event'), (2, 'demo-expo'), (3, 'demo-expo');
INSERT INTO polls (id, pid, session_id, question, type, options, added, open, closed, active, version) VALUES
 (1, 'demo-event', 'event:::2', 'Do you build offline-first apps?', 'single', '["Yes","No","Not yet"]', strftime('%Y-%m-%dT%H:%M:%SZ','now','-20 minutes'), strftime('%Y-%m-%dT%H:%M:%SZ','now','-20 minutes'), '', 1, 0),
 (2, 'demo-event', 'event:::2', 'Which stores do you use?', 'multi', '["SQLite","Files","Cloud"]', strftime('%Y-%m-%dT%H:%M:%SZ','now','-10 minutes'), strftime('%Y-%m-%dT%H:%M:%SZ','now','-10 minutes'), '', 1, 0),
 (3, 'demo-event', 'event:::1', 'Was the keynote useful?', 'single', '["Yes","No"]', strftime('%Y-%m-%dT%H:%M:%SZ','now','-1 day'), strftime('%Y-%m-%dT%H:%M:%SZ','now','-1 day'), strftime('%Y-%m-%dT%H:%M:%SZ','now','-1 hours'), 1, 0),
 (4, 'demo-expo', 'event:::2', 'Would you use a parcel robot?', 'single', '["Yes","No"]', strftime('%Y-%m-%dT%H:%M:%SZ','now','-5 minutes'), strftime('%Y-%m-%dT%H:%M:%SZ','now','-5 minutes'), '', 1, 0);
INSERT INTO tickets (eventbrite_id, quantity_sold, quantity_total) VALUES ('EB100', 120, 200), ('EB200', 50, 50), ('EB600', 12, 20), ('EB800', 80, 150);
INSERT INTO photos (id, cid, pid, title, email, author, user_id, image, created) VALUES
 (1, 'demo', 'demo-event', 'Registration desk', 'alice@localhost', 'Alice', 'seed', NULL, datetime('now','-2 hours')),
 (2, 'demo', 'demo-event', 'Keynote crowd', 'bob@localhost', 'Bob', 'seed', NULL, datetime('now','-1 hours')),
 (3, 'demo', 'demo-expo', 'Robot demo', 'carla@localhost', 'Carla', 'seed', NULL, datetime('now','-30 minutes'));
INSERT INTO ratings (photo_id, user_id, rating) VALUES (1, 'seed', 4), (2, 'seed', 5);
INSERT INTO comments (photo_id, text) VALUES (2, 'Great talk');
-- social network ids in the form the app sends them (FacebookApi's "fb:::" prefix)
UPDATE users SET fb_id = 'fb:::' || fb_id WHERE fb_id <> '';
-- ice-breaker players already in the game at the demo event
INSERT INTO game_connection (pid, user_id, other_id, at) VALUES ('demo-event', 2, 3, datetime('now', '-1 hours')), ('demo-event', 2, 5, datetime('now', '-1 hours')),
 ('demo-event', 3, 5, datetime('now', '-1 hours'));
INSERT INTO game_penalty (pid, user_id, action, at) VALUES ('demo-event', 3, 'user_penalty', datetime('now', '-1 hours'));
-- sessions whose feedback alice owes (question -1 is the required flag, value 0 = pending); seq takes their version 1
INSERT INTO seq (at) VALUES (datetime('now'));
INSERT INTO feedback (user_id, pid, list, object_id, question_id, value, timestamp, version) VALUES
 (1, 'demo-event', 'schedule_list', '1', '-1', '0', strftime('%Y-%m-%dT%H:%M:%SZ','now','-1 day'), 1),
 (1, 'demo-event', 'schedule_list', '3', '-1', '0', strftime('%Y-%m-%dT%H:%M:%SZ','now','-1 day'), 1);
-- the LinkedIn stand-in's members (ids in the form the app sends them), its tokens and the shares posted
UPDATE users SET li_id = 'li:::' || (2000 + id) WHERE id IN (1, 2, 3);
CREATE TABLE li_tokens (token TEXT PRIMARY KEY, secret TEXT, kind TEXT, callback TEXT, verifier TEXT, user_id INTEGER);
CREATE TABLE li_shares (id INTEGER PRIMARY KEY, user_id INTEGER, comment TEXT, title TEXT, description TEXT, url TEXT, image_url TEXT, visibility TEXT);
-- the messages members send through the LinkedIn stand-in
CREATE TABLE li_messages (id INTEGER PRIMARY KEY, sender_id INTEGER, recipients TEXT, subject TEXT, body TEXT);

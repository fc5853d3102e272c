-- Stand-in content for the app's backend (see stubs/backend): the attendee list database the
-- backend builds per event and serves to logged-in users (attached by the app as "attendees").
-- Attendee serials are the user ids of server.sql.
CREATE TABLE info (key TEXT PRIMARY KEY, value TEXT);
CREATE TABLE attendee (serial INTEGER PRIMARY KEY, first_name TEXT, last_name TEXT, picture_url TEXT, picture_big_url TEXT, subtitle TEXT,
  active INTEGER DEFAULT 1, sort_order INTEGER, search TEXT, details_display_type TEXT DEFAULT 'attendee', attendee_top_filter_ref INTEGER);
CREATE TABLE attendee_category (serial INTEGER PRIMARY KEY, title TEXT, picture_url TEXT, active INTEGER DEFAULT 1, sort_order INTEGER);
CREATE TABLE attendee_category_links (attendee INTEGER, category INTEGER);
CREATE TABLE attendee_top_filter (uid INTEGER);
CREATE TABLE data_extensions (serial_ref INTEGER, table_name TEXT DEFAULT 'a', key TEXT, value TEXT, title TEXT,
  subtitle TEXT, link TEXT, picture_url TEXT, sort_order INTEGER, grouping TEXT, UNIQUE(serial_ref, key));
INSERT INTO info (key, value) VALUES ('version', '1');
INSERT INTO attendee (serial, first_name, last_name, picture_url, subtitle, sort_order, search, attendee_top_filter_ref) VALUES
 (1, 'Alice', 'Martin', 'http://localhost:8765/img/att1.png', 'Developer, Northwind Labs', 1, 'alice martin northwind developer', 0),
 (2, 'Bob', 'Singh', 'http://localhost:8765/img/att2.png', 'Sales, Quarry Data', 2, 'bob singh quarry sales', 0),
 (3, 'Carla', 'Rossi', 'http://localhost:8765/img/att3.png', 'Designer, Tideline', 3, 'carla rossi tideline designer', 0),
 (4, 'Dan', 'Kowalski', 'http://localhost:8765/img/att4.png', 'Student', 4, 'dan kowalski student', 0),
 (5, 'Eve', 'Laurent', 'http://localhost:8765/img/att5.png', 'Exhibitor, Northwind Labs', 5, 'eve laurent northwind exhibitor', 0);
INSERT INTO attendee_category (serial, title, picture_url, sort_order) VALUES (1, 'Developers', '', 1), (2, 'Business', '', 2), (3, 'Exhibitors', '', 3);
INSERT INTO attendee_category_links (attendee, category) VALUES (1, 1), (2, 2), (3, 1), (4, 1), (5, 3);
INSERT INTO attendee_top_filter (uid) VALUES (0);
INSERT INTO data_extensions (serial_ref, key, value, title, sort_order) VALUES
 (1, 'first_name', 'Alice', 'First name', 1), (1, 'last_name', 'Martin', 'Last name', 2), (1, 'position', 'Developer', 'Position', 3), (1, 'company', 'Northwind Labs', 'Company', 4),
 (1, 'allow_email', '1', '', 5), (1, 'allow_instant', '1', '', 6), (1, 'has_email', '1', '', 7), (1, 'badge_code_clear', 'B001', '', 8), (1, 'registration_code', 'R001', '', 9),
 (2, 'first_name', 'Bob', 'First name', 1), (2, 'last_name', 'Singh', 'Last name', 2), (2, 'position', 'Sales', 'Position', 3), (2, 'company', 'Quarry Data', 'Company', 4),
 (2, 'allow_email', '1', '', 5), (2, 'allow_instant', '1', '', 6), (2, 'has_email', '1', '', 7), (2, 'badge_code_clear', 'B002', '', 8), (2, 'registration_code', 'R002', '', 9),
 (3, 'first_name', 'Carla', 'First name', 1), (3, 'last_name', 'Rossi', 'Last name', 2), (3, 'position', 'Designer', 'Position', 3), (3, 'company', 'Tideline', 'Company', 4),
 (3, 'allow_email', '0', '', 5), (3, 'allow_instant', '1', '', 6), (3, 'has_email', '1', '', 7), (3, 'badge_code_clear', 'B003', '', 8), (3, 'registration_code', 'R003', '', 9),
 (4, 'first_name', 'Dan', 'First name', 1), (4, 'last_name', 'Kowalski', 'Last name', 2), (4, 'allow_email', '1', '', 5), (4, 'allow_instant', '0', '', 6), (4, 'has_email', '0', '', 7),
 (4, 'badge_code_clear', 'B004', '', 8), (4, 'registration_code', 'R004', '', 9),
 (5, 'first_name', 'Eve', 'First name', 1), (5, 'last_name', 'Laurent', 'Last name', 2), (5, 'company', 'Northwind Labs', 'Company', 4), (5, 'allow_email', '1', '', 5),
 (5, 'allow_instant', '1', '', 6), (5, 'has_email', '1', '', 7), (5, 'badge_code_clear', 'B005', '', 8), (5, 'registration_code', 'R005', '', 9);
-- a profile value row shows its title in place of the value (DataExtensionAdapter), so values carry no title
UPDATE data_extensions SET title = '';

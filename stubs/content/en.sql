-- Sample content (English) for the question database.
CREATE TABLE categories (id INTEGER PRIMARY KEY, code TEXT, name TEXT, parent INTEGER NULL, locked INTEGER, categorygroup INTEGER, sortorder INTEGER);
CREATE TABLE category_groups (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE category_usergroup (category_id INTEGER, usergroup_id INTEGER);
CREATE TABLE questions (id INTEGER PRIMARY KEY, code TEXT, text TEXT, correct TEXT, incorrect0 TEXT, incorrect1 TEXT, incorrect2 TEXT, explanation TEXT, reference TEXT, attachments TEXT NOT NULL, category INTEGER);
CREATE TABLE attachments (id INTEGER PRIMARY KEY, filename TEXT, explanation INTEGER);

INSERT INTO categories VALUES (1, '010', 'Air law', NULL, 0, 0, 1);
INSERT INTO categories VALUES (11, '01', 'Rules and definitions', 1, 0, 0, 1);
INSERT INTO categories VALUES (12, '02', 'Airspace', 1, 0, 0, 2);
INSERT INTO categories VALUES (2, '050', 'Meteorology', NULL, 0, 1, 2);
INSERT INTO categories VALUES (3, '061', 'Navigation', NULL, 0, 1, 3);
INSERT INTO categories VALUES (31, '01', 'Charts', 3, 0, 0, 1);
INSERT INTO categories VALUES (4, '020', 'Aircraft general knowledge', NULL, 1, 0, 4);
INSERT INTO categories VALUES (5, '090', 'Radiotelephony', NULL, 0, 0, 5);

INSERT INTO category_groups VALUES (1, 'Weather and navigation');

INSERT INTO category_usergroup VALUES (5, 1);

INSERT INTO attachments VALUES (1, 'fig1.png', 0);
INSERT INTO attachments VALUES (2, 'fig2.png', 1);
INSERT INTO attachments VALUES (3, 'fig3.png', 0);

INSERT INTO questions VALUES (101, '01', 'See figure 1. What does a horizontal red square panel with yellow diagonals in the signal area of an aerodrome mean?',
  'Landings are prohibited', 'Gliders are in operation', 'Use hard surfaces only', 'Take special precautions when approaching to land',
  'Under SERA a red panel with two yellow diagonals means that landings are prohibited (see figure 2).', '010 01 01', '1,2', 1);
INSERT INTO questions VALUES (102, '02', 'Which ICAO annex contains the Rules of the Air?',
  'Annex 2', 'Annex 1', 'Annex 6', 'Annex 11',
  'Annex 2 contains the Rules of the Air, while Annex 1 covers personnel licensing and Annex 11 air traffic services.', '010 01 02', '', 1);
INSERT INTO questions VALUES (111, '11', 'Two aeroplanes are converging at approximately the same level. Which one shall give way?',
  'The one that has the other on its right', 'The one that has the other on its left', 'The faster one', 'The higher one',
  'The aircraft that has the other on its right shall give way.', '010 01 03', '', 11);
INSERT INTO questions VALUES (112, '12', 'What is the minimum height for VFR flight over a congested area?',
  '1000 ft above the highest obstacle within 600 m', '500 ft above ground or water', '1500 ft above the highest obstacle within 300 m', '2000 ft above the highest obstacle within 8 km',
  'SERA requires at least 1000 ft above the highest obstacle within a radius of 600 m over congested areas.', '010 01 04', '', 11);
INSERT INTO questions VALUES (121, '21', 'In which airspace class are VFR flights not permitted?',
  'Class A', 'Class B', 'Class C', 'Class D',
  'Only IFR flights are permitted in class A airspace.', '010 02 01', '', 12);
INSERT INTO questions VALUES (201, '01', 'See figure 3. Which cloud type is associated with thunderstorms?',
  'Cumulonimbus', 'Nimbostratus', 'Altocumulus', 'Cirrostratus',
  'Thunderstorms form in cumulonimbus clouds, which have strong updraughts and great vertical extent.', '050 01 01', '3', 2);
INSERT INTO questions VALUES (202, '02', 'What is the temperature lapse rate in the ISA troposphere?',
  '2 °C per 1000 ft', '3 °C per 1000 ft', '1 °C per 1000 ft', '6.5 °C per 1000 ft',
  'The ISA lapse rate is 6.5 °C per kilometre, which is about 2 °C per 1000 ft.', '050 01 02', '', 2);
INSERT INTO questions VALUES (301, '01', 'How many nautical miles correspond to one degree of latitude?',
  '60 NM', '1 NM', '100 NM', '360 NM',
  'One minute of latitude is one nautical mile, and a degree has 60 minutes.', '061 01 01', '', 3);
INSERT INTO questions VALUES (311, '11', 'On a chart with a scale of 1:500 000, what does 1 cm represent?',
  '5 km', '50 km', '500 m', '0.5 NM',
  '1 cm times 500 000 is 500 000 cm, which is 5 km.', '061 01 02', '', 31);
INSERT INTO questions VALUES (401, '01', 'Which instrument is connected to both the pitot system and the static system?',
  'The airspeed indicator', 'The altimeter', 'The vertical speed indicator', 'The turn coordinator',
  'The airspeed indicator measures the difference between total and static pressure, so it needs both.', '020 01 01', '', 4);
INSERT INTO questions VALUES (402, '02', 'What is the purpose of carburettor heat?',
  'To prevent or remove carburettor ice', 'To improve fuel atomisation during take-off', 'To heat the cabin', 'To increase engine power at full throttle',
  'Carburettor heat leads warm air to the carburettor so that ice does not form or melts away.', '020 01 02', '', 4);
INSERT INTO questions VALUES (501, '01', 'Which frequency is the international aeronautical emergency frequency for voice communication?',
  '121.5 MHz', '118.0 MHz', '123.45 MHz', '135.0 MHz',
  '121.5 MHz is the international emergency frequency and is monitored by air traffic services.', '090 01 01', '', 5);
INSERT INTO questions VALUES (502, '02', 'Which transponder code indicates radio communication failure?',
  '7600', '7500', '7700', '7000',
  'Code 7600 indicates radio failure, 7500 unlawful interference and 7700 an emergency.', '090 01 02', '', 5);

-- Exempelinnehåll (svenska) för frågedatabasen.
CREATE TABLE categories (id INTEGER PRIMARY KEY, code TEXT, name TEXT, parent INTEGER NULL, locked INTEGER, categorygroup INTEGER, sortorder INTEGER);
CREATE TABLE category_groups (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE category_usergroup (category_id INTEGER, usergroup_id INTEGER);
CREATE TABLE questions (id INTEGER PRIMARY KEY, code TEXT, text TEXT, correct TEXT, incorrect0 TEXT, incorrect1 TEXT, incorrect2 TEXT, explanation TEXT, reference TEXT, attachments TEXT NOT NULL, category INTEGER);
CREATE TABLE attachments (id INTEGER PRIMARY KEY, filename TEXT, explanation INTEGER);

INSERT INTO categories VALUES (1, '010', 'Luftfartsrätt', NULL, 0, 0, 1);
INSERT INTO categories VALUES (11, '01', 'Regler och definitioner', 1, 0, 0, 1);
INSERT INTO categories VALUES (12, '02', 'Luftrum', 1, 0, 0, 2);
INSERT INTO categories VALUES (2, '050', 'Meteorologi', NULL, 0, 1, 2);
INSERT INTO categories VALUES (3, '061', 'Navigation', NULL, 0, 1, 3);
INSERT INTO categories VALUES (31, '01', 'Kartor', 3, 0, 0, 1);
INSERT INTO categories VALUES (4, '020', 'Flygplanskunskap', NULL, 1, 0, 4);
INSERT INTO categories VALUES (5, '090', 'Radiotelefoni', NULL, 0, 0, 5);

INSERT INTO category_groups VALUES (1, 'Väder och navigation');

INSERT INTO category_usergroup VALUES (5, 1);

INSERT INTO attachments VALUES (1, 'fig1.png', 0);
INSERT INTO attachments VALUES (2, 'fig2.png', 1);
INSERT INTO attachments VALUES (3, 'fig3.png', 0);

INSERT INTO questions VALUES (101, '01', 'Se figur 1. Vad betyder en vågrät röd kvadratisk panel med gula diagonaler i signalytan på en flygplats?',
  'Landning är förbjuden', 'Segelflygning pågår', 'Använd endast belagda ytor', 'Iaktta särskild försiktighet vid inflygning',
  'Enligt SERA betyder en röd panel med två gula diagonaler att landning är förbjuden (se figur 2).', '010 01 01', '1,2', 1);
INSERT INTO questions VALUES (102, '02', 'Vilken ICAO-bilaga innehåller luftfartens trafikregler (Rules of the Air)?',
  'Annex 2', 'Annex 1', 'Annex 6', 'Annex 11',
  'Annex 2 innehåller trafikreglerna, medan Annex 1 gäller certifikat och Annex 11 flygtrafiktjänst.', '010 01 02', '', 1);
INSERT INTO questions VALUES (111, '11', 'Två flygplan närmar sig varandra på ungefär samma höjd med korsande kurser. Vilket ska väja?',
  'Det som har det andra på sin högra sida', 'Det som har det andra på sin vänstra sida', 'Det som flyger snabbast', 'Det som flyger högst',
  'Det luftfartyg som har det andra på sin högra sida ska lämna väg.', '010 01 03', '', 11);
INSERT INTO questions VALUES (112, '12', 'Vilken är den lägsta tillåtna höjden för VFR-flygning över tätbebyggt område?',
  '1 000 ft över det högsta hindret inom 600 m', '500 ft över mark eller vatten', '1 500 ft över det högsta hindret inom 300 m', '2 000 ft över det högsta hindret inom 8 km',
  'SERA kräver minst 1 000 ft över det högsta hindret inom 600 m radie över tätbebyggt område.', '010 01 04', '', 11);
INSERT INTO questions VALUES (121, '21', 'I vilken luftrumsklass är VFR-flygning inte tillåten?',
  'Klass A', 'Klass B', 'Klass C', 'Klass D',
  'I luftrumsklass A tillåts endast IFR-flygning.', '010 02 01', '', 12);
INSERT INTO questions VALUES (201, '01', 'Se figur 3. Vilken molntyp förknippas med åska?',
  'Cumulonimbus', 'Nimbostratus', 'Altocumulus', 'Cirrostratus',
  'Åska bildas i cumulonimbusmoln, som har kraftiga uppvindar och stor vertikal utsträckning.', '050 01 01', '3', 2);
INSERT INTO questions VALUES (202, '02', 'Hur stort är temperaturavtagandet med höjden i ISA:s troposfär?',
  '2 °C per 1 000 ft', '3 °C per 1 000 ft', '1 °C per 1 000 ft', '6,5 °C per 1 000 ft',
  'ISA anger 6,5 °C per kilometer, vilket motsvarar ungefär 2 °C per 1 000 ft.', '050 01 02', '', 2);
INSERT INTO questions VALUES (301, '01', 'Hur många nautiska mil motsvarar en breddgrad?',
  '60 NM', '1 NM', '100 NM', '360 NM',
  'En bågminut latitud är en nautisk mil, och en grad har 60 bågminuter.', '061 01 01', '', 3);
INSERT INTO questions VALUES (311, '11', 'Vad motsvarar 1 cm på en karta i skala 1:500 000?',
  '5 km', '50 km', '500 m', '0,5 NM',
  '1 cm gånger 500 000 är 500 000 cm, det vill säga 5 km.', '061 01 02', '', 31);
INSERT INTO questions VALUES (401, '01', 'Vilket instrument är anslutet till både pitotsystemet och det statiska systemet?',
  'Fartmätaren', 'Höjdmätaren', 'Variometern', 'Svängkoordinatorn',
  'Fartmätaren mäter skillnaden mellan totaltryck och statiskt tryck och behöver därför båda.', '020 01 01', '', 4);
INSERT INTO questions VALUES (402, '02', 'Vad är syftet med förgasarvärme?',
  'Att förhindra eller ta bort förgasaris', 'Att förbättra bränslets finfördelning vid start', 'Att värma kabinen', 'Att öka motoreffekten på fullgas',
  'Förgasarvärme leder varm luft till förgasaren så att is inte bildas eller smälter bort.', '020 01 02', '', 4);
INSERT INTO questions VALUES (501, '01', 'Vilken frekvens är den internationella nödfrekvensen för flygets talkommunikation?',
  '121,5 MHz', '118,0 MHz', '123,45 MHz', '135,0 MHz',
  '121,5 MHz är den internationella nödfrekvensen och avlyssnas av flygtrafiktjänsten.', '090 01 01', '', 5);
INSERT INTO questions VALUES (502, '02', 'Vilken transponderkod anger radiobortfall?',
  '7600', '7500', '7700', '7000',
  'Kod 7600 anger radiobortfall, 7500 olaglig handling och 7700 nödläge.', '090 01 02', '', 5);

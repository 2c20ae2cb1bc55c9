-- Stand-in data (replaces the RIS/DFK/ADR/BERG databases of the real web service and the map data of its
-- map server): a made-up area in EPSG:31468, x 4468000..4476000, y 5330000..5338000, four municipalities
-- of 4 km each. Tables as the client's own SQL reads them (SQLite spelling, database type 5), plus WKT
-- views registered in geometry_columns for MapServer (OGR SQLite driver) and SCHUTZGEBIETE for CArstServer.
-- Statements end with ';' at line end.

create table REGION (CODE integer, NAME text, XLU real, YLU real, XRO real, YRO real);
insert into REGION values (1, 'Region Muster', 4468000, 5330000, 4476000, 5338000);

create table LK (CODE integer, NAME text, KENNZ text, XLU real, YLU real, XRO real, YRO real);
insert into LK values (162, 'Landkreis Musterland', 'ML', 4468000, 5330000, 4476000, 5338000);

create table GEM (CODE integer, NAME text, LKR integer, XLU real, YLU real, XRO real, YRO real);
insert into GEM values
 (162001, 'Altdorf',     162, 4468000, 5330000, 4472000, 5334000),
 (162002, 'Bergheim',    162, 4472000, 5330000, 4476000, 5334000),
 (162003, 'Seefeld',     162, 4468000, 5334000, 4472000, 5338000),
 (162004, 'Waldkirchen', 162, 4472000, 5334000, 4476000, 5338000);

-- eine Gemarkung je Gemeinde, Name = Gemeindename
create table GEMARK (GMKG_SCHL text, GMKG_SCHL_NUM integer, GMKG_NAME text, XLU real, YLU real, XRO real, YRO real);
insert into GEMARK select '090' || (CODE - 162000), 900 + CODE - 162000, NAME, XLU, YLU, XRO, YRO from GEM;

create table GEM_GEMARK (GKZ integer, GMKG_SCHL text);
insert into GEM_GEMARK select CODE, '090' || (CODE - 162000) from GEM;

-- Kartenblaetter: Ecken links unten/oben, rechts oben/unten
create table TK25 (NAME text, CODE integer, XLU real, XLO real, XRO real, XRU real, YLU real, YLO real, YRO real, YRU real);
insert into TK25 values
 ('Altdorf',  7731, 4468000, 4468000, 4472000, 4472000, 5330000, 5338000, 5338000, 5330000),
 ('Bergheim', 7732, 4472000, 4472000, 4476000, 4476000, 5330000, 5338000, 5338000, 5330000);
create table TK50 (NAME text, CODE text, XLU real, XLO real, XRO real, XRU real, YLU real, YLO real, YRO real, YRU real);
insert into TK50 values ('Musterland', 'L7730', 4468000, 4468000, 4476000, 4476000, 5330000, 5338000, 5338000, 5330000);
create table TK100 (NAME text, CODE text, XLU real, XLO real, XRO real, XRU real, YLU real, YLO real, YRO real, YRU real);
insert into TK100 values ('Musterland', 'C7930', 4468000, 4468000, 4476000, 4476000, 5330000, 5338000, 5338000, 5330000);

-- Orte: Hauptort in der Gemeindemitte und ein Ortsteil; ORTGEMNAME = NAME || GEM
create table ORTE (ORTGEMNAME text, GEMNR integer, RWERT real, HWERT real, NAME text, GEM text, GKZ integer);
insert into ORTE select NAME, CODE, XLU + 2000, YLU + 2000, NAME, '', CODE from GEM;
insert into ORTE values
 ('Moosach (Altdorf)',        162001, 4469000, 5331000, 'Moosach',    ' (Altdorf)',     162001),
 ('Kleinberg (Bergheim)',     162002, 4475000, 5331000, 'Kleinberg',  ' (Bergheim)',    162002),
 ('Seewinkel (Seefeld)',      162003, 4469000, 5337000, 'Seewinkel',  ' (Seefeld)',     162003),
 ('Holzhausen (Waldkirchen)', 162004, 4475000, 5337000, 'Holzhausen', ' (Waldkirchen)', 162004);

-- Strassen: je Gemeinde eine Ost-West- (ACHSE 0) und eine Nord-Sued-Strasse (ACHSE 1) durch die Ortsmitte, Namen eindeutig
create table STR_ACHSE (GKZ integer, STR text, ACHSE integer);
insert into STR_ACHSE values (162001, 'Hauptstraße', 0), (162001, 'Kirchweg', 1), (162002, 'Bergstraße', 0), (162002, 'Lindenweg', 1),
 (162003, 'Seestraße', 0), (162003, 'Uferweg', 1), (162004, 'Waldstraße', 0), (162004, 'Am Anger', 1);
create table STRASSEN (STR text, ORT text, SUSTR text, SUORT text, SUOTN text, GKZ integer, WKT text);
insert into STRASSEN select A.STR, G.NAME, upper(A.STR), upper(G.NAME), null, G.CODE, case A.ACHSE
  when 0 then 'LINESTRING(' || (XLU + 500) || ' ' || (YLU + 2000) || ',' || (XLU + 3500) || ' ' || (YLU + 2000) || ')'
  else 'LINESTRING(' || (XLU + 2000) || ' ' || (YLU + 1000) || ',' || (XLU + 2000) || ' ' || (YLU + 3000) || ')' end
 from STR_ACHSE A join GEM G on G.CODE = A.GKZ;

-- Adressen: vier an der Ost-West-Strasse (ungerade nord, gerade sued), zwei an der Nord-Sued-Strasse
create table ADRESSEN (STN text, HNR text, ADZ text, PLZ integer, ONM text, ZON text, GKX real, GKY real,
 SUORT text, SUOTN text, SUSTR text, GKZ integer);
insert into ADRESSEN select A.STR, H.HNR, H.ADZ, 86550 + G.CODE - 162000, G.NAME, null, G.XLU + 2000 + H.DX, G.YLU + 2000 + H.DY,
  upper(G.NAME), null, upper(A.STR), G.CODE
 from STR_ACHSE A join GEM G on G.CODE = A.GKZ join (select 0 as ACHSE, '1' as HNR, null as ADZ, -300 as DX, 20 as DY
  union all select 0, '2', null, -300, -20 union all select 0, '3', null, 100, 20 union all select 0, '3', 'a', 150, 20
  union all select 1, '1', null, 20, 300 union all select 1, '2', null, -20, 300) H on H.ACHSE = A.ACHSE;
drop table STR_ACHSE;

-- Flurstuecke: je Gemarkung sechs Flurstuecke 100 m x 80 m nordoestlich der Ortsmitte; FLSTKZ = Land/Gemarkung//Zaehler/Nenner
create table FLST (FLSTKZ text, GEMARKUNG integer, ZAEHLER integer, NENNER integer, XMIN real, YMIN real, XMAX real, YMAX real, POS_X real, POS_Y real);
insert into FLST (GEMARKUNG, ZAEHLER, NENNER, XMIN, YMIN, XMAX, YMAX)
 select GMKG_SCHL_NUM, P.ZAE, P.NEN, XLU + 2100 + P.I * 100, YLU + 2100 + P.J * 80, XLU + 2200 + P.I * 100, YLU + 2180 + P.J * 80
 from GEMARK, (select 10 as ZAE, 0 as NEN, 0 as I, 0 as J union all select 11, 0, 1, 0 union all select 12, 1, 2, 0
  union all select 12, 2, 0, 1 union all select 13, 0, 1, 1 union all select 14, 0, 2, 1) P;
update FLST set FLSTKZ = '9/' || GEMARKUNG || '//' || ZAEHLER || '/' || NENNER, POS_X = (XMIN + XMAX) / 2, POS_Y = (YMIN + YMAX) / 2;

-- Raumordnungskataster (ROSA)
create table RIS_ROSA (PROJEKTNR text, PROJEKTBESCH text, BEMERKUNG text, TRAEGER text, AZ text, MERKMAL1 real,
 ERFASST_AM text, GEAENDERT_AM text, WIEDERVORLAGE text, PLAN_KOMBI text, KATEGORIE text, STATUS text);
insert into RIS_ROSA values
 ('R-2024-001', 'Freiflächen-Photovoltaikanlage Altdorf Süd', 'Standort auf Ackerflächen', 'Energie Altdorf GmbH', 'ROP-24-11', 8.5,
  '2024-03-12', '2024-09-30', '2025-03-31', 'PV', 'PV', 'laufend'),
 ('R-2023-017', 'Ortsumgehung Bergheim', 'Variante Nord', 'Staatliches Bauamt', 'ROP-23-07', null,
  '2023-05-02', '2024-01-15', null, 'STR', 'STR', 'abgeschlossen');
create table RIS_RIS_MERKMAL (KATEGORIE text, THEMA text, AUSDEHNUNG_KURZ text, AUSDEHNUNG_TEXT text, AUSDEHNUNG_FAKTOR real,
 MERKMAL1_KURZ text, MERKMAL1_TEXT text, MERKMAL2_WERT text, MERKMAL2_TEXT text, MERKMAL3_WERT text, MERKMAL3_TEXT text,
 MERKMAL4_TEXT text, MERKMAL5_TEXT text, MERKMAL2_TITEL text, MERKMAL3_TITEL text);
insert into RIS_RIS_MERKMAL values
 ('PV', 'Energie', 'ha', 'Fläche in Hektar', 10000, 'MWp', 'Leistung in Megawatt', '1', 'Ackerfläche', 'A', 'Einspeisung Mittelspannung',
  'Ausgleichsflächen', 'Rückbau', 'Nutzung', 'Anschluss'),
 ('PV', '', '', '', null, '', '', '2', 'Konversionsfläche', 'B', 'Einspeisung Hochspannung', '', '', '', ''),
 ('STR', 'Verkehr', 'km', 'Länge in Kilometer', 1000, '', '', '1', 'Neubau', 'A', 'zweistreifig', 'Querungen', 'Lärmschutz', 'Maßnahme', 'Querschnitt');
create table RIS_SIGNATUREN (SIGNATUR text, NAME text, AUSDEHNUNG text);
insert into RIS_SIGNATUREN values ('PV1', 'Photovoltaikfläche', 'J'), ('PV2', 'Umspannwerk', 'N'), ('ST1', 'Trasse', 'J');
create table RIS_ROSA_KEY (PROJEKTNR text, SIGNATUR text, HERSTELLER text, HERSTELL_TAG integer, HERSTELL_MONAT integer, HERSTELL_JAHR integer,
 MASSSTAB integer, GROSS real, LANG real, X_MIN real, Y_MIN real, X_MAX real, Y_MAX real, GLOBALID text, FEATURECLASS text, DIGITIZER text);
insert into RIS_ROSA_KEY values
 ('R-2024-001', 'PV1', 'Regierung', 12, 3, 2024, 5000, 85000, 0, 4469200, 5330400, 4470200, 5331250, '{A1B2C3D4-0001}', 'ROSA_FLAECHE', 'mustermann'),
 ('R-2024-001', 'PV2', 'Regierung', 12, 3, 2024, 5000, 900, 0, 4470250, 5330500, 4470280, 5330530, '{A1B2C3D4-0002}', 'ROSA_FLAECHE', 'mustermann'),
 ('R-2023-017', 'ST1', 'Bauamt', 2, 5, 2023, 10000, 0, 2600, 4472400, 5333200, 4475000, 5333600, '{A1B2C3D4-0003}', 'ROSA_LINIE', 'beispiel');
create table RIS_ROSA_GKZ (PROJEKTNR text, GKZ integer);
insert into RIS_ROSA_GKZ values ('R-2024-001', 162001), ('R-2023-017', 162002), ('R-2023-017', 162004);
create table RIS_GEM (CODE integer, NAME text);
insert into RIS_GEM select CODE, NAME from GEM;
create table RIS_ROSA_PLST (PROJEKTNR text, AUTOID integer, PLANUNGSSTAND text, DATUM text);
insert into RIS_ROSA_PLST values ('R-2024-001', 1, 'AN', '2024-03-12'), ('R-2024-001', 2, 'BT', '2024-09-30'),
 ('R-2023-017', 3, 'AN', '2023-05-02'), ('R-2023-017', 4, 'LP', '2024-01-15');
create table RIS_RIS_PLANKOMBI (CODE text, PLAN_KOMBI text, TITEL text);
insert into RIS_RIS_PLANKOMBI values ('AN', 'PV', 'Anfrage'), ('BT', 'PV', 'Bebauungsplan'),
 ('AN', 'STR', 'Anfrage'), ('LP', 'STR', 'Landesplanerische Beurteilung');
create table RIS_ROSA_MAL2 (PROJEKTNR text, MERKMAL2 text);
insert into RIS_ROSA_MAL2 values ('R-2024-001', '1'), ('R-2023-017', '1');
create table RIS_ROSA_MAL3 (PROJEKTNR text, MERKMAL3 text);
insert into RIS_ROSA_MAL3 values ('R-2024-001', 'A'), ('R-2023-017', 'A');
create table RIS_ROSA_MAL4 (PROJEKTNR text, MERKMAL4 text);
insert into RIS_ROSA_MAL4 values ('R-2024-001', 'Blühstreifen am Südrand'), ('R-2023-017', 'Wirtschaftsweg bei km 1,2');
create table RIS_ROSA_MAL5 (PROJEKTNR text, MERKMAL5 text);
insert into RIS_ROSA_MAL5 values ('R-2024-001', 'nach 30 Jahren'), ('R-2023-017', 'Wall am Ortsrand');
create table RIS_ROSA_LINK (PROJEKTNR text, NAME text, ADRESSE text);
insert into RIS_ROSA_LINK values ('R-2024-001', 'Verfahrensunterlagen', 'http://127.0.0.1:18080/file/rosa/R-2024-001.pdf');

-- Bergbau (IxsaLix): Signaturen der Eintragsarten, Bodenschatz-Codes, Bergbaubuch mit Vorgaengen und Bodenschaetzen
create table SIGNATUREN (SIGNATUR text, NAME text);
insert into SIGNATUREN values ('B1', 'Bewilligung'), ('B2', 'Bergwerkseigentum'), ('B3', 'Erlaubnis'), ('PV1', 'Photovoltaikfläche');
create table BB_SCHATZCODE (CODE text, NAME text);
insert into BB_SCHATZCODE values ('KS', 'Kies und Sand'), ('TO', 'Ton'), ('KA', 'Kalkstein'), ('QS', 'Quarzsand');
create table BB_BUCH (BB_NUMMER integer, NAME text, ANTRAG text, EINTRAG text, ERTEILUNG text, BEFRISTUNG text, AUFHEBUNG text, AUFGRUND text);
insert into BB_BUCH values
 (1001, 'Kiesgrube Bergheim', '2015-04-20', 'B1', '2016-02-01', '2046-01-31', null, 'E'),
 (1002, 'Tongrube Waldkirchen', '2010-09-13', 'B2', '2011-06-30', null, null, 'U');
create table BB_VORGANG (BB_NUMMER integer, AUSZUGSNR integer, ERFASST text, EINTRAG text, GROESSE real, RECHT text, INKRAFT text,
 FRIST text, BETEILIGT text, AZ text, BEMERKUNG text);
insert into BB_VORGANG values
 (1001, 1, '2016-02-01', 'E', 384000, 'Bewilligung zur Gewinnung', '2016-02-01', '2046-01-31', 'Kieswerk Bergheim KG', 'BB-1001-16', null),
 (1002, 1, '2011-06-30', 'E', 360000, 'Bergwerkseigentum', '2011-06-30', null, 'Ziegelei Waldkirchen', 'BB-1002-11', null),
 (1002, 2, '2019-11-04', 'U', 360000, 'Bergwerkseigentum', '2019-11-04', null, 'Tonwerk Süd GmbH', 'BB-1002-19', 'Übertragung nach Verkauf');
create table BB_SCHATZ (BB_NUMMER integer, AUSZUGSNR integer, BODENSCHATZ text);
insert into BB_SCHATZ values (1001, 1, 'KS'), (1002, 1, 'TO'), (1002, 2, 'TO'), (1002, 2, 'QS');
create table BB_GEOM (BB_NUMMER integer, WKT text);
insert into BB_GEOM values
 (1001, 'POLYGON((4474300 5330600,4475100 5330600,4475100 5331200,4474500 5331200,4474300 5330600))'),
 (1002, 'POLYGON((4472600 5336800,4473200 5336800,4473200 5337400,4472600 5337400,4472600 5336800))');

-- Schutzgebiete des Arst-Dienstes (CArstServer, ArcID 0); DATUM als Datum, NAME mit Umlauten
create table SCHUTZGEBIETE (OBJECTID integer, NAME text, DATUM text, WKT text);
insert into SCHUTZGEBIETE values
 (1, 'Naturschutzgebiet Seewiesen', '1998-07-01', 'POLYGON((4468500 5336500,4468500 5337600,4469800 5337600,4469800 5336500,4468500 5336500))'),
 (2, 'Landschaftsschutzgebiet Bergwald', '2005-03-15',
  'POLYGON((4474500 5333000,4475800 5333000,4475800 5335500,4474500 5335500,4474500 5333000),(4475000 5334000,4475000 5334500,4475400 5334500,4475400 5334000,4475000 5334000))'),
 (3, 'Wasserschutzgebiet Altdorf-Süd', '2012-11-20', 'POLYGON((4469500 5330300,4470800 5330300,4471200 5331000,4470000 5331500,4469500 5330300))');

-- Flurstuecke des Arst-Dienstes (ArcID 1, Alias FLUR): FLSTKZ wie FLST, NAME = Gemarkung/Zaehler/Nenner (Aufruf mit Fkz, ohne Land)
create table ARST_FLST (OBJECTID integer primary key, FLSTKZ text, NAME text, WKT text);
insert into ARST_FLST select null, FLSTKZ, GEMARKUNG || '/' || ZAEHLER || '/' || NENNER,
 'POLYGON((' || XMIN || ' ' || YMIN || ',' || XMIN || ' ' || YMAX || ',' || XMAX || ' ' || YMAX || ',' || XMAX || ' ' || YMIN || ',' || XMIN || ' ' || YMIN || '))' from FLST;

-- Kartenebenen fuer MapServer: aus den Tabellen oben abgeleitete WKT-Tabellen (OGC_FID = Objektnummer fuer OGR),
-- im OGC-Verzeichnis geometry_columns mit geometry_format WKT angemeldet
create table MS_KREIS (OGC_FID integer primary key, CODE integer, NAME text, GEOM text);
insert into MS_KREIS select null, CODE, NAME,
 'POLYGON((' || XLU || ' ' || YLU || ',' || XLU || ' ' || YRO || ',' || XRO || ' ' || YRO || ',' || XRO || ' ' || YLU || ',' || XLU || ' ' || YLU || '))' from LK;
create table MS_GEMEINDEN (OGC_FID integer primary key, GKZ integer, NAME text, GEOM text);
insert into MS_GEMEINDEN select null, CODE, NAME,
 'POLYGON((' || XLU || ' ' || YLU || ',' || XLU || ' ' || YRO || ',' || XRO || ' ' || YRO || ',' || XRO || ' ' || YLU || ',' || XLU || ' ' || YLU || '))' from GEM;
create table MS_FLURSTUECKE (OGC_FID integer primary key, FLSTKZ text, GEMARKUNG integer, ZAEHLER integer, NENNER integer, GEOM text);
insert into MS_FLURSTUECKE select null, FLSTKZ, GEMARKUNG, ZAEHLER, NENNER,
 'POLYGON((' || XMIN || ' ' || YMIN || ',' || XMIN || ' ' || YMAX || ',' || XMAX || ' ' || YMAX || ',' || XMAX || ' ' || YMIN || ',' || XMIN || ' ' || YMIN || '))' from FLST;
create table MS_STRASSEN (OGC_FID integer primary key, STR text, ORT text, GEOM text);
insert into MS_STRASSEN select null, STR, ORT, WKT from STRASSEN;
create table MS_ADRESSEN (OGC_FID integer primary key, STN text, HNR text, PLZ integer, ONM text, GEOM text);
insert into MS_ADRESSEN select null, STN, HNR || coalesce(ADZ, ''), PLZ, ONM, 'POINT(' || GKX || ' ' || GKY || ')' from ADRESSEN;
create table MS_BERGBAU (OGC_FID integer primary key, BB_NUMMER integer, NAME text, GEOM text);
insert into MS_BERGBAU select null, B.BB_NUMMER, B.NAME, G.WKT from BB_GEOM G join BB_BUCH B on B.BB_NUMMER = G.BB_NUMMER;
create table MS_TK25 (OGC_FID integer primary key, NAME text, CODE integer, GEOM text);
insert into MS_TK25 select null, NAME, CODE,
 'POLYGON((' || XLU || ' ' || YLU || ',' || XLO || ' ' || YLO || ',' || XRO || ' ' || YRO || ',' || XRU || ' ' || YRU || ',' || XLU || ' ' || YLU || '))' from TK25;
-- ALKIS-WFS (Alias ALKI): Kennzeichen flstkennz = Land(2) Gemarkung(4) Flur(3, hier leer) Zaehler(5) Nenner(4, leer bei 0) __
create table MS_ALKIS (OGC_FID integer primary key, flstkennz text, gemaschl text, flstnrzae integer, flstnrnen integer, GEOM text);
insert into MS_ALKIS select null, printf('09%04d___%05d', GEMARKUNG, ZAEHLER) || case when NENNER > 0 then printf('%04d', NENNER) else '____' end || '__',
 printf('09%04d', GEMARKUNG), ZAEHLER, NENNER, GEOM from MS_FLURSTUECKE;
create table geometry_columns (f_table_name text, f_geometry_column text, geometry_type integer, coord_dimension integer, srid integer, geometry_format text);
insert into geometry_columns values ('MS_GEMEINDEN', 'GEOM', 3, 2, null, 'WKT'), ('MS_FLURSTUECKE', 'GEOM', 3, 2, null, 'WKT'),
 ('MS_STRASSEN', 'GEOM', 2, 2, null, 'WKT'), ('MS_ADRESSEN', 'GEOM', 1, 2, null, 'WKT'), ('MS_BERGBAU', 'GEOM', 3, 2, null, 'WKT'),
 ('MS_TK25', 'GEOM', 3, 2, null, 'WKT'), ('MS_ALKIS', 'GEOM', 3, 2, null, 'WKT'), ('MS_KREIS', 'GEOM', 3, 2, null, 'WKT');

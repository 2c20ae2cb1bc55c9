-- Stand-in data for the ALB (Liegenschaftsbuch) owner module ModAlb.CModAlb: replaces the land-register owner
-- table of the real web service. One row per owner of a parcel; FLSTKZ = the parcel key of FLST / the map layer
-- flurstuecke in 10_ris.sql ('9/' || GEMARKUNG || '//' || ZAEHLER || '/' || NENNER). Made-up names and addresses.
-- Statements end with ';' at line end.

create table EIGENTUEMER (FLSTKZ text, NAME text, ANSCHRIFT text);
insert into EIGENTUEMER values
 ('9/901//10/0', 'Huber, Josef', 'Hauptstraße 1, 86551 Altdorf'),
 ('9/901//10/0', 'Huber, Maria', 'Hauptstraße 1, 86551 Altdorf'),
 ('9/901//11/0', 'Gemeinde Altdorf', 'Rathausplatz 1, 86551 Altdorf'),
 ('9/901//12/1', 'Maier, Franz', 'Kirchweg 2, 86551 Altdorf'),
 ('9/901//12/2', 'Maier, Franz', 'Kirchweg 2, 86551 Altdorf'),
 ('9/901//13/0', 'Schmid, Anna', 'Hauptstraße 3, 86551 Altdorf'),
 ('9/901//14/0', 'Bauer, Georg', 'Kirchweg 1, 86551 Altdorf'),
 ('9/902//10/0', 'Gemeinde Bergheim', 'Rathausplatz 1, 86552 Bergheim'),
 ('9/902//11/0', 'Wagner, Peter', 'Bergstraße 1, 86552 Bergheim'),
 ('9/902//12/1', 'Wagner, Peter', 'Bergstraße 1, 86552 Bergheim'),
 ('9/902//12/2', 'Fischer, Eva', 'Lindenweg 2, 86552 Bergheim'),
 ('9/902//13/0', 'Fischer, Eva', 'Lindenweg 2, 86552 Bergheim'),
 ('9/902//13/0', 'Fischer, Karl', 'Lindenweg 2, 86552 Bergheim'),
 ('9/902//14/0', 'Weber, Lukas', 'Bergstraße 2, 86552 Bergheim'),
 ('9/903//10/0', 'Freistaat Bayern', 'Ludwigstraße 2, 80539 München'),
 ('9/903//11/0', 'Becker, Sabine', 'Seestraße 1, 86553 Seefeld'),
 ('9/903//12/1', 'Hofmann, Thomas', 'Seestraße 3, 86553 Seefeld'),
 ('9/903//12/2', 'Hofmann, Thomas', 'Seestraße 3, 86553 Seefeld'),
 ('9/903//13/0', 'Koch, Julia', 'Uferweg 1, 86553 Seefeld'),
 ('9/903//14/0', 'Gemeinde Seefeld', 'Rathausplatz 1, 86553 Seefeld'),
 ('9/904//10/0', 'Richter, Stefan', 'Waldstraße 1, 86554 Waldkirchen'),
 ('9/904//11/0', 'Klein, Monika', 'Waldstraße 2, 86554 Waldkirchen'),
 ('9/904//12/1', 'Wolf, Andreas', 'Forstweg 1, 86554 Waldkirchen'),
 ('9/904//12/2', 'Wolf, Andreas', 'Forstweg 1, 86554 Waldkirchen'),
 ('9/904//13/0', 'Schröder, Petra', 'Forstweg 2, 86554 Waldkirchen'),
 ('9/904//14/0', 'Gemeinde Waldkirchen', 'Rathausplatz 1, 86554 Waldkirchen');

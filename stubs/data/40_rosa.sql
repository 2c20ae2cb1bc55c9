-- Stand-in data: map layer of the ROSA projects (replaces the ROSA feature class of the real map server) for the
-- info query and the ROSA detail dialog (CDlgRosa): ID = PROJEKTNR of RIS_ROSA, area = the extent of its RIS_ROSA_KEY
-- entries, DOKUMENT = its first linked document (RIS_ROSA_LINK; link button of the result list). Statements end with ';' at line end.

create table MS_ROSA (OGC_FID integer primary key, ID text, NAME text, DOKUMENT text, GEOM text);
insert into MS_ROSA select null, R.PROJEKTNR, R.PROJEKTBESCH, (select min(ADRESSE) from RIS_ROSA_LINK L where L.PROJEKTNR = R.PROJEKTNR),
 'POLYGON((' || min(K.X_MIN) || ' ' || min(K.Y_MIN) || ',' || min(K.X_MIN) || ' ' || max(K.Y_MAX) || ',' || max(K.X_MAX) || ' ' || max(K.Y_MAX) || ','
 || max(K.X_MAX) || ' ' || min(K.Y_MIN) || ',' || min(K.X_MIN) || ' ' || min(K.Y_MIN) || '))'
 from RIS_ROSA R join RIS_ROSA_KEY K on K.PROJEKTNR = R.PROJEKTNR group by R.PROJEKTNR, R.PROJEKTBESCH;
insert into geometry_columns values ('MS_ROSA', 'GEOM', 3, 2, null, 'WKT');

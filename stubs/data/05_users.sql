-- Stand-in: Benutzer und Benutzereinstellungen des Web-Service (ersetzt dessen Benutzerverwaltung).
-- groups: Gruppen durch Komma getrennt; rights: Rechte durch ';' getrennt (der Server liefert sie
-- mit \u00ff getrennt); pwdchange: 0, 1330 (Kennwort abgelaufen) oder 1907 (Änderung vorgeschrieben).
create table users (
  name text primary key,
  password text not null,
  groups text not null default '',
  rights text not null default '',
  fullname text not null default '',
  pwdchange integer not null default 0
);
create table user_props (
  usr text not null,
  prefix text not null,
  prop text not null,
  val text,
  primary key (usr, prefix, prop)
);
insert into users values ('gast', 'gast', 'gast', '', 'Gastzugang', 0);
insert into users values ('mueller', 'geheim', 'ris,berg', 'Implizite Rechte persönlich angemeldeter Benutzer;Kann sich über die Regeln hinwegsetzen', 'Hans Müller', 0);
insert into users values ('schmidt', 'start1', 'ris', 'Implizite Rechte persönlich angemeldeter Benutzer', 'Eva Schmidt', 1907);
insert into users values ('weber', 'alt2', 'ris', 'Implizite Rechte persönlich angemeldeter Benutzer', 'Karl Weber', 1330);
insert into user_props values ('mueller', 'Ris', 'SetSave', 'true');
insert into user_props values ('mueller', 'Ris', 'StrokeWidth', '2');

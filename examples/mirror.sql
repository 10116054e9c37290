-- A copy of the target's schema with other artists and albums, for the identity mapping
-- (scenario-identity.xml).
CREATE TABLE artist (
  id integer PRIMARY KEY,
  name varchar(100),
  code char(4) UNIQUE,
  country char(2)
);
CREATE TABLE album (
  id integer PRIMARY KEY,
  title varchar(200) NOT NULL,
  barcode char(13) UNIQUE,
  artist_id integer NOT NULL REFERENCES artist (id),
  released integer
);
INSERT INTO artist VALUES
  (101, 'Bob Marley', 'BMAR', 'JM'),
  (102, 'Ravi Shankar', 'RSHA', 'IN'),
  (103, 'Cesária Évora', 'CEVO', 'CV'),
  (104, 'Youssou N''Dour', NULL, 'SN');
INSERT INTO album VALUES
  (101, 'Exodus', '0731454889721', 101, 1977),
  (102, 'Catch a Fire', '0731454889722', 101, 1973),
  (103, 'Three Ragas', '0724356781223', 102, 1956),
  (104, 'Miss Perfumado', '0743215664024', 103, 1992),
  (105, 'Immigrés', NULL, 104, 1984);

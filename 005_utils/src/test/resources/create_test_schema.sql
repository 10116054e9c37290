-- Schema for PostgresSchemaExtractorTest.
CREATE TABLE album (
  id integer PRIMARY KEY,
  name varchar(100) NOT NULL,
  barcode char(13) UNIQUE
);
CREATE TABLE track (
  album_id integer REFERENCES album (id),
  position integer,
  name text NOT NULL,
  length integer,
  PRIMARY KEY (album_id, position)
);

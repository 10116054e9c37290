-- Second source of the example scenario: a label's catalogue of bands and releases.
CREATE TABLE bands (
  band_no integer PRIMARY KEY,
  band_name varchar(100),
  origin char(2)
);
CREATE TABLE releases (
  release_no integer PRIMARY KEY,
  release_title varchar(200) NOT NULL,
  band_no integer,
  release_year integer
);
INSERT INTO bands VALUES
  (1, 'Tinariwen', 'ML'),
  (2, 'Mdou Moctar', 'NE'),
  (3, NULL, 'NG'),
  (4, 'Khruangbin', 'US');
INSERT INTO releases VALUES
  (1, 'Aman Iman', 1, 2007),
  (2, 'Tassili', 1, 2011),
  (3, 'Ilana', 2, 2019),
  (4, 'Afrique Victime', 2, 2021),
  (5, 'Con Todo El Mundo', 4, 2018),
  (6, 'Mordechai', 4, 2020),
  (7, 'Elwan', 9, 2017);

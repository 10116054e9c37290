-- Target database of the example scenario: artists and their albums.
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
  (1, 'Nina Simone', 'NSIM', 'US'),
  (2, 'Fela Kuti', 'FELA', 'NG'),
  (3, 'Kraftwerk', 'KRAF', 'DE'),
  (4, 'Björk', 'BJRK', 'IS'),
  (5, 'Caetano Veloso', 'CVEL', 'BR'),
  (6, 'Miriam Makeba', 'MMAK', 'ZA');
INSERT INTO album VALUES
  (1, 'Pastel Blues', '0602498412345', 1, 1965),
  (2, 'Wild Is the Wind', '0602498412346', 1, 1966),
  (3, 'Zombie', '0724384112347', 2, 1976),
  (4, 'Expansion', '0724384112348', 2, 1975),
  (5, 'Trans-Europe Express', '0094634112349', 3, 1977),
  (6, 'Computer World', '0094634112350', 3, 1981),
  (7, 'Homogenic', '0075596212351', 4, 1997),
  (8, 'Vespertine', '0075596212352', 4, 2001),
  (9, 'Transa', '0042283812353', 5, 1972),
  (10, 'Pata Pata', '0075992712354', 6, 1967);

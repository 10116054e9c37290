-- Source database of the example scenario: a record shop's performers and records. Some codes
-- repeat, some titles are missing, some records name a performer that does not exist, and years and
-- countries are written differently from the target.
CREATE TABLE performers (
  pid integer PRIMARY KEY,
  pname text,
  pcode text,
  land text
);
CREATE TABLE records (
  rid integer,
  rtitle text,
  ean text,
  performer integer,
  year text
);
INSERT INTO performers VALUES
  (101, 'John Coltrane', 'JCOL', 'United States'),
  (102, 'Miles Davis', 'MDAV', 'United States'),
  (103, NULL, 'KRAU', 'Germany'),
  (104, 'Can', 'CANN', 'Germany'),
  (105, 'Ali Farka Touré', 'AFTO', 'Mali'),
  (106, NULL, 'MUTA', 'Brazil'),
  (107, 'Os Mutantes', 'MUTA', 'Brazil'),
  (108, 'Sigur Rós', 'SIGR', 'Iceland'),
  (109, 'Amadou & Mariam', 'AMMA', 'Mali'),
  (110, NULL, 'FELA', 'Nigeria'),
  (111, 'Tony Allen', 'TALL', 'Nigeria'),
  (112, 'Neu!', 'CANN', 'Germany');
INSERT INTO records VALUES
  (1, 'A Love Supreme', '0011105015527', 101, 'anno 1965'),
  (2, 'Giant Steps', '0081227971320', 101, 'anno 1960'),
  (3, 'Kind of Blue', '0074646393522', 102, 'anno 1959'),
  (4, 'Bitches Brew', '0074646393523', 102, 'anno 1970'),
  (5, 'Tago Mago', '5013929841221', 104, 'anno 1971'),
  (6, NULL, '5013929841222', 104, 'anno 1972'),
  (7, 'Talking Timbuktu', '0075679242922', 105, 'anno 1994'),
  (8, 'Os Mutantes', '0042282743625', 107, 'anno 1968'),
  (9, 'Ágætis byrjun', '5016958038927', 108, 'anno 1999'),
  (10, 'Dimanche à Bamako', '0724386692529', 109, 'anno 2004'),
  (11, NULL, '0607000112321', 111, 'anno 1999'),
  (12, 'Neu! 75', '0602557183327', 112, 'anno 1975'),
  (13, 'Future Days', '5013929842129', 104, 'anno 1973'),
  (14, 'Ballaké', '0075679242926', 199, 'anno 1997'),
  (15, 'Agaetis', '5016958038928', 198, 'anno 2001'),
  (16, 'Lagos', '0607000112322', 197, 'anno 2002'),
  (17, 'Moanin', '0074646393527', 102, 'anno 1958'),
  (18, 'Saudade', '0042282743629', 107, 'anno 1970'),
  (19, NULL, '0602557183328', 112, 'anno 1972'),
  (20, 'Live', '0011105015528', 101, 'anno 1963');
-- The shop's foreign key was added without checking the records already there.
ALTER TABLE records ADD FOREIGN KEY (performer) REFERENCES performers (pid) NOT VALID;

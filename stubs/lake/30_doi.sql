-- Stand-in for the bank's data lake: DOI (import domiciliations) of CDCo, closing 2023-12-29.
USE datalake;
INSERT INTO filiale_sid_compte PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES ('00101','504','74311000001','7431100000','','',9600.00,DATE'2023-12-29');
INSERT INTO filiale_sid_domiciliation VALUES
 ('00101','DOI','2300718','00101000021','978','504',DATE'2023-10-02',DATE'2024-04-02',85000,DATE'2023-12-29','CDCo'),
 ('00101','DOI','2300802','00101000021','978','504',DATE'2023-12-04',DATE'2024-06-04',32000,DATE'2023-12-29','CDCo');
INSERT INTO filiale_sid_mouvement_comptable PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES
 ('74311000001','DOI','00101','DOI2300718',DATE'2023-12-29','504','630','Commission domiciliation import',DATE'2023-12-08',DATE'2023-12-08',300.00,'C','DO000001','','00101000021','COMDOI','DOI0001','00101','1','504','MV000701'),
 ('74311000001','DOI','00101','DOI2300802',DATE'2023-12-29','504','630','Commission domiciliation import',DATE'2023-12-15',DATE'2023-12-15',200.00,'C','DO000002','','00101000021','COMDOI','DOI0002','00101','1','504','MV000702');

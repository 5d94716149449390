-- Stand-in for the bank's data lake: shared data of filiale CDCo for the 2023-12-29 closing
-- (clients, segments, customer current accounts, exchange rates of the movement days, balances).
USE datalake;
INSERT INTO filiale_sid_client PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES
 ('C0001','PAR','P01'), ('C0002','ENT','E01'), ('C0003','PRO','R01');
INSERT INTO filiale_sid_segment VALUES ('PAR','Standard','Particuliers','Particuliers','CDCo'),
 ('ENT','Premium','Entreprises','PME','CDCo'), ('PRO','Standard','Professionnels','TPE','CDCo');
-- current accounts: C0001 overdrawn, C0002 in credit, C0003 in agency 00102, and 00101000051 with no contract
INSERT INTO filiale_sid_compte PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES
 ('00101','504','00101000011','2511000000','C0001','',-2500.00,DATE'2023-12-29'),
 ('00101','504','00101000021','2511000000','C0002','',185000.00,DATE'2023-12-29'),
 ('00102','504','00102000031','2511000000','C0003','',42000.00,DATE'2023-12-29'),
 ('00101','504','00101000051','2511000000','C0003','',9800.00,DATE'2023-12-29');
INSERT INTO filiale_sid_taux_change PARTITION (filiale='CDCo', partition_date='2023-12-08') VALUES
 (1,'504',1,1,1,DATE'2023-12-08',1,'504'), (10.84,'978',11.06,10.84,11.06,DATE'2023-12-08',10.95,'504');
INSERT INTO filiale_sid_taux_change PARTITION (filiale='CDCo', partition_date='2023-12-15') VALUES
 (1,'504',1,1,1,DATE'2023-12-15',1,'504'), (10.80,'978',11.02,10.80,11.02,DATE'2023-12-15',10.91,'504');
INSERT INTO filiale_sid_taux_change PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES
 (1,'504',1,1,1,DATE'2023-12-29',1,'504'), (10.86,'978',11.08,10.86,11.08,DATE'2023-12-29',10.97,'504');
-- December balances: cumuls are the sums of the 31 daily balances (debit cumuls negative)
INSERT INTO filiale_sid_solde_compte VALUES
 (DATE'2023-12-29','CDCo','504','00101000011','00101','2511000000',-77500.00,0,-2500.00),
 (DATE'2023-12-29','CDCo','504','00101000021','00101','2511000000',0,5735000.00,185000.00),
 (DATE'2023-12-29','CDCo','504','00101000051','00101','2511000000',0,303800.00,9800.00),
 (DATE'2023-12-29','CDCo','504','00101000081','00101','2231000000',-25649400.00,0,-827400.00),
 (DATE'2023-12-29','CDCo','504','00101000091','00101','2231000000',-33480000.00,310000.00,-1080000.00);

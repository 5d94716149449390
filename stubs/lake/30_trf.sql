-- Stand-in for the bank's data lake: TRF (outgoing transfers, in EUR) of CDCo, closing 2023-12-29.
USE datalake;
INSERT INTO filiale_sid_compte PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES ('00101','504','74100000001','7410000000','','',22740.00,DATE'2023-12-29');
INSERT INTO filiale_sid_transfert_rapatriement VALUES
 ('00101','TE','2309915','00101000021',NULL,'978','TRFINT',DATE'2023-12-08',NULL,15000,'TRF',DATE'2023-12-29','CDCo'),
 ('00101','TE','2310022','00101000011',NULL,'978','TRFINT',DATE'2023-12-15',NULL,2500,'TRF',DATE'2023-12-29','CDCo');
INSERT INTO filiale_sid_mouvement_comptable PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES
 ('74100000001','TRF','00101','TE2309915',DATE'2023-12-29','504','910','Commission transfert emis',DATE'2023-12-08',DATE'2023-12-08',250.00,'C','TR000001','','00101000021','COMTRF','TRF0001','00101','1','978','MV001101'),
 ('74100000001','TRF','00101','TE2310022',DATE'2023-12-29','504','910','Commission transfert emis',DATE'2023-12-15',DATE'2023-12-15',120.00,'C','TR000002','','00101000011','COMTRF','TRF0002','00101','1','978','MV001102');

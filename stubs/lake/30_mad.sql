-- Stand-in for the bank's data lake: MAD (funds made available; no module table) of CDCo, closing 2023-12-29.
USE datalake;
INSERT INTO filiale_sid_compte PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES ('00101','504','73180000001','7318000000','','',2210.00,DATE'2023-12-29');
INSERT INTO filiale_sid_mouvement_comptable PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES
 ('73180000001','MAD','00101','MAD2312001',DATE'2023-12-29','504','950','Commission mise a disposition',DATE'2023-12-08',DATE'2023-12-08',35.00,'C','MA000001','','00101000021','COMMAD','MAD0001','00101','1','504','MV001501'),
 ('73180000001','MAD','00101','MAD2312002',DATE'2023-12-29','504','950','Commission mise a disposition',DATE'2023-12-29',DATE'2023-12-29',20.00,'C','MA000002','','00101000011','COMMAD','MAD0002','00101','1','504','MV001502');

-- Stand-in for the bank's data lake: SPF (service fees; no module table) of CDCo, closing 2023-12-29.
-- The second fee is charged to an internal suspense account, which has no client.
USE datalake;
INSERT INTO filiale_sid_compte PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES
 ('00101','504','75990000001','7599000000','','',65.00,DATE'2023-12-29'),
 ('00101','504','00101009611','2511000000','C0001','',4300.00,DATE'2023-12-29'),
 ('00101','504','00101009621','3472000000','','',0,DATE'2023-12-29');
INSERT INTO filiale_sid_mouvement_comptable PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES
 ('75990000001','SPF','00101','SPF2312001',DATE'2023-12-29','504','970','Frais de service',DATE'2023-12-08',DATE'2023-12-08',40.00,'C','SF000001','','00101009611','COMSPF','SPF0001','00101','1','504','MV002301'),
 ('75990000001','SPF','00101','SPF2312002',DATE'2023-12-29','504','970','Frais de service',DATE'2023-12-29',DATE'2023-12-29',25.00,'C','SF000002','','00101009621','COMSPF','SPF0002','00101','1','504','MV002302');

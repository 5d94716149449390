-- Stand-in for the bank's data lake: RPT (incoming repatriations, in EUR) of CDCo, closing 2023-12-29.
USE datalake;
INSERT INTO filiale_sid_compte PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES ('00101','504','73100000001','7310000000','','',15230.00,DATE'2023-12-29');
INSERT INTO filiale_sid_transfert_rapatriement VALUES
 ('00101','RR','2311004',NULL,'00101000021','978','RPTDEV',NULL,DATE'2023-12-08',40000,'RPT',DATE'2023-12-29','CDCo'),
 ('00101','RR','2311057',NULL,'00101000011','978','RPTDEV',NULL,DATE'2023-12-29',1200,'RPT',DATE'2023-12-29','CDCo');
INSERT INTO filiale_sid_mouvement_comptable PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES
 ('73100000001','RPT','00101','RR2311004',DATE'2023-12-29','504','920','Commission rapatriement',DATE'2023-12-08',DATE'2023-12-08',200.00,'C','RP000001','','00101000021','COMRPT','RPT0001','00101','1','978','MV001201'),
 ('73100000001','RPT','00101','RR2311057',DATE'2023-12-29','504','920','Commission rapatriement',DATE'2023-12-29',DATE'2023-12-29',40.00,'C','RP000002','','00101000011','COMRPT','RPT0002','00101','1','978','MV001202');

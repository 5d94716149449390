-- Stand-in for the bank's data lake: CDE (export letters of credit, table filiale_credoc) of CDCo, closing 2023-12-29.
-- E1 has two settlement rows, E2 a beneficiary account that the lake does not hold. CDE's own profile is "YYY".
USE datalake;
INSERT INTO orc_p_filiale_type_contrepartie VALUES ('YYY','CDE','Credoc export','05','Export');
INSERT INTO filiale_sid_compte PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES
 ('00101','504','74441000001','7444100000','','',2150.00,DATE'2023-12-29'),
 ('00101','504','00101009111','2511000000','C0002','',87000.00,DATE'2023-12-29'),
 ('00101','504','00101009121','9121000000','','',-300000.00,DATE'2023-12-29');
INSERT INTO filiale_credoc VALUES
 ('00101','LCE','2300901','00101009111','978','00101009121',DATE'2023-11-02',DATE'2024-03-02',150000,'CDE',DATE'2023-11-03',DATE'2023-12-05',DATE'2023-12-29','CDCo'),
 ('00101','LCE','2300901','00101009111','978','00101009121',DATE'2023-11-02',DATE'2024-03-02',150000,'CDE',DATE'2023-11-03',DATE'2023-12-20',DATE'2023-12-29','CDCo'),
 ('00101','LCE','2300902','00101009199','978','00101009121',DATE'2023-12-04',DATE'2024-02-04',30000,'CDE',DATE'2023-12-05',NULL,DATE'2023-12-29','CDCo');
INSERT INTO filiale_sid_mouvement_comptable PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES
 ('74441000001','CDE','00101','LCE2300901',DATE'2023-12-29','504','622','Commission de confirmation credoc export',DATE'2023-12-15',DATE'2023-12-15',1650.00,'C','CE000001','','00101009111','COMCDE','CDE0001','00101','1','504','MV001801'),
 ('74441000001','CDE','00101','LCE2300902',DATE'2023-12-29','504','622','Commission de notification credoc export',DATE'2023-12-08',DATE'2023-12-08',500.00,'C','CE000002','','00101009199','COMCDE','CDE0002','00101','1','504','MV001802');

-- Stand-in for the bank's data lake: ATD (garnishment fees; no module table) of CDCo, closing 2023-12-29.
-- The first movement is booked in agency 00101 on an account of agency 00102 (inter-agency).
USE datalake;
INSERT INTO filiale_sid_compte PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES ('00101','504','75110000001','7511000000','','',4350.00,DATE'2023-12-29');
INSERT INTO filiale_sid_mouvement_comptable PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES
 ('75110000001','ATD','00101','ATD2312001',DATE'2023-12-29','504','940','Frais avis a tiers detenteur',DATE'2023-12-15',DATE'2023-12-15',150.00,'C','AT000001','','00102000031','FRSATD','ATD0001','00102','1','504','MV001401'),
 ('75110000001','ATD','00101','ATD2312002',DATE'2023-12-29','504','940','Frais avis a tiers detenteur',DATE'2023-12-29',DATE'2023-12-29',150.00,'C','AT000002','','00101000011','FRSATD','ATD0002','00101','1','504','MV001402');

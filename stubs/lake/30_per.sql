-- Stand-in for the bank's data lake: PER (standing transfer orders) of CDCo, closing 2023-12-29.
USE datalake;
INSERT INTO filiale_sid_compte PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES ('00101','504','73200000001','7320000000','','',3480.00,DATE'2023-12-29');
INSERT INTO filiale_sid_transfert_rapatriement VALUES
 ('00101','VP','2300450','00101000011',NULL,'504','VIRPER',DATE'2023-12-08',NULL,3000,'PER',DATE'2023-12-29','CDCo'),
 ('00101','VP','2300513','00101000021',NULL,'504','VIRPER',DATE'2023-12-15',NULL,12000,'PER',DATE'2023-12-29','CDCo');
INSERT INTO filiale_sid_mouvement_comptable PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES
 ('73200000001','PER','00101','VP2300450',DATE'2023-12-29','504','930','Frais virement permanent',DATE'2023-12-08',DATE'2023-12-08',15.00,'C','PE000001','','00101000011','COMPER','PER0001','00101','1','504','MV001301'),
 ('73200000001','PER','00101','VP2300513',DATE'2023-12-29','504','930','Frais virement permanent',DATE'2023-12-15',DATE'2023-12-15',25.00,'C','PE000002','','00101000021','COMPER','PER0002','00101','1','504','MV001302');

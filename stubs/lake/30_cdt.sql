-- Stand-in for the bank's data lake: CDT (amortizable loans) of CDCo, closing 2023-12-29. Movement references are
-- dossier (6) + instalment (4) + amendment (2); L1 amendment 00, monthly; L2 amendment 01, quarterly, deferred.
USE datalake;
INSERT INTO filiale_sid_compte PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES
 ('00101','504','70200000001','7020000000','','',1532000.00,DATE'2023-12-29'),
 ('00101','504','00101000081','2231000000','C0001','',-827400.00,DATE'2023-12-29'),
 ('00101','504','00101000091','2231000000','C0002','00101000021',-1080000.00,DATE'2023-12-29');
INSERT INTO filiale_sid_credit_amortissable VALUES
 ('230045','00101','00101000011','504','00101000081','504','CIMMO','IMMO',DATE'2023-03-15',DATE'2043-03-15',4.50,850000,827400,'NON',NULL,'0',NULL,'00',1,DATE'2023-03-10',DATE'2023-12-29','CDCo'),
 ('230112','00101','00101000021','504','00101000091','504','CEQUIP','EQUIP',DATE'2023-06-01',DATE'2028-06-01',5.25,1200000,1080000,'NON','OUI','6',NULL,'01',3,DATE'2023-11-20',DATE'2023-12-29','CDCo');
INSERT INTO filiale_sid_mouvement_comptable PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES
 ('70200000001','CDT','00101','230045E00900',DATE'2023-12-29','504','520','Interets echeance credit immobilier',DATE'2023-12-15',DATE'2023-12-15',3102.75,'C','CD000001','','00101000081','ECHCDT','CDT0001','00101','1','504','MV000201'),
 ('70200000001','CDT','00101','230112E00201',DATE'2023-12-29','504','520','Interets echeance credit equipement',DATE'2023-12-08',DATE'2023-12-08',14175.00,'C','CD000002','','00101000091','ECHCDT','CDT0002','00101','1','504','MV000202');

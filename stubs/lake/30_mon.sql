-- Stand-in for the bank's data lake: MON (card subscriptions) of CDCo, closing 2023-12-29.
-- N1 has no billing account (its currency is the attached account's), N2 is billed on a EUR account.
USE datalake;
INSERT INTO filiale_sid_compte PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES
 ('00101','504','74510000001','7451000000','','',30415.00,DATE'2023-12-29'),
 ('00101','978','00101000171','2511000000','C0002','',12500.00,DATE'2023-12-29');
INSERT INTO filiale_sid_contrat_produit VALUES
 ('00101','00101000011',DATE'2022-04-01',DATE'2025-03-31','504','MON0000412','','','','MON','VISACL',DATE'2023-12-29','CDCo'),
 ('00101','00101000021',DATE'2023-02-01',DATE'2026-01-31','504','MON0000538','00101000171','00101','978','MON','VISABUS',DATE'2023-12-29','CDCo');
INSERT INTO filiale_sid_mouvement_comptable PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES
 ('74510000001','MON','00101','0000412',DATE'2023-12-29','504','840','Cotisation carte Visa Classic',DATE'2023-12-29',DATE'2023-12-29',220.00,'C','MO000001','','00101000011','COTCAR','MON0001','00101','1','504','MV000901'),
 ('74510000001','MON','00101','0000538',DATE'2023-12-29','504','840','Cotisation carte Visa Business',DATE'2023-12-29',DATE'2023-12-29',650.00,'C','MO000002','','00101000021','COTCAR','MON0002','00101','1','504','MV000902');

-- Stand-in for the bank's data lake: DAT (term deposits) of CDCo, closing 2023-12-29. D1 opened in December, D2 running
-- through it with interest paid upfront (precomptes); its deposit account is merged (compte fusion).
USE datalake;
INSERT INTO filiale_sid_compte PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES
 ('00101','504','60261000001','6026100000','','',-48210.55,DATE'2023-12-29'),
 ('00101','504','00101000061','2551000000','C0002','',500000.00,DATE'2023-12-29'),
 ('00101','504','00101000071','2551000000','C0001','00101000011',100000.00,DATE'2023-12-29');
INSERT INTO filiale_sid_dat VALUES
 ('00101','DAT2300101','504','00101000021','00101000061','504',DATE'2024-06-10',3.25,DATE'2024-06-10',500000,DATE'2023-12-11','DAT06','N',DATE'2023-12-29','CDCo'),
 ('00101','DAT2300087','504','00101000011','00101000071','504',DATE'2024-09-29',3.00,DATE'2024-09-29',100000,DATE'2023-09-29','DAT12','O',DATE'2023-12-29','CDCo');
INSERT INTO filiale_sid_mouvement_comptable PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES
 ('60261000001','DAT','00101','DAT2300101',DATE'2023-12-29','504','410','Interets courus DAT',DATE'2023-12-29',DATE'2023-12-29',857.64,'D','DA000001','','00101000061','INTDAT','DAT0001','00101','1','504','MV000101'),
 ('60261000001','DAT','00101','DAT2300087',DATE'2023-12-29','504','411','Etalement interets precomptes DAT',DATE'2023-12-29',DATE'2023-12-29',250.00,'D','DA000002','','00101000071','ETADAT','DAT0002','00101','1','504','MV000102'),
 ('60261000001','DAT','00101','DAT2300101',DATE'2023-12-29','504','410','Regularisation interets courus DAT',DATE'2023-12-29',DATE'2023-12-29',42.36,'D','DA000003','','00101000061','INTDAT','DAT0003','00101','1','504','MV000103');
-- D2's deposit account averaged 115000 in December (3565000 over 31 days), 15000 more than its contract
INSERT INTO filiale_sid_solde_compte VALUES
 (DATE'2023-12-29','CDCo','504','00101000071','00101','2551000000',0,3565000.00,100000.00);

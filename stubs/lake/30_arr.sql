-- Stand-in for the bank's data lake: ARR (current-account closing) of CDCo, December 2023. Each interest
-- posting has its P&L leg (target chapter) and its customer leg, same piece; operation 001 debit, 002 credit interest.
USE datalake;
INSERT INTO filiale_sid_compte PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES
 ('00101','504','70101000001','7010100000','','',8420.35,DATE'2023-12-29'),
 ('00101','504','60211010001','6021101000','','',-2315.80,DATE'2023-12-29');
INSERT INTO filiale_sid_arrete_compte VALUES
 ('00101000011','00101','504',14.50,0,3.02,1.00,0,0,10.00,'MENS',12,2023,DATE'2023-12-29','CDCo'),
 ('00101000021','00101','504',0,1.50,0,0,0,46.25,10.00,'MENS',12,2023,DATE'2023-12-29','CDCo');
INSERT INTO filiale_sid_mouvement_comptable PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES
 ('70101000001','ARR','00101','ARR202312',DATE'2023-12-29','504','001','Agios debiteurs decembre',DATE'2023-12-29',DATE'2023-12-29',30.21,'C','AR000001','','00101000011','ARRCPT','ARR0001','00101','1','504','MV000301'),
 ('00101000011','ARR','00101','AC00101000011',DATE'2023-12-29','504','001','Agios debiteurs decembre',DATE'2023-12-29',DATE'2023-12-29',30.21,'D','AR000001','','70101000001','ARRCPT','ARR0001','00101','2','504','MV000302'),
 ('60211010001','ARR','00101','ARR202312',DATE'2023-12-29','504','002','Interets crediteurs decembre',DATE'2023-12-29',DATE'2023-12-29',231.25,'D','AR000002','','00101000021','ARRCPT','ARR0002','00101','1','504','MV000303'),
 ('00101000021','ARR','00101','AC00101000021',DATE'2023-12-29','504','002','Interets crediteurs decembre',DATE'2023-12-29',DATE'2023-12-29',231.25,'C','AR000002','','60211010001','ARRCPT','ARR0002','00101','2','504','MV000304');

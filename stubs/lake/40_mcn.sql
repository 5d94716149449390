-- Stand-in for the bank's data lake: MCN (export receivables financing, table filiale_sid_mcne) of CDCo, closing 2023-12-29.
-- M1 has a receivable due date and a merged financing account, M2 neither but an executed repayment.
USE datalake;
ALTER TABLE filiale_sid_mcne ADD COLUMNS (dt_execution_remboursement DATE, dt_remboursement DATE);
INSERT INTO filiale_sid_compte PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES
 ('00101','504','70222200001','7022220000','','',1740.00,DATE'2023-12-29'),
 ('00101','504','00101009411','2511000000','C0001','',23000.00,DATE'2023-12-29'),
 ('00101','504','00101009421','2231000000','','00101009411',-150000.00,DATE'2023-12-29'),
 ('00101','504','00101009431','2231000000','','',-40000.00,DATE'2023-12-29');
INSERT INTO filiale_sid_mcne VALUES
 ('00101','MCN','2300501','00101009411','504','00101009421','CR2301','504','MCNE',DATE'2023-11-15',DATE'2024-02-15',DATE'2024-02-28',5.50,150000,DATE'2023-11-14',DATE'2023-12-29','CDCo',NULL,DATE'2024-02-20'),
 ('00101','MCN','2300502','00101009411','504','00101009431','CR2302','504','MCNE',DATE'2023-12-04',DATE'2024-01-04',NULL,5.75,40000,DATE'2023-12-01',DATE'2023-12-29','CDCo',DATE'2023-12-28',DATE'2024-01-04');
INSERT INTO filiale_sid_mouvement_comptable PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES
 ('70222200001','MCN','00101','MCN2300501',DATE'2023-12-29','504','415','Agios mobilisation creances export',DATE'2023-12-29',DATE'2023-12-29',1540.00,'C','MC000001','','00101009421','AGIMCN','MCN0001','00101','1','504','MV002101'),
 ('70222200001','MCN','00101','MCN2300502',DATE'2023-12-29','504','415','Agios mobilisation creances export',DATE'2023-12-08',DATE'2023-12-08',200.00,'C','MC000002','','00101009431','AGIMCN','MCN0002','00101','1','504','MV002102');

-- Stand-in for the bank's data lake: VRT (transfers; no module table) of CDCo, closing 2023-12-29.
-- The third fee is charged to an internal suspense account, which has no client.
USE datalake;
INSERT INTO filiale_sid_compte PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES ('00101','504','73190000001','7319000000','','',1890.00,DATE'2023-12-29'),
 ('00101','504','34720000001','3472000000','','',0,DATE'2023-12-29');
INSERT INTO filiale_sid_mouvement_comptable PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES
 ('73190000001','VRT','00101','VRT2312001',DATE'2023-12-29','504','960','Frais de virement',DATE'2023-12-15',DATE'2023-12-15',7.50,'C','VR000001','','00101000011','COMVRT','VRT0001','00101','1','504','MV001601'),
 ('73190000001','VRT','00101','VRT2312002',DATE'2023-12-29','504','960','Frais de virement',DATE'2023-12-29',DATE'2023-12-29',12.00,'C','VR000002','','00101000021','COMVRT','VRT0002','00101','1','504','MV001602'),
 ('73190000001','VRT','00101','VRT2312003',DATE'2023-12-29','504','960','Frais de virement',DATE'2023-12-29',DATE'2023-12-29',12.00,'C','VR000003','','34720000001','COMVRT','VRT0003','00101','1','504','MV001603');

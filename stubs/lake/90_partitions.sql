-- Stand-in data: extra filiale_sid_compte partitions for the PartitionUtils tests (a previous
-- snapshot of CDCo and a later one of another filiale). MainJob reads neither.
INSERT INTO datalake.filiale_sid_compte PARTITION (filiale='CDCo', partition_date='2023-11-30')
  (ch_code_agence, ch_numero_compte, ch_code_client, dc_solde_comptable, date_arrete)
  VALUES ('00101', '70000000901', 'CL9001', 1500.5, DATE'2023-11-30'), ('00101', '70000000902', 'CL9002', -20, DATE'2023-11-30');
INSERT INTO datalake.filiale_sid_compte PARTITION (filiale='AUTRE', partition_date='2024-01-31')
  (ch_code_agence, ch_numero_compte, ch_code_client, dc_solde_comptable, date_arrete)
  VALUES ('90001', '90000000001', 'CL9901', 10, DATE'2024-01-31');

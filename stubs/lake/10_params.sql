-- Stand-in for the bank's data lake: parameter tables of filiale CDCo (chapters, pilotage products,
-- TCI grid, reserve rates, default durations, nomenclature, counterparty types, ARR contract types).
USE datalake;
-- balance-sheet chapters of the sample's customer accounts (the P&L target chapters are not listed);
-- netted A-P 2511 and P-A 2521, term deposits 2551 on reserve rate 2, guarantees 9111 in the engine (flag 2)
INSERT INTO tablechapitres VALUES
 ('CDCo','2511000000','1','0','0','0','1','0','2','0','1','0','2','A-P','1','010101','020101','01'),
 ('CDCo','2521000000','1','0','0','0','1','0','2','0','1','0','2','P-A','1','010101','020101','04'),
 ('CDCo','2551000000','2','0','0','0','2','0','2','0','1','0','2','P-A','0','','020301','01'),
 ('CDCo','2231000000','2','0','0','0','0','0','0','0','0','0','0','A-P','0','010201','','01'),
 ('CDCo','9111000000','2','0','0','0','0','0','0','0','0','0','0','','0','','',''),
 ('CDCo','9121000000','0','0','0','0','0','0','0','0','0','0','0','','0','','','');
INSERT INTO produits_nonamortissables VALUES ('10101','Decouverts en compte','1'), ('20101','Depots a vue','0');
INSERT INTO referentiel_produitspilotage VALUES
 ('10101','Decouverts en compte','CRE','CRECT'), ('10201','Credits immobiliers','CRE','CREMLT'),
 ('10202','Credits equipement','CRE','CREMLT'), ('10301','Escompte commercial','CRE','CRECT'),
 ('20101','Depots a vue','RES','RESVUE'), ('20301','Depots a terme','RES','RESTERME'),
 ('30101','Commissions de service','COM','COMSRV'), ('30201','Engagements par signature','COM','COMENG');
INSERT INTO referentiel_produitssystemes_cdco VALUES ('DAT06','PE_DAT'), ('DAT12','PE_DAT'), ('CIMMO','PE_CIMMO'),
 ('CEQUIP','PE_CEQUIP'), ('CAUMAR','PE_CAUMAR');
INSERT INTO referentiel_produitselementaires VALUES ('PE_DAT','020301'), ('PE_CIMMO','010201'), ('PE_CEQUIP','010202'),
 ('PE_CAUMAR','030201');
INSERT INTO table_produitspardefaut VALUES ('ARR','020101'), ('ASS','030101'), ('ATD','030101'), ('CAU','030201'),
 ('CDI','030201'), ('CDT','010201'), ('CTB','010301'), ('DAT','020301'), ('DOI','030101'), ('FAC','030101'),
 ('MAD','030101'), ('MON','030101'), ('PER','030101'), ('RPT','030101'), ('TRF','030101'), ('VRT','030101');
INSERT INTO duration_pardefaut VALUES ('20101','Depots a vue','RESVUE','720'), ('10101','Decouverts en compte','CRECT','90'),
 ('20301','Depots a terme','RESTERME','180');
-- TCI grid of the December 2023 closing: one product line, one all-'Tous' line, by production month;
-- the grid holds every entity's lines (CDSn's too)
INSERT INTO table_tci VALUES
 ('CDSn','2023','12','2023','9','504','Tous','Tous','Tous','0','99999','TF','0','2,80%'),
 ('CDSn','2023','12','2023','1','504','Tous','Tous','Tous','0','99999','TF','0','2,70%'),
 ('CDCo','2023','12','2023','12','504','20301','Tous','Tous','0','99999','TF','0','3,10%'),
 ('CDCo','2023','12','2023','9','504','Tous','Tous','Tous','0','99999','TF','0','2,95%'),
 ('CDCo','2023','12','2023','3','504','10201','Tous','Tous','0','99999','TF','0','3,40%'),
 ('CDCo','2023','12','2023','11','504','Tous','CREMLT','Tous','0','99999','TF','0','3,35%');
INSERT INTO profondeur_historique_tci VALUES ('CDCo', 1, 2023, 1, 2023);
-- reserve rates 1 and 2, FCG rates, reserve amount, monthly FCG amount, monthly reserve interest
INSERT INTO tablereserveobligatoirefcg VALUES
 ('CDCo', 2023, 12, '2,00%', '1,00%', '0', '0', '0,20%', '0,20%', '0', '0', '1 250 000', '85 000', '6200');
INSERT INTO filiale_sid_table_nomenclature VALUES ('CDCo','098','DEVISE-NAT','504'), ('CDCo','012','PAYS-NAT','MA');
INSERT INTO orc_p_filiale_type_contrepartie VALUES ('P01','PAR','Particulier','01','Particuliers'),
 ('E01','ENT','Entreprise','02','Entreprises'), ('R01','PRO','Professionnel','04','Professionnels');
-- ARR: contract extension per P&L account and operation code (01 debit interest, 02 credit interest)
INSERT INTO arrete_naturepp_typecontrat VALUES ('CDCo','70101000001','001','01','DEBITEUR','01'),
 ('CDCo','70101000001','003','02','DEBITEUR','01'), ('CDCo','60211010001','002','01','CREDITEUR','02');

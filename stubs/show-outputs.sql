-- Stand-in read of the two output tables (datamart is the outDbName of the "local" block).
SELECT ENTITE, CD_APPLICATION, N_CONTRAT, DT_ARRETE, ENC_MOY_MENS, TCI, CESS_INT_CAPITAUX FROM datamart.rentabilite_filiale_contrat_zem;
SELECT CD_APPLICATION, count(*) FROM datamart.rentabilite_filiale_evenement_zem GROUP BY CD_APPLICATION ORDER BY CD_APPLICATION

-- Stand-in read of the two output tables (datamart is the outDbName of the "local" block).
SELECT ENTITE, CD_APPLICATION, N_CONTRAT, DT_ARRETE, CD_PDT_PILOTAGE, MATURITE_INIT, DURATION_MOY, ENC_FIN_PRD_SYS,
 ENC_MOY_MENS, TCI, CESS_INT_CAPITAUX, CESS_INT_CAPITAUX_RO, EMM_RO, INT_RO, FCG, MARGE_INTERET_DIRECTE
 FROM datamart.rentabilite_filiale_contrat_zem;
SELECT CD_APPLICATION, count(*) FROM datamart.rentabilite_filiale_evenement_zem GROUP BY CD_APPLICATION ORDER BY CD_APPLICATION

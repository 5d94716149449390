-- Stand-in for the bank's data lake (Hive): the schema of every input table the job reads
-- (database datalake) and the output database datamart. Columns and types follow LAKE.md.
DROP DATABASE IF EXISTS datalake CASCADE;
CREATE DATABASE datalake;
CREATE DATABASE IF NOT EXISTS datamart;
USE datalake;

-- common sources: snapshots partitioned by (filiale, partition_date)
CREATE TABLE filiale_sid_mouvement_comptable (ch_numero_compte STRING, ch_code_module STRING, ch_code_agence STRING,
  ch_reference_dossier STRING, date_arrete DATE, ch_code_devise STRING, ch_code_operation STRING, ch_lib_mvt STRING,
  dt_comptable DATE, dt_valeur_mvt DATE, dc_montant_mvt DECIMAL(22,7), ch_sens_mvt STRING, ch_piece_comptable STRING,
  ch_reference_lettrage STRING, ch_compte_rapprochement STRING, ch_nature_de_la_transaction STRING,
  ch_numero_evenement STRING, ch_code_agence_destinatrice_inter_agences STRING, ch_numero_ordre_identifiant STRING,
  ch_code_la_devise_origine_la_transaction STRING, ch_numero_mouvement STRING)
  PARTITIONED BY (filiale STRING, partition_date DATE) STORED AS ORC;
CREATE TABLE filiale_sid_compte (ch_code_agence STRING, ch_devise_compte_frais STRING, ch_numero_compte STRING,
  ch_chapitre_comptable STRING, ch_code_client STRING, ch_compte_fusion STRING, dc_solde_comptable DECIMAL(22,7),
  date_arrete DATE) PARTITIONED BY (filiale STRING, partition_date DATE) STORED AS ORC;
CREATE TABLE filiale_sid_client (ch_code_client STRING, ch_code_segmentation STRING, ch_code_profil STRING)
  PARTITIONED BY (filiale STRING, partition_date DATE) STORED AS ORC;
CREATE TABLE filiale_sid_taux_change (dc_taux_achat_devise DECIMAL(22,7), ch_code_devise STRING,
  dc_taux_vente_devise DECIMAL(22,7), dc_cours_achat DECIMAL(22,7), dc_cours_vente DECIMAL(22,7), date_arrete DATE,
  dc_taux_indicatif_type_anglophone DECIMAL(22,7), ch_code_devise_reference STRING)
  PARTITIONED BY (filiale STRING, partition_date DATE) STORED AS ORC;
CREATE TABLE filiale_sid_segment (ch_code_segment STRING, ch_libelle_niveau_service STRING, ch_libelle_marche STRING,
  ch_libelle_segment STRING, filiale STRING) STORED AS ORC;
CREATE TABLE orc_p_filiale_type_contrepartie (cd_profil STRING, profil STRING, lib_profil STRING, type_ctp STRING,
  lib_type_ctp STRING) STORED AS ORC;
-- dc_solde_comptable: read unsuffixed by CplProcessing (LAKE.md A2); no rate columns here (A7)
CREATE TABLE filiale_sid_solde_compte (date_arrete DATE, filiale STRING, ch_code_la_devise_compte STRING,
  ch_numero_compte STRING, ch_code_agence STRING, ch_chapitre_comptable STRING,
  dc_cumul_soldes_debiteurs DECIMAL(22,7), dc_cumul_soldes_crediteurs DECIMAL(22,7), dc_solde_comptable DECIMAL(22,7))
  STORED AS ORC;
CREATE TABLE filiale_sid_table_nomenclature (filiale STRING, dt_code_table STRING, ch_code_acces STRING,
  dc_montant_1 STRING) STORED AS ORC;

-- module tables
CREATE TABLE filiale_sid_dat (ch_code_agence STRING, ch_numero_dossier STRING, ch_code_devise STRING,
  ch_compte_courant STRING, ch_compte_depot STRING, ch_devise_depot STRING, dt_echeance DATE,
  dc_taux_interets DECIMAL(22,7), dt_echeance_intiale DATE, dc_montant_dat DECIMAL(22,7), dt_creation DATE,
  ch_code_produit STRING, ch_interets_precomptes STRING, date_arrete DATE, filiale STRING) STORED AS ORC;
CREATE TABLE filiale_sid_caution (ch_numero_caution STRING, ch_code_agence STRING, ch_code_devise STRING,
  ch_compte_debiter STRING, ch_code_agence_compte_debiter STRING, ch_code_produit STRING, ch_type_caution STRING,
  dt_creation DATE, dt_echeance_initiale DATE, dt_echeance DATE, dc_taux_commision DECIMAL(22,7),
  dc_montant_caution DECIMAL(22,7), dc_cumul_levees DECIMAL(22,7), ch_compte_engagement STRING, date_arrete DATE,
  filiale STRING) STORED AS ORC;
CREATE TABLE filiale_sid_credit_amortissable (ch_numero_dossier STRING, code_agence STRING,
  ch_compte_de_remboursement STRING, devise_compte_de_remboursement STRING, ch_compte_engagement STRING,
  devise_compte_engagement STRING, ch_code_produit STRING, ch_type_credit STRING, dt_premier_deblocage DATE,
  dt_derniere_echeance DATE, dc_taux_interets DECIMAL(22,7), dc_montant_total_deblocage DECIMAL(22,7),
  dc_montant_capital_crd DECIMAL(22,7), ch_franchise STRING, ch_differe STRING, ch_duree_differe_ STRING,
  dt_prochaine_revision DATE, numero_avenant STRING, dc_periodicite_capital INT, dt_mise_en_place_ DATE,
  date_arrete DATE, filiale STRING) STORED AS ORC;
CREATE TABLE filiale_sid_contrat_produit (ch_code_agence_rattache STRING, ch_code_numero_compte_rattache STRING,
  dt_debut DATE, dt_fin DATE, ch_code_devise_rattache STRING, ch_reference_souscription STRING,
  ch_code_numero_compte_facturation STRING, ch_code_agence_facturation STRING, ch_code_devise_facturation STRING,
  ch_type_dossier STRING, ch_code_produit STRING, date_arrete DATE, filiale STRING) STORED AS ORC;
CREATE TABLE filiale_sid_escompte_effet (ch_numero_compte_encaiss_escompte STRING, ch_numero_compte STRING,
  ch_numero_effet STRING, ch_code_agence_tire_nos_caisse STRING, ch_code_agence STRING, code_devise_effet STRING,
  dc_montant_devise_compte DECIMAL(22,7), dt_echeance DATE, dt_creation DATE, dc_taux_interets DECIMAL(22,7),
  dc_montant_effet DECIMAL(22,7), date_arrete DATE, filiale STRING) STORED AS ORC;
CREATE TABLE filiale_sid_transfert_rapatriement (ch_code_agence STRING, ch_type_transfert_rapatriement STRING,
  ch_numero_dossier STRING, ch_compte_donneur_ordre STRING, ch_compte_beneficiaire STRING, ch_code_devise STRING,
  ch_code_produit STRING, dt_envoi_message_swift DATE, dt_execution DATE, dc_montant_trf_rpt DECIMAL(22,7),
  ch_type_dossier STRING, date_arrete DATE, filiale STRING) STORED AS ORC;
CREATE TABLE filiale_sid_credoc (ch_code_agence STRING, ch_type_credoc STRING, ch_numero_dossier STRING,
  ch_numero_compte_donneur_ordre STRING, ch_code_devise STRING, ch_compte_engagement STRING, dt_validite DATE,
  dc_montant_credoc DECIMAL(22,7), ch_type_dossier STRING, dt_envoi_lc DATE, ch_code_produit STRING,
  dc_montant_reglement DECIMAL(22,7), dt_execution_reglement DATE, ch_statut_reglement STRING, date_arrete DATE,
  filiale STRING) STORED AS ORC;
CREATE TABLE filiale_sid_domiciliation (ch_code_agence STRING, ch_type_dossier STRING, ch_numero_dossier STRING,
  ch_numero__compte STRING, ch_code_devise STRING, ch_devise_compte STRING, dt_creation DATE,
  dt_echeance_validite DATE, dc_montant_marchandises_devise_de_la DECIMAL(22,7), date_arrete DATE, filiale STRING)
  STORED AS ORC;
CREATE TABLE filiale_sid_arrete_compte (ch_numero_compte STRING, ch_agence_compte STRING, ch_code_devise STRING,
  dc_taux_interets_debiteurs DECIMAL(22,7), dc_taux_interets_crediteurs DECIMAL(22,7),
  dc_montant_taxe_interets_debiteurs DECIMAL(22,7), dc_montant_taxe_frais_fixes DECIMAL(22,7),
  dc_montant_taxe_interets_crediteurs DECIMAL(22,7), dc_montant_prelevements_liberatoires DECIMAL(22,7),
  dc_taux_taxe_frais DECIMAL(22,7), ch_type_arrete STRING, dc_mois_arretes INT, dc_annee_arrete INT,
  date_arrete DATE, filiale STRING) STORED AS ORC;
CREATE TABLE filiale_sid_police_assurance (ch_reference_la_souscription STRING, dt_date_creation DATE,
  dt_date_fin_contrat DATE, ch_code_produit STRING, ch_code_devise_contrat STRING, date_arrete DATE, filiale STRING)
  STORED AS ORC;
CREATE TABLE filiale_bon_caisse (ch_code_agence STRING, ch_numero_souscription STRING, ch_numero_bon_caisse STRING,
  dt_echeance DATE, dt_creation DATE, dc_taux_interets DECIMAL(22,7), dc_montant_bon_caisse DECIMAL(22,7),
  ch_numero_compte_a_debiter STRING, ch_compte_a_crediter STRING, ch_compte_depot STRING,
  ch_interets_pre_comptes_oui_non STRING, ch_code_produit STRING, date_arrete DATE, filiale STRING) STORED AS ORC;
CREATE TABLE filiale_credoc (ch_code_agence STRING, ch_type_credoc STRING, ch_numero_dossier STRING,
  ch_numero_compte_beneficiaire STRING, ch_code_devise STRING, ch_compte_engagement STRING, dt_ouverture DATE,
  dt_validite DATE, dc_montant_credoc DECIMAL(22,7), ch_type_dossier STRING, dt_envoi_lc DATE,
  dt_execution_reglement DATE, date_arrete DATE, filiale STRING) STORED AS ORC;
CREATE TABLE filiale_sid_remdoc (ch_code_agence STRING, ch_type_remdoc STRING, ch_numero_dossier STRING,
  ch_numero_compte_remettant STRING, ch_numero_compte_tire STRING, ch_code_devise STRING,
  ch_compte_exigible_apres_encaissement STRING, dt_ouverture DATE, dt_echeance DATE, dc_montant_remise DECIMAL(22,7),
  ch_type_dossier STRING, ch_code_produit STRING, dt_realisation DATE, date_arrete DATE, filiale STRING) STORED AS ORC;
CREATE TABLE filiale_sid_mcne (ch_code_agence STRING, ch_type_dossier_mcne STRING, ch_numero_dossier STRING,
  ch_numero_compte_beneficiaire STRING, ch_devise_compte_beneficiaire STRING, ch_numero_compte_mcne STRING,
  ch_numero_de_dossier_creance STRING, ch_code_devise_dossier_creance STRING, ch_code_produit STRING,
  dt_reelle_execution DATE, dt_echeance_mobilisation DATE, dt_echeance_creance DATE, dc_taux_agios DECIMAL(22,7),
  dc_montant_mobilisation DECIMAL(22,7), dt_ouverture DATE, date_arrete DATE, filiale STRING) STORED AS ORC;

-- parameter tables
CREATE TABLE arrete_naturepp_typecontrat (filiale STRING, numero_compte STRING, code_operation STRING,
  nature_pp STRING, type_contrat STRING, extension_contrat STRING) STORED AS ORC;
CREATE TABLE tablechapitres (filiale STRING, numero_du_chapitre_pci STRING, flag_traitementmoteur STRING,
  flag_impaye STRING, flag_souffrance STRING, flag_ro_ml_db STRING, flag_ro_ml_cr STRING, flag_ro_dev_db STRING,
  flag_ro_dev_cr STRING, flag_fcg_ml_db STRING, flag_fcg_ml_cr STRING, flag_fcg_dev_db STRING, flag_fcg_dev_cr STRING,
  sens_chapitre STRING, chapitre_a_netter STRING, cd_pdt_pilotage_db STRING, cd_pdt_pilotage_cr STRING,
  type_contrepartie STRING) STORED AS ORC;
-- code_poduit_pilotage (sic): the spelling InitEngFlux reads (LAKE.md A4)
CREATE TABLE produits_nonamortissables (code_poduit_pilotage STRING, libelle_produit STRING, flag_duration STRING)
  STORED AS ORC;
CREATE TABLE table_tci (filiale STRING, annee_arrete STRING, mois_arrete STRING, annee_prod STRING, mois_prod STRING,
  code_devise_filiale STRING, code_produit_pilotage STRING, code_sous_famille_pilotage STRING, code_famille STRING,
  debut_tranche_duration STRING, fin_tranche_duration STRING, type_taux STRING, flag_impaye STRING, tci STRING)
  STORED AS ORC;
-- produit_de_pilotage beside its code: read as produit_de_pilotage_dura_cd (LAKE.md A3)
CREATE TABLE duration_pardefaut (code_produit_de_pilotage STRING, produit_de_pilotage STRING,
  code_sous_famille STRING, duration_par_defaut_en_nb_de_jours STRING) STORED AS ORC;
CREATE TABLE table_produitspardefaut (code_module STRING, code_produit_de_pilotage_par_defaut STRING) STORED AS ORC;
CREATE TABLE profondeur_historique_tci (filiale STRING, mois_periode_profondeur_historique_tci_ml INT,
  annee_periode_profondeur_historique_tci_ml INT, mois_periode_profondeur_historique_tci_devises INT,
  annee_periode_profondeur_historique_tci_devises INT) STORED AS ORC;
CREATE TABLE referentiel_produitselementaires (code_produit_elementaire STRING, code_produit_de_pilotage STRING)
  STORED AS ORC;
CREATE TABLE referentiel_produitssystemes_cdco (codeprdtsysteme_natureoperation_codepackage STRING,
  code_produit_elementaire STRING) STORED AS ORC;
CREATE TABLE referentiel_produitspilotage (code_produit_pilotage STRING, libelle_produit_pilotage STRING,
  code_famille_pilotage STRING, code_sous_famille_pilotage STRING) STORED AS ORC;
CREATE TABLE tablereserveobligatoirefcg (filiale STRING, annee_arrete INT, mois_arrete INT, taux_ro_1 STRING,
  taux_ro_2 STRING, taux_ro_3 STRING, taux_ro_4 STRING, taux_fcg_1 STRING, taux_fcg_2 STRING, taux_fcg_3 STRING,
  taux_fcg_4 STRING, montant_reserve_obligatoire_ml_devises STRING, montant_mensuel_fcg_ml_devises STRING,
  int_mensuel_ro STRING) STORED AS ORC;

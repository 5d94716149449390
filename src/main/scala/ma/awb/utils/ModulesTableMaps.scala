/*
 * Holds two immutable lookup tables that map identifiers taken from Litterals to the columns
 * wanted for each, with each list written as one comma-separated string. The first table covers
 * the six keys ending in _ds. The second covers the keys ending in _module. Nothing here splits or
 * checks the strings, so whoever reads a value must parse it.
 */
package ma.awb.utils

/**
 * Being an object, both maps are built once, on first access, and are shared by every caller; as
 * immutable Maps they cannot change at run time.
 */
object ModulesTableMaps {
  /**
   * Separators vary between ", ", "," and " , ", so splitting a value on the comma alone leaves
   * stray spaces around some names, and each piece needs trimming. For example, the tauxChange_ds
   * entry splits into 8 pieces, where "dc_cours_achat " keeps a trailing space and "
   * dc_cours_vente" a leading one. The compte_ds entry yields 9 names, and its last three are
   * joined with no space at all. Because Map(...) keeps the last pair for a repeated key, two
   * Litterals constants with the same value would silently drop the earlier entry.
   */
  val commonDsTablesMap: Map[String, String] = Map(
    Litterals.compte_ds -> "ch_code_agence, ch_devise_compte_frais, ch_numero_compte, ch_chapitre_comptable, ch_code_client, ch_compte_fusion, dc_solde_comptable,filiale,date_arrete",
    Litterals.client_ds -> "ch_code_client, ch_code_segmentation, ch_code_profil",
    Litterals.segmentation_ds -> "ch_code_segment, ch_libelle_niveau_service, ch_libelle_marche,ch_libelle_segment",
    Litterals.mvtComptable_ds -> "ch_numero_compte,filiale, ch_code_module, ch_code_agence, ch_reference_dossier, date_arrete, ch_code_devise, ch_code_operation, ch_lib_mvt, dt_comptable, dt_valeur_mvt, dc_montant_mvt, ch_sens_mvt, ch_piece_comptable, ch_reference_lettrage, ch_compte_rapprochement, ch_nature_de_la_transaction, ch_numero_evenement, ch_code_agence_destinatrice_inter_agences, ch_numero_ordre_identifiant, ch_code_la_devise_origine_la_transaction, ch_numero_mouvement",
    Litterals.typeCtp_ds -> "cd_profil, profil, lib_profil, type_ctp, lib_type_ctp",
    Litterals.tauxChange_ds -> "dc_taux_achat_devise, ch_code_devise, dc_taux_vente_devise, dc_cours_achat , dc_cours_vente, date_arrete ,dc_taux_indicatif_type_anglophone , ch_code_devise_reference"
  )
  /**
   * The ACCOUNT, TRAFEI, FACNSS and OTHERS headings are only comments, and every module sits in
   * this one flat map. Three keys, spf_module, mad_module and vrt_module, map to the literal "N/A"
   * rather than a column list, so splitting them yields the single piece "N/A", which a reader
   * must tell apart from a real column name. doe_module and doi_module share an identical column
   * string. Calling ModuleTablesMap(key) with an absent key throws NoSuchElementException, while
   * get returns None.
   */
  val ModuleTablesMap: Map[String, String] = Map(
    // ACCOUNT
    Litterals.dat_module -> "ch_code_agence, ch_numero_dossier, ch_code_devise, ch_compte_courant, ch_compte_depot, ch_devise_depot, dt_echeance, dc_taux_interets, dt_echeance_intiale ,dc_montant_dat,dt_creation, ch_code_produit, ch_interets_precomptes",
    Litterals.cau_module -> "ch_numero_caution, ch_code_agence, ch_code_devise, ch_compte_debiter, ch_code_agence_compte_debiter, ch_code_produit, ch_type_caution, dt_creation, dt_echeance_initiale, dt_echeance, dc_taux_commision, dc_montant_caution, dc_cumul_levees, ch_compte_engagement",
    Litterals.cdt_module -> "ch_numero_dossier,code_agence, ch_compte_de_remboursement,devise_compte_de_remboursement, ch_compte_engagement, devise_compte_engagement, ch_code_produit, ch_type_credit, dt_premier_deblocage, dt_derniere_echeance, dc_taux_interets, dc_montant_total_deblocage, dc_montant_capital_crd, ch_franchise, ch_differe,ch_duree_differe_, dt_prochaine_revision,numero_avenant, dc_periodicite_capital ,dt_mise_en_place_",
    Litterals.bdc_module -> "ch_code_agence, ch_numero_souscription, ch_numero_bon_caisse, dt_echeance, dt_creation, dc_taux_interets, dc_montant_bon_caisse, ch_numero_compte_a_debiter, ch_compte_a_crediter, ch_compte_depot, ch_interets_pre_comptes_oui_non, ch_code_produit",
    Litterals.mon_module -> "ch_code_agence_rattache, ch_code_numero_compte_rattache, dt_debut, dt_fin, ch_code_devise_rattache, ch_reference_souscription, ch_code_numero_compte_facturation, ch_code_agence_facturation, ch_code_devise_facturation, ch_type_dossier, ch_code_produit",
    //TRAFEI
    Litterals.ctb_module -> "ch_numero_compte_encaiss_escompte, ch_numero_compte, ch_numero_effet, ch_code_agence_tire_nos_caisse, ch_code_agence, code_devise_effet, dc_montant_devise_compte, dt_echeance, dt_creation, dc_taux_interets, dc_montant_effet",
    Litterals.cde_module -> "ch_code_agence, ch_type_credoc, ch_numero_dossier, ch_numero_compte_beneficiaire, ch_code_devise, ch_compte_engagement, dt_ouverture, dt_validite, dc_montant_credoc, ch_type_dossier, dt_envoi_lc, dt_execution_reglement",
    Litterals.pte_module -> "ch_code_agence, ch_type_remdoc, ch_numero_dossier, ch_numero_compte_remettant, ch_code_devise, ch_compte_exigible_apres_encaissement, dt_ouverture, dt_echeance, dc_montant_remise, ch_type_dossier, ch_code_produit",
    Litterals.trf_module -> "ch_code_agence, ch_type_transfert_rapatriement, ch_numero_dossier, ch_compte_donneur_ordre, ch_code_devise, ch_code_produit, dt_envoi_message_swift, dc_montant_trf_rpt, ch_type_dossier",
    Litterals.rpt_module -> "ch_code_agence, ch_type_transfert_rapatriement, ch_numero_dossier, ch_compte_beneficiaire, ch_code_devise, ch_code_produit, dt_execution, dc_montant_trf_rpt, ch_type_dossier",
    Litterals.cdi_module -> "ch_code_agence, ch_type_credoc, ch_numero_dossier, ch_numero_compte_donneur_ordre, ch_code_devise, ch_compte_engagement, dt_validite, dc_montant_credoc, ch_type_dossier, dt_envoi_lc, ch_code_produit, dc_montant_reglement, dt_execution_reglement,ch_statut_reglement",
    Litterals.pti_module -> "ch_code_agence, ch_type_remdoc, ch_numero_dossier, ch_numero_compte_tire, ch_code_devise, ch_compte_exigible_apres_encaissement, dt_ouverture, dt_echeance, dc_montant_remise, ch_code_produit, dt_realisation",
    Litterals.doe_module -> "ch_code_agence, ch_type_dossier, ch_numero_dossier, ch_numero__compte, ch_code_devise, ch_devise_compte, dt_creation, dt_echeance_validite, dc_montant_marchandises_devise_de_la",
    Litterals.doi_module -> "ch_code_agence, ch_type_dossier, ch_numero_dossier, ch_numero__compte, ch_code_devise, ch_devise_compte, dt_creation, dt_echeance_validite, dc_montant_marchandises_devise_de_la",
    Litterals.atd_module -> "ch_code_agence_rattache, ch_code_numero_compte_facturation, dt_debut, dt_fin, ch_reference_souscription, ch_code_devise_rattache",
    Litterals.mcn_module -> "ch_code_agence, ch_type_dossier_mcne, ch_numero_dossier, ch_numero_compte_beneficiaire, ch_devise_compte_beneficiaire, ch_numero_compte_mcne, ch_numero_de_dossier_creance, ch_code_devise_dossier_creance, ch_code_produit, dt_reelle_execution, dt_echeance_mobilisation, dt_echeance_creance, dc_taux_agios, dc_montant_mobilisation, dt_ouverture, dt_execution_remboursement, dt_remboursement",
    //FACNSS
    Litterals.spf_module -> "N/A",
    Litterals.per_module -> "ch_code_agence, ch_type_transfert_rapatriement, ch_numero_dossier, ch_compte_donneur_ordre, ch_code_devise, dt_envoi_message_swift, dc_montant_trf_rpt, ch_code_produit",
    //OTHERS
    Litterals.arr_module -> "ch_numero_compte, ch_agence_compte, ch_code_devise, dc_taux_interets_debiteurs, dc_taux_interets_crediteurs, dc_montant_taxe_interets_debiteurs, dc_montant_taxe_frais_fixes, dc_montant_taxe_interets_crediteurs, dc_montant_prelevements_liberatoires, dc_taux_taxe_frais, ch_type_arrete",
    Litterals.ass_module -> "ch_reference_la_souscription, dt_date_creation, dt_date_fin_contrat, ch_code_produit, ch_code_devise_contrat",
    Litterals.fac_module -> "ch_code_agence_rattache, ch_code_numero_compte_rattache, dt_debut, dt_fin, ch_code_devise_rattache, ch_reference_souscription, ch_code_numero_compte_facturation, ch_code_agence_facturation, ch_code_devise_facturation",
    Litterals.mad_module -> "N/A",
    Litterals.vrt_module -> "N/A"
  )
}

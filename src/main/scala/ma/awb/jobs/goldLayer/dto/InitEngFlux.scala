/*
 * Loads the reference and parameter tables that the engine processors join against. Every field is
 * built when the object is constructed, so each new instance issues its own loads. Most tables get
 * a broadcast hint, and several product-code columns are left-padded with zeros to six characters,
 * so "123" becomes "000123". Spark's lpad also truncates longer values to six characters. The
 * balance and nomenclature frames are filtered at load time and carry no hint.
 */
package ma.awb.jobs.goldLayer.dto

import ma.awb.dao.HiveIO
import ma.awb.utils.Litterals.{chapitresComptables_confds, commonDataSource, durationParDef_confds, nomenclature_ds, pdtNonAmort_confds, pdtParDef_confds, prhistotci_confds, refPdtelem_confds, refPdtsys_confds, refPilPdt_confds, reseobl_confds, soldecompte_ds, tci_confds}
import org.apache.spark.sql.functions.{broadcast, col, lpad, when}

import java.time.LocalDate

class InitEngFlux (dao: HiveIO, filiale: String, dateArrete: LocalDate){

  val chapitresComptablesTable = broadcast(dao.loadTable(chapitresComptables_confds,"*"))

  /**
   * Pads the code_poduit_pilotage source column and writes the result under a new name,
   * code_produit_pilotage.
   */
  val pdtNonAmortTable = broadcast(dao.loadTable(pdtNonAmort_confds,"*")
    .withColumn("code_produit_pilotage", lpad(col("code_poduit_pilotage"), 6,"0")))

  /**
   * Afterward, callers must use type_taux1, filiale1 and flag_impaye1. Rate type "TF" or empty
   * becomes "F". The wildcard code "Tous" skips padding, which would otherwise turn it into
   * "00Tous".
   */
  val tciTable = broadcast(dao.loadTable(tci_confds,"filiale,annee_arrete,mois_arrete,annee_prod,mois_prod,code_devise_filiale,code_produit_pilotage,code_sous_famille_pilotage,code_famille,debut_tranche_duration,fin_tranche_duration,type_taux,flag_impaye,tci")
    .withColumnRenamed("type_taux","type_taux1")
    .withColumn("type_taux1", when(col("type_taux1")==="TF" || col("type_taux1")==="","F").otherwise(col("type_taux1")))
    .withColumn("code_produit_pilotage", when(col("code_produit_pilotage")=!="Tous",lpad(col("code_produit_pilotage"), 6,"0")).otherwise(col("code_produit_pilotage")))
    .withColumnRenamed("filiale","filiale1")
    .withColumnRenamed("flag_impaye","flag_impaye1")
  )

  val durationParDefTable = broadcast(dao.loadTable(durationParDef_confds,"*")
    .withColumn("code_produit_de_pilotage",lpad(col("code_produit_de_pilotage"), 6,"0")))

  /**
   * Distinct pairs of default duration and sub-family, taken from the same source as the table
   * above.
   */
  val durationParDef2Table = broadcast(dao.loadTable(durationParDef_confds,"distinct duration_par_defaut_en_nb_de_jours,code_sous_famille"))

  val pdtParDefTable = broadcast(dao.loadTable(pdtParDef_confds,"*"))

  val prhistotciTable = broadcast(dao.loadTable(prhistotci_confds,"filiale , mois_periode_profondeur_historique_tci_ml , annee_periode_profondeur_historique_tci_ml , mois_periode_profondeur_historique_tci_devises , annee_periode_profondeur_historique_tci_devises"))

  val refPdtelemTable = broadcast(dao.loadTable(refPdtelem_confds,"*"))

  val refPdtsysTable = broadcast(dao.loadTable(refPdtsys_confds,"*"))

  val refPilPdtTable = broadcast(dao.loadTable(refPilPdt_confds,"*")
    .withColumn("code_produit_pilotage", lpad(col("code_produit_pilotage"), 6,"0")) )

  val reseoblTable = broadcast(dao.loadTable(reseobl_confds,"*"))

  /**
   * The date is spliced into the SQL in LocalDate's ISO form, for example 2024-01-31, and cast
   * back to DATE. Only the rows for this subsidiary are kept.
   */
  val soldecompte =  dao.loadTableWithFilter(commonDataSource(soldecompte_ds),"*"," date_arrete = CAST('" + dateArrete + "' AS DATE) and filiale = \"" + filiale + "\"  ")

  val nomenclature =  dao.DistinctloadTablewithfilter(commonDataSource(nomenclature_ds),"distinct filiale,dc_montant_1"," dt_code_table ='098' and ch_code_acces = 'DEVISE-NAT'  ")
}

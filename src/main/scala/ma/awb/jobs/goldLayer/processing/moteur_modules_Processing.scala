/*
 * Builds the gold-layer engine rows. process_cdt, process_dat and process_arr each take the
 * silver-layer contract and event frames of their modules and enrich them from the InitEngFlux
 * reference tables. They derive the monthly average outstanding, maturity, duration, production
 * period and reserve flags, look up a TCI rate through four ever coarser grid joins, and add
 * per-contract margins summed from event amounts. process_solde_compte turns the account-balance
 * table into a persisted frame that process_arr takes as its last argument, so it has to run
 * first. process_moteur unions the module outputs, computes reserve, FCG and internal transfer
 * amounts, and appends one fictitious contract that offsets the transfer totals.
 */
package ma.awb.jobs.goldLayer.processing
import ma.awb.dao.HiveIO
import ma.awb.utils.{Config, Litterals}
import ma.awb.jobs.goldLayer.dto.InitEngFlux
import ma.awb.jobs.silverLayer.dto.InitUfFlux
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.functions._
import ma.awb.jobs.MainJob.spark
import ma.awb.jobs.MainJob.spark.implicits._

import java.time.temporal.TemporalAdjusters
import ma.awb.utils.ExtraDataFrameOperations._

/**
 * Apart from the two month bounds below, the object keeps no state: each method rebuilds its
 * frames from its arguments and Config on every call.
 */
object moteur_modules_Processing{
  /**
   * First day of the arrete month, as the ISO yyyy-MM-dd text of the date, e.g. an arrete on the
   * 15th gives the same year and month with day 01. It is computed once, when the object is first
   * touched, so a later change to Config.dateArrete is not seen here unless this var is
   * reassigned.
   */
  var debutMoisArrete = Config.dateArrete.`with`(TemporalAdjusters.firstDayOfMonth()).toString
  /**
   * Last day of the arrete month. process_dat uses it as the month-end cut-off and, through
   * dayofmonth, as the number of days in the month (28 to 31).
   */
  var finMoisArrete = Config.dateArrete.`with`(TemporalAdjusters.lastDayOfMonth()).toString

  /**
   * Returns the cdt contracts with their own contract columns plus the derived engine columns in
   * specificColumns. A contract survives only if its internal account has a balance row for the
   * same month and year and its accounting chapter has flag 1 or 2. The other joins are left
   * joins, so missing reference data yields nulls, not dropped rows. joinRename appends its last
   * argument to the joined table's columns, which is why the code reads names like
   * flag_traitementmoteur_cc. inituflux is not read.
   */
  def process_cdt(silverlayerflux: Map[String,Map[String, DataFrame]], initengflux: InitEngFlux,inituflux: InitUfFlux): DataFrame = {

  /**
   * Map apply: a missing cdt module key throws NoSuchElementException instead of yielding an empty
   * frame. The same holds for the "contrat" and "evenement" keys read from this sub-map.
   */
  val processed_df=silverlayerflux(Litterals.cdt_module)

  // ---------------------------- CDT Processing ---------------------------- //
  //creation d'un table evenement pour aller chercher les evenements
  val cdt_eve = processed_df("evenement").select(col("ENTITE"),col("DT_ARRETE"),col("N_CONTRAT"), col("TYPE_PP"), col("MONTANT_PP"))

  // Calcul de l'encours moyen mensuel :
  val emm_cdt = (abs(col("dc_cumul_soldes_debiteurs_sc")) - abs(col("dc_cumul_soldes_crediteurs_sc"))) / Config.dateArrete.lengthOfMonth()
  /**
   * Order matters because later columns read earlier ones. ENC_MOY_MENS is (|debit cumul| -
   * |credit cumul|) / days in month from the balance join: 3100 and 0 over 31 days gives 100.
   * CD_PDT_PILOTAGE takes the module default when CD_PDT_SYS is null, else the elementary
   * product's code. MATURITE_INIT is the start-to-maturity day count for flag 2, "N/A" when a date
   * is null, empty, "N/A" or 1900-01-01, and "" for flag 1. DURATION_MOY halves it (720 gives 360)
   * unless the product is non-amortising with a flag other than "0"; with "N/A" it takes the
   * product default, then the space-stripped sub-family default, else 0.
   */
  val cdt1_df = processed_df("contrat")
    .withColumn("month", month(col("DT_ARRETE")))
    .withColumn("year", year(col("DT_ARRETE")))
    .joinRename(initengflux.soldecompte.withColumnRenamed("date_arrete", "DT_ARRETE")
      .withColumn("month", month(col("DT_ARRETE")))
      .withColumn("year", year(col("DT_ARRETE")))
      .withColumnRenamed("ch_code_la_devise_compte", "CD_DEVISE_CPT_INTERNE")
      .withColumnRenamed("ch_numero_compte", "N_CPT_INTERNE")
      .withColumnRenamed("ch_code_agence", "CD_AGENCE_CPT_INTERNE"), Seq("month","year","CD_DEVISE_CPT_INTERNE","N_CPT_INTERNE","CD_AGENCE_CPT_INTERNE"), "INNER", "sc")

    .joinRename(initengflux.chapitresComptablesTable
      .withColumnRenamed("filiale","ENTITE")
      .withColumnRenamed("numero_du_chapitre_pci","PCI_CPT_INTERNE")
      , Seq("ENTITE","PCI_CPT_INTERNE"), "Inner", "cc")//jointure avec chapitre comptable pour récuppérer les flags de traitement
    .filter(col("flag_traitementmoteur_cc")==="1"||col("flag_traitementmoteur_cc")==="2")
    .joinRename(initengflux.pdtParDefTable
      .withColumnRenamed("code_module","CD_APPLICATION"),Seq("CD_APPLICATION"), "Left", "pdf")
    //Jointure pour recuperer les codes elementaire,famille,sous famille
    .joinRename(initengflux.refPdtsysTable
      .withColumnRenamed("codeprdtsysteme_natureoperation_codepackage","CD_PDT_SYS"), Seq("CD_PDT_SYS"), "Left", "sys")
      .withColumn("CD_PDT_ELEMENTAIRE", when(col("CD_PDT_SYS").isNull, lit(null)).otherwise(col("code_produit_elementaire_sys")))
    .joinRename(initengflux.refPdtelemTable
      .withColumnRenamed("code_produit_elementaire","CD_PDT_ELEMENTAIRE"), Seq("CD_PDT_ELEMENTAIRE"), "Left", "ele")
    .withColumn("ENC_MOY_MENS", emm_cdt.cast("double"))
    .withColumn("FLAG_IMPAYE",col("flag_impaye_cc"))
    .withColumn("FLAG_SOUFFRANCE",col("flag_souffrance_cc"))
    .withColumn("CD_PDT_PILOTAGE",when(col("CD_PDT_SYS").isNull,col("code_produit_de_pilotage_par_defaut_pdf")).otherwise(col("code_produit_de_pilotage_ele")))
    .joinRename(initengflux.refPilPdtTable
      .withColumnRenamed("code_produit_pilotage","CD_PDT_PILOTAGE"),Seq("CD_PDT_PILOTAGE"), "Left", "rfp")
    .withColumn("CD_FAMILLE",col("code_famille_pilotage_rfp"))
    .withColumn("CD_S_FAMILLE",col("code_sous_famille_pilotage_rfp"))
    .withColumn("MATURITE_INIT", when(col("flag_traitementmoteur_cc")==="2",when(col("DT_DEB_CTR_COMPTABLE").isNull or   col("DT_DEB_CTR_COMPTABLE") === "" or col("DT_DEB_CTR_COMPTABLE") === "N/A" or col("DT_DEB_CTR_COMPTABLE") === "1900-01-01" or col("DT_ECHEANCE_INITIALE").isNull or col("DT_ECHEANCE_INITIALE") === "" or col("DT_ECHEANCE_INITIALE") === "1900-01-01"or col("DT_ECHEANCE_INITIALE") === "N/A","N/A").otherwise( datediff( col("DT_ECHEANCE_INITIALE"), col("DT_DEB_CTR_COMPTABLE")  ))).otherwise(""))
    .joinRename(initengflux.pdtNonAmortTable
      .withColumnRenamed("code_produit_pilotage","CD_PDT_PILOTAGE"),Seq("CD_PDT_PILOTAGE"),"left","nonamo")
    .joinRename(initengflux.durationParDefTable
      .withColumnRenamed("code_produit_de_pilotage","CD_PDT_PILOTAGE"),Seq("CD_PDT_PILOTAGE"),"left","dura_cd")
    .joinRename(initengflux.durationParDef2Table
      .withColumnRenamed("code_sous_famille","CD_S_FAMILLE"),Seq("CD_S_FAMILLE"),"left","dura_sf")
    .withColumn("duration_par_defaut_en_nb_de_jours_dura_sf_cleaned", regexp_replace(col("duration_par_defaut_en_nb_de_jours_dura_sf"), " ", "").cast("double"))
      .withColumn("DURATION_MOY",
        when(col("flag_traitementmoteur_cc")==="2",
          when(col("MATURITE_INIT") =!= "N/A",
            when(col("libelle_produit_nonamo").isNull or col("flag_duration_nonamo") === "0",
              col("MATURITE_INIT").cast("double") / 2
            ).otherwise(col("MATURITE_INIT").cast("double"))
          ).otherwise(
            when(col("produit_de_pilotage_dura_cd").isNotNull,
              col("duration_par_defaut_en_nb_de_jours_dura_cd").cast("double")
            ).when(col("produit_de_pilotage_dura_cd").isNull and col("duration_par_defaut_en_nb_de_jours_dura_sf").isNotNull,
              col("duration_par_defaut_en_nb_de_jours_dura_sf_cleaned")
            ).otherwise(0)
          )
        ).otherwise(0)
      )
    .joinRename(initengflux.nomenclature
      .withColumnRenamed("filiale","ENTITE"),Seq("ENTITE"),"left","tc")
      .withColumn("PERIODE_PROD",
        when(col("TYPE_TAUX")==="F"||col("TYPE_TAUX")===""||col("TYPE_TAUX")==="N/A",
          when(col("DT_DEB_CTR_COMPTABLE").isNotNull and col("DT_DEB_CTR_COMPTABLE").cast("string")=!=""and col("DT_DEB_CTR_COMPTABLE").cast("string")=!="N/A",col("DT_DEB_CTR_COMPTABLE"))
            .otherwise(when(col("CD_DEVISE_CPT_INTERNE")=!=col("dc_montant_1_tc")||col("CD_PDT_PILOTAGE")==="020103",col("DT_ARRETE"))
              .otherwise(concat(year(col("dt_arrete")).cast("string"),lit("-01-01")).cast("date"))))
          .when(col("TYPE_TAUX")==="V",when(add_months(col("DATE_REV_TAUX"),-12)<col("dt_arrete"),add_months(col("DATE_REV_TAUX"),-12))
            .otherwise(concat(year(col("dt_arrete")).cast("string"),lit("-01-01")).cast("date")))
      )
    .withColumn("FLAG_RO",when(col("ENC_MOY_MENS")<0 and col("CD_DEVISE_CPT_INTERNE")===col("dc_montant_1_tc").cast("string"),col("flag_ro_ml_db_cc"))
      .when(col("ENC_MOY_MENS")>=0 and col("CD_DEVISE_CPT_INTERNE")===col("dc_montant_1_tc").cast("string"),col("flag_ro_ml_cr_cc"))
      .when(col("ENC_MOY_MENS")<0 and col("CD_DEVISE_CPT_INTERNE")=!=col("dc_montant_1_tc").cast("string"),col("flag_ro_dev_db_cc"))
      .when(col("ENC_MOY_MENS")>=0 and col("CD_DEVISE_CPT_INTERNE")=!=col("dc_montant_1_tc").cast("string"),col("flag_ro_dev_cr_cc")))
    .joinRename(initengflux.reseoblTable
        .withColumnRenamed("annee_arrete","year")
        .withColumnRenamed("mois_arrete","month")
        .withColumnRenamed("filiale","Entite"),
      Seq("Entite","year","month"), "left","resob")
    .withColumn("TAUX_RO",
      when(col("FLAG_RO")==="0" or col("FLAG_RO")==="","0")
        .when(col("FLAG_RO")==="1",col("taux_ro_1_resob"))
        .when(col("FLAG_RO")==="2",col("taux_ro_2_resob"))
        .when(col("FLAG_RO")==="3",col("taux_ro_3_resob"))
        .when(col("FLAG_RO")==="4",col("taux_ro_4_resob"))
        .otherwise(""))
      .join(initengflux.prhistotciTable
      .withColumnRenamed("mois_periode_profondeur_historique_tci_ml","prof_month_ml")
      .withColumnRenamed("annee_periode_profondeur_historique_tci_ml","prof_year_ml")
      .withColumnRenamed("mois_periode_profondeur_historique_tci_devises","prof_month_dev")
      .withColumnRenamed("annee_periode_profondeur_historique_tci_devises","prof_year_dev")
      .withColumnRenamed("filiale","ENTITE"),Seq("ENTITE"),"left")
      .withColumn("PERIODE_PROD_TCI",when(col("CD_DEVISE_CPT_INTERNE")===col("dc_montant_1_tc") && ((year(col("PERIODE_PROD")) < col("prof_year_ml")) || (year(col("PERIODE_PROD")) === col("prof_year_ml") && month(col("PERIODE_PROD")) < col("prof_month_ml")) ),
      concat_ws("-", col("prof_year_ml"), col("prof_month_ml"), lit("01")).cast("date"))
      .when(col("CD_DEVISE_CPT_INTERNE")=!=col("dc_montant_1_tc") && ((year(col("PERIODE_PROD")) < col("prof_year_dev")) || (year(col("PERIODE_PROD")) === col("prof_year_dev") && month(col("PERIODE_PROD")) < col("prof_month_dev")) ),
      concat_ws("-", col("prof_year_dev"), col("prof_month_dev"), lit("01")).cast("date"))
      .otherwise(col("PERIODE_PROD"))
          )
    .withColumn("TYPE_TAUX",when(col("TYPE_TAUX").isNull || col("TYPE_TAUX")==="",lit("F")).otherwise(col("TYPE_TAUX")))
    .withColumn("FLAG_IMPAYE",when(col("FLAG_IMPAYE").isNull || col("FLAG_IMPAYE")==="" ||col("FLAG_IMPAYE")==="NULL",lit("0")).otherwise(col("FLAG_IMPAYE")))

  /**
   * The same TCI grid is joined up to four times with ever coarser keys. The first level uses the
   * exact product. The second uses product 'Tous' with the row's sub-family, the third adds
   * sub-family 'Tous' with its family, and the fourth has 'Tous' on all three. Every level also
   * requires the entity, the arrete year and month, the year and month of PERIODE_PROD_TCI, the
   * currency, TYPE_TAUX and FLAG_IMPAYE, with DURATION_MOY inside the inclusive band. Years and
   * months are cast to strings, so month 3 must appear as "3" in the grid, not "03". TCI keeps the
   * grid value only for flag "2"; otherwise, or with no match, it is the string "0".
   */
  val broadcast_tci_table = initengflux.tciTable

  // TCI -------------------------
  val joinedByProduct = cdt1_df.join(
       broadcast_tci_table,
       expr("""
     ENTITE = filiale1 AND
     CAST(year AS STRING) = annee_arrete AND
     CAST(month AS STRING) = mois_arrete AND
     CAST(YEAR(PERIODE_PROD_TCI) AS STRING) = annee_prod AND
     CAST(MONTH(PERIODE_PROD_TCI) AS STRING) = mois_prod AND
     CD_DEVISE_CPT_INTERNE = code_devise_filiale AND
     CD_PDT_PILOTAGE = code_produit_pilotage AND
     DURATION_MOY >= CAST (debut_tranche_duration AS DOUBLE) AND
     DURATION_MOY <= CAST (fin_tranche_duration AS DOUBLE) AND
     TYPE_TAUX = type_taux1 AND FLAG_IMPAYE = flag_impaye1 """),
      "left"
     ).withColumn("TCI", when(col("tci").isNotNull && col("flag_traitementmoteur_cc") === "2", col("tci")).otherwise(lit("0")))

  /**
   * Rows still at "0" are retried one level coarser. These are rows with no grid match, every
   * flag-1 row (TCI is forced to "0" for them) and any row whose grid value is itself the string
   * "0". Selecting only cdt1_df's columns drops the grid columns, so the next join does not bring
   * in a second copy of them.
   */
  val unmatchedProduct = joinedByProduct.filter(col("TCI") === "0").select(cdt1_df.columns.map(col): _*)

  /**
   * Level two requires the grid product to be 'Tous' and matches the row's CD_S_FAMILLE to the
   * grid sub-family. A null CD_S_FAMILLE, left when the pilotage code is not in refPilPdtTable,
   * never satisfies the equality, so such rows pass on to the family level.
   */
  val joinedBySubFamily = unmatchedProduct.join(
       broadcast_tci_table,
       expr("""
    ENTITE = filiale1 AND
    CAST(year AS STRING) = annee_arrete AND
     CAST(month AS STRING) = mois_arrete AND
     CAST(YEAR(PERIODE_PROD_TCI) AS STRING) = annee_prod AND
     CAST(MONTH(PERIODE_PROD_TCI) AS STRING) = mois_prod AND
     CD_DEVISE_CPT_INTERNE = code_devise_filiale AND
     code_produit_pilotage = 'Tous'AND
     CD_S_FAMILLE = code_sous_famille_pilotage AND
     DURATION_MOY >= CAST (debut_tranche_duration AS DOUBLE) AND
     DURATION_MOY <= CAST (fin_tranche_duration AS DOUBLE) AND
     TYPE_TAUX = type_taux1 AND FLAG_IMPAYE = flag_impaye1       """),
      "left"
     ).withColumn("TCI", when(col("tci").isNotNull && col("flag_traitementmoteur_cc") === "2", col("tci")).otherwise(lit("0")))

  /**
   * The same reduction as after level one, now applied to the rows that level two did not price.
   * Only cdt1_df's columns are kept for the next grid join.
   */
  val unmatchedSubFamily =joinedBySubFamily.filter(col("TCI") === "0").select(cdt1_df.columns.map(col): _*)

  /**
   * Level three needs 'Tous' in both the product and the sub-family grid columns and matches on
   * CD_FAMILLE. A grid line that names a real sub-family is never used here, so family-wide rates
   * must carry 'Tous' in both finer columns.
   */
  val joinedByFamily = unmatchedSubFamily.join(
       broadcast_tci_table,
       expr("""
     ENTITE = filiale1 AND
     CAST(year AS STRING) = annee_arrete AND
     CAST(month AS STRING) = mois_arrete AND
     CAST(YEAR(PERIODE_PROD_TCI) AS STRING) = annee_prod AND
     CAST(MONTH(PERIODE_PROD_TCI) AS STRING) = mois_prod AND
     CD_DEVISE_CPT_INTERNE = code_devise_filiale AND
     code_produit_pilotage = 'Tous'AND
     code_sous_famille_pilotage = 'Tous' AND
     CD_FAMILLE = code_famille AND
     DURATION_MOY >= CAST (debut_tranche_duration AS DOUBLE) AND
     DURATION_MOY <= CAST (fin_tranche_duration AS DOUBLE) AND
     TYPE_TAUX = type_taux1 AND FLAG_IMPAYE = flag_impaye1       """),
      "left"
     ).withColumn("TCI", when(col("tci").isNotNull && col("flag_traitementmoteur_cc") === "2", col("tci")).otherwise(lit("0")))

  /**
   * Input for the catch-all level. For flag-1 rows this is the fourth pass through the grid, and
   * every earlier pass left their TCI at "0".
   */
  val unmatchedFamily = joinedByFamily.filter(col("TCI") === "0").select(cdt1_df.columns.map(col): _*)

  /**
   * Level four keys only on entity, arrete and production months, currency, duration band, rate
   * type and unpaid flag. Its result joins the union below unfiltered, so each row not priced by
   * any level is still kept, with TCI "0". Each input row reaches the union once, except that a
   * left join returns one copy per matching grid line when several lines of a level match.
   */
  val joinedByAllTous = unmatchedFamily.join(
       broadcast_tci_table,
       expr("""
         ENTITE = filiale1 AND
         CAST(year AS STRING) = annee_arrete AND
     CAST(month AS STRING) = mois_arrete AND
     CAST(YEAR(PERIODE_PROD_TCI) AS STRING) = annee_prod AND
     CAST(MONTH(PERIODE_PROD_TCI) AS STRING) = mois_prod AND
     CD_DEVISE_CPT_INTERNE = code_devise_filiale AND
     code_produit_pilotage = 'Tous'AND
     code_sous_famille_pilotage = 'Tous' AND
     code_famille = 'Tous' AND
     DURATION_MOY >= CAST (debut_tranche_duration AS DOUBLE) AND
     DURATION_MOY <= CAST (fin_tranche_duration AS DOUBLE) AND
     TYPE_TAUX = type_taux1 AND FLAG_IMPAYE = flag_impaye1       """),
      "left"
    ).withColumn("TCI", when(col("tci").isNotNull && col("flag_traitementmoteur_cc") === "2", col("tci")).otherwise(lit("0")))

  // Assemble the full dataset back
  val cdt_df1 = joinedByProduct.filter(col("TCI") =!= "0").unionByName(
     joinedBySubFamily.filter(col("TCI") =!= "0")
   ).unionByName(
     joinedByFamily.filter(col("TCI") =!= "0")
   ).unionByName(
     joinedByAllTous
   )

    // Each contract row is repeated once per event with the same entity, date and number. Each sum
    // then covers every event row sharing the N_CONTRAT, whatever its ENTITE or DT_ARRETE.
    // Example: events of type "01" for 50, "1" for 30 and "02" for 10 give MARGE_INTERET_DIRECTE
    // 80, MARGE_COMMISSION 10 and MARGE_RESULTAT 0 on each copy. A contract without events has a
    // null type, so all three sums are 0. The final select drops the event columns, and the copies
    // then collapse under distinct.
    val cdt_df2 = cdt_df1
      .joinRename(cdt_eve, Seq("ENTITE","DT_ARRETE","N_CONTRAT"), "left", "eve")
    //calcul marge d'intéret directe
      .withColumn(
        "MARGE_INTERET_DIRECTE",
        sum(
          when(col("TYPE_PP_eve") === "01" || col("TYPE_PP_eve") === "1",
            col("MONTANT_PP_eve").cast("double")
          ).otherwise(0)
        ).over(Window.partitionBy("N_CONTRAT"))
      )

      //calcul marge commision
      .withColumn(
        "MARGE_COMMISSION",
        sum(
          when(col("TYPE_PP_eve") === "02" || col("TYPE_PP_eve") === "03" || col("TYPE_PP_eve") === "2" || col("TYPE_PP_eve") === "3",
            col("MONTANT_PP_eve").cast("double")
          ).otherwise(0)
        ).over(Window.partitionBy("N_CONTRAT"))
      )

      //calcul marge resultat
      .withColumn(
        "MARGE_RESULTAT",
        sum(
          when(col("TYPE_PP_eve") === "04"|| col("TYPE_PP_eve") === "4",
            col("MONTANT_PP_eve").cast("double")
          ).otherwise(0)
        ).over(Window.partitionBy("N_CONTRAT"))
      )

  // Définition des colonnes spécifiques à sélectionner depuis cdt_df2
  val specificColumns = Seq(
    col("ENC_MOY_MENS"),
    col("FLAG_IMPAYE"),
    col("FLAG_SOUFFRANCE"),
    col("CD_PDT_ELEMENTAIRE"),
    col("CD_PDT_PILOTAGE"),
    col("CD_S_FAMILLE"),
    col("CD_FAMILLE"),
    col("MATURITE_INIT"),
    col("DURATION_MOY"),
    col("PERIODE_PROD"),
    col("TAUX_RO"),
    col("FLAG_RO"),
    col("TCI"),
    col("montant_reserve_obligatoire_ml_devises_resob"),
    col("montant_mensuel_fcg_ml_devises_resob"),
    col("int_mensuel_ro_resob"),
    col("dc_montant_1_tc"),
    col("flag_fcg_ml_db_cc"),
    col("flag_fcg_ml_cr_cc"),
    col("flag_fcg_dev_db_cc"),
    col("flag_fcg_dev_cr_cc"),
    col("taux_fcg_1_resob"),
    col("taux_fcg_2_resob"),
    col("taux_fcg_3_resob"),
    col("taux_fcg_4_resob"),
    col("flag_traitementmoteur_cc"),
    col("MARGE_INTERET_DIRECTE"),
    col("MARGE_COMMISSION"),
    col("MARGE_RESULTAT")

  )

  // Construction du DataFrame final
  cdt_df2
    .select(
      processed_df("contrat").columns.map(col) ++ specificColumns: _*
    )
    .distinct() // Supprimer les doublons éventuels
}

  /**
   * Runs the process_cdt pipeline on the dat, bdc and mcn modules together, with no
   * account-balance join. ENC_MOY_MENS is the contract amount prorated over the arrete month, and
   * the product-code joins pad reference codes to six characters. dao and inituflux are not read.
   */
  def process_dat(dao: HiveIO, silverlayerflux: Map[String,Map[String, DataFrame]], initengflux: InitEngFlux,inituflux:InitUfFlux): DataFrame = {

    // A module absent from silverlayerflux, or lacking a "contrat" or "evenement" frame, is
    // skipped by the get/flatMap chains below rather than failing.
    val modulesToCombine = List(
      Litterals.dat_module,
      Litterals.bdc_module,
      Litterals.mcn_module
    )

    // Fusionner les DataFrames de chaque module
    val processed_df = modulesToCombine
      .flatMap(module => silverlayerflux.get(module).flatMap(_.get("contrat")))
      .reduce(_ union _)

    // reduce throws UnsupportedOperationException when none of the three modules provides the
    // frame. union matches columns by position, not by name, so the modules' frames must share
    // column order as well as count, for events as for contracts.
    val dat_even = modulesToCombine
      .flatMap(module => silverlayerflux.get(module).flatMap(_.get("evenement")))
      .reduce(_ union _)

    // Only the three join keys plus the event type and amount are kept, so the event join in
    // dat_df2 adds just TYPE_PP_eve and MONTANT_PP_eve beside the contract columns.
    val dat_eve = dat_even.select(col("ENTITE"),col("DT_ARRETE"),col("N_CONTRAT"), col("TYPE_PP"), col("MONTANT_PP"))

    // The contract amount weighted by the days it is live in the arrete month, divided by the
    // month's days. In a 31-day month, a contract started on the 11th and maturing after month end
    // gives (31-11+1) = 21 days, so 21/31 of MNT_CONTRAT. One started before the month and
    // maturing on the 10th gives (10-1+1)/31 = 10/31, and one started on the 11th and maturing on
    // the 20th also gives 10/31. One started before the month and maturing on or after its last
    // day keeps the full amount.
    val emm_dat =
      // A null start or maturity date, or the 1900-01-01 placeholder in either, gives 0 instead of
      // a proration. The month-bound comparisons below then run only on rows with both dates
      // filled.
      when(col("DT_DEB_CTR_COMPTABLE").isNotNull && col("DT_DEB_CTR_COMPTABLE") =!= "1900-01-01"
        && col("DT_ECHEANCE_INITIALE").isNotNull && col("DT_ECHEANCE_INITIALE") =!= "1900-01-01", when(
        col("DT_DEB_CTR_COMPTABLE") >= to_date(lit(debutMoisArrete)),
        when(
          col("DT_ECHEANCE_INITIALE") >= to_date(lit(finMoisArrete)),
          ((datediff(to_date(lit(finMoisArrete)), col("DT_DEB_CTR_COMPTABLE"))+1) * col("MNT_CONTRAT")) /dayofmonth(to_date(lit(finMoisArrete)))
        ).otherwise(
          ((datediff(col("DT_ECHEANCE_INITIALE"), col("DT_DEB_CTR_COMPTABLE"))+1) * col("MNT_CONTRAT")) /dayofmonth(to_date(lit(finMoisArrete)))
        )
      ).otherwise(
        when(
          col("DT_ECHEANCE_INITIALE") >= to_date(lit(finMoisArrete)),
          col("MNT_CONTRAT")
        ).otherwise(
          ((datediff( col("DT_ECHEANCE_INITIALE"),to_date(lit(debutMoisArrete)))+1) * col("MNT_CONTRAT")) /dayofmonth(to_date(lit(finMoisArrete)))

        )
      )

      ).otherwise(lit(0))

    // Same order as in process_cdt, with three differences: no balance join, ENC_MOY_MENS from
    // emm_dat, and a six-character lpad on the reference side of the pilotage joins. With the pad,
    // "20103" becomes "020103", so a row's CD_PDT_PILOTAGE must already have six characters to
    // match. PERIODE_PROD for rate type F, empty or N/A is the accounting start date. Without one,
    // it is the arrete date for a foreign currency or product 020103, else 1 January of the arrete
    // year. For type V it is the revision date minus 12 months when earlier than the arrete date,
    // else 1 January. Other rate types give null.
    val dat1_df = processed_df
      .withColumn("month", month(col("DT_ARRETE")))
      .withColumn("year", year(col("DT_ARRETE")))
      //jointure avec chapitre comptable pour récuppérer les flags de traitement
      .joinRename(initengflux.chapitresComptablesTable
      .withColumnRenamed("filiale","ENTITE")
      .withColumnRenamed("numero_du_chapitre_pci","PCI_CPT_INTERNE")
      , Seq("ENTITE","PCI_CPT_INTERNE"), "Inner", "cc")
      .filter(col("flag_traitementmoteur_cc")==="1"||col("flag_traitementmoteur_cc")==="2")
      //jointure avec le parametrage par defaut pour recuperer les produits par defaut
      .joinRename(initengflux.pdtParDefTable
      .withColumnRenamed("code_module","CD_APPLICATION"),Seq("CD_APPLICATION"),"Left", "pdf")
      //Jointure pour recuperer les codes elementaire,famille,sous famille
      .joinRename(initengflux.refPdtsysTable
      .withColumnRenamed("codeprdtsysteme_natureoperation_codepackage","CD_PDT_SYS"), Seq("CD_PDT_SYS"), "Left", "sys")
      .withColumn("CD_PDT_ELEMENTAIRE", when(col("CD_PDT_SYS").isNull, lit(null)).otherwise(col("code_produit_elementaire_sys")))
      .joinRename(initengflux.refPdtelemTable
      .withColumnRenamed("code_produit_elementaire","CD_PDT_ELEMENTAIRE"), Seq("CD_PDT_ELEMENTAIRE"), "Left", "ele")
      .withColumn("ENC_MOY_MENS", emm_dat.cast("double"))
      .withColumn("FLAG_IMPAYE",col("flag_impaye_cc"))
      .withColumn("FLAG_SOUFFRANCE",col("flag_souffrance_cc"))
      .withColumn("CD_PDT_PILOTAGE",when(col("CD_PDT_SYS").isNull,col("code_produit_de_pilotage_par_defaut_pdf")).otherwise(col("code_produit_de_pilotage_ele")))
      .joinRename(initengflux.refPilPdtTable
        .withColumnRenamed("code_produit_pilotage","CD_PDT_PILOTAGE")
        .withColumn("CD_PDT_PILOTAGE", lpad(col("CD_PDT_PILOTAGE"), 6, "0")),Seq("CD_PDT_PILOTAGE"), "Left", "rfp")
      .withColumn("CD_FAMILLE",col("code_famille_pilotage_rfp"))
      .withColumn("CD_S_FAMILLE",col("code_sous_famille_pilotage_rfp"))
      .withColumn("MATURITE_INIT", when(col("flag_traitementmoteur_cc")==="2",when(col("DT_DEB_CTR_COMPTABLE").isNull or   col("DT_DEB_CTR_COMPTABLE") === "" or col("DT_DEB_CTR_COMPTABLE") === "N/A" or col("DT_DEB_CTR_COMPTABLE") === "1900-01-01" or col("DT_ECHEANCE_INITIALE").isNull or col("DT_ECHEANCE_INITIALE") === "" or col("DT_ECHEANCE_INITIALE") === "1900-01-01"or col("DT_ECHEANCE_INITIALE") === "N/A","N/A").otherwise( datediff( col("DT_ECHEANCE_INITIALE"), col("DT_DEB_CTR_COMPTABLE")  ))).otherwise(""))
      .joinRename(initengflux.pdtNonAmortTable
        .withColumnRenamed("code_produit_pilotage","CD_PDT_PILOTAGE"),Seq("CD_PDT_PILOTAGE"),"left","nonamo")
      .joinRename(initengflux.durationParDefTable
        .withColumnRenamed("code_produit_de_pilotage","CD_PDT_PILOTAGE")
        .withColumn("CD_PDT_PILOTAGE", lpad(col("CD_PDT_PILOTAGE"), 6, "0")),Seq("CD_PDT_PILOTAGE"),"left","dura_cd")
      .joinRename(initengflux.durationParDef2Table
        .withColumnRenamed("code_sous_famille","CD_S_FAMILLE"),Seq("CD_S_FAMILLE"),"left","dura_sf")
      .withColumn("duration_par_defaut_en_nb_de_jours_dura_sf_cleaned", regexp_replace(col("duration_par_defaut_en_nb_de_jours_dura_sf"), " ", "").cast("double"))
      .withColumn("DURATION_MOY",
        when(col("flag_traitementmoteur_cc")==="2",
          when(col("MATURITE_INIT") =!= "N/A",
            when(col("libelle_produit_nonamo").isNull or col("flag_duration_nonamo") === "0",
              col("MATURITE_INIT").cast("double") / 2
            ).otherwise(col("MATURITE_INIT").cast("double"))
          ).otherwise(
            when(col("produit_de_pilotage_dura_cd").isNotNull,
              col("duration_par_defaut_en_nb_de_jours_dura_cd").cast("double")
            ).when(col("produit_de_pilotage_dura_cd").isNull and col("duration_par_defaut_en_nb_de_jours_dura_sf").isNotNull,
              col("duration_par_defaut_en_nb_de_jours_dura_sf_cleaned")
            ).otherwise(0)
          )
        ).otherwise(0)
      )
      .joinRename(initengflux.nomenclature
        .withColumnRenamed("filiale","ENTITE"),Seq("ENTITE"),"left","TC")
      .withColumn("PERIODE_PROD",
        when(col("TYPE_TAUX")==="F"||col("TYPE_TAUX")===""||col("TYPE_TAUX")==="N/A",
          when(col("DT_DEB_CTR_COMPTABLE").isNotNull and col("DT_DEB_CTR_COMPTABLE").cast("string")=!=""and col("DT_DEB_CTR_COMPTABLE").cast("string")=!="N/A",col("DT_DEB_CTR_COMPTABLE"))
            .otherwise(when(col("CD_DEVISE_CPT_INTERNE")=!=col("dc_montant_1_tc")||col("CD_PDT_PILOTAGE")==="020103",col("DT_ARRETE"))
              .otherwise(concat(year(col("dt_arrete")).cast("string"),lit("-01-01")).cast("date"))))
          .when(col("TYPE_TAUX")==="V",when(add_months(col("DATE_REV_TAUX"),-12)<col("dt_arrete"),add_months(col("DATE_REV_TAUX"),-12))
            .otherwise(concat(year(col("dt_arrete")).cast("string"),lit("-01-01")).cast("date")))
      )
      .withColumn("FLAG_RO",when(col("ENC_MOY_MENS")<0 and col("CD_DEVISE_CPT_INTERNE")===col("dc_montant_1_tc").cast("string"),col("flag_ro_ml_db_cc"))
        .when(col("ENC_MOY_MENS")>=0 and col("CD_DEVISE_CPT_INTERNE")===col("dc_montant_1_tc").cast("string"),col("flag_ro_ml_cr_cc"))
        .when(col("ENC_MOY_MENS")<0 and col("CD_DEVISE_CPT_INTERNE")=!=col("dc_montant_1_tc").cast("string"),col("flag_ro_dev_db_cc"))
        .when(col("ENC_MOY_MENS")>=0 and col("CD_DEVISE_CPT_INTERNE")=!=col("dc_montant_1_tc").cast("string"),col("flag_ro_dev_cr_cc")))
      .joinRename(initengflux.reseoblTable
          .withColumnRenamed("annee_arrete","year")
          .withColumnRenamed("mois_arrete","month")
          .withColumnRenamed("filiale","Entite"),
        Seq("Entite","year","month"), "left","resob")
      .withColumn("TAUX_RO",
        when(col("FLAG_RO")==="0" or col("FLAG_RO")==="","0")
          .when(col("FLAG_RO")==="1",col("taux_ro_1_resob"))
          .when(col("FLAG_RO")==="2",col("taux_ro_2_resob"))
          .when(col("FLAG_RO")==="3",col("taux_ro_3_resob"))
          .when(col("FLAG_RO")==="4",col("taux_ro_4_resob"))
          .otherwise(""))
      .join(initengflux.prhistotciTable
        .withColumnRenamed("mois_periode_profondeur_historique_tci_ml","prof_month_ml")
        .withColumnRenamed("annee_periode_profondeur_historique_tci_ml","prof_year_ml")
        .withColumnRenamed("mois_periode_profondeur_historique_tci_devises","prof_month_dev")
        .withColumnRenamed("annee_periode_profondeur_historique_tci_devises","prof_year_dev")
        .withColumnRenamed("filiale","ENTITE"),Seq("ENTITE"),"left")
      .withColumn("PERIODE_PROD_TCI",when(col("CD_DEVISE_CPT_INTERNE")===col("dc_montant_1_tc") && ((year(col("PERIODE_PROD")) < col("prof_year_ml")) || (year(col("PERIODE_PROD")) === col("prof_year_ml") && month(col("PERIODE_PROD")) < col("prof_month_ml")) ),
        concat_ws("-", col("prof_year_ml"), col("prof_month_ml"), lit("01")).cast("date"))
        .when(col("CD_DEVISE_CPT_INTERNE")=!=col("dc_montant_1_tc") && ((year(col("PERIODE_PROD")) < col("prof_year_dev")) || (year(col("PERIODE_PROD")) === col("prof_year_dev") && month(col("PERIODE_PROD")) < col("prof_month_dev")) ),
          concat_ws("-", col("prof_year_dev"), col("prof_month_dev"), lit("01")).cast("date"))
        .otherwise(col("PERIODE_PROD"))
      )
      .withColumn("TYPE_TAUX",when(col("TYPE_TAUX").isNull || col("TYPE_TAUX")==="",lit("F")).otherwise(col("TYPE_TAUX")))
      .withColumn("FLAG_IMPAYE",when(col("FLAG_IMPAYE").isNull || col("FLAG_IMPAYE")==="" ||col("FLAG_IMPAYE")==="NULL",lit("0")).otherwise(col("FLAG_IMPAYE")))


    // The grid matches on PERIODE_PROD_TCI, which is PERIODE_PROD clamped to the entity's history
    // depth. Local-currency rows use the _ml year and month, and other currencies the _dev pair.
    // With a depth of month 6 in year Y, a period in month 3 of Y becomes the first of month 6 of
    // Y, while a period in month 8 of Y stays as it is. The same four-level lookup as in
    // process_cdt follows.
    val broadcast_tci_table = initengflux.tciTable

    // TCI -------------------------
    val joinedByProduct = dat1_df.join(
      broadcast_tci_table,
      expr("""
     ENTITE = filiale1 AND
     CAST(year AS STRING) = annee_arrete AND
     CAST(month AS STRING) = mois_arrete AND
     CAST(YEAR(PERIODE_PROD_TCI) AS STRING) = annee_prod AND
     CAST(MONTH(PERIODE_PROD_TCI) AS STRING) = mois_prod AND
     CD_DEVISE_CPT_INTERNE = code_devise_filiale AND
     CD_PDT_PILOTAGE = code_produit_pilotage AND
     DURATION_MOY >= CAST (debut_tranche_duration AS DOUBLE) AND
     DURATION_MOY <= CAST (fin_tranche_duration AS DOUBLE) AND
     TYPE_TAUX = type_taux1 AND FLAG_IMPAYE = flag_impaye1 """),
      "left"
    ).withColumn("TCI", when(col("tci").isNotNull && col("flag_traitementmoteur_cc") === "2", col("tci")).otherwise(lit("0")))

    // As in process_cdt, rows left at "0" go to the sub-family level, carrying only dat1_df's
    // columns so the grid columns are not duplicated.
    val unmatchedProduct = joinedByProduct.filter(col("TCI") === "0").select(dat1_df.columns.map(col): _*)

    // Sub-family level for dat. CD_S_FAMILLE came from refPilPdtTable through the padded pilotage
    // code, so a code that found no reference row leaves it null and the row skips this level.
    val joinedBySubFamily = unmatchedProduct.join(
      broadcast_tci_table,
      expr("""
    ENTITE = filiale1 AND
    CAST(year AS STRING) = annee_arrete AND
     CAST(month AS STRING) = mois_arrete AND
     CAST(YEAR(PERIODE_PROD_TCI) AS STRING) = annee_prod AND
     CAST(MONTH(PERIODE_PROD_TCI) AS STRING) = mois_prod AND
     CD_DEVISE_CPT_INTERNE = code_devise_filiale AND
     code_produit_pilotage = 'Tous'AND
     CD_S_FAMILLE = code_sous_famille_pilotage AND
     DURATION_MOY >= CAST (debut_tranche_duration AS DOUBLE) AND
     DURATION_MOY <= CAST (fin_tranche_duration AS DOUBLE) AND
     TYPE_TAUX = type_taux1 AND FLAG_IMPAYE = flag_impaye1       """),
      "left"
    ).withColumn("TCI", when(col("tci").isNotNull && col("flag_traitementmoteur_cc") === "2", col("tci")).otherwise(lit("0")))

    // Rows still unpriced after the sub-family level, reduced to dat1_df's columns before the
    // family join.
    val unmatchedSubFamily =joinedBySubFamily.filter(col("TCI") === "0").select(dat1_df.columns.map(col): _*)



    // Family level: grid lines must have 'Tous' for both product and sub-family, and CD_FAMILLE
    // must equal code_famille.
    val joinedByFamily = unmatchedSubFamily.join(
      broadcast_tci_table,
      expr("""
     ENTITE = filiale1 AND
     CAST(year AS STRING) = annee_arrete AND
     CAST(month AS STRING) = mois_arrete AND
     CAST(YEAR(PERIODE_PROD_TCI) AS STRING) = annee_prod AND
     CAST(MONTH(PERIODE_PROD_TCI) AS STRING) = mois_prod AND
     CD_DEVISE_CPT_INTERNE = code_devise_filiale AND
     code_produit_pilotage = 'Tous'AND
     code_sous_famille_pilotage = 'Tous' AND
     CD_FAMILLE = code_famille AND
     DURATION_MOY >= CAST (debut_tranche_duration AS DOUBLE) AND
     DURATION_MOY <= CAST (fin_tranche_duration AS DOUBLE) AND
     TYPE_TAUX = type_taux1 AND FLAG_IMPAYE = flag_impaye1       """),
      "left"
    ).withColumn("TCI", when(col("tci").isNotNull && col("flag_traitementmoteur_cc") === "2", col("tci")).otherwise(lit("0")))

    // Last set of unpriced rows, including every flag-1 row, handed to the catch-all join.
    val unmatchedFamily = joinedByFamily.filter(col("TCI") === "0").select(dat1_df.columns.map(col): _*)

    // Catch-all level. Its output is unioned unfiltered, so rows that no level priced still reach
    // dat_df1 with TCI "0".
    val joinedByAllTous = unmatchedFamily.join(
      broadcast_tci_table,
      expr("""
         ENTITE = filiale1 AND
         CAST(year AS STRING) = annee_arrete AND
     CAST(month AS STRING) = mois_arrete AND
     CAST(YEAR(PERIODE_PROD_TCI) AS STRING) = annee_prod AND
     CAST(MONTH(PERIODE_PROD_TCI) AS STRING) = mois_prod AND
     CD_DEVISE_CPT_INTERNE = code_devise_filiale AND
     code_produit_pilotage = 'Tous'AND
     code_sous_famille_pilotage = 'Tous' AND
     code_famille = 'Tous' AND
     DURATION_MOY >= CAST (debut_tranche_duration AS DOUBLE) AND
     DURATION_MOY <= CAST (fin_tranche_duration AS DOUBLE) AND
     TYPE_TAUX = type_taux1 AND FLAG_IMPAYE = flag_impaye1       """),
      "left"
    ).withColumn("TCI", when(col("tci").isNotNull && col("flag_traitementmoteur_cc") === "2", col("tci")).otherwise(lit("0")))

    // Assemble the full dataset back
    val dat_df1 = joinedByProduct.filter(col("TCI") =!= "0").unionByName(
      joinedBySubFamily.filter(col("TCI") =!= "0")
    ).unionByName(
      joinedByFamily.filter(col("TCI") =!= "0")
    ).unionByName(
      joinedByAllTous
    )

    // dat_eve unions the events of all three modules, so a contract picks up any of their events
    // with the same entity, date and number. The type codes are summed as in process_cdt: "01"/"1"
    // for interest, "02"/"03"/"2"/"3" for commission, "04"/"4" for result. Each window spans every
    // row with that N_CONTRAT across the three modules.
    val dat_df2 = dat_df1
      .joinRename(dat_eve, Seq("ENTITE","DT_ARRETE","N_CONTRAT"), "left", "eve")
    //calcul marge d'intéret directe
      .withColumn(
        "MARGE_INTERET_DIRECTE",
        sum(
          when(col("TYPE_PP_eve") === "01" || col("TYPE_PP_eve") === "1",
            col("MONTANT_PP_eve").cast("double")
          ).otherwise(0)
        ).over(Window.partitionBy("N_CONTRAT"))
      )

      //calcul marge commision
      .withColumn(
        "MARGE_COMMISSION",
        sum(
          when(col("TYPE_PP_eve") === "02" || col("TYPE_PP_eve") === "03" || col("TYPE_PP_eve") === "2" || col("TYPE_PP_eve") === "3",
            col("MONTANT_PP_eve").cast("double")
          ).otherwise(0)
        ).over(Window.partitionBy("N_CONTRAT"))
      )

      //calcul marge resultat
      .withColumn(
        "MARGE_RESULTAT",
        sum(
          when(col("TYPE_PP_eve") === "04"|| col("TYPE_PP_eve") === "4",
            col("MONTANT_PP_eve").cast("double")
          ).otherwise(0)
        ).over(Window.partitionBy("N_CONTRAT"))
      )

    // Définition des colonnes spécifiques à sélectionner depuis dat_df2
    val specificColumns = Seq(
      col("ENC_MOY_MENS"),
      col("FLAG_IMPAYE"),
      col("FLAG_SOUFFRANCE"),
      col("CD_PDT_ELEMENTAIRE"),
      col("CD_PDT_PILOTAGE"),
      col("CD_S_FAMILLE"),
      col("CD_FAMILLE"),
      col("MATURITE_INIT"),
      col("DURATION_MOY"),
      col("PERIODE_PROD"),
      col("TAUX_RO"),
      col("FLAG_RO"),
      col("TCI"),
      col("montant_reserve_obligatoire_ml_devises_resob"),
      col("montant_mensuel_fcg_ml_devises_resob"),
      col("int_mensuel_ro_resob"),
      col("dc_montant_1_tc"),
      col("flag_fcg_ml_db_cc"),
      col("flag_fcg_ml_cr_cc"),
      col("flag_fcg_dev_db_cc"),
      col("flag_fcg_dev_cr_cc"),
      col("taux_fcg_1_resob"),
      col("taux_fcg_2_resob"),
      col("taux_fcg_3_resob"),
      col("taux_fcg_4_resob"),
      col("flag_traitementmoteur_cc"),
      col("MARGE_INTERET_DIRECTE"),
      col("MARGE_COMMISSION"),
      col("MARGE_RESULTAT")
    )

    // Construction du DataFrame final
    dat_df2
      .select(
        processed_df.columns.map(col) ++ specificColumns: _*
      )
      .distinct() // Supprimer les doublons éventuels
  }

  /**
   * Prices each account balance row. It joins the chapter flags, keeps flags 1 and 2, converts
   * credit and debit monthly averages with the day's indicative rate, and totals them per
   * accounting chapter. The result is persisted and returned. process_arr joins it on month, year
   * and account keys and reads its chapter totals when choosing a product code.
   */
  def process_solde_compte(initengflux:InitEngFlux,inituflux: InitUfFlux): DataFrame = {
    // Credit average: cumulative credit balance over the days of the arrete month, e.g. 3100 over
    // 31 days gives 100.
    val emm_SC_cr  = col("dc_cumul_soldes_crediteurs")/Config.dateArrete.lengthOfMonth()
    // Debit average with its sign flipped by *(-1): a cumulative debit of 3100 over 31 days gives
    // -100, and one of -3100 gives 100.
    val emm_SC_db = ((col("dc_cumul_soldes_debiteurs"))/Config.dateArrete.lengthOfMonth())*(-1)
    // Partitions by chapter only, so the Somme_ totals add the rows of that chapter across every
    // entity, currency and account in the balance table.
    val windowSpec = Window.partitionBy("ch_chapitre_comptable")

    // Net position for A-P or empty-sens chapters: (|debit| - credit) × rate / days. |debit| 6200,
    // credit 3100, rate 10 and 31 days give (6200 - 3100) × 10 / 31 = 1000.
    val emm_cpl_1 = ((abs(col("dc_cumul_soldes_debiteurs")) - col("dc_cumul_soldes_crediteurs")) * col("dc_taux_indicatif_type_anglophone"))/Config.dateArrete.lengthOfMonth()
    // The same net position with the opposite sign, used for P-A chapters: the same figures give
    // -1000.
    val emm_cpl_2 = ((col("dc_cumul_soldes_crediteurs") - abs(col("dc_cumul_soldes_debiteurs"))) * col("dc_taux_indicatif_type_anglophone"))/Config.dateArrete.lengthOfMonth()

    // The chapter join keys on filiale, which keeps its raw name here, and its inner join drops
    // balances whose chapter has no reference row. The rate join is a left join, so a currency
    // with no rate on that date yields null amounts, which the window sums then ignore.
    // ENC_MOY_MENS_solde_compte is null when sens_chapitre_cc is neither A-P, empty nor P-A.
    val Solde_compte_Df= initengflux.soldecompte
      .withColumnRenamed("date_arrete", "DT_ARRETE")
      .withColumn("month", month(col("DT_ARRETE")))
      .withColumn("year", year(col("DT_ARRETE")))
      .withColumnRenamed("ch_code_la_devise_compte", "CD_DEVISE_CPT_INTERNE")
      .withColumnRenamed("ch_numero_compte", "N_CPT_INTERNE")
      .withColumnRenamed("ch_code_agence", "CD_AGENCE_CPT_INTERNE")
      .joinRename(initengflux.chapitresComptablesTable
        .withColumnRenamed("numero_du_chapitre_pci","ch_chapitre_comptable"), Seq("filiale","ch_chapitre_comptable"), "INNER", "cc")
      .filter(col("flag_traitementmoteur_cc")==="1"||col("flag_traitementmoteur_cc")==="2")
      .join(inituflux.tauxChangeTable.withColumnRenamed("date_arrete", "DT_ARRETE").withColumnRenamed("ch_code_devise","CD_DEVISE_CPT_INTERNE"),Seq("DT_ARRETE","CD_DEVISE_CPT_INTERNE"),"left")
      .withColumn("ENC_MOY_MENS_CR_solde",(emm_SC_cr*col("dc_taux_indicatif_type_anglophone")))
      .withColumn("ENC_MOY_MENS_DB_solde",(emm_SC_db*col("dc_taux_indicatif_type_anglophone")))
      .withColumn("Somme_ENC_MOY_MENS_CR",sum(col("ENC_MOY_MENS_CR_solde")).over(windowSpec))
      .withColumn("Somme_ENC_MOY_MENS_DB",sum(col("ENC_MOY_MENS_DB_solde")).over(windowSpec))
      .withColumn("ENC_MOY_MENS_solde_compte",when(col("sens_chapitre_cc")==="A-P" || col("sens_chapitre_cc")==="",emm_cpl_1).when(col("sens_chapitre_cc")==="P-A",emm_cpl_2))
      // persist only marks the frame for caching. It is filled by the first action that evaluates
      // it, which lets the process_arr join and its chapter totals reuse the same computed rows.
      Solde_compte_Df.persist()
    Solde_compte_Df
  }

  /**
   * Prices the arr module's accounts as pairs. Each contract base gets a "01" row built from
   * debit-side figures and a "02" row built from credit-side figures, and both join the same
   * balance in Solde_compte_Df. Besides the shared columns it fills ENC_MOY_MENS_CR and
   * ENC_MOY_MENS_DB. It also fills ENC_FIN_PRD_SYS, which keeps the account's book balance on "01"
   * only when negative and on "02" only when zero or positive, else 0. dao is not read.
   */
  def process_arr(dao: HiveIO, silverlayerflux: Map[String,Map[String, DataFrame]], initengflux: InitEngFlux, inituflux: InitUfFlux, Solde_compte_Df:DataFrame): DataFrame = {

    // As in process_cdt, a missing arr module or "contrat"/"evenement" key throws
    // NoSuchElementException.
    val processed_df= silverlayerflux(Litterals.arr_module)("contrat")
    val arr_even= silverlayerflux(Litterals.arr_module)("evenement")
    // n_contrat_join keeps the first 19 characters of the contract number and becomes the event
    // join key in arr_df2. Events are therefore matched by that prefix rather than by the full
    // number.
    val arr_eve = arr_even.select(col("ENTITE"),col("DT_ARRETE"),col("N_CONTRAT"),substring(col("N_CONTRAT"), 1, 19).alias("n_contrat_join"), col("TYPE_PP"), col("MONTANT_PP"))

    // For each base (n_contrat without its last 10 characters), collects the two-character
    // suffixes present. A 30-character number gives a 20-character base, characters 29-30 as
    // suffix, and a rebuilt 22-character number. A base lacking "01" or "02" has each of its rows
    // copied with the missing suffix and unioned back, so every base ends with both. Any other
    // suffix is kept, but its ENC_MOY_MENS and CD_PDT_PILOTAGE stay null. A number of 10 or fewer
    // characters gives an empty base.
    val dfwithBaseSuffix = processed_df
      .withColumn("base", expr("substring(n_contrat, 1, length(n_contrat) - 10)")) // La base du contrat
      .withColumn("suffix", expr("substring(n_contrat, -2, 2)")) // Les 2 derniers caractères
      .groupBy("base")
      .agg(collect_set("suffix").alias("suffixes")) // Agréger les suffixes existants

    // Générer les lignes manquantes pour '01'
    val missing01 = dfwithBaseSuffix
      .filter(array_contains(col("suffixes"), "01") === false) // Filtrer les bases sans '01'
      .select(col("base"), lit("01").alias("suffix")) // Ajouter le suffixe '01'

    // Générer les lignes manquantes pour '02'
    val missing02 = dfwithBaseSuffix
      .filter(array_contains(col("suffixes"), "02") === false) // Filtrer les bases sans '02'
      .select(col("base"), lit("02").alias("suffix")) // Ajouter le suffixe '02'

    // Générer une table avec les manquants '01' et '02'
    val missingdf = missing01
      .union(missing02) // Combiner les manquants '01' et '02'
      .withColumn("contrat", concat(col("base"), col("suffix")))
      .drop("suffix")

    // On filtre d'abords sur les contrat channge in situ
    val processed_df_filtred = processed_df.withColumn("base", expr("substring(n_contrat, 1, length(n_contrat) - 10)"))
      .withColumn("suffix", expr("substring(n_contrat, -2, 2)"))
      .drop("n_contrat")
      .distinct()

    // On rajoute les contrats crentaux 01 ou 02 comme channge in situ
    val completed_missing_df = processed_df_filtred.join(missingdf,Seq("base"),"INNER")
      .select(missingdf("contrat") +: processed_df_filtred.columns.map(col): _*)
      .withColumnRenamed("contrat","n_contrat")
      .drop("suffix")

    // Union entre contrat avec 01 et 02 et les contrats chnage in situ
    val completed_processing_arr_df = processed_df_filtred.withColumn("n_contrat", concat(col("base"), col("suffix")))
      .drop("suffix")
      .unionByName(completed_missing_df)

    // Calcul de l'encours moyen mensuel :
    val emm_arr_cr  = col("dc_cumul_soldes_crediteurs_sc")/Config.dateArrete.lengthOfMonth()
    // The debit average negated, like emm_arr_db's counterpart in process_solde_compte. Both are
    // per-day figures that the chain multiplies by dc_taux_indicatif_type_anglophone_sc.
    val emm_arr_db = (col("dc_cumul_soldes_debiteurs_sc")/Config.dateArrete.lengthOfMonth())*(-1)

    // Amount for "01" rows. On a netted chapter (chapitre_a_netter_cc "1") with sens A-P or empty
    // it is -(db - cr), so db 100 and cr 50 give -50. With sens P-A it is the string "0". On a
    // non-netted chapter ("0") it is -db, here -100. Any other netting flag, or another sens on a
    // netted chapter, gives null.
    val emm_arr_01 = when(col("chapitre_a_netter_cc")==="1", when(col("sens_chapitre_cc")==="A-P" || col("sens_chapitre_cc")==="", (emm_arr_db- emm_arr_cr)*(-1)).when(col("sens_chapitre_cc")==="P-A",lit("0"))).when(col("chapitre_a_netter_cc")==="0",emm_arr_db*(-1)).otherwise(lit(null))
    // Amount for "02" rows, mirroring emm_arr_01. A netted A-P or empty chapter gives 0, and a
    // netted P-A chapter gives cr - db, 50 - 100 = -50 with the same figures. A non-netted chapter
    // gives cr, here 50.
    val emm_arr_02 = when(col("chapitre_a_netter_cc")==="1", when(col("sens_chapitre_cc")==="A-P" || col("sens_chapitre_cc")==="",lit(0)).when(col("sens_chapitre_cc")==="P-A",(emm_arr_cr-emm_arr_db))).when(col("chapitre_a_netter_cc")==="0",emm_arr_cr).otherwise(lit(null))

    // Product for "01" rows. On a netted chapter with empty sens the choice is made per chapter:
    // if the debit total from Solde_compte_Df is at least the credit total, the debit product is
    // used. Otherwise the sign of ENC_MOY_MENS decides, and exactly 0 picks the debit product. The
    // chain must add ENC_MOY_MENS before CD_PDT_PILOTAGE for this to read it.
    val cd_pdt_01 =when(col("sens_chapitre_cc")==="" && col("chapitre_a_netter_cc")==="1",when(col("Somme_ENC_MOY_MENS_DB_sc")>=col("Somme_ENC_MOY_MENS_CR_sc"),col("cd_pdt_pilotage_db_cc")).otherwise(col("cd_pdt_pilotage_cr_cc")))
      .otherwise(when(col("ENC_MOY_MENS")<=0,col("cd_pdt_pilotage_db_cc")).otherwise(col("cd_pdt_pilotage_cr_cc")))
    // Product for "02" rows, with the same chapter-level rule, but a zero ENC_MOY_MENS picks the
    // credit product. A zero balance thus maps "01" to the debit code and "02" to the credit code.
    // The chosen code is padded to six characters, "20103" becoming "020103", before the
    // refPilPdtTable join.
    val cd_pdt_02 =when(col("sens_chapitre_cc")==="" && col("chapitre_a_netter_cc")==="1",when(col("Somme_ENC_MOY_MENS_DB_sc")>=col("Somme_ENC_MOY_MENS_CR_sc"),col("cd_pdt_pilotage_db_cc")).otherwise(col("cd_pdt_pilotage_cr_cc")))
      .otherwise(when(col("ENC_MOY_MENS")>=0,col("cd_pdt_pilotage_cr_cc")).otherwise(col("cd_pdt_pilotage_db_cc")))

    // ---------------------------- arr Processing ---------------------------- //
    val arr1_df = completed_processing_arr_df.withColumn("month", month(col("DT_ARRETE")))
      .withColumn("year", year(col("DT_ARRETE")))
      //jointure avec chapitre comptable pour récuppérer les flags de traitement
      .joinRename(initengflux.chapitresComptablesTable
        .withColumnRenamed("filiale","ENTITE")
        .withColumnRenamed("numero_du_chapitre_pci","PCI_CPT_INTERNE")
        , Seq("ENTITE","PCI_CPT_INTERNE"), "Inner", "cc")
      .filter(col("flag_traitementmoteur_cc")==="1"||col("flag_traitementmoteur_cc")==="2")
      .joinRename(Solde_compte_Df
        , Seq("month","year","CD_DEVISE_CPT_INTERNE","N_CPT_INTERNE","CD_AGENCE_CPT_INTERNE"), "INNER", "sc")
      .withColumn("ENC_MOY_MENS_CR",(emm_arr_cr*col("dc_taux_indicatif_type_anglophone_sc")).cast("double"))
      .withColumn("ENC_MOY_MENS_DB",(emm_arr_db*col("dc_taux_indicatif_type_anglophone_sc")).cast("double"))
      .withColumn("ENC_MOY_MENS",when(substring(col("n_contrat"), -2, 2)==="01",(emm_arr_01*col("dc_taux_indicatif_type_anglophone_sc")).cast("double"))
        .when(substring(col("n_contrat"), -2, 2)==="02",(emm_arr_02*col("dc_taux_indicatif_type_anglophone_sc")).cast("double")))
      .withColumn("CD_PDT_PILOTAGE",when(substring(col("n_contrat"), -2, 2)==="01",cd_pdt_01)
        .when(substring(col("n_contrat"), -2, 2)==="02",cd_pdt_02))
      .withColumn("FLAG_IMPAYE",col("flag_impaye_cc"))
      .withColumn("FLAG_SOUFFRANCE",col("flag_souffrance_cc"))
      .withColumn("CD_PDT_PILOTAGE", lpad(col("CD_PDT_PILOTAGE"), 6, "0"))
      .joinRename(initengflux.refPilPdtTable
        .withColumnRenamed("code_produit_pilotage","CD_PDT_PILOTAGE")
        ,Seq("CD_PDT_PILOTAGE"), "Left", "rfp")
      .withColumn("CD_FAMILLE",col("code_famille_pilotage_rfp"))
      .withColumn("CD_S_FAMILLE",col("code_sous_famille_pilotage_rfp"))
      .joinRename(inituflux.compteTable
      .withColumnRenamed("ch_devise_compte_frais","CD_DEVISE_CPT_INTERNE")
      .withColumnRenamed("ch_numero_compte","N_CPT_INTERNE")
      .withColumnRenamed("ch_code_agence","CD_AGENCE_CPT_INTERNE")
        .select("N_CPT_INTERNE","ch_chapitre_comptable","ch_code_client","CD_AGENCE_CPT_INTERNE","CD_DEVISE_CPT_INTERNE","ch_compte_fusion","dc_solde_comptable"), Seq("N_CPT_INTERNE","CD_AGENCE_CPT_INTERNE","CD_DEVISE_CPT_INTERNE"), "left", "j2")
      .withColumn("ENC_FIN_PRD_SYS", when(expr("substring(n_contrat, -2, 2)")==="01",when(col("dc_solde_comptable_j2")<0,col("dc_solde_comptable_j2")).otherwise(0)).otherwise(when(col("dc_solde_comptable_j2")>=0,col("dc_solde_comptable_j2")).otherwise(0)))
      .withColumn("MATURITE_INIT", when(col("flag_traitementmoteur_cc")==="2",when(col("DT_DEB_CTR_COMPTABLE").isNull or   col("DT_DEB_CTR_COMPTABLE") === "" or col("DT_DEB_CTR_COMPTABLE") === "N/A" or col("DT_DEB_CTR_COMPTABLE") === "1900-01-01" or col("DT_ECHEANCE_INITIALE").isNull or col("DT_ECHEANCE_INITIALE") === "" or col("DT_ECHEANCE_INITIALE") === "1900-01-01"or col("DT_ECHEANCE_INITIALE") === "N/A","N/A").otherwise( datediff( col("DT_ECHEANCE_INITIALE"), col("DT_DEB_CTR_COMPTABLE")  ))).otherwise(""))
      .joinRename(initengflux.pdtNonAmortTable
        .withColumnRenamed("code_produit_pilotage","CD_PDT_PILOTAGE"),Seq("CD_PDT_PILOTAGE"),"left","nonamo")
      .withColumn("CD_PDT_PILOTAGE", lpad(col("CD_PDT_PILOTAGE"), 6, "0"))
      .joinRename(initengflux.durationParDefTable
        .withColumnRenamed("code_produit_de_pilotage","CD_PDT_PILOTAGE")
        .withColumn("CD_PDT_PILOTAGE", lpad(col("CD_PDT_PILOTAGE"), 6, "0"))
        ,Seq("CD_PDT_PILOTAGE"),"left","dura_cd")
      .joinRename(initengflux.durationParDef2Table
        .withColumnRenamed("code_sous_famille","CD_S_FAMILLE"),Seq("CD_S_FAMILLE"),"left","dura_sf")
      .withColumn("duration_par_defaut_en_nb_de_jours_dura_sf_cleaned", regexp_replace(col("duration_par_defaut_en_nb_de_jours_dura_sf"), " ", "").cast("double"))
      .withColumn("DURATION_MOY",
        when(col("flag_traitementmoteur_cc")==="2",
          when(col("MATURITE_INIT") =!= "N/A",
            when(col("libelle_produit_nonamo").isNull or col("flag_duration_nonamo") === "0",
              col("MATURITE_INIT").cast("double") / 2
            ).otherwise(col("MATURITE_INIT").cast("double"))
          ).otherwise(
            when(col("produit_de_pilotage_dura_cd").isNotNull,
              col("duration_par_defaut_en_nb_de_jours_dura_cd").cast("double")
            ).when(col("produit_de_pilotage_dura_cd").isNull and col("duration_par_defaut_en_nb_de_jours_dura_sf").isNotNull,
              col("duration_par_defaut_en_nb_de_jours_dura_sf_cleaned")
            ).otherwise(0)
          )
        ).otherwise(0)
      )
      .joinRename(initengflux.nomenclature
        .withColumnRenamed("filiale","ENTITE")
        ,Seq("ENTITE"),"left", "tc")
      .withColumn("CD_PDT_PILOTAGE", lpad(col("CD_PDT_PILOTAGE"), 6, "0"))
      .withColumn("PERIODE_PROD",
        when(col("TYPE_TAUX")==="F"||col("TYPE_TAUX")===""||col("TYPE_TAUX")==="N/A",
          when(col("DT_DEB_CTR_COMPTABLE").isNotNull and col("DT_DEB_CTR_COMPTABLE").cast("string")=!=""and col("DT_DEB_CTR_COMPTABLE").cast("string")=!="N/A",col("DT_DEB_CTR_COMPTABLE"))
            .otherwise(when(col("CD_DEVISE_CPT_INTERNE")=!=col("dc_montant_1_tc")||col("CD_PDT_PILOTAGE")==="020103",col("DT_ARRETE"))
              .otherwise(concat(year(col("dt_arrete")).cast("string"),lit("-01-01")).cast("date"))))
          .when(col("TYPE_TAUX")==="V",when(add_months(col("DATE_REV_TAUX"),-12)<col("dt_arrete"),add_months(col("DATE_REV_TAUX"),-12))
            .otherwise(concat(year(col("dt_arrete")).cast("string"),lit("-01-01")).cast("date")))
      )
      .withColumn("FLAG_RO",when(col("ENC_MOY_MENS")<0 and col("CD_DEVISE_CPT_INTERNE")===col("dc_montant_1_tc").cast("string"),col("flag_ro_ml_db_cc"))
        .when(col("ENC_MOY_MENS")>=0 and col("CD_DEVISE_CPT_INTERNE")===col("dc_montant_1_tc").cast("string"),col("flag_ro_ml_cr_cc"))
        .when(col("ENC_MOY_MENS")<0 and col("CD_DEVISE_CPT_INTERNE")=!=col("dc_montant_1_tc").cast("string"),col("flag_ro_dev_db_cc"))
        .when(col("ENC_MOY_MENS")>=0 and col("CD_DEVISE_CPT_INTERNE")=!=col("dc_montant_1_tc").cast("string"),col("flag_ro_dev_cr_cc")))
      .joinRename(initengflux.reseoblTable
          .withColumnRenamed("annee_arrete","year")
          .withColumnRenamed("mois_arrete","month")
          .withColumnRenamed("filiale","Entite"),
        Seq("Entite","year","month"), "left","resob")
      .withColumn("TAUX_RO",
        when(col("FLAG_RO")==="0" or col("FLAG_RO")==="","0")
          .when(col("FLAG_RO")==="1",col("taux_ro_1_resob"))
          .when(col("FLAG_RO")==="2",col("taux_ro_2_resob"))
          .when(col("FLAG_RO")==="3",col("taux_ro_3_resob"))
          .when(col("FLAG_RO")==="4",col("taux_ro_4_resob"))
          .otherwise(""))
      .join(initengflux.prhistotciTable
      .withColumnRenamed("mois_periode_profondeur_historique_tci_ml","prof_month_ml")
      .withColumnRenamed("annee_periode_profondeur_historique_tci_ml","prof_year_ml")
      .withColumnRenamed("mois_periode_profondeur_historique_tci_devises","prof_month_dev")
      .withColumnRenamed("annee_periode_profondeur_historique_tci_devises","prof_year_dev")
      .withColumnRenamed("filiale","ENTITE"),Seq("ENTITE"),"left")
      .withColumn("PERIODE_PROD_TCI",when(col("CD_DEVISE_CPT_INTERNE")===col("dc_montant_1_tc") && ((year(col("PERIODE_PROD")) < col("prof_year_ml")) || (year(col("PERIODE_PROD")) === col("prof_year_ml") && month(col("PERIODE_PROD")) < col("prof_month_ml")) ),
      concat_ws("-", col("prof_year_ml"), col("prof_month_ml"), lit("01")).cast("date"))
      .when(col("CD_DEVISE_CPT_INTERNE")=!=col("dc_montant_1_tc") && ((year(col("PERIODE_PROD")) < col("prof_year_dev")) || (year(col("PERIODE_PROD")) === col("prof_year_dev") && month(col("PERIODE_PROD")) < col("prof_month_dev")) ),
      concat_ws("-", col("prof_year_dev"), col("prof_month_dev"), lit("01")).cast("date"))
      .otherwise(col("PERIODE_PROD"))
      )
      .withColumn("TYPE_TAUX",when(col("TYPE_TAUX").isNull || col("TYPE_TAUX")==="",lit("F")).otherwise(col("TYPE_TAUX")))
      .withColumn("FLAG_IMPAYE",when(col("FLAG_IMPAYE").isNull || col("FLAG_IMPAYE")==="" ||col("FLAG_IMPAYE")==="NULL",lit("0")).otherwise(col("FLAG_IMPAYE")))

    // The chain above sets FLAG_RO to one of four chapter reserve flags, chosen by the sign of
    // ENC_MOY_MENS and by whether the account currency equals dc_montant_1_tc. TAUX_RO maps "1" to
    // "4" onto taux_ro_1 to taux_ro_4 of the month's reserve row, "0" or empty to "0", and
    // anything else to "". A null ENC_MOY_MENS, as on suffixes other than 01 and 02, leaves
    // FLAG_RO null and TAUX_RO "".
    val broadcast_tci_table = initengflux.tciTable

    // TCI -------------------------
    val joinedByProduct = arr1_df.join(
      broadcast_tci_table,
      expr("""
     ENTITE = filiale1 AND
     CAST(year AS STRING) = annee_arrete AND
     CAST(month AS STRING) = mois_arrete AND
     CAST(YEAR(PERIODE_PROD_TCI) AS STRING) = annee_prod AND
     CAST(MONTH(PERIODE_PROD_TCI) AS STRING) = mois_prod AND
     CD_DEVISE_CPT_INTERNE = code_devise_filiale AND
     CD_PDT_PILOTAGE = code_produit_pilotage AND
     DURATION_MOY >= CAST (debut_tranche_duration AS DOUBLE) AND
     DURATION_MOY <= CAST (fin_tranche_duration AS DOUBLE) AND
     TYPE_TAUX = type_taux1 AND FLAG_IMPAYE = flag_impaye1 """),
      "left"
    ).withColumn("TCI", when(col("tci").isNotNull && col("flag_traitementmoteur_cc") === "2", col("tci")).otherwise(lit("0")))

    // Rows left at "0" after the exact-product level, including every flag-1 row, reduced to
    // arr1_df's columns for the sub-family join.
    val unmatchedProduct = joinedByProduct.filter(col("TCI") === "0").select(arr1_df.columns.map(col): _*)

    // Sub-family level. A null CD_S_FAMILLE, left when the padded pilotage code had no
    // refPilPdtTable row, never matches here.
    val joinedBySubFamily = unmatchedProduct.join(
      broadcast_tci_table,
      expr("""
    ENTITE = filiale1 AND
    CAST(year AS STRING) = annee_arrete AND
     CAST(month AS STRING) = mois_arrete AND
     CAST(YEAR(PERIODE_PROD_TCI) AS STRING) = annee_prod AND
     CAST(MONTH(PERIODE_PROD_TCI) AS STRING) = mois_prod AND
     CD_DEVISE_CPT_INTERNE = code_devise_filiale AND
     code_produit_pilotage = 'Tous'AND
     CD_S_FAMILLE = code_sous_famille_pilotage AND
     DURATION_MOY >= CAST (debut_tranche_duration AS DOUBLE) AND
     DURATION_MOY <= CAST (fin_tranche_duration AS DOUBLE) AND
     TYPE_TAUX = type_taux1 AND FLAG_IMPAYE = flag_impaye1       """),
      "left"
    ).withColumn("TCI", when(col("tci").isNotNull && col("flag_traitementmoteur_cc") === "2", col("tci")).otherwise(lit("0")))

    // Rows still unpriced after the sub-family level, reduced to arr1_df's columns.
    val unmatchedSubFamily =joinedBySubFamily.filter(col("TCI") === "0").select(arr1_df.columns.map(col): _*)

    // Family level: the grid line needs 'Tous' for product and sub-family and the row's CD_FAMILLE
    // as family.
    val joinedByFamily = unmatchedSubFamily.join(
      broadcast_tci_table,
      expr("""
     ENTITE = filiale1 AND
     CAST(year AS STRING) = annee_arrete AND
     CAST(month AS STRING) = mois_arrete AND
     CAST(YEAR(PERIODE_PROD_TCI) AS STRING) = annee_prod AND
     CAST(MONTH(PERIODE_PROD_TCI) AS STRING) = mois_prod AND
     CD_DEVISE_CPT_INTERNE = code_devise_filiale AND
     code_produit_pilotage = 'Tous'AND
     code_sous_famille_pilotage = 'Tous' AND
     CD_FAMILLE = code_famille AND
     DURATION_MOY >= CAST (debut_tranche_duration AS DOUBLE) AND
     DURATION_MOY <= CAST (fin_tranche_duration AS DOUBLE) AND
     TYPE_TAUX = type_taux1 AND FLAG_IMPAYE = flag_impaye1       """),
      "left"
    ).withColumn("TCI", when(col("tci").isNotNull && col("flag_traitementmoteur_cc") === "2", col("tci")).otherwise(lit("0")))

    // Input to the catch-all join, holding every arr row no finer level priced.
    val unmatchedFamily = joinedByFamily.filter(col("TCI") === "0").select(arr1_df.columns.map(col): _*)

    // Catch-all level, kept unfiltered in the union, so unpriced rows stay in arr_df1 with TCI
    // "0".
    val joinedByAllTous = unmatchedFamily.join(
      broadcast_tci_table,
      expr("""
         ENTITE = filiale1 AND
         CAST(year AS STRING) = annee_arrete AND
     CAST(month AS STRING) = mois_arrete AND
     CAST(YEAR(PERIODE_PROD_TCI) AS STRING) = annee_prod AND
     CAST(MONTH(PERIODE_PROD_TCI) AS STRING) = mois_prod AND
     CD_DEVISE_CPT_INTERNE = code_devise_filiale AND
     code_produit_pilotage = 'Tous'AND
     code_sous_famille_pilotage = 'Tous' AND
     code_famille = 'Tous' AND
     DURATION_MOY >= CAST (debut_tranche_duration AS DOUBLE) AND
     DURATION_MOY <= CAST (fin_tranche_duration AS DOUBLE) AND
     TYPE_TAUX = type_taux1 AND FLAG_IMPAYE = flag_impaye1     """),
      "left"
    ).withColumn("TCI", when(col("tci").isNotNull && col("flag_traitementmoteur_cc") === "2", col("tci")).otherwise(lit("0")))

    // Assemble the full dataset back
    val arr_df1 = joinedByProduct.filter(col("TCI") =!= "0").unionByName(
      joinedBySubFamily.filter(col("TCI") =!= "0")
    ).unionByName(
      joinedByFamily.filter(col("TCI") =!= "0")
    ).unionByName(
      joinedByAllTous
    )

    // The event join uses the 19-character prefix, but the windows still partition by the full
    // N_CONTRAT. When a pair's "01" and "02" numbers share that prefix, each row gets the full
    // event sums. For example, type "01" events of 50 and 30 give MARGE_INTERET_DIRECTE 80 on both
    // rows.
    val arr_df2 = arr_df1.withColumn("n_contrat_even", substring(col("N_CONTRAT"), 1, 19))
      .joinRename(arr_eve.withColumnRenamed("n_contrat_join","n_contrat_even"), Seq("ENTITE","DT_ARRETE","n_contrat_even"), "left", "eve")
      //calcul marge d'intéret directe
      .withColumn(
        "MARGE_INTERET_DIRECTE",
        sum(
          when(col("TYPE_PP_eve") === "01" || col("TYPE_PP_eve") === "1",
            col("MONTANT_PP_eve").cast("double")
          ).otherwise(0)
        ).over(Window.partitionBy("N_CONTRAT"))
      )

      //calcul marge commision
      .withColumn(
        "MARGE_COMMISSION",
        sum(
          when(col("TYPE_PP_eve") === "02" || col("TYPE_PP_eve") === "03" || col("TYPE_PP_eve") === "2" || col("TYPE_PP_eve") === "3",
            col("MONTANT_PP_eve").cast("double")
          ).otherwise(0)
        ).over(Window.partitionBy("N_CONTRAT"))
      )

     //calcul marge resultat
      .withColumn(
        "MARGE_RESULTAT",
        sum(
          when(col("TYPE_PP_eve") === "04"|| col("TYPE_PP_eve") === "4",
            col("MONTANT_PP_eve").cast("double")
          ).otherwise(0)
        ).over(Window.partitionBy("N_CONTRAT"))
      )

    // Définition des colonnes spécifiques à sélectionner depuis arr_df2
    val specificColumns = Seq(
      col("ENC_MOY_MENS"),
      col("ENC_MOY_MENS_CR"),
      col("ENC_MOY_MENS_DB"),
      col("FLAG_IMPAYE"),
      col("FLAG_SOUFFRANCE"),
      col("CD_PDT_PILOTAGE"),
      col("CD_S_FAMILLE"),
      col("CD_FAMILLE"),
      col("MATURITE_INIT"),
      col("DURATION_MOY"),
      col("PERIODE_PROD"),
      col("TAUX_RO"),
      col("FLAG_RO"),
      col("TCI"),
      col("montant_reserve_obligatoire_ml_devises_resob"),
      col("montant_mensuel_fcg_ml_devises_resob"),
      col("int_mensuel_ro_resob"),
      col("dc_montant_1_tc"),
      col("flag_fcg_ml_db_cc"),
      col("flag_fcg_ml_cr_cc"),
      col("flag_fcg_dev_db_cc"),
      col("flag_fcg_dev_cr_cc"),
      col("taux_fcg_1_resob"),
      col("taux_fcg_2_resob"),
      col("taux_fcg_3_resob"),
      col("taux_fcg_4_resob"),
      col("flag_traitementmoteur_cc"),
      col("MARGE_INTERET_DIRECTE"),
      col("MARGE_COMMISSION"),
      col("MARGE_RESULTAT")
    )

    // Construction du DataFrame final
    arr_df2
      .select(
        processed_df.columns.map(col) ++ specificColumns: _*
      )
      .distinct() // Supprimer les doublons éventuels

  }

  /**
   * Unions the cdt, arr, dat, cpl and other modules' outputs, adds the RO, FCG and internal
   * transfer amounts, appends one fictitious contract carrying the balancing totals, and keeps only
   * contrat_columns.
   */
  def process_moteur(cdt_df: DataFrame, arr_df: DataFrame, dat_df: DataFrame, cpl_df: DataFrame, others_df: DataFrame,
                     initengflux: InitEngFlux): DataFrame = {

    // Définir les colonnes principales du schéma cible
    val contrat_columns = List(
      "ENTITE", "CD_APPLICATION", "N_CONTRAT", "DT_ARRETE", "N_CPT_SUPPORT", "PCI_CPT_SUPPORT", "CD_AGENCE_CPT_SUPPORT",
      "CD_DEVISE_CPT_SUPPORT", "N_CPT_INTERNE", "CD_AGENCE_CPT_INTERNE", "CD_DEVISE_CPT_INTERNE",
      "FLAG_FUSION_CPT_INTERNE", "PCI_CPT_INTERNE", "IDT_CLIENT", "CD_PDT_SYS", "CD_PDT_PILOTAGE", "CD_FAMILLE",
      "CD_S_FAMILLE", "CD_PDT_ELEMENTAIRE", "DT_DEB_CTR_COMPTABLE", "DT_ECHEANCE_INITIALE", "DT_ECHEANCE_EFFECTIVE",
      "DT_GEN_FLUX", "TAUX", "MNT_CONTRAT", "CD_DEVISE_CONTRAT", "ENC_FIN_PRD_SYS", "TYPE_CONTREPARTIE",
      "FLAG_Differe_Franchise", "NBRE_JOURS_DIFFERE_FRANCHISE", "ENC_MOY_MENS", "ENC_MOY_MENS_CR", "ENC_MOY_MENS_DB",
      "FLAG_IMPAYE", "TCI", "FLAG_SOUFFRANCE", "MATURITE_INIT", "CESS_INT_CAPITAUX", "CESS_INT_CAPITAUX_RO",
      "TAUX_RO", "EMM_RO", "FCG", "INT_RO", "MARGE_INTERET_DIRECTE", "MARGE_INTERET_ANALYTIQUE", "MARGE_COMMISSION",
      "MARGE_RESULTAT", "PNB_ANALYTIQUE", "MARCHE", "NIVEAU_SERVICE", "SEGMENT", "TYPE_CANAL", "CD_CANAL",
      "DURATION_MOY", "PERIODE_PROD", "TYPE_TAUX", "REF_TAUX_VAR", "DATE_REV_TAUX", "FLAG_FCG", "TAUX_FCG"
    )

    // Aligner les colonnes des DataFrames; names are compared without case, as Spark resolves them.
    val cdt_columns = cdt_df.columns.map(_.toLowerCase).toSet
    val arr_columns = arr_df.columns.map(_.toLowerCase).toSet
    val dat_columns = dat_df.columns.map(_.toLowerCase).toSet
    val cpl_columns = cpl_df.columns.map(_.toLowerCase).toSet
    val others_columns = others_df.columns.map(_.toLowerCase).toSet
    // Every lower-case name found in any of the five frames; each frame is then padded to this set
    // before the union.
    val all_columns = cdt_columns ++ arr_columns ++ dat_columns ++ cpl_columns ++ others_columns

    // Ajouter les colonnes manquantes avec des valeurs nulles
    val missing_in_cdt = all_columns.diff(cdt_columns)
    // Each missing set holds the names some other frame has but this one lacks. A name the frame
    // already has in another case is not re-added, because both sides were lower-cased.
    val missing_in_arr = all_columns.diff(arr_columns)
    val missing_in_dat = all_columns.diff(dat_columns)
    val missing_in_cpl = all_columns.diff(cpl_columns)
    val missing_in_others = all_columns.diff(others_columns)
    // Each missing name is added as a null column cast to string, under its lower-case name.
    // unionByName then pairs it with the other frames' column of the same name in any case, under
    // Spark's default case-insensitive resolution.
    val cdt_df_aligned = missing_in_cdt.foldLeft(cdt_df) { (df, colName) => df.withColumn(colName, lit(null).cast("string")) }
    val arr_df_aligned = missing_in_arr.foldLeft(arr_df) { (df, colName) => df.withColumn(colName, lit(null).cast("string")) }
    val dat_df_aligned = missing_in_dat.foldLeft(dat_df) { (df, colName) => df.withColumn(colName, lit(null).cast("string")) }
    val cpl_df_aligned = missing_in_cpl.foldLeft(cpl_df) { (df, colName) => df.withColumn(colName, lit(null).cast("string")) }
    val others_df_aligned = missing_in_others.foldLeft(others_df) { (df, colName) => df.withColumn(colName, lit(null).cast("string")) }

    // Fusionner tous les DataFrames
    val combined_df = cdt_df_aligned.unionByName(arr_df_aligned).unionByName(dat_df_aligned).unionByName(cpl_df_aligned).unionByName(others_df_aligned)

    // TAUX_RO_CLEANED turns text like "1,5%" into 0.015, and any text without "%" into 0.0. In
    // result_df, a reserve-flagged row's EMM_RO is its share of the entity's reserve amount,
    // weighted by TAUX_RO × |ENC_MOY_MENS|. Weights of 300 and 100 with a reserve of 1000 give 750
    // and 250. Int_RO splits int_mensuel_ro by |ENC_MOY_MENS| alone. FCG splits the monthly FCG
    // amount by TAUX_FCG × |ENC_MOY_MENS|, summed over the whole frame rather than per entity.
    val cleaned_df = combined_df.withColumn(
      "TAUX_RO_CLEANED",
      when(
        col("TAUX_RO").isNotNull && col("TAUX_RO") =!= "NULL" && col("TAUX_RO").contains("%"), // Identifier les taux valides
        regexp_replace(regexp_replace(col("TAUX_RO"), ",", "."), "%", "").cast("double") / 100 // Nettoyer et convertir
      ).otherwise(lit(0.0)) // Définir 0.0 pour les valeurs nulles ou invalides
    ).withColumn(
      "montant_reserve_obligatoire_ml_devises_cleaned",
      regexp_replace(col("montant_reserve_obligatoire_ml_devises_resob"), " ", "").cast("double")
    ).withColumn(
      "montant_mensuel_fcg_ml_devises_cleaned",
      regexp_replace(col("montant_mensuel_fcg_ml_devises_resob"), " ", "").cast("double")
      //Gerer les Extreme Cases
    ).withColumn("ENC_MOY_MENS_CR", when(abs(col("ENC_MOY_MENS_CR")) < lit(1e-10), lit(0)).otherwise(col("ENC_MOY_MENS_CR")
      )).withColumn("ENC_MOY_MENS_DB", when(abs(col("ENC_MOY_MENS_DB")) < lit(1e-10), lit(0)).otherwise(col("ENC_MOY_MENS_DB")))

    // Calculer les colonnes EMM_RO et Int_RO
    val result_df = cleaned_df.withColumn(
      "EMM_RO",
      when(
        col("FLAG_RO") =!= "0" && col("FLAG_RO") =!= "" && col("int_mensuel_ro_resob") =!= "0",
        (col("TAUX_RO_CLEANED") * abs(col("ENC_MOY_MENS")) * col("montant_reserve_obligatoire_ml_devises_cleaned")) /
          sum(
            when(
              col("FLAG_RO") =!= "0" && col("FLAG_RO") =!= "",
              abs(col("ENC_MOY_MENS")) * col("TAUX_RO_CLEANED") // Utilisation du TAUX_RO nettoyé
            ).otherwise(0)
          ).over(Window.partitionBy("ENTITE"))
      ).otherwise(0)
    ).withColumn(
      "Int_RO",
      when(
        col("FLAG_RO") =!= "0" && col("FLAG_RO") =!= "" && col("int_mensuel_ro_resob") =!= "0", // Condition supplémentaire pour exclure les valeurs nulles
        (abs(col("ENC_MOY_MENS")) * col("int_mensuel_ro_resob").cast("double")) /
          sum(when(col("FLAG_RO") =!= "0" && col("FLAG_RO") =!= "", abs(col("ENC_MOY_MENS"))).otherwise(0)).over(Window.partitionBy("ENTITE"))
      ).otherwise(0)
    )
      .withColumn(
        "denominateur",
        sum(
          when(
            col("FLAG_RO") =!= "0" && col("FLAG_RO") =!= "",
            abs(col("ENC_MOY_MENS"))
          ).otherwise(0)
        ).over(Window.partitionBy("ENTITE"))


      )
      .withColumn("EMM_RO", when(abs(col("EMM_RO")) < lit(1e-10), lit(0)).otherwise(col("EMM_RO"))  )
    .withColumn(
      "ENC_MOY_MENS",
      when(
        col("CD_PDT_PILOTAGE") === "170104", // Condition sur CD_PDT_PILOTAGE
        col("ENC_MOY_MENS") - col("montant_reserve_obligatoire_ml_devises_cleaned") // Nouvelle formule
      ).otherwise(col("ENC_MOY_MENS")) // Valeur par défaut inchangée
    )
      .withColumn(
        "FLAG_FCG",
        when(
          col("ENC_MOY_MENS") < 0 && col("CD_DEVISE_CPT_INTERNE") === col("dc_montant_1_tc").cast("string"),
          col("flag_fcg_ml_db_cc")
        ).when(
          col("ENC_MOY_MENS") >= 0 && col("CD_DEVISE_CPT_INTERNE") === col("dc_montant_1_tc").cast("string"),
          col("flag_fcg_ml_cr_cc")
        ).when(
          col("ENC_MOY_MENS") < 0 && col("CD_DEVISE_CPT_INTERNE") =!= col("dc_montant_1_tc").cast("string"),
          col("flag_fcg_dev_db_cc")
        ).when(
          col("ENC_MOY_MENS") >= 0 && col("CD_DEVISE_CPT_INTERNE") =!= col("dc_montant_1_tc").cast("string"),
          col("flag_fcg_dev_cr_cc")
        )
      )
      .withColumn("FLAG_FCG",when(col("FLAG_FCG")==="","0") .otherwise(col("FLAG_FCG")))
      .withColumn("TAUX_FCG",
        when(col("FLAG_FCG") === "0", "0")
          .when(col("FLAG_FCG") === "1", col("taux_fcg_1_resob"))
          .when(col("FLAG_FCG") === "2", col("taux_fcg_2_resob"))
          .when(col("FLAG_FCG") === "3", col("taux_fcg_3_resob"))
          .when(col("FLAG_FCG") === "4", col("taux_fcg_4_resob"))
          .otherwise(""))
      .withColumn("TAUX_FCG_CLEANED",
        when(
          col("TAUX_FCG").isNotNull && col("TAUX_FCG") =!= "NULL" && col("TAUX_FCG").contains("%"), // Identifier les taux valides
          regexp_replace(regexp_replace(col("TAUX_FCG"), ",", "."), "%", "").cast("double") / 100 // Nettoyer et convertir
        ).otherwise(lit(0.0))) // Définir 0.0 pour les valeurs nulles ou invalides
      .withColumn(
        "FCG",
        when(
          col("FLAG_FCG") =!= "0",
          (col("TAUX_FCG_CLEANED") * abs(col("ENC_MOY_MENS")) * col("montant_mensuel_fcg_ml_devises_cleaned")) /
            sum(abs(col("ENC_MOY_MENS")) * col("TAUX_FCG_CLEANED")).over()).otherwise(0)).withColumn("FCG", when(abs(col("FCG")) < lit(1e-10), lit(0)).otherwise(col("FCG")))
//Transfert Interne

      .withColumn(
        "TCI_CLEANED",
        when(
          col("TCI").isNotNull && col("TCI") =!= "NULL" && col("TCI").contains("%"), // Identifier les taux valides
          regexp_replace(regexp_replace(col("TCI"), ",", "."), "%", "").cast("double") / 100 // Nettoyer et convertir
        ).otherwise(lit(0.0)) // Définir 0.0 pour les valeurs nulles ou invalides
      ).withColumn(
        "CESS_INT_CAPITAUX",
        when(col("flag_traitementmoteur_cc") === "2",
          (col("ENC_MOY_MENS") * col("TCI_CLEANED") * lit(Config.dateArrete.lengthOfMonth())/360)).otherwise(""))
      .withColumn("CESS_INT_CAPITAUX", when(abs(col("CESS_INT_CAPITAUX")) < lit(1e-10), lit(0)).otherwise(col("CESS_INT_CAPITAUX")  ))

      .withColumn("CESS_INT_CAPITAUX_RO",when(col("flag_traitementmoteur_cc") === "2",( -col("EMM_RO") * col("TCI_CLEANED")*lit(Config.dateArrete.lengthOfMonth()))/360)
        .otherwise(""))
      .withColumn("CESS_INT_CAPITAUX_RO", when(abs(col("CESS_INT_CAPITAUX_RO")) < lit(1e-10), lit(0)) // Si la valeur est proche de 0, mettre 0
          .otherwise(col("CESS_INT_CAPITAUX_RO")  ))
      .withColumn("MARGE_INTERET_ANALYTIQUE", col("MARGE_INTERET_DIRECTE")+col("CESS_INT_CAPITAUX")+col("CESS_INT_CAPITAUX_RO")+col("Int_RO"))
      .withColumn("PNB_ANALYTIQUE",col("MARGE_INTERET_ANALYTIQUE")+col("MARGE_COMMISSION")+col("MARGE_RESULTAT")-col("FCG"))

    //ligne Contrat fictif

    result_df.persist()

    // For flag-2 rows, result_df sets CESS_INT_CAPITAUX to ENC_MOY_MENS × TCI rate × days in month
    // / 360, e.g. 36000 × 0.02 × 30 / 360 = 60. It is summed here and negated, so the fictitious
    // contract carries -60 and flag-2 rows plus that row total zero. With no flag-2 row the sum is
    // null, and null.asInstanceOf[Double] yields 0.0.
    val CIC = result_df
      .filter(col("flag_traitementmoteur_cc") === "2") // Filtrer selon flag_traitementmoteur_cc
      .agg(
        sum("CESS_INT_CAPITAUX").as("cic")

      )
      .select("cic")
      .first()
      .get(0)
      .asInstanceOf[Double]*(-1)

    // Same offset for CESS_INT_CAPITAUX_RO. result_df sets it to -EMM_RO × TCI rate × days / 360
    // on flag-2 rows, so an EMM_RO of 1800 at 2% over 30 days gives -3 and the fictitious row gets
    // 3.
    val CICRO = result_df
    .filter(col("flag_traitementmoteur_cc") === "2") // Filtrer selon flag_traitementmoteur_cc
    .agg(

      sum("CESS_INT_CAPITAUX_RO").as("cicro")
    )
      .select("cicro")
      .first()
      .get(0)
      .asInstanceOf[Double]*(-1)

    // The fictitious row is built on result_df's schema, so the later union can pair its columns
    // with result_df's by position.
    val schema = result_df.schema

    // One placeholder per field. Non-nullable string, integer, double and boolean fields get "NA",
    // 0, 0.0 and false, and every nullable field, or one of another type, gets null.
    val defaultValues = schema.fields.map { field =>
      if (!field.nullable) {
        field.dataType match {
          case StringType => "NA"
          case IntegerType => 0
          case DoubleType => 0.0
          case BooleanType => false
          // Ajoutez d'autres types si nécessaire
          case _ => null
        }
      } else {
        null // Valeur nulle pour les colonnes nullable
      }
    }

    // Row.fromSeq keeps the field order of defaultValues, which follows the schema passed to
    // createDataFrame.
    val emptyRow = Row.fromSeq(defaultValues)

    // A one-row DataFrame with exactly result_df's schema; the nine fixed values below are written
    // onto it.
    val tempDF = spark.createDataFrame(
      spark.sparkContext.parallelize(Seq(emptyRow)),
      schema
    )

    // first() throws NoSuchElementException on an empty result_df. Otherwise the fictitious row
    // takes the ENTITE of whichever row first() returns, so a run over several entities still gets
    // a single fictitious row, for one of them.
    val entiteValue = result_df.select("ENTITE").first().getString(0) // Récupérer la valeur de la première ligne
    // getDate needs DT_ARRETE to be a date column; any other type fails with ClassCastException
    // here.
    val dateArreteValue = result_df.select("DT_ARRETE").first().getDate(0)
    // N_CONTRAT is "CF" followed by the arrete date's yyyy-MM-dd text. CESS_INT_CAPITAUX and
    // CESS_INT_CAPITAUX_RO take the negated totals. Every other field keeps its placeholder, and
    // derived columns such as MARGE_INTERET_ANALYTIQUE are not recomputed from the new amounts.
    val CF_DF = tempDF
      .withColumn("CD_APPLICATION", lit("CF_"))
      .withColumn("N_CONTRAT", concat(lit("CF"), lit(dateArreteValue)))
      .withColumn("ENTITE", lit(entiteValue))
      .withColumn("DT_ARRETE", lit(dateArreteValue))
      .withColumn("CD_PDT_PILOTAGE", lit("999999"))
      .withColumn("TYPE_CONTREPARTIE", lit("99"))
      .withColumn("CESS_INT_CAPITAUX", lit(CIC))
      .withColumn("CESS_INT_CAPITAUX_RO",lit(CICRO))
      .withColumn("TYPE_CANAL",lit("14"))


    // Sélection finale des colonnes
    val finaldf = result_df.union(CF_DF)
    // Drops the cache taken by result_df.persist(), which served the two aggregations and the
    // first() calls above.
    result_df.unpersist()
    // Keeps only contrat_columns, in that order. Each name must exist in result_df in some case,
    // else select fails with AnalysisException. distinct then removes rows that became identical
    // once helper and event columns were dropped.
    finaldf.select(
      contrat_columns.map(col): _*
      ).distinct() // Supprimer les doublons éventuels
  }

}

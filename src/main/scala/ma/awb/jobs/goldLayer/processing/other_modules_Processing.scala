/*
 * Builds one enriched contract DataFrame covering every module that has no dedicated processing.
 * The contract tables of the remaining silver-layer modules are stacked, then looked up against
 * reference tables from InitEngFlux in a fixed order: accounting chapters, default product, system
 * product, elementary product, pilotage product, non-amortized products, default durations and
 * client-rate nomenclature. Several lookups produce the key used by the next one, so the join
 * order matters. The result keeps the original contract columns plus nine derived ones.
 */
package ma.awb.jobs.goldLayer.processing

import ma.awb.dao.HiveIO
import ma.awb.jobs.goldLayer.dto.InitEngFlux
import ma.awb.jobs.silverLayer.dto.InitUfFlux
import ma.awb.utils.ExtraDataFrameOperations.DFWithExtraOperations
import ma.awb.utils.Litterals
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{add_months, col, concat, datediff, lit, when, year}

/**
 * Stateless holder of a single entry point; all inputs arrive as arguments and nothing is kept
 * between calls.
 */
object other_modules_Processing {

  /**
   * Flag comparisons are made on strings, so a contract whose chapter lookup finds no row has a
   * null flag_traitementmoteur_cc and falls to every otherwise branch: FLAG_IMPAYE and
   * FLAG_SOUFFRANCE become "0", and MATURITE_INIT and DURATION_MOY become an empty string. A flag
   * of "1" or "2" copies the chapter's arrears and doubtful flags, but only "2" produces maturity
   * and duration values.
   */
  def process(dao: HiveIO, silverlayerflux: Map[String, Map[String, DataFrame]], initengflux: InitEngFlux, inituflux: InitUfFlux): DataFrame = {
    // Modules handled by their own processing are left out here
    val excludedModules = List(Litterals.arr_module, Litterals.dat_module, Litterals.cdt_module, Litterals.bdc_module, Litterals.mcn_module)

    // Takes each module outside the excluded list, keeps its "contrat" table when present and
    // stacks them with union, which matches columns by position, so every module's contract table
    // must share the same column order and types. If no remaining module has a contract table,
    // reduce on the empty sequence throws instead of returning an empty frame. The column list of
    // this union is reused by the final select.
    val contrats_unified = silverlayerflux
      .filterKeys(!excludedModules.contains(_))
      .values.flatMap(_.get("contrat"))
      .toSeq.reduce(_.union(_))

    // Joined columns are read with the alias appended, such as flag_impaye_cc. CD_PDT_PILOTAGE
    // takes the application default when CD_PDT_SYS is null, else the elementary product's code. A
    // 365-day maturity gives DURATION_MOY 182.5, or stays 365 when the pilotage product is
    // non-amortized with duration flag not "0"; an "N/A" maturity falls back to the product
    // default, then the sub-family default, then 0. For rate type "V", PERIODE_PROD is the
    // revision date minus twelve months if earlier than DT_ARRETE, else January 1 of that year;
    // other rate types give null. The final select drops lookup columns; distinct removes
    // duplicate rows.
    contrats_unified
        /********************************** Les nomenclatures spécifiques ***********************************/
        .joinRename(initengflux.chapitresComptablesTable
          .withColumnRenamed("filiale", "ENTITE")
          .withColumnRenamed("numero_du_chapitre_pci", "PCI_CPT_INTERNE"), Seq("ENTITE", "PCI_CPT_INTERNE"), "LEFT", "cc")
        .withColumn("FLAG_IMPAYE",
          when((col("flag_traitementmoteur_cc") === "1") || (col("flag_traitementmoteur_cc") === "2"), col("flag_impaye_cc")).otherwise(lit("0")))
        .withColumn("FLAG_SOUFFRANCE",
          when((col("flag_traitementmoteur_cc") === "1") || (col("flag_traitementmoteur_cc") === "2"), col("flag_souffrance_cc")).otherwise(lit("0")))
        //Produit Par defaut
        .joinRename(initengflux.pdtParDefTable.withColumnRenamed("code_module", "CD_APPLICATION"), Seq("CD_APPLICATION"), "Left", "pdf")
        /************************ Produit système ***************************/
        .joinRename(initengflux.refPdtsysTable.withColumnRenamed("codeprdtsysteme_natureoperation_codepackage", "CD_PDT_SYS"), Seq("CD_PDT_SYS"), "Left", "sys")
        .withColumn("CD_PDT_ELEMENTAIRE", when(col("CD_PDT_SYS").isNull, lit(null)).otherwise(col("code_produit_elementaire_sys")))
        /************************ Produit Elementaire ***************************/
        .joinRename(initengflux.refPdtelemTable.withColumnRenamed("code_produit_elementaire", "CD_PDT_ELEMENTAIRE"), Seq("CD_PDT_ELEMENTAIRE"), "Left", "ele")
        .withColumn("CD_PDT_PILOTAGE", when(col("CD_PDT_SYS").isNull, col("code_produit_de_pilotage_par_defaut_pdf")).otherwise(col("code_produit_de_pilotage_ele")))
        /************************ Produit de pilotage ***************************/
        .joinRename(initengflux.refPilPdtTable.withColumnRenamed("code_produit_pilotage", "CD_PDT_PILOTAGE"), Seq("CD_PDT_PILOTAGE"), "Left", "rfp")
        .withColumn("CD_FAMILLE", col("code_famille_pilotage_rfp"))
        .withColumn("CD_S_FAMILLE", col("code_sous_famille_pilotage_rfp"))
        .withColumn("MATURITE_INIT",
          when(col("flag_traitementmoteur_cc") === "2",
            when(
              col("DT_DEB_CTR_COMPTABLE").isNull ||
                (col("DT_DEB_CTR_COMPTABLE") === "") ||
                (col("DT_DEB_CTR_COMPTABLE") === "N/A") ||
                (col("DT_DEB_CTR_COMPTABLE") === "1900-01-01") ||
                col("DT_ECHEANCE_INITIALE").isNull ||
                (col("DT_ECHEANCE_INITIALE") === "") ||
                (col("DT_ECHEANCE_INITIALE") === "1900-01-01") ||
                (col("DT_ECHEANCE_INITIALE") === "N/A"), "N/A")
              .otherwise(datediff(col("DT_ECHEANCE_INITIALE"), col("DT_DEB_CTR_COMPTABLE")))
          ).otherwise("")
        )
        /*********************************** Non Amorti ******************************************/
        .joinRename(initengflux.pdtNonAmortTable.withColumnRenamed("code_produit_pilotage", "CD_PDT_PILOTAGE"), Seq("CD_PDT_PILOTAGE"), "left", "nonamo")
        /******************************** Durations **********************************************/
        .joinRename(initengflux.durationParDefTable.withColumnRenamed("code_produit_de_pilotage", "CD_PDT_PILOTAGE"), Seq("CD_PDT_PILOTAGE"), "left", "dura_cd")
        //DURATION PAR DEFAUT : niveau sous-famille
        .joinRename(initengflux.durationParDef2Table.withColumnRenamed("code_sous_famille", "CD_S_FAMILLE"), Seq("CD_S_FAMILLE"), "left", "dura_sf")
        .withColumn("DURATION_MOY",
          when(col("flag_traitementmoteur_cc") === "2", when(col("MATURITE_INIT") =!= "N/A",
            when(col("libelle_produit_nonamo").isNull || (col("flag_duration_nonamo") === "0"), col("MATURITE_INIT") / 2).otherwise(col("MATURITE_INIT")))
            .otherwise(when(col("produit_de_pilotage_dura_cd").isNotNull, col("duration_par_defaut_en_nb_de_jours_dura_cd"))
              .when(col("produit_de_pilotage_dura_cd").isNull && col("duration_par_defaut_en_nb_de_jours_dura_sf").isNotNull, col("duration_par_defaut_en_nb_de_jours_dura_sf"))
              .otherwise(0))).otherwise("")
        )
        /*************************** nomenclature Taux client **************************************************/
        .joinRename(initengflux.nomenclature.withColumnRenamed("filiale", "ENTITE"), Seq("ENTITE"), "left", "TC")
        /*************************** Périodicité de production **************************************************/
        .withColumn("PERIODE_PROD",
          when(col("TYPE_TAUX") === "F" || col("TYPE_TAUX") === "" || col("TYPE_TAUX") === "N/A",
            when(col("DT_DEB_CTR_COMPTABLE").isNotNull && col("DT_DEB_CTR_COMPTABLE").cast("string") =!= "", col("DT_DEB_CTR_COMPTABLE"))
              .otherwise(
                when(col("CD_DEVISE_CPT_INTERNE") =!= col("dc_montant_1_tc") || col("CD_PDT_PILOTAGE") === "020103", col("DT_ARRETE"))
                  .otherwise(concat(year(col("dt_arrete")).cast("string"), lit("-01-01")).cast("date"))
              )
          ).when(col("TYPE_TAUX") === "V",
            when(add_months(col("DATE_REV_TAUX"), -12) < col("dt_arrete"), add_months(col("DATE_REV_TAUX"), -12))
              .otherwise(concat(year(col("dt_arrete")).cast("string"), lit("-01-01")).cast("date"))
          )
        )
        .select(contrats_unified.columns.map(col) ++
          List(
            col("FLAG_IMPAYE"),
            col("FLAG_SOUFFRANCE"),
            col("CD_PDT_ELEMENTAIRE"),
            col("CD_PDT_PILOTAGE"),
            col("CD_S_FAMILLE"),
            col("CD_FAMILLE"),
            col("MATURITE_INIT"),
            col("DURATION_MOY"),
            col("PERIODE_PROD"),
          ): _*
        ).distinct
  }

}

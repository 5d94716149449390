/*
 * Builds the gold-layer engine output for one run by handing the unitary fluxes and parameter
 * tables to each module's processor. First the account-balance frame is computed; the ARR and CPL
 * steps depend on it. Next the DAT, CDT, ARR and other-module frames are produced. Only the DAT
 * and CDT frames are aligned to one column layout and unioned, and that union feeds the CPL step.
 * Finally process_moteur combines every module frame with the passed-in InitEngFlux.
 */
package ma.awb.jobs.goldLayer

import ma.awb.dao.HiveIO
import ma.awb.jobs.goldLayer.dto.InitEngFlux
import ma.awb.jobs.goldLayer.processing.CplProcessing.process_cpl
import ma.awb.jobs.goldLayer.processing.moteur_modules_Processing.{process_arr, process_cdt, process_dat, process_moteur, process_solde_compte}
import ma.awb.jobs.goldLayer.processing.other_modules_Processing.process
import ma.awb.jobs.silverLayer.dto.InitUfFlux
import ma.awb.utils.Config
import ma.awb.utils.Litterals.{emm_arr_module, emm_cdt_module, emm_dat_module, other_modules, targetFiliale}
import org.apache.spark.sql.functions.{col, lit}
import org.apache.spark.sql.DataFrame

object EngineProcessingFluxes {

  def generate(dao: HiveIO, targetUnitaryFluxes: Map[String, Map[String, DataFrame]],
               initUfFlux: InitUfFlux, initEngFlux: InitEngFlux): DataFrame = {
    // Fixed output order used by align; union matches columns by position, so each frame must be
    // selected in this same order.
    val columns =
      List(
        "ENTITE",
        "CD_APPLICATION",
        "N_CONTRAT",
        "DT_ARRETE", "N_CPT_SUPPORT",
        "PCI_CPT_SUPPORT", "CD_AGENCE_CPT_SUPPORT", "CD_DEVISE_CPT_SUPPORT", "N_CPT_INTERNE",
        "CD_AGENCE_CPT_INTERNE", "CD_DEVISE_CPT_INTERNE", "FLAG_FUSION_CPT_INTERNE", "PCI_CPT_INTERNE",
        "IDT_CLIENT", "CD_PDT_SYS", "DT_DEB_CTR_COMPTABLE", "DT_ECHEANCE_INITIALE", "DT_ECHEANCE_EFFECTIVE",
        "DT_GEN_FLUX", "TAUX", "MNT_CONTRAT", "CD_DEVISE_CONTRAT",
        "ENC_FIN_PRD_SYS", "TYPE_CONTREPARTIE", "FLAG_Differe_Franchise", "NBRE_JOURS_DIFFERE_FRANCHISE", "MARCHE", "NIVEAU_SERVICE",
        "SEGMENT", "TYPE_CANAL", "CD_CANAL", "TYPE_TAUX", "REF_TAUX_VAR", "DATE_REV_TAUX")

    // A second set of parameter tables, built here for targetFiliale and Config.dateArrete; the
    // DAT, CDT, ARR, other-module and CPL processors read this one, while balances and
    // process_moteur use the initEngFlux argument.
    val engineParamTables = new InitEngFlux(dao, targetFiliale, Config.dateArrete)

    val Solde_compte_Df = process_solde_compte(initEngFlux, initUfFlux)

    val dat_df = process_dat(dao, targetUnitaryFluxes, engineParamTables, initUfFlux)
    val cdt_df = process_cdt(targetUnitaryFluxes, engineParamTables, initUfFlux)
    val arr_df = process_arr(dao, targetUnitaryFluxes, engineParamTables, initUfFlux, Solde_compte_Df)

    val others = process(dao, targetUnitaryFluxes, engineParamTables, initUfFlux)

    val engineDataFrames = Map(
      emm_dat_module -> dat_df,
      emm_cdt_module -> cdt_df,
      emm_arr_module -> arr_df,
      other_modules -> others
    )

    // align schemas before merge and processing
    val filteredEngineDataFrames = engineDataFrames.filterKeys(key => key != other_modules && key != emm_arr_module)

    // Pads a frame to the shared column set and then projects it onto the fixed order. For
    // example, if DAT has TCI and CDT lacks it, CDT gets tci as a null string. Every selected name
    // must then exist in the frame, either originally or through padding, or select fails. Names
    // are lowercased before the diff, which relies on Spark resolving columns without regard to
    // case.
    def align(allColumns: Set[String])(df: DataFrame): DataFrame = {

      val missingColumns = allColumns.map(_.toLowerCase).diff(df.columns.map(_.toLowerCase).toSet)
      // Add missing columns with null value
      val dfWithMissingColumns = missingColumns.foldLeft(df) { (tempDF, column) =>
        tempDF.withColumn(column, lit(null).cast("string"))
      }
      dfWithMissingColumns.select((columns.map(col) ++ Seq(col("ENC_MOY_MENS"), col("FLAG_IMPAYE"), col("FLAG_SOUFFRANCE"),
        col("CD_PDT_ELEMENTAIRE"), col("CD_PDT_PILOTAGE"), col("CD_S_FAMILLE"), col("CD_FAMILLE"), col("MATURITE_INIT"),
        col("DURATION_MOY"), col("PERIODE_PROD"), col("TAUX_RO"), col("FLAG_RO"), col("TCI"))): _*).distinct()
    }

    // Union of column names across the DAT and CDT frames only, since the filter above drops ARR
    // and other modules.
    val allColumns = filteredEngineDataFrames.values.flatMap(_.columns).toSet
    val alignedDataFrames: Seq[DataFrame] = filteredEngineDataFrames.values.map(align(allColumns)).toSeq

    // reduce needs at least one frame; here the filter leaves two.
    val goldlayerdf = alignedDataFrames.reduce((x, y) => x.union(y))

    val cpl_df = process_cpl(dao, goldlayerdf, targetUnitaryFluxes, engineParamTables, initUfFlux, Solde_compte_Df)

    process_moteur(cdt_df, arr_df, dat_df, cpl_df, others, initEngFlux)

  }

}

/*
 * Builds the RPT silver-layer view by left-joining accounting movements to RPT dossiers and to the
 * rapprochement account. It then applies getClientInfos and adds prc1, the agency code followed by
 * the dossier number taken from the j1 side.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.dto.{InitUfFlux,ModuleFlux}
import ma.awb.utils.ExtraDataFrameOperations.DFWithExtraOperations
import ma.awb.utils.Litterals._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object RptProcessing extends ModuleSLProcessing {
  override val moduleMap: ModuleBaseMap = extractedStructuresMap("RPT")

  override def process(moduleTables: ModuleFlux, initTables: InitUfFlux): DataFrame ={
    // Here the dossier reference is built from ch_type_transfert_rapatriement and not from
    // ch_type_remdoc. The account join ignores currency and keeps ch_devise_compte_frais under its
    // own name. prc1 is null when no dossier matched, because concat returns null when any part is
    // null.
    moduleTables.moduleMvtComptableTable
      .joinRename(
        moduleTables.moduleTable
          .filter(col("ch_type_dossier").===("RPT"))
          .withColumn("jkey1",concat(col("ch_type_transfert_rapatriement"),col("ch_numero_dossier")))
          .withColumnRenamed("jkey1","ch_reference_dossier"),
        Seq("ch_code_agence","ch_reference_dossier"),
        "left",
        "j1"
      )
      .joinRename(
        initTables.compteTable
          .withColumnRenamed("ch_numero_compte","ch_compte_rapprochement")
          .select(
            "ch_compte_rapprochement",
            "ch_chapitre_comptable",
            "ch_code_client",
            "ch_code_agence",
            "ch_devise_compte_frais"
          ),
        Seq("ch_compte_rapprochement","ch_code_agence"),
        "left",
        "j2"
      )
      .transform(df=>getClientInfos(initTables)(df))
      .withColumn("prc1",concat(col("ch_code_agence"),col("ch_numero_dossier_j1")))

  }


}

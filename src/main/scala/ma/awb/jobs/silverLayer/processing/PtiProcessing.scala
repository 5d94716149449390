/*
 * Builds the PTI silver-layer view by left-joining accounting movements to PTI dossiers, the
 * rapprochement account and the exigible account, then adds client data through getClientInfos and
 * two derived columns. Each joinRename call gets a suffix, and later steps read right-side columns
 * under that suffix, such as ch_numero_dossier_j1 and ch_compte_fusion_j2bis. Every movement row
 * is kept, and unmatched lookups leave nulls.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.dto.{InitUfFlux,ModuleFlux}
import ma.awb.utils.ExtraDataFrameOperations.DFWithExtraOperations
import ma.awb.utils.Litterals._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object PtiProcessing extends ModuleSLProcessing {
  override val moduleMap: ModuleBaseMap = extractedStructuresMap("PTI")

  /**
   * The third join keys on _j1 names, so the left side must already hold
   * ch_compte_exigible_apres_encaissement_j1 and ch_code_devise_j1. prc1 is "NON" for a null or
   * empty ch_compte_fusion_j2bis and "OUI" otherwise.
   */
  override def process(moduleTables: ModuleFlux, initTables: InitUfFlux): DataFrame ={
    // Only the third join matches on currency. The rapprochement lookup keys on account and agency
    // alone, so an account with several ch_devise_compte_frais rows repeats the movement once per
    // row. prc2 joins agency and dossier number, so 001 and 456 give 001456, and it is null when
    // no dossier matched.
    moduleTables.moduleMvtComptableTable
      .joinRename(
        moduleTables.moduleTable
          .filter(col("ch_type_dossier").===("PTI"))
          .withColumn("jkey1",concat(col("ch_type_remdoc"),col("ch_numero_dossier")))
          .withColumnRenamed("jkey1","ch_reference_dossier"),
        Seq("ch_code_agence","ch_reference_dossier"),
        "left",
        "j1"
      )
      .joinRename(
        initTables.compteTable
          .withColumnRenamed("ch_numero_compte","ch_compte_rapprochement")
          .withColumnRenamed("ch_devise_compte_frais","ch_code_devise")
          .select(
            "ch_compte_rapprochement",
            "ch_chapitre_comptable",
            "ch_code_client",
            "ch_code_devise",
            "ch_code_agence"
          ),
        Seq("ch_compte_rapprochement","ch_code_agence"),
        "left",
        "j2"
      )
      .joinRename(
        initTables.compteTable
          .withColumnRenamed("ch_numero_compte","ch_compte_exigible_apres_encaissement_j1")
          .withColumnRenamed("ch_devise_compte_frais","ch_code_devise_j1")
          .select(
            "ch_compte_exigible_apres_encaissement_j1",
            "ch_chapitre_comptable",
            "ch_compte_fusion",
            "ch_code_agence",
            "ch_code_devise_j1"
          ),
        Seq("ch_compte_exigible_apres_encaissement_j1","ch_code_agence","ch_code_devise_j1"),
        "left",
        "j2bis"
      )
      .transform(df =>getClientInfos(initTables)(df))
      .withColumn("prc1",
        when(col("ch_compte_fusion_j2bis").isNull || col("ch_compte_fusion_j2bis").===(""),"NON")
          .otherwise("OUI")
      )
      .withColumn("prc2",concat(col("ch_code_agence"),col("ch_numero_dossier_j1")))
  }

}

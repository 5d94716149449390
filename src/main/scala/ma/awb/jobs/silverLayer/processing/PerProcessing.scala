/*
 * Builds the PER silver-layer DataFrame from accounting movements. Each movement is matched to its
 * dossier by agency and a reference made from transfer type plus dossier number. It is then
 * matched to the account table twice, once on the reconciliation account and once on the
 * ordering-party account, each within the same agency. Client details are added next, and finally
 * a prc1 key.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.dto.{InitUfFlux,ModuleFlux}
import ma.awb.utils.ExtraDataFrameOperations.DFWithExtraOperations
import ma.awb.utils.Litterals._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object PerProcessing extends ModuleSLProcessing {
  /**
   * Structure map looked up under the "PER" key.
   */
  override val moduleMap: ModuleBaseMap = extractedStructuresMap("PER")

  /**
   * Spark's concat yields null if any input is null, so a dossier missing its transfer type gets a
   * null reference and never matches. Likewise, an unmatched movement gets a null prc1.
   */
  override def process(moduleTables: ModuleFlux, initTables: InitUfFlux): DataFrame ={
    // Each step is a left join, so every accounting movement is kept even when no dossier or
    // account matches. Duplicate account rows for one key multiply the movement rows.
    moduleTables.moduleMvtComptableTable
      .joinRename(
        moduleTables.moduleTable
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
      .joinRename(
        initTables.compteTable
          .withColumnRenamed("ch_numero_compte","ch_compte_donneur_ordre_j1")
          .select(
            "ch_compte_donneur_ordre_j1",
            "ch_code_agence",
            "ch_chapitre_comptable",
            "ch_devise_compte_frais"
          ),
        Seq("ch_compte_donneur_ordre_j1","ch_code_agence"),
        "left",
        "j3"
      )
      .transform(df=>getClientInfos(initTables)(df))
      .withColumn("prc1",concat(col("ch_code_agence"),col("ch_numero_dossier_j1")))
  }

}

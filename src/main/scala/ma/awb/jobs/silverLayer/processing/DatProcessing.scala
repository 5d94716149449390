/*
 * Builds the DAT silver-layer dataset. Module movements are left-joined to their dossier in the
 * module table (j1). They are then joined to the account table twice: once for the dossier's
 * current account (j2) and once for its deposit account (j2bis), each matched on number, agency
 * and currency. Client data is then added, followed by three derived codes.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.dto.{InitUfFlux, ModuleFlux}
import ma.awb.utils.ExtraDataFrameOperations.DFWithExtraOperations
import ma.awb.utils.Litterals.extractedStructuresMap
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object DatProcessing extends ModuleSLProcessing {
  override val moduleMap: ModuleBaseMap = extractedStructuresMap("DAT")

  /**
   * prc2 is "09" only when ch_interets_precomptes_j1 equals "O". A null flag, as on unmatched
   * rows, also gives "01". prc3 is "F" only for INTDAT. prc1 is "NON" when the deposit account has
   * no fusion account, whether null or empty.
   */
  override def process(moduleTables: ModuleFlux, initTables: InitUfFlux): DataFrame = moduleTables.moduleMvtComptableTable
    .joinRename(moduleTables.moduleTable
      .withColumnRenamed("ch_numero_dossier","ch_reference_dossier"),
      Seq("ch_code_agence", "ch_reference_dossier"), "left", "j1")

    .joinRename(initTables.compteTable
      .withColumnRenamed("ch_numero_compte","ch_compte_courant_j1")
      .withColumnRenamed("ch_devise_compte_frais","ch_code_devise_j1")
      .select("ch_compte_courant_j1", "ch_code_devise_j1", "ch_code_agence",  "ch_chapitre_comptable", "ch_code_client"),
      Seq("ch_compte_courant_j1", "ch_code_agence", "ch_code_devise_j1"), "left", "j2")

    .joinRename(initTables.compteTable
      .withColumnRenamed("ch_numero_compte","ch_compte_depot_j1")
      .withColumnRenamed("ch_devise_compte_frais","ch_devise_depot_j1")
      .select("ch_compte_depot_j1", "ch_devise_depot_j1", "ch_code_agence", "ch_chapitre_comptable", "ch_compte_fusion"),
      Seq("ch_compte_depot_j1", "ch_code_agence", "ch_devise_depot_j1"), "left", "j2bis")

    .transform(df => getClientInfos(initTables)(df))

    .withColumn("prc1", when(col("ch_compte_fusion_j2bis").isNull || col("ch_compte_fusion_j2bis") === "", "NON").otherwise("OUI"))
    .withColumn("prc2", when(col("ch_interets_precomptes_j1")==="O", "09").otherwise("01"))
    .withColumn("prc3", when(col("ch_nature_de_la_transaction")==="INTDAT", "F").otherwise("M"))
}

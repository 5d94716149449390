/*
 * Builds the DOE silver-layer dataset. It matches module movements to their dossier, then to the
 * dossier's account, adds client data and derives prc1.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.dto.{InitUfFlux, ModuleFlux}
import ma.awb.utils.ExtraDataFrameOperations.DFWithExtraOperations
import ma.awb.utils.Litterals.extractedStructuresMap
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object DoeProcessing extends ModuleSLProcessing {
  override val moduleMap: ModuleBaseMap = extractedStructuresMap("DOE")

  /**
   * The dossier key is type plus number, so type "A" with number "123" matches reference "A123".
   * prc1 joins the agency and j1 dossier number, and it is null for movements without a dossier.
   */
  override def process(moduleTables: ModuleFlux, initTables: InitUfFlux) = moduleTables.moduleMvtComptableTable
    .joinRename(moduleTables.moduleTable
      .withColumn("jkey1", concat(col("ch_type_dossier"), col("ch_numero_dossier"))).withColumnRenamed("jkey1", "ch_reference_dossier"),
      Seq("ch_code_agence", "ch_reference_dossier"), "left", "j1")

    .joinRename(initTables.compteTable
      .withColumnRenamed("ch_numero_compte", "ch_numero__compte_j1")
      .withColumnRenamed("ch_devise_compte_frais", "ch_devise_compte_j1")
      .select("ch_numero__compte_j1", "ch_chapitre_comptable", "ch_code_client", "ch_devise_compte_j1", "ch_code_agence"),
      Seq("ch_numero__compte_j1", "ch_code_agence", "ch_devise_compte_j1"), "left", "j2")

    .transform(df =>getClientInfos(initTables)(df))
    .withColumn("prc1", concat(col("ch_code_agence"), col("ch_numero_dossier_j1")))
}

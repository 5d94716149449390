/*
 * Builds the DOI silver-layer dataset by left-joining accounting movements to the module's dossier
 * table and then to account data, enriching the result through getClientInfos and adding a prc1
 * key. The dossier join matches on agency plus a reference built from dossier type and number; the
 * account join matches on account, agency and currency.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.dto.{InitUfFlux, ModuleFlux}
import ma.awb.utils.ExtraDataFrameOperations.DFWithExtraOperations
import ma.awb.utils.Litterals.extractedStructuresMap
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, concat}

object DoiProcessing extends ModuleSLProcessing {
  override val moduleMap: ModuleBaseMap = extractedStructuresMap("DOI")

  override def process(moduleTables: ModuleFlux, initTables: InitUfFlux): DataFrame = {
    moduleTables.moduleMvtComptableTable
      .joinRename(
        moduleTables.moduleTable
          .withColumn("jkey1", concat(col("ch_type_dossier"), col("ch_numero_dossier")))
          .withColumnRenamed("jkey1", "ch_reference_dossier"),
        List("ch_code_agence","ch_reference_dossier"),"left","j1"
      )
      .joinRename(
        initTables.compteTable
          .withColumnRenamed("ch_numero_compte", "ch_numero__compte_j1")
          .withColumnRenamed("ch_devise_compte_frais", "ch_devise_compte_j1")
          .select("ch_numero__compte_j1", "ch_chapitre_comptable", "ch_code_client","ch_devise_compte_j1","ch_code_agence"),
        List("ch_numero__compte_j1","ch_code_agence","ch_devise_compte_j1"),"left","j2"
      )
      .transform(getClientInfos(initTables))
      .withColumn("prc1",concat(col("ch_code_agence"),col("ch_numero_dossier_j1")))
  }
}

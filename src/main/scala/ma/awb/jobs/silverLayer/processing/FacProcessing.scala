/*
 * Builds the FAC silver-layer dataset from movements of nature FACSMP or FACSER. Each movement is
 * matched to a FAC ledger movement by a key of account, piece, lettering reference and accounting
 * date, which supplies its dossier reference. That reference then joins the module's subscription
 * table, followed by account data and getClientInfos.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.dto.{InitUfFlux, ModuleFlux}
import ma.awb.utils.ExtraDataFrameOperations.DFWithExtraOperations
import ma.awb.utils.Litterals.extractedStructuresMap
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, concat}

object FacProcessing extends ModuleSLProcessing {
  override val moduleMap: ModuleBaseMap = extractedStructuresMap("FAC")

  override def process(moduleTables: ModuleFlux, initTables: InitUfFlux): DataFrame = {
    moduleTables.moduleMvtComptableTable
      .filter(col("ch_nature_de_la_transaction") === "FACSMP" || col("ch_nature_de_la_transaction") === "FACSER")
      .withColumn("jkey1", concat(
        col("ch_compte_rapprochement"),
        col("ch_piece_comptable"),
        col("ch_reference_lettrage"),
        col("dt_comptable")
        )
      )
      .joinRename(
        initTables.mvtComptableTable
          .filter(col("ch_code_module")==="FAC")
          .withColumn("jkey1", concat(
            col("ch_numero_compte"),
            col("ch_piece_comptable"),
            col("ch_reference_lettrage"),
            col("dt_comptable"))
          )
          .select("jkey1", "ch_numero_compte", "ch_code_agence", "ch_code_devise", "ch_reference_dossier")
          .join(
            moduleTables.accountTargetList, List("ch_numero_compte", "ch_code_agence", "ch_code_devise"),"leftanti"
          )
          .select("jkey1","ch_reference_dossier"),
        List("jkey1"), "left", "jC"

      )

      .joinRename(
        moduleTables.moduleTable.withColumnRenamed("ch_reference_souscription", "ch_reference_dossier_jC"),
        List("ch_reference_dossier_jC"), "left", "j1"
      )
      .joinRename(
        initTables.compteTable.withColumnRenamed("ch_numero_compte", "ch_compte_rapprochement")
          .select("ch_compte_rapprochement", "ch_devise_compte_frais", "ch_code_agence", "ch_code_client", "ch_chapitre_comptable"),
        List("ch_compte_rapprochement","ch_code_agence"),"left","j2"
      )
      .transform(getClientInfos(initTables))
  }
}

/*
 * Enriches ASS module movements with their subscription record and the account's chapter and
 * client, then adds client details through getClientInfos; the joins are left, so every movement
 * row is kept.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.dto.InitUfFlux
import ma.awb.jobs.silverLayer.dto.ModuleFlux
import ma.awb.utils.ExtraDataFrameOperations.DFWithExtraOperations
import ma.awb.utils.Litterals
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame

object AssProcessing extends ModuleSLProcessing {
  override val moduleMap: ModuleBaseMap = Litterals.extractedStructuresMap("ASS")
  override def process(moduleTables: ModuleFlux, initTables: InitUfFlux): DataFrame = {

    // Spark substring is 1-based and takes a length. The movement key is therefore the agency plus
    // characters 2 to 15 of the dossier reference, and the module key is characters 4 to 8 plus 12
    // to 25 of the subscription reference.
    moduleTables.moduleMvtComptableTable
      .withColumn("jkey1", concat(col("ch_code_agence"), substring(col("ch_reference_dossier"), 2, 14)))
      .joinRename(
        moduleTables.moduleTable
          .withColumn("jkey1", concat(
            substring(col("ch_reference_la_souscription"), 4, 5),
            substring(col("ch_reference_la_souscription"), 12, 14))),
        Seq("jkey1"), "left", "j1"
      )
      .joinRename(
        initTables.compteTable
          .withColumnRenamed("ch_devise_compte_frais", "ch_code_devise")
          .withColumnRenamed("ch_numero_compte", "ch_compte_rapprochement")
          .select(
            "ch_compte_rapprochement",
            "ch_code_devise",
            "ch_code_agence",
            "ch_code_client",
            "ch_chapitre_comptable"),
        Seq("ch_compte_rapprochement", "ch_code_agence", "ch_code_devise"), "left", "j2"
      )
      .transform(getClientInfos(initTables))
  }
}

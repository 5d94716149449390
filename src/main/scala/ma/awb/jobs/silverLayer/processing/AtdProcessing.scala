/*
 * Builds ATD module rows by left-joining each accounting movement to its account record, then
 * adding client details through getClientInfos.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.dao.HiveIO
import ma.awb.jobs.silverLayer.dto.{InitUfFlux, ModuleFlux}
import ma.awb.utils.ExtraDataFrameOperations.DFWithExtraOperations
import ma.awb.utils.Litterals
import org.apache.spark.sql.DataFrame

import java.time.LocalDate

object AtdProcessing extends ModuleSLProcessing {
  override val moduleMap: ModuleBaseMap = Litterals.extractedStructuresMap("ATD")

  /**
   * Builds a plain ModuleFlux with moduleCode passed on and the final flag set to true; process
   * reads only its moduleMvtComptableTable.
   */
  override def getModuleFlux(initTables: InitUfFlux,
                             dao: HiveIO,
                             moduleCode: String,
                             filiale: String,
                             dateArrete: LocalDate
                            ): ModuleFlux = new ModuleFlux(dao, initTables, moduleCode, filiale, dateArrete, true)

  override def process(moduleTables: ModuleFlux, initTables: InitUfFlux): DataFrame =
    // The account table's agency column is renamed to ch_code_agence_destinatrice_inter_agences,
    // so accounts are matched on that movement column instead of ch_code_agence. Movements with no
    // matching account keep null chapter and client values.
    moduleTables.moduleMvtComptableTable
      .joinRename(
        initTables.compteTable
          .withColumnRenamed("ch_devise_compte_frais", "ch_code_devise")
          .withColumnRenamed("ch_numero_compte", "ch_compte_rapprochement")
          .withColumnRenamed("ch_code_agence", "ch_code_agence_destinatrice_inter_agences")
          .select(
            "ch_compte_rapprochement",
            "ch_chapitre_comptable",
            "ch_code_client",
            "ch_code_devise",
            "ch_code_agence_destinatrice_inter_agences"),
        Seq("ch_compte_rapprochement", "ch_code_agence_destinatrice_inter_agences", "ch_code_devise"), "left", "j2"
      )
      .transform(getClientInfos(initTables))

}

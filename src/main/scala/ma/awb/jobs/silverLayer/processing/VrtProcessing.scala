/*
 * Adds account and client details to the VRT module's accounting movements. Each movement is
 * left-joined to the account table on reconciliation account, agency and currency, and then goes
 * through getClientInfos. The module flux is built by an override that passes true as its final
 * argument.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.dao.HiveIO
import ma.awb.jobs.silverLayer.dto.{InitUfFlux, ModuleFlux}
import ma.awb.utils.ExtraDataFrameOperations._
import ma.awb.utils.Litterals.extractedStructuresMap
import org.apache.spark.sql.DataFrame

import java.time.LocalDate

object VrtProcessing extends ModuleSLProcessing {
  override val moduleMap: ModuleBaseMap = extractedStructuresMap("VRT")

  /*
   * 1- add connection with compte
   * 2- add join with client
   */

  override def getModuleFlux(initTables: InitUfFlux, dao: HiveIO, moduleCode: String, filiale: String, dateArrete: LocalDate) = {
    new ModuleFlux(dao, initTables, moduleCode, filiale, dateArrete, true)
  }

  override def process(moduleTables: ModuleFlux, initTables: InitUfFlux): DataFrame = {
    // Because this is a left join, a movement with no matching account keeps null account columns.
    // Renaming ch_devise_compte_frais to ch_code_devise lets the account currency join with the
    // movement's currency.
    moduleTables.moduleMvtComptableTable
      .joinRename(initTables.compteTable
        .withColumnRenamed("ch_devise_compte_frais", "ch_code_devise")
        .withColumnRenamed("ch_numero_compte", "ch_compte_rapprochement")
        .select(
          "ch_compte_rapprochement",
          "ch_chapitre_comptable",
          "ch_code_client",
          "ch_code_agence",
          "ch_code_devise"
        )
        , Seq("ch_compte_rapprochement",
          "ch_code_agence",
          "ch_code_devise"
        ), "left", "j2")
      .transform(getClientInfos(initTables))
  }
}

/*
 * Adds account and client details to the SPF module's accounting movements. Each movement is
 * left-joined to the account table, and the result then goes through the shared getClientInfos
 * step. The module flux is built by an override that passes true as its final argument.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.dao.HiveIO
import ma.awb.jobs.silverLayer.dto.{InitUfFlux, ModuleFlux}
import ma.awb.utils.ExtraDataFrameOperations._
import ma.awb.utils.Litterals.extractedStructuresMap
import org.apache.spark.sql.DataFrame

import java.time.LocalDate

object SpfProcessing extends ModuleSLProcessing {
  override val moduleMap: ModuleBaseMap = extractedStructuresMap("SPF")

  override def getModuleFlux(initTables: InitUfFlux, dao: HiveIO, moduleCode: String, filiale: String, dateArrete: LocalDate) = {
    new ModuleFlux(dao, initTables, moduleCode, filiale, dateArrete, true)
  }

  override def process(moduleTables: ModuleFlux, initTables: InitUfFlux): DataFrame = {
    // The left join keeps every movement, and a movement with no matching account gets null
    // account columns. The account's ch_devise_compte_frais is renamed to ch_code_devise so that
    // it joins as the third key, next to account and agency.
    moduleTables.moduleMvtComptableTable
      .joinRename(
        initTables.compteTable
          .withColumnRenamed("ch_devise_compte_frais", "ch_code_devise")
          .withColumnRenamed("ch_numero_compte", "ch_compte_rapprochement")
          .select(
            "ch_compte_rapprochement",
            "ch_chapitre_comptable",
            "ch_code_client",
            "ch_code_devise",
            "ch_code_agence",
          )
        , Seq("ch_compte_rapprochement",
          "ch_code_agence",
          "ch_code_devise"),
        "left", "j2")
      .transform(getClientInfos(initTables))
  }
}

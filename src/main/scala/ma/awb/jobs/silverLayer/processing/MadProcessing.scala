/*
 * Builds the MAD silver-layer dataset from accounting movements alone. getModuleFlux is overridden
 * to request a ModuleFlux with noModuleTable set, and process left-joins the movements to account
 * data on settlement account, agency and currency before getClientInfos adds client information.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.dao.HiveIO
import ma.awb.jobs.silverLayer.dto.{InitUfFlux, ModuleFlux}
import ma.awb.utils.Litterals.extractedStructuresMap
import org.apache.spark.sql.DataFrame
import ma.awb.utils.ExtraDataFrameOperations.DFWithExtraOperations

import java.time.LocalDate

object MadProcessing extends ModuleSLProcessing{
  override val moduleMap: ModuleBaseMap = extractedStructuresMap("MAD")

  override def getModuleFlux(
                              initTables: InitUfFlux, dao: HiveIO,
                              moduleCode: String, filiale: String, dateArrete: LocalDate
                            ): ModuleFlux =
    new ModuleFlux(dao, initTables, moduleCode, filiale, dateArrete, noModuleTable = true)

  override def process(moduleTables: ModuleFlux, initTables: InitUfFlux): DataFrame = {
    moduleTables.moduleMvtComptableTable
      .joinRename(
        initTables.compteTable
          .withColumnRenamed("ch_devise_compte_frais", "ch_code_devise")
          .withColumnRenamed("ch_numero_compte", "ch_compte_rapprochement")
          .select(
            "ch_compte_rapprochement", "ch_chapitre_comptable", "ch_code_client",
            "ch_code_devise", "ch_code_agence"
          ),
        List("ch_compte_rapprochement", "ch_code_agence", "ch_code_devise"),
        "left", "j2"
      )
      .transform(getClientInfos(initTables))
  }
}

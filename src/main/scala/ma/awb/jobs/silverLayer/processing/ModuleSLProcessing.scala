/*
 * Drives one module's silver-layer build. run loads the module tables and lets the subclass's
 * process join and derive columns. It then fills each mapped column that process did not create,
 * and selects each map's keys into its own DataFrame.
 */
package ma.awb.jobs.silverLayer.processing

import java.time.LocalDate

import ma.awb.dao.HiveIO
import ma.awb.jobs.silverLayer.dto.{InitUfFlux, ModuleFlux}
import ma.awb.utils.ExtraDataFrameOperations._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{Column, DataFrame}

import scala.collection.immutable.ListMap

abstract class ModuleSLProcessing {

  val moduleMap: ModuleBaseMap

  def run(initTables: InitUfFlux, dao: HiveIO, moduleCode: String, filiale: String, dateArrete: LocalDate): Map[String, DataFrame] = {

    val moduleTables = getModuleFlux(initTables, dao, moduleCode, filiale, dateArrete)

    var moduleCompleteData = process(moduleTables, initTables)

    // Calcul des colonnes manquantes (non communes) par DataFrame
    moduleCompleteData = computeMapColumns(moduleCompleteData, moduleMap.contratMap)
    // Existing columns are never replaced, so a column from process or from contratMap wins over
    // an evenement entry of the same name.
    moduleCompleteData = computeMapColumns(moduleCompleteData, moduleMap.evenementMap)
    // Extraire Map(table -> df)
    Map("contrat" -> extractMapData(moduleCompleteData, moduleMap.contratMap).distinct(),
      "evenement" -> extractMapData(moduleCompleteData, moduleMap.evenementMap))
  }

  def getModuleFlux(initTables: InitUfFlux, dao: HiveIO, moduleCode: String, filiale: String, dateArrete: LocalDate) : ModuleFlux = {
    new ModuleFlux(dao, initTables, moduleCode, filiale, dateArrete)
  }

  /**
   * Throws NotImplementedError unless a module overrides it.
   */
  def process(moduleTables : ModuleFlux, initTables: InitUfFlux) : DataFrame = ???

  def computeMapColumns(completeData: DataFrame, moduleFluxMap: ListMap[String, Column]): DataFrame =
    moduleFluxMap.foldLeft(completeData)(
      (data, columnMapping) =>{
        if(!data.columns.contains(columnMapping._1))
          data.withColumn(columnMapping._1, columnMapping._2)
        else data
      })

  /**
   * Needs a ch_code_client_j2 column, so it must follow a j2-suffixed join that brings
   * ch_code_client. It chains client, segment and profile lookups through their jX-suffixed keys.
   * type_ctp1 is "03" when the client code is null or empty, otherwise type_ctp_jZ.
   */
  def getClientInfos( initTables: InitUfFlux)(df: DataFrame): DataFrame = df
        .joinRename(
          initTables.clientTable
            .withColumnRenamed("ch_code_client", "ch_code_client_j2"),
          Seq("ch_code_client_j2"), "left", "jX"
        )
        .joinRename(
          initTables.segmTable
            .withColumnRenamed("ch_code_segment", "ch_code_segmentation_jX"),
          Seq("ch_code_segmentation_jX"), "left", "jY"
        )
        .joinRename(
          initTables.typeCpt
            .withColumnRenamed("cd_profil", "ch_code_profil_jX"),
          Seq("ch_code_profil_jX"), "left", "jZ"
        )
        .withColumn("type_ctp1", when(col("ch_code_client_j2").isNull ||
          col("ch_code_client_j2") === "", "03").otherwise(col("type_ctp_jZ")))

  /**
   * Output columns follow the ListMap's insertion order.
   */
  def extractMapData(completeData: DataFrame, map: ListMap[String, Column]): DataFrame =
    completeData
      .select(map.keys.toList map col: _*)

}

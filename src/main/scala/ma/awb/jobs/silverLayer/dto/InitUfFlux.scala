/*
 * Loads the shared source tables for one filiale and closing date once, so each ModuleFlux built
 * from this instance reuses the same DataFrames. Most loads filter on filiale and on a partition
 * or accounting date derived from dateArrete. The month bounds computed first feed the movement
 * and exchange-rate filters.
 */
package ma.awb.jobs.silverLayer.dto

import ma.awb.dao.HiveIO
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

import ma.awb.utils.DateUtils.firstDayOfPreviousMonth
import ma.awb.utils.Litterals._
import ma.awb.utils.ModulesTableMaps._
import org.apache.spark.sql.DataFrame

class InitUfFlux(dao:HiveIO,
                 filiale:String,
                 dateArrete:LocalDate) {
  /**
   * Month bounds of dateArrete, used for the movement window.
   */
  val firstDayofMonthDate = dateArrete.`with`(TemporalAdjusters.firstDayOfMonth())
  val lastDayofMonthDate = dateArrete.`with`(TemporalAdjusters.lastDayOfMonth())
  val firstDayOfpreviousMonth = firstDayOfPreviousMonth(firstDayofMonthDate)

  /**
   * Account and client data are read as the single snapshot whose partition_date equals
   * dateArrete.
   */
  val compteTable:DataFrame = dao.loadTableWithFilter(commonDataSource(compte_ds),
    commonDsTablesMap(compte_ds)," partition_date = CAST('"+ dateArrete +"' AS DATE) and filiale = \""+ filiale +"\" ")
  val clientTable:DataFrame = dao.loadTableWithFilter(commonDataSource(client_ds),
                                                        commonDsTablesMap(client_ds)," partition_date = CAST('"+ dateArrete +"' AS DATE) and filiale = \""+ filiale +"\" ")
  /**
   * Segmentation is filtered on filiale only, so all of its partitions are read.
   */
  val segmTable:DataFrame = dao.loadTableWithFilter(commonDataSource(segmentation_ds),
    commonDsTablesMap(segmentation_ds),"filiale=\""+ filiale +"\" ")
  /**
   * Keeps movements whose accounting date falls in dateArrete's month. The partition_date
   * condition is passed as a separate argument, with its lower bound taken from
   * firstDayOfPreviousMonth.
   */
  val mvtComptableTable:DataFrame = dao.loadTableWithFilter(commonDataSource(mvtComptable_ds),
                                                        commonDsTablesMap(mvtComptable_ds),
                                                            "filiale=\""+ filiale +"\" and dt_comptable<=CAST('"+ lastDayofMonthDate +"' AS DATE) and dt_comptable>=CAST('"+ firstDayofMonthDate +"' AS DATE)",
                                                        "partition_date >= CAST('"+ firstDayOfpreviousMonth +"' AS DATE)" )
  /**
   * Contract-type reference data is loaded with no filter.
   */
  val typeCpt:DataFrame = dao.loadTable(commonDataSource(typeCtp_ds), commonDsTablesMap(typeCtp_ds))
  /**
   * Rates from the first of the month up to dateArrete inclusive. The month start is built by
   * taking the yyyy-MM prefix of the ISO date and appending -01, so yyyy-MM-dd becomes yyyy-MM-01.
   */
  val tauxChangeTable:DataFrame = dao.loadTableWithFilter(commonDataSource(tauxChange_ds),
                                                            commonDsTablesMap(tauxChange_ds)
                                                            , " partition_date between CAST(CONCAT(SUBSTR('" + dateArrete + "', 1, 7), '-01') AS DATE) and CAST('"+ dateArrete +"' AS DATE) and filiale = \""+ filiale +"\" ")

}

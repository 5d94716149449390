/*
 * Builds the ARR (arrêtés) module's inputs by reusing the ModuleFlux setup and then replacing its
 * movement and module tables. The superclass constructor runs first and fills accountTargetList,
 * moduleMvtComptableTable and moduleTable. This body then reassigns the last two with ARR-specific
 * filters: movements are selected by operation code over a wider date window, and the module table
 * is selected by month and year columns. typeContrat adds a per-filiale configuration table.
 */
package ma.awb.jobs.silverLayer.dto

import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

import org.apache.spark.sql.functions.{col, concat, lit, when}
import ma.awb.dao.HiveIO
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.StringType
import ma.awb.utils.{Litterals, ModulesTableMaps}

class ArrModuleFlux(dao:HiveIO,
                    initStage:InitUfFlux,
                    filiale:String,
                    dateArrete:LocalDate
                   ) extends ModuleFlux(dao, initStage,"ARR",filiale,dateArrete){

  /**
   * Operation codes that mark ARR movements; they replace the superclass filter on ch_code_module.
   */
  val arrtCdOpList: Seq[String] = List("001", "002", "003")
  // Lower bound is the last day of the previous month
  val firstDayofMonthDate:LocalDate = dateArrete.minusMonths(1).`with`(TemporalAdjusters.lastDayOfMonth())
  /**
   * For a closing day in March, the window runs from the last day of February through the last day
   * of March, both inclusive.
   */
  val lastDayofMonthDate:LocalDate = dateArrete.`with`(TemporalAdjusters.lastDayOfMonth())
  // Reads movements straight from the common source rather than initStage.mvtComptableTable, whose
  // window starts on the first of the month. It then repeats the superclass pipeline so downstream
  // code sees the same columns. That pipeline inner-joins to the target accounts, left-joins the
  // day's exchange rate, and derives cours_dev and the signed amount string.
  moduleMvtComptableTable = dao.loadTableWithFilter(Litterals.commonDataSource(Litterals.mvtComptable_ds),
    ModulesTableMaps.commonDsTablesMap(Litterals.mvtComptable_ds),
    "filiale= \""+ filiale +"\" and dt_comptable<=CAST('"+ lastDayofMonthDate +"' AS DATE) and dt_comptable>=CAST('"+ firstDayofMonthDate +"' AS DATE)")
    .filter(col("ch_code_operation").isin(arrtCdOpList :_*))
    .join(
    accountTargetList,Seq("ch_numero_compte","ch_code_agence","ch_code_devise"),"inner"
  )
    .withColumnRenamed("ch_chapitre_comptable","ch_chapitre_comptable_pp")
    .join(
      initStage.tauxChangeTable
        .withColumnRenamed("date_arrete","dt_comptable")
        .withColumnRenamed("ch_code_devise","ch_code_la_devise_origine_la_transaction")
      ,Seq("dt_comptable","ch_code_la_devise_origine_la_transaction"),"left"
    )
    .withColumn("cours_dev",when(col("ch_code_la_devise_origine_la_transaction").isNotNull && col("ch_code_la_devise_origine_la_transaction") =!= "", (col("dc_cours_vente") + col("dc_cours_achat")) / 2).otherwise(lit("1")))
    .withColumn("montant_signe",when(col("ch_sens_mvt") === "D", concat(lit("-"), col("dc_montant_mvt").cast(StringType))).otherwise(concat(lit("+"), col("dc_montant_mvt").cast(StringType))))

  // The ARR module table is matched on its month and year columns instead of the date_arrete
  // timestamp used by the superclass.
  moduleTable = dao.loadTableWithFilter(Litterals.moduleDataSource("ARR"),
    ModulesTableMaps.ModuleTablesMap("ARR"),
    "dc_mois_arretes=MONTH(CAST('"+ dateArrete +"' AS DATE)) and dc_annee_arrete=YEAR(CAST('"+  dateArrete +"' AS DATE)) and filiale = \""+ filiale +"\" ")
  /**
   * Loads every column of the ARR contract-type configuration, filtered only on filiale.
   */
  val typeContrat: DataFrame = dao.loadTableWithFilter(Litterals.arrNaturePpTypeCtr_confds,"*", " filiale = \""+ filiale +"\"  ")
}

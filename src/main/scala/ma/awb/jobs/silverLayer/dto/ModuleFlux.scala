/*
 * Prepares one module's accounting movements and module table from the shared InitUfFlux data. It
 * first selects the target accounts for the filiale. It then keeps the module's movements on those
 * accounts, attaches the exchange rate for each movement's day and currency, and derives a mid
 * rate and a signed amount. The fields are vars so that subclasses can replace them after this
 * constructor has run.
 */
package ma.awb.jobs.silverLayer.dto

import java.time.LocalDate

import org.apache.spark.sql.functions.{col, concat, lit, trim, when}
import ma.awb.dao.HiveIO
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.StringType
import ma.awb.utils.{Litterals, ModulesTableMaps}

class ModuleFlux(dao:HiveIO,
                 initStage:InitUfFlux,
                 moduleName:String,
                 filiale:String,
                 dateArrete:LocalDate,
                 noModuleTable:Boolean=false
                 ) {

  /**
   * Keeps accounts whose trimmed chapter is listed for the filiale. The fee currency is renamed to
   * ch_code_devise so it matches the movement join key.
   */
  var accountTargetList:DataFrame = initStage.compteTable.filter(
    trim(col("ch_chapitre_comptable")).isin(Litterals.targetChCmptMap(filiale):_*)
  ).withColumnRenamed("ch_devise_compte_frais","ch_code_devise").select("ch_numero_compte" , "ch_code_agence", "ch_code_devise", "ch_chapitre_comptable")

  /**
   * The inner join drops movements on non-target accounts. Renaming the rate table's date_arrete
   * to dt_comptable matches each movement to its own day's rate. The left join keeps movements
   * that have no rate row. With a non-empty currency but no matching rate, cours_dev is null. With
   * a null or empty currency, cours_dev is 1. Any ch_sens_mvt other than D, including null, yields
   * a + prefix.
   */
  var moduleMvtComptableTable:DataFrame = initStage.mvtComptableTable.filter(col("ch_code_module") === moduleName).join(
    accountTargetList,Seq("ch_numero_compte","ch_code_agence","ch_code_devise"),"inner"
  )
    .withColumnRenamed("ch_chapitre_comptable","ch_chapitre_comptable_pp")
    .join(
      initStage.tauxChangeTable
          .withColumnRenamed("date_arrete","dt_comptable")
          .withColumnRenamed("ch_code_devise","ch_code_la_devise_origine_la_transaction")
      ,Seq("dt_comptable","ch_code_la_devise_origine_la_transaction"),"left"
    )
    .withColumn("cours_dev",when(col("ch_code_la_devise_origine_la_transaction").isNotNull && col("ch_code_la_devise_origine_la_transaction") =!= "", (col("dc_cours_vente") + col("dc_cours_achat")) / 2)
                          .otherwise(lit("1")))
  .withColumn("montant_signe",when(col("ch_sens_mvt") === "D", concat(lit("-"), col("dc_montant_mvt").cast(StringType)))
                            .otherwise(concat(lit("+"), col("dc_montant_mvt").cast(StringType)))
  )

  /**
   * Stays an empty DataFrame when noModuleTable is true.
   */
  var moduleTable:DataFrame =dao._spark.emptyDataFrame
  if(!noModuleTable){
     // The closing date is cast to a timestamp at midnight, so only rows stamped exactly then
     // match.
     moduleTable = dao.loadTableWithFilter(Litterals.moduleDataSource(moduleName),
                                            ModulesTableMaps.ModuleTablesMap(moduleName),
                          "date_arrete=CAST('"+ dateArrete +"' AS TIMESTAMP) and filiale= \""+ filiale +"\" ")
  }
}

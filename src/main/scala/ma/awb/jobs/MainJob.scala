/*
 * Runs the batch pipeline on one Hive-enabled Spark session. Config must be read first, because
 * the database names and the closing date come from it. Next the module structures are loaded into
 * Litterals and the silver-layer fluxes are generated. Those fluxes are persisted and passed, with
 * the initial UF and engagement fluxes, to the engine computation, whose result is appended to
 * rentabilite_filiale_contrat_zem. Finally the "evenement" frames of all flux groups are unioned
 * and appended to rentabilite_filiale_evenement_zem.
 */
package ma.awb.jobs
import ma.awb.dao.HiveIO
import ma.awb.jobs.goldLayer.dto.InitEngFlux
import ma.awb.jobs.silverLayer.dto.InitUfFlux
import ma.awb.jobs.goldLayer.EngineProcessingFluxes
import ma.awb.jobs.silverLayer.SLFluxes
import ma.awb.utils.{Config, Litterals, ModuleStructureBuilder}
import org.apache.spark.internal.Logging
import org.apache.spark.sql.SparkSession

object MainJob extends Logging {
  /**
   * The session is built when the object initialises, before the arguments are read, so any later
   * settings go through spark.conf.set.
   */
  val spark = SparkSession
    .builder()
    .config("mapred.input.dir.recursive", "true")
    .config("mapreduce.input.fileinputformat.input.dir.recursive", "true")
    .config("spark.sql.adaptive.enabled", "true")
    .config("spark.sql.adaptive.optimizerEnabled", "true")
    .config("spark.sql.optimizer.dynamicPartitionPruning.enabled", "true")
    .config("spark.sql.adaptive.coalescePartitions.enabled", "true")
    .config("spark.sql.adaptive.advisoryPartitionSizeInBytes", "64MB")
    .config("spark.sql.adaptive.join.enabled", "true")
    .config("spark.sql.adaptive.skewJoin.enabled", "true")
    .appName("MRFA")
    .enableHiveSupport()
    .getOrCreate()
  def main(args: Array[String]) {
    log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>")
    Config.read(args)
    Config()
    spark.conf.set("spark.sql.crossJoin.enabled", "true")
    spark.conf.set("mapreduce.input.fileinputformat.input.dir.recursive", "true")
    // A threshold of -1 turns off automatic broadcast joins.
    spark.conf.set("spark.sql.autoBroadcastJoinThreshold", -1L)
    val dao: HiveIO = new HiveIO(spark, Config.indbName)

    // With this set to false, Hive ORC tables are read and written through the Hive serde instead
    // of Spark's native ORC path.
    dao._spark.sql("set spark.sql.hive.convertMetastoreOrc=false")
    Litterals.extractedStructuresMap=ModuleStructureBuilder.generateStructMap("sl_config")//extracting module(table) specific behaviors
    log.info(s">>>>>>>>>>>>>>>>>>>>EXTRACTED MODULE CONFIGURATIONS\n${Litterals.extractedStructuresMap.keys}")
    println("Date arrete utilisé est : " + Config.dateArrete)

    val processedSLFluxes = SLFluxes.generate(dao);
    // Each DataFrame is persisted because the engine step and the evenement union below both reuse
    // it.
    processedSLFluxes.values.foreach(_.values.foreach(_.persist()))
    val initUfFlux = new InitUfFlux(dao, Litterals.targetFiliale, Config.dateArrete)
    val initEngFlux = new InitEngFlux(dao, Litterals.targetFiliale, Config.dateArrete)
    val engineFluxes = EngineProcessingFluxes.generate(dao,
      processedSLFluxes, initUfFlux, initEngFlux)
    dao.saveIntoHiveTable(engineFluxes, Config.outDbName, "rentabilite_filiale_contrat_zem")

    //Extract the evenement for Consequence computation
    val evenement_unified = processedSLFluxes.values.flatMap(_.get("evenement")).toSeq
      .reduce((a,b) => a.union(b))
    dao.saveIntoHiveTable(evenement_unified, Config.outDbName, "rentabilite_filiale_evenement_zem")
    spark.stop()
  }

}

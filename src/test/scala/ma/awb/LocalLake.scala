package ma.awb

import ma.awb.dao.HiveIO
import stubs.SparkSql
import ma.awb.utils.{Config, Litterals, ModuleStructureBuilder}
import org.apache.spark.sql.SparkSession

import java.io.File

/**
 * The local Spark of the tests (settings in pom.xml) with the stand-in lake of stubs/lake loaded
 * once per JVM, the "local" settings block applied and the module structures read, as MainJob does.
 */
object LocalLake {
  private var loaded = false

  def spark: SparkSession = SparkSession.builder().enableHiveSupport().getOrCreate()

  def dao: HiveIO = synchronized {
    if (!loaded) {
      val scripts = new File("stubs/lake").listFiles().filter(_.getName.endsWith(".sql")).sortBy(_.getName)
      SparkSql.run(spark, scripts.map(f => SparkSql.read(f.getPath)).mkString(";\n"))
      Config.read(Array("local"))
      Config()
      Litterals.extractedStructuresMap = ModuleStructureBuilder.generateStructMap("sl_config")
      loaded = true
    }
    new HiveIO(spark, Config.indbName)
  }
}

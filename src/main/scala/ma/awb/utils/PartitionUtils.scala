/*
 * Reads ORC-backed Hive tables straight from their storage paths instead of through table scans.
 * The table root comes from DESCRIBE FORMATTED and the column schema from DESCRIBE. Partition
 * dates are found by listing directories under filiale=<value> (or under the root for the
 * ingestion tracker) on the default Hadoop FileSystem and parsing their names. The date-based
 * readers first pick dates from those listings, then read only the matching paths. Nothing is
 * cached, so every call reissues the describe queries and listings.
 */
package ma.awb.utils

import org.apache.hadoop.fs.Path
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{DataFrame, SparkSession}

import java.time.LocalDate
import scala.util.Try

/**
  * Cette classe contiendra les differentes fonctions de manipulation des partitions Hive
  */
object PartitionUtils {
  def readMaxPartitionedTable(spark: SparkSession, env: String, table: String, filiale: String, since: LocalDate): DataFrame = {
    // Falls back to since when the filiale directory has no subdirectories, so the path then
    // points at a partition that may not exist.
    val maxDate = getMaxDateArreteFromPartitions(spark, env, table, filiale, since)
    spark.read.schema(inferTableSchema(spark, env, table))
      .option("basePath",        getTablePath(spark, env, table))
      .orc(s"${getTablePath(spark, env, table)}/filiale=$filiale/partition_date=$maxDate")
  }
  def readPartitionedTableByFilialeByDate(spark: SparkSession, env: String, table: String, filiale: String, date: LocalDate): DataFrame = {
    spark.read.schema(inferTableSchema(spark, env, table))
      .option("basePath",        getTablePath(spark, env, table))
      .orc(s"${getTablePath(spark, env, table)}/filiale=$filiale/partition_date=$date")
  }

  def readPartitionedTable(spark: SparkSession, env: String, table: String): DataFrame = {
    spark.read.schema(inferTableSchema(spark, env, table))
      .option("basePath",        getTablePath(spark, env, table))
      .orc(s"${getTablePath(spark, env, table)}")
  }

  def readTableByFilialePartition(spark: SparkSession, env: String, table: String, filiale: String): DataFrame = {
    spark.read.schema(inferTableSchema(spark, env, table))
      .option("basePath",        getTablePath(spark, env, table))
      .orc(s"${getTablePath(spark, env, table)}/filiale=$filiale")
  }

  def readTableByPartitionsLaterThanDate(spark: SparkSession, env: String, table: String, filiale: String, sinceDate: LocalDate): DataFrame = {
    // Keeps only strictly later dates, so a partition dated exactly sinceDate is excluded.
    val filteredPaths = listPartitionDirs(spark, env, table, filiale)
      .filter(dir => extractDateFromPath(dir.getPath).isAfter(sinceDate))
      .map(_.getPath.toString)

    spark.read.schema(inferTableSchema(spark, env, table))
      .option("basePath",        getTablePath(spark, env, table))
      .orc(filteredPaths: _*)

  }

  def getMaxDateArreteFromPartitions(spark: SparkSession, env: String, table: String, filiale: String, since: LocalDate): LocalDate = {
    // Orders dates by day count so max picks the latest calendar date.
    implicit val localDateOrdering: Ordering[LocalDate] = Ordering.by(_.toEpochDay)

    val dates: Array[LocalDate] = listPartitionDirs(spark, env, table, filiale)
      .map(dir => extractDateFromPath(dir.getPath))
    Try(dates.max).toOption.getOrElse(since)
  }
  def readLastExecutionIngestionTracker(spark: SparkSession, env: String, table: String): DataFrame = {
    implicit val localDateOrdering: Ordering[LocalDate] = Ordering.by(_.toEpochDay)

    // Directories whose path contains staging are skipped before their dates are parsed.
    val dates: Array[LocalDate] = listPartitionsDirsOfIngestionTracker(spark, env, table)
      .filter(x=> (!x.getPath.toString.contains("staging")))
      .map(dir => extractDateFromPath(dir.getPath))
    // Throws when no non-staging partition directory exists, since max of an empty array fails and
    // get rethrows.
    val maxDateArrete = Try(dates.max).get
    spark.read.schema(inferTableSchema(spark, env, table))
      .option("basePath",        getTablePath(spark, env, table))
      .orc(s"${getTablePath(spark, env, table)}/execution_date=${maxDateArrete.toString}")
  }

  def getUnexposedDatesTechniquesFromPartitions(spark: SparkSession, env: String, table: String, filiale: String, maxDateArrete: LocalDate): Seq[LocalDate] = {
    implicit val localDateOrdering: Ordering[LocalDate] = Ordering.by(_.toEpochDay)

    val dates: Array[LocalDate] = listPartitionDirs(spark, env, table, filiale)
      .map(dir => extractDateFromPath(dir.getPath))
    // Returns dates strictly after maxDateArrete, in listing order rather than sorted.
    Try(dates.filter(_.isAfter(maxDateArrete)).toSeq).toOption.getOrElse(Nil)
  }

  def getTablePath(spark: SparkSession, env: String, table: String): String = {
    val description = spark.sql(s"DESCRIBE FORMATTED $env.$table")
    // Picks the row whose col_name is Location, and its data_type column holds the storage path.
    // Indexing the first match throws if no such row exists.
    val locationRow = description.filter(row => row.getAs[Any]("col_name") == "Location").collect()
    locationRow(0).getAs[String]("data_type")
  }

  private def inferTableSchema(spark: SparkSession, env: String, table: String): StructType = {
    import org.apache.spark.sql.types.{DataType, StructField}
    val hiveSchema = spark.sql(s"DESCRIBE $env.$table")
                      .select("col_name", "data_type")
                      .filter("col_name is not null and data_type is not null and col_name not like '%# %'")

    val schemaRows = hiveSchema.collect
    // Drops the last two remaining rows, so seven rows yield five fields. Every field is nullable
    // and its type is parsed as DDL text.
    val schemaList = schemaRows.slice(0, schemaRows.length - 2).map { row =>
      StructField(row.getAs[String]("col_name"), DataType.fromDDL(row.getAs[String]("data_type")), nullable = true)
    }

    StructType(schemaList)
  }

  // Partition directories are named "key=yyyy-MM-dd"
  private def extractDateFromPath(path: Path): LocalDate = LocalDate.parse(path.getName.split("=")(1))

  private def listPartitionDirs(spark: SparkSession, env: String, table: String, filiale: String) = {
    val conf = spark.sparkContext.hadoopConfiguration
    val fs = org.apache.hadoop.fs.FileSystem.get(conf)
    val partitionedTablePath = new org.apache.hadoop.fs.Path(s"${getTablePath(spark, env, table)}/filiale=$filiale")
    // Only directories are kept, so loose files in the folder are ignored. A missing filiale
    // folder makes listStatus throw.
    fs.listStatus(partitionedTablePath).filter(_.isDirectory)
  }
  private def listPartitionsDirsOfIngestionTracker(spark: SparkSession, env: String, table: String) = {
    val conf = spark.sparkContext.hadoopConfiguration
    val fs = org.apache.hadoop.fs.FileSystem.get(conf)
    val partitionedTablePath = new org.apache.hadoop.fs.Path(s"${getTablePath(spark, env, table)}")
    // Lists directly under the table root, where execution_date partitions sit.
    fs.listStatus(partitionedTablePath).filter(_.isDirectory)
  }
}

/*
 * Reads Hive tables through SQL strings built from a column list, the database given to the
 * constructor and optional filters, and writes DataFrames as tables in a database named per call.
 * Reads always use the constructor's database, while both write methods take their own.
 */
package ma.awb.dao

import org.apache.log4j.Logger
import org.apache.spark.internal.Logging
import org.apache.spark.sql.{DataFrame, SparkSession}

import java.time.LocalDate

object HiveIO {
  @transient lazy val log: Logger = org.apache.log4j.LogManager.getRootLogger
  val LeftOuter: String = "left_outer"
  val FullOuter: String = "full_outer"
}
class HiveIO(spark:SparkSession, db: String) extends Logging{
  import spark.implicits._
  val _spark = spark
  var current_date: LocalDate = LocalDate.now()

  def saveIntoHiveTable(dataFrame: DataFrame, db: String, tableName: String): Unit= {
    // Append adds rows to an existing table, or creates it as ORC when it does not exist.
    dataFrame.write.mode(org.apache.spark.sql.SaveMode.Append).format("orc").saveAsTable(s"$db.$tableName")
  }

  def writeIntoTableOneShot (df: DataFrame, db: String, tableName: String): Unit = {
    // Overwrite replaces the whole table with the contents of df, stored in Hive format.
    df.write.mode(org.apache.spark.sql.SaveMode.Overwrite).format("hive").saveAsTable(s"$db.$tableName")
  }

  def loadTable(table: String, cols: String): DataFrame = {
    _spark.sql(s"select $cols from $db.$table")
  }

  def loadTableWithFilter(table: String, cols: String, SQLFilter: String, preFilter: String="") : DataFrame = {
    var output = _spark.sql(s"select $cols from $db.$table")
    // The pre-filter is applied only when non-empty, and always before SQLFilter.
    if(preFilter != ""){
      output = output.where(preFilter)
    }
    output.where(SQLFilter)
  }

  def DistinctloadTablewithfilter(table : String, cols : String, SQLfilter : String) : DataFrame = {
    // The filter is placed directly into the SQL text, so it must be a valid WHERE expression.
    _spark.sql(s"select $cols from $db.$table where $SQLfilter")
  }

}

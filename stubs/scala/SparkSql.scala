// Stand-in for Spark's `spark-sql` command, which is not served here. It runs the statements of
// SQL files (-f FILE...) or those of the command line (-e "SQL") in the same local Hive metastore and
// warehouse as the program, and prints the rows each statement returns, tab-separated.
package stubs

import org.apache.spark.sql.SparkSession

import scala.io.Source

object SparkSql {

  /** Splits a script on ';' after dropping '--' comments. */
  def statements(text: String): Seq[String] =
    text.split("\n").map(_.replaceAll("--.*$", "")).mkString("\n")
      .split(";").map(_.trim).filter(_.nonEmpty).toSeq

  def run(spark: SparkSession, text: String): Unit =
    statements(text).foreach(statement =>
      spark.sql(statement).collect().foreach(row => println(row.toSeq.mkString("\t"))))

  def read(file: String): String = {
    val source = Source.fromFile(file, "UTF-8")
    try source.mkString finally source.close()
  }

  def main(args: Array[String]): Unit = {
    val text = args match {
      case Array("-f", files @ _*) => files.map(read).mkString(";\n")
      case Array("-e", sql) => sql
      case _ => sys.error("usage: spark-sql -f FILE... | -e SQL")
    }
    val spark = SparkSession.builder().appName("spark-sql").enableHiveSupport().getOrCreate()
    try run(spark, text) finally spark.stop()
  }
}

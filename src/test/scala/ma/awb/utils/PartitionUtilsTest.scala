/*
 * Tests the PartitionUtils readers and partition-date helpers against the local lake's Hive
 * tables. Each reader's rows are compared with those of a plain Spark where over the same table.
 * Rows are collected as pipe-joined strings and sorted, so comparisons ignore row order. Some
 * tests create folders directly under a table's path to see how the helpers treat folders that are
 * not partitions.
 */
package ma.awb.utils

import ma.awb.LocalLake
import ma.awb.utils.PartitionUtils._
import org.apache.spark.sql.DataFrame
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import java.io.File
import java.net.URI
import java.time.LocalDate

/** On filiale_sid_compte: CDCo at 2023-11-30 (stubs/lake/90_partitions.sql) and 2023-12-29, AUTRE at 2024-01-31. */
class PartitionUtilsTest {
  /**
   * Evaluates LocalLake.dao before taking the session, so its initialisation runs before any table
   * is read.
   */
  private val spark = { LocalLake.dao; LocalLake.spark }
  private val (db, t) = ("datalake", "filiale_sid_compte")
  private val (since, nov, dec) = (LocalDate.of(2000, 1, 1), LocalDate.of(2023, 11, 30), LocalDate.of(2023, 12, 29))

  private def rows(df: DataFrame) = df.collect().map(_.mkString("|")).sorted.toSeq
  private def hive(where: String) = rows(spark.table(s"$db.$t").where(where))

  @Test def readsReturnTheRowsOfThePartitionsEachSelects(): Unit = {
    assertEquals(hive(s"filiale = 'CDCo' and partition_date = '$dec'"), rows(readMaxPartitionedTable(spark, db, t, "CDCo", since)))
    assertEquals(hive(s"filiale = 'CDCo' and partition_date = '$nov'"), rows(readPartitionedTableByFilialeByDate(spark, db, t, "CDCo", nov)))
    assertEquals(hive("filiale = 'CDCo'"), rows(readTableByFilialePartition(spark, db, t, "CDCo")))
    assertEquals(hive("true"), rows(readPartitionedTable(spark, db, t)))
    // Strictly later: with nov as the bound, only the dec partition of CDCo is expected.
    assertEquals(hive(s"filiale = 'CDCo' and partition_date > '$nov'"), rows(readTableByPartitionsLaterThanDate(spark, db, t, "CDCo", nov)))
  }

  @Test def partitionDatesOfOneFiliale(): Unit = {
    assertEquals(dec, getMaxDateArreteFromPartitions(spark, db, t, "CDCo", since))
    // A filiale=NONE folder with no dated folder in it: since is returned, and there is no unexposed date.
    new File(new URI(s"${getTablePath(spark, db, t)}/filiale=NONE")).mkdirs()
    // The NONE filiale has no dated partition, so the lower bound passed in comes back unchanged.
    assertEquals(since, getMaxDateArreteFromPartitions(spark, db, t, "NONE", since))
    assertEquals(Nil, getUnexposedDatesTechniquesFromPartitions(spark, db, t, "NONE", since))
    assertEquals(Set(nov, dec), getUnexposedDatesTechniquesFromPartitions(spark, db, t, "CDCo", since).toSet)
    // The bound is exclusive: passing nov leaves only dec unexposed.
    assertEquals(Seq(dec), getUnexposedDatesTechniquesFromPartitions(spark, db, t, "CDCo", nov))
  }

  @Test def lastIngestionTrackerExecutionSkipsTheStagingFolder(): Unit = {
    // Dropping with CASCADE first lets each run start from an empty database, whatever earlier
    // runs left behind.
    Seq("DROP DATABASE IF EXISTS partition_utils_test CASCADE", "CREATE DATABASE partition_utils_test",
      """CREATE TABLE partition_utils_test.ingestion_tracker (table_name STRING, filiale STRING, date_technique DATE)
        |PARTITIONED BY (execution_date DATE) STORED AS ORC""".stripMargin,
      """INSERT INTO partition_utils_test.ingestion_tracker PARTITION (execution_date='2024-01-02')
        |VALUES ('filiale_sid_compte', 'CDCo', DATE'2023-12-29')""".stripMargin,
      """INSERT INTO partition_utils_test.ingestion_tracker PARTITION (execution_date='2024-01-05')
        |VALUES ('filiale_sid_compte', 'CDCo', DATE'2024-01-04'), ('filiale_sid_client', 'CDCo', DATE'2024-01-04')""".stripMargin
    ).foreach(spark.sql)
    // Hive's staging folder of a later run, beside the partitions.
    val path = getTablePath(spark, "partition_utils_test", "ingestion_tracker")
    // The assert fails if the folder already existed, because mkdirs then returns false.
    assert(new File(new URI(s"$path/.hive-staging_hive_2024-01-08_10-00-00_000_1-1")).mkdirs())
    // Only the 2024-01-05 partition, with both its rows, is expected, so the staging folder must
    // not be taken for a later execution.
    assertEquals(rows(spark.table("partition_utils_test.ingestion_tracker").where("execution_date = '2024-01-05'")),
      rows(readLastExecutionIngestionTracker(spark, "partition_utils_test", "ingestion_tracker")))
  }
}

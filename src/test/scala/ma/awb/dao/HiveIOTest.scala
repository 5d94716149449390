/*
 * Exercises HiveIO against the local lake's filiale_sid_compte table. It appends and one-shot
 * overwrites into a scratch database, and it checks filtered loads against the same where clauses
 * run directly on the table.
 */
package ma.awb.dao

import ma.awb.LocalLake
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.catalyst.plans.logical.Filter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HiveIOTest {
  private val dao = LocalLake.dao
  private val spark = LocalLake.spark
  /**
   * Every expected result is derived from this frame, and each load through dao must match a where
   * or select on it.
   */
  private val compte = spark.table("datalake.filiale_sid_compte")

  /**
   * Rows become sorted pipe-joined strings, so comparisons ignore row order but still count
   * duplicates.
   */
  private def rows(df: DataFrame) = df.collect().map(_.mkString("|")).sorted.toSeq

  @Test def appendAddsRowsAndOneShotOverwriteReplacesThem(): Unit = {
    // Recreating the database makes the first append start from an empty table, whatever an
    // earlier run left behind.
    Seq("DROP DATABASE IF EXISTS hive_io_test CASCADE", "CREATE DATABASE hive_io_test").foreach(spark.sql)
    val (all, cdco) = (compte, compte.where("filiale = 'CDCo'"))
    dao.saveIntoHiveTable(all, "hive_io_test", "compte")
    dao.saveIntoHiveTable(cdco, "hive_io_test", "compte")
    assertEquals(rows(all.union(cdco)), rows(spark.table("hive_io_test.compte")))
    // After two appends the table holds every row plus CDCo's rows a second time, and the one-shot
    // write must leave cdco alone.
    dao.writeIntoTableOneShot(cdco, "hive_io_test", "compte")
    assertEquals(rows(cdco), rows(spark.table("hive_io_test.compte")))
  }

  @Test def preFilterIsAppliedBeforeTheFilterOnlyWhenGiven(): Unit = {
    val (filter, preFilter) = ("filiale = 'CDCo'", "partition_date >= '2023-12-01'")
    val filtered = dao.loadTableWithFilter("filiale_sid_compte", "ch_numero_compte", filter, preFilter)
    // Outermost filter first: the preFilter's Filter lies under the filter's.
    assertEquals(Seq(Set("filiale"), Set("partition_date")),
      filtered.queryExecution.analyzed.collect { case f: Filter => f.condition.references.map(_.name).toSet })
    assertEquals(rows(compte.where(s"$preFilter and $filter").select("ch_numero_compte")), rows(filtered))
    assertEquals(rows(compte.where(filter).select("ch_numero_compte")),
      rows(dao.loadTableWithFilter("filiale_sid_compte", "ch_numero_compte", filter)))
    assertEquals(rows(compte.where(filter).select("partition_date").distinct()),
      rows(dao.DistinctloadTablewithfilter("filiale_sid_compte", "distinct partition_date", filter)))
  }
}

/*
 * Adds a join to any DataFrame through an implicit class: every non-key column of the right-hand
 * table gets an underscore and the suffix, so a column "amount" with suffix "dest" becomes
 * "amount_dest" while the key columns keep their names.
 */
package ma.awb.utils

import org.apache.spark.sql.DataFrame
object ExtraDataFrameOperations {

  implicit class DFWithExtraOperations(df: DataFrame) {

    def joinRename(destTable: DataFrame, keys: Seq[String], joinType: String, suffix: String): DataFrame = {
      // Rename columns in destTable
      val renamedColumns = destTable.columns.map {
        case columnName if keys.contains(columnName) => destTable(columnName).as(columnName) // Retain key names
        case columnName => destTable(columnName).as(s"${columnName}_$suffix") // Rename non-key columns
      }
      df.join(destTable.select(renamedColumns: _*), keys, joinType)
    }

  }
}

/*
 * Declares the ordered map of target column names to Spark column expressions.
 */
package ma.awb.jobs.goldLayer.maps

import org.apache.spark.sql.Column

import scala.collection.immutable.ListMap

abstract class ModuleBaseMap {
  val targetMap: ListMap[String, Column]
}

/*
 * Declares the ordered column maps each module gives for contrat and evenement output.
 */
package ma.awb.jobs.silverLayer.processing

import org.apache.spark.sql.Column

import scala.collection.immutable.ListMap

abstract class ModuleBaseMap {
  val contratMap: ListMap[String, Column]
  val evenementMap: ListMap[String, Column]
}

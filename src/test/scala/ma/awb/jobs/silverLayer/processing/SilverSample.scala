package ma.awb.jobs.silverLayer.processing

import ma.awb.LocalLake
import ma.awb.jobs.silverLayer.dto.InitUfFlux
import ma.awb.utils.Litterals
import org.apache.spark.sql.Row
import org.junit.jupiter.api.Assertions.assertEquals

/** Runs a module's own process on the stand-in lake's sample (stubs/lake/30_<module>.sql). */
object SilverSample {
  lazy val dao = LocalLake.dao
  lazy val initTables = new InitUfFlux(dao, Litterals.targetFiliale, Litterals.targetTestDateArrete)

  /**
   * process's rows keyed by `key`, which must be unique: no join may duplicate a movement. p is
   * by name: a processing object reads its sl_config structures, which LocalLake.dao loads, when
   * first used.
   */
  def rows(p: => ModuleSLProcessing, code: String, key: String = "ch_reference_dossier"): Map[String, Row] = {
    val init = initTables
    val m = p
    val all = m.process(m.getModuleFlux(init, dao, code, Litterals.targetFiliale, Litterals.targetTestDateArrete), init).collect()
    val byKey = all.map(r => String.valueOf(r.getAs[Any](key)) -> r).toMap
    assertEquals(all.length, byKey.size, s"$code: one row per movement")
    byKey
  }

  /** Asserts each column's value as text: decimals without trailing zeros, dates as yyyy-MM-dd. */
  def check(r: Row, expected: (String, String)*): Unit = expected.foreach { case (c, e) =>
    val v = r.getAs[Any](c) match {
      case d: java.math.BigDecimal => d.stripTrailingZeros.toPlainString
      case x => String.valueOf(x)
    }
    assertEquals(e, v, c)
  }
}

/*
 * Checks that Config reads a named settings block and fails on an env that has none.
 */
package ma.awb.utils

import com.typesafe.config.ConfigException
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

import java.time.LocalDate

class ConfigTest {

  /**
   * Each call builds a fresh Config, reads the env's block and then applies it before any field is
   * read.
   */
  private def configFor(env: String): Config = {
    val config = new Config
    config.read(Array(env))
    config()
    config
  }

  @Test def aBlockWithYearMonthDaySetsTheClosingDateAndDatabases(): Unit = {
    val config = configFor("local")
    assertEquals(LocalDate.of(2023, 12, 29), config.dateArrete)
    assertEquals("datalake", config.indbName)
    assertEquals("datamart", config.outDbName)
  }

  @Test def aBlockWithoutYearMonthDayTakesTheLastBusinessDayOfThePreviousMonth(): Unit =
    assertEquals(DateUtils.lastBusinessDayOfPreviousMonth(), configFor("noClosingDate").dateArrete)

  /**
   * The failure must surface as the typesafe config library's ConfigException.
   */
  @Test def anEnvWithNoBlockFails(): Unit =
    assertThrows(classOf[ConfigException], () => configFor("nowhere"))
}

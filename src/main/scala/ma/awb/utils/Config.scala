/*
 * Loads settings for one environment: read takes the environment name from the first argument,
 * then apply narrows the loaded config to that block and fills the database names and closing
 * date, so read must run first.
 */
package ma.awb.utils

import java.time.LocalDate

import com.typesafe.config.ConfigFactory
import org.apache.spark.internal.Logging

class Config extends Logging {

  var conf: com.typesafe.config.Config = _
  var env: String = ""
  var indbName: String = ""
  var outDbName: String = ""
  var dateArrete: LocalDate = _

  /**
   * With no arguments, env keeps its previous value.
   */
  def read(args: Array[String]): Unit = {
    if (args.length >= 1) {
      env = args(0)
      log.info(s"USING ENVIRONNEMENT: '$env'.")
    }
  }

  def apply(): Unit = {
    conf = ConfigFactory.load()
    // Later lookups resolve inside that block, so env "prod" reads prod.indbName.
    conf = conf.getConfig(env)
    indbName = conf.getString("indbName")
    outDbName = conf.getString("outDbName")

    dateArrete = computeDateArrete()
    log.info(s"FINAL dateArrete = $dateArrete")
    log.info(s"USING Input DB : '$indbName'")
    log.info(s"USING Output DB : '$outDbName'")
  }

  // A configured date overrides the default closing date
  private def computeDateArrete(): LocalDate = {
    val datearretepath = "YearMonthDay"
    if (conf.hasPath(datearretepath)) {
      val overrideDateStr = conf.getString(datearretepath)
      // Expects ISO yyyy-MM-dd; any other format throws DateTimeParseException.
      LocalDate.parse(overrideDateStr)
    } else {
      DateUtils.lastBusinessDayOfPreviousMonth()
    }
  }
}

/**
 * The companion object inherits every field, giving one shared mutable instance.
 */
object Config extends Config

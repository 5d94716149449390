/*
 * Checks DateUtils' month arithmetic with fixed reference dates, so the results do not depend on
 * today.
 */
package ma.awb.utils

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import java.time.LocalDate

class DateUtilsTest {

  @Test def weekendMonthEndsMoveBackToFriday(): Unit = {
    // 2024-08-31 is a Saturday, 2024-03-31 a Sunday, 2024-02-29 a Thursday.
    assertEquals(LocalDate.of(2024, 8, 30), DateUtils.lastBusinessDayOfPreviousMonth(LocalDate.of(2024, 9, 12)))
    // From 2024-04-01, March's last day, the 31st, is a Sunday, so stepping two days back gives
    // Friday the 29th.
    assertEquals(LocalDate.of(2024, 3, 29), DateUtils.lastBusinessDayOfPreviousMonth(LocalDate.of(2024, 4, 1)))
    // A month end that falls on a weekday is returned as it is.
    assertEquals(LocalDate.of(2024, 2, 29), DateUtils.lastBusinessDayOfPreviousMonth(LocalDate.of(2024, 3, 15)))
  }

  /**
   * Crossing the year: 2024-01-10 gives December 2023, whose last business day is Friday the 29th.
   */
  @Test def januaryRollsBackIntoDecemberOfThePreviousYear(): Unit =
    // 2023-12-31 is a Sunday.
    assertEquals(LocalDate.of(2023, 12, 29), DateUtils.lastBusinessDayOfPreviousMonth(LocalDate.of(2024, 1, 10)))

  @Test def firstDayOfPreviousMonthIsTheFirstOfThePreviousMonthWhateverItsLength(): Unit = {
    // February 2024 has 29 days, December 2023 31
    assertEquals(LocalDate.of(2024, 2, 1), DateUtils.firstDayOfPreviousMonth(LocalDate.of(2024, 3, 20)))
    assertEquals(LocalDate.of(2023, 12, 1), DateUtils.firstDayOfPreviousMonth(LocalDate.of(2024, 1, 10)))
  }
}

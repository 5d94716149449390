package ma.awb.utils

import java.time.{DayOfWeek, LocalDate}

object DateUtils {

  // Function to calculate the last working day of the previous month for a given date
  def lastBusinessDayOfPreviousMonth(today: LocalDate = LocalDate.now()): LocalDate = {
    val firstOfThisMonth = today.withDayOfMonth(1)
    // Stepping back one day from the first handles every month length and rolls January back into
    // December of the previous year.
    val lastOfPreviousMonth = firstOfThisMonth.minusDays(1)

    // Adjust if it's Saturday or Sunday
    adjustIfWeekend(lastOfPreviousMonth)
  }

  // Helper function to adjust if the date is Saturday or Sunday
  def adjustIfWeekend(date: LocalDate): LocalDate = {
    // Only Saturday and Sunday move, and at most two days back, so the result always stays inside
    // the same month.
    date.getDayOfWeek match {
      case DayOfWeek.SATURDAY => date.minusDays(1) // Friday
      case DayOfWeek.SUNDAY   => date.minusDays(2) // Friday
      case _ => date // It's already a working day
    }
  }

  // Goes back one month from the first day of the current month
  def firstDayOfPreviousMonth(today: LocalDate = LocalDate.now()): LocalDate = {
    val firstOfThisMonth = today.withDayOfMonth(1) // Get the first day of the current month
    firstOfThisMonth.minusMonths(1)
  }


}

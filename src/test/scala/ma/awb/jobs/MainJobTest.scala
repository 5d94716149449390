package ma.awb.jobs

import ma.awb.LocalLake
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test

class MainJobTest {

  @Test def theLocalRunAppendsContractsAndEventsOfEveryModule(): Unit = {
    LocalLake.dao
    val spark = LocalLake.spark
    spark.sql("DROP TABLE IF EXISTS datamart.rentabilite_filiale_contrat_zem")
    spark.sql("DROP TABLE IF EXISTS datamart.rentabilite_filiale_evenement_zem")
    MainJob.main(Array("local"))

    val session = LocalLake.spark
    val contrats = session.table("datamart.rentabilite_filiale_contrat_zem")
    val applications = contrats.select("CD_APPLICATION").distinct().collect().map(_.getString(0)).toSet
    Seq("DAT", "CDT", "ARR", "CPL", "CF_").foreach(app => assertTrue(applications.contains(app), app))
    // Contracts of modules without an engine step of their own reach the table too, and every row
    // keeps its contract number (no frame's N_CONTRAT is overwritten by another's n_contrat).
    assertTrue(applications.contains("CAU"))
    assertEquals(0L, contrats.where("N_CONTRAT IS NULL").count())
    // DAT2300101: 500000 placed on 11 December, so 21 of the month's 31 days.
    val dat = contrats.where("N_CONTRAT = '00101DAT2300101'").selectExpr("CAST(ENC_MOY_MENS AS DOUBLE)").first().getDouble(0)
    assertEquals(500000.0 * 21 / 31, dat, 1e-6)
    // The fictitious CF contract balances the transfer interest of the flag-2 contracts (DAT, CDT).
    val cess = contrats.where("CD_APPLICATION IN ('DAT', 'CDT')").selectExpr("sum(CAST(CESS_INT_CAPITAUX AS DOUBLE))")
      .first().getDouble(0)
    val cf = contrats.where("N_CONTRAT = 'CF2023-12-29'").selectExpr("CAST(CESS_INT_CAPITAUX AS DOUBLE)").collect()
    assertEquals(1, cf.length)
    assertEquals(-cess, cf.head.getDouble(0), 1e-6)
    val eventModules = session.table("datamart.rentabilite_filiale_evenement_zem")
      .select("CD_APPLICATION").distinct().collect().map(_.getString(0)).toSet
    assertEquals(Set("ARR", "ASS", "ATD", "CAU", "CDI", "CDT", "CTB", "DAT", "DOI", "FAC", "MAD", "MON", "PER", "RPT",
      "TRF", "VRT"), eventModules)
  }
}

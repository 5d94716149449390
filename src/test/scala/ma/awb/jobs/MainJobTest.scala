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
    assertEquals(1L, contrats.where("N_CONTRAT LIKE 'CF2023-12-29'").count())
    val eventModules = session.table("datamart.rentabilite_filiale_evenement_zem")
      .select("CD_APPLICATION").distinct().collect().map(_.getString(0)).toSet
    assertEquals(Set("ARR", "ASS", "ATD", "CAU", "CDI", "CDT", "CTB", "DAT", "DOI", "FAC", "MAD", "MON", "PER", "RPT",
      "TRF", "VRT"), eventModules)
  }
}

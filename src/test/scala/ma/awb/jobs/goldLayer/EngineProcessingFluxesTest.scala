package ma.awb.jobs.goldLayer

import ma.awb.LocalLake
import ma.awb.jobs.goldLayer.dto.InitEngFlux
import ma.awb.jobs.silverLayer.SLFluxes
import ma.awb.jobs.silverLayer.dto.InitUfFlux
import ma.awb.utils.{Config, Litterals}
import org.apache.spark.sql.Row
import org.junit.jupiter.api.Assertions.{assertEquals, assertNull}
import org.junit.jupiter.api.Test

/**
 * The gold layer on the stand-in lake, as MainJob joins it: the 16 default modules' silver fluxes into
 * EngineProcessingFluxes.generate. One run per JVM (it takes minutes), rows keyed by N_CONTRAT. The
 * figures are worked out by hand from stubs/lake; December 2023 has 31 days.
 */
object GoldRun {
  lazy val rows: Map[String, Row] = {
    val dao = LocalLake.dao
    val all = EngineProcessingFluxes.generate(dao, SLFluxes.generate(dao),
      new InitUfFlux(dao, Litterals.targetFiliale, Config.dateArrete),
      new InitEngFlux(dao, Litterals.targetFiliale, Config.dateArrete)).collect()
    val byContract = all.map(r => r.getAs[String]("N_CONTRAT") -> r).toMap
    assertEquals(all.length, byContract.size, "one row per contract")
    byContract
  }

  def num(n: String, c: String): Double = rows(n).getAs[Any](c).toString.toDouble
  def text(n: String, c: String): String = rows(n).getAs[Any](c).asInstanceOf[String]
  def total(c: String): Double = rows.values.flatMap(r => Option(r.getAs[Any](c))).map(_.toString).filter(_.nonEmpty)
    .map(_.toDouble).sum
}

class EngineProcessingFluxesTest {
  import GoldRun._

  private def near(expected: Double, n: String, c: String): Unit = assertEquals(expected, num(n, c), 1e-6, s"$n $c")

  @Test def datProRatesOverTheMonthFindsTheTciAndSumsMarginsByType(): Unit = {
    // D1: 500000 placed on 11 December, live 21 of 31 days; D2 runs through the month
    near(500000.0 * 21 / 31, "00101DAT2300101", "ENC_MOY_MENS")
    near(100000, "00101DAT2300087", "ENC_MOY_MENS")
    // D3's maturity holds the sentinel 1900-01-01: no average
    near(0, "00101DAT2300064", "ENC_MOY_MENS")
    // D1 produced in 12/2023: product 020301's line; D2 in 9/2023: only the all-'Tous' line
    assertEquals("3,10%", text("00101DAT2300101", "TCI"))
    assertEquals("2,95%", text("00101DAT2300087", "TCI"))
    // D1's two type-01 interest events, debits of the P&L account: -(857.64 + 42.36); D2's prepaid-interest
    // event is of type 09
    near(-900, "00101DAT2300101", "MARGE_INTERET_DIRECTE")
    Seq("MARGE_INTERET_DIRECTE", "MARGE_COMMISSION", "MARGE_RESULTAT").foreach(near(0, "00101DAT2300087", _))
  }

  @Test def cdtAveragesTheBalanceRow(): Unit = {
    // (|debit cumul| - |credit cumul|) / 31
    near(25649400.0 / 31, "0010123004500", "ENC_MOY_MENS")
    near((33480000.0 - 310000) / 31, "0010123011201", "ENC_MOY_MENS")
  }

  @Test def arrCompletesEachBaseAndPutsTheNetOnItsSide(): Unit = {
    // 00101000011 has only its 01 contract, 00101000021 only its 02: each gets the other row.
    // Netted A-P chapter 2511: the net (credit - debit cumul) / 31 is on the 01 row, 0 on the 02 row
    near(-77500.0 / 31, "001015040010100001101", "ENC_MOY_MENS")
    near(0, "001015040010100001102", "ENC_MOY_MENS")
    near(5735000.0 / 31, "001015040010100002101", "ENC_MOY_MENS")
    near(0, "001015040010100002102", "ENC_MOY_MENS")
    // netted P-A chapter 2521: the net is on the 02 row
    near(0, "001015040010100010101", "ENC_MOY_MENS")
    near((1550000.0 - 310000) / 31, "001015040010100010102", "ENC_MOY_MENS")
    // ENC_FIN_PRD_SYS: a debit balance on the 01 row only, a credit balance on the 02 row only
    near(-2500, "001015040010100001101", "ENC_FIN_PRD_SYS")
    near(0, "001015040010100001102", "ENC_FIN_PRD_SYS")
    near(0, "001015040010100002101", "ENC_FIN_PRD_SYS")
    near(185000, "001015040010100002102", "ENC_FIN_PRD_SYS")
  }

  @Test def balancesWithoutContractOrWithADifferenceGiveCplRows(): Unit = {
    // 00101000051 has no contract: its credit cumul 303800 / 31 on the 01 row (netted A-P chapter)
    near(303800.0 / 31, "001010000515040010101", "ENC_MOY_MENS")
    near(0, "001010000515040010102", "ENC_MOY_MENS")
    assertEquals("020101", text("001010000515040010101", "CD_PDT_PILOTAGE"))
    // 00101000071 averaged 3565000 / 31 = 115000 against its deposit's 100000: +15000 on the 02 row
    near(0, "001010000715040010101", "ENC_MOY_MENS")
    near(3565000.0 / 31 - 100000, "001010000715040010102", "ENC_MOY_MENS")
  }

  @Test def moteurSharesReserveAndFcgAndBalancesTheTransfer(): Unit = {
    // Rows with a reserve flag and their |ENC_MOY_MENS|: rate 1 (2 %) on ARR 185000 and 40000 and
    // CPL 9800; rate 2 (1 %) on the chapter 2551 rows, DAT 500000 * 21 / 31 and 100000, CPL 15000
    val dat101 = 500000.0 * 21 / 31
    val enc = 185000 + 40000 + 9800 + dat101 + 100000 + 15000
    val weights = 0.02 * (185000 + 40000 + 9800) + 0.01 * (dat101 + 100000 + 15000)
    near(0.01 * 100000 * 1250000 / weights, "00101DAT2300087", "EMM_RO")
    near(0.02 * 185000 * 1250000 / weights, "001015040010100002101", "EMM_RO")
    assertEquals(1250000, total("EMM_RO"), 1e-4)
    // monthly reserve interest 6200 pro rata |ENC_MOY_MENS|; FCG 85000 the same way (all at 0,20 %)
    near(40000 * 6200 / enc, "001015040010100010102", "INT_RO")
    near(15000 * 85000 / enc, "001010000715040010102", "FCG")
    assertEquals(6200, total("INT_RO"), 1e-6)
    assertEquals(85000, total("FCG"), 1e-6)
    // transfer: ENC_MOY_MENS * TCI * 31 / 360, on the reserve too for flag-2 chapters
    near(1070000 * 0.0335 * 31 / 360, "0010123011201", "CESS_INT_CAPITAUX")
    near(-num("00101DAT2300087", "EMM_RO") * 0.0295 * 31 / 360, "00101DAT2300087", "CESS_INT_CAPITAUX_RO")
    // the CF contract balances both to zero
    val cf = "CF2023-12-29"
    near(-(total("CESS_INT_CAPITAUX") - num(cf, "CESS_INT_CAPITAUX")), cf, "CESS_INT_CAPITAUX")
    near(-(total("CESS_INT_CAPITAUX_RO") - num(cf, "CESS_INT_CAPITAUX_RO")), cf, "CESS_INT_CAPITAUX_RO")
    assertEquals(-(904.1666667 + 254.0277778 + 2422.4433333 + 3086.6527778), num(cf, "CESS_INT_CAPITAUX"), 1e-6)
  }

  @Test def otherModulesContractsGetProductMaturityAndDuration(): Unit = {
    // CAU's CAUMAR -> PE_CAUMAR -> 030201 (COM); chapter 9111 in the engine: 366 days, halved
    assertEquals("030201", text("00102CA230017", "CD_PDT_PILOTAGE"))
    assertEquals("COM", text("00102CA230017", "CD_FAMILLE"))
    assertEquals("366", text("00102CA230017", "MATURITE_INIT"))
    near(183, "00102CA230017", "DURATION_MOY")
    // CAUADM has no system product: no pilotage product; 183 days from 16 October 2023
    assertNull(rows("00102CA230042").getAs[Any]("CD_PDT_PILOTAGE"))
    near(91.5, "00102CA230042", "DURATION_MOY")
  }
}

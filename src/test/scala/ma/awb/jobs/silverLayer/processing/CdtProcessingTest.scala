package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.processing.SilverSample._
import org.junit.jupiter.api.Test

class CdtProcessingTest {
  @Test def loanKeysAndFlags(): Unit = {
    val r = rows(CdtProcessing, "CDT")
    // amendment 00, monthly, no deferral (franchise NON, differe null): prc4 = first drawdown
    check(r("230045E00900"), "jkey1" -> "230045", "jkey2" -> "00", "ch_compte_engagement_j1" -> "00101000081",
      "ch_chapitre_comptable_j2bis" -> "2231000000", "ch_code_client_j2" -> "C0001",
      "prc1" -> "NON", "prc2" -> "0", "prc3" -> "M", "prc4" -> "2023-03-15")
    // amendment 01 on a merged loan account, quarterly, deferred: prc4 = the amendment's start
    check(r("230112E00201"), "jkey1" -> "230112", "jkey2" -> "01", "ch_code_client_j2" -> "C0002",
      "prc1" -> "OUI", "prc2" -> "1", "prc3" -> "T", "prc4" -> "2023-11-20")
  }
}

/*
 * Checks the guarantee references, outstanding amounts, chapters and clients that CauProcessing
 * produces, with rows keyed by dossier reference.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.processing.SilverSample._
import org.junit.jupiter.api.Test

class CauProcessingTest {
  @Test def guaranteeOutstandingAndAccounts(): Unit = {
    val r = rows(CauProcessing, "CAU")
    // reference = agency + guarantee number; prc2 = 250000 - 50000 already lifted
    check(r("00102CA230017"), "ch_numero_caution_j1" -> "CA230017", "prc2" -> "200000", "prc1" -> "NON",
      "ch_chapitre_comptable_j2bis" -> "9111000000", "ch_code_client_j2" -> "C0003", "type_ctp1" -> "04")
    // The second guarantee is checked for its outstanding 80000 and the same chapter 9111000000 as
    // the first.
    check(r("00102CA230042"), "prc2" -> "80000", "ch_chapitre_comptable_j2bis" -> "9111000000")
  }
}

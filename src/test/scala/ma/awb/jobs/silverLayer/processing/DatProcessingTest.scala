/*
 * Checks the deposit account, chapter and client, and the three prc flags that DatProcessing sets
 * on two deposit events.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.processing.SilverSample._
import org.junit.jupiter.api.Test

class DatProcessingTest {
  @Test def depositFlags(): Unit = {
    val r = rows(DatProcessing, "DAT", "ch_numero_evenement")
    // DAT0001 is the plain case: an unmerged account and flags NON, 01 and F.
    check(r("DAT0001"), "ch_compte_depot_j1" -> "00101000061", "ch_chapitre_comptable_j2bis" -> "2551000000",
      "ch_code_client_j2" -> "C0002", "prc1" -> "NON", "prc2" -> "01", "prc3" -> "F")
    // merged deposit account, interest paid upfront, nature other than INTDAT
    check(r("DAT0002"), "ch_code_client_j2" -> "C0001", "prc1" -> "OUI", "prc2" -> "09", "prc3" -> "M")
  }
}

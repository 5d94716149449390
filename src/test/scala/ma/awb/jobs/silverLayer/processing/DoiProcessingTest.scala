/*
 * Checks DoiProcessing's dossier number, its prc1 built as agency plus dossier, its chapter and
 * its client for two domiciliations.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.processing.SilverSample._
import org.junit.jupiter.api.Test

class DoiProcessingTest {
  @Test def domiciliationByTypeAndNumber(): Unit = {
    val r = rows(DoiProcessing, "DOI")
    check(r("DOI2300718"), "ch_numero_dossier_j1" -> "2300718", "prc1" -> "001012300718",
      "ch_chapitre_comptable_j2" -> "2511000000", "ch_code_client_j2" -> "C0002", "type_ctp1" -> "02")
    // Only prc1 is checked for the second.
    check(r("DOI2300802"), "prc1" -> "001012300802")
  }
}

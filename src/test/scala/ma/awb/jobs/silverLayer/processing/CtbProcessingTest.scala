package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.processing.SilverSample._
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CtbProcessingTest {
  @Test def agencyOfTheAccountLookupFollowsTheNature(): Unit = {
    val r = rows(CtbProcessing, "CTB")
    // the clearing leg (33114910005) and the customer leg are not target accounts
    assertEquals(Set("EF230901", "CHQ4471203", "EF230915"), r.keySet)
    // EXPREF: own agency
    check(r("EF230901"), "code_agence_supp" -> "00101", "code_devise_supp" -> "504", "ch_code_client_j2" -> "C0002",
      "ch_code_agence_jC" -> "null", "prc1" -> "NON")
    // CHQBAN booked in 00101: destination agency 00102 of the clearing leg
    check(r("CHQ4471203"), "ch_code_agence_destinatrice_inter_agences_jD" -> "00102", "code_agence_supp" -> "00102",
      "ch_code_client_j2" -> "C0003", "ch_chapitre_comptable_j2bis" -> "2511000000")
    // ESCEFF booked in 00101: agency 00102 of its customer leg
    check(r("EF230915"), "ch_code_agence_jC" -> "00102", "code_agence_supp" -> "00102", "code_devise_supp" -> "504",
      "ch_code_client_j2" -> "C0003", "type_ctp1" -> "04")
  }
}

/*
 * Checks that the ASS processing finds each movement's policy, product and client, with rows keyed
 * by the default dossier reference.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.processing.SilverSample._
import org.junit.jupiter.api.Test

class AssProcessingTest {
  @Test def movementFindsItsPolicyByAgencyAndPolicyNumber(): Unit = {
    val r = rows(AssProcessing, "ASS")
    // agency 00101 + reference PAS00000421 from its 2nd character = policy chars 4-8 and 12 on
    check(r("PAS00000421"), "jkey1" -> "00101AS00000421", "ch_reference_la_souscription_j1" -> "POL00101-23AS00000421",
      "ch_code_produit_j1" -> "ADI", "ch_code_client_j2" -> "C0001", "type_ctp1" -> "01")
    // A second policy, of product MRH, is held by client C0002.
    check(r("PAS00000587"), "jkey1" -> "00101AS00000587", "ch_code_produit_j1" -> "MRH", "ch_code_client_j2" -> "C0002")
  }
}

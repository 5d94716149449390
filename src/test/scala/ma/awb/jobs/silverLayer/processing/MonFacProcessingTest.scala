/*
 * Runs MonProcessing and FacProcessing on their samples. FAC rows are keyed by
 * ch_reference_dossier_jC, and MON rows by the default dossier reference.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.processing.SilverSample._
import org.junit.jupiter.api.Test

/** MON and FAC read the same table, filiale_sid_contrat_produit. */
class MonFacProcessingTest {
  @Test def monSubscriptionAndBillingCurrency(): Unit = {
    val r = rows(MonProcessing, "MON")
    // no billing account: prc1 is the attached account's currency
    check(r("0000412"), "ch_reference_souscription" -> "MON0000412", "ch_code_produit_j1" -> "VISACL",
      "ch_reference_souscription_ncon" -> "MON00004120010100101000011COTCAR", "prc1" -> "504",
      "type_ctp1" -> "01", "type_ctp2" -> "01", "type_ctp3" -> "01")
    // The second subscription gives prc1 978 and counterparty type 02 on its second leg.
    check(r("0000538"), "ch_code_produit_j1" -> "VISABUS", "prc1" -> "978", "type_ctp2" -> "02")
  }

  @Test def facSubscriptionComesFromTheCustomerLeg(): Unit = {
    // FAC is keyed by the jC dossier reference because its subscription is taken from the customer
    // leg.
    val r = rows(FacProcessing, "FAC", "ch_reference_dossier_jC")
    check(r("FAC0000217"), "jkey1" -> "00101000021FA000001FC23120172023-12-29",
      "ch_code_numero_compte_rattache_j1" -> "00101000021", "ch_code_client_j2" -> "C0002", "type_ctp1" -> "02")
    check(r("FAC0000305"), "ch_code_numero_compte_rattache_j1" -> "00101000011", "ch_code_client_j2" -> "C0001")
  }
}

package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.processing.SilverSample._
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ArrProcessingTest {
  @Test def interestLegsGetTheirContractExtensionAndBalanceSide(): Unit = {
    // only the P&L legs (target chapters) remain; the customer legs give the jD reference
    val r = rows(ArrProcessing, "ARR", "ch_compte_rapprochement")
    assertEquals(Set("00101000011", "00101000021", "00101000101", "00101000111"), r.keySet)
    // debit interest, operation 001 -> extension 01, keeps the overdrawn balance -2500
    check(r("00101000011"), "extension_contrat_jC" -> "01", "ch_reference_dossier_jD" -> "AC00101000011",
      "jkey1" -> "00101001010000115042023-12-29AR000001", "prc1" -> "0010150400101000011AR00000101",
      "prc2" -> "NON", "prc4" -> "-2500", "ch_code_client_j2" -> "C0001", "type_ctp1" -> "01")
    // credit interest, operation 002 -> extension 02, keeps the credit balance
    check(r("00101000021"), "extension_contrat_jC" -> "02", "ch_reference_dossier_jD" -> "AC00101000021",
      "prc1" -> "0010150400101000021AR00000202", "prc4" -> "185000", "type_ctp1" -> "02")
    // no origin currency: no rate to look up, so the rate is 1 (as for the other modules)
    check(r("00101000111"), "cours_dev" -> "1", "extension_contrat_jC" -> "02")
  }
}

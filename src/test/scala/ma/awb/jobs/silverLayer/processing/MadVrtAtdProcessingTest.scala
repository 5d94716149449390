package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.processing.SilverSample._
import org.junit.jupiter.api.Test

/** MAD, VRT and ATD read no module table: the movement, its account and the client. */
class MadVrtAtdProcessingTest {
  @Test def accountAndClientOfTheMovement(): Unit = {
    check(rows(MadProcessing, "MAD")("MAD2312001"), "ch_chapitre_comptable_j2" -> "2511000000",
      "ch_code_client_j2" -> "C0002", "ch_code_segmentation_jX" -> "ENT", "type_ctp1" -> "02")
    val vrt = rows(VrtProcessing, "VRT")
    check(vrt("VRT2312001"), "ch_code_client_j2" -> "C0001", "ch_libelle_marche_jY" -> "Particuliers", "type_ctp1" -> "01")
    // suspense account without client: counterparty type 03
    check(vrt("VRT2312003"), "ch_code_client_j2" -> "", "type_ctp1" -> "03")
    val atd = rows(AtdProcessing, "ATD")
    // booked in agency 00101 on an account of agency 00102, found through the destination agency
    check(atd("ATD2312001"), "ch_code_client_j2" -> "C0003", "ch_chapitre_comptable_j2" -> "2511000000", "type_ctp1" -> "04")
    check(atd("ATD2312002"), "ch_code_client_j2" -> "C0001", "type_ctp1" -> "01")
  }
}

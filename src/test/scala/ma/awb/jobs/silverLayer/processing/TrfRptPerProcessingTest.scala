/*
 * Runs the TRF, RPT and PER processings on their samples and checks each dossier's ordering or
 * beneficiary account, its client and prc1.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.processing.SilverSample._
import org.junit.jupiter.api.Test

/** TRF, RPT and PER read the same table, filiale_sid_transfert_rapatriement. */
class TrfRptPerProcessingTest {
  @Test def transferDossiersAndOrderingAccounts(): Unit = {
    val trf = rows(TrfProcessing, "TRF")
    // For TRF, the client reached through j3 and the client reached through j2 agree on C0002.
    check(trf("TE2309915"), "ch_compte_donneur_ordre_j1" -> "00101000021", "ch_code_client_j3" -> "C0002",
      "ch_code_client_j2" -> "C0002", "prc1" -> "001012309915")
    check(trf("TE2310022"), "ch_code_client_j3" -> "C0001", "prc1" -> "001012310022")
    val rpt = rows(RptProcessing, "RPT")
    // RPT joins on the beneficiary account instead of the ordering one.
    check(rpt("RR2311004"), "ch_compte_beneficiaire_j1" -> "00101000021", "ch_code_client_j2" -> "C0002",
      "prc1" -> "001012311004")
    check(rpt("RR2311057"), "ch_code_client_j2" -> "C0001", "prc1" -> "001012311057")
    val per = rows(PerProcessing, "PER")
    // PER also checks the chapter reached through j3.
    check(per("VP2300450"), "ch_compte_donneur_ordre_j1" -> "00101000011", "ch_chapitre_comptable_j3" -> "2511000000",
      "ch_code_client_j2" -> "C0001", "prc1" -> "001012300450")
    check(per("VP2300513"), "ch_code_client_j2" -> "C0002", "prc1" -> "001012300513")
  }
}

package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.processing.SilverSample._
import org.junit.jupiter.api.Test

class CdiProcessingTest {
  @Test def letterOfCreditDossierAndAccounts(): Unit = {
    val r = rows(CdiProcessing, "CDI")
    // j1bis keys settlements on credoc type and number, as j1: the validated 40000 is subtracted
    check(r("LCI2300311"), "prc2" -> "001012300311", "dc_montant_reglement_j1bis" -> "40000", "prc3" -> "80000",
      "prc1" -> "NON", "ch_chapitre_comptable_j2bis" -> "9121000000", "ch_code_client_j2" -> "C0002", "type_ctp1" -> "02")
    check(r("LCI2300356"), "prc2" -> "001012300356", "prc3" -> "45000")
  }
}

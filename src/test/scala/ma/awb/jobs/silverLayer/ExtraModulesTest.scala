/*
 * Runs the seven extra modules through SLFluxes.generate and checks that each yields events and
 * contracts under its own application code at the test closing date. It then runs each module's
 * processing alone on its sample and checks the joined columns per movement. check compares each
 * column's text form, so a null is asserted as the string null.
 */
package ma.awb.jobs.silverLayer

import ma.awb.jobs.silverLayer.processing._
import ma.awb.jobs.silverLayer.processing.SilverSample._
import ma.awb.utils.Litterals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The modules outside allModules, on their samples (stubs/lake/40_<module>.sql), keyed by movement (REF_OPER). */
class ExtraModulesTest {
  @Test def generateStartsEachOfTheSeven(): Unit = {
    val codes = Seq("BDC", "CDE", "DOE", "MCN", "PTE", "PTI", "SPF")
    // The result is indexed by module code and then by frame name; only the evenement and contrat
    // frames are read here.
    val out = SLFluxes.generate(dao, codes, Litterals.targetFiliale, Litterals.targetTestDateArrete)
    codes.foreach { c =>
      val eve = out(c)("evenement").select("REF_OPER", "CD_APPLICATION", "DT_ARRETE").collect()
      // Counts distinct REF_OPER values that start with the module code, ignoring any others:
      // PTI's sample has three such movements and every other module two.
      assertEquals(if (c == "PTI") 3 else 2, eve.map(_.getString(0)).distinct.count(_.startsWith(c)), c)
      assertEquals(Set(c), eve.map(_.getString(1)).toSet, c)
      val ctr = out(c)("contrat").select("CD_APPLICATION", "DT_ARRETE", "N_CONTRAT").collect()
      assertEquals(if (c == "PTI") 3 else 2, ctr.length, c)
      // Every contract row of every module carries the same DT_ARRETE, 2023-12-29.
      assertEquals(Set(java.sql.Date.valueOf("2023-12-29")), ctr.map(_.getDate(1)).toSet, c)
    }
  }

  @Test def bdcVoucherAccountsAndPrepaidInterest(): Unit = {
    // Keyed by ch_numero_evenement instead of the default dossier key, and rows asserts that this
    // key is unique.
    val r = rows(BdcProcessing, "BDC", "ch_numero_evenement")
    // credited account j2, merged deposit account j2bis, interest paid upfront
    check(r("BDC0001"), "prc2" -> "00101S2300701B01", "ch_chapitre_comptable_j2" -> "2511000000",
      "ch_code_client_j2" -> "C0001", "type_ctp1" -> "01", "ch_compte_fusion_j2bis" -> "00101009011",
      "ch_chapitre_comptable_j2bis" -> "2551000000", "prc1" -> "OUI", "prc3" -> "09")
    // BDC0002 takes the other values: prc1 NON and prc3 01, where BDC0001 has OUI and 09.
    check(r("BDC0002"), "prc2" -> "00101S2300702B02", "ch_code_client_j2" -> "C0002", "type_ctp1" -> "02",
      "prc1" -> "NON", "prc3" -> "01")
  }

  @Test def cdeLatestSettlementAndOwnProfile(): Unit = {
    // CdeProcessing is driven by hand rather than through rows, because one movement yields two
    // rows and rows' uniqueness check on the event number would reject them.
    val init = initTables // loads the lake and sl_config before CdeProcessing reads its structures
    val all = CdeProcessing.process(CdeProcessing.getModuleFlux(init, dao, "CDE", Litterals.targetFiliale,
      Litterals.targetTestDateArrete), init).collect()
    // E1's movement meets both rows of its dossier, each carrying the later settlement date
    val e1 = all.filter(_.getAs[String]("ch_numero_evenement") == "CDE0001")
    // There is one row per dossier row, and both are checked with the same values below.
    assertEquals(2, e1.length)
    e1.foreach(check(_, "dt_execution_reglement" -> "2023-12-20", "ch_code_devise_2" -> "978",
      "ch_chapitre_comptable_sup" -> "2511000000", "ch_chapitre_comptable_int" -> "9121000000",
      "ch_code_client" -> "C0002", "cd_profil" -> "YYY", "type_ctp" -> "05", "ch_code_produit" -> "XXX"))
    // no beneficiary account in the lake: no client, profile N/A
    check(all.find(_.getAs[String]("ch_numero_evenement") == "CDE0002").get, "ch_code_client" -> "null",
      "cd_profil" -> "N/A", "type_ctp" -> "null", "ch_chapitre_comptable_int" -> "9121000000")
  }

  @Test def doeExportDomiciliation(): Unit = {
    val r = rows(DoeProcessing, "DOE", "ch_numero_evenement")
    // prc1 is the agency followed by the dossier number, here 00101 and 2300601.
    check(r("DOE0001"), "ch_numero_dossier_j1" -> "2300601", "prc1" -> "001012300601",
      "ch_chapitre_comptable_j2" -> "2511000000", "ch_code_client_j2" -> "C0002", "type_ctp1" -> "02")
    check(r("DOE0002"), "prc1" -> "001012300602", "ch_code_client_j2" -> "C0001", "type_ctp1" -> "01")
  }

  @Test def mcnDueAndRepaymentDates(): Unit = {
    val r = rows(McnProcessing, "MCN", "ch_numero_evenement")
    // receivable due date and planned repayment; then mobilisation due date and executed repayment
    check(r("MCN0001"), "prc2" -> "001012300501", "ch_code_client_j2" -> "C0001", "type_ctp1" -> "01",
      "ch_chapitre_comptable_j2bis" -> "2231000000", "prc1" -> "OUI", "prc3" -> "2024-02-28", "prc4" -> "2024-02-20")
    check(r("MCN0002"), "prc2" -> "001012300502", "prc1" -> "NON", "prc3" -> "2024-01-04", "prc4" -> "2023-12-28")
  }

  @Test def pteAndPtiRemittances(): Unit = {
    val e = rows(PteProcessing, "PTE", "ch_numero_evenement")
    check(e("PTE0001"), "ch_numero_dossier" -> "2300411", "ch_code_devise_2" -> "978",
      "ch_chapitre_comptable_1" -> "2511000000", "ch_chapitre_comptable_2" -> "9111000000",
      "ch_compte_fusion" -> "00101009211", "ch_code_client" -> "C0001", "cd_profil" -> "P01", "type_ctp" -> "01")
    // PTE0002 is checked just for its second currency, 504 against PTE0001's 978.
    check(e("PTE0002"), "ch_code_devise_2" -> "504")
    val i = rows(PtiProcessing, "PTI", "ch_numero_evenement")
    check(i("PTI0001"), "prc2" -> "001012300421", "ch_code_devise_j2" -> "504", "ch_code_client_j2" -> "C0002",
      "type_ctp1" -> "02", "ch_chapitre_comptable_j2bis" -> "9111000000", "prc1" -> "OUI")
    check(i("PTI0002"), "prc2" -> "001012300422", "prc1" -> "NON")
    // a PTE dossier is not joined: no dossier, no internal account
    check(i("PTI0003"), "ch_numero_dossier_j1" -> "null", "prc2" -> "null", "prc1" -> "NON", "ch_code_client_j2" -> "C0002")
  }

  @Test def spfFeesByReconciliationAccount(): Unit = {
    val r = rows(SpfProcessing, "SPF", "ch_numero_evenement")
    // SPF0001 resolves through a client account. SPF0002 lands on a suspense chapter, so type_ctp1
    // is 03 and no market label is found.
    check(r("SPF0001"), "ch_chapitre_comptable_j2" -> "2511000000", "ch_code_client_j2" -> "C0001",
      "type_ctp1" -> "01", "ch_libelle_marche_jY" -> "Particuliers")
    // suspense account without client
    check(r("SPF0002"), "ch_chapitre_comptable_j2" -> "3472000000", "type_ctp1" -> "03", "ch_libelle_marche_jY" -> "null")
  }
}

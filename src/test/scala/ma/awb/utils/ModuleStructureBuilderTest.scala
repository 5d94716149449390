/*
 * Checks how ModuleStructureBuilder turns each module's JSON files under a config directory into
 * column maps for the contrat and evenement frames, ordered as declared. It also checks that
 * conditional groups pick a column per row from a metadata column. Two tests write their own
 * module directories next to the compiled test classes.
 */
package ma.awb.utils

import ma.awb.LocalLake
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import java.nio.file.{Files, Paths}

class ModuleStructureBuilderTest {
  /**
   * Its implicits are needed to build the small DataFrames from local tuples.
   */
  private val spark = LocalLake.spark
  import spark.implicits._

  /**
   * These are the expected contrat keys, in the order every module's contratMap must list them.
   */
  private val contratKeys = ("ENTITE CD_APPLICATION N_CONTRAT DT_ARRETE N_CPT_SUPPORT PCI_CPT_SUPPORT CD_AGENCE_CPT_SUPPORT " +
    "CD_DEVISE_CPT_SUPPORT N_CPT_INTERNE CD_AGENCE_CPT_INTERNE CD_DEVISE_CPT_INTERNE FLAG_FUSION_CPT_INTERNE PCI_CPT_INTERNE " +
    "IDT_CLIENT CD_PDT_SYS DT_DEB_CTR_COMPTABLE DT_ECHEANCE_INITIALE DT_ECHEANCE_EFFECTIVE DT_GEN_FLUX TAUX MNT_CONTRAT " +
    "CD_DEVISE_CONTRAT ENC_FIN_PRD_SYS TYPE_CONTREPARTIE FLAG_Differe_Franchise NBRE_JOURS_DIFFERE_FRANCHISE MARCHE " +
    "NIVEAU_SERVICE SEGMENT TYPE_CANAL CD_CANAL TYPE_TAUX REF_TAUX_VAR DATE_REV_TAUX").split(" ").toList

  @Test def everyModuleListsTheKeysInTheDeclaredOrder(): Unit = {
    val structs = ModuleStructureBuilder.generateStructMap("sl_config")
    assertEquals(23, structs.size) // the 16 of allModules and BDC CDE DOE MCN PTE PTI SPF
    // DAT's files leave keys out and CTB layers group 2 over group 1: both still give every key, in order.
    for (m <- Seq("DAT", "CTB")) {
      assertEquals(contratKeys, structs(m).contratMap.keys.toList)
      val e = structs(m).evenementMap.keys.toList
      // Evenement keys are checked only by count, first four and last, not in full.
      assertEquals((36, List("ENTITE", "CD_APPLICATION", "N_CONTRAT", "CD_DEVISE"), "COURS_DEVISE"), (e.size, e.take(4), e.last))
    }
  }

  @Test def aNatureOfGroupTwoTakesGroupTwosColumnAndTheOthersKeepGroupOnes(): Unit = {
    val ctb = ModuleStructureBuilder.generateStructMap("sl_config")("CTB")
    // The three natures share the same currencies, so any difference in the selected columns comes
    // from the nature's group alone.
    val rows = Seq(("CHQBAN", "978", "504"), ("ESCEFF", "978", "504"), ("AUTRE", "978", "504"))
      .toDF("ch_nature_de_la_transaction", "ch_code_devise", "code_devise_effet_j1")
      .select(ctb.evenementMap("TYPE_PP"), ctb.contratMap("CD_DEVISE_CONTRAT"), ctb.contratMap("TYPE_TAUX"))
      .as[(String, String, String)].collect().toList
    // CHQBAN (groupe_2) takes ng2's columns, the others ng1's; ng1's TYPE_TAUX is an "O" entry, so of the
    // others only a groupe_1 nature (ESCEFF) gets it.
    assertEquals(List(("02", "978", "N/A"), ("01", "504", "F"), ("01", "504", null)), rows)
  }

  @Test def aMissingOrInvalidGroupFileAddsNoLayer(): Unit = {
    // Written beside the compiled test classes, under a directory named like the one passed to
    // generateStructMap below.
    val dir = Paths.get(getClass.getResource("/").toURI).resolve("sl_test/X")
    Files.createDirectories(dir)
    // The metadata declares three groups on column n, so each of A, B and C selects a group.
    Files.write(dir.resolve("X_metadata.json"), ("""{"metadata":{"gest_conditionelle":"O","num_groupes":"3",""" +
      """"col_gest":"n","groupe_1":"A","groupe_2":"B","groupe_3":"C"}}""").getBytes)
    Files.write(dir.resolve("struct_X_ng1_evenement.json"),
      """{"TYPE_PP":{"type_remplissage":"LIT","jointure":"","champ_source":"1","gest_conditionelle":"N"}}""".getBytes)
    Files.write(dir.resolve("struct_X_ng3_evenement.json"), "{".getBytes) // ng2 is missing, ng3 invalid
    val typePp = ModuleStructureBuilder.generateStructMap("sl_test")("X").evenementMap("TYPE_PP")
    // Each of A, B and C yields ng1's literal 1, so no row reaches a layer for ng2 or ng3.
    assertEquals(List("1", "1", "1"), Seq("A", "B", "C").toDF("n").select(typePp).as[String].collect().toList)
  }

  @Test def aGroupCountWrittenAsAJsonNumberAppliesItsGroups(): Unit = {
    val dir = Paths.get(getClass.getResource("/").toURI).resolve("sl_num/Y")
    Files.createDirectories(dir)
    // num_groupes is the number 2 here, where the other metadata writes the string "3".
    Files.write(dir.resolve("Y_metadata.json"),
      """{"metadata":{"gest_conditionelle":"O","num_groupes":2,"col_gest":"n","groupe_1":"A","groupe_2":"B"}}""".getBytes)
    for (g <- Seq("1", "2")) Files.write(dir.resolve(s"struct_Y_ng${g}_evenement.json"),
      s"""{"TYPE_PP":{"type_remplissage":"LIT","jointure":"","champ_source":"$g","gest_conditionelle":"N"}}""".getBytes)
    val typePp = ModuleStructureBuilder.generateStructMap("sl_num")("Y").evenementMap("TYPE_PP")
    // A takes group 1's literal and B group 2's, so the numeric count was honoured.
    assertEquals(List("1", "2"), Seq("A", "B").toDF("n").select(typePp).as[String].collect().toList)
  }
}

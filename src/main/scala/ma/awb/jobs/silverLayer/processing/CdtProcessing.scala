/*
 * Builds the CDT silver-layer frame by joining accounting movements to their loan file and to two
 * account-table lookups, then deriving prc1 to prc4. Movement references are cut into join keys:
 * characters 1 to 6 become jkey1 and characters 11 to 12 become jkey2. The module table is renamed
 * onto the same keys and agency column before the left join. The two account lookups match on
 * account, agency and account currency, and client details come from getClientInfos.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.dto.{InitUfFlux, ModuleFlux}
import ma.awb.utils.ExtraDataFrameOperations._
import ma.awb.utils.Litterals
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lit, substring, when}

object CdtProcessing extends ModuleSLProcessing {
  /**
   * Picks the CDT entry of the shared extracted-structures map.
   */
  override val moduleMap: ModuleBaseMap = Litterals.extractedStructuresMap("CDT")
  /**
   * prc1 is OUI only when the merged account is present and non-empty. prc2 gives 1 for a
   * deferral, else 2 for a franchise, 0 when there is no franchise and the deferral is null, and
   * "0" otherwise. prc3 maps the capital periodicity to a letter: 0 gives F, 1 or 2 gives M, 3 to
   * 5 gives T, 6 to 11 gives S and 12 gives A. Anything else, including null, gives F; for
   * example, 4 gives T. prc4 takes the first disbursement date when jkey2 is "00", and the set-up
   * date otherwise.
   */
  override def process(moduleTables: ModuleFlux, initTables: InitUfFlux): DataFrame = {
    // join keys: file number and amendment number taken from the file reference
    moduleTables.moduleMvtComptableTable
      .withColumn("jkey1", substring(col("ch_reference_dossier"), 1, 6))
      .withColumn("jkey2", substring(col("ch_reference_dossier"), 11, 2))
      .joinRename(
        moduleTables.moduleTable
          .withColumnRenamed("ch_numero_dossier", "jkey1")
          .withColumnRenamed("numero_avenant", "jkey2")
          .withColumn("jkey2", col("jkey2").cast("int"))
          .withColumnRenamed("code_agence", "ch_code_agence")
          .withColumnRenamed("dt_mise_en_place_", "dt_mise_en_place")
        ,Seq("ch_code_agence", "jkey1", "jkey2"),
        "left", "j1")
      .joinRename(
        initTables.compteTable
          .withColumnRenamed("ch_numero_compte", "ch_compte_de_remboursement_j1")
          .withColumnRenamed("ch_devise_compte_frais","devise_compte_de_remboursement_j1")
          .select("ch_compte_de_remboursement_j1", "devise_compte_de_remboursement_j1", "ch_chapitre_comptable", "ch_code_client", "ch_code_agence"),
        Seq("ch_compte_de_remboursement_j1", "ch_code_agence", "devise_compte_de_remboursement_j1"),
        "left", "j2")
      .joinRename(
        initTables.compteTable
          .withColumnRenamed("ch_numero_compte", "ch_compte_engagement_j1")
          .withColumnRenamed("ch_devise_compte_frais","devise_compte_engagement_j1")
          .select("ch_chapitre_comptable", "ch_compte_fusion", "ch_compte_engagement_j1","ch_code_agence","devise_compte_engagement_j1"),
        Seq("ch_compte_engagement_j1", "ch_code_agence", "devise_compte_engagement_j1"),
        "left", "j2bis")
      .transform(df => getClientInfos(initTables)(df))
      .withColumn("prc1",
        when(col("ch_compte_fusion_j2bis").isNull || col("ch_compte_fusion_j2bis") === "", "NON")
          .otherwise("OUI"))
      .withColumn("prc2",
        when(col("ch_differe_j1") === "OUI", 1)
          .when(col("ch_franchise_j1") === "OUI", 2)
          .when(col("ch_franchise_j1") === "NON" && col("ch_differe_j1").isNull, 0)
          .otherwise("0"))
      .withColumn("prc3",
        when(col("dc_periodicite_capital_j1") === 0, lit("F"))
          .when(col("dc_periodicite_capital_j1") < 3 && col("dc_periodicite_capital_j1") > 0, lit("M"))
          .when(col("dc_periodicite_capital_j1") < 6 && col("dc_periodicite_capital_j1") >= 3, lit("T"))
          .when(col("dc_periodicite_capital_j1") < 12 && col("dc_periodicite_capital_j1") >= 6, lit("S"))
          .when(col("dc_periodicite_capital_j1") === 12, lit("A"))
          .otherwise(lit("F")))
      .withColumn("prc4",
        when(col("jkey2") === "00", col("dt_premier_deblocage_j1"))
          .otherwise(col("dt_mise_en_place_j1")))

  }
}

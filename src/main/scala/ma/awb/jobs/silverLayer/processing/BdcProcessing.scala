/*
 * Enriches BDC accounting movements with their subscription record, the credited and deposit
 * accounts and client data, then derives three columns. Every join is a left join, so each
 * movement row is kept and its joined columns are null when nothing matches. The two account joins
 * key on columns that the first join brings in under the j1 suffix, so that join must come first.
 * The derived columns read the suffixed names.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.dto.{InitUfFlux, ModuleFlux}
import ma.awb.utils.ExtraDataFrameOperations.DFWithExtraOperations
import ma.awb.utils.Litterals
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, concat, when}

object BdcProcessing extends ModuleSLProcessing {
  override val moduleMap: ModuleBaseMap = Litterals.extractedStructuresMap("BDC")

  /**
   * prc1 is "NON" when the deposit-account join found no merge account or an empty one, and "OUI"
   * otherwise. prc3 is "09" only for the flag "O", so a null flag also gives "01".
   */
  override def process(moduleTables: ModuleFlux, initTables: InitUfFlux): DataFrame = {
    // The dossier reference is the subscription number followed by the bond number: "123" and "45"
    // give "12345". Spark concat returns null if either part is null, and such a movement then
    // gets null j1 columns.
    moduleTables.moduleMvtComptableTable
      .joinRename(
        moduleTables.moduleTable.withColumn("jkey1",
          concat(col("ch_numero_souscription"), col("ch_numero_bon_caisse")))
          .withColumnRenamed("jkey1", "ch_reference_dossier"),
        Seq("ch_code_agence", "ch_reference_dossier"), "left", "j1")
      .joinRename(initTables
        .compteTable
        .withColumnRenamed("ch_numero_compte", "ch_compte_a_crediter_j1")
        .withColumnRenamed("ch_devise_compte_frais", "ch_code_devise")
        .select(
          "ch_compte_a_crediter_j1",
          "ch_code_devise",
          "ch_code_agence",
          "ch_chapitre_comptable",
          "ch_code_client"
        ),
        Seq("ch_compte_a_crediter_j1", "ch_code_agence", "ch_code_devise"), "left", "j2")
      //Comptes
      .joinRename(initTables
        .compteTable
        .withColumnRenamed("ch_numero_compte", "ch_compte_depot_j1")
        .withColumnRenamed("ch_devise_compte_frais", "ch_code_devise")
        .select(
          "ch_compte_depot_j1",
          "ch_code_devise",
          "ch_code_agence",
          "ch_chapitre_comptable",
          "ch_compte_fusion"
        ),
        Seq("ch_compte_depot_j1", "ch_code_agence", "ch_code_devise"), "left", "j2bis")
      //Client
      .transform(df => getClientInfos(initTables)(df))
      //processing
      .withColumn("prc1",
        when(col("ch_compte_fusion_j2bis").isNull || col("ch_compte_fusion_j2bis")  === "", "NON").otherwise("OUI"))
      .withColumn("prc2",
        concat(col("ch_code_agence"), col("ch_numero_souscription_j1"), col("ch_numero_bon_caisse_j1"))
      )
      .withColumn("prc3",
        when(col("ch_interets_pre_comptes_oui_non_j1") === "O", "09")
          .otherwise("01")
      )
  }
}

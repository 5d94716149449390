/*
 * Enriches CAU accounting movements with their guarantee record, a reconciliation account, the
 * commitment account and client data. It then derives a merge flag and the remaining guarantee
 * amount. All joins are left joins, so unmatched movements keep null joined columns. The
 * commitment-account join keys on the engagement account and currency that the first join brings
 * in, so it must follow that join.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.dto.{InitUfFlux, ModuleFlux}
import ma.awb.utils.ExtraDataFrameOperations.DFWithExtraOperations
import ma.awb.utils.Litterals
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, concat, when}

object CauProcessing extends ModuleSLProcessing {
  override val moduleMap: ModuleBaseMap = Litterals.extractedStructuresMap("CAU")

  /**
   * prc2 subtracts the cumulative released amount from the guarantee amount: 1000 minus 300 gives
   * 700. It is null when either value is null, for example after an unmatched first join.
   */
  override def process(moduleTables: ModuleFlux, initTables: InitUfFlux): DataFrame = {

    // The reference is the agency code followed by the guarantee number. The reconciliation
    // account is matched on the destination inter-agency code, not on the movement's own agency.
    moduleTables.moduleMvtComptableTable
      .joinRename(moduleTables.moduleTable
        .withColumn("jkey1", concat(col("ch_code_agence"), col("ch_numero_caution")))
        .withColumnRenamed("jkey1", "ch_reference_dossier"),
        Seq("ch_code_agence", "ch_reference_dossier"), "left", "j1")
      //Comptes
      .joinRename(initTables
        .compteTable
        .withColumnRenamed("ch_numero_compte", "ch_compte_rapprochement")
        .withColumnRenamed("ch_code_agence", "ch_code_agence_destinatrice_inter_agences")
        .select(
          "ch_compte_rapprochement",
          "ch_chapitre_comptable",
          "ch_code_client",
          "ch_code_agence_destinatrice_inter_agences",
          "ch_devise_compte_frais"
        ),
        Seq("ch_compte_rapprochement", "ch_code_agence_destinatrice_inter_agences"), "left", "j2")
      //Comptes
      .joinRename(initTables
        .compteTable
        .withColumnRenamed("ch_numero_compte", "ch_compte_engagement_j1")
        .withColumnRenamed("ch_devise_compte_frais", "ch_code_devise_j1")
        .select(
          "ch_compte_engagement_j1",
          "ch_chapitre_comptable",
          "ch_compte_fusion",
          "ch_code_agence",
          "ch_code_devise_j1"
        ),
        Seq("ch_compte_engagement_j1", "ch_code_agence", "ch_code_devise_j1"), "left", "j2bis")
      //Client
      .transform(df => getClientInfos(initTables)(df))
      //processing
      .withColumn("prc1", when(col("ch_compte_fusion_j2bis").isNull || col("ch_compte_fusion_j2bis") === "", "NON")
        .otherwise("OUI"))
      .withColumn("prc2", col("dc_montant_caution_j1") - col("dc_cumul_levees_j1"))

  }
}

/*
 * Builds the MCN module's enriched movement data for the shared silver-layer run. Accounting
 * movements are left-joined to their dossier, twice to the account table, then to client data
 * through getClientInfos, and finally gain the prc columns. Later steps read joined columns under
 * the suffix passed to each join, for example ch_compte_fusion_j2bis.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.dto.{InitUfFlux, ModuleFlux}
import ma.awb.utils.ExtraDataFrameOperations._
import ma.awb.utils.Litterals
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object McnProcessing extends ModuleSLProcessing {

  /**
   * Supplies the contrat and evenement column maps that run fills and selects after process.
   */
  override val moduleMap = Litterals.extractedStructuresMap("MCN")

  // ################## Spécificités module MCN ##################
  override def process(moduleTables : ModuleFlux, initTables: InitUfFlux) : DataFrame = {
     // The dossier key concatenates ch_type_dossier_mcne and ch_numero_dossier, so "AB" and "123"
     // give "AB123". A null part gives a null key and no j1 match. Each account join renames
     // account columns to the j1-suffixed beneficiary or MCNE names so they line up as keys. prc1
     // is "NON" when the fusion account is null or empty, otherwise "OUI". prc3 and prc4 fall back
     // to the mobilisation due date and the repayment date when the first date is null or empty.
     moduleTables.moduleMvtComptableTable
      // left/j1
      .joinRename(
        moduleTables.moduleTable
          .withColumn("jkey1", concat(col("ch_type_dossier_mcne"), col("ch_numero_dossier")))
          .withColumnRenamed("jkey1", "ch_reference_dossier"),
        Seq("ch_code_agence", "ch_reference_dossier"), "left", "j1"
      )
      // left/j2/compte
      .joinRename(
        initTables.compteTable
          .withColumnRenamed("ch_numero_compte", "ch_numero_compte_beneficiaire_j1")
          .withColumnRenamed("ch_devise_compte_frais", "ch_devise_compte_beneficiaire_j1")
          .select("ch_numero_compte_beneficiaire_j1", "ch_chapitre_comptable",
            "ch_code_client", "ch_devise_compte_beneficiaire_j1", "ch_code_agence"),
        Seq("ch_numero_compte_beneficiaire_j1", "ch_code_agence", "ch_devise_compte_beneficiaire_j1"),"left", "j2"
      )
       // left/j2bis/compte
       .joinRename(
         initTables.compteTable
           .withColumnRenamed("ch_numero_compte", "ch_numero_compte_mcne_j1")
           .withColumnRenamed("ch_devise_compte_frais", "ch_code_devise_dossier_creance_j1")
           .select("ch_numero_compte_mcne_j1", "ch_chapitre_comptable", "ch_compte_fusion",
             "ch_code_agence", "ch_code_devise_dossier_creance_j1"),
         Seq("ch_numero_compte_mcne_j1", "ch_code_agence", "ch_code_devise_dossier_creance_j1"),"left", "j2bis"
       )
      .transform(getClientInfos(initTables))
      .withColumn("prc1", when(col("ch_compte_fusion_j2bis").isNull ||
      col("ch_compte_fusion_j2bis") === "", "NON").otherwise("OUI"))
      .withColumn("prc2", concat(col("ch_code_agence"), col("ch_numero_dossier_j1")))
      .withColumn("prc3", when(col("dt_echeance_creance_j1").isNull || col("dt_echeance_creance_j1") === "",
        col("dt_echeance_mobilisation_j1")).otherwise(col("dt_echeance_creance_j1")))
      .withColumn("prc4", when(col("dt_execution_remboursement_j1").isNull || col("dt_execution_remboursement_j1") === "",
        col("dt_remboursement_j1"))
        .otherwise(col("dt_execution_remboursement_j1")))
  }
}

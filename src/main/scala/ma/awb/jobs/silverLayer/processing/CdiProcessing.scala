/*
 * Builds the CDI silver-layer frame by enriching accounting movements with their
 * documentary-credit file, the file's settled totals and two account-table lookups. The order
 * matters: later joins key on columns produced by earlier ones, such as
 * ch_numero_compte_donneur_ordre_j1 from the first join. Client details are then added through
 * getClientInfos, and three derived columns prc1 to prc3 are computed at the end.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.dto.{InitUfFlux, ModuleFlux}
import ma.awb.utils.ExtraDataFrameOperations._
import ma.awb.utils.Litterals
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object CdiProcessing extends ModuleSLProcessing {
  /**
   * Picks the CDI entry of the shared extracted-structures map.
   */
  override val moduleMap: ModuleBaseMap = Litterals.extractedStructuresMap("CDI")
  /**
   * Every join is left, so movements without a matching file or account stay with nulls.
   * Right-side columns are read back under their join tag suffix, such as ch_compte_fusion_j2bis.
   * Only VA or FO settlements are summed per reference and agency, keeping the latest execution
   * date. prc3 treats null amounts as zero: a credoc of 1000 with settlements 300 and 200 gives
   * 500.
   */
  override def process(moduleTables: ModuleFlux, initTables: InitUfFlux): DataFrame = {
    (moduleTables.moduleMvtComptableTable
      .joinRename(
        moduleTables.moduleTable
          .withColumn("jkey1", concat(col("ch_type_credoc"), col("ch_numero_dossier")))
          .withColumnRenamed("jkey1", "ch_reference_dossier"),
        Seq("ch_code_agence", "ch_reference_dossier"),
        "left", "j1")
      .joinRename(
        moduleTables.moduleTable
          .filter(col("ch_statut_reglement") === "VA" || col("ch_statut_reglement") === "FO")
          .withColumn("ch_reference_dossier", concat(col("ch_type_credoc"), col("ch_numero_dossier")))
          .select("ch_reference_dossier", "ch_code_agence", "dt_execution_reglement", "dc_montant_reglement")
          .groupBy("ch_reference_dossier", "ch_code_agence")
          .agg(max("dt_execution_reglement").as("dt_execution_reglement"),
            sum("dc_montant_reglement").as("dc_montant_reglement")),
        Seq("ch_code_agence", "ch_reference_dossier"),
        "left", "j1bis")
      .joinRename(
        initTables.compteTable
          .withColumnRenamed("ch_numero_compte", "ch_numero_compte_donneur_ordre_j1")
          .select("ch_numero_compte_donneur_ordre_j1", "ch_chapitre_comptable",
            "ch_code_client", "ch_devise_compte_frais", "ch_code_agence"),
        Seq("ch_numero_compte_donneur_ordre_j1", "ch_code_agence"),
        "left", "j2")
      .joinRename(
        initTables.compteTable
          .withColumnRenamed("ch_numero_compte", "ch_compte_engagement_j1")
          .select("ch_compte_engagement_j1", "ch_chapitre_comptable", "ch_compte_fusion", "ch_code_agence", "ch_devise_compte_frais"),
        Seq("ch_compte_engagement_j1", "ch_code_agence"),
        "left", "j2bis")
      .transform(df => getClientInfos(initTables)(df))

    ).withColumn("prc1",
      when(col("ch_compte_fusion_j2bis").isNull || col("ch_compte_fusion_j2bis") === "", "NON")
        .otherwise("OUI")
    ).withColumn("prc2",
      concat(col("ch_code_agence"), col("ch_numero_dossier_j1"))
    ).withColumn("prc3",
      coalesce(col("dc_montant_credoc_j1"), lit(0)) - coalesce(col("dc_montant_reglement_j1bis"), lit(0))
    )
  }
}

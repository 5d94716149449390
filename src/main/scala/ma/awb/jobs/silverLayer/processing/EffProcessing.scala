/*
 * Builds the EFF silver-layer dataset with plain Spark left joins, so every movement row is kept.
 * Movements meet the effects table on settlement account and lettering reference. They then meet
 * the account table twice: once for the settlement account's client and chapter, once for the
 * collection/discount account's ch_compte_fusion. Client, segment and account-type data follow,
 * the last keyed by a derived cd_profil.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.dto.{InitUfFlux, ModuleFlux}
import ma.awb.utils.Litterals.extractedStructuresMap
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, when}

object EffProcessing extends ModuleSLProcessing {
  override val moduleMap: ModuleBaseMap = extractedStructuresMap("EFF")

  override def process(moduleTables: ModuleFlux, initTables: InitUfFlux): DataFrame = {
    moduleTables.moduleMvtComptableTable
      .join(
        moduleTables.moduleTable
          .withColumnRenamed("ch_numero_compte", "ch_compte_rapprochement")
          .withColumnRenamed("ch_code_agence", "ch_code_agence_2")
          .withColumnRenamed("ch_numero_effet", "ch_reference_lettrage"),
        List("ch_compte_rapprochement", "ch_reference_lettrage"),
        "left"
      )
      .join(
        initTables.compteTable
          .withColumnRenamed("ch_devise_compte_frais", "ch_code_devise")
          .withColumnRenamed("ch_numero_compte", "ch_compte_rapprochement")
          .withColumnRenamed("ch_chapitre_comptable", "ch_chapitre_comptable_1")
          .select(
            "ch_compte_rapprochement",
            "ch_code_devise",
            "ch_code_agence",
            "ch_code_client",
            "ch_chapitre_comptable_1"
          ),
        List("ch_compte_rapprochement", "ch_code_agence", "ch_code_devise"),
        "left"
      )
      .join(
        initTables.compteTable
          .withColumnRenamed("ch_devise_compte_frais", "ch_code_devise_effet")
          .withColumnRenamed("ch_code_agence", "ch_code_agence_2")
          .withColumnRenamed("ch_numero_compte", "ch_numero_compte_encaiss_escompte")
          .withColumnRenamed("ch_chapitre_comptable", "ch_chapitre_comptable_2")
          .select(
            "ch_numero_compte_encaiss_escompte",
            "ch_code_devise_effet",
            "ch_code_agence_2",
            "ch_compte_fusion",
            "ch_chapitre_comptable_2"
          ),
        List("ch_numero_compte_encaiss_escompte", "ch_code_agence_2", "ch_code_devise_effet"),
        "left"
      )
      .join(initTables.clientTable, List("ch_code_client"), "left")
      .join(
        initTables
          .segmTable
          .withColumnRenamed("ch_code_segment", "ch_code_segmentation"),
        List("ch_code_segmentation"),
        "left"
      )
      .withColumn(
        "cd_profil",
        when(
          col("ch_code_client").isNull || col("ch_code_client") === "", "N/A"
        ).otherwise(col("ch_code_profil"))
      )
      .join(
        initTables.typeCpt,
          List("cd_profil"),
        "left"
      )
  }

}

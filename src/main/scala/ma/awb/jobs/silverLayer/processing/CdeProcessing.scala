/*
 * Gives CDE movements fixed profile and product codes and joins each one to its documentary credit
 * record, which carries the latest settlement date of that dossier. It then joins the beneficiary
 * and commitment accounts, the client, and an account-type table keyed by profile. Plain joins
 * keep column names unchanged, so each account join's chapter column is renamed before the next
 * join brings in another.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.dto.{InitUfFlux, ModuleFlux}
import ma.awb.utils.Litterals
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, concat, lit, max, when}

object CdeProcessing extends ModuleSLProcessing {

  override val moduleMap: ModuleBaseMap = Litterals.extractedStructuresMap("CDE")

  /**
   * The client's own profile is dropped before its join. So cd_profil is "N/A" when the client
   * code is null or empty, and otherwise the "YYY" set at the start. That value selects the
   * typeCpt row.
   */
  override def process(moduleTables: ModuleFlux, initTables: InitUfFlux): DataFrame = {


    // The self-join replaces each record's settlement date with the maximum over its reference and
    // agency, so all rows of one dossier share the latest date. The record's currency is renamed
    // to ch_code_devise_2 so that it does not collide with the ch_code_devise used as a key in the
    // account joins.
    moduleTables.moduleMvtComptableTable
      .withColumn("ch_code_profil", lit("YYY")) // Profil
      .withColumn("ch_code_produit", lit("XXX")) // Product
      .join(moduleTables.moduleTable
        .drop("dt_execution_reglement")
        .withColumnRenamed("ch_code_devise", "ch_code_devise_2")
        .withColumn("ch_reference_dossier", concat(col("ch_type_credoc"), col("ch_numero_dossier")))
        .join(
          moduleTables.moduleTable
            .withColumn("ch_reference_dossier", concat(col("ch_type_credoc"), col("ch_numero_dossier")))
            .select("ch_reference_dossier", "ch_code_agence", "dt_execution_reglement")
            .groupBy("ch_reference_dossier", "ch_code_agence")
            .agg(max("dt_execution_reglement").as("dt_execution_reglement")),
          Seq("ch_reference_dossier", "ch_code_agence"), "left"),
        Seq("ch_code_agence", "ch_reference_dossier"), "left")
      .join(initTables.compteTable
        .withColumnRenamed("ch_numero_compte", "ch_numero_compte_beneficiaire")
        .withColumnRenamed("ch_devise_compte_frais", "ch_code_devise")
        .select(
          "ch_numero_compte_beneficiaire",
          "ch_chapitre_comptable",
          "ch_code_client",
          "ch_code_devise",
          "ch_code_agence"
        ),
        Seq("ch_numero_compte_beneficiaire", "ch_code_agence", "ch_code_devise"), "left")
      .withColumnRenamed("ch_chapitre_comptable", "ch_chapitre_comptable_sup")
      .join(
        initTables.compteTable
          .withColumnRenamed("ch_numero_compte", "ch_compte_engagement")
          .withColumnRenamed("ch_devise_compte_frais", "ch_code_devise")
          .select(
            "ch_compte_engagement",
            "ch_chapitre_comptable",
            "ch_compte_fusion",
            "ch_code_agence",
            "ch_code_devise"
          ),
        Seq("ch_compte_engagement", "ch_code_agence", "ch_code_devise"), "left")
      .withColumnRenamed("ch_chapitre_comptable", "ch_chapitre_comptable_int")
      .join(initTables.clientTable.drop("ch_code_profil"), Seq("ch_code_client"), "left")
      .withColumn("cd_profil", when(
        col("ch_code_client").isNull || col("ch_code_client") === "", "N/A")
        .otherwise(col("ch_code_profil")))
      .join(initTables.typeCpt, Seq("cd_profil"), "left")
  }

}

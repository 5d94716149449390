/*
 * Builds the PTE silver-layer view by left-joining accounting movements with their dossier, two
 * account lookups, the client and the account type. Every movement row is kept: unmatched lookups
 * leave nulls, and a key that matches several right-side rows repeats the movement once per match.
 * The first account lookup supplies ch_code_client for the client join, and the profile derived
 * from the client feeds the last join, so the joins must run in this order.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.dto.{InitUfFlux,ModuleFlux}
import ma.awb.utils.Litterals._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object PteProcessing extends ModuleSLProcessing {
  override val moduleMap: ModuleBaseMap = extractedStructuresMap("PTE")

  override def process(moduleTables: ModuleFlux, initTables: InitUfFlux): DataFrame ={
    // Both account joins select ch_chapitre_comptable, so each copy is renamed to _1 or _2 right
    // after its join. The dossier's ch_code_devise becomes ch_code_devise_2 so that the account
    // joins key on the movement's ch_code_devise. Reference example: type RE and number 123 give
    // RE123, while a null part gives a null reference that matches no movement.
    moduleTables.moduleMvtComptableTable
      .join(
        moduleTables.moduleTable.withColumn("ch_reference_dossier",concat(col("ch_type_remdoc"),col("ch_numero_dossier")))
          .withColumnRenamed("ch_code_devise","ch_code_devise_2"),
        Seq("ch_code_agence","ch_reference_dossier"),
        "left"
      )
      .join(
        initTables.compteTable
          .withColumnRenamed("ch_numero_compte","ch_numero_compte_remettant")
          .withColumnRenamed("ch_devise_compte_frais","ch_code_devise")
          .select(
            "ch_numero_compte_remettant",
            "ch_chapitre_comptable",
            "ch_code_client",
            "ch_code_devise",
            "ch_code_agence"
          ),
        Seq("ch_numero_compte_remettant","ch_code_agence","ch_code_devise"),
        "left"
      ).withColumnRenamed("ch_chapitre_comptable","ch_chapitre_comptable_1")
      .join(
        initTables.compteTable
          .withColumnRenamed("ch_numero_compte","ch_compte_exigible_apres_encaissement")
          .withColumnRenamed("ch_devise_compte_frais","ch_code_devise")
          .select(
            "ch_compte_exigible_apres_encaissement",
            "ch_chapitre_comptable",
            "ch_compte_fusion",
            "ch_code_agence",
            "ch_code_devise"
          ),
        Seq("ch_compte_exigible_apres_encaissement","ch_code_agence","ch_code_devise"),
        "left"
      ).withColumnRenamed("ch_chapitre_comptable","ch_chapitre_comptable_2")
      .join(
        initTables.clientTable,
        Seq("ch_code_client"),
        "left"
      ).withColumn("cd_profil",
        // rows without a client get the "N/A" profile
        when(col("ch_code_client").isNull || col("ch_code_client") === "","N/A")
          .otherwise(col("ch_code_profil"))
      ).join(
        initTables.typeCpt,
        Seq("cd_profil"),
        "left"
      )
  }
}

/*
 * Adds dossier, account and client details to the TRF module's accounting movements through three
 * left joins. Movements match TRF dossiers (j1), then their reconciliation account (j2), then the
 * ordering party's account, which is read from the dossier columns that j1 brought in (j3).
 * getClientInfos then runs, and prc1 is added as agency concatenated with the dossier's
 * ch_numero_dossier_j1. Unlike SPF and VRT, getModuleFlux is inherited here.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.dto.{InitUfFlux, ModuleFlux}
import ma.awb.utils.ExtraDataFrameOperations._
import ma.awb.utils.Litterals.extractedStructuresMap
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object TrfProcessing extends ModuleSLProcessing {
  override val moduleMap: ModuleBaseMap = extractedStructuresMap("TRF")

  /*
   * 1- add extra ref join for accounting movements
   * 2- add connection with compte
   * 3- add  account of donneur d'ordre
   * 4- add join with client
   * 5- add client and prc column
   *
   */

  override def process(moduleTables: ModuleFlux, initTables: InitUfFlux): DataFrame = {
    // The dossier key is transfer type concatenated with dossier number, so "T" and "0042" give
    // "T0042". A null in either part makes the key null, and the movement then finds no dossier.
    moduleTables.moduleMvtComptableTable
      .joinRename(
        moduleTables.moduleTable
          .filter(col("ch_type_dossier") === "TRF")
          .withColumn("jkey1", concat(col("ch_type_transfert_rapatriement"), col("ch_numero_dossier")))
          .withColumnRenamed("jkey1", "ch_reference_dossier")
        , Seq("ch_code_agence", "ch_reference_dossier"), "left", "j1")
      .joinRename(initTables.compteTable
        .withColumnRenamed("ch_numero_compte", "ch_compte_rapprochement")
        .select(
          "ch_compte_rapprochement",
          "ch_chapitre_comptable",
          "ch_code_client",
          "ch_code_agence",
          "ch_devise_compte_frais"
        )
        , Seq("ch_compte_rapprochement",
          "ch_code_agence"
        ), "left", "j2")
      .joinRename(initTables.compteTable
        .withColumnRenamed("ch_numero_compte", "ch_compte_donneur_ordre_j1")
        .select(
          "ch_compte_donneur_ordre_j1",
          "ch_code_agence",
          "ch_chapitre_comptable",
          "ch_devise_compte_frais",
          "ch_code_client"
        )
        , Seq("ch_compte_donneur_ordre_j1",
          "ch_code_agence",
        ), "left", "j3")
      .transform(getClientInfos(initTables))
      .withColumn("prc1", concat(col("ch_code_agence"), col("ch_numero_dossier_j1")))
  }
}

/*
 * Builds the ARR module's silver-layer rows from its accounting movements through a chain of left
 * joins. getModuleFlux supplies an ArrModuleFlux, and process reads that flux's contract types and
 * operation-code list, so the two methods must be used together. process adds to each movement its
 * contract, the dossier reference of a matching movement, and the account's chapter, client,
 * fusion account and balance. It then adds client details through getClientInfos and derives three
 * columns (prc1, prc2 and prc4), after filling rate and amount columns with constant markers.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.dao.HiveIO
import ma.awb.jobs.silverLayer.dto.{ArrModuleFlux, InitUfFlux, ModuleFlux}
import ma.awb.utils.ExtraDataFrameOperations.DFWithExtraOperations
import ma.awb.utils.Litterals
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

import java.time.LocalDate

object ArrProcessing extends ModuleSLProcessing {
  override val moduleMap: ModuleBaseMap = Litterals.extractedStructuresMap("ARR")

  /**
   * Returns an ArrModuleFlux instead of the default flux, because process casts to it to read
   * typeContrat and arrtCdOpList; moduleCode is not passed on.
   */
  override def getModuleFlux(initTables: InitUfFlux,
                             dao: HiveIO,
                             moduleCode: String,
                             filiale: String,
                             dateArrete: LocalDate
                            ): ModuleFlux = new ArrModuleFlux(dao, initTables, filiale, dateArrete)

  /**
   * Every join is left, so each movement row is kept. The right side's columns come back with the
   * alias given to joinRename as a suffix, which is why later steps read extension_contrat_jC,
   * ch_compte_fusion_j2 and dc_solde_comptable_j2. Spark's concat returns null when any part is
   * null, so an unmatched contract leaves prc1 null.
   */
  override def process(moduleTables: ModuleFlux, initTables: InitUfFlux): DataFrame = {
    // The cast throws ClassCastException unless the flux came from getModuleFlux above, which
    // always builds an ArrModuleFlux.
    val arrModuleTables = moduleTables.asInstanceOf[ArrModuleFlux]
    // The movement key uses ch_compte_rapprochement where the lookup key uses ch_numero_compte. A
    // movement is therefore linked to one on that account with the same agency, currency, date and
    // piece, and a null key part matches nothing. For prc4 with extension 01, a balance of -150
    // stays -150 and 200 becomes 0. With any other or null extension, 200 stays and -150 becomes
    // 0, and a null balance gives 0. prc2 is OUI only for a non-null, non-empty fusion account.
    moduleTables.moduleMvtComptableTable
      .joinRename(
        arrModuleTables.typeContrat
          .withColumnRenamed("numero_compte", "ch_numero_compte")
          .withColumnRenamed("code_operation", "ch_code_operation"),
        Seq("ch_numero_compte", "filiale", "ch_code_operation"), "left", "jC")
      .withColumn("jkey1",
        concat(
          col("ch_code_agence"),
          col("ch_compte_rapprochement"),
          col("ch_code_la_devise_origine_la_transaction"),
          col("dt_comptable"),
          col("ch_piece_comptable")
        )
      )
      .joinRename(
        // movements of the module's operation codes, excluding the target accounts
        initTables.mvtComptableTable
          .filter(col("ch_code_operation").isin(arrModuleTables.arrtCdOpList: _*))
          .withColumn("jkey1",
            concat(
              col("ch_code_agence"),
              col("ch_numero_compte"),
              col("ch_code_la_devise_origine_la_transaction"),
              col("dt_comptable"),
              col("ch_piece_comptable")
            )
          )
          .select("jkey1", "ch_reference_dossier", "ch_numero_compte", "ch_code_agence", "ch_code_devise")
          .join(moduleTables.accountTargetList, Seq("ch_numero_compte", "ch_code_agence", "ch_code_devise"), "leftanti")
          .select("jkey1", "ch_reference_dossier")
          .distinct(),
        Seq("jkey1"), "left", "jD"
      )
      .withColumn("dc_taux_taxe_interets_debiteur_j1", lit("NAN-ARR"))
      .withColumn("dc_taux_taxe_interets_crediteur_j1", lit("NAN-ARR"))
      .withColumn("dc_taux_taxe_commission_decouvert_j1", lit("NAN-ARR"))
      .withColumn("dc_taux_taxe_commission_mouvement_j1", lit("NAN-ARR"))
      .withColumn("dc_taux_taxe_commission_compte_j1", lit("NAN-ARR"))
      .withColumn("dc_taux_interets_debiteurs_j1bis", lit("NAN-PROV"))
      .withColumn("dc_taux_interets_crediteurs_j1bis", lit("NAN-PROV"))
      .withColumn("dc_taux_taxe_interets_debiteur_j1bis", lit("NAN-PROV"))
      .withColumn("dc_taux_taxe_commission_decouvert_j1bis", lit("NAN-PROV"))
      .withColumn("dc_taux_taxe_frais_j1bis", lit("NAN-PROV"))
      .withColumn("dc_taux_taxe_commission_mouvement_j1bis", lit("NAN-PROV"))
      .withColumn("dc_taux_taxe_interets_crediteur_j1bis", lit("NAN-PROV"))
      .withColumn("dc_montant_taxe_interets_debiteurs_j1bis", lit("NAN-PROV"))
      .withColumn("dc_montant_taxe_frais_fixes_j1bis", lit("NAN-PROV"))
      .withColumn("dc_montant_taxe_interets_crediteurs_j1bis", lit("NAN-PROV"))
      .withColumn("dc_montant_prelevements_liberatoires_j1bis", lit("NAN-PROV"))
      .joinRename(
        initTables.compteTable
          .withColumnRenamed("ch_devise_compte_frais", "ch_code_la_devise_origine_la_transaction")
          .withColumnRenamed("ch_numero_compte", "ch_compte_rapprochement")
          .select(
            "ch_compte_rapprochement",
            "ch_chapitre_comptable",
            "ch_code_client",
            "ch_code_agence",
            "ch_code_la_devise_origine_la_transaction",
            "ch_compte_fusion",
            "dc_solde_comptable"),
        Seq("ch_compte_rapprochement", "ch_code_agence", "ch_code_la_devise_origine_la_transaction"), "left", "j2"
      )
      .transform(getClientInfos(initTables))
      .withColumn("prc1",
        concat(col("ch_code_agence"), col("ch_code_devise"),
          col("ch_compte_rapprochement"), col("ch_piece_comptable"), col("extension_contrat_jC"))
      )
      .withColumn("prc2",
        when(col("ch_compte_fusion_j2").isNull || col("ch_compte_fusion_j2") === "", "NON")
          .otherwise("OUI")
      )
      // contract extension "01" keeps only negative balances, others only non-negative ones
      .withColumn("prc4",
        when(col("extension_contrat_jC") === "01",
          when(col("dc_solde_comptable_j2") < 0, col("dc_solde_comptable_j2")).otherwise(0))
          .otherwise(when(col("dc_solde_comptable_j2") >= 0, col("dc_solde_comptable_j2")).otherwise(0)
          )
      )
  }

}

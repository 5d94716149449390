/*
 * Builds the MON module's enriched movement data. Movements receive a prefixed subscription
 * reference and a fixed dossier type, which match them to the dossier table. They are then joined
 * to the account table on the reconciliation account, agency and currency, and enriched with
 * client data through getClientInfos. Finally they gain counterparty-type and currency columns.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.dto.{InitUfFlux, ModuleFlux}
import ma.awb.utils.ExtraDataFrameOperations._
import ma.awb.utils.Litterals
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object MonProcessing extends ModuleSLProcessing {

  override val moduleMap = Litterals.extractedStructuresMap("MON")

  // ################## Spécificités module MON ##################
  override def process(moduleTables : ModuleFlux, initTables: InitUfFlux) : DataFrame = {
    // The key prefixes ch_reference_dossier with "MON", so "123" gives "MON123".
    // ch_reference_souscription_ncon is null whenever any of its five parts is null. The account
    // join needs ch_code_devise already on the movements. type_ctp2 and type_ctp3 repeat
    // type_ctp1's rule with their own default codes. prc1 takes ch_code_devise_rattache_j1 when
    // the billing account is empty or null, otherwise ch_code_devise_facturation_j1.
    moduleTables.moduleMvtComptableTable
      .withColumn("jkey1", concat(lit("MON"), col("ch_reference_dossier")))
      .withColumn("ch_reference_souscription_ncon",
        concat(lit("MON"), col("ch_reference_dossier"), col("ch_code_agence"), col("ch_compte_rapprochement"),
          col("ch_nature_de_la_transaction")))
      .withColumnRenamed("jkey1", "ch_reference_souscription")
      .withColumn("ch_type_dossier", lit("MON"))
      .joinRename(
        moduleTables.moduleTable,
        Seq("ch_reference_souscription", "ch_type_dossier"),
        "left", "j1"
      )
      .joinRename(
        initTables.compteTable
          .withColumnRenamed("ch_devise_compte_frais", "ch_code_devise")
          .withColumnRenamed("ch_numero_compte", "ch_compte_rapprochement")
          .select("ch_compte_rapprochement", "ch_code_devise", "ch_code_agence", "ch_code_client",
            "ch_chapitre_comptable"),
        Seq("ch_compte_rapprochement", "ch_code_agence", "ch_code_devise"), "left", "j2"
      )
      .transform(getClientInfos(initTables))
      .withColumn("type_ctp2", when(col("ch_code_client_j2").isNull ||
        col("ch_code_client_j2") === "", "XX").otherwise(col("type_ctp_jZ")))
      .withColumn("type_ctp3", when(col("ch_code_client_j2").isNull ||
        col("ch_code_client_j2") === "", "YY").otherwise(col("type_ctp_jZ")))
      .withColumn("prc1", when(col("ch_code_numero_compte_facturation_j1") === ""
        || col("ch_code_numero_compte_facturation_j1").isNull, col("ch_code_devise_rattache_j1"))
        .otherwise(col("ch_code_devise_facturation_j1")))
  }
}

/*
 * Builds the CTB silver-layer dataset from the module's accounting movements. Rows whose
 * transaction nature is null, empty, SAILOT or TRBANA are dropped first. The rest are left-joined
 * to matching init movements (suffix jC), to CHQBAN movements of account 33114910005 (jD) and to
 * the module table (j1). From those joins it picks the agency and currency used to find the
 * account, joins the account table twice (j2, j2bis), adds client data and sets prc1. The supp
 * columns read _jC and _jD fields, so those joins must run before them.
 */
package ma.awb.jobs.silverLayer.processing

import ma.awb.jobs.silverLayer.dto.{InitUfFlux, ModuleFlux}
import ma.awb.utils.ExtraDataFrameOperations.DFWithExtraOperations
import ma.awb.utils.Litterals.extractedStructuresMap
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object CtbProcessing extends ModuleSLProcessing {
  /**
   * The structure description is looked up under the CTB key.
   */
  override val moduleMap: ModuleBaseMap = extractedStructuresMap("CTB")

  /**
   * Both sides build jkey1 with concat, which gives null if any part is null, so such rows never
   * match. On the init side the account number takes the place of the reconciliation account. The
   * leftanti join drops accounts present in accountTargetList before distinct. Distinct keeps one
   * row per jkey1, agency and currency, but one key can still have several agency or currency
   * pairs, and each pair duplicates the module row. For CHQBAN the jD destination agency is used,
   * or the row's own agency if that is null. EXPREF keeps its own agency and currency, and every
   * other nature takes them from jC.
   */
  override def process(moduleTables: ModuleFlux, initTables: InitUfFlux): DataFrame = moduleTables.moduleMvtComptableTable.filter(col("ch_nature_de_la_transaction") =!= "SAILOT" && col("ch_nature_de_la_transaction") =!= "TRBANA" && col("ch_nature_de_la_transaction").isNotNull && col("ch_nature_de_la_transaction") =!= "")
    .withColumn("jkey1", concat(col("ch_compte_rapprochement"), col("ch_piece_comptable"), col("ch_reference_lettrage"), col("dt_comptable")))
    .joinRename(initTables.mvtComptableTable
      .filter(col("ch_nature_de_la_transaction") =!= "SAILOT" && col("ch_nature_de_la_transaction") =!= "TRBANA" && col("ch_nature_de_la_transaction").isNotNull && col("ch_nature_de_la_transaction") =!= "")
      .filter(col("ch_code_module") === "CTB")
      .withColumn("jkey1", concat(col("ch_numero_compte"), col("ch_piece_comptable"), col("ch_reference_lettrage"), col("dt_comptable")))
      .select("jkey1", "ch_numero_compte", "ch_code_agence", "ch_code_devise")
      .join(moduleTables.accountTargetList, Seq("ch_numero_compte", "ch_code_agence", "ch_code_devise"), "leftanti")
      .select("jkey1", "ch_code_devise", "ch_code_agence").distinct(), Seq("jkey1"), "left", "jC")

    //jkey2 for extraction CHQBAN compte 33114910005 in mvtComptableTable

    .withColumn("jkey2", concat(col("ch_piece_comptable"), col("ch_reference_lettrage"), col("dt_comptable")))
    .joinRename(initTables.mvtComptableTable
      .filter(col("ch_code_module") === "CTB")
      .filter(col("ch_nature_de_la_transaction") === "CHQBAN")
      .filter(col("ch_numero_compte")==="33114910005")
      .withColumn("jkey2", concat(col("ch_piece_comptable"), col("ch_reference_lettrage"), col("dt_comptable")))
      .select("jkey2", "ch_numero_compte", "ch_code_agence", "ch_code_devise", "ch_code_agence_destinatrice_inter_agences", "ch_nature_de_la_transaction")
      .join(moduleTables.accountTargetList , Seq("ch_numero_compte", "ch_code_agence", "ch_code_devise"), "leftanti").distinct(), Seq("jkey2"), "left", "jD")

    .joinRename(moduleTables.moduleTable
      .withColumnRenamed("ch_numero_compte", "ch_compte_rapprochement")
      .withColumnRenamed("ch_numero_effet", "ch_reference_lettrage"), Seq("ch_compte_rapprochement", "ch_reference_lettrage"), "left", "j1")

    .withColumn("code_agence_supp", when(col("ch_nature_de_la_transaction") === "CHQBAN",
      when(col("ch_code_agence_destinatrice_inter_agences_jD").isNull, col("ch_code_agence"))
        .otherwise(col("ch_code_agence_destinatrice_inter_agences_jD"))
    )
      .when(col("ch_nature_de_la_transaction") === "EXPREF", col("ch_code_agence"))
      .otherwise(col("ch_code_agence_jC")))

    .withColumn("code_devise_supp", when(col("ch_nature_de_la_transaction") === "CHQBAN", col("ch_code_devise"))
      .when(col("ch_nature_de_la_transaction") === "EXPREF", col("ch_code_devise"))
      .otherwise(col("ch_code_devise_jC")))

    .joinRename(initTables.compteTable.withColumnRenamed("ch_code_agence", "code_agence_supp")
      .withColumnRenamed("ch_devise_compte_frais", "code_devise_supp")
      .withColumnRenamed("ch_numero_compte", "ch_compte_rapprochement")
      .select("ch_compte_rapprochement", "code_devise_supp", "code_agence_supp", "ch_code_client", "ch_chapitre_comptable"), Seq("ch_compte_rapprochement", "code_agence_supp", "code_devise_supp"), "left", "j2")

    .joinRename(initTables.compteTable.withColumnRenamed("ch_devise_compte_frais", "code_devise_effet_j1")
      .withColumnRenamed("ch_code_agence", "ch_code_agence_j1")
      .withColumnRenamed("ch_numero_compte", "ch_numero_compte_encaiss_escompte_j1")
      .select("ch_numero_compte_encaiss_escompte_j1", "code_devise_effet_j1", "ch_code_agence_j1", "ch_compte_fusion", "ch_chapitre_comptable"), Seq("ch_numero_compte_encaiss_escompte_j1", "ch_code_agence_j1", "code_devise_effet_j1"), "left", "j2bis")

    .transform(df => getClientInfos(initTables)(df))

    .withColumn("prc1", when(col("ch_compte_fusion_j2bis").isNull || col("ch_compte_fusion_j2bis") === "", "NON").otherwise("OUI"))
}

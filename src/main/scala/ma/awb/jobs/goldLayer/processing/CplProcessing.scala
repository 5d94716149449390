/*
 * Builds CPL rows from the account balance table by keeping the accounts that either have no
 * contract in the silver-layer contract flux or whose gold-layer monthly average balance differs
 * from the balance table's own. Each kept account is enriched from the account, client and segment
 * referentials and then split into two rows: contract suffix 01 for the debit side and 02 for the
 * credit side. The rows then get product, maturity, duration, production period and reserve-rate
 * fields from the engine reference tables. A TCI rate is found through four lookups that run from
 * most specific to least specific. Everything is one chain of DataFrame transformations with no
 * shared state, and only the final projection is returned.
 */
package ma.awb.jobs.goldLayer.processing

import ma.awb.dao.HiveIO
import ma.awb.jobs.goldLayer.dto.InitEngFlux
import ma.awb.jobs.silverLayer.dto.InitUfFlux
import ma.awb.utils.Config.dateArrete
import ma.awb.utils.ExtraDataFrameOperations.DFWithExtraOperations
import org.apache.spark.sql._
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object CplProcessing {

  /**
   * Solde_compte_Df must carry the account key (agency, number, currency), month, year, filiale,
   * DT_ARRETE and ENC_MOY_MENS_solde_compte, because the joins and flags below reference them by
   * name. joinRename comes back with the right side's extra columns carrying the given suffix, as
   * later names such as ch_code_client_co and taux_ro_1_resob show.
   */
  def process_cpl(
    dao: HiveIO,
    goldlayerdf: DataFrame,
    silverlayerflux: Map[String, Map[String, DataFrame]],
    initengflux: InitEngFlux,
    inituflux: InitUfFlux,
    Solde_compte_Df: DataFrame,
  ): DataFrame = {
    // Sets the leading columns of the returned frame and their order. The final select appends the
    // reserve and FCG columns after these. Columns set below but not listed here, such as
    // MARGE_RESULTAT or PNB_ANALYTIQUE, are dropped from the output, so a new output field must be
    // both computed and added here.
    val CPL_COLUMNS: List[String] = List(
      "ENTITE",
      "CD_APPLICATION",
      "N_CONTRAT",
      "DT_ARRETE",
      "N_CPT_SUPPORT",
      "PCI_CPT_SUPPORT",
      "CD_AGENCE_CPT_SUPPORT",
      "CD_DEVISE_CPT_SUPPORT",
      "N_CPT_INTERNE",
      "CD_AGENCE_CPT_INTERNE",
      "CD_DEVISE_CPT_INTERNE",
      "FLAG_FUSION_CPT_INTERNE",
      "PCI_CPT_INTERNE",
      "IDT_CLIENT",
      "CD_PDT_SYS",
      "CD_PDT_PILOTAGE",
      "CD_FAMILLE",
      "CD_S_FAMILLE",
      "CD_PDT_ELEMENTAIRE",
      "DT_DEB_CTR_COMPTABLE",
      "DT_ECHEANCE_INITIALE",
      "DT_ECHEANCE_EFFECTIVE",
      "DT_GEN_FLUX",
      "TAUX",
      "MNT_CONTRAT",
      "CD_DEVISE_CONTRAT",
      "ENC_FIN_PRD_SYS",
      "TYPE_CONTREPARTIE",
      "FLAG_Differe_Franchise",
      "NBRE_JOURS_DIFFERE_FRANCHISE",
      "ENC_MOY_MENS",
      "ENC_MOY_MENS_CR",
      "ENC_MOY_MENS_DB",
      "FLAG_IMPAYE",
      "TCI",
      "FLAG_SOUFFRANCE",
      "MATURITE_INIT",
      "CESS_INT_CAPITAUX",
      "CESS_INT_CAPITAUX_RO",
      "TAUX_RO",
      "EMM_RO",
      "FCG",
      "INT_RO",
      "MARCHE",
      "NIVEAU_SERVICE",
      "SEGMENT",
      "TYPE_CANAL",
      "CD_CANAL",
      "DURATION_MOY",
      "PERIODE_PROD",
      "TYPE_TAUX",
      "REF_TAUX_VAR",
      "DATE_REV_TAUX",
    )

    // Engine reference tables, used only after the 01/02 split: nomenclature by entity, product
    // hierarchy, non-amortised products, default durations by product and by sub-family, reserve
    // rates and TCI history depth.
    val Nomenclature = initengflux.nomenclature
    val ref_pil_pdt = initengflux.refPilPdtTable
    val pdt_non_amort = initengflux.pdtNonAmortTable
    val duration_par_def = initengflux.durationParDefTable
    val duration_par_def2 = initengflux.durationParDef2Table
    val reseobl = initengflux.reseoblTable
    val prhistotci = initengflux.prhistotciTable

    // Pilotage referentials, chained by key: account to client through the client code, and client
    // to segment through the segmentation code.
    val compte_co_Referentiel_pilotage = inituflux.compteTable
    val client_sg_Referentiel_pilotage = inituflux.clientTable
    val segment_sg_Referentiel_pilotage = inituflux.segmTable

    // Takes the "contrat" frame from every inner map that has one and unions them by position, so
    // they must share column order. If no inner map has that key, reduce on the empty Seq throws
    // an UnsupportedOperationException.
    val contrats_unifier = silverlayerflux.values
      .flatMap(innerMap => innerMap.get("contrat"))
      .toSeq
      .reduce((df1, df2) => df1.union(df2))

    // Accounts of the balance table that have no contract in the unified flux
    val df_non_remonte = Solde_compte_Df
      .join(
        contrats_unifier
          .withColumn("month", month(col("DT_ARRETE")))
          .withColumn("year", year(col("DT_ARRETE")))
          .select("CD_AGENCE_CPT_INTERNE", "N_CPT_INTERNE", "CD_DEVISE_CPT_INTERNE", "year", "month")
          .distinct(),       
        Seq("month", "year", "CD_DEVISE_CPT_INTERNE", "N_CPT_INTERNE", "CD_AGENCE_CPT_INTERNE"),
        "leftanti",
      )
      .withColumn("flag_cpt_non_remonte", lit("1"))
      .withColumn("ENC_MOY_MENS_COMPTE_gl", lit("N/A"))
      .withColumn("flag_emm", lit("N/A"))
    // Accounts present in the gold layer, flagged when their average balance differs
    val df_remonte = Solde_compte_Df
      .joinRename(
        goldlayerdf
          .withColumn("month", month(col("DT_ARRETE")))
          .withColumn("year", year(col("DT_ARRETE")))
          .groupBy("CD_AGENCE_CPT_INTERNE", "N_CPT_INTERNE", "CD_DEVISE_CPT_INTERNE", "year", "month")
          .agg(sum("ENC_MOY_MENS").alias("ENC_MOY_MENS_COMPTE")),
        Seq("CD_AGENCE_CPT_INTERNE", "N_CPT_INTERNE", "CD_DEVISE_CPT_INTERNE", "year", "month"),
        "INNER",
        "gl",
      )      
      .withColumn(
        "flag_emm",
        when(
          (round(col("ENC_MOY_MENS_COMPTE_gl"))
            - round(col("ENC_MOY_MENS_solde_compte")))
            =!= 0,
          lit(1),
        ).otherwise(lit(0)),
      )
      .withColumn("flag_cpt_non_remonte", lit("N/A"))

    // There is no ordering, so each sum covers the whole partition. By the time the sums are
    // computed, PCI_CPT_INTERNE has been overwritten with the referential's accounting chapter, so
    // the totals are per chapter.
    val windowSpec = Window.partitionBy("PCI_CPT_INTERNE")
    // The two sets are unioned by name, so both must end with the same columns. flag_emm is the
    // literal "N/A" on one side and 1/0 on the other, which is why the filter compares it as the
    // string "1". The account referential is matched on the account key plus filiale and the month
    // and year of its own date_arrete.
    val CPL_DF = df_non_remonte
      .unionByName(df_remonte)
      .filter(col("flag_cpt_non_remonte") === "1" || col("flag_emm") === "1")
      .joinRename(
        compte_co_Referentiel_pilotage
          .withColumnRenamed("ch_devise_compte_frais", "CD_DEVISE_CPT_INTERNE")
          .withColumnRenamed("ch_code_agence", "CD_AGENCE_CPT_INTERNE")
          .withColumnRenamed("ch_numero_compte", "N_CPT_INTERNE")
          .withColumn("month", month(col("date_arrete")))
          .withColumn("year", year(col("date_arrete"))),
        Seq(
          "CD_AGENCE_CPT_INTERNE",
          "N_CPT_INTERNE",
          "CD_DEVISE_CPT_INTERNE",
          "filiale",
          "month",
          "year",
        ),
        "LEFT",
        "CO",
      )
      .joinRename(
        client_sg_Referentiel_pilotage
          .withColumnRenamed(
            "ch_code_client",
            "ch_code_client_co",
          ),
        Seq("ch_code_client_co"),
        "left",
        "cl",
      )
      .joinRename(
        segment_sg_Referentiel_pilotage
          .withColumnRenamed(
            "ch_code_segment",
            "ch_code_segmentation_cl",
          ),
        Seq("ch_code_segmentation_cl"),
        "LEFT",
        "sg",
      )
      .withColumn("ENTITE", col("filiale"))
      .withColumn("CD_APPLICATION", lit("CPL"))
      .withColumn("DT_ARRETE", col("DT_ARRETE"))
      .withColumn("N_CPT_SUPPORT", col("N_CPT_INTERNE"))
      .withColumn("PCI_CPT_SUPPORT", col("ch_chapitre_comptable"))
      .withColumn("CD_AGENCE_CPT_SUPPORT", col("CD_AGENCE_CPT_INTERNE"))
      .withColumn("CD_DEVISE_CPT_SUPPORT", col("CD_DEVISE_CPT_INTERNE"))
      .withColumn("N_CPT_INTERNE", col("N_CPT_INTERNE"))
      .withColumn("CD_AGENCE_CPT_INTERNE", col("CD_AGENCE_CPT_INTERNE"))
      .withColumn("CD_DEVISE_CPT_INTERNE", col("CD_DEVISE_CPT_INTERNE"))
      .withColumn(
        "FLAG_FUSION_CPT_INTERNE",
        when(col("ch_compte_fusion_co").isNull, lit("0")).otherwise(lit("1")),
      )
      .withColumn("PCI_CPT_INTERNE", col("ch_chapitre_comptable"))
      .withColumn("IDT_CLIENT", col("ch_code_client_co"))
      .withColumn("CD_PDT_SYS", lit("N/A"))
      .withColumn("CD_FAMILLE", lit("N/A"))
      .withColumn("CD_S_FAMILLE", lit("N/A"))
      .withColumn("CD_PDT_ELEMENTAIRE", lit("N/A"))
      .withColumn("DT_DEB_CTR_COMPTABLE", lit("N/A"))
      .withColumn("DT_ECHEANCE_INITIALE", lit("N/A"))
      .withColumn("DT_ECHEANCE_EFFECTIVE", lit("N/A"))
      .withColumn("DT_GEN_FLUX", lit("N/A"))
      .withColumn("TAUX", lit("N/A"))
      .withColumn("MNT_CONTRAT", lit("N/A"))
      .withColumn("CD_DEVISE_CONTRAT", col("CD_DEVISE_CPT_INTERNE"))
      .withColumn(
        "ENC_FIN_PRD_SYS",
        col("dc_solde_comptable").cast("decimal(22,7)")
          * col("dc_taux_indicatif_type_anglophone"),
      )
      .withColumn("TYPE_CONTREPARTIE", col("type_contrepartie_cc"))
      .withColumn("FLAG_Differe_Franchise", lit("N/A"))
      .withColumn("NBRE_JOURS_DIFFERE_FRANCHISE", lit("N/A"))
      .withColumn(
        "ENC_MOY_MENS_CR",
        when(col("flag_cpt_non_remonte") === "1", col("dc_cumul_soldes_crediteurs") * col("dc_taux_indicatif_type_anglophone") / dateArrete.lengthOfMonth ) 
          .otherwise("N/A"),
      )
      .withColumn(
        "ENC_MOY_MENS_DB",
        when(col("flag_cpt_non_remonte") === "1", col("dc_cumul_soldes_debiteurs") * col("dc_taux_indicatif_type_anglophone") / dateArrete.lengthOfMonth * -1)
          .otherwise("N/A"),
      )
      .withColumn("FLAG_IMPAYE", col("flag_impaye_cc"))
      .withColumn("FLAG_SOUFFRANCE", col("flag_souffrance_cc"))
      .withColumn("MATURITE_INIT", lit("N/A"))
      .withColumn("CESS_INT_CAPITAUX", lit("N/A"))
      .withColumn("CESS_INT_CAPITAUX_RO", lit("N/A"))
      .withColumn("TAUX_RO", lit("N/A"))
      .withColumn("EMM_RO", lit("N/A"))
      .withColumn("FCG", lit("N/A"))
      .withColumn("INT_RO", lit("N/A"))
      .withColumn("MARGE_INTERET_DIRECTE", lit("N/A"))
      .withColumn("MARGE_INTERET_ANALYTIQUE", lit("N/A"))
      .withColumn("MARGE_COMMISSION", lit("N/A"))
      .withColumn("MARGE_RESULTAT", lit("N/A"))
      .withColumn("PNB_ANALYTIQUE", lit("N/A"))
      .withColumn("MARCHE", col("ch_libelle_marche_sg"))
      .withColumn("NIVEAU_SERVICE", col("ch_libelle_niveau_service_sg"))
      .withColumn("SEGMENT", col("ch_libelle_segment_sg"))
      .withColumn("TYPE_CANAL", lit("01"))
      .withColumn("CD_CANAL", col("CD_AGENCE_CPT_INTERNE"))
      .withColumn("DURATION_MOY", lit("N/A"))
      .withColumn("PERIODE_PROD", lit("N/A"))
      .withColumn("TYPE_TAUX", lit("N/A"))
      .withColumn("REF_TAUX_VAR", lit("N/A"))
      .withColumn("DATE_REV_TAUX", lit("N/A"))
      .withColumn("Somme_ENC_MOY_MENS_CR", sum(col("ENC_MOY_MENS_CR")).over(windowSpec))
      .withColumn("Somme_ENC_MOY_MENS_DB", sum(col("ENC_MOY_MENS_DB")).over(windowSpec))

    // The debit-side row, with N_CONTRAT equal to account number + currency + agency + "01". For a
    // mismatched account (flag_emm "1"), this row takes the balance-table minus gold-layer
    // difference only when it is negative. For example, 900 against 1000 gives -100 here and 0 on
    // the 02 row. Without either flag ENC_MOY_MENS would be null, but the earlier filter keeps
    // only rows with one flag set. The recast turns numeric results into decimal(38,4) and leaves
    // "N/A" as text. For product choice, a value of exactly 0 goes to the debit product code.
    val DF_extention_01 = CPL_DF
      .withColumn(
        "N_CONTRAT",
        concat(col("N_CPT_INTERNE"),col("CD_DEVISE_CPT_INTERNE"),col("CD_AGENCE_CPT_INTERNE"),lit("01")),
      )
      .withColumn(
        "ENC_MOY_MENS",
        when(col("flag_cpt_non_remonte") === "1",
          when(col("chapitre_a_netter_cc") === "1",
               when(col("sens_chapitre_cc") === "A-P" || col("sens_chapitre_cc") === "", 
            (col("ENC_MOY_MENS_DB") - col("ENC_MOY_MENS_CR")) * -1).otherwise(lit(0)))
            .when(col("chapitre_a_netter_cc") === "0", col("ENC_MOY_MENS_DB") * -1)
            .otherwise(lit("N/A"))
        ).when(col("flag_emm") === "1",
          when(
            col("ENC_MOY_MENS_solde_compte") - col("ENC_MOY_MENS_COMPTE_gl") < 0,
            col("ENC_MOY_MENS_solde_compte") - col("ENC_MOY_MENS_COMPTE_gl"),
          ).otherwise(0),
        ),
      )
      .withColumn("ENC_MOY_MENS",
                    when(col("ENC_MOY_MENS").cast("decimal(38, 4)").isNotNull, 
                         col("ENC_MOY_MENS").cast("decimal(38, 4)"))
                    .otherwise(col("ENC_MOY_MENS"))
                  )
      .withColumn("CD_PDT_PILOTAGE",
        when(col("flag_cpt_non_remonte") === "1",
          when(col("sens_chapitre_cc") === "" && col("chapitre_a_netter_cc") === "1",
               when(col("Somme_ENC_MOY_MENS_DB") >= col("Somme_ENC_MOY_MENS_CR"),
                    col("cd_pdt_pilotage_db_cc"))
               .otherwise(col("cd_pdt_pilotage_cr_cc"))
              )
          .otherwise(when(col("ENC_MOY_MENS") <= 0, col("cd_pdt_pilotage_db_cc"))
          .otherwise(col("cd_pdt_pilotage_cr_cc")))
        ).when(col("flag_emm") === "1", col("cd_pdt_pilotage_db_cc"))
      )

    // The credit-side mirror of the 01 row, suffix "02". A netted chapter with sens "A-P" or empty
    // puts 0 here, so the whole amount lands on 01. A non-netted chapter gets ENC_MOY_MENS_CR. A
    // positive mismatch goes here, for example 1100 against 1000 gives 100. Here 0 picks the
    // credit product code, unlike 01. Both extension frames must keep the same withColumn
    // sequence, because they are later unioned by position.
    val DF_extention_02 = CPL_DF
      .withColumn(
        "N_CONTRAT",
        concat(col("N_CPT_INTERNE"),col("CD_DEVISE_CPT_INTERNE"),col("CD_AGENCE_CPT_INTERNE"),lit("02")),
      )
      .withColumn(
        "ENC_MOY_MENS",
        when(col("flag_cpt_non_remonte") === "1",
          when(col("chapitre_a_netter_cc") === "1",
               when(col("sens_chapitre_cc") === "A-P" || col("sens_chapitre_cc") === "", lit(0))
               .otherwise(col("ENC_MOY_MENS_CR") - col("ENC_MOY_MENS_DB"))
              )
          .when(col("chapitre_a_netter_cc") === "0", col("ENC_MOY_MENS_CR"))
          .otherwise(lit("N/A"))
        ).when(col("flag_emm") === "1",
               when(col("ENC_MOY_MENS_solde_compte") - col("ENC_MOY_MENS_COMPTE_gl") > 0,
                 col("ENC_MOY_MENS_solde_compte") - col("ENC_MOY_MENS_COMPTE_gl"))
               .otherwise(0)),
      ).withColumn("ENC_MOY_MENS",
                    when(col("ENC_MOY_MENS").cast("decimal(38, 4)").isNotNull, 
                         col("ENC_MOY_MENS").cast("decimal(38, 4)"))
                    .otherwise(col("ENC_MOY_MENS"))
                  )
      .withColumn("CD_PDT_PILOTAGE",
        when(col("flag_cpt_non_remonte") === "1",
          when(col("sens_chapitre_cc") === "" && col("chapitre_a_netter_cc") === "1",
               when(col("Somme_ENC_MOY_MENS_DB") >= col("Somme_ENC_MOY_MENS_CR"),
                    col("cd_pdt_pilotage_db_cc"))
               .otherwise(col("cd_pdt_pilotage_cr_cc"))
              )
          .otherwise(when(col("ENC_MOY_MENS") >= 0, col("cd_pdt_pilotage_cr_cc"))
          .otherwise(col("cd_pdt_pilotage_db_cc")))
        ).when(col("flag_emm") === "1", col("cd_pdt_pilotage_cr_cc"))
      )

    val CPL_union_DF = DF_extention_01
      .union(DF_extention_02)
      .withColumn(
        "ENC_MOY_MENS",
        when(col("ENC_MOY_MENS").cast("decimal(38, 4)").isNotNull, 
                                  col("ENC_MOY_MENS").cast("decimal(38, 4)"))
                                  .otherwise(col("ENC_MOY_MENS").cast("double")))
      .withColumn("ENC_MOY_MENS_DB", when(col("ENC_MOY_MENS_DB").cast("decimal(38, 4)").isNotNull,
                                          col("ENC_MOY_MENS_DB").cast("decimal(38, 4)"))
                                  .otherwise(col("ENC_MOY_MENS_DB").cast("double")))
      .withColumn("ENC_MOY_MENS_CR", when(col("ENC_MOY_MENS_CR").cast("decimal(38, 4)").isNotNull,
                                          col("ENC_MOY_MENS_CR").cast("decimal(38, 4)"))
                                  .otherwise(col("ENC_MOY_MENS_CR").cast("double")))
      .joinRename(
        Nomenclature.withColumnRenamed("filiale", "ENTITE"),
        Seq("ENTITE"),
        "left",
        "TC",
      )
      .withColumn("CD_PDT_PILOTAGE", lpad(col("CD_PDT_PILOTAGE"), 6, "0"))
      .joinRename(
        ref_pil_pdt.withColumnRenamed(
          "code_produit_pilotage",
          "CD_PDT_PILOTAGE",
        ),
        Seq("CD_PDT_PILOTAGE"),
        "Left",
        "rfp",
      )
      .withColumn("CD_FAMILLE", col("code_famille_pilotage_rfp"))
      .withColumn("CD_S_FAMILLE", col("code_sous_famille_pilotage_rfp"))
      .joinRename(
        pdt_non_amort.withColumnRenamed(
          "code_produit_pilotage",
          "CD_PDT_PILOTAGE",
        ),
        Seq("CD_PDT_PILOTAGE"),
        "left",
        "nonamo",
      )
      .joinRename(
        duration_par_def.withColumnRenamed(
          "code_produit_de_pilotage",
          "CD_PDT_PILOTAGE",
        ),
        Seq("CD_PDT_PILOTAGE"),
        "left",
        "dura_cd",
      )
      .joinRename(
        duration_par_def2.withColumnRenamed(
          "code_sous_famille",
          "CD_S_FAMILLE",
        ),
        Seq("CD_S_FAMILLE"),
        "left",
        "dura_sf",
      )
      .withColumn(
        "MATURITE_INIT",
        when(
          col("flag_traitementmoteur_cc") === "2",
          when(
            col("DT_DEB_CTR_COMPTABLE").isNull ||
            col("DT_DEB_CTR_COMPTABLE") === "" ||
            col("DT_DEB_CTR_COMPTABLE") === "N/A" ||
            col("DT_DEB_CTR_COMPTABLE") === "1900-01-01" ||
            col("DT_ECHEANCE_INITIALE").isNull ||
            col("DT_ECHEANCE_INITIALE") === "" ||
            col("DT_ECHEANCE_INITIALE") === "1900-01-01" ||
            col("DT_ECHEANCE_INITIALE") === "N/A",
            "N/A",
          ).otherwise(
            datediff(
              col("DT_ECHEANCE_INITIALE"),
              col("DT_DEB_CTR_COMPTABLE"),
            ),
          ),
        ).otherwise(""),
      )
      .withColumn("duration_par_defaut_en_nb_de_jours_dura_sf_cleaned",
              regexp_replace(col("duration_par_defaut_en_nb_de_jours_dura_sf"), " ", "").cast("double"))
      .withColumn(
        "DURATION_MOY",
        when(
          col("flag_traitementmoteur_cc") === "2",
          when(
            col("MATURITE_INIT") =!= "N/A",
            when(
              col("libelle_produit_nonamo").isNull || col("flag_duration_nonamo") === "0",
              col("MATURITE_INIT").cast("double") / 2,
            ).otherwise(col("MATURITE_INIT").cast("double")),
          ).otherwise(
            when(col("produit_de_pilotage_dura_cd").isNotNull,
              col("duration_par_defaut_en_nb_de_jours_dura_cd").cast("double")
            ).when(col("produit_de_pilotage_dura_cd").isNull && col("duration_par_defaut_en_nb_de_jours_dura_sf").isNotNull,
              col("duration_par_defaut_en_nb_de_jours_dura_sf_cleaned")
            ).otherwise(0),
          ),
        ).otherwise(0),
      )
      .withColumn(
        "PERIODE_PROD",
        when(
          col("TYPE_TAUX") === "F" ||
          col("TYPE_TAUX") === "" ||
          col("TYPE_TAUX") === "N/A",
          when(
            col("DT_DEB_CTR_COMPTABLE").isNotNull &&
              col("DT_DEB_CTR_COMPTABLE") =!= "" &&
              col("DT_DEB_CTR_COMPTABLE") =!= "N/A",
            col("DT_DEB_CTR_COMPTABLE"),
          ).otherwise(
            when(
              col("CD_DEVISE_CPT_INTERNE") =!= col("dc_montant_1_tc") ||
              col("CD_PDT_PILOTAGE") === "020103",
              col("DT_ARRETE"),
            ).otherwise(
              concat(year(col("dt_arrete")).cast("string"), lit("-01-01"))
                .cast("date"),
            ),
          ),
        ).when(
          col("TYPE_TAUX") === "V",
          when(
            add_months(col("DATE_REV_TAUX"), -12) < col("dt_arrete"),
            add_months(col("DATE_REV_TAUX"), -12),
          ).otherwise(
            concat(year(col("dt_arrete")).cast("string"), lit("-01-01"))
              .cast("date"),
          ),
        ),
      )
      .withColumn(
        "FLAG_RO",
        when(
          col("ENC_MOY_MENS") < 0 && col("CD_DEVISE_CPT_INTERNE") === col(
            "dc_montant_1_tc",
          ).cast("string"),
          col("flag_ro_ml_db_cc"),
        ).when(
          col("ENC_MOY_MENS") >= 0 && col("CD_DEVISE_CPT_INTERNE") === col(
            "dc_montant_1_tc",
          ).cast("string"),
          col("flag_ro_ml_cr_cc"),
        ).when(
          col("ENC_MOY_MENS") < 0 && col("CD_DEVISE_CPT_INTERNE") =!= col(
            "dc_montant_1_tc",
          ).cast("string"),
          col("flag_ro_dev_db_cc"),
        ).when(
          col("ENC_MOY_MENS") >= 0 && col("CD_DEVISE_CPT_INTERNE") =!= col(
            "dc_montant_1_tc",
          ).cast("string"),
          col("flag_ro_dev_cr_cc"),
        ),
      )
      .joinRename(
        reseobl
          .withColumnRenamed("annee_arrete", "year")
          .withColumnRenamed("mois_arrete", "month")
          .withColumnRenamed("filiale", "Entite"),
        Seq("Entite", "year", "month"),
        "left",
        "resob",
      )
      .withColumn(
        "TAUX_RO",
        when(col("FLAG_RO") === "0" || col("FLAG_RO") === "", "0")
          .when(col("FLAG_RO") === "1", col("taux_ro_1_resob"))
          .when(col("FLAG_RO") === "2", col("taux_ro_2_resob"))
          .when(col("FLAG_RO") === "3", col("taux_ro_3_resob"))
          .when(col("FLAG_RO") === "4", col("taux_ro_4_resob"))
          .otherwise(""),
      )
      .join(
        prhistotci
          .withColumnRenamed(
            "mois_periode_profondeur_historique_tci_ml",
            "prof_month_ml",
          )
          .withColumnRenamed(
            "annee_periode_profondeur_historique_tci_ml",
            "prof_year_ml",
          )
          .withColumnRenamed(
            "mois_periode_profondeur_historique_tci_devises",
            "prof_month_dev",
          )
          .withColumnRenamed(
            "annee_periode_profondeur_historique_tci_devises",
            "prof_year_dev",
          )
          .withColumnRenamed("filiale", "ENTITE"),
        Seq("ENTITE"),
        "left",
      )
      .withColumn(
        "PERIODE_PROD_TCI",
        when(
          col("CD_DEVISE_CPT_INTERNE") === col("dc_montant_1_tc") &&
            (year(col("PERIODE_PROD")) < col("prof_year_ml") ||
              (year(col("PERIODE_PROD")) === col("prof_year_ml") &&
                month(col("PERIODE_PROD")) < col("prof_month_ml"))),
          concat_ws("-", col("prof_year_ml"), col("prof_month_ml"), lit("01")).cast("date"),
        ).when(
          col("CD_DEVISE_CPT_INTERNE") =!= col("dc_montant_1_tc") &&
            (year(col("PERIODE_PROD")) < col("prof_year_dev") ||
              (year(col("PERIODE_PROD")) === col("prof_year_dev") &&
                month(col("PERIODE_PROD")) < col("prof_month_dev"))),
          concat_ws("-", col("prof_year_dev"), col("prof_month_dev"), lit("01")).cast("date"),
        ).otherwise(col("PERIODE_PROD")),
      )
      .withColumn("TYPE_TAUX",
             when(col("TYPE_TAUX").isNull || col("TYPE_TAUX") === "" || col("TYPE_TAUX") === "N/A", lit("F")).otherwise(col("TYPE_TAUX")))
      .withColumn("FLAG_IMPAYE",
             when(col("FLAG_IMPAYE").isNull || col("FLAG_IMPAYE") === "" || col("FLAG_IMPAYE") === "NULL", lit("0")).otherwise(col("FLAG_IMPAYE"))) 

    // TCI lookup falls back from product, to sub-family, to family, then to the 'Tous' rows
    val broadcast_tci_table = initengflux.tciTable
    // First TCI level: exact product match on entity, arrete year and month, production year and
    // month, currency, rate type and unpaid flag, with DURATION_MOY inside the tranche and both
    // bounds inclusive. A row that matches several table rows is repeated once per match. TCI
    // keeps the looked-up rate only for flag_traitementmoteur_cc "2". Otherwise, including when
    // there is no match, it is "0".
    val joinedByProduct = CPL_union_DF.join(
      broadcast_tci_table,
      expr("""
     ENTITE = filiale1 AND
     CAST(year AS STRING) = annee_arrete AND
     CAST(month AS STRING) = mois_arrete AND
     CAST(YEAR(PERIODE_PROD_TCI) AS STRING) = annee_prod AND
     CAST(MONTH(PERIODE_PROD_TCI) AS STRING) = mois_prod AND
     CD_DEVISE_CPT_INTERNE = code_devise_filiale AND
     CD_PDT_PILOTAGE = code_produit_pilotage AND
     DURATION_MOY >= CAST (debut_tranche_duration AS DOUBLE) AND
     DURATION_MOY <= CAST (fin_tranche_duration AS DOUBLE) AND
     TYPE_TAUX = type_taux1 AND FLAG_IMPAYE = flag_impaye1 """),
      "left",
    ).withColumn(
      "TCI",
      when(
        col("tci").isNotNull && col("flag_traitementmoteur_cc") === "2",
        col("tci"),
      ).otherwise(lit("0")),
    )

    // Rows left at "0" go on to the next level. They are projected back to the CPL_union_DF
    // columns so that the previous lookup's table columns do not clash with the next join. Rows
    // whose flag is not "2" stay at "0" at every level and pass through all four.
    val unmatchedProduct = joinedByProduct
      .filter(col("TCI") === "0")
      .select(CPL_union_DF.columns.map(col): _*)

    // Second level: matches table rows whose product is 'Tous', using the row's sub-family. Every
    // other condition is the same as at the product level.
    val joinedBySubFamily = unmatchedProduct.join(
      broadcast_tci_table,
      expr(
        """
    ENTITE = filiale1 AND
    CAST(year AS STRING) = annee_arrete AND
     CAST(month AS STRING) = mois_arrete AND
     CAST(YEAR(PERIODE_PROD_TCI) AS STRING) = annee_prod AND
     CAST(MONTH(PERIODE_PROD_TCI) AS STRING) = mois_prod AND
     CD_DEVISE_CPT_INTERNE = code_devise_filiale AND
     code_produit_pilotage = 'Tous'AND
     CD_S_FAMILLE = code_sous_famille_pilotage AND
     DURATION_MOY >= CAST (debut_tranche_duration AS DOUBLE) AND
     DURATION_MOY <= CAST (fin_tranche_duration AS DOUBLE) AND
     TYPE_TAUX = type_taux1 AND FLAG_IMPAYE = flag_impaye1       """
      ),
      "left",
    ).withColumn(
      "TCI",
      when(
        col("tci").isNotNull && col("flag_traitementmoteur_cc") === "2",
        col("tci"),
      ).otherwise(lit("0")),
    )

    // Same projection as before, so the family level starts from clean input columns.
    val unmatchedSubFamily = joinedBySubFamily
      .filter(col("TCI") === "0")
      .select(CPL_union_DF.columns.map(col): _*)

    // Third level: product and sub-family are both 'Tous', and the row's family must match.
    val joinedByFamily = unmatchedSubFamily.join(
      broadcast_tci_table,
      expr(
        """
     ENTITE = filiale1 AND
     CAST(year AS STRING) = annee_arrete AND
     CAST(month AS STRING) = mois_arrete AND
     CAST(YEAR(PERIODE_PROD_TCI) AS STRING) = annee_prod AND
     CAST(MONTH(PERIODE_PROD_TCI) AS STRING) = mois_prod AND
     CD_DEVISE_CPT_INTERNE = code_devise_filiale AND
     code_produit_pilotage = 'Tous'AND
     code_sous_famille_pilotage = 'Tous' AND
     CD_FAMILLE = code_famille AND
     DURATION_MOY >= CAST (debut_tranche_duration AS DOUBLE) AND
     DURATION_MOY <= CAST (fin_tranche_duration AS DOUBLE) AND
     TYPE_TAUX = type_taux1 AND FLAG_IMPAYE = flag_impaye1       """
      ),
      "left",
    ).withColumn(
      "TCI",
      when(
        col("tci").isNotNull && col("flag_traitementmoteur_cc") === "2",
        col("tci"),
      ).otherwise(lit("0")),
    )

    // Same projection as before, feeding the last fallback.
    val unmatchedFamily = joinedByFamily
      .filter(col("TCI") === "0")
      .select(CPL_union_DF.columns.map(col): _*)
      
    // Last level: every hierarchy column is 'Tous'. Its output is kept in full, so rows still
    // unmatched survive here with TCI "0" rather than being lost.
    val joinedByAllTous = unmatchedFamily.join(
      broadcast_tci_table,
      expr(
        """
         ENTITE = filiale1 AND
         CAST(year AS STRING) = annee_arrete AND
     CAST(month AS STRING) = mois_arrete AND
     CAST(YEAR(PERIODE_PROD_TCI) AS STRING) = annee_prod AND
     CAST(MONTH(PERIODE_PROD_TCI) AS STRING) = mois_prod AND
     CD_DEVISE_CPT_INTERNE = code_devise_filiale AND
     code_produit_pilotage = 'Tous'AND
     code_sous_famille_pilotage = 'Tous' AND
     code_famille = 'Tous' AND
     DURATION_MOY >= CAST (debut_tranche_duration AS DOUBLE) AND
     DURATION_MOY <= CAST (fin_tranche_duration AS DOUBLE) AND
     TYPE_TAUX = type_taux1 AND FLAG_IMPAYE = flag_impaye1       """
      ),
      "left",
    ).withColumn(
      "TCI",
      when(
        col("tci").isNotNull && col("flag_traitementmoteur_cc") === "2",
        col("tci"),
      ).otherwise(lit("0")),
    )

    // Matched rows from the first three levels plus every row of the last level, so each input row
    // ends up in exactly one level's output, possibly repeated by multiple matches. unionByName
    // works because each part has the input columns plus the same TCI table columns.
    val cpl_df = joinedByProduct
      .filter(col("TCI") =!= "0")
      .unionByName(joinedBySubFamily.filter(col("TCI") =!= "0"))
      .unionByName(joinedByFamily.filter(col("TCI") =!= "0"))
      .unionByName(joinedByAllTous)

    // distinct only removes rows that are equal across every selected column, so multiple TCI
    // matches with different rates remain as separate rows.
    cpl_df
      .select(
        CPL_COLUMNS.map(col)
          :+ col("FLAG_RO")
          :+ col("montant_reserve_obligatoire_ml_devises_resob")
          :+ col("montant_mensuel_fcg_ml_devises_resob")
          :+ col("int_mensuel_ro_resob")
          :+ col("dc_montant_1_tc")
          :+ col("flag_fcg_ml_db_cc")
          :+ col("flag_fcg_ml_cr_cc")
          :+ col("flag_fcg_dev_db_cc")
          :+ col("flag_fcg_dev_cr_cc")
          :+ col("taux_fcg_1_resob")
          :+ col("taux_fcg_2_resob")
          :+ col("taux_fcg_3_resob")
          :+ col("taux_fcg_4_resob")
          :+ col("flag_traitementmoteur_cc"): _*,
      )
      .distinct()
  }
}

/*
 * Holds the fixed settings the jobs read: run dates, the target subsidiary, the accounting chapter
 * codes kept for each subsidiary, and short keys that name data sources, modules and parameter
 * tables. The key constants feed two lookup maps, commonDataSource and moduleDataSource, which
 * turn a key into a source table name. targetChCmptMap turns a subsidiary name into its chapter
 * list. Everything is an immutable val except extractedStructuresMap, a shared var of
 * ModuleBaseMap values that starts empty, and every value is built once, in declaration order,
 * when the object is first touched.
 */
package ma.awb.utils

import ma.awb.jobs.silverLayer.processing.ModuleBaseMap

import java.time.LocalDate

/**
 * Scala initialises the vals of this singleton in the order written, on first access. A val that
 * reads another val declared below it would see null, so the subsidiary names must stay above
 * targetChCmptMap and the key constants above the two source maps.
 */
object Litterals {
  // Global variables
  val currentTime: LocalDate = LocalDate.of(2023, 12, 30)

  /**
   * One calendar day before currentTime, computed once at start-up. minusDays crosses month and
   * year ends, so a currentTime on the first of a month yields the last day of the month before.
   * It stays fixed for the life of the JVM, because currentTime is a fixed LocalDate and not read
   * from the system clock.
   */
  val targetDateArrete: LocalDate = currentTime.minusDays(1)

  /**
   * Set as its own literal rather than derived from currentTime, so changing currentTime leaves
   * this date as it is; the two arrete dates have to be adjusted separately.
   */
  val targetTestDateArrete: LocalDate = LocalDate.of(2023, 12, 29)

  /**
   * Map lookups compare strings by value, so targetChCmptMap(targetFiliale) finds the entry keyed
   * by filCdcoName even though this is a separate literal. The match is case-sensitive, and a
   * value that is not one of the four subsidiary names makes Map.apply throw
   * NoSuchElementException, while get returns None.
   */
  val targetFiliale: String = "CDCo"

  /**
   * Holds the same text as targetFiliale but is an independent literal, so either one can be
   * changed without affecting the other.
   */
  val targetTestFiliale: String = "CDCo"

  /**
   * The only var here, and as a field of a singleton it is shared by all code in the same JVM. Map
   * is immutable, so adding a structure means assigning a whole new map to this field, and a
   * reader that kept the earlier reference keeps seeing the earlier contents.
   */
  var extractedStructuresMap: Map[String, ModuleBaseMap] = Map()

  // Subsidiary names
  val filCdcoName = "CDCo"
  /**
   * These names are the four keys of targetChCmptMap. Each chapter list is a Seq, so its entries
   * keep the order written and any repeated code is kept rather than merged; a contains check on a
   * list scans it linearly.
   */
  val filUgbName = "UGB"
  val filScbName = "SCB"
  val filSibName = "SIB"

  // Accounting chapters per subsidiary
  val targetChCmptMap = Map[String, Seq[String]](
    filCdcoName -> Seq[String](
      "6059010000",
      "6053100000",
      "6053200000",
      "7811000000",
      "7812000000",
      "7813000000",
      "7821000000",
      "7822000000",
      "7824000000",
      "7830000000",
      "7979100000",
      "7979200000",
      "7979300000",
      "7979600000",
      "7979900000",
      "6519000000",
      "6519100000",
      "6519110000",
      "6519120000",
      "6519130000",
      "6523030000",
      "6523040000",
      "6523050000",
      "6523060000",
      "6523110000",
      "6022240000",
      "7024010000",
      "7682400000",
      "7521000000",
      "7871100000",
      "7024011000",
      "7411500000",
      "7523000000",
      "6026100000",
      "6026300000",
      "6025010000",
      "6025020000",
      "6021101000",
      "7020000000",
      "7020720000",
      "7022220000",
      "7022230000",
      "7020220000",
      "7026000000",
      "6016000000",
      "6011100000",
      "6012900000",
      "6016400000",
      "6016100000",
      "6014100000",
      "7010100000",
      "7012000000",
      "7012300000",
      "7016400000",
      "7016100000",
      "7015900000",
      "7441020000",
      "7441030000",
      "7431100000",
      "7420100000",
      "7451000000",
      "6018010000",
      "6018100000",
      "6018400000",
      "6018500000",
      "6018600000",
      "6018700000",
      "6017100000",
      "6322500000",
      "6045100000",
      "6045200000",
      "6041000000",
      "6061100000",
      "6028700000",
      "6310000000",
      "6058000000",
      "7017100000",
      "7017600000",
      "7017700000",
      "7017800000",
      "7017900000",
      "7216001000",
      "7216010000",
      "7216020000",
      "7211200000",
      "7091100000",
      "7211300000",
      "7211400000",
      "7214100000",
      "7214000000",
      "7045110000",
      "7045300000",
      "7041000000",
      "7220100000",
      "7220200000",
      "7450000000",
      "7410000000",
      "7310000000",
      "7319000000",
      "7240100000",
      "7240400000",
      "7320000000",
      "7242500000",
      "7099200000",
      "7444100000",
      "7511000000",
      "7318000000",
      "7318900000",
      "7599000000"
    ),
    filUgbName -> Seq[String](
      "7420500000",
      "7710100000",
      "7211300000",
      "7015100000",
      "7015100000",
      "7211300000",
      "7026000000",
      "7026000000",
      "7211200000",
      "7242500000",
      "7242500000",
      "7310000000",
      "7242500000",
      "7242500000",
      "7214000000",
      "7320000000",
      "7320000000",
      "7099200000",
      "7022230000",
      "7310000000",
      "7242500000",
      "7242500000",
      "7010100000",
      "6519100000",
      "6028700000",
      "7320000000",
      "7215200000",
      "7310000000",
      "7830000000",
      "7830000000",
      "7020720000",
      "7021250000",
      "7022240000",
      "7242500000",
      "6022230000",
      "6021101000",
      "7310000000",
      "7099200000",
      "7310000000",
      "7242500000",
      "7215010000",
      "7830000000",
      "7021250000",
      "6026100000",
      "6028700000",
      "7021920000",
      "7022240000",
      "7240400000",
      "7211200000",
      "7026000000",
      "7020525000",
      "7026000000",
      "7026000000",
      "7242500000",
      "7310000000",
      "7020110000",
      "7214100000",
      "6028700000",
      "7242500000",
      "7320000000",
      "7320000000",
      "7214700000",
      "6025020000",
      "6025020000",
      "7242500000",
      "7420400000",
      "7420400000",
      "7220000000",
      "7216020000",
      "7310000000",
      "7027050000",
      "6028700000",
      "7022240000",
      "7020720000",
      "7041000000",
      "7410400000",
      "6028700000",
      "7310000000",
      "7242500000",
      "7020600000",
      "7242500000",
      "7310000000",
      "7026000000",
      "6021101000",
      "7242500000",
      "7310000000",
      "6028700000",
      "7010100000",
      "7215020000",
      "7310000000",
      "7320000000",
      "7215040000",
      "7310000000",
      "7310000000",
      "7242500000",
      "7026000000",
      "7026000000",
      "7026000000",
      "7026000000",
      "6022230000",
      "7240100000",
      "7020520000",
      "7242500000",
      "7214100000",
      "7020525000",
      "7242500000",
      "7045110000",
      "7214100000",
      "6021101000",
      "7214300000",
      "7310000000",
      "7310000000",
      "7320000000",
      "7020520000",
      "7026000000",
      "7022220000",
      "7242500000",
      "7214600000",
      "7242500000",
      "7026000000",
      "7026000000",
      "7216020000",
      "7026000000",
      "7041000000",
      "7214100000",
      "6028700000",
      "7979900000",
      "7020525000",
      "6028700000",
      "7830000000",
      "7242500000",
      "6523050000",
      "7242500000",
      "7026000000",
      "6025020000",
      "7320000000",
      "7242500000",
      "7220200000",
      "7242500000",
      "6025010000",
      "7242500000",
      "7215010000",
      "7211200000",
      "7242500000",
      "7420400000",
      "7214100000",
      "7020520000",
      "7240400000",
      "7830000000",
      "7441020000",
      "7320000000",
      "7242500000",
      "7045110000",
      "7320000000",
      "6028700000",
      "7024990000",
      "7242500000",
      "7320000000",
      "7026000000",
      "7830000000",
      "7020520000",
      "7215200000",
      "6028700000",
      "7431100000",
      "7320000000",
      "6028700000",
      "7027050000",
      "7521000000",
      "7310000000",
      "6028700000",
      "7026000000",
      "7099200000",
      "7242500000",
      "6523030000",
      "7242500000",
      "7021255000",
      "7242500000",
      "7242500000",
      "7320000000",
      "7830000000",
      "7214100000",
      "7242500000",
      "7242500000",
      "7242500000",
      "7020525000",
      "7420400000",
      "7410400000",
      "6324400000",
      "7320000000",
      "7214300000",
      "7214700000",
      "6028700000",
      "7024010000",
      "7022240000",
      "7045110000",
      "7215010000",
      "7021210000",
      "6041000000",
      "7310000000",
      "7523000000",
      "7214100000",
      "7682300000",
      "7830000000",
      "7041200000",
      "7830000000",
      "7320000000"
    ),
    filScbName -> Seq[String](
      "7824000000",
      "7830000000",
      "7979000000",
      "7979600000",
      "7979900000",
      "6519100000",
      "6523040000",
      "6523050000",
      "7024010000",
      "7521000000",
      "7871000000",
      "6026100000",
      "6025010000",
      "6025020000",
      "6021101000",
      "6021412000",
      "7022220000",
      "7022220000",
      "7022220000",
      "7022220000",
      "7020220000",
      "7020220000",
      "7020220000",
      "7026000000",
      "7026320000",
      "7026330000",
      "7026101000",
      "7026102000",
      "6016400000",
      "6016400000",
      "6014100000",
      "7012000000",
      "7012300000",
      "7015500000",
      "7015600000",
      "7015800000",
      "7491000000",
      "7491000000",
      "7453000000",
      "7452000000",
      "7452100000",
      "6041000000",
      "6061100000",
      "6028700000",
      "6028700000",
      "6028700000",
      "6029010000",
      "7216000000",
      "7091100000",
      "7091100000",
      "7211300000",
      "7214100000",
      "7214000000",
      "7045110000",
      "7041000000",
      "7041000000",
      "7220000000",
      "7220200000",
      "7450000000",
      "7031400000",
      "7320000000",
      "7320000000",
      "7240000000",
      "7242500000",
      "7099200000",
      "7099200000",
      "7511000000",
      "7318000000",
      "7318000000"
    ),
    filSibName -> Seq[String](
      "6099100000",
      "6710000000",
      "7046100000",
      "7099000000",
      "7270000000",
      "6025100000",
      "6025200000",
      "6025300000",
      "6712300000",
      "7021100000",
      "7021220000",
      "7021300000",
      "7021400000",
      "7021500000",
      "7025100000",
      "7027000000",
      "7072300000",
      "6011400000",
      "6015400000",
      "6017110000",
      "6017800000",
      "6072200000",
      "7011400000",
      "7013100000",
      "7013300000",
      "7015400000",
      "7015500000",
      "6019000000",
      "6029000000",
      "6039000000",
      "6081000000",
      "6081100000",
      "6089000000",
      "7019000000",
      "7029000000",
      "7039000000",
      "7081000000",
      "6032000000",
      "6033200000",
      "6033600000",
      "6053210000",
      "6061000000",
      "6069000000",
      "7032000000",
      "7033100000",
      "7033200000",
      "7033600000",
      "7034100000",
      "7034200000",
      "7038000000",
      "7041200000",
      "7061000000",
      "7020000000",
      "7021215000"
    )
  )

  // Common data source keys
  val mvtComptable_ds = "MVT"
  /**
   * Short codes for the data sources shared by all modules, each mapped to one table in
   * commonDataSource. In a Map literal a repeated key keeps only its last pair, so every code must
   * stay distinct for all eight tables to be kept.
   */
  val compte_ds = "CPT"
  val client_ds = "CLT"
  val segmentation_ds = "SEG"
  /**
   * Its table, orc_p_filiale_type_contrepartie, does not follow the filiale_sid_ pattern of the
   * other seven tables, so a table name cannot be built by adding a prefix to the code.
   */
  val typeCtp_ds = "CTP"
  val tauxChange_ds = "TCH"
  val soldecompte_ds = "SCM"
  val nomenclature_ds = "NMN"

  // Modules keys
  val dat_module = "DAT"
  /**
   * Module codes. The first twenty-four, from DAT through VRT, are the keys of moduleDataSource.
   */
  val cau_module = "CAU"
  val cdt_module = "CDT"
  val bdc_module = "BDC"
  val mon_module = "MON"
  val ctb_module = "CTB"
  val cde_module = "CDE"
  val pte_module = "PTE"
  val trf_module = "TRF"
  val rpt_module = "RPT"
  val cdi_module = "CDI"
  val pti_module = "PTI"
  val doe_module = "DOE"
  val doi_module = "DOI"
  val atd_module = "ATD"
  val mcn_module = "MCN"
  val spf_module = "SPF"
  val per_module = "PER"
  val arr_module = "ARR"
  val provArr_module = "PRO"
  val ass_module = "ASS"
  val fac_module = "FAC"
  val mad_module = "MAD"
  val vrt_module = "VRT"
  /**
   * From here on the keys have no entry in moduleDataSource, so moduleDataSource(key) throws
   * NoSuchElementException for them and get returns None. Lookups are case-sensitive, so these
   * mixed-case values only match when written exactly as they are here.
   */
  val emm_cdt_module = "EMM_cdt"
  val emm_dat_module = "EMM_dat"
  val emm_arr_module = "EMM_arr"
  val cpl_module = "CPL"
  val other_modules = "other_modules"
  val moteur_global = "moteur_global"

  // Params configuration keys
  val chapitresComptables_confds = "tablechapitres"
  val refTauxVariable_confds = ""
  /**
   * Parameter table names, each a plain literal with its capitalisation kept as written. Unlike
   * the data source and module codes, none of them is a key of any map in this object.
   */
  val pdtNonAmort_confds = "produits_nonamortissables"
  val tci_confds = "Table_tci"
  val durationParDef_confds = "duration_pardefaut"
  val pdtParDef_confds = "Table_ProduitsParDefaut"
  val arrNaturePpTypeCtr_confds = "arrete_naturepp_typecontrat"
  val refPdtelem_confds = "referentiel_produitselementaires"
  /**
   * The lowercase cdco is part of the literal itself, so changing targetFiliale does not change
   * this name; the same holds for cmtpnb_confds below.
   */
  val refPdtsys_confds = "referentiel_produitssystemes_cdco"
  val refPilPdt_confds = "referentiel_produitspilotage"
  val reseobl_confds = "TableReserveObligatoirefcg"
  val cmtpnb_confds = "comptespp_pnb_cdco"
  val TypeContre_confds = "Type_Contrepartie"
  val prhistotci_confds = "profondeur_historique_tci"

  // Source table names per data source and module key
  val commonDataSource: Map[String, String] = Map[String, String](
    mvtComptable_ds -> "filiale_sid_mouvement_comptable",
    compte_ds -> "filiale_sid_compte",
    client_ds -> "filiale_sid_client",
    segmentation_ds -> "filiale_sid_segment",
    typeCtp_ds -> "orc_p_filiale_type_contrepartie",
    tauxChange_ds -> "filiale_sid_taux_change",
    soldecompte_ds -> "filiale_sid_solde_compte",
    nomenclature_ds -> "filiale_sid_table_nomenclature"
  )

  /**
   * Maps each module code to its source table, and several codes share one table. TRF, RPT and PER
   * all give filiale_sid_transfert_rapatriement, MON and FAC give filiale_sid_contrat_produit, DOE
   * and DOI give filiale_sid_domiciliation, and PTE and PTI give filiale_sid_remdoc. CDE and CDI
   * give two different tables, filiale_credoc and filiale_sid_credoc. ATD, SPF, MAD and VRT give
   * the literal N/A, so a lookup for them succeeds and returns that text rather than a table name.
   */
  val moduleDataSource: Map[String, String] = Map[String, String](
    dat_module -> "filiale_sid_dat",
    cau_module -> "filiale_sid_caution",
    cdt_module -> "filiale_sid_credit_amortissable",
    bdc_module -> "filiale_bon_caisse",
    mon_module -> "filiale_sid_contrat_produit",
    ctb_module -> "filiale_sid_escompte_effet",
    cde_module -> "filiale_credoc",
    pte_module -> "filiale_sid_remdoc",
    trf_module -> "filiale_sid_transfert_rapatriement",
    rpt_module -> "filiale_sid_transfert_rapatriement",
    cdi_module -> "filiale_sid_credoc",
    pti_module -> "filiale_sid_remdoc",
    doe_module -> "filiale_sid_domiciliation",
    doi_module -> "filiale_sid_domiciliation",
    atd_module -> "N/A",
    mcn_module -> "filiale_sid_mcne",
    spf_module -> "N/A",
    per_module -> "filiale_sid_transfert_rapatriement",
    arr_module -> "filiale_sid_arrete_compte",
    provArr_module -> "filiale_sid_provision_compte",
    ass_module -> "filiale_sid_police_assurance",
    fac_module -> "filiale_sid_contrat_produit",
    mad_module -> "N/A",
    vrt_module -> "N/A"
  )
}

/*
 * Builds, for each module configuration directory found on the classpath, two ordered maps from
 * output field name to Spark Column (contrat and evenement) by reading JSON resources.
 * generateStructMap lists the module directories and reads each module's metadata. It then loads
 * the structure files through getModuleStructure and, for modules grouped by nature, layers later
 * group files on top with applyCondModuleStructure. Each JSON field entry becomes a Column through
 * jsonToColumn and parseChampSource. Every map follows the order of the fixed contrat or evenement
 * key list, and the object keeps no state between calls.
 */
package ma.awb.utils

import ma.awb.jobs.silverLayer.processing.ModuleBaseMap
import org.apache.spark.internal.Logging
import org.apache.spark.sql.Column
import org.apache.spark.sql.functions._

import java.io.File
import java.net.JarURLConnection
import scala.collection.immutable.ListMap
import scala.collection.mutable.ArrayBuffer
import scala.io.Source
import scala.util.Try
import scala.util.parsing.json._

object ModuleStructureBuilder extends Logging {

  /**
   * Returns the names of the subdirectories under a classpath resource directory, searched across
   * every classpath location that holds it. For a jar, it scans all jar entries that are
   * directories under the prefix. For a plain directory, it keeps only the direct child
   * directories.
   */
  private def getListOfSubDirectories(directoryName: String): List[String] = {
    val classLoader = getClass.getClassLoader
    val resources = classLoader.getResources(directoryName)
    val dirNames = ArrayBuffer[String]()

    while (resources.hasMoreElements) {
      val url = resources.nextElement()
      url.getProtocol match {
        case "jar" =>
          val jarConnection = url.openConnection().asInstanceOf[JarURLConnection]
          val jarFile = jarConnection.getJarFile
          val entries = jarFile.entries()
          while (entries.hasMoreElements) {
            val entry = entries.nextElement()
            val entryName = entry.getName
            if (entryName.startsWith(directoryName) && entry.isDirectory) {
              val subDir = entryName.substring(directoryName.length)
              // The entry equal to the directory itself leaves only "/", so it is skipped; other
              // entries become names such as "moduleA" after trimming the slashes.
              if (subDir != "/") {
                log.info(s"Found module configuration package : $subDir")
                dirNames += subDir.stripPrefix("/").stripSuffix("/")
              }
            }
          }
        case "file" =>
          val file = new File(url.toURI)
          if (file.exists && file.isDirectory) {
            val child = file.listFiles()
            if (child != null) {
              child.filter(_.isDirectory).foreach(subDireFile => {
                val subDireName = subDireFile.getName
                log.info(s"Found module configuration package : $subDireName")
                dirNames += subDireName
              })
            }
          }
      }
    }
    log.info(s"Number of module configuration packages found ${dirNames.toList.length}.")
    dirNames.toList
  }

  /**
   * Reads a classpath resource as text and parses it. The result is None when the resource is
   * absent or when parseFull rejects the text; otherwise it is Some of a Map for a JSON object.
   */
  private def parseJson(inputFileName: String) = {
    val classLoader = this.getClass.getClassLoader
    val resourceStream = classLoader.getResourceAsStream(inputFileName)
    if (resourceStream != null) {
      try {
        val jsonString = Source.fromInputStream(resourceStream).mkString
        // scala.util.parsing.json turns JSON numbers into Double by default, so numeric metadata
        // values arrive as text like "3.0".
        JSON.parseFull(jsonString)
      } finally {
        resourceStream.close()
        log.info(s"Loaded configuration file $inputFileName succesfully.")
      }
    } else {
      log.error(s"Error loading configuration file $inputFileName.")
      None
    }
  }

  /**
   * A value wrapped in double quotes becomes a literal with the quotes removed, so "\"EUR\"" gives
   * lit("EUR"). Otherwise it is a column name, suffixed by the join alias when the alias starts
   * with j: "N_CPT" with "j1" gives col("N_CPT_j1").
   */
  private def parseChampSource(champSource: String, jointure: String): Column = champSource match {
    case src if src.startsWith("\"") && src.endsWith("\"") =>
      lit(src.stripPrefix("\"").stripSuffix("\""))
    case _ if jointure.startsWith("j") =>
      col(s"${champSource}_$jointure")
    case _ =>
      col(champSource)
  }

  /**
   * The three keys are read with Map.apply, so an entry lacking type_remplissage, jointure or
   * champ_source throws NoSuchElementException.
   */
  private def jsonToColumn(json: Map[String, Any]): Column = {
    val typeRemplissage = json("type_remplissage").toString
    val jointure = json("jointure").toString
    val champSource = json("champ_source").toString

    typeRemplissage match {
      case "COL" =>
        parseChampSource(champSource, jointure)
      case "PRC" =>
        col(champSource)
      case "CONCAT" =>
        // Pieces are joined with "||", so A||"-"||B becomes concat(col A, lit("-"), col B), and
        // each piece gets the same join suffix rule.
        val champArray = champSource.split(raw"\|\|").map(x => parseChampSource(x, jointure))
        concat(champArray: _*)
      case "MAX_DATE" =>
        // MAX_DATE maps the source date to the last day of its month.
        last_day(col(champSource))
      case "LIT" =>
        lit(champSource)
      // An unrecognised fill type yields a null literal instead of failing.
      case _ =>
        lit(null)
    }
  }

  /**
   * Overlays group-n definitions on an existing structure. Every field in the group file becomes
   * conditional whatever its gest_conditionelle flag: rows whose colGest value is in naturegroup
   * take the new column, and all other rows keep the previous expression. When the file cannot be
   * loaded, jsonMap is empty and only the reordering below applies.
   */
  private def applyCondModuleStructure(baseGroupeStruct: ListMap[String, Column],
                                      orderedKeys: List[String],
                                      input_file: String,
                                      colGest: String,
                                      naturegroup: Seq[String]): ListMap[String, Column] = {
    val json_data = parseJson(input_file)
    val jsonMap: ListMap[String, Column] = json_data match {
      case Some(json: Map[String, Any]) =>
        ListMap(json.map {
          case (key, value) =>
            key -> jsonToColumn(value.asInstanceOf[Map[String, Any]])
        }.toSeq: _*)
      case _ =>
        ListMap.empty
    }
    val updatedStruct = jsonMap.foldLeft(baseGroupeStruct) {
      case (mergedStruct, (key, jsonColumn)) =>
        // A key that is not in the base map (all of them when the group-1 file is missing or
        // invalid) falls back to null, as in the rebuild below, which also drops keys outside orderedKeys.
        mergedStruct.updated(key, when(col(colGest).isin(naturegroup: _*), jsonColumn).otherwise(mergedStruct.getOrElse(key, lit(null))))
    }
    // Rebuilding from orderedKeys restores the fixed output order, because updated may append new
    // keys at the end of a ListMap.
    ListMap(orderedKeys.map(key => key -> updatedStruct.getOrElse(key, lit(null))): _*)
  }

  /**
   * Builds the group-1 map, or the whole map for modules not grouped by nature. Keys absent from
   * the file map to a null literal, while an unreadable file gives an empty map instead. With the
   * default Nil groups, a conditional field's isin never matches, so it is always null.
   */
  private def getModuleStructure(input_file: String, orderedKeys: List[String], colGest: String, naturegroup: Seq[String] = Nil): ListMap[String, Column] = {
    val json_data = parseJson(input_file)
    json_data match {
      case Some(json: Map[String, Any]) =>
        def jsonToCondColumn(json: Map[String, Any], colGest: String, naturegroup: Seq[String]): Column = {
          val gestion_conditionelle = json("gest_conditionelle").toString == "O"
          if (gestion_conditionelle) {
            // when without otherwise gives null for rows outside the nature group; later groups
            // fill those rows through applyCondModuleStructure.
            when(col(colGest).isin(naturegroup: _*), jsonToColumn(json))
          } else {
            jsonToColumn(json)
          }
        }

        ListMap(orderedKeys.map { key =>
          key -> json.get(key).map(j => jsonToCondColumn(j.asInstanceOf[Map[String, Any]], colGest, naturegroup)).getOrElse(lit(null))
        }: _*)
      case _ =>
        ListMap.empty
    }
  }

  /**
   * Returns one ModuleBaseMap per module directory found under structuresDir. Each module needs a
   * "<module>_metadata.json" file with a top-level "metadata" object and structure files named
   * struct_<module>_[ngN_]contrat.json and struct_<module>_[ngN_]evenement.json.
   */
  def generateStructMap(structuresDir: String): Map[String, ModuleBaseMap] = {
    val contratKeys: List[String] = List(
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
      "MARCHE",
      "NIVEAU_SERVICE",
      "SEGMENT",
      "TYPE_CANAL",
      "CD_CANAL",
      "TYPE_TAUX",
      "REF_TAUX_VAR",
      "DATE_REV_TAUX"
    )

    val evenementKeys: List[String] = List(
      "ENTITE",
      "CD_APPLICATION",
      "N_CONTRAT",
      "CD_DEVISE",
      "CD_PDT_SYS",
      "TYPE_CANAL",
      "CD_CANAL",
      "N_CPT_SUPPORT",
      "PCI_CPT_SUPPORT",
      "CD_AGENCE_CPT_SUPPORT",
      "CD_DEVISE_CPT_SUPPORT",
      "DT_ARRETE",
      "CD_EVE_SYS",
      "LIBELLE_EVE_SYS",
      "TYPE_PP",
      "FLAG_EXTOURNE",
      "DT_EVENEMENT",
      "DT_VALEUR_EVT",
      "MONTANT_PP",
      "MONTANT_STANDARD_COMMISSION",
      "TAUX_STD_COM",
      "MONTANT_BASE_CALCUL_COM",
      "NBJ_BASE_CALCUL_COM",
      "MONTANT_EXONERATION",
      "TAUX_TVA",
      "TAUX_RAS",
      "MONTANT_TVA",
      "MONTANT_RAS",
      "TYPE_EXONERATION_TVA",
      "TYPE_EXONERATON_PP",
      "N_COMPTE_PP",
      "CD_AGENCE_CPT_PP",
      "PCI_PP",
      "FREQ_COMPTA",
      "REF_OPER",
      "COURS_DEVISE"
    )
    val availableModules = getListOfSubDirectories(structuresDir)
    var output: Map[String, ModuleBaseMap] = Map[String, ModuleBaseMap]()
    for (module <- availableModules) {
      val modulePath = s"$structuresDir/$module"
      var contratPath = ""
      var evenementPath = ""
      val metadataPath = s"$modulePath/${module}_metadata.json"
      var code_module = ""
      var table_gestion = false
      var gestion_par_nature = ""
      var num_groupes = 0
      var col_gest = ""
      var groupe_1 = Seq[String]()
      var groupe_n = Seq[String]()
      val metadata = parseJson(metadataPath)
      metadata match {
        case Some(data: Map[String, Any]) =>
          val metadata = data.getOrElse("metadata", Map.empty).asInstanceOf[Map[String, Any]]
          code_module = metadata.getOrElse("code_module", "").toString
          table_gestion = metadata.getOrElse("table_gestion", "N").toString == "O"
          gestion_par_nature = metadata.getOrElse("gest_conditionelle", "N").toString
          // Going through Double accepts both "3" and the parser's "3.0", and any unparsable value
          // counts as zero groups.
          num_groupes = Try(metadata.getOrElse("num_groupes", "0").toString.trim.toDouble.toInt).getOrElse(0)
          col_gest = metadata.getOrElse("col_gest", "").toString.trim
          // Natures are separated by whitespace, so "A B  C" gives Seq(A, B, C).
          groupe_1 = metadata.getOrElse("groupe_1", "").toString.split("\\s+").toSeq
        case _ => println("Invalid JSON data : Invalid metadata.")
      }
      // When conditional management is "O", the module is built per nature group, starting from
      // the ng1 files.
      if (gestion_par_nature == "O") {
        contratPath = s"$modulePath/struct_${module}_ng1_contrat.json"
        evenementPath = s"$modulePath/struct_${module}_ng1_evenement.json"

        var moduleStruct = new ModuleBaseMap {
          override val contratMap: ListMap[String, Column] = getModuleStructure(contratPath, contratKeys, col_gest, groupe_1)
          override val evenementMap: ListMap[String, Column] = getModuleStructure(evenementPath, evenementKeys, col_gest, groupe_1)
        }
        // With num_groupes 3, groups 2 and 3 are applied in turn, each overlaying the previous
        // result; 0 or 1 applies none.
        for (group <- 2 until (num_groupes + 1)) {
          metadata match {
            case Some(data: Map[String, Any]) =>
              val metadata = data.getOrElse("metadata", Map.empty).asInstanceOf[Map[String, Any]]
              groupe_n = metadata.getOrElse(s"groupe_$group", "").toString.split("\\s+").toSeq
            case _ => println(s"Invalid JSON data : Groupe natures n$group not found !")
          }
          contratPath = s"$modulePath/struct_${module}_ng${group}_contrat.json"
          evenementPath = s"$modulePath/struct_${module}_ng${group}_evenement.json"

          val moduleStructN = new ModuleBaseMap {
            override val contratMap: ListMap[String, Column] = applyCondModuleStructure(
              moduleStruct.contratMap, contratKeys, contratPath, col_gest, groupe_n)
            override val evenementMap: ListMap[String, Column] = applyCondModuleStructure(
              moduleStruct.evenementMap, evenementKeys, evenementPath, col_gest, groupe_n)
          }
          moduleStruct = moduleStructN
        }
        output += (module -> moduleStruct)
      } else {
        // Modules without grouping read unsuffixed files, and no nature list is passed.
        contratPath = s"$modulePath/struct_${module}_contrat.json"
        evenementPath = s"$modulePath/struct_${module}_evenement.json"

        val moduleStruct = new ModuleBaseMap {
          override val contratMap: ListMap[String, Column] = getModuleStructure(contratPath, contratKeys, col_gest)
          override val evenementMap: ListMap[String, Column] = getModuleStructure(evenementPath, evenementKeys, col_gest)
        }
        output += (module -> moduleStruct)
      }
    }

    output
  }

}

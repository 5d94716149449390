/*
 * Builds the silver-layer outputs for each requested module. generate creates one InitUfFlux from
 * the DAO, target filiale and closing date, and passes that same instance to the processing object
 * matched to each module name. Each module's run returns a map of named DataFrames, and generate
 * collects these into a map keyed by module name.
 */
package ma.awb.jobs.silverLayer

import ma.awb.dao.HiveIO
import ma.awb.jobs.silverLayer.dto.InitUfFlux
import ma.awb.jobs.silverLayer.processing._
import ma.awb.utils.Config.dateArrete
import ma.awb.utils.Litterals._
import org.apache.spark.sql.DataFrame

import java.time.LocalDate

object SLFluxes {

  /**
   * These are the default modules. The names handled from bdc_module onward in generate are not in
   * this list, so they run only when a caller names them in modulesToRun.
   */
  private val allModules = Seq(
    arr_module,
    ass_module,
    atd_module,
    cau_module,
    cdi_module,
    cdt_module,
    ctb_module,
    dat_module,
    doi_module,
    fac_module,
    mad_module,
    mon_module,
    per_module,
    rpt_module,
    trf_module,
    vrt_module,
  )

  /**
   * When called with no arguments, all sixteen modules in allModules run, using targetFiliale from
   * Litterals and dateArrete from Config.
   */
  def generate(
                dao: HiveIO,
                modulesToRun: Seq[String] = allModules,
                targetfiliale: String = targetFiliale,
                targetDatearrete: LocalDate = dateArrete,
              ): Map[String, Map[String, DataFrame]] = {

    // Built once before any module runs and shared by all of them, so every module reads the same
    // filiale and date context.
    val globalUFTables = new InitUfFlux(dao, targetfiliale, targetDatearrete)

    // Modules run one after another in the order given. An unlisted name throws a MatchError. If a
    // name is repeated, that module runs again and toMap keeps only the last result.
    modulesToRun.map {
      // Names are matched by string equality. The matched name is also passed to run as its module
      // argument.
      case s if s == dat_module => s -> DatProcessing.run(globalUFTables, dao, s, targetfiliale, targetDatearrete)
      case s if s == cau_module => s -> CauProcessing.run(globalUFTables, dao, s, targetfiliale, targetDatearrete)
      case s if s == cdt_module => s -> CdtProcessing.run(globalUFTables, dao, s, targetfiliale, targetDatearrete)
      case s if s == mon_module => s -> MonProcessing.run(globalUFTables, dao, s, targetfiliale, targetDatearrete)
      case s if s == ctb_module => s -> CtbProcessing.run(globalUFTables, dao, s, targetfiliale, targetDatearrete)
      case s if s == trf_module => s -> TrfProcessing.run(globalUFTables, dao, s, targetfiliale, targetDatearrete)
      case s if s == rpt_module => s -> RptProcessing.run(globalUFTables, dao, s, targetfiliale, targetDatearrete)
      case s if s == cdi_module => s -> CdiProcessing.run(globalUFTables, dao, s, targetfiliale, targetDatearrete)
      case s if s == doi_module => s -> DoiProcessing.run(globalUFTables, dao, s, targetfiliale, targetDatearrete)
      case s if s == atd_module => s -> AtdProcessing.run(globalUFTables, dao, s, targetfiliale, targetDatearrete)
      case s if s == per_module => s -> PerProcessing.run(globalUFTables, dao, s, targetfiliale, targetDatearrete)
      case s if s == arr_module => s -> ArrProcessing.run(globalUFTables, dao, s, targetfiliale, targetDatearrete)
      case s if s == ass_module => s -> AssProcessing.run(globalUFTables, dao, s, targetfiliale, targetDatearrete)
      case s if s == fac_module => s -> FacProcessing.run(globalUFTables, dao, s, targetfiliale, targetDatearrete)
      case s if s == mad_module => s -> MadProcessing.run(globalUFTables, dao, s, targetfiliale, targetDatearrete)
      case s if s == vrt_module => s -> VrtProcessing.run(globalUFTables, dao, s, targetfiliale, targetDatearrete)
      // This case and the ones below it cover modules outside the default list.
      case s if s == bdc_module => s -> BdcProcessing.run(globalUFTables, dao, s, targetfiliale, targetDatearrete)
      case s if s == cde_module => s -> CdeProcessing.run(globalUFTables, dao, s, targetfiliale, targetDatearrete)
      case s if s == doe_module => s -> DoeProcessing.run(globalUFTables, dao, s, targetfiliale, targetDatearrete)
      case s if s == mcn_module => s -> McnProcessing.run(globalUFTables, dao, s, targetfiliale, targetDatearrete)
      case s if s == pte_module => s -> PteProcessing.run(globalUFTables, dao, s, targetfiliale, targetDatearrete)
      case s if s == pti_module => s -> PtiProcessing.run(globalUFTables, dao, s, targetfiliale, targetDatearrete)
      case s if s == spf_module => s -> SpfProcessing.run(globalUFTables, dao, s, targetfiliale, targetDatearrete)
    }.toMap
  }

}

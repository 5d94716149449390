/*
 * Abstract base that reads one module's contract and event frames from a map of processed fluxes
 * keyed by module, then by flux name.
 */
package ma.awb.jobs.goldLayer.dto

import org.apache.spark.sql.DataFrame

abstract class SilverLayerFluxes(processedSLFluxes:Map[String, Map[String, DataFrame]],
                                 moduleName: String
                          ) {

  def getModuleProcessedFlux(moduleName: String): Map[String, DataFrame]

  /**
   * Both lookups run during construction, so a missing module, "contrat" or "evenement" key throws
   * NoSuchElementException right away.
   */
  val moduleFlux_contrat:DataFrame = processedSLFluxes(moduleName)("contrat")
  val moduleFlux_evenement:DataFrame = processedSLFluxes(moduleName)("evenement")

}

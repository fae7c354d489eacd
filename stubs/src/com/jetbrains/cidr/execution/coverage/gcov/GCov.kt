// Stand-in for the IDE host: gcov support: the tool, its composer, its data files and its runner.
package com.jetbrains.cidr.execution.coverage.gcov

import com.intellij.coverage.CoverageLoadErrorReporter
import com.intellij.coverage.CoverageLoadingResult
import com.intellij.coverage.CoverageRunner
import com.intellij.coverage.CoverageSuite
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.jetbrains.cidr.cpp.execution.coverage.CLionCoverageSettings
import com.jetbrains.cidr.execution.coverage.CidrCoverageComposer
import com.jetbrains.cidr.execution.coverage.CidrCoverageDataFileProvider
import com.jetbrains.cidr.execution.coverage.toolCommandLine
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File
import java.nio.file.Path

object GCovCoverageToolProvider {
  fun getInstance(configuration: RunConfiguration): GCovCoverageToolProvider? = this

  fun getToolName(configuration: RunConfiguration) = "gcov"

  fun createCommandLine(configuration: RunConfiguration, environment: CidrToolEnvironment): GeneralCommandLine? =
    toolCommandLine(CLionCoverageSettings.getInstance().gcovExecutablePath, getToolName(configuration))
}

class GCovCoverageComposer : CidrCoverageComposer() {
  override fun getCoverageRunnerId() = "gcov"
}

/** The *.gcda files in the configuration's working directory. */
object GCovDataFileProvider : CidrCoverageDataFileProvider() {
  override fun getLocalCoverageDataPath(configuration: RunConfiguration): String = workingDirectory(configuration).path

  override fun dataFiles(configuration: RunConfiguration): List<File> =
    workingDirectory(configuration).listFiles { file -> file.name.endsWith(".gcda") }.orEmpty().toList()
}

class GCovCoverageRunner : CoverageRunner() {
  override fun getId() = "gcov"

  override fun loadCoverageData(sessionDataFile: Path, baseCoverageSuite: CoverageSuite?, reporter: CoverageLoadErrorReporter) =
    CoverageLoadingResult(getId(), sessionDataFile)
}

// Stand-in for the IDE host: LLVM coverage support: the tools, the composer that names the profile
// file, its data file and its runner.
package com.jetbrains.cidr.execution.coverage.llvm

import com.intellij.coverage.CoverageLoadErrorReporter
import com.intellij.coverage.CoverageLoadingResult
import com.intellij.coverage.CoverageRunner
import com.intellij.coverage.CoverageSuite
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.jetbrains.cidr.cpp.execution.coverage.CLionCoverageSettings
import com.jetbrains.cidr.execution.ConfigurationExtensionContext
import com.jetbrains.cidr.execution.CidrRunConfiguration
import com.jetbrains.cidr.execution.coverage.CidrCoverageComposer
import com.jetbrains.cidr.execution.coverage.CidrCoverageDataFileProvider
import com.jetbrains.cidr.execution.coverage.toolCommandLine
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File
import java.nio.file.Path

object LLVMCoverageToolsProvider {
  fun getInstance(configuration: RunConfiguration): LLVMCoverageToolsProvider? = this

  fun createCovCommand(configuration: RunConfiguration, environment: CidrToolEnvironment): GeneralCommandLine? =
    toolCommandLine(CLionCoverageSettings.getInstance().llvmCovExecutablePath, "llvm-cov")

  fun createProfdataCommand(configuration: RunConfiguration, environment: CidrToolEnvironment): GeneralCommandLine? =
    toolCommandLine(CLionCoverageSettings.getInstance().llvmProfdataExecutablePath, "llvm-profdata")
}

/** Points LLVM_PROFILE_FILE of the run at the configuration's profile file. */
class LLVMCoverageComposer : CidrCoverageComposer() {
  override fun getCoverageRunnerId() = "llvm-cov"

  override fun beforeProcessExecution(configuration: CidrRunConfiguration<*, *>, environment: CidrToolEnvironment,
                                      cmdLine: GeneralCommandLine, context: ConfigurationExtensionContext) {
    cmdLine.environment["LLVM_PROFILE_FILE"] = LLVMDataFileProvider.getLocalCoverageDataPath(configuration)
  }
}

/** `<working directory>/<configuration name>.profraw`. */
object LLVMDataFileProvider : CidrCoverageDataFileProvider() {
  override fun getLocalCoverageDataPath(configuration: RunConfiguration): String =
    File(workingDirectory(configuration), configuration.name + ".profraw").path

  override fun dataFiles(configuration: RunConfiguration): List<File> =
    listOf(File(getLocalCoverageDataPath(configuration))).filter { it.exists() }
}

class LLVMCoverageRunner : CoverageRunner() {
  override fun getId() = "llvm-cov"

  override fun loadCoverageData(sessionDataFile: Path, baseCoverageSuite: CoverageSuite?, reporter: CoverageLoadErrorReporter) =
    CoverageLoadingResult(getId(), sessionDataFile)
}

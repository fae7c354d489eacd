/*
 * Loads coverage data for the CMake coverage engine by delegating each session to either the LLVM
 * or the gcov runner. It recovers the run configuration from the suite and asks the "llvm-cov"
 * data-file provider whether LLVM data exists for it. If so, the LLVMCoverageRunner loads the
 * provider's local data path; otherwise the GCovCoverageRunner loads the session file that was
 * passed in.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.coverage.BaseCoverageSuite
import com.intellij.coverage.CoverageEngine
import com.intellij.coverage.CoverageLoadErrorReporter
import com.intellij.coverage.CoverageLoadingResult
import com.intellij.coverage.CoverageRunner
import com.intellij.coverage.CoverageSuite
import com.intellij.execution.configurations.RunConfiguration
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.execution.coverage.CidrCoverageDataFileProvider
import com.jetbrains.cidr.execution.coverage.CidrCoverageUtil
import com.jetbrains.cidr.execution.coverage.gcov.GCovCoverageRunner
import com.jetbrains.cidr.execution.coverage.llvm.LLVMCoverageRunner
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment

import java.nio.file.Path

class CMakeCoverageRunner : CoverageRunner() {
  override fun getPresentableName() = ID
  override fun getDataFileExtension() = ""

  override fun getId(): String = ID
  override fun acceptsCoverageEngine(engine: CoverageEngine): Boolean = engine is CMakeCoverageEngine

  override fun loadCoverageData(sessionDataFile: Path, baseCoverageSuite: CoverageSuite?, reporter: CoverageLoadErrorReporter): CoverageLoadingResult {
    val config = getRunConfiguration(baseCoverageSuite)
    val llvmDataFileProvider = config?.let { CidrCoverageDataFileProvider.getInstance(it, "llvm-cov") }

    // With no environment on the suite, a default CidrToolEnvironment is used for the existence
    // check.
    val environment = CidrCoverageUtil.getEnvironment(baseCoverageSuite) ?: CidrToolEnvironment()
    if (llvmDataFileProvider != null && llvmDataFileProvider.isCoverageDataExist(config, environment)) {
      //use the llvm runner when its coverage data exists
      val llvmRunner = getInstance(LLVMCoverageRunner::class.java)
      // In this branch the passed sessionDataFile is ignored, and the !! expects the provider to
      // return a local path whenever it reports that data exists.
      val llvmSessionFile = Path.of(llvmDataFileProvider.getLocalCoverageDataPath(config)!!)
      return llvmRunner.loadCoverageData(llvmSessionFile, baseCoverageSuite, reporter)
    }

    return getInstance(GCovCoverageRunner::class.java).loadCoverageData(sessionDataFile, baseCoverageSuite, reporter)
  }

  private fun getRunConfiguration(coverageSuite: CoverageSuite?): RunConfiguration? {
    if (coverageSuite is BaseCoverageSuite) {
      // Suites that are not BaseCoverageSuite give null, so the LLVM check is skipped and gcov
      // loading is used.
      return coverageSuite.configuration as RunConfiguration
    }
    return null
  }

  companion object {
    val ID: String = CidrCoverageBundle.message("gcov.llvm.name")
  }
}

// Stand-in for the IDE host: LLVM coverage.
package com.jetbrains.cidr.execution.coverage.llvm

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.jetbrains.cidr.cpp.execution.coverage.CLionCoverageSettings
import com.jetbrains.cidr.execution.coverage.CidrCoverageRunner
import com.jetbrains.cidr.execution.coverage.toolCommandLine
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment

object LLVMCoverageToolsProvider {
  fun getInstance(configuration: RunConfiguration): LLVMCoverageToolsProvider? = this

  fun createCovCommand(configuration: RunConfiguration, environment: CidrToolEnvironment): GeneralCommandLine? =
    toolCommandLine(CLionCoverageSettings.getInstance().llvmCovExecutablePath, "llvm-cov")

  fun createProfdataCommand(configuration: RunConfiguration, environment: CidrToolEnvironment): GeneralCommandLine? =
    toolCommandLine(CLionCoverageSettings.getInstance().llvmProfdataExecutablePath, "llvm-profdata")
}

class LLVMCoverageRunner : CidrCoverageRunner("llvm-cov")

// Stand-in for the IDE host: gcov.
package com.jetbrains.cidr.execution.coverage.gcov

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.jetbrains.cidr.cpp.execution.coverage.CLionCoverageSettings
import com.jetbrains.cidr.execution.coverage.CidrCoverageRunner
import com.jetbrains.cidr.execution.coverage.toolCommandLine
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment

object GCovCoverageToolProvider {
  fun getInstance(configuration: RunConfiguration): GCovCoverageToolProvider? = this

  fun getToolName(configuration: RunConfiguration) = "gcov"

  fun createCommandLine(configuration: RunConfiguration, environment: CidrToolEnvironment): GeneralCommandLine? =
    toolCommandLine(CLionCoverageSettings.getInstance().gcovExecutablePath, getToolName(configuration))
}

class GCovCoverageRunner : CidrCoverageRunner("gcov")

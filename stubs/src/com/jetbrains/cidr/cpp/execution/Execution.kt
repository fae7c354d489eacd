// Stand-in for the IDE host: CMake configurations.
package com.jetbrains.cidr.cpp.execution

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.execution.CidrBuildTarget
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings
import com.jetbrains.cidr.lang.workspace.OCRunConfiguration
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import java.io.File

/** A CMake application; a CTest configuration is one with the type id "CTestRunConfiguration". */
class CMakeAppRunConfiguration(project: Project, name: String, workingDirectory: File,
                               compilerSettings: List<OCCompilerSettings>, typeId: String = "CMakeRunConfiguration")
  : OCRunConfiguration<Any, CidrBuildTarget<Any>>(project, name, typeId, workingDirectory, compilerSettings)

object CidrExecutionUtil {
  fun compilerUsed(configuration: OCRunConfiguration<*, *>, vararg kinds: OCCompilerKind): Boolean =
    configuration.compilerSettings.any { it.compilerKind in kinds }

  fun compiledWithCompilerSwitches(configuration: OCRunConfiguration<*, *>, switches: List<String>): Boolean =
    configuration.compilerSettings.any { it.compilerSwitches.containsAll(switches) }
}

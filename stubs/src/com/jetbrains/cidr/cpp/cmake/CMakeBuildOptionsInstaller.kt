// Stand-in for the IDE host: adding compiler switches.
package com.jetbrains.cidr.cpp.cmake

import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.execution.CidrExecutionUtil
import com.jetbrains.cidr.lang.workspace.OCRunConfiguration

/** Installs [options] into the build profile named by [nameSuffix], dropping [otherOptions]. */
class CMakeBuildOptionsInstaller(nameSuffix: String, private val options: Array<String>, private val otherOptions: Array<String>) {
  fun canInstall(configuration: RunConfigurationBase<*>, project: Project): Boolean =
    configuration is OCRunConfiguration<*, *> && !CidrExecutionUtil.compiledWithCompilerSwitches(configuration, options.toList())

  fun install(callback: () -> Unit, configuration: RunConfigurationBase<*>, project: Project): Boolean {
    if (configuration !is OCRunConfiguration<*, *>) return false
    for (settings in configuration.compilerSettings) {
      settings.compilerSwitches.removeAll(otherOptions.toSet())
      settings.compilerSwitches.addAll(options.filter { it !in settings.compilerSwitches })
    }
    callback()
    return true
  }
}

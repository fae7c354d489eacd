// Stand-in for the IDE host: configurations and command lines.
package com.intellij.execution.configurations

import com.intellij.openapi.project.Project
import java.io.File

class ConfigurationType(val id: String)

interface RunConfiguration {
  val project: Project
  val name: String
  val type: ConfigurationType
}

/**
 * Takes a bare type id, where the platform's class takes a configuration factory.
 */
open class RunConfigurationBase<T>(override val project: Project, override val name: String, typeId: String) : RunConfiguration {
  override val type = ConfigurationType(typeId)
}

class GeneralCommandLine(vararg command: String) {
  val command = command.toMutableList()
  val environment = mutableMapOf<String, String>()
  var workDirectory: File? = null

  fun withParameters(vararg parameters: String) = apply { command += parameters }
}

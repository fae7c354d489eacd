// Stand-in for the IDE host: C/C++ configurations.
package com.jetbrains.cidr.execution

import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.openapi.project.Project

interface CidrBuildTarget<BC>

abstract class CidrRunConfiguration<BC, TARGET : CidrBuildTarget<*>>(project: Project, name: String, typeId: String)
  : RunConfigurationBase<Any>(project, name, typeId)

class ConfigurationExtensionContext

// Stand-in for the IDE host: what the host registered.
package com.intellij.execution

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.project.Project

class ExecutionException(message: String?) : Exception(message)

/** An executor such as "Coverage" (its id is its key in [ExecutorRegistry]), with the runner that starts a configuration for it. */
class Executor(val runner: ProgramRunner)

class ExecutorRegistry {
  /** The registered executors by id. */
  val executors = mutableMapOf<String, Executor>()

  fun getExecutorById(id: String): Executor? = executors[id]

  companion object {
    private val instance = ExecutorRegistry()
    fun getInstance() = instance
  }
}

class RunnerAndConfigurationSettings(val configuration: RunConfiguration)

class RunManager {
  private val settings = mutableListOf<RunnerAndConfigurationSettings>()

  fun addConfiguration(configuration: RunConfiguration) = settings.add(RunnerAndConfigurationSettings(configuration))

  fun findConfigurationByName(name: String): RunnerAndConfigurationSettings? = settings.find { it.configuration.name == name }

  companion object {
    fun getInstance(project: Project) = project.getService(RunManager::class.java, ::RunManager)
  }
}

class ExecutionTarget

class ExecutionTargetManager {
  val activeTarget = ExecutionTarget()

  companion object {
    fun getInstance(project: Project) = project.getService(ExecutionTargetManager::class.java, ::ExecutionTargetManager)
  }
}

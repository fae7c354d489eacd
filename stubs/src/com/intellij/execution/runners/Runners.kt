// Stand-in for the IDE host: execution environments.
package com.intellij.execution.runners

import com.intellij.execution.*
import java.util.concurrent.atomic.AtomicLong

fun interface ProgramRunner {
  fun execute(environment: ExecutionEnvironment)
}

class ExecutionEnvironment {
  lateinit var runner: ProgramRunner
  lateinit var runnerAndConfigurationSettings: RunnerAndConfigurationSettings
  var executionId = 0L

  fun assignNewExecutionId(): Long = lastExecutionId.incrementAndGet().also { executionId = it }

  companion object {
    private val lastExecutionId = AtomicLong()
  }
}

/** Builds the environment of one run; this machine is the only target. */
class ExecutionEnvironmentBuilder(private val executor: Executor, private val settings: RunnerAndConfigurationSettings) {
  /**
   * The target is ignored here; the platform builder records it for the run.
   */
  fun target(target: ExecutionTarget?) = this

  fun build() = ExecutionEnvironment().also {
    it.runner = executor.runner
    it.runnerAndConfigurationSettings = settings
  }
}

object ExecutionUtil {
  fun createEnvironment(executor: Executor, settings: RunnerAndConfigurationSettings): ExecutionEnvironmentBuilder? =
    ExecutionEnvironmentBuilder(executor, settings)
}

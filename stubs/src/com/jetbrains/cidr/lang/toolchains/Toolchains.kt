// Stand-in for the IDE host: this machine runs the tools.
package com.jetbrains.cidr.lang.toolchains

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessOutput
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class HostMachine {
  /** Runs the command, killing it after [timeoutMs]; standard error goes to this process's own. */
  fun runProcess(commandLine: GeneralCommandLine, timeoutMs: Int): ProcessOutput {
    val builder = ProcessBuilder(commandLine.command).directory(commandLine.workDirectory)
      .redirectError(ProcessBuilder.Redirect.INHERIT)
    builder.environment().putAll(commandLine.environment)
    val process = try {
      builder.start()
    }
    catch (e: IOException) {
      throw ExecutionException(e.message)
    }
    val stdout = CompletableFuture.supplyAsync { process.inputStream.readAllBytes().decodeToString() }
    if (!process.waitFor(timeoutMs.toLong(), TimeUnit.MILLISECONDS)) process.destroyForcibly().waitFor()
    return ProcessOutput(stdout.get(), process.exitValue())
  }
}

class CidrToolEnvironment {
  val hostMachine = HostMachine()
}

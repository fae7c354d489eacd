// The example plays the IDE host's part: it registers a CMake application configuration and a
// "Coverage" executor, and runs coverage through the plug-in. The argument names the compiler
// (gcc when none is given); "settings" shows the coverage settings page instead.
package example

import com.intellij.coverage.*
import com.intellij.execution.*
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessEvent
import com.intellij.openapi.progress.*
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.coverage.*
import com.jetbrains.cidr.execution.ConfigurationExtensionContext
import com.jetbrains.cidr.execution.coverage.CidrCoverageSettings
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.*
import com.jetbrains.cidr.lang.workspace.compiler.*
import java.awt.BorderLayout
import java.io.File
import java.nio.file.Files
import javax.swing.*

fun main(args: Array<String>) {
  if (args.firstOrNull() == "settings") showSettingsPage() else CoverageRun(args.firstOrNull() ?: "gcc").start()
}

private class CoverageRun(private val compiler: String) {
  private val project = Project("example")
  private val directory = Files.createTempDirectory("cmake-coverage").toFile()
  private val compilerSettings = OCCompilerSettings(OCLanguageKind.C, if ("clang" in compiler) ClangCompilerKind else GCCCompilerKind,
                                                    File(compiler), directory)
  private val configuration = CMakeAppRunConfiguration(project, "app", directory, listOf(compilerSettings))
  private val environment = CidrToolEnvironment()
  private val engine = CMakeCoverageEngine()
  private val hooks = CMakeCoverageComposerRunner()

  fun start() {
    File(directory, "main.c").writeText("#include <stdio.h>\nint main(int argc, char **argv) {\n" +
                                        "  if (argc > 1) puts(\"arguments\");\n  else puts(\"no arguments\");\n}\n")
    RunManager.getInstance(project).addConfiguration(configuration)
    ExecutorRegistry.getInstance().executors["Coverage"] = Executor("Coverage") {
      println("Coverage executor: run #${it.executionId} of ${it.runnerAndConfigurationSettings.configuration.name}")
      run(firstRun = false)
    }
    println("${engine.getPresentableText()} applies to ${configuration.name} built by $compiler: ${engine.isApplicableTo(configuration)}")
    run(firstRun = true)
    SwingUtilities.invokeAndWait {} // waits for the rerun, which starts on the Swing event thread
  }

  private fun run(firstRun: Boolean) {
    val build = GeneralCommandLine(compiler, *compilerSettings.compilerSwitches.toTypedArray(), "main.c", "-o", "app")
    println("Build in $directory: ${build.command.joinToString(" ")}")
    check(environment.hostMachine.runProcess(build.apply { workDirectory = directory }, 60_000).exitCode == 0) { "the build failed" }
    hooks.deleteCoverageData(configuration, environment, ProgressIndicator())
    val app = GeneralCommandLine(File(directory, "app").path)
    val context = ConfigurationExtensionContext()
    try {
      runBlockingCancellable { hooks.onBeforeProcessExecution(configuration, environment, app, context) }
      println("Before the run, the command line's environment: ${app.environment}")
      val output = environment.hostMachine.runProcess(app, 10_000)
      print("The program printed: ${output.stdout}")
      println("Compiler version: ${CMakeCoverageToolVersionMatcher().getCompilerVersion(configuration, environment)}")
      val balloons = project.balloons.size
      runBlockingCancellable { hooks.onProcessTerminated(configuration, environment, ProcessEvent(output.exitCode), context) }
      if (project.balloons.size == balloons) println("Version check: no mismatch reported")
    }
    catch (e: ExecutionException) {
      return CMakeCoverageErrorProcessor().onException(e, configuration, project)
    }
    if (hooks.isCoverageDataExist(configuration, environment)) {
      val suite = BaseCoverageSuite(configuration, environment)
      val result = engine.getCoverageRunner().loadCoverageData(directory.toPath(), suite, object : CoverageLoadErrorReporter {})
      return println("Coverage data loaded by the ${result.runnerId} runner from ${result.dataFile}")
    }
    println("No coverage data")
    CMakeCoverageErrorProcessor().onCodeCoverageNotFound(configuration, project)
    if (firstRun) {
      println("Following the balloon's link")
      project.balloons.last().activateLink()
      println("Compiler switches now: ${compilerSettings.compilerSwitches}")
    }
  }
}

private fun showSettingsPage() {
  val settings = CLionCoverageSettings.getInstance()
  settings.gcovExecutablePath = "/usr/bin/gcov" // as if stored by an earlier session
  val options = CLionCoverageOptions()
  fun button(text: String, action: () -> Unit) = JButton(text).apply {
    addActionListener {
      action()
      println("Stored: gcov=${settings.gcovExecutablePath}, llvm-cov=${settings.llvmCovExecutablePath}, " +
              "llvm-profdata=${settings.llvmProfdataExecutablePath}, branch coverage=${CidrCoverageSettings.getInstance().branchCoverage}")
    }
  }
  JDialog(null as JFrame?, "Coverage settings", true).apply { // modal: returns when the window is closed
    add(options.createComponent())
    add(JPanel().apply { add(button("Apply", options::apply)); add(button("Reset", options::reset)) }, BorderLayout.SOUTH)
    defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
    pack()
    isVisible = true
  }
}
